/*
 * Draws a horizontal divider drawable below every visible child of a RecyclerView. The divider is
 * drawn in onDrawOver, which runs after the children are drawn, so it is painted on top of them.
 */
package at.selteria.icm5.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import at.selteria.icm5.R;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration{

	 private Drawable mDivider;

	    public SimpleDividerItemDecoration(Context context) {
	    	mDivider = context.getResources().getDrawable(R.drawable.line_divider);
	    }

	    @Override
	    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
	        // The divider spans the parent's width inside its left and right padding.
	        int left = parent.getPaddingLeft();
	        int right = parent.getWidth() - parent.getPaddingRight();

	        int childCount = parent.getChildCount();
	        for (int i = 0; i < childCount; i++) {
	            View child = parent.getChildAt(i);

	            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

	            // The divider starts below the child's bottom margin. For example, a bottom of 200
	            // with a margin of 8 and an intrinsic height of 2 gives bounds from 208 to 210.
	            int top = child.getBottom() + params.bottomMargin;
	            int bottom = top + mDivider.getIntrinsicHeight();

	            mDivider.setBounds(left, top, right, bottom);
	            mDivider.draw(c);
	        }
	    }
}
