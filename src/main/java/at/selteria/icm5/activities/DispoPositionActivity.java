/*
 * Shows one dispatched position, received through Parameter, with its header details and lists of
 * article movements, disposals, own and other machine impartings, purchases and effort bookings;
 * each row or add button opens a child activity for result. onCreate binds views and list
 * adapters, init wires clicks and the camera helper, and loadUI fills the header once and rebuilds
 * every list from storage on each call. Child results come back in onActivityResult, which copies
 * the stored amount fields onto the in-memory position and calls loadUI again. The floating button
 * runs ok, which saves the position and can also mark it done, start a sync and open the signing
 * screen. checkId runs before menu, click and result handling so that a negative id is replaced
 * once the stored record carries a positive one.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.ChooseHelper;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.OMHelper;
import at.selteria.icm5.data.ArticleMovementData;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.AttachmentData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.GeoLocationEntriesData;
import at.selteria.icm5.data.MachineImpartingData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.PurchaseData;
import at.selteria.icm5.data.TextTemplateData;
import at.selteria.icm5.dialogs.AttachmentsDialog;
import at.selteria.icm5.dialogs.DatePickerFragment;
import at.selteria.icm5.dialogs.TimePickerFragment;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnCallback;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Implements View.OnClickListener itself, so every button, card and date or time field registered
 * in init arrives in the single onClick method, which tells the views apart by comparing
 * references.
 */
public class DispoPositionActivity extends F5BaseActivity implements View.OnClickListener {
    private static final String TAG = "AssignmentPosition";

    FloatingActionButton fab;
    ImageButton overflow;

    TextView textAssignmentNr, textTitle, textFromTo, textInfo, textSquadEmployees;
    EditText textDateFrom, textTimeFrom, textDateTo, textTimeTo;
    CardView cardArticles, cardMachineImpartings, cardDisposal, cardComment, cardPurchase, cardEffortBookings;
    TextView textComment;
    LinearLayout layoutMobileEditable;
    CheckBox checkBoxEffortBookingVisibleForCustomer;
    LinearLayout effortSumLl;
    TextView effortSumTv;

    /**
     * The position being shown. It is set only from the intent parameter in onCreate; when that
     * parameter is absent or of another type it stays null, init and loadUI never run, and the two
     * menu-building methods check for null before using it.
     */
    DispoPositionData dispoPositionData;

    TextView textCustomer, textPhoneNr1, textPhoneNr2, textAddress;
    TextView textPositionInfo, textPositionAmount;

    ListView listArticleMovements;
    ArrayAdapter<Spanned> articleMovementsAdapter;
    /**
     * Each list section keeps two parallel lists: the display text backing the adapter and the
     * data objects at the same index. A row click at position n reads the data list at n, so
     * loadUI always clears and refills both together to keep the indexes aligned.
     */
    List<Spanned> articleMovementsText = new Vector<>();
    List<ArticleMovementData> articleMovementsData = new Vector<>();

    ListView listOwnMachineImpartings;
    ArrayAdapter<Spanned> ownMachineImpartingsAdapter;
    List<Spanned> ownMachineImpartingsText = new Vector<>();
    List<MachineImpartingData> ownMachineImpartingsData = new Vector<>();

    ListView listOtherMachineImpartings;
    ArrayAdapter<Spanned> otherMachineImpartingsAdapter;
    List<Spanned> otherMachineImpartingsText = new Vector<>();
    List<MachineImpartingData> otherMachineImpartingsData = new Vector<>();

    ListView listDisposals;
    ArrayAdapter<Spanned> disposalsAdapter;
    List<Spanned> disposalsText = new Vector<>();
    List<ArticleMovementData> disposalsData = new Vector<>();


    ListView listPurchase;
    /**
     * Purchases are listed by plain title strings rather than the multi-line Spanned text the
     * other sections use.
     */
    ArrayAdapter<String> purchaseAdapter;
    List<String> purchaseText = new Vector<>();
    List<PurchaseData> purchaseListData = new Vector<>();

    ListView listEffortBookings;
    SimpleAdapter effortBookingsAdapter;
    /**
     * Bookings also keep data and rows in parallel; each row map holds the keys bookingText and
     * userName, which the SimpleAdapter binds to text1 and text2 of listitem_2lines.
     */
    List<BookingData> effortBookingsListData = new Vector<>();
    List<HashMap<String, String>> effortBookingsText = new ArrayList<>();


    LinearLayout layoutSquad;

    Button buttonAddArticle;
    Button buttonAddOwnMachine;
    Button buttonAddOtherMachine;
    Button buttonAddDisposal;
    Button buttonAddPurchase;
    Button buttonAddEffortBookings;
    Button buttonAddEffortBookingsOtherEmployee;
    Button buttonAccept, buttonDecline;
    Button buttonEditPositionAmount;

    /**
     * Reference date for new effort bookings and for the geolocation lookup. It comes from the
     * intent's date extra when that is positive, otherwise from the position's start, and stays
     * null only when neither source supplies one.
     */
    Calendar date = null;

    /**
     * Main entry point. Handles creation of activity.
     *
     * @param savedInstanceState The instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d("ICM5", "DispoPositionActivity/onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dispoposition);

        //  Set toolbar as action bar
        loadToolBar();

        //FindViewsById
        cardArticles = (CardView) findViewById(R.id.cardArticles);
        cardMachineImpartings = (CardView) findViewById(R.id.cardMachineImpartings);
        cardDisposal = (CardView) findViewById(R.id.cardDisposal);        //  disposals
        cardComment = (CardView) findViewById(R.id.cardComment);
        textComment = (TextView) findViewById(R.id.textComment);
        cardPurchase = (CardView) findViewById(R.id.cardPurchase);
        cardEffortBookings = (CardView) findViewById(R.id.cardEffortBookings);

        textCustomer = (TextView) findViewById(R.id.textCustomer);
        textAddress = (TextView) findViewById(R.id.textAddress);
        textPhoneNr1 = (TextView) findViewById(R.id.textPhoneNr1);
        textPhoneNr2 = (TextView) findViewById(R.id.textPhoneNr2);
        overflow = (ImageButton) findViewById(R.id.overflow);

        textAssignmentNr = (TextView) findViewById(R.id.textAssignmentNr);
        textTitle = (TextView) findViewById(R.id.textTitle);
        textFromTo = (TextView) findViewById(R.id.textFromTo);
        textInfo = (TextView) findViewById(R.id.textInfo);
        textPositionInfo = (TextView) findViewById(R.id.textPositionInfo);
        layoutSquad = (LinearLayout) findViewById(R.id.layoutSquad);
        textSquadEmployees = (TextView) findViewById(R.id.textSquadEmployees);

        listArticleMovements = (ListView) findViewById(R.id.listArticleMovements);
        listOwnMachineImpartings = (ListView) findViewById(R.id.listOwnMachineImpartings);
        listOtherMachineImpartings = (ListView) findViewById(R.id.listOtherMachineImpartings);
        listDisposals = (ListView) findViewById(R.id.listDisposals);                 //  disposals
        listPurchase = (ListView) findViewById(R.id.listPurchase);
        listEffortBookings = (ListView) findViewById(R.id.listEffortBookings);

        buttonAddArticle = (Button) findViewById(R.id.buttonAddArticle);
        buttonAddOwnMachine = (Button) findViewById(R.id.buttonAddOwnMachine);
        buttonAddOtherMachine = (Button) findViewById(R.id.buttonAddOtherMachine);
        buttonAddDisposal = (Button) findViewById(R.id.buttonAddDisposal);          //  disposals
        buttonAddPurchase = (Button) findViewById(R.id.buttonAddPurchase);
        buttonAddEffortBookings = (Button) findViewById(R.id.buttonAddEffortBookings);
        buttonAddEffortBookingsOtherEmployee = (Button) findViewById(R.id.buttonAddEffortBookingsOtherEmployee);
        buttonAccept = (Button) findViewById(R.id.buttonAccept);
        buttonDecline = (Button) findViewById(R.id.buttonDecline);
        buttonEditPositionAmount = (Button) findViewById(R.id.buttonEditPositionAmount);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        layoutMobileEditable = (LinearLayout) findViewById(R.id.layoutMobileEditable);
        textDateFrom = (EditText) findViewById(R.id.textDateFrom);
        textTimeFrom = (EditText) findViewById(R.id.textTimeFrom);
        textDateTo = (EditText) findViewById(R.id.textDateTo);
        textTimeTo = (EditText) findViewById(R.id.textTimeTo);
        textPositionAmount = (TextView) findViewById(R.id.textPositionAmount);

        effortSumTv = (TextView) findViewById(R.id.textViewSumEffortBookings);
        effortSumLl = (LinearLayout) findViewById(R.id.layoutEffortBookingSum);
        // The sum row starts hidden; refreshEffortBookings shows it only when the summed hours are
        // non-zero.
        effortSumLl.setVisibility(View.GONE);

        //Build listitems
        // article
        articleMovementsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, articleMovementsText);
        // The adapter wraps the live articleMovementsText list, so loadUI changes that same list
        // object and calls notifyDataSetChanged; assigning a new list to the field would leave the
        // adapter showing the old one. The other ArrayAdapters below work the same way.
        listArticleMovements.setAdapter(articleMovementsAdapter);

        listArticleMovements.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes articleMovementsData, which loadUI fills in the
                // same order as the text rows.
                ArticleMovementData articleMovementData = articleMovementsData.get(position);
                // The type string selects the article variant; openArticleMovement opens nothing
                // when the position is signed or not editable, so rows of a locked position do not
                // react.
                openArticleMovement(articleMovementData, "article");
            }
        });

        // machine imparting own
        ownMachineImpartingsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, ownMachineImpartingsText);
        listOwnMachineImpartings.setAdapter(ownMachineImpartingsAdapter);

        listOwnMachineImpartings.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Existing records go through the one-argument overload, which passes
                // ownDeclaration true, but that flag is applied only when a new record is created,
                // so an existing record keeps its own setting.
                MachineImpartingData machineImpartingData = ownMachineImpartingsData.get(position);
                openMachineImparting(machineImpartingData);
            }
        });

        // machine imparting other
        otherMachineImpartingsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, otherMachineImpartingsText);
        listOtherMachineImpartings.setAdapter(otherMachineImpartingsAdapter);

        listOtherMachineImpartings.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows of the other-machine list open the same screen as own machines; which kind
                // a record is comes from the record itself.
                MachineImpartingData machineImpartingData = otherMachineImpartingsData.get(position);
                openMachineImparting(machineImpartingData);
            }
        });

        // disposal
        disposalsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, disposalsText);
        listDisposals.setAdapter(disposalsAdapter);

        listDisposals.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disposals reuse ArticleMovementData and the article screen, told apart only by
                // the disposal type string.
                ArticleMovementData articleMovementData = disposalsData.get(position);
                openArticleMovement(articleMovementData, "disposal");
            }
        });

        // purchase
        purchaseAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, purchaseText);
        listPurchase.setAdapter(purchaseAdapter);

        listPurchase.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PurchaseData purchaseData = purchaseListData.get(position);
                // openPurchase blocks only signed positions, so purchases of an unsigned but
                // non-editable position still open.
                openPurchase(purchaseData);
            }
        });

        // effort bookings, simple adapter because we want to make a 2 line entry in 1 line
        effortBookingsAdapter = new SimpleAdapter(getContext(), effortBookingsText,
                R.layout.listitem_2lines, new String[]{"bookingText", "userName"}, new int[]{R.id.text1, R.id.text2});

        listEffortBookings.setAdapter(effortBookingsAdapter);

        listEffortBookings.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookingData bookingData = effortBookingsListData.get(position);
                // The one-argument overload opens the booking with otherUsers false.
                openBooking(bookingData);
            }
        });

        //Intent
        if (getIntent() != null && getIntent().getLongExtra("date", 0L) > 0) {
            date = DF.FromLong(getIntent().getLongExtra("date", 0L));
        }

        //Get parameter
        Object parameter = Parameter.GetParameter(getIntent());
        // When the parameter is not a DispoPositionData nothing else is initialised: no listeners,
        // no camera helper and no content, so the screen shows only the bare layout.
        if (parameter != null && parameter instanceof DispoPositionData) {
            dispoPositionData = (DispoPositionData) parameter;
            if (date == null) {
                // Without a date extra, the position's own start becomes the reference date, e.g.
                // for matching geolocation entries of that day.
                date = DF.FromLong(dispoPositionData.getDateFrom());
            }
           init();

            // This first call fills the header because firstTime is still true; later calls from
            // onActivityResult refresh only the lists and the amount.
            loadUI();
        }
    }

    private void init() {
        // Every view that onClick compares against must be registered here, otherwise its branch
        // can never run.
        Interface.setOnClickListener(this, fab, overflow, buttonAddArticle,
                buttonAddOtherMachine, buttonAddOwnMachine, buttonAddDisposal, buttonAddPurchase,
                buttonAddEffortBookings, buttonAddEffortBookingsOtherEmployee, buttonEditPositionAmount,
                buttonAccept, buttonDecline, cardComment, textComment,
                textDateFrom, textDateTo, textTimeFrom, textTimeTo);

        if (dispoPositionData != null) {
            // The helper receives the position id as it is at this moment; it is not rebuilt when
            // checkId later replaces a negative id with a positive one.
            cameraHelper = new CameraHelper(getContext(), "ICM5/Attachments/DispoPosition", String.valueOf(dispoPositionData.getId())).includeComment();
        }
    }

    /**
     * Guards the header part of loadUI so it runs once per activity instance; later calls skip
     * straight to the list refresh, so header texts keep their first values.
     */
    boolean firstTime = true;

    /**
     * Header values are read from dispoPositionData once. Each list is then rebuilt from storage
     * by clearing both parallel lists, refilling them from the query, notifying the adapter and
     * passing the ListView to Interface.setListViewHeightBasedOnChildren.
     */
    private void loadUI() {

        //  fill when first called
        if (firstTime) {

            firstTime = false;

            // These two values feed only the read-only range text below; the editable fields read
            // the dates again on their own.
            Calendar dateFrom = DF.FromLong(dispoPositionData.getDateFrom());
            Calendar dateTo = DF.FromLong(dispoPositionData.getDateTo());

            long assignmentId = dispoPositionData.getAssignmentId();
            AssignmentData assignmentData = AssignmentData.Get(getContext(), assignmentId);

            // A non-empty plan value gets the localised planvalue label in front, e.g. info 8h
            // becomes "label: 8h"; an empty value stays empty.
            String positionInfo = dispoPositionData.getInfo();
            if (!positionInfo.isEmpty()) {
                positionInfo = getResources().getString(R.string.planvalue) + ": " + positionInfo;
            }

            // The assignment counts as found only when its id equals the requested one. Then its
            // number is shown and its employee info goes first, separated from the plan text by a
            // blank line; otherwise the number is blanked and only the plan text remains.
            if (assignmentData.getId() == assignmentId) {
                textAssignmentNr.setText(assignmentData.getNr());
                if (!positionInfo.equals("")) {
                    positionInfo = assignmentData.getEmployeeInfo() + "\n\n" + positionInfo;
                } else {
                    positionInfo = assignmentData.getEmployeeInfo();
                }
            } else {
                textAssignmentNr.setText("");
            }

            // The position info view is shown by default and hidden only when the info is empty,
            // so it collapses instead of leaving a blank line.
            textPositionInfo.setText(dispoPositionData.getPositionInfo());
            textPositionInfo.setVisibility(View.VISIBLE);
            if (dispoPositionData.getPositionInfo().isEmpty()) {
                textPositionInfo.setVisibility(View.GONE);
            }
            textPositionInfo.setText(dispoPositionData.getPositionInfo());
            textInfo.setText(positionInfo);
            textComment.setText(dispoPositionData.getComment());

            textCustomer.setText(dispoPositionData.getCustomerName());
            textPhoneNr1.setText(dispoPositionData.getCustomerPhone1());
            textPhoneNr2.setText(dispoPositionData.getCustomerPhone2());
            textAddress.setText(Interface.makeAddress(dispoPositionData.getZip(), dispoPositionData.getCity(), dispoPositionData.getStreet()));

            textTitle.setText(dispoPositionData.getTitle());
            textFromTo.setText(DF.CalendarToText(dateFrom, dateTo, DF.TextMode.DATETIME_SHORTEST));

            // textAssignmentNr is passed along with the customer fields, so the number blanked
            // above for a missing assignment is handled like an empty customer field.
            Interface.hideIfEmptyText(textCustomer, textPhoneNr1, textPhoneNr2, textAddress, textAssignmentNr);

            // Mobile-created, unsigned positions get editable date and time fields instead of the
            // read-only range text; the two conditions are exact opposites, so exactly one of the
            // two shows.
            layoutMobileEditable.setVisibility(dispoPositionData.isFromMobile() && !dispoPositionData.isSigned() ? View.VISIBLE : View.GONE);
            textFromTo.setVisibility(dispoPositionData.isFromMobile() && !dispoPositionData.isSigned() ? View.GONE : View.VISIBLE);

            // Field texts use dd.MM.yyyy and HH:mm, the same patterns onClick passes to
            // DF.StringToCalendar before opening a picker; ok later merges these fields back into
            // the position.
            textDateFrom.setText(DF.CalendarToString(DF.FromLong(dispoPositionData.getDateFrom()), "dd.MM.yyyy"));
            textTimeFrom.setText(DF.CalendarToString(DF.FromLong(dispoPositionData.getDateFrom()), "HH:mm"));
            textDateTo.setText(DF.CalendarToString(DF.FromLong(dispoPositionData.getDateTo()), "dd.MM.yyyy"));
            textTimeTo.setText(DF.CalendarToString(DF.FromLong(dispoPositionData.getDateTo()), "HH:mm"));

            // The squad row is hidden for a count of zero, while its text is set in either case.
            if (dispoPositionData.getSquadEmployeeCount() == 0) {
                layoutSquad.setVisibility(View.GONE);
            } else {
                layoutSquad.setVisibility(View.VISIBLE);
            }
            textSquadEmployees.setText(dispoPositionData.getSquadEmployees());

            // Requests show only accept and decline; the save button appears only for a
            // non-request that is unsigned and editable.
            buttonAccept.setVisibility(dispoPositionData.isRequest() ? View.VISIBLE : View.GONE);
            buttonDecline.setVisibility(dispoPositionData.isRequest() ? View.VISIBLE : View.GONE);
            fab.setVisibility(!dispoPositionData.isRequest() && !dispoPositionData.isSigned() && dispoPositionData.isEditable() ? View.VISIBLE : View.GONE);

            // Every add button follows one rule: visible only while the position is unsigned and
            // editable. The amount button below states the same rule negated.
            buttonAddArticle.setVisibility(!dispoPositionData.isSigned() && dispoPositionData.isEditable() ? View.VISIBLE : View.GONE);
            buttonAddOtherMachine.setVisibility(!dispoPositionData.isSigned() && dispoPositionData.isEditable() ? View.VISIBLE : View.GONE);
            buttonAddOwnMachine.setVisibility(!dispoPositionData.isSigned() && dispoPositionData.isEditable() ? View.VISIBLE : View.GONE);
            buttonAddDisposal.setVisibility(!dispoPositionData.isSigned() && dispoPositionData.isEditable() ? View.VISIBLE : View.GONE);
            buttonAddPurchase.setVisibility(!dispoPositionData.isSigned() && dispoPositionData.isEditable() ? View.VISIBLE : View.GONE);
            buttonAddEffortBookings.setVisibility(!dispoPositionData.isSigned() && dispoPositionData.isEditable() ? View.VISIBLE : View.GONE);
            buttonAddEffortBookingsOtherEmployee.setVisibility(!dispoPositionData.isSigned() && dispoPositionData.isEditable() ? View.VISIBLE : View.GONE);
            buttonEditPositionAmount.setVisibility(dispoPositionData.isSigned() || !dispoPositionData.isEditable() ? View.GONE : View.VISIBLE);

        }   //  firsttime

        // Everything from here runs on every loadUI call, including after a child screen returns
        // RESULT_OK.
        ownMachineImpartingsData.clear();
        ownMachineImpartingsText.clear();
        // Own and other impartings come from the same query, split by the OWN and OTHER mode.
        List<MachineImpartingData> ownMachineImpartingsList = MachineImpartingData.getList(getContext(), dispoPositionData.getId(), MachineImpartingData.MachineImpartingMode.OWN);
        for (MachineImpartingData machineImpartingData : ownMachineImpartingsList) {
            ownMachineImpartingsData.add(machineImpartingData);
            ownMachineImpartingsText.add(machineImpartingData.getMultiLineText());
        }
        ownMachineImpartingsAdapter.notifyDataSetChanged();
        Interface.setListViewHeightBasedOnChildren(listOwnMachineImpartings);

        otherMachineImpartingsData.clear();
        otherMachineImpartingsText.clear();
        List<MachineImpartingData> otherMachineImpartingsList = MachineImpartingData.getList(getContext(), dispoPositionData.getId(), MachineImpartingData.MachineImpartingMode.OTHER);
        for (MachineImpartingData machineImpartingData : otherMachineImpartingsList) {
            otherMachineImpartingsData.add(machineImpartingData);
            otherMachineImpartingsText.add(machineImpartingData.getMultiLineText());
        }
        otherMachineImpartingsAdapter.notifyDataSetChanged();
        Interface.setListViewHeightBasedOnChildren(listOtherMachineImpartings);

        // The machine card hides only when both lists are empty and nothing can be added. No
        // branch makes it visible again, so it stays hidden for the rest of this instance.
        if ((ownMachineImpartingsData.size() == 0 && otherMachineImpartingsData.size() == 0) && (dispoPositionData.isSigned() || !dispoPositionData.isEditable())) {
            cardMachineImpartings.setVisibility(View.GONE);
        }

        articleMovementsData.clear();
        articleMovementsText.clear();
        // Articles and disposals come from one query keyed by the type string, the same strings
        // the click handlers pass to openArticleMovement.
        List<ArticleMovementData> articleMovementsList = ArticleMovementData.getListForDispoPosition(getContext(), dispoPositionData.getId(), "article");
        for (ArticleMovementData articleMovementData : articleMovementsList) {
            articleMovementsData.add(articleMovementData);
            articleMovementsText.add(articleMovementData.getMultiLineText());
        }
        articleMovementsAdapter.notifyDataSetChanged();
        Interface.setListViewHeightBasedOnChildren(listArticleMovements);

        // An empty section stays visible while the position is editable so its add button remains
        // reachable; it hides only when empty and locked.
        if (articleMovementsData.size() == 0 && (dispoPositionData.isSigned() || !dispoPositionData.isEditable())) {
            cardArticles.setVisibility(View.GONE);
        }

        disposalsData.clear();
        disposalsText.clear();
        List<ArticleMovementData> disposalsList = ArticleMovementData.getListForDispoPosition(getContext(), dispoPositionData.getId(), "disposal");
        for (ArticleMovementData articleMovementData : disposalsList) {
            disposalsData.add(articleMovementData);
            disposalsText.add(articleMovementData.getMultiLineText());
        }
        disposalsAdapter.notifyDataSetChanged();
        Interface.setListViewHeightBasedOnChildren(listDisposals);

        if (disposalsData.size() == 0 && (dispoPositionData.isSigned() || !dispoPositionData.isEditable())) {
            cardDisposal.setVisibility(View.GONE);
        }

        purchaseListData.clear();
        purchaseText.clear();
        List<PurchaseData> purchaseList = PurchaseData.getList(getContext(), dispoPositionData.getId());
        for (PurchaseData purchaseData : purchaseList) {
            purchaseListData.add(purchaseData);
            purchaseText.add(purchaseData.getTitle());
        }
        purchaseAdapter.notifyDataSetChanged();
        Interface.setListViewHeightBasedOnChildren(listPurchase);

        if (purchaseListData.size() == 0 && (dispoPositionData.isSigned() || !dispoPositionData.isEditable())) {
            cardPurchase.setVisibility(View.GONE);
        }

        // Bookings and the amount refresh through separate methods, so parseSelectedGISBookings
        // can refresh the bookings alone.
        refreshEffortBookings();
        refreshPositionAmount();

    }

    /**
     * Rebuilds the booking rows of the position's sub-assignment, sums their hours and shows the
     * sum row for a non-zero total. It also binds the customer-visibility checkbox again on each
     * call.
     */
    private void refreshEffortBookings() {
        effortBookingsListData.clear();
        effortBookingsText.clear();


        checkBoxEffortBookingVisibleForCustomer = (CheckBox) findViewById(R.id.checkBoxEffortBookingVisibleForCustomer);
        // The checkbox state lives in shared preferences under the position id plus
        // _show_effort_bookings and defaults to checked, e.g. position 42 uses the key
        // 42_show_effort_bookings.
        checkBoxEffortBookingVisibleForCustomer.setChecked(Functions.getSharedBoolean(getContext(), dispoPositionData.getId() + "_show_effort_bookings", true));

        // The listener is attached after setChecked, so restoring the stored value does not write
        // it back; each refresh replaces the previous listener.
        checkBoxEffortBookingVisibleForCustomer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // only stored locally as a shared setting per position
                Functions.setSharedBoolean(getContext(), dispoPositionData.getId() + "_show_effort_bookings", isChecked);
            }
        });

        // Adds up getHours of every booking, e.g. 1.5 and 2.25 give 3.75.
        Double sum = 0d;

        // Bookings are looked up by the sub-assignment id, the same id parseSelectedGISBookings
        // stores on the bookings it creates.
        List<BookingData> effortBookingsList = BookingData.GetForAssignment(getContext(), dispoPositionData.getSubAssignmentId());
        for (BookingData bookingData : effortBookingsList) {
            effortBookingsListData.add(bookingData);
            sum += bookingData.getHours();
            String bookingText;
            // With both begin and end the row shows the range; otherwise it shows the day as
            // dd.MM. plus getHoursAsTime and the localised hours suffix.
            if (bookingData.getBegin() != null && bookingData.getEnd() != null) {
                bookingText = DF.CalendarToText(bookingData.getBegin(), bookingData.getEnd(), DF.TextMode.DATETIME_SHORTEST);
            } else {
                bookingText = DF.CalendarToString(bookingData.getDate(), "dd.MM.") + ", " + bookingData.getHoursAsTime() + " " + getResources().getString(R.string.hrs);
            }
            String bookingUserNames = bookingData.getOtherUserIdsString();
            // Names from getOtherUserIdsString are appended after a comma only when non-empty.
            bookingText += (!bookingUserNames.isEmpty() ? ", " + bookingUserNames : "");

            HashMap<String, String> listitem = new HashMap<>();
            listitem.put("userName", bookingData.getUsername());
            // The keys must match the from array given to the SimpleAdapter in onCreate, otherwise
            // the row text stays blank.
            listitem.put("bookingText", bookingText);
            effortBookingsText.add(listitem);
        }

        effortBookingsAdapter.notifyDataSetChanged();
        Interface.setListViewHeightBasedOnChildren(listEffortBookings);

        if (sum != 0d) {
            effortSumLl.setVisibility(View.VISIBLE);
            // Two decimals with the Std suffix, e.g. 3.75 shows as 3.75 Std; String.format uses
            // the default locale, so the decimal separator follows it.
            effortSumTv.setText(String.format("%.2f Std", sum));
        } else {
            effortSumLl.setVisibility(View.GONE);
        }

        if (effortBookingsListData.size() == 0 && (dispoPositionData.isSigned() || !dispoPositionData.isEditable())) {
            cardEffortBookings.setVisibility(View.GONE);
        }
    }

    private void refreshPositionAmount() {
        // The text comes from the in-memory position, whose amount fields onActivityResult copies
        // from storage before calling loadUI.
        textPositionAmount.setText(dispoPositionData.getPositionAmountText(getContext()));
    }

    /**
     * Opens the movement screen either for an existing record, handed over through a parameter id,
     * or for a new record, for which only this position's id is sent. Signed or non-editable
     * positions return before anything opens.
     */
    public void openArticleMovement(ArticleMovementData articleMovementData, String articleType) {
        if (dispoPositionData.isSigned() || !dispoPositionData.isEditable()) {
            return;
        }
        Intent intent = new Intent(this, ArticleMovementActivity.class);
        intent.putExtra("fromOnlineManager", false);
        intent.putExtra("fromServiceAssignments", true);
        intent.putExtra("withStoreWithdrawal", true);
        intent.putExtra("articleType", articleType);
        // Signed positions returned above, so this extra is false whenever this line runs.
        intent.putExtra("readOnly", dispoPositionData.isSigned());
        if (articleMovementData != null) {
            intent.putExtra("parameterId", Parameter.SetParameter(articleMovementData));
        } else {
            intent.putExtra("dispoPositionId", dispoPositionData.getId());
        }

        // The MATERIAL_CONSUMPTION_EDIT request code makes a RESULT_OK return reload the amount
        // fields and the lists.
        startActivityForResult(intent, Codes.MATERIAL_CONSUMPTION_EDIT.intValue());
    }


    public void openMachineImparting(MachineImpartingData machineImpartingData) {
        openMachineImparting(machineImpartingData, true);
    }

    /**
     * Unlike the other open methods this one does not check the signed or editable state; the
     * signed flag goes to the child screen as readOnly instead. A null record is replaced by a new
     * one for the current user and this position, with ownDeclaration choosing own or other.
     */
    public void openMachineImparting(MachineImpartingData machineImpartingData, boolean ownDeclaration) {
        if (machineImpartingData == null) {
            machineImpartingData = MachineImpartingData.newForDb(MachineImpartingData.class);
            machineImpartingData.setUserId(Globals.getUserId(getContext()));
            machineImpartingData.setDispoPositionId(dispoPositionData.getId());
            machineImpartingData.setIsOwn(ownDeclaration);
        }

        Intent intent = new Intent(this, MachineImpartingActivity.class);
        Parameter.SetParameter(intent, machineImpartingData);
        intent.putExtra("readOnly", dispoPositionData.isSigned());
        // Shares the request code of the article screen, so its return triggers the same reload.
        startActivityForResult(intent, Codes.MATERIAL_CONSUMPTION_EDIT.intValue());
    }

    public void openPurchase(PurchaseData purchaseData) {
        if (dispoPositionData.isSigned()) {
            return;
        }
        Intent intent = new Intent(this, PurchaseActivity.class);
        if (purchaseData != null) {
            intent.putExtra("parameterId", Parameter.SetParameter(purchaseData));
        } else {
            intent.putExtra("dispoPositionId", dispoPositionData.getId());
        }

        startActivityForResult(intent, Codes.PURCHASE_EDIT.intValue());
    }

    public void openBooking(BookingData bookingData) {
        openBooking(bookingData, false);
    }

    /**
     * otherUsers true asks EffortBookingActivity for the onlyOtherUsers mode; the reference date
     * is sent only when set. Signed positions return before anything opens.
     */
    public void openBooking(BookingData bookingData, boolean otherUsers) {
        if (dispoPositionData.isSigned()) {
            return;
        }
        Intent intent = new Intent(this, EffortBookingActivity.class);
        if (date != null) {
            intent.putExtra("date", DF.ToLong(date));
        }
        intent.putExtra("onlyOtherUsers", otherUsers);
        if (bookingData != null) {
            intent.putExtra("parameterId", Parameter.SetParameter(bookingData));
        } else {
            intent.putExtra("dispoPositionId", dispoPositionData.getId());
        }
        startActivityForResult(intent, Codes.BOOKING_EDIT.intValue());
    }

    /**
     * Offers the geolocation entries of the current date that belong to this position's
     * assignment. Only when there is no date, or no entry matches, does it open an empty booking
     * directly. The chooser's answer arrives under request code GEOLOCATIONCHOOSER.
     */
    private void checkForMatchingGISBookings() {
        if (date != null) {
            List<GeoLocationEntriesData> allGisEntries = GeoLocationEntriesData.getList(getContext(), date);
            List<GeoLocationEntriesData> gisEntries = new Vector<>();
            for (GeoLocationEntriesData gisE : allGisEntries) {
                // getAssignmentId is unboxed with longValue before comparing, e.g. an entry for
                // assignment 7 is kept only for a position whose assignment id is 7.
                if (gisE.getAssignmentId().longValue() == dispoPositionData.getAssignmentId()) {
                    gisEntries.add(gisE);
                }
            }
            if (gisEntries.size() > 0) {
                // show choose dialog
                Intent intent = new Intent(this, ChooseGeoLocationEntriesActivity.class);
                // The filtered vector goes to the chooser through a parameter id; the chooser
                // sends back a parameter id whose vector carries the checked flags read in
                // parseSelectedGISBookings.
                intent.putExtra("parameterId", Parameter.SetParameter(gisEntries));
                startActivityForResult(intent, Codes.GEOLOCATIONCHOOSER);
            } else {
                // there is no matching gis booking for the date
                openBooking(null, false);
            }
        } else {
            // there is no date
            openBooking(null, false);
        }
    }

    /**
     * Creates and saves one booking per entry the chooser left checked, filled from the current
     * user, the assignment and the entry's times. Nothing is created when the assignment is not
     * found by its id.
     */
    private void parseSelectedGISBookings(Vector<GeoLocationEntriesData> entries) {
        boolean bookingCreated = false;
        AssignmentData assignmentData = AssignmentData.Get(getContext(), dispoPositionData.getAssignmentId());
        if (assignmentData != null && assignmentData.getId() == dispoPositionData.getAssignmentId()) {
            for (GeoLocationEntriesData gisEntry : entries) {
                if (gisEntry.getChecked()) {
                    bookingCreated = true;
                    BookingData bookingData = new BookingData();

                    bookingData.setUserId(Globals.getUserId(getContext()));
                    bookingData.setUsername(Globals.getUsername(getContext()));

                    bookingData.setAssignmentNr(assignmentData.getNr());
                    bookingData.setAssignmentTitle(assignmentData.getTitle());
                    bookingData.setCustomerName(assignmentData.getCustomerName());

                    bookingData.setAssignmentId(dispoPositionData.getSubAssignmentId());
                    // The booking day is the entry time passed through DF.Trunc, while begin keeps
                    // the full entry time.
                    bookingData.setDate(DF.Trunc(gisEntry.getEntry()));

                    bookingData.setBegin(gisEntry.getEntry());
                    Calendar end = gisEntry.hasExit() ? gisEntry.getExit() : gisEntry.getEntry(); // if it has an exit, the end is the the exit time, otherwise it is the entry time
                    bookingData.setEnd(end);
                    // calcHours runs after both begin and end are set; an entry without exit has
                    // end equal to begin.
                    bookingData.calcHours();

                    // The entry's location becomes the booking title.
                    bookingData.setTitle(gisEntry.getLocation());

                    // Every save in this file is preceded by setLocal(-1), here on the new booking
                    // as well as on the position in ok and positionDone.
                    bookingData.setLocal(-1);
                    bookingData.Save(getContext());
                }
            }
        }
        // The list refreshes only when at least one booking was saved.
        if (bookingCreated) {
            refreshEffortBookings();
        }
    }

    //Delete this position
    private void delete() {
        // Deleting is allowed only for mobile-created, editable positions, the same condition
        // under which onCreateOptionsMenu inflates the menu with the delete item.
        if (dispoPositionData.isFromMobile() && dispoPositionData.isEditable()) {
            Interface.OpenPrompt(getContext(), getString(R.string.delete_entry), true, new IOnPromptCallback() {
                @Override
                public void onPromptCallback(boolean ok) {
                    if (ok) {
                        dispoPositionData.delete(getContext());
                        // RESULT_OK lets the caller know the position changed before this screen
                        // closes.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            });
        }
    }

    //Copy this position
    private void copy() {
        // The menu's copy item is visible only when the assignment is a long assignment, see
        // onPrepareOptionsMenu.
        String title = getContext().getResources().getString(R.string.position_do_you_want_to_copy);
        Interface.OpenPrompt(getContext(), title, true, new IOnPromptCallback() {
            // The first prompt confirms the copy. The copy is persisted before the second prompt,
            // which is informational only. Its callback ignores the answer and always returns
            // result COPY with the new position id, then finishes.
            @Override
            public void onPromptCallback(boolean yes) {
                if (yes) {
                    // The new position is final so the nested callback can send its id back with
                    // result COPY.
                    final DispoPositionData newDispoPositionData = dispoPositionData.copy(getContext());
                    String title = getContext().getResources().getString(R.string.copied_position_open);
                    Interface.OpenPrompt(getContext(), title, false, new IOnPromptCallback() {
                        @Override
                        public void onPromptCallback(boolean yes) {
                            Intent intent = new Intent();
                            intent.putExtra("dispoPositionId", newDispoPositionData.getId());
                            ((Activity) getContext()).setResult(Codes.COPY, intent);
                            ((Activity) getContext()).finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Initialize the contents of the activity's standard options menu
     *
     * @param menu menu
     * @return success
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without a position no menu is inflated, yet true is still returned.
        if (dispoPositionData != null) {
            if (dispoPositionData.isFromMobile() && dispoPositionData.isEditable()) {
                getMenuInflater().inflate(R.menu.camera_delete_copy, menu);
            } else {
                getMenuInflater().inflate(R.menu.camera_copy, menu);
            }
        }   //  if
        return true;
    }

    /**
     * Prepare the Screen's standard options menu
     *
     * @param menu menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (dispoPositionData == null) {
            return super.onPrepareOptionsMenu(menu);
        }
        // The attachment check queries storage each time the menu is prepared, so photos added
        // through the camera item appear without reopening the screen.
        boolean hasAttachments = hasAttachments(); //  attachments
        AssignmentData assignmentData = AssignmentData.Get(getContext(), dispoPositionData.getAssignmentId());
        //  disable attachment item if no attachments present
        MenuItem itemAttachments = menu.findItem(R.id.menu_attachments);
        MenuItem itemCopy = menu.findItem(R.id.menu_copy);
        // Copy is shown only for a found assignment that reports isLongAssignment.
        itemCopy.setVisible(assignmentData != null && assignmentData.isLongAssignment());
        itemAttachments.setVisible(hasAttachments);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This hook is called whenever an item in your options menu is selected. The default implementation simply returns false to have the normal processing happen (calling the item's Runnable or sending a message to its Handler as appropriate). You can use this method for any items for which you would like to do processing without those other facilities.
     * A good convention is to return false for any items not handled by you and have them handled by super's implementation. Conversely, it may be best to always return true for your known menu items that you do not want to be handled by others.
     *
     * @param item The menu item that was selected. This value cannot be null.
     * @return Return false to allow normal menu processing to proceed, true to consume it here.
     * @see #onPrepareOptionsMenu
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Runs before any item so delete, copy and the attachment list use the current id.
        checkId();

        switch (item.getItemId()) {

            case R.id.menu_camera:  //  Take and Add Photo
                // The camera item does nothing when init never created the helper.
                if (cameraHelper != null) {
                    cameraHelper.chooseSource();
                }
                return true;

            case R.id.menu_delete:
                //      Delete
                delete();
                return true;

            case R.id.menu_copy:
                copy();
                return true;

            case R.id.menu_attachments:
                //  Open FileList Dialog
                openAttachmentsDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);   //  call super method
        }
    }

    /**
     * Determine if any attachments are available
     *
     * @return true if attachments are present
     */
    public boolean hasAttachments() {
        List<AttachmentData> attachments;

        // Attachments are found by the DISPOPOSITION reference type together with the position id.
        attachments = AttachmentData.getAttachmentsById(getContext(), dispoPositionData.getId(), AttachmentData.REFS.DISPOPOSITION);
        return attachments.size() > 0;
    }

    /**
     * Open the attachment list dialog
     */
    public void openAttachmentsDialog() {
        Bundle args = new Bundle();
        // The dialog reads its reference type and id from these two argument keys.
        args.putSerializable("ATTACHMENTS_REF", AttachmentData.REFS.DISPOPOSITION);
        args.putLong("REF_ID", dispoPositionData.getId());
        AttachmentsDialog dialog = new AttachmentsDialog();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "ATTACHMENTSDIALOG");
    }

    private void ok() {
        // Returns without a prompt when the position is signed, already has a signature date or is
        // not editable. Otherwise save is always offered, and commit and commit-and-sign are added
        // only while the position is not done.
        if (dispoPositionData.isSigned() || dispoPositionData.getSignatureDate() != null || !dispoPositionData.isEditable()) {
            return;
        }

        final ChooseHelper chooseHelper = new ChooseHelper();

        chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("save", getContext().getResources().getString(R.string.save)));
        if (!dispoPositionData.isDone()) {
            chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("commit", getContext().getResources().getString(R.string.notice_commit)));
            chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("commit_sign", getContext().getResources().getString(R.string.commit_sign)));
        }

        Interface.OpenSpinner(getContext(), "", chooseHelper.getCharSequence(), new IOnCallback() {
            @Override
            public void onCallback(Object... params) {
                boolean ok = true; // false if the entered period is invalid
                // The spinner returns the chosen index, which maps back to the item added at that
                // index, e.g. 0 is always save.
                int which = (int) params[0];
                final ChooseHelper.ChooseHelperItem item = chooseHelper.getItem(which);

                // For mobile positions the edited fields are merged back; a positive result from
                // DF.CompareCalendarDate sets ok to false, shows absence_error_1 and nothing is
                // saved or finished.
                if (dispoPositionData.isFromMobile() && !dispoPositionData.isSigned()) {
                    Calendar dateFrom = DF.MergeDateAndTime(textDateFrom.getText().toString(), textTimeFrom.getText().toString());
                    Calendar dateTo = DF.MergeDateAndTime(textDateTo.getText().toString(), textTimeTo.getText().toString());
                    if (DF.CompareCalendarDate(dateFrom, dateTo) > 0) {
                        ok = false;
                        Toast.makeText(getContext(), getResources().getString(R.string.absence_error_1), Toast.LENGTH_LONG).show();
                    } else {
                        dispoPositionData.setDate(dateFrom, dateTo);
                    }
                }

                if (ok) {
                    // The comment is taken from the text view, which holds any text returned from
                    // TextActivity.
                    dispoPositionData.setComment(textComment.getText().toString());
                    // Save
                    dispoPositionData.setLocal(-1);
                    // The position is saved before any branch, so both commit variants start from
                    // the stored state.
                    dispoPositionData.save(getContext());

                    if (item.getIdent().equals("save")) {
                        //  Click OK
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else if (item.getIdent().equals("commit")) {
                        Interface.OpenPrompt(getContext(), getContext().getResources().getString(R.string.ask_position_commit), true, new IOnPromptCallback() {
                            @Override
                            public void onPromptCallback(boolean ok) {
                                if (ok) {
                                    //  change dispoposition to done and vanish the position
                                    positionDone(true);
                                    finish();
                                }
                            }
                        });
                    } else if (item.getIdent().equals("commit_sign")) {

                        Interface.OpenPrompt(getContext(), getContext().getResources().getString(R.string.ask_position_commit), true, new IOnPromptCallback() {
                            @Override
                            public void onPromptCallback(boolean ok) {
                                if (ok) {
                                    //  change dispoposition to done and vanish the position
                                    positionDone(false);
                                    sign();
                                    finish();
                                }
                            }
                        });
                    }   //  sign
                }
            }
        }, true);
    }

    /**
     * Marks the position done, saves it, sets RESULT_OK and starts a dispo-position sync. Any
     * exception thrown while starting the sync is ignored, so gotoAssignment still runs when
     * finish is true.
     */
    private void positionDone(boolean finish) {
        dispoPositionData.setDone(true);
        dispoPositionData.setLocal(-1);
        dispoPositionData.save(getContext());
        setResult(Activity.RESULT_OK);

        try {
            MultiSyncer.SyncFromSource(getContext(), MultiSyncer.SyncSource.DISPO_POSITION, false, null, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return f5Return) {
                    // The callback can arrive after the caller has already finished this activity,
                    // so the context is checked before the shared string is written under the
                    // assignments key.
                    if (getContext() != null) {
                        Functions.setSharedString(getContext(), "assignments", DF.CalendarToString("dd.MM.yyyy"));
                    }
                }
            });
        } catch (Exception ex) {
        }
        if (finish) gotoAssignment();
    }

    //  sign this position
    public void sign() {
        // The signing screen expects a list, so the single position is wrapped in one. Its result
        // arrives under SIGN_SERVICE.
        List<Object> assignmentPositions = new Vector<Object>();
        assignmentPositions.add(dispoPositionData);
        Log.d("124486", "sign called");
        Intent intent = new Intent(this, ServiceAssignmentControlActivity.class);
        intent.putExtra("parameterId", Parameter.SetParameter(assignmentPositions));
        startActivityForResult(intent, Codes.SIGN_SERVICE);
    }

    /**
     * Stays null until init runs with a position; every use checks for null.
     */
    CameraHelper cameraHelper;

    //Handle permissions denition result
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Permission results are forwarded only when the helper exists.
        if (cameraHelper != null) {
            cameraHelper.handleRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A negative id marks a position created on the device. Reloading by that id and finding a
     * positive id replaces it, e.g. -5 reloaded as 1203 sets 1203; otherwise the id stays
     * unchanged.
     */
    private void checkId() {
        if (dispoPositionData != null && dispoPositionData.getId() < 0) { //  new position
            DispoPositionData pos = DispoPositionData.load(DispoPositionData.class, getContext(), dispoPositionData.getId());
            if (pos.getId() > 0) { //  now synced
                dispoPositionData.setId(pos.getId());
            }
        }   //  if
    }   //  checkId

    /**
     * <p>Handle results of the activities started from here.
     *
     * @param requestCode {int}
     * @param resultCode  {int}
     * @param data        {Intent}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The id is refreshed before any reload so the result handling below reads the current
        // record.
        checkId();
        //  Let CameraHelper check for results
        if (cameraHelper != null) {
            // When the camera helper consumes the result, the request codes below are not checked.
            if (cameraHelper.handleActivityResult(requestCode, resultCode, data)) {
                return; //  no further processing
            }
        }

        // TEXT_ACTIVITY returns the decline text from TextActivity. The request is declined with it, and
        // the screen closes.
        if (requestCode == Codes.TEXT_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                String declineText = data.getStringExtra("text");
                // The entered text is the decline reason; the request is declined with it and the
                // screen closes with RESULT_OK.
                dispoPositionData.declineRequest(getContext(), declineText);
                setResult(Activity.RESULT_OK);
                finish();
            }


        } else if (requestCode == Codes.TEXT_ACTIVITY2) {
            if (resultCode == RESULT_OK) {
                String commentText = data.getStringExtra("text");
                // The new comment updates only the view and the in-memory position; it reaches
                // storage the next time ok saves.
                textComment.setText(commentText);
                dispoPositionData.setComment(commentText);
                setResult(Activity.RESULT_OK);
            }


        } else if (requestCode == Codes.SIGN_SERVICE) {
            if (resultCode == RESULT_OK) {
                // A successful signing closes this screen with RESULT_OK.
                setResult(Activity.RESULT_OK);
                finish();
            }


        } else if (requestCode == Codes.MATERIAL_CONSUMPTION_EDIT || requestCode == Codes.PURCHASE_EDIT || requestCode == Codes.BOOKING_EDIT) {
            if (resultCode == RESULT_OK) {
                // Child screens may change the amount and article in storage, so the stored copy
                // is reloaded and only those fields are copied onto the in-memory position. The
                // article id is copied only when positive, so a missing or zero id keeps the
                // current one.
                DispoPositionData pos_tmp = DispoPositionData.load(DispoPositionData.class, getContext(), dispoPositionData.getId());

                dispoPositionData.setPositionAmount(pos_tmp.getPositionAmount());
                dispoPositionData.setPositionAmountComment(pos_tmp.getPositionAmountComment());

                if (pos_tmp.getArticleId() != null && pos_tmp.getArticleId() > 0) {
                    dispoPositionData.setArticleId(pos_tmp.getArticleId());
                }
                setResult(Activity.RESULT_OK);
                // loadUI here refreshes lists and the amount only, since firstTime is already
                // false.
                loadUI();
            }

        } else if (requestCode == Codes.GEOLOCATIONCHOOSER) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String parameterId = data.getStringExtra("parameterId");
                    // An empty parameterId or missing data falls back to an empty booking screen;
                    // otherwise the returned vector is turned into bookings.
                    if (!parameterId.isEmpty()) {
                        Vector<GeoLocationEntriesData> entries = (Vector<GeoLocationEntriesData>) Parameter.GetParameter(parameterId);
                        parseSelectedGISBookings(entries);
                    } else {
                        openBooking(null, false);
                    }
                } else {
                    openBooking(null, false);
                }
            }
        }
    }//    onActivityResult

    /**
     * <p>Enter a comment.
     */
    private void enterComment() {
        Intent intent = new Intent(getContext(), TextActivity.class);
        // The current comment is handed over, and the edited text returns under TEXT_ACTIVITY2.
        intent.putExtra("text", textComment.getText().toString());
        startActivityForResult(intent, Codes.TEXT_ACTIVITY2);
    }

    /**
     * <p>Open service module after single position was done.
     */
    private void gotoAssignment() {
        ProfileKeyData pd;
        pd = ProfileKeyData.Get(getContext(), Globals.getProfileId(), "MOBP_SA_OPENASSIGNMENT_AFTER_POS_DONE");
        // A missing profile key counts as unchecked, so the assignment screen opens only when the
        // key exists and is checked.
        if (pd != null ? pd.isChecked() : false) {
            AssignmentData thisAssignment = AssignmentData.Get(getContext(), dispoPositionData.getAssignmentId());
            // The assignment must be found with a matching id; it opens with gotoDone set to the
            // RESULT_OK value.
            if (thisAssignment != null && (thisAssignment.getId() == dispoPositionData.getAssignmentId())) {
                Intent intent = new Intent(getContext(), ServiceAssignmentActivity.class);
                intent.putExtra("parameterId", Parameter.SetParameter(thisAssignment));
                intent.putExtra("gotoDone", Activity.RESULT_OK);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // The id is refreshed first so every action below works on the current record.
        checkId();
        //  Handle clicks.
        if (v == overflow) {
            final ChooseHelper chooseHelper = new ChooseHelper();
            chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("navigate", getContext().getResources().getString(R.string.start_navigation)));
            chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("call", getContext().getResources().getString(R.string.call)));
            // The chosen index maps back to the navigate or call item, which hands the position to
            // OMHelper.
            Interface.OpenSpinner(getContext(), "", chooseHelper.getCharSequence(), new IOnCallback() {
                @Override
                public void onCallback(Object... params) {
                    int which = (int) params[0];
                    final ChooseHelper.ChooseHelperItem item = chooseHelper.getItem(which);

                    if (item.is("customer")) {
                        String catalog = Parameter.SetParameter("customers");
                        Interface.StartIntent("catalog", getContext(), catalog);
                    } else if (item.is("navigate")) {
                        OMHelper.navigate(getContext(), dispoPositionData);
                    } else if (item.is("call")) {
                        OMHelper.call(getContext(), dispoPositionData);
                    }
                }
            });


        } else if (v == fab) {
            ok();

        } else if (v == buttonAccept) {

            // Accepting takes effect immediately without a prompt and closes the screen with
            // RESULT_OK.
            dispoPositionData.acceptRequest(getContext());
            setResult(Activity.RESULT_OK);

            finish();

        } else if (v == buttonDecline) {

            Intent intent = new Intent(getContext(), TextActivity.class);
            intent.putExtra("type", TextTemplateData.TYPE_DISPO_DECLINE);
            // Declining first asks for a reason from TextActivity with the decline template type;
            // the decline itself happens when TEXT_ACTIVITY returns.
            startActivityForResult(intent, Codes.TEXT_ACTIVITY);

        } else if (v == buttonAddArticle) {
            // Each add button passes null so the child screen creates a new record for this
            // position.
            openArticleMovement(null, "article");

        } else if (v == buttonAddOwnMachine) {
            openMachineImparting(null, true);

        } else if (v == buttonAddOtherMachine) {
                openMachineImparting(null, false);

        } else if (v == buttonAddDisposal) {
            openArticleMovement(null, "disposal");

        } else if (v == buttonAddPurchase) {
            openPurchase(null);

        } else if (v == buttonAddEffortBookings) {
            // Own bookings go through the geolocation check first, which may open the chooser;
            // bookings for other employees skip it.
            checkForMatchingGISBookings();

        } else if (v == buttonAddEffortBookingsOtherEmployee) {
            openBooking(null, true);

        } else if (!dispoPositionData.isSigned() && (v == cardComment || v == textComment)) {
            enterComment();

        } else if (v == textDateFrom || v == textDateTo) {

            final EditText editText = (EditText) v;
            Calendar calendar = DF.Now();
            // An empty field starts the picker at DF.Now(); otherwise the field is parsed with
            // dd.MM.yyyy.
            if (!editText.getText().toString().equals("")) {
                calendar = DF.StringToCalendar(editText.getText().toString(), "dd.MM.yyyy");
            }

            Interface.OpenDatepicker(getContext(), calendar, new DatePickerFragment.OnCallback() {
                @Override
                public void onCallback(Calendar calendar) {
                    // The picked date is written with the one-argument DF.CalendarToString, while
                    // the time picker passes HH:mm explicitly.
                    editText.setText(DF.CalendarToString(calendar));
                }
            });

        } else if (v == textTimeFrom || v == textTimeTo) {

            final EditText editText = (EditText) v;
            Calendar calendar = DF.Now();
            // An empty field starts the picker at DF.Now(); otherwise the field is parsed with
            // HH:mm.
            if (!editText.getText().toString().equals("")) {
                calendar = DF.StringToCalendar(editText.getText().toString(), "HH:mm");
            }
            Interface.OpenTimepicker(getContext(), calendar, new TimePickerFragment.OnCallback() {
                @Override
                public void onCallback(Calendar calendar) {
                    editText.setText(DF.CalendarToString(calendar, "HH:mm"));
                }
            });
        } else if(v == buttonEditPositionAmount) {
            Intent intent = new Intent(this, DispoPositionAmountActivity.class);
            Parameter.SetParameter(intent, dispoPositionData);
            // The amount screen shares MATERIAL_CONSUMPTION_EDIT, so its RESULT_OK return copies
            // the stored amount onto the position and refreshes the amount text through loadUI.
            startActivityForResult(intent, Codes.MATERIAL_CONSUMPTION_EDIT);
        }
    }


}
