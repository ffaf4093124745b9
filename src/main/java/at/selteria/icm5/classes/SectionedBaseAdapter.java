/*
 * Maps flat list positions onto section and row pairs, where every section takes one header slot
 * before its rows. The final BaseAdapter methods route each position to the section-aware abstract
 * methods that subclasses implement. The two view types keep header views and row views from being
 * recycled into each other.
 */
package at.selteria.icm5.classes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter made of sections: each section shows a header row followed by its rows. Subclasses
 * give the sections, their rows and the two kinds of views; positions of the list are mapped here.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

    private static final int HEADER_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public final int getCount() {
        // Each section adds its rows plus one header. Example: sections with 2 and 0 rows give (2
        // + 1) + (0 + 1) = 4 positions.
        int count = 0;
        for (int i = 0; i < getSectionCount(); i++)
            count += getCountForSection(i) + 1;
        return count;
    }

    @Override
    public final Object getItem(int position) {
        // Headers carry no item, so subclasses are only asked about real rows; a header's id is -1
        // below.
        return isSectionHeader(position) ? null : getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public final long getItemId(int position) {
        return isSectionHeader(position) ? -1 : getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (isSectionHeader(position))
            return getSectionHeaderView(getSectionForPosition(position), convertView, parent);
        return getItemView(getSectionForPosition(position), getPositionInSectionForPosition(position), convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so a convertView always holds the
        // kind of view that is asked for.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    public final boolean isSectionHeader(int position) {
        return getPositionInSectionForPosition(position) == -1;
    }

    /**
     * Walks the sections on every call, so a lookup costs time in proportion to the section count.
     * Example with 2 and 0 rows: positions 0 to 2 belong to section 0, and position 3 is the
     * header of section 1. Positions past the end fall back to section 0.
     */
    public final int getSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            if (position >= start && position < end)
                return i;
            start = end;
        }
        return 0;
    }

    // row within its section, -1 for the section header
    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            // The first slot of a section is its header, giving -1, and the first row gives 0.
            // Example: position 2 in a section starting at 0 is row 1.
            if (position >= start && position < end)
                return position - start - 1;
            start = end;
        }
        // Positions past the end give 0, so isSectionHeader treats them as rows.
        return 0;
    }
}
