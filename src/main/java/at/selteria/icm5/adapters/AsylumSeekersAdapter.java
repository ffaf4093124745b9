package at.selteria.icm5.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.views.RoundImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a JSONArray of person objects as list rows with name, extra text, photo and a presence
 * icon.
 */
public class AsylumSeekersAdapter extends RecyclerView.Adapter<AsylumSeekersAdapter.ViewHolder> {

	// provide a reference to the views for each data item
	// complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView							textTitle;
		public TextView							textAdditional;
		public RoundImageView					imageView;
        public ImageView                        imageHere;

		public ViewHolder(View v) {
			super(v);
			textTitle = v.findViewById(R.id.textTitle);
			textAdditional = v.findViewById(R.id.textAdditional);
			imageView = v.findViewById(R.id.img);
            imageHere = v.findViewById(R.id.imgHere);
		}
	}

	private JSONArray		items;
	private int				photoWidth;
	private int				photoHeight;
	private IOnClick		onclick;
	public static final int	FOTO_DP = 98;
	private Context			context;

	public interface IOnClick {
		void onItemClicked(JSONObject item, int index);
	}

	// Provide a suitable constructor (depends on the kind of dataset)
	public AsylumSeekersAdapter(Context context, JSONArray items, IOnClick onclick) {
		this.items = items;
		this.onclick = onclick;
		this.context = context;

		// Calculate FOTO_DP in pixel using device independent pixels.
		this.photoHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FOTO_DP, context.getResources().getDisplayMetrics()));
		// Integer division runs before the multiply: a 294 px height gives 147 * 3 = 441 px, but
		// an odd 147 px height gives 73 * 3 = 219 px, not 220.
		this.photoWidth = photoHeight / 2 * 3;
	}

	/**
	 * Only swaps the array and sends no change notification, so the caller has to trigger the
	 * refresh.
	 */
	public void setItems(JSONArray items) {
		this.items = items;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_asylumseeker, parent, false);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		try {
			JSONObject jsonObject = items.getJSONObject(position);
			
			// Last name is upper-cased before the first name. A missing field becomes an empty
			// string, which leaves a stray leading or trailing space.
			holder.textTitle.setText(Functions.optString(jsonObject, "PERSON_LASTNAME", "").toUpperCase() + " " + Functions.optString(jsonObject, "PERSON_FIRSTNAME", ""));
			holder.textAdditional.setText(Functions.optString(jsonObject, "ADDITIONAL", ""));
			// The click handler reads the index from this tag, not from the bound position. It
			// looks the entry up in whatever array is current when the click happens.
			holder.itemView.setTag(position);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// If the tag points past the end of a replaced array, the lookup throws inside
					// the try and the click is dropped.
					Integer tag = Integer.valueOf(view.getTag().toString());
					try {
						if (onclick != null)
							onclick.onItemClicked(items.getJSONObject(tag), tag);
					} catch (Exception ignored) {}
				}
			});
			// A FOTO_ID that is missing, zero or negative shows the placeholder. Setting it in the
			// else branch also clears any photo left on a reused holder.
			if (jsonObject.optLong("FOTO_ID", 0) > 0) {
				Functions.LoadImageAttachment(context, holder.imageView, jsonObject.optLong("FOTO_ID", 0), photoWidth, photoHeight, false, R.drawable.contact_bg);
			} else {
				holder.imageView.setImageResource(R.drawable.contact_bg);
			}

			// set image to user is here and was booked today
            if (jsonObject.optInt("IS_HERE_TODAY", -2) == -1 ) {
                holder.imageHere.setVisibility(View.VISIBLE);
                holder.imageHere.setImageResource(R.drawable.check_green);
            } else if (jsonObject.optInt("IS_HERE_TODAY", -2) == 0) {
                holder.imageHere.setVisibility(View.VISIBLE);
                holder.imageHere.setImageResource(R.drawable.delete_red);
            } else {
                holder.imageHere.setVisibility(View.GONE);
            }

		} catch (Exception e) {}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// items must never be null here.
		return items.length();
	}
}
