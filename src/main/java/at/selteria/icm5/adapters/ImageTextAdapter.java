/*
 * Builds icon-and-text rows entirely in code, with no layout resource, and can put a thin grey
 * divider above a row. Each Item holds its icon resource, text, referenced object, colour and
 * divider flag. getView builds a row's view tree only when no recycled view is given and keeps its
 * children in a ViewHolder stored as the row's tag. On every bind it sets the divider, text, icon
 * and colour again, so a recycled row keeps nothing from the item it showed before.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

/**
 * List of choices, each an icon with a text (e.g. the actions of a dialog). An item carries the
 * object it stands for in ref, can have its own colour and a divider line above it.
 */
public class ImageTextAdapter extends ArrayAdapter<ImageTextAdapter.Item> {

    /**
     * Item is a non-static inner class, so an instance can only be created through an adapter
     * instance, for example adapter.new Item(...).
     */
    public class Item {
        public int icon;
        public String text;
        public Object ref;
        /**
         * A colour of 0 means the item has no colour of its own: getView draws the text black and
         * leaves the icon untinted.
         */
        int color = 0;
        boolean showTopDivider = false;

        /**
         * The text is resolved from the string resource once, here, so the Item keeps the text as
         * it was when it was built.
         */
        public Item(Context context, int iconRes, int textRes, Object ref) {
            this.icon = iconRes;
            this.text = context.getResources().getString(textRes);
            this.ref = ref;
        }

        // icon 0 shows no icon
        public Item(Long icon, String text, Object ref) {
            this.icon = icon == null ? 0 : icon.intValue();
            this.text = text;
            this.ref = ref;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setShowTopDivider(boolean showTopDivider) {
            this.showTopDivider = showTopDivider;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private static class ViewHolder {
        View divider;
        ImageView image;
        TextView text;
    }

    public ImageTextAdapter(Context context) {
        this(context, new Vector<Item>());
    }

    public ImageTextAdapter(Context context, List<Item> items) {
        // The resource id 0 is never used, because getView builds every row itself and never calls
        // super.getView.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            Context cx = getContext();
            float dp = cx.getResources().getDisplayMetrics().density;
            LinearLayout root = new LinearLayout(cx);
            root.setOrientation(LinearLayout.VERTICAL);
            holder = new ViewHolder();
            holder.divider = new View(cx);
            holder.divider.setBackgroundColor(Color.LTGRAY);
            // The divider is one density-independent pixel high but never less than one physical
            // pixel. For example, density 0.75 gives (int) 0.75 = 0, which is raised to 1.
            root.addView(holder.divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) dp)));
            LinearLayout row = new LinearLayout(cx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The padding is 16 dp left and right and 12 dp at the top and bottom. At density 2
            // that is 32 and 24 pixels.
            row.setPadding((int) (16 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
            holder.image = new ImageView(cx);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams((int) (24 * dp), (int) (24 * dp));
            ip.rightMargin = (int) (16 * dp);
            row.addView(holder.image, ip);
            holder.text = new TextView(cx);
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.addView(holder.text);
            root.addView(row);
            // The holder travels with the recycled view, so later calls skip building the views
            // and looking them up.
            root.setTag(holder);
            convertView = root;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Item item = getItem(position);
        holder.divider.setVisibility(item.showTopDivider ? View.VISIBLE : View.GONE);
        holder.text.setText(item.text);
        if (item.icon != 0) {
            holder.image.setImageResource(item.icon);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            // Clearing the drawable stops a recycled row from showing the previous item's icon.
            // GONE also drops the 24 dp slot and its right margin, so the text moves to the left
            // edge.
            holder.image.setImageDrawable(null);
            holder.image.setVisibility(View.GONE);
        }
        // white icons would vanish on the light dialog, so icon and text take the item's colour
        if (item.color != 0) {
            holder.text.setTextColor(item.color);
            holder.image.setColorFilter(item.color, PorterDuff.Mode.SRC_IN);
        } else {
            // Both colour branches set the text colour and the tint explicitly, because a recycled
            // row would otherwise keep the tint of its earlier item.
            holder.text.setTextColor(Color.BLACK);
            holder.image.clearColorFilter();
        }
        return convertView;
    }
}
