/*
 * Draws one page of the tracking activities as full-width buttons, highlighting the one whose id
 * equals the current activity id. The id comes from the arguments and can later be changed through
 * setActivityId, which also stores it back into the arguments. showActivities rebuilds all buttons
 * from the stored activities each time and does nothing until onCreateView has found the layout. A
 * tap only sends the broadcast; the highlight moves only when the owner calls setActivityId.
 */
package at.selteria.icm5.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.TrackingActivityPagerAdapter;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.data.TrackingActivityData;
import at.selteria.icm5.data.TrackingActivityRecordedData;
import at.selteria.icm5.functions.Interface;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.List;

/**
 * One page of the tracking activities pager: the activities of this page (ITEMS_PER_PAGE each) as
 * buttons. The current activity is highlighted with the time it was recorded. A tap chooses the
 * activity: broadcast "FRAGMENT_ACTIVITY_CHOOSED" with extra "activityId", which TrackingActivity
 * records.
 */
public class TrackingDataFragment extends F5Fragment {

    private static final String ARG_PAGE = "page";
    private static final String ARG_ACTIVITY_ID = "activityId";

    private int page = 0;
    /**
     * Id of the highlighted activity, compared with each activity's id while drawing.
     */
    private long activityId = -1;
    /**
     * Null until onCreateView, so earlier calls to setActivityId only update the id.
     */
    private LinearLayout layoutActivities;

    public static TrackingDataFragment newInstance(int page, long activityId) {
        TrackingDataFragment fragment = new TrackingDataFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putLong(ARG_ACTIVITY_ID, activityId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments from newInstance are read back here, including an id put there by
        // setActivityId before creation.
        page = getArguments().getInt(ARG_PAGE);
        activityId = getArguments().getLong(ARG_ACTIVITY_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tracking_data, container, false);
        layoutActivities = (LinearLayout) rootView.findViewById(R.id.layoutActivities);
        showActivities();
        return rootView;
    }

    /**
     * May come before the fragment is created; the id is kept in the arguments for onCreate.
     */
    public void setActivityId(long activityId) {
        this.activityId = activityId;
        getArguments().putLong(ARG_ACTIVITY_ID, activityId);
        // Redraws at once if the view exists; otherwise onCreateView draws with the new id.
        showActivities();
    }

    public void refreshLastActivity() {
        // Redraws so the recorded time next to the current activity reflects the latest record.
        showActivities();
    }

    private void showActivities() {
        if (layoutActivities == null || getContext() == null)
            return;
        // Old buttons are removed first, so repeated redraws do not stack them.
        layoutActivities.removeAllViews();

        List<TrackingActivityData> list = TrackingActivityData.getList(getContext());
        TrackingActivityRecordedData lastActivity = TrackingActivityRecordedData.getLast(getContext());
        // First index of this page, e.g. with 6 per page page 2 starts at 12 and shows up to index
        // 17; the last page may hold fewer and a page past the end shows none.
        int from = page * TrackingActivityPagerAdapter.ITEMS_PER_PAGE;
        for (int i = from; i < list.size() && i < from + TrackingActivityPagerAdapter.ITEMS_PER_PAGE; i++) {
            final TrackingActivityData data = list.get(i);
            Button button = new Button(getContext());
            String text = data.getTitle();
            // Only the current activity gets the highlight colours.
            if (data.getId() == activityId) {
                button.setBackgroundColor(getResources().getColor(R.color.button_ok_bg));
                button.setTextColor(getResources().getColor(R.color.pager_foreground));
                // The time is added only when the last recorded activity is the highlighted one;
                // otherwise the button shows just the title.
                if (lastActivity != null && lastActivity.getActivityId() == activityId)
                    text = getString(R.string.tracking_activity_since, text, lastActivity.getTime());
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the tapped activity's id as a Serializable extra under "activityId";
                    // the buttons are not redrawn here.
                    Interface.sendBroadcast(getContext().getApplicationContext(), "FRAGMENT_ACTIVITY_CHOOSED",
                            new AbstractMap.SimpleEntry<String, Serializable>("activityId", data.getId()));
                }
            });
            layoutActivities.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void SendAction(Integer action, Object... values) {
    }
}
