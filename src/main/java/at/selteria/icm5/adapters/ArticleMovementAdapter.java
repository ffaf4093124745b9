/*
 * Shows material movements in a two-line list item. Each row is built from one of two item types:
 * a correction wrapper or a plain movement. The first line is the summary text and the second is
 * the free text, which is hidden when empty.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.selteria.icm5.classes.ArticleMovementAndCorrection;
import at.selteria.icm5.data.ArticleMovementData;

import java.util.List;

/**
 * Materialbewegungen: Menge, Einheit und Artikel, darunter der Text. Einträge sind
 * ArticleMovementData oder (Lieferschein-Kontrolle, "deliverynotecontrol") ArticleMovementAndCorrection;
 * dort ist eine korrigierte Zeile mit "*" markiert.
 */
public class ArticleMovementAdapter extends ArrayAdapter<Object> {

    /**
     * Only the value "deliverynotecontrol" changes the output; any other mode, including null,
     * shows no star.
     */
    private final String mode;

    public ArticleMovementAdapter(Context context, List<Object> items, String mode) {
        // ArrayAdapter fills text1 with the item's toString(), and getView then overwrites it with
        // the summary line.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Object item = getItem(position);
        String line, text;
        if (item instanceof ArticleMovementAndCorrection) {
            ArticleMovementAndCorrection movement = (ArticleMovementAndCorrection) item;
            // Example: in deliverynotecontrol mode a corrected entry reads "<summary> *"; in other
            // modes the same entry shows no star.
            line = movement.getSingleLineText() + ("deliverynotecontrol".equals(mode) && movement.isCorrected() ? " *" : "");
            text = movement.getText();
        } else {
            // Every item that is not an ArticleMovementAndCorrection is cast to
            // ArticleMovementData, so the list must hold only these two types.
            ArticleMovementData movement = (ArticleMovementData) item;
            line = movement.getSingleLineText();
            text = movement.getText();
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(line);
        TextView textView = (TextView) view.findViewById(android.R.id.text2);
        textView.setText(text);
        // Visibility is set on every bind so a reused row does not keep the second line from a
        // previous item.
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }
}
