/*
 * Builds rows for a flattened facility tree with two item types. Facility rows are bold, in the
 * standard colour and indented by their level. Checkpoint rows are normal weight, indented one
 * level deeper and coloured by comparing the controlled quality with the target quality.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.classes.FacilityManagementTree;
import at.selteria.icm5.data.CheckpointData;
import at.selteria.icm5.data.CheckpointOptionData;

import java.util.List;

/**
 * Zeilen des Objektbaums: Objekte fett, Kontrollpunkte eingerückt nach Ebene. Ein kontrollierter
 * Kontrollpunkt wird wie in FacilityManagement.setListItemQuality eingefärbt.
 */
public class FacilityManagementAdapter extends ArrayAdapter<FacilityManagementTree.Item> {
    private final Context context;

    public FacilityManagementAdapter(Context context, List<FacilityManagementTree.Item> items) {
        super(context, R.layout.listitem_facilitymanagement, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.listitem_facilitymanagement, parent, false);
        // convertView is reused, so every row sets all of its visible state again.
        rowView.setVisibility(View.VISIBLE);
        TextView lblTitle = (TextView) rowView.findViewById(R.id.lblCheckpointTitle);
        FacilityManagementTree.Item item = getItem(position);

        // 16dp converted to pixels for the current screen density; each tree level adds this much
        // padding.
        int indent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());

        if (item.getType().equals(FacilityManagementTree.ItemType.FACILITY)) {
            lblTitle.setText(item.getFacilityData().getTitle());
            lblTitle.setTypeface(null, Typeface.BOLD);
            lblTitle.setTextColor(context.getResources().getColor(R.color.text_standard));
            // The left padding is worked out again from the top padding on every bind, so a reused
            // row does not keep the indent of an earlier item.
            rowView.setPadding(rowView.getPaddingTop() + indent * item.getLevel(), rowView.getPaddingTop(), rowView.getPaddingRight(), rowView.getPaddingBottom());
        } else {
            CheckpointData checkpoint = item.getCheckpointData();
            lblTitle.setText(checkpoint.getTitle());
            lblTitle.setTypeface(null, Typeface.NORMAL);
            // Checkpoints use level + 1, so they sit one step to the right of a facility at the
            // same level.
            rowView.setPadding(rowView.getPaddingTop() + indent * (item.getLevel() + 1), rowView.getPaddingTop(), rowView.getPaddingRight(), rowView.getPaddingBottom());

            int color = R.color.text_standard;
            CheckpointOptionData controlled = checkpoint.getControlledQuality(context);
            if (controlled != null) {
                CheckpointOptionData target = checkpoint.getQuality(context);
                // Example: target nr 3 and controlled nr 2 give the warning colour; controlled nr
                // 3 or higher, or no target at all, gives the OK colour. A checkpoint that has not
                // been controlled stays in the standard colour.
                color = (target == null || controlled.getNr() >= target.getNr()) ? R.color.text_ok : R.color.text_warning;
            }
            lblTitle.setTextColor(context.getResources().getColor(color));
        }
        return rowView;
    }
}
