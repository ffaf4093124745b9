package at.selteria.icm5.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.data.NoticeData;

import java.util.List;

/**
 * Shows NoticeData checklist rows, each with its text and an icon: ok when done, ok_gray
 * otherwise. Tapping a row passes the item and its position to IOnClick, looking the item up in
 * the current list by the position stored at bind time.
 */
public class InventoryChecklistAdapter extends RecyclerView.Adapter<InventoryChecklistAdapter.ViewHolder> {

    private List<NoticeData> items;
    private IOnClick onclick;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textTitle;
        public ImageView imageView;
        public ViewHolder(View v) {
            super(v);
            textTitle = (TextView) v.findViewById(R.id.textTitle);
            imageView = (ImageView) v.findViewById(R.id.imageView);
        }
    }

    public interface IOnClick {
        void onItemClicked(NoticeData item, int position);
    }

    public InventoryChecklistAdapter(List<NoticeData> items, IOnClick onItemClick) {
        this.items = items;
        this.onclick = onItemClick;
    }

    /**
     * Only replaces the reference; rows change after the adapter is notified.
     */
    public void setItems(List<NoticeData> items){
        this.items = items;
    }

    @Override
    public InventoryChecklistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_inventorychecklist, parent, false);

        return new InventoryChecklistAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(InventoryChecklistAdapter.ViewHolder vh, final int i) {
        NoticeData item = items.get(i);
        vh.textTitle.setText(item.getText());

        if(item.isDone()) {
            vh.imageView.setImageResource(R.drawable.ok);
        } else {
            vh.imageView.setImageResource(R.drawable.ok_gray);
        }

        // The bind-time position goes into the tag. On click it is parsed back and used to fetch
        // the item from the list held at click time, so the list should not change without
        // rebinding.
        vh.itemView.setTag(i);
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer arg=Integer.valueOf(v.getTag().toString());
                if (onclick != null) {
                    onclick.onItemClicked(items.get(arg), arg);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
