/*
 * Shows a delivery note for the dispatch positions passed in through the intent, collects the
 * customer's signature and records it on every position. onCreate reads the list with
 * Parameter.GetParameter and closes the screen if the list is null or anything throws. Otherwise
 * loadUI fills the position, effort booking, article, disposal and machine imparting sections.
 * onClick sends the FAB to save(true) and the without-signature button to save(false). save stamps
 * every position with one shared signature GUID, date, name and declined flag. A signed note also
 * writes the signature image and uploads it before returning RESULT_OK, while an unsigned note
 * returns at once.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.ArticleMovementAndCorrection;
import at.selteria.icm5.classes.BookingAndCorrection;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.MachineImpartingData;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.FormatHelper;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.sync.Syncer;
import at.selteria.icm5.views.SignatureView;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class ServiceAssignmentDeliveryNoteActivity extends F5BaseActivity implements View.OnClickListener
{
    LinearLayout layoutPositions;
    LinearLayout layoutArticles;
    LinearLayout layoutDisposals;
    LinearLayout layoutMachineImparting;
    SignatureView signatureView;
    ImageButton imageButtonClear;
    FloatingActionButton fab;
    Button buttonPrint;
    Button buttonWithoutSignature;
    /**
     * Replaced in onCreate by the list from the intent; every element is cast to DispoPositionData
     * by loadUI and save.
     */
    List<Object> dispoPositionDataList = new Vector<>();
    TextView textCustomer;
    TextView textTitle;
    TextView textAssignmentNr;
    TextView textFromTo;
    TextView textMachineImparting;
    TextView textArticles;
    TextView textDisposals;
    EditText textSignatureBelongsTo;
    TextView textPositionAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("ICM5", ServiceAssignmentDeliveryNoteActivity.class.getSimpleName() + "/onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliverynote);
        loadToolBar();

        textCustomer = findViewById(R.id.textCustomer);
        textTitle = findViewById(R.id.textTitle);
        textAssignmentNr = findViewById(R.id.textAssignmentNr);
        textFromTo = findViewById(R.id.textFromTo);
        textArticles = findViewById(R.id.textArticles);
        textDisposals = findViewById(R.id.textDisposals);
        textMachineImparting = findViewById(R.id.textMachineImparting);
        textSignatureBelongsTo = findViewById(R.id.textSignatureBelongsTo);
        textPositionAmount = findViewById(R.id.textPositionAmount);
        signatureView = findViewById(R.id.signature);
        imageButtonClear = findViewById(R.id.imageButtonClear);
        buttonPrint = findViewById(R.id.buttonPrint);
        buttonWithoutSignature = findViewById(R.id.buttonWithoutSignature);
        layoutPositions = findViewById(R.id.layoutPositions);
        layoutArticles = findViewById(R.id.layoutArticles);
        layoutDisposals = findViewById(R.id.layoutDisposals);
        layoutMachineImparting = findViewById(R.id.layoutMachineImparting);
        fab = findViewById(R.id.fab);

        // onClick tells these views apart by reference, so the fields must be assigned before this
        // registration.
        Interface.setOnClickListener(this, imageButtonClear, buttonPrint, buttonWithoutSignature, fab);

        try
        {
            // Unchecked cast. Any exception here or inside loadUI, such as a wrong element type or
            // an empty list, reaches the catch and closes the screen.
            dispoPositionDataList = (List<Object>) Parameter.GetParameter(getIntent());
            if (dispoPositionDataList != null)
            {
                loadUI();
            } else
            {
                finish();
            }
        } catch (Exception ex)
        {
            finish();
        }
    }

    private void loadUI()
    {
        // The first position supplies the customer name and the assignment for the header, so an
        // empty list throws here and onCreate's catch finishes the activity.
        DispoPositionData first = (DispoPositionData) dispoPositionDataList.get(0);
        AssignmentData assignmentData = AssignmentData.Get(getContext(), first.getAssignmentId());
        // Declining to sign is offered only when the assignment does not make a signature
        // mandatory.
        buttonWithoutSignature.setVisibility(assignmentData.isSignatureMandatory() ? View.GONE : View.VISIBLE);
        textCustomer.setText(first.getCustomerName());
        textAssignmentNr.setText(assignmentData.getNr());
        textTitle.setText(assignmentData.getTitle());
        textFromTo.setText("");
        layoutPositions.setVisibility(View.VISIBLE);
        layoutArticles.setVisibility(View.VISIBLE);
        layoutMachineImparting.setVisibility(View.VISIBLE);
        // Clearing first keeps rows from piling up if loadUI runs again on the same views.
        layoutPositions.removeAllViews();
        layoutArticles.removeAllViews();
        layoutMachineImparting.removeAllViews();

        int articleCount = 0;
        int disposalCount = 0;
        List<MachineImpartingData> machineImpartingDataList = new Vector<>();

        LayoutInflater li = getLayoutInflater();

        // First pass adds one row per position with its title, amount and original unit; the time,
        // hours and employee fields of this layout stay hidden.
        for (Object obj : dispoPositionDataList)
        {
            DispoPositionData dispoPositionData = (DispoPositionData) obj;

            View dpLayout = li.inflate(R.layout.listitem_dispoposition_service_delivery_note, null);
            TextView textTitle = dpLayout.findViewById(R.id.textTitle);
            textTitle.setText(dispoPositionData.getArticleTitle(getContext()));
            TextView textAmount = dpLayout.findViewById(R.id.textAmount);
            textAmount.setText(dispoPositionData.getPositionAmount() + " " + dispoPositionData.getOriginalPositionUnit());
            TextView textFromTo = dpLayout.findViewById(R.id.textFromTo);
            textFromTo.setVisibility(View.GONE);
            TextView textHours = dpLayout.findViewById(R.id.textHours);
            textHours.setVisibility(View.GONE);
            TextView textEmployees = dpLayout.findViewById(R.id.textEmployees);
            textEmployees.setVisibility(View.GONE);
            layoutPositions.addView(dpLayout);
        }

        // Second pass runs after all position rows are in place, so effort booking rows follow
        // every position row in layoutPositions instead of sitting under their own position.
        for (Object obj : dispoPositionDataList)
        {
            DispoPositionData dispoPositionData = (DispoPositionData) obj;

            // The per-position preference key is "<id>_show_effort_bookings" and defaults to true,
            // so bookings show unless the key was explicitly stored as false.
            boolean showEffortBookings = Functions.getSharedBoolean(getContext(), dispoPositionData.getId() + "_show_effort_bookings", true);
            if (showEffortBookings)
            {
                List<BookingAndCorrection> bookingAndCorrectionList = BookingAndCorrection.getList(getContext(), dispoPositionData.getId());
                for (BookingAndCorrection bookingAndCorrection : bookingAndCorrectionList)
                {
                    Calendar date = bookingAndCorrection.getBookingData().getDate();
                    Calendar begin = bookingAndCorrection.getBegin();
                    Calendar end = bookingAndCorrection.getEnd();
                    bookingAndCorrection.getUserName();
                    double hours = bookingAndCorrection.getHours();
                    View dpLayout = li.inflate(R.layout.listitem_dispoposition_tosign, null);
                    TextView textTitle = dpLayout.findViewById(R.id.textTitle);
                    textTitle.setText(dispoPositionData.getTitle());
                    TextView textFromTo = dpLayout.findViewById(R.id.textFromTo);
                    // Bookings with a begin time show the begin–end range; bookings without one
                    // fall back to the booking date alone.
                    if (begin != null)
                    {
                        textFromTo.setText(DF.CalendarToText(begin, end, DF.TextMode.DATETIME_SHORTEST));
                    } else
                    {
                        textFromTo.setText(DF.CalendarToText(date, DF.TextMode.DATE_SHORTEST));
                    }
                    TextView textHours = dpLayout.findViewById(R.id.textHours);
                    // Hours are rounded to two places before formatting and get the localized
                    // hours suffix.
                    double valHours = Functions.round(hours, 2);
                    String strHours = FormatHelper.toStringRemoveZero(valHours);
                    textHours.setText(strHours + " " + getResources().getString(R.string.hrs));
                    layoutPositions.addView(dpLayout);
                }
            }

            // Machine imparting entries from all positions are gathered here and rendered once
            // after the loop, so their section can be hidden when the combined count is zero.
            List<MachineImpartingData> machineImpartingDataTempList = MachineImpartingData.getList(getContext(), dispoPositionData.getId());
            for (MachineImpartingData machineImpartingData : machineImpartingDataTempList)
            {
                machineImpartingDataList.add(machineImpartingData);
            }

            // The "article" and "disposal" type strings pick which movement list is fetched; both
            // render with the same single-line article layout.
            List<ArticleMovementAndCorrection> articleMovementAndCorrectionList = ArticleMovementAndCorrection.getList(getContext(), dispoPositionData.getId(), "article");
            for (ArticleMovementAndCorrection articleMovementAndCorrection : articleMovementAndCorrectionList)
            {
                View listitem_article = li.inflate(R.layout.listitem_article, null);
                TextView textTitle = listitem_article.findViewById(R.id.textTitle);
                textTitle.setText(articleMovementAndCorrection.getSingleLineText());
                layoutArticles.addView(listitem_article);
                articleCount++;
            }

            List<ArticleMovementAndCorrection> disposalsMovementAndCorrectionList = ArticleMovementAndCorrection.getList(getContext(), dispoPositionData.getId(), "disposal");
            for (ArticleMovementAndCorrection articleMovementAndCorrection : disposalsMovementAndCorrectionList)
            {
                View listitem_article = li.inflate(R.layout.listitem_article, null);
                TextView textTitle = listitem_article.findViewById(R.id.textTitle);
                textTitle.setText(articleMovementAndCorrection.getSingleLineText());
                layoutDisposals.addView(listitem_article);
                disposalCount++;
            }
        }

        // The rows are already added; these sections are only hidden, either when empty or when
        // the assignment does not let the customer see all information.
        if (articleCount == 0 || !assignmentData.isCustomerAllowedToSeeAllInformation())
        {
            textArticles.setVisibility(View.GONE);
            layoutArticles.setVisibility(View.GONE);
        }
        if (disposalCount == 0 || !assignmentData.isCustomerAllowedToSeeAllInformation())
        {
            textDisposals.setVisibility(View.GONE);
            layoutDisposals.setVisibility(View.GONE);
        }

        for (MachineImpartingData machineImpartingData : machineImpartingDataList)
        {
            View listitem_article = li.inflate(R.layout.listitem_article, null);
            TextView textTitle = listitem_article.findViewById(R.id.textTitle);
            textTitle.setText(machineImpartingData.getMultiLineText());
            layoutMachineImparting.addView(listitem_article);
        }

        // Same rule as articles and disposals: hidden when no position had entries or when full
        // information is not allowed.
        if (machineImpartingDataList.size() == 0 || !assignmentData.isCustomerAllowedToSeeAllInformation())
        {
            textMachineImparting.setVisibility(View.GONE);
            layoutMachineImparting.setVisibility(View.GONE);
        }
    }

    /**
     * signed is true for the FAB and false for the without-signature button. A signed save
     * requires a drawn signature, otherwise it only shows a toast and stays on screen.
     */
    private void save(boolean signed)
    {
        if (signed && !signatureView.isDrawed())
        {
            Interface.toast(getContext(), R.string.msg_not_signed);
        } else
        {
            // A single GUID is shared by all positions, so every position saved together points to
            // the same signature.
            String signatureGuid = UUID.randomUUID().toString();
            DispoPositionData dispoPositionData = null;
            for (int i = 0; i < dispoPositionDataList.size(); i++)
            {
                dispoPositionData = (DispoPositionData) dispoPositionDataList.get(i);
                dispoPositionData.setSignatureDate(DF.Now());
                dispoPositionData.setSignatureDeclined(!signed);
                dispoPositionData.setSignatureName(textSignatureBelongsTo.getText().toString());
                dispoPositionData.setSignatureGuid(signatureGuid);
                dispoPositionData.setLocal(-1);
                dispoPositionData.save(getContext());
            }

            // After the loop this holds the last position, and it stays null only for an empty
            // list, in which case the screen does not close.
            if (dispoPositionData != null)
            {
                if (signed)
                {
                    // The image path is keyed by the last position's id. The upload then sends the
                    // whole ServiceAssignmentSign directory rather than just this file.
                    String filePath = CameraHelper.createGlobalFilePath(getContext(), "ICM5/Attachments/ServiceAssignmentSign", String.valueOf(dispoPositionData.getId()), "unterschrift.jpg");
                    signatureView.saveToImage(filePath);
                    // The result is set and the screen finishes only from the upload callback,
                    // whatever F5Return it carries.
                    showLoading();
                    String signatureDirectory = CameraHelper.getDirectory(BaseApplication.getAppContext(), "ICM5/Attachments/ServiceAssignmentSign");
                    Syncer.UploadImage(getContext(), signatureDirectory, "DispoPosition", true, new Syncer.OnCallback()
                    {
                        @Override
                        public void onCallback(F5Return result)
                        {
                            ((Activity) getContext()).setResult(Activity.RESULT_OK);
                            ((Activity) getContext()).finish();
                        }
                    });
                } else
                {
                    ((Activity) getContext()).setResult(Activity.RESULT_OK);
                    ((Activity) getContext()).finish();
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // The clear button only wipes the drawing. The FAB saves with a signature, and the
        // without-signature button saves as declined.
        if (v == imageButtonClear)
        {
            signatureView.clearSignature();
        } else if (v == fab)
        {
            save(true);
        } else if (v == buttonWithoutSignature)
        {
            save(false);
        }
    }
}
