/*
 * Binds an editable list of sale positions to rows built from the position-edit layout, where each
 * row shows a title field, a whole-number amount with plus and minus buttons, an optional price
 * and a delete button. Every edit is written straight into the matching item of the shared Vector,
 * persisted with save(context), and then reported through IOnEdit.onEditItem; delete is only
 * reported, through onDeleteItem. Each handler finds its item through the position stored as a
 * view tag at bind time, not through a captured variable.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.classes.F5TextWatcher;
import at.selteria.icm5.data.CashRegisterSalePositionData;

import java.text.NumberFormat;
import java.util.Vector;

public class CashRegisterSaleExtraPosAdapter extends RecyclerView.Adapter<CashRegisterSaleExtraPosAdapter.ViewHolder> {
    /**
     * Shared with the caller and changed in place. The adapter never adds or removes entries
     * itself, so after a delete the caller must change this Vector and notify the adapter.
     */
    private Vector<CashRegisterSalePositionData> items;
    private NumberFormat formatter = NumberFormat.getCurrencyInstance();
    /**
     * Set to zero fraction digits on every bind and used for both the amount and the price shown
     * in a row.
     */
    private NumberFormat formatterAmount = NumberFormat.getNumberInstance();
    private Context context;
    /**
     * Receives the item and its adapter position after an edit has already been saved, or when
     * delete is tapped.
     */
    public interface IOnEdit{
        public void onEditItem(CashRegisterSalePositionData article, int position);
        public void onDeleteItem(CashRegisterSalePositionData article, int position);
    }

    /**
     * May be null; every handler checks it before calling, so edits are still saved without a
     * listener.
     */
    private IOnEdit onEdit;

    public CashRegisterSaleExtraPosAdapter(Context context, Vector<CashRegisterSalePositionData> items, IOnEdit onedit) {
        this.items = items;
        this.context = context;
        this.onEdit = onedit;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView text_amount;
        public EditText text_title;
        public EditText text_price;
        public TextView text_unit;
        public TextView text_currency;
        public ImageButton button_delete;
        public ImageButton button_plus;
        public ImageButton button_minus;

        public ViewHolder(View itemView) {
            super(itemView);
            text_amount = (TextView) itemView.findViewById(R.id.text_amount);
            text_title = (EditText) itemView.findViewById(R.id.text_title);
            text_price = (EditText) itemView.findViewById(R.id.text_price);
            text_unit = (TextView) itemView.findViewById(R.id.text_unit);
            text_currency = (TextView) itemView.findViewById(R.id.text_currency);
            button_delete = (ImageButton) itemView.findViewById(R.id.button_delete);
            button_plus = (ImageButton) itemView.findViewById(R.id.button_plus);
            button_minus = (ImageButton) itemView.findViewById(R.id.button_minus);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.listitem_cashregister_position_edit, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // position indexes the shared Vector directly. An out-of-range index throws, and the
            // empty catch at the end swallows it, so the row keeps whatever it showed before.
            final CashRegisterSalePositionData item = this.items.get(position);
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
            formatterAmount.setMaximumFractionDigits(0);
            formatterAmount.setMinimumFractionDigits(0);
            // Percentage positions hide the price and currency and show only a % unit. Other
            // positions show the price with no decimals, so 4.75 displays as "5".
            if(item.isPercentage()){
                holder.text_unit.setText("%");
                holder.text_price.setVisibility(View.GONE);
                holder.text_currency.setVisibility(View.GONE);
            }else{
                holder.text_unit.setText("");
                holder.text_price.setText(formatterAmount.format(item.getArticlePrice()));
                holder.text_price.setVisibility(View.VISIBLE);
                holder.text_currency.setVisibility(View.VISIBLE);
            }
            // The tag carries the bound position to the watcher, which reads it back when the text
            // changes.
            holder.text_title.setTag(position);
            holder.text_title.addTextChangedListener(new F5TextWatcher(holder.text_title){

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    super.beforeTextChanged(s, start, count, after);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The tag holds an Integer, and toString plus valueOf turn it back into the
                    // row index. For example, tag 3 selects items.get(3).
                    Integer position = Integer.valueOf(getEditText().getTag().toString());
                    CashRegisterSalePositionData data = items.get(position);
                    // The new title is saved before the listener is told, so onEditItem receives
                    // data that is already persisted.
                    data.setArticleTitle(s.toString());
                    data.save(context);
                    if(onEdit!=null){
                        onEdit.onEditItem(data,position);
                    }
                    super.afterTextChanged(s);
                }
            });
            holder.text_title.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Amounts are shown as whole numbers, and the plus and minus handlers later parse this
            // same text with Integer.parseInt.
            holder.text_amount.setText(formatterAmount.format(item.getAmount()));
            // The title watcher is already attached, so this setText runs its afterTextChanged.
            // Binding a row therefore saves the item and calls onEditItem with the current title.
            holder.text_title.setText(item.getArticleTitle());

            // Tags on the row and on each button record the position for the click handlers below.
            holder.itemView.setTag(position);
            holder.button_delete.setTag(position);
            holder.button_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only reports the item. Removing it from items and refreshing the list is
                    // left to the listener, and any exception the listener throws is discarded.
                    Integer position = Integer.valueOf(v.getTag().toString());
                    if(onEdit!=null){
                        try {
                            onEdit.onDeleteItem(items.get(position),position);
                        }catch (Exception x){

                        }
                    }
                }
            });
            holder.button_minus.setTag(position);
            holder.button_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = Integer.valueOf(v.getTag().toString());
                    // The current amount is read from the displayed text, not from the item, so
                    // the two must agree. For example, "3" becomes 2 here.
                    int amount = Integer.parseInt(holder.text_amount.getText().toString());
                    // Amounts stop at zero: tapping minus on 0 changes, saves and reports nothing.
                    if(amount>0){
                        amount--;
                        holder.text_amount.setText(String.valueOf(amount));
                        CashRegisterSalePositionData data = items.get(position);
                        // Going through the string gives the same value as a plain widening; for
                        // example, 2 becomes 2.0.
                        data.setAmount(Double.parseDouble(String.valueOf(amount)));
                        data.save(context);
                        if(onEdit!=null){
                            onEdit.onEditItem(data,position);
                        }
                    }
                }
            });
            holder.button_plus.setTag(position);
            holder.button_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = Integer.valueOf(v.getTag().toString());
                    // No upper bound is checked. For example, "3" becomes 4, which is shown,
                    // stored as 4.0, saved and reported.
                    int amount = Integer.parseInt(holder.text_amount.getText().toString());
                    amount++;
                    holder.text_amount.setText(String.valueOf(amount));
                    CashRegisterSalePositionData data = items.get(position);
                    data.setAmount(Double.parseDouble(String.valueOf(amount)));
                    data.save(context);
                    if(onEdit!=null){
                        onEdit.onEditItem(data,position);
                    }
                }
            });

        }catch (Exception x){

        }
    }

    @Override
    public int getItemCount() {
        // Reads the shared Vector's size at call time, so it follows changes made by the caller.
        return this.items.size();
    }

}
