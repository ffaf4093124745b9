/*
 * Shows the plan of one machine for one day, with a header for choosing the day and a row for
 * choosing the machine from the catalog. The date comes from the arguments, and both date and
 * machine id survive through the saved state. A day picked in the header is only forwarded through
 * handleResult with ACTION_DATE_CHANGED. The plan reloads when SendAction brings a date back, when
 * state is restored, or when a machine is chosen. OMPlanHelper is created after the header and
 * labels and does the loading. Every path ends in setDate(date).load() or setArticleId(id).load().
 */
package at.selteria.icm5.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.Catalog;
import at.selteria.icm5.adapters.OMPagerAdapter;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.CalendarHeader;
import at.selteria.icm5.classes.OMPlanHelper;
import at.selteria.icm5.data.ArticleData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.interfaces.IOnCallback;

import java.util.Calendar;

public class OMMachinePlanFragment extends F5Fragment {

    private TextView textArticle;
    private LinearLayout layoutArticle;
    private CalendarHeader calendarHeader;
    private Calendar date = null;
    /**
     * -2 means no machine has been chosen. onViewStateRestored only restores ids that differ from
     * it.
     */
    private long articleId = -2;
    private ArticleData articleData;
    private OMPlanHelper planHelper;

    public static OMMachinePlanFragment newInstance(Calendar date) {
        OMMachinePlanFragment f = new OMMachinePlanFragment();
        Bundle args = new Bundle();
        args.putLong("date", DF.ToLong(date));
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the argument date only if none is set yet, and only when the stored long is
        // positive.
        if (date == null && getArguments().getLong("date") > 0) {
            date = DF.FromLong(getArguments().getLong("date"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putLong("date", DF.ToLong(date));
        // The machine is saved by id only. onViewStateRestored reloads its ArticleData from that
        // id.
        state.putLong("articleId", articleId);
    }

    @Override
    public void onViewStateRestored(Bundle state) {
        super.onViewStateRestored(state);

        if (state != null && state.getLong("date") > 0) {
            date = DF.FromLong(state.getLong("date"));
        }

        if (state != null && state.getLong("articleId") != -2) {
            articleId = state.getLong("articleId");
            // Reloads the machine record so that loadArticle can show its title after a restore.
            articleData = ArticleData.load(ArticleData.class, getContext(), articleId);
        }

        // The view was built before the saved values were read, so it is brought up to date here.
        if (state != null) {
            // Header, label and plan are all refreshed from the restored values, and the plan
            // helper gets the machine id before dateChanged reloads.
            calendarHeader.set(articleId);
            calendarHeader.set(date);
            loadArticle();
            planHelper.setArticleId(articleId);
            dateChanged();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_machineplan, container, false);

        calendarHeader = new CalendarHeader(getContext(), view, new IOnCallback() {
            @Override
            public void onCallback(Object... values) {
                // Only stores the date and forwards it. The header and plan update when SendAction
                // receives the date back.
                date = (Calendar) values[0];

                // send to OMPagerAdapter
                handleResult.sendResult(OMPagerAdapter.ACTION_DATE_CHANGED, date);
            }
        });

        // articleId is still -2 here unless it was already set on this instance.
        calendarHeader.set(articleId);
        calendarHeader.setUseMarkers(true);

        layoutArticle = view.findViewById(R.id.layoutArticle);
        textArticle = view.findViewById(R.id.textArticle);
        layoutArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseArticle();
            }
        });

        initUI();
        loadArticle();

        // Created last because dateChanged needs it. setArticleId returns the helper, which allows
        // the chained assignment.
        planHelper = new OMPlanHelper(getContext(), this, view, date).setArticleId(articleId);

        // set initial list, not saved instance state before
        dateChanged();

        return view;
    }

    @Override
    public void SendAction(Integer actionId, Object... values) {

        if (actionId == OMPagerAdapter.ACTION_DATE_CHANGED) {
            date = (Calendar) values[0];

            // Before the view exists, only the date is stored, and onCreateView uses it through
            // initUI and the new plan helper.
            if (calendarHeader != null) {
                calendarHeader.set(date);
                dateChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The plan helper handles its own results first. Only results it does not claim are
        // checked for a machine choice.
        if (planHelper.handleActivityResult(requestCode, resultCode, data)) return;

        // chosen machine
        if (requestCode == Codes.CATALOG_CHOOSEN && resultCode == Codes.CATALOG_CHOOSEN) {
            String parameter = data.getStringExtra("parameterId");
            // Turns the returned parameter id back into an object. Anything other than ArticleData
            // is ignored.
            Object object = Parameter.GetParameter(parameter);

            if (object instanceof ArticleData) {
                ArticleData articleData = (ArticleData) object;
                this.articleData = articleData;
                articleId = articleData.getId();
                calendarHeader.set(articleId);
                loadArticle();
                planHelper.setArticleId(articleId).load();
            }
        }
    }

    private void initUI() {
        calendarHeader.set(date);
    }

    /**
     * open machine chooser
     */
    private void chooseArticle() {
        // Opens the catalog limited to the user's own machines. The result comes back to
        // onActivityResult under CATALOG_CHOOSEN.
        Intent intent = new Intent(getContext(), Catalog.class);
        intent.putExtra("parameterId", Parameter.SetParameter("articles"));
        intent.putExtra("type", "machines");
        intent.putExtra("onlyOwn", true);
        startActivityForResult(intent, Codes.CATALOG_CHOOSEN);
    }

    /**
     * Load initial machine or display "choose machine"
     */
    private void loadArticle() {
        // articleData stays null until a machine is chosen or restored. In that case the label
        // prompts for a choice.
        if (articleData == null) {
            textArticle.setText(getContext().getResources().getString(R.string.choose_machine));
        } else {
            textArticle.setText(articleData.getTitle());
        }
    }

    private void dateChanged() {
        planHelper.setDate(date).load();
    }
}
