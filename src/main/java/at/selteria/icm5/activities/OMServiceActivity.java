/*
 * Shows one service with its article movements and comments, and saves changes locally. A service
 * passed in is shown at once. Otherwise onCreate asks for an assignment first, and create builds
 * and saves the service before loadUI runs, so serviceData stays null until then. loadUI rebuilds
 * every view from serviceData and the database, and runs again after each new comment. The
 * button's menu goes through save, which sets the workflow value and the result, and then either
 * finishes or opens the delivery note, whose return also finishes.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.ChooseHelper;
import at.selteria.icm5.classes.OMHelper;
import at.selteria.icm5.data.ArticleMovementData;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.ServiceCommentData;
import at.selteria.icm5.data.ServiceData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnCallback;

/**
 * Ein Service des Onlinemanagers: Kunde, Zeit, Artikel und Kommentare. Kommentare werden sofort
 * gespeichert; der Knopf speichert den Service, meldet ihn erledigt (wf 3) oder erledigt ihn und
 * öffnet den Lieferschein zum Unterschreiben. Ohne Service im Parameter wird zuerst ein Auftrag
 * gewählt und daraus ein neuer Service angelegt (Extras "date", "from", "to", "articleId").
 * Jede Änderung gibt RESULT_OK zurück; gesendet wird beim Sync des Aufrufers.
 */
public class OMServiceActivity extends F5BaseActivity implements View.OnClickListener {
    /**
     * The workflow value that both the done and the sign choice write.
     */
    private static final int WF_DONE = 3;

    /**
     * Null while an assignment is being chosen for a new service; it is set before loadUI or any
     * click handler uses it.
     */
    ServiceData serviceData;
    TextView textCustomer, textAddress, textAssignmentNr, textTitle, textFromTo, textInfo, textStatus;
    LinearLayout layoutArticles, layoutComments;
    Button buttonAddComment;
    ImageButton overflow;
    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "OMServiceActivity/onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_omservice);
        loadToolBar();

        textCustomer = (TextView) findViewById(R.id.textCustomer);
        textAddress = (TextView) findViewById(R.id.textAddress);
        textAssignmentNr = (TextView) findViewById(R.id.textAssignmentNr);
        textTitle = (TextView) findViewById(R.id.textTitle);
        textFromTo = (TextView) findViewById(R.id.textFromTo);
        textInfo = (TextView) findViewById(R.id.textInfo);
        textStatus = (TextView) findViewById(R.id.textStatus);
        layoutArticles = (LinearLayout) findViewById(R.id.layoutArticles);
        layoutComments = (LinearLayout) findViewById(R.id.layoutComments);
        buttonAddComment = (Button) findViewById(R.id.buttonAddComment);
        overflow = (ImageButton) findViewById(R.id.overflow);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // One listener serves all three views, and onClick tells them apart by identity.
        Interface.setOnClickListener(this, buttonAddComment, overflow, fab);

        Object parameter = Parameter.GetParameter(getIntent());
        // A ServiceData parameter is edited directly. Anything else, including no parameter at
        // all, starts the assignment picker and waits for onActivityResult.
        if (parameter instanceof ServiceData) {
            serviceData = (ServiceData) parameter;
            loadUI();
        } else {
            // neuer Service: zuerst den Auftrag wählen
            startActivityForResult(new Intent(getContext(), AssignmentsPopup.class), Codes.ASSIGNMENT);
        }
    }

    private void create(long assignmentId) {
        Intent intent = getIntent();
        AssignmentData assignment = AssignmentData.Get(getContext(), assignmentId);
        // Missing extras default to 0. The article, start, end and date go to ServiceData.create
        // as given.
        serviceData = ServiceData.create(getContext(), assignment, intent.getLongExtra("articleId", 0L),
                intent.getLongExtra("from", 0L), intent.getLongExtra("to", 0L), intent.getLongExtra("date", 0L));
        // The service is saved and RESULT_OK is set right away, so the caller refreshes even if
        // the user leaves without pressing the button.
        serviceData.save(getContext());
        setResult(Activity.RESULT_OK);
        loadUI();
    }

    private void loadUI() {
        textCustomer.setText(serviceData.getCustomer());
        textAddress.setText(serviceData.getNavAddress());
        textAssignmentNr.setText(serviceData.getAssignmentNr());
        textTitle.setText(serviceData.getTitle());
        textFromTo.setText(DF.CalendarToText(DF.FromLong(serviceData.getServiceFrom()), DF.FromLong(serviceData.getServiceTo()), DF.TextMode.DATETIME_SHORTEST));
        textInfo.setText(serviceData.getInfo());
        // Signed takes precedence over done, and done over open: a service that is both signed and
        // done shows the signed text.
        textStatus.setText(serviceData.isSigned() ? R.string.om_signed : serviceData.isDone() ? R.string.om_done : R.string.om_open);
        Interface.hideIfEmptyText(textCustomer, textAddress, textAssignmentNr, textInfo);
        // Unterschriebene Services sind abgeschlossen
        fab.setVisibility(serviceData.isSigned() ? View.GONE : View.VISIBLE);
        buttonAddComment.setVisibility(serviceData.isSigned() ? View.GONE : View.VISIBLE);

        // Rows are removed before adding, so repeated loadUI calls do not append duplicates.
        // Articles and comments are both looked up by the service id.
        layoutArticles.removeAllViews();
        for (ArticleMovementData a : ArticleMovementData.getList(getContext(), serviceData.getId())) {
            addRow(layoutArticles, a.getSingleLineText());
        }
        layoutComments.removeAllViews();
        for (ServiceCommentData c : ServiceCommentData.getList(getContext(), serviceData.getId())) {
            addRow(layoutComments, c.getText());
        }
    }

    private void addRow(LinearLayout layout, CharSequence text) {
        // Both lists reuse the article row layout and fill only its title.
        View v = getLayoutInflater().inflate(R.layout.listitem_article, layout, false);
        ((TextView) v.findViewById(R.id.textTitle)).setText(text);
        layout.addView(v);
    }

    private void save(int wf) {
        // A wf of 0 keeps the current workflow value, which is what the plain save choice passes.
        if (wf > 0) serviceData.setWf(wf);
        // Sets the local flag to -1, the same value new comments get, then saves and reports
        // RESULT_OK.
        serviceData.setLocal(-1);
        serviceData.save(getContext());
        setResult(Activity.RESULT_OK);
    }

    private void ok() {
        final ChooseHelper chooseHelper = new ChooseHelper();
        chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("save", getString(R.string.save)));
        // The done choice appears only for a service not yet done, so the list has two or three
        // entries and positions shift. getItem maps the chosen index back to its item: for a
        // service already done, index 1 is sign.
        if (!serviceData.isDone()) {
            chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("done", getString(R.string.notice_commit)));
        }
        chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("sign", getString(R.string.commit_sign)));
        Interface.OpenSpinner(getContext(), "", chooseHelper.getCharSequence(), new IOnCallback() {
            @Override
            public void onCallback(Object... params) {
                ChooseHelper.ChooseHelperItem item = chooseHelper.getItem((int) params[0]);
                if (item.is("save")) {
                    save(0);
                    finish();
                } else if (item.is("done")) {
                    save(WF_DONE);
                    finish();
                } else if (item.is("sign")) {
                    save(WF_DONE);
                    Intent intent = new Intent(getContext(), MRDeliveryNoteActivity.class);
                    intent.putExtra("parameterId", Parameter.SetParameter(serviceData));
                    startActivityForResult(intent, Codes.SIGN_SERVICE);
                }
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        if (v == fab) {
            ok();
        } else if (v == buttonAddComment) {
            startActivityForResult(new Intent(getContext(), TextActivity.class), Codes.TEXT_ACTIVITY);
        } else if (v == overflow) {
            CharSequence[] items = {getString(R.string.start_navigation), getString(R.string.call)};
            Interface.OpenSpinner(getContext(), "", items, new IOnCallback() {
                @Override
                public void onCallback(Object... params) {
                    // Index 0 is the navigation entry; the only other entry is call.
                    if ((int) params[0] == 0) OMHelper.navigate(getContext(), serviceData);
                    else OMHelper.call(getContext(), serviceData);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Codes.ASSIGNMENT) {
            // A service is created only for a marked assignment with a non-zero id. Any other
            // return, such as cancelling, finishes, because there is no service to show.
            if (resultCode == Codes.ASSIGNMENT_MARKED && data.getLongExtra("assignmentId", 0) != 0) {
                create(data.getLongExtra("assignmentId", 0));
            } else {
                finish();
            }
        } else if (requestCode == Codes.TEXT_ACTIVITY && resultCode == RESULT_OK) {
            // The comment is saved straight away, linked to this service and the signed-in user,
            // with the text from TextActivity's "text" extra.
            ServiceCommentData comment = ServiceCommentData.newForDb(ServiceCommentData.class);
            comment.setValue(ServiceCommentData.SERVICE_ID, serviceData.getId());
            comment.setValue(ServiceCommentData.USERID, Globals.getUserId(getContext()));
            comment.setValue(ServiceCommentData.TEXT, data.getStringExtra("text"));
            comment.setLocal(-1);
            comment.save(getContext());
            setResult(Activity.RESULT_OK);
            // Reloading rebuilds the comment rows so the new one appears.
            loadUI();
        } else if (requestCode == Codes.SIGN_SERVICE) {
            // ob unterschrieben oder nicht: der Service ist erledigt und gespeichert
            finish();
        }
    }
}
