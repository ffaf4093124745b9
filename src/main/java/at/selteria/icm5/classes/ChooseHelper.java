/*
 * Builds display labels for selection dialogs from items that each pair an identifier with a text
 * and an optional hex color. getCharSequence returns the labels in insertion order, so a selected
 * index can be passed to getItem to get the matching item back.
 */
package at.selteria.icm5.classes;

import android.text.Html;

import java.util.List;
import java.util.Vector;

public class ChooseHelper
{
    List<ChooseHelperItem> items = new Vector<>();

    public void addItem(ChooseHelperItem item)
    {
        items.add(item);
    }

    public ChooseHelperItem getItem(int index)
    {
        // Throws if the index is outside the list.
        return items.get(index);
    }

    public CharSequence[] getCharSequence()
    {
        List<CharSequence> list = new Vector<>();
        for(ChooseHelperItem item:items)
        {
            // Text is parsed as HTML in both branches; a non-empty color wraps it in a colored
            // span.
            if(item.getHexColor().isEmpty())
            {
                list.add(Html.fromHtml(item.getText()));
            }
            else
            {
                list.add(Html.fromHtml("<span style='color:"+item.getHexColor()+"'>"+item.getText()+"</span>"));
            }
        }

        // Array order matches addItem order.
        return list.toArray(new CharSequence[list.size()]);
    }

    public static class ChooseHelperItem
    {
        String ident;
        String text;
        String hexColor = "";

        public ChooseHelperItem(String ident, String text)
        {
            this.ident = ident;
            this.text = text;
        }

        public ChooseHelperItem(String ident, String text, String hexColor)
        {
            this.ident = ident;
            this.text = text;
            this.hexColor = hexColor;
        }

        public String getIdent()
        {
            return this.ident;
        }

        public String getText()
        {
            return this.text;
        }

        public String getHexColor()
        {
            return this.hexColor;
        }

        public void setHexColor(String hexColor)
        {
            this.hexColor = hexColor;
        }

        /**
         * Exact, case-sensitive comparison of identifiers.
         */
        public Boolean is(String ident)
        {
            return this.ident.equals(ident);
        }
    }
}
