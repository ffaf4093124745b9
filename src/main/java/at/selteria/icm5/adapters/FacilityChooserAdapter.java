package at.selteria.icm5.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.data.FacilityData;

import java.util.AbstractMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Fills a list of facility-chooser rows from FacilityData items. Each row gets a title, an
 * optional "checked/all" counter looked up by item id in statCount, and an icon: an up arrow for
 * id -1, otherwise chosen by tree type. getView inflates a fresh row on every call.
 */
public class FacilityChooserAdapter extends ArrayAdapter<FacilityData> {
    private final Context context;
    private final List<FacilityData> objects;
    /**
     * Maps an item id to a pair of (checked, all) counts; the constructor replaces this initial
     * empty table with the caller's map.
     */
    private Hashtable<Long, AbstractMap.SimpleEntry<Integer,Integer>> statCount = new Hashtable<Long, AbstractMap.SimpleEntry<Integer,Integer>>();

    public FacilityChooserAdapter(Context context, List<FacilityData> objects, Hashtable<Long, AbstractMap.SimpleEntry<Integer,Integer>> statCount) {
        // Rows are built in getView, so the layout given to super here is not the one rows use.
        super(context, R.layout.listitem_myicm, objects);
        this.context = context;
        this.objects = objects;
        this.statCount=statCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FacilityData item=this.objects.get(position);

        // convertView is ignored, so each call inflates a new row with default colors and
        // visibility.
        View rowView = inflater.inflate(R.layout.listitem_facilitychooser, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.txt_title);
        TextView textControls=(TextView)rowView.findViewById(R.id.txt_controls);
        // For CHOOSEME items the bold name sits between two localized texts joined by non-breaking
        // spaces, rendered through Html.fromHtml.
        if (item.CHOOSEME){
            String name=item.getTitleForCatalog();
            String text=((context.getResources().getString(R.string.chooser_choose_before)) +"&nbsp;");
            text=text+"<b>" + name+ "</b>"+"&nbsp;";
            text=text+(context.getResources().getString(R.string.chooser_choose_after));
            textView.setText(Html.fromHtml(text));
        }else{
            textView.setText(item.getTitleForCatalog());
        }
        String ss="";
        try{
            // An id without an entry makes get return null; the NullPointerException is caught and
            // leaves empty text. Examples: 3/5 keeps the default color, 5/5 uses text_ok, 0/5 uses
            // text_light, and 0/0 shows nothing.
            int checked=statCount.get(item.getId()).getKey();
            int all=statCount.get(item.getId()).getValue();
            if (checked>0 || all>0) {
                ss = String.valueOf(checked) + "/" + String.valueOf(all);
                textControls.setText(ss);
                if(checked==all){
                    textControls.setTextColor(context.getResources().getColor(R.color.text_ok));
                }else if (checked==0){
                    textControls.setTextColor(context.getResources().getColor(R.color.text_light));
                }
            }else{
                textControls.setText(ss);
            }
        }catch(NullPointerException e){
            textControls.setText(ss);
        }
        ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
        // Id -1 gets the up-arrow icon regardless of tree type.
        if (item.getId() == -1) {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow_up));
        } else {
            switch (item.getTreeType()) {
                case FACILITY:
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.facility));
                    break;
                case GROUP:
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.folder));
                    break;
                // Tree types other than FACILITY and GROUP hide the icon.
                default:
                    imageView.setVisibility(View.GONE);
                    break;
            }
        }

        return rowView;
    }
}
