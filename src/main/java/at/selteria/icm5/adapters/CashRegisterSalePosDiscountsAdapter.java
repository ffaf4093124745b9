/*
 * Binds the discounts of a sale position to editable rows built from the same position-edit
 * layout: a title field, a price field, a whole-number amount with plus and minus buttons, and a
 * delete button. Title, price and amount edits are each written into the matching item of the
 * shared Vector, saved with save(context) and then reported through IOnEdit.onEditItem, while
 * delete is only reported. Tapping the price opens the NumberInput activity with the id that
 * Parameter.SetParameter returns for the price view. Every handler locates its item by the
 * position stored in view tags during binding.
 */
package at.selteria.icm5.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.NumberInput;
import at.selteria.icm5.classes.F5TextWatcher;
import at.selteria.icm5.data.CashRegisterSalePositionDiscountData;
import at.selteria.icm5.functions.Parameter;

import java.text.NumberFormat;
import java.util.Vector;

public class CashRegisterSalePosDiscountsAdapter extends RecyclerView.Adapter<CashRegisterSalePosDiscountsAdapter.ViewHolder> {
    /**
     * Shared with the caller and changed in place. The adapter never removes entries itself, so
     * after onDeleteItem the caller must change this Vector and notify the adapter.
     */
    private Vector<CashRegisterSalePositionDiscountData> items;
    private NumberFormat formatter = NumberFormat.getCurrencyInstance();
    private NumberFormat formatterAmount = NumberFormat.getNumberInstance();
    /**
     * Plain two-decimal format used both to show the price and to parse typed text back, so
     * display and parsing follow the same default locale.
     */
    private NumberFormat formatterNumber = NumberFormat.getNumberInstance();
    private Context context;
    /**
     * Receives the discount and its position after an edit has been saved, or when delete is
     * tapped.
     */
    public interface IOnEdit{
        public void onEditItem(CashRegisterSalePositionDiscountData article, int position);
        public void onDeleteItem(CashRegisterSalePositionDiscountData article, int position);
    }

    /**
     * May be null; each handler checks it, so edits are still saved without a listener.
     */
    private IOnEdit onEdit;

    public CashRegisterSalePosDiscountsAdapter(Context context, Vector<CashRegisterSalePositionDiscountData> items, IOnEdit onedit) {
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

        // attachToRoot is false because RecyclerView attaches the row to its parent itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.listitem_cashregister_position_edit, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // An out-of-range position throws here, and the empty catch at the end swallows it,
            // leaving the recycled row unchanged.
            final CashRegisterSalePositionDiscountData item = this.items.get(position);
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
            formatterNumber.setMaximumFractionDigits(2);
            formatterNumber.setMinimumFractionDigits(2);
            // With no decimals and half-even rounding, an amount of 12.75 shows as "13".
            formatterAmount.setMaximumFractionDigits(0);
            formatterAmount.setMinimumFractionDigits(0);
            // Percentage discounts hide the price and currency, although the price watcher below
            // is still attached. Fixed discounts show two decimals, so 3 appears as "3.00", with
            // the locale's separator.
            if(item.isPercentage()){
                holder.text_unit.setText("%");
                holder.text_price.setVisibility(View.GONE);
                holder.text_currency.setVisibility(View.GONE);
            }else{
                holder.text_unit.setText("");
                holder.text_price.setTag(position);
                holder.text_price.setText(formatterNumber.format(item.getArticlePrice()));
                holder.text_price.setVisibility(View.VISIBLE);
                holder.text_currency.setVisibility(View.VISIBLE);
            }
            // The watcher reads this tag at edit time to find the discount to change.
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
                    // Turns the Integer tag back into an index; for example, tag 2 edits
                    // items.get(2).
                    Integer position = Integer.valueOf(getEditText().getTag().toString());
                    CashRegisterSalePositionDiscountData data = items.get(position);
                    // Saved before the listener is called, so onEditItem gets persisted data.
                    data.setArticleTitle(s.toString());
                    data.save(context);
                    if(onEdit!=null){
                        onEdit.onEditItem(data,position);
                    }
                    super.afterTextChanged(s);
                }
            });
            // Set again outside the branch so percentage rows also carry the position that the
            // price watcher reads.
            holder.text_price.setTag(position);
            holder.text_price.addTextChangedListener(new F5TextWatcher(holder.text_price){
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each change in the price field is parsed, stored as the article price, saved
                    // and reported.
                    Integer position = Integer.valueOf(getEditText().getTag().toString());
                    CashRegisterSalePositionDiscountData data = items.get(position);
                    // Stays 0.0 when the text cannot be parsed, such as an empty field, so the
                    // discount is then saved with price 0. Parsing reads the leading number, so
                    // "7.50" gives 7.5 in a locale that uses a point.
                    double price = 0.0;
                    try{
                        price = formatterNumber.parse(s.toString()).doubleValue();
                    }catch (Exception x){

                    }
                    data.setArticlePrice(price);
                    data.save(context);
                    if(onEdit!=null){
                        onEdit.onEditItem(data,position);
                    }
                    super.afterTextChanged(s);
                }
            });
            holder.text_price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be an Activity, because it is cast to call startActivity.
                    // The returned id is passed as the parameterId extra.
                    Intent intent = new Intent(context, NumberInput.class);
                    intent.putExtra("parameterId",Parameter.SetParameter(v));
                    ((Activity)context).startActivity(intent);

                }
            });
            // Whole-number display that the plus and minus handlers parse back with
            // Integer.parseInt.
            holder.text_amount.setText(formatterAmount.format(item.getAmount()));
            // The title watcher is attached by now, so this setText already runs it. Binding thus
            // saves the discount and calls onEditItem with the current title.
            holder.text_title.setText(item.getArticleTitle());

            // Position tags for the row and each button, read back by the click handlers below.
            holder.itemView.setTag(position);
            holder.button_delete.setTag(position);
            holder.button_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only reports the discount. Any exception from the listener is discarded, and
                    // removing the entry is the listener's task.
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
                    // The amount comes from the shown text, not from the item; for example, "5"
                    // becomes 4 here.
                    int amount = Integer.parseInt(holder.text_amount.getText().toString());
                    // Minus does nothing at 0, so amounts never go negative through this button.
                    if(amount>0){
                        amount--;
                        holder.text_amount.setText(String.valueOf(amount));
                        CashRegisterSalePositionDiscountData data = items.get(position);
                        // Stored as a double through its string form; for example, 4 becomes 4.0.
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
                    // Plus has no upper bound. For example, "5" becomes 6, which is shown, stored
                    // as 6.0, saved and reported.
                    int amount = Integer.parseInt(holder.text_amount.getText().toString());
                    amount++;
                    holder.text_amount.setText(String.valueOf(amount));
                    CashRegisterSalePositionDiscountData data = items.get(position);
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
        // Follows the shared Vector's current size.
        return this.items.size();
    }

}
