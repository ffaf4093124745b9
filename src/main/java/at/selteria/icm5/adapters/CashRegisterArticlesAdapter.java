/*
 * Shows cash register articles from a JSON array in a recycler list. Each row computes a gross
 * price from PRICE plus TAX percent. It shows an image layout when an attachment id is present and
 * otherwise a text-only layout, and the text-only views can take custom foreground and background
 * colours. Tapping a row hands the article object and its position to the IOnClick callback. A
 * failed bind blanks the row's texts and removes its click handler.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.functions.Functions;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class CashRegisterArticlesAdapter extends RecyclerView.Adapter<CashRegisterArticlesAdapter.ViewHolder> {

	/**
	 * This is the photo height in dp, and the width is derived from it at a 3:2 ratio.
	 */
	public static final int	FOTO_DP	= 98;

	// provide a reference to the views for each data item
	// complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView				text_title;
		public TextView				text_price;
		public TextView				text_title2;
		public TextView				text_price2;
		public ImageView			image;
		public FrameLayout			layoutWithImage;
		public LinearLayout			layoutWithoutImage;

		public ViewHolder(View v) {
			super(v);
			text_title = (TextView) v.findViewById(R.id.text_title);
			text_price = (TextView) v.findViewById(R.id.text_price);
			text_title2 = (TextView) v.findViewById(R.id.text_title2);
			text_price2 = (TextView) v.findViewById(R.id.text_price2);
			image = (ImageView) v.findViewById(R.id.image);
			layoutWithImage = (FrameLayout) v.findViewById(R.id.layout_withimage);
			layoutWithoutImage = (LinearLayout) v.findViewById(R.id.layout_withoutimage);
		}
	}

	/**
	 * The array is read on every bind and click, and getItemCount requires it to be non-null.
	 */
	private JSONArray	items;
	private NumberFormat	formatter	= NumberFormat.getCurrencyInstance();
	private Context		context;
	private int			photoWidth, photoHeight;
	private IOnClick	onclick;

	public interface IOnClick {
		void onItemClicked(JSONObject item, int index);
	}

	// Provide a suitable constructor (depends on the kind of dataset)
	public CashRegisterArticlesAdapter(Context context, JSONArray items, IOnClick onClick) {
		this.items = items;
		this.context = context;
		this.onclick = onClick;

		// For example, at density 2.0, 98 dp gives 196 px of height, and the width is 196 / 2 * 3
		// = 294 px; because of integer division, an odd height such as 147 gives a width of 73 * 3
		// = 219.
		photoHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CashRegisterArticlesAdapter.FOTO_DP, context.getResources().getDisplayMetrics()));
		photoWidth = photoHeight / 2 * 3;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_cashregisterarticle, null);

		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		try {
			JSONObject jsonObject = items.getJSONObject(position);
			// - get element from your dataset at this position
			// - replace the contents of the view with that element

			double value = jsonObject.getDouble("PRICE");
			// getDouble throws if PRICE or TAX is missing or not numeric, which jumps to the catch
			// block. For PRICE 10 and TAX 20, the value becomes 10 + 10*20/100 = 12.0, formatted
			// in the device locale's currency, while a zero or negative tax leaves the net price.
			double tax = jsonObject.getDouble("TAX");
			if (tax > 0)
				value += ((value * tax) / 100);

			// Both layouts' visibilities are set in each branch, because a recycled holder may
			// still show the other layout from an earlier row.
			if (jsonObject.optLong("ATTACHMENT_ID", 0) > 0) {
				Functions.LoadImageAttachment(context, holder.image, jsonObject.optLong("ATTACHMENT_ID", 0), photoWidth, photoHeight, false, R.drawable.shopping_cart_big);
				holder.text_title.setText(jsonObject.optString("TITLE", ""));
				holder.text_price.setText(formatter.format(value));
				holder.layoutWithImage.setVisibility(View.VISIBLE);
				holder.layoutWithoutImage.setVisibility(View.GONE);
			} else {
				holder.layoutWithoutImage.setVisibility(View.VISIBLE);
				holder.layoutWithImage.setVisibility(View.GONE);
				holder.text_title2.setText(jsonObject.optString("TITLE", ""));
				holder.text_price2.setText(formatter.format(value));
			}
			// Empty strings and the literal "null" are skipped. Otherwise "#" is prepended, so the
			// value must be hex digits Color.parseColor accepts, or it throws into the catch
			// block.
			if (!jsonObject.optString("FOREGROUND_COLOR_RGB", "").equals("")
					&& (!jsonObject.optString("FOREGROUND_COLOR_RGB", "").equals("null"))) {
				holder.text_title2.setTextColor(Color.parseColor("#" + jsonObject.optString("FOREGROUND_COLOR_RGB", "")));
				holder.text_price2.setTextColor(Color.parseColor("#" + jsonObject.optString("FOREGROUND_COLOR_RGB", "")));
			}

			if (!jsonObject.optString("BACKGROUND_COLOR_RGB", "").equals("")
					&& (!jsonObject.optString("BACKGROUND_COLOR_RGB", "").equals("null"))) {
				holder.text_title2.setBackgroundColor(Color.parseColor("#" + jsonObject.optString("BACKGROUND_COLOR_RGB", "")));
				holder.text_price2.setBackgroundColor(Color.parseColor("#" + jsonObject.optString("BACKGROUND_COLOR_RGB", "")));
				holder.layoutWithoutImage.setBackgroundColor(Color.parseColor("#" + jsonObject.optString("BACKGROUND_COLOR_RGB", "")));
			}
			// The text-only views get the title and price on every row, including rows where the
			// image layout is shown instead.
			holder.text_title2.setText(jsonObject.optString("TITLE", ""));
			holder.text_price2.setText(formatter.format(value));
			// The position is stored as the tag so the shared click logic can look up the right
			// article when tapped.
			holder.itemView.setTag(position);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is parsed back to the index, and any failure fetching the item or in
					// the callback is swallowed.
					int position = Integer.valueOf(v.getTag().toString());
					if (CashRegisterArticlesAdapter.this.onclick != null) {
						try {
							CashRegisterArticlesAdapter.this.onclick.onItemClicked(CashRegisterArticlesAdapter.this.items.getJSONObject(position), position);
						} catch (Exception e) {
						}
					}
				}
			});
		} catch (Exception e) {
			// Clearing all four texts and the listener keeps a reused holder from showing or
			// acting on a previous row's article.
			holder.text_title.setText("");
			holder.text_price.setText("");
			holder.text_title2.setText("");
			holder.text_price2.setText("");
			holder.itemView.setOnClickListener(null);
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// Throws if items is null, since there is no guard here.
		return items.length();
	}
}
