/*
 * Pairs a MyICMData.MyICMDataType with a title, and sorts pages by the declaration order of their
 * type.
 */
package at.selteria.icm5.classes;

import at.selteria.icm5.data.MyICMData;

public class MyICMPage implements Comparable<MyICMPage>{
    private MyICMData.MyICMDataType type = null;
    private String title;

    public MyICMPage(MyICMData.MyICMDataType p_Type, String p_sTitle) {
        type = p_Type;
        title = p_sTitle;
    }

    public MyICMData.MyICMDataType getType() {
        return type;
    }

    public void setType(MyICMData.MyICMDataType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Orders by enum ordinal. If either type is null, the pages compare as equal, so sorting does
     * not rank pages with no type.
     */
    @Override
    public int compareTo(MyICMPage o) {
        if (getType() != null && o.getType() != null) {
            if (getType().ordinal() > o.getType().ordinal())
                return 1;
            else if (getType().ordinal() < o.getType().ordinal())
                return -1;

        }
        return 0;
    }
}
