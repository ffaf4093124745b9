/*
 * Shows a sale's positions as read-only rows of amount, title, gross price and the titles of that
 * position's discounts, and reports a tapped row through IOnClick. Each bind loads the discounts
 * for the item's id and gets the gross price from the item together with the whole items Vector.
 * The row position is stored as a tag on the row view and read back when the row is clicked.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.data.CashRegisterSalePositionData;
import at.selteria.icm5.data.CashRegisterSalePositionDiscountData;

import java.text.NumberFormat;
import java.util.Vector;

public class CashRegisterSalePositionsAdapter extends RecyclerView.Adapter<CashRegisterSalePositionsAdapter.ViewHolder> {
    private Vector<CashRegisterSalePositionData> items;
    /**
     * Currency format, set to two decimals on every bind and used for the gross price.
     */
    private NumberFormat formatter = NumberFormat.getCurrencyInstance();
    private NumberFormat formatterAmount = NumberFormat.getNumberInstance();
    private Context context;
    public interface IOnClick{
        public void onItemClicked(CashRegisterSalePositionData article, int position);
    }

    /**
     * May be null; the click handler checks it before calling.
     */
    private IOnClick onclick;

    public CashRegisterSalePositionsAdapter(Context context, Vector<CashRegisterSalePositionData> items, IOnClick onclick) {
        this.items = items;
        this.context = context;
        this.onclick = onclick;
    }

    public static class  ViewHolder extends RecyclerView.ViewHolder {
        public TextView text_amount;
        public TextView text_article;
        public TextView text_sub;
        public TextView text_price;

        public ViewHolder(View itemView) {
            super(itemView);
            text_amount = (TextView) itemView.findViewById(R.id.text_amount);
            text_article = (TextView) itemView.findViewById(R.id.text_article);
            text_sub = (TextView) itemView.findViewById(R.id.text_sub);
            text_price = (TextView) itemView.findViewById(R.id.text_price);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(context).inflate(R.layout.listitem_cashregistersalepos, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any exception while binding, including one from loading discounts, leaves the row cleared.
        try {
            final CashRegisterSalePositionData item = this.items.get(position);
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
            formatterAmount.setMaximumFractionDigits(0);
            formatterAmount.setMinimumFractionDigits(0);
            // Discounts are loaded anew on every bind, using the position's id.
            Vector<CashRegisterSalePositionDiscountData> discounts = CashRegisterSalePositionDiscountData.getSalePositionDiscounts(context,item.getId());
            if(discounts.size()>0){
                // Titles are joined with line breaks, so ["10%", "Bonus"] gives "10%\nBonus". An
                // empty first title leaves text empty, so no separator is added next: ["", "B"]
                // gives "B".
                String text = "";
                for(int i=0;i<discounts.size();i++){
                    if(!text.equals("")){
                        text += "\n";
                    }
                    text += discounts.get(i).getArticleTitle();
                }
                holder.text_sub.setText(text);
                holder.text_sub.setVisibility(View.VISIBLE);
            }else{
                holder.text_sub.setText("");
                // GONE so that a position without discounts leaves no empty line.
                holder.text_sub.setVisibility(View.GONE);
            }
            holder.text_amount.setText(formatterAmount.format(item.getAmount()));
            holder.text_article.setText(item.getArticleTitle());
            // The gross price gets the whole items Vector as well as the context, then is shown
            // with two decimals.
            holder.text_price.setText(formatter.format(item.getCalculatedPriceGross(context,items)));

            // Read back on click to find the tapped item; the click handler discards any exception
            // from the listener.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = Integer.valueOf(v.getTag().toString());
                    if(onclick!=null){
                        try {
                            onclick.onItemClicked(items.get(position),position);
                        }catch (Exception x){

                        }
                    }
                }
            });
        }catch (Exception x){
            // Clearing the tag and the click listener too means a recycled row keeps neither old
            // text nor a handler that points at another item.
            holder.text_amount.setText("");
            holder.text_article.setText("");
            holder.text_sub.setText("");
            holder.text_sub.setVisibility(View.GONE);
            holder.text_price.setText("");
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(null);

        }
    }

    @Override
    public int getItemCount() {
        // Reads the shared Vector's size at call time.
        return this.items.size();
    }

}
