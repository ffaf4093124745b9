/*
 * Shows a list of disposition positions handed over through Parameter, lets the user open one in a
 * detail view, and leads on to signing a delivery note for all of them. init runs each incoming
 * position through splitForUngroupedEffortBookings and collects every resulting piece in
 * parsedList, which all later code indexes. The activity has two modes, decided only by whether
 * the RecyclerView or the ScrollView is visible; refreshUI checks that visibility to choose
 * between building the list and filling the detail cards for parsedList.get(position). Comment
 * editing, corrections and position editing happen in child activities, and onActivityResult saves
 * or reloads the current entry and redraws.
 */
package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.ArticleMovementAdapter;
import at.selteria.icm5.adapters.BookingsAndCorrectionsAdapter;
import at.selteria.icm5.adapters.DispoPositionListAdapter;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.ArticleMovementAndCorrection;
import at.selteria.icm5.classes.BookingAndCorrection;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.MachineImpartingData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.interfaces.IDispoPositionListAdapterEntry;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * A single onClick serves the FAB, the comment card and text and the edit button, telling them
 * apart by comparing view references.
 */
public class ServiceAssignmentControlActivity extends F5BaseActivity implements View.OnClickListener {
    private static final String TAG = "ServiceAssignmentControlActivity";

    /**
     * Each backing list stays the same instance for the adapter's whole life; refreshUI clears and
     * refills it and then notifies, so adapters are created once in onCreate.
     */
    List<Object> articleMovementAndCorrections = new Vector<>();
    ArticleMovementAdapter articleMovementAndCorrectionsAdapter;
    ListView listArticleMovementAndCorrections;

    List<Object> disposalAndCorrections = new Vector<>();
    ArticleMovementAdapter disposalAndCorrectionsAdapter;
    ListView listDisposalAndCorrections;

    List<Object> bookingsAndCorrections = new Vector<>();
    BookingsAndCorrectionsAdapter bookingsAndCorrectionsAdapter;
    ListView listBookingsAndCorrections;

    /**
     * Kept in step with machineImpartingDataList: both are cleared and filled in the same loop, so
     * index i in one matches index i in the other.
     */
    List<Spanned> machineImpartingText = new Vector<>();
    List<MachineImpartingData> machineImpartingDataList = new Vector<>();
    ArrayAdapter<Spanned> machineImpartingAdapter;
    ListView listMachineImparting;

    CardView cardComment, cardWorkingTimes, cardArticles, cardDisposals, cardMachineImparting;
    TextView textTitle, textFromTo, textComment, textPositionAmount;

    FloatingActionButton fab;
    /**
     * Index into parsedList of the entry shown in detail mode; it starts at 0, is set by a list
     * click, and is read by refreshUI, the edit button and onActivityResult.
     */
    int position = 0;
    /**
     * paramsList holds the raw input list; parsedList holds the split result and is the one passed
     * on to the delivery note.
     */
    List<Object> paramsList = new Vector<>();
    List<Object> parsedList = new Vector<>();
    private Button buttonEditPosition;

    private DispoPositionListAdapter dispoPositionListAdapter;
    private RecyclerView listView;
    private ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", TAG + "/onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serviceassignmentcontrol);
        loadToolBar("");
        // The loading state ends through dataLoaded, which is where the first refreshUI happens.
        showLoading();

        fab = (FloatingActionButton) findViewById(R.id.fab);
        textTitle = (TextView) findViewById(R.id.textTitle);
        textFromTo = (TextView) findViewById(R.id.textFromTo);
        textComment = (TextView) findViewById(R.id.textComment);
        textPositionAmount = (TextView) findViewById(R.id.textPositionAmount);
        cardComment = (CardView) findViewById(R.id.cardComment);
        cardWorkingTimes = (CardView) findViewById(R.id.cardWorkingTimes);
        cardArticles = (CardView) findViewById(R.id.cardArticles);
        cardDisposals = (CardView) findViewById(R.id.cardDisposals);
        cardMachineImparting = (CardView) findViewById(R.id.cardMachineImparting);
        buttonEditPosition = (Button) findViewById(R.id.buttonEditPosition);

        listArticleMovementAndCorrections = (ListView) findViewById(R.id.listArticleMovements);
        articleMovementAndCorrectionsAdapter = new ArticleMovementAdapter(getContext(), articleMovementAndCorrections, "deliverynotecontrol");
        listArticleMovementAndCorrections.setAdapter(articleMovementAndCorrectionsAdapter);

        listDisposalAndCorrections = (ListView) findViewById(R.id.listDisposals);
        disposalAndCorrectionsAdapter = new ArticleMovementAdapter(getContext(), disposalAndCorrections, "deliverynotecontrol");
        listDisposalAndCorrections.setAdapter(disposalAndCorrectionsAdapter);

        listBookingsAndCorrections = (ListView) findViewById(R.id.listBookingsAndCorrections);
        bookingsAndCorrectionsAdapter = new BookingsAndCorrectionsAdapter(getContext(), bookingsAndCorrections);
        listBookingsAndCorrections.setAdapter(bookingsAndCorrectionsAdapter);

        listMachineImparting = (ListView) findViewById(R.id.listMachineImparting);
        machineImpartingAdapter = new ArrayAdapter<Spanned>(getContext(), android.R.layout.simple_list_item_1, machineImpartingText);
        listMachineImparting.setAdapter(machineImpartingAdapter);
        listMachineImparting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // DO nothing
            }
        });

        // Mode switches toggle this view's visibility against scrollView's, and refreshUI reads it
        // to pick its branch, so the two must never both be visible.
        listView = (RecyclerView) findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // If the parameter is missing or not a List, the activity finishes at once and never
        // reaches init or loading.
        Object o = Parameter.GetParameter(getIntent());
        if (o == null || !(o instanceof List)) {
            finish();
        } else {
            paramsList = (List) o;

            // init must fill parsedList before loadDataAsync, because dataLoaded calls refreshUI,
            // which reads parsedList.
            init();
            loadDataAsync(true);
        }

    }

    private void init() {
        boolean copied = false;
        // Split each dispotion to one positon each
        for (DispoPositionData dispoPositionData : (List<DispoPositionData>) (List) paramsList) {
            Vector<DispoPositionData> splitted = dispoPositionData.splitForUngroupedEffortBookings(getContext()); // Split, so only one effort entry for each position exists
            // For example, three inputs that split into 1, 2 and 1 pieces give a parsedList of 4
            // entries, and the toast appears once.
            if (splitted.size()>1) copied = true;
            parsedList.addAll(splitted);
        }

        // Listeners are attached only after parsing succeeded, so clicks never see an empty
        // parsedList from a finished activity.
        Interface.setOnClickListener(this, fab, textComment, cardComment, buttonEditPosition);

        if (copied) Toast.makeText(getContext(), getString(R.string.dispopositions_splitted), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void loadDataFunction() {
        // Loading itself is left entirely to the base class; this override adds nothing.
        super.loadDataFunction();
    }

    @Override
    protected void dataLoaded() {
        super.dataLoaded();
        // The first UI build waits for loading to finish.
        refreshUI();
    }

    /**
     * In list mode it rebuilds the position list; otherwise it fills every detail card from the
     * entry at position, hiding cards whose list is empty.
     */
    private void refreshUI() {
        fab.show();

        // Show listview with all disposition positons for customer. disposition must be clicked to show detail-view
        if (listView.getVisibility() == View.VISIBLE) {
            // A new adapter is built on each return to list mode, over the same parsedList, so
            // entries replaced after an edit show up.
            dispoPositionListAdapter = new DispoPositionListAdapter(getContext(), parsedList, null, new DispoPositionListAdapter.IOnActionListener() {
                @Override
                public void onItemClick(IDispoPositionListAdapterEntry dispoPosition, int index) {
                    // The index is the adapter row, which is used as an index into parsedList;
                    // visibility is switched before the recursive refreshUI so that call takes the
                    // detail branch.
                    position = index;
                    listView.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    refreshUI();
                }

                @Override
                public void onItemMark(IDispoPositionListAdapterEntry data, boolean marked) {
                }

                @Override
                public void onAcceptRequest(IDispoPositionListAdapterEntry dispoPosition) {
                }

                @Override
                public void onDeclineRequest(IDispoPositionListAdapterEntry dispoPosition) {
                }

                @Override
                public void onOverflowClick(IDispoPositionListAdapterEntry dispoPosition) {
                }
            });
            dispoPositionListAdapter.setShowOverflow(false);
            dispoPositionListAdapter.setShowCustomer(false);
            dispoPositionListAdapter.setAddColors(false);
            listView.setAdapter(dispoPositionListAdapter);
            // The edit button applies only to one position, so it is hidden while the list is
            // shown.
            buttonEditPosition.setVisibility(View.GONE);
        } else {
            buttonEditPosition.setVisibility(View.VISIBLE);

            // Uses the index from the last list click; with a stale index this would throw
            // IndexOutOfBoundsException.
            DispoPositionData dispoPositionData = (DispoPositionData) parsedList.get(position);

            // Set detail fields
            textTitle.setText(dispoPositionData.getTitle());

            // Start and end are stored as longs and become Calendars only to be formatted as one
            // from–to text.
            Calendar fromDay = DF.FromLong(dispoPositionData.getDateFrom());
            Calendar toDay = DF.FromLong(dispoPositionData.getDateTo());
            textFromTo.setText(DF.CalendarToText(fromDay, toDay, DF.TextMode.DATETIME_SHORTEST));
            textComment.setText(dispoPositionData.getComment());
            textComment.setHint(getString(R.string.enter_comment));

            textPositionAmount.setText(dispoPositionData.getPositionAmountText(getContext()));


            // Add the article movements and corrections to the listview
            articleMovementAndCorrections.clear();
            // Article movements and disposals come from the same getList call, told apart only by
            // the "article" or "disposal" type string.
            for (ArticleMovementAndCorrection f5Data : ArticleMovementAndCorrection.getList(getContext(), dispoPositionData.getId(), "article")) {
                articleMovementAndCorrections.add(f5Data);
            }
            articleMovementAndCorrectionsAdapter.notifyDataSetChanged();
            // The listener is set again on each refresh and reads the backing list by index at
            // click time, so it always sees the current rows.
            listArticleMovementAndCorrections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                    ArticleMovementAndCorrection articleMovementData = (ArticleMovementAndCorrection) articleMovementAndCorrections.get(index);
                    openArticleMovementCorrection(articleMovementData);
                }
            });
            // A card with no rows is hidden entirely rather than left showing an empty list.
            if (articleMovementAndCorrections.size()==0) cardArticles.setVisibility(View.GONE);
            else cardArticles.setVisibility(View.VISIBLE);
            // Called after notifyDataSetChanged so it works on the new rows.
            Interface.setListViewHeightBasedOnChildren(listArticleMovementAndCorrections);


            // Add the disposal movements and corrections to the listview
            disposalAndCorrections.clear();
            for (ArticleMovementAndCorrection f5Data : ArticleMovementAndCorrection.getList(getContext(), dispoPositionData.getId(), "disposal")) {
                disposalAndCorrections.add(f5Data);
            }
            disposalAndCorrectionsAdapter.notifyDataSetChanged();
            listDisposalAndCorrections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                    ArticleMovementAndCorrection disposalData = (ArticleMovementAndCorrection) disposalAndCorrections.get(index);
                    openArticleMovementCorrection(disposalData);
                }
            });
            if (disposalAndCorrections.size()==0) cardDisposals.setVisibility(View.GONE);
            else cardDisposals.setVisibility(View.VISIBLE);
            Interface.setListViewHeightBasedOnChildren(listDisposalAndCorrections);


            // Add the bookings and corrections to the listview
            bookingsAndCorrections.clear();
            for (BookingAndCorrection bookingAndCorrection : BookingAndCorrection.getList(getContext(), dispoPositionData.getId())) {
                bookingsAndCorrections.add(bookingAndCorrection);
            }
            bookingsAndCorrectionsAdapter.notifyDataSetChanged();
            listBookingsAndCorrections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                    BookingAndCorrection bookingAndCorrection = (BookingAndCorrection) bookingsAndCorrections.get(index);
                    openBookingCorrection(bookingAndCorrection);
                }
            });
            if (bookingsAndCorrections.size()==0) cardWorkingTimes.setVisibility(View.GONE);
            else cardWorkingTimes.setVisibility(View.VISIBLE);
            // Unlike the other sections, this call gets extra arguments (true, 0, 50).
            Interface.setListViewHeightBasedOnChildren(listBookingsAndCorrections, true, 0, 50);

            // Add the machine impartings
            machineImpartingDataList.clear();
            machineImpartingText.clear();
            for (MachineImpartingData machineImparting : MachineImpartingData.getList(getContext(), dispoPositionData.getId())) {
                machineImpartingDataList.add(machineImparting);
                machineImpartingText.add(machineImparting.getMultiLineText());
            }
            machineImpartingAdapter.notifyDataSetChanged();
            if (machineImpartingDataList.size()==0) cardMachineImparting.setVisibility(View.GONE);
            else cardMachineImparting.setVisibility(View.VISIBLE);
            Interface.setListViewHeightBasedOnChildren(listMachineImparting);

        }
    }

    /**
     * Passes the current comment text in so the editor starts from it; the edited text comes back
     * under the TEXT_ACTIVITY request code.
     */
    private void enterComment() {
        Intent intent = new Intent(getContext(), TextActivity.class);
        intent.putExtra("text", textComment.getText().toString());
        startActivityForResult(intent, Codes.TEXT_ACTIVITY);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: TEXT_ACTIVITY is the comment text, SIGN_SERVICE the delivery note,
        // ARTICLE_MOVEMENT_CORRECTION/BOOKING_CORRECTION the corrections, and SAVE_DISPOPOSITION editing a position.
        if (requestCode == Codes.TEXT_ACTIVITY && resultCode == RESULT_OK) {
            // Handle Text input
            String text = data.getStringExtra("text");
            // The new comment is written to the entry at position and saved at once, so it
            // survives without a separate save step.
            textComment.setText(text);
            DispoPositionData dispoPositionData = (DispoPositionData) parsedList.get(position);
            dispoPositionData.setComment(text);
            dispoPositionData.setLocal(-1);
            dispoPositionData.save(getContext());
            parsedList.set(position, dispoPositionData);
        } else if (requestCode == Codes.SIGN_SERVICE && resultCode == RESULT_OK) {
            // Signing finishes the whole flow: success is passed to the caller and this screen
            // closes.
            setResult(RESULT_OK);
            finish();
        } else if ((requestCode == Codes.ARTICLE_MOVEMENT_CORRECTION || requestCode == Codes.BOOKING_CORRECTION) && resultCode == RESULT_OK) {
            // A correction can change the rows of the detail lists, so they are reloaded from the
            // current position's id.
            refreshUI();
        } else if (requestCode == Codes.SAVE_DISPOPOSITION) {
            // Handled for any result code, so even a cancelled edit reloads the entry by id and
            // replaces it in parsedList.
            DispoPositionData dispoPositionData = (DispoPositionData) parsedList.get(position);
            DispoPositionData savedDispoPositionData = DispoPositionData.load(DispoPositionData.class, getContext(), dispoPositionData.getId()); // Load saved data
            parsedList.set(position, savedDispoPositionData);
            refreshUI();
        }

    }

    @Override
    public void onClick(View view) {
        // The FAB acts by mode: in list mode it starts signing for all positions, in detail mode
        // it goes back to the list.
        if (view == fab) {
            if (listView.getVisibility() == View.VISIBLE) {
                Intent intent = new Intent(getContext(), ServiceAssignmentDeliveryNoteActivity.class);
                // The whole parsedList is passed, including pieces created by splitting.
                intent.putExtra("parameterId", Parameter.SetParameter(parsedList));
                startActivityForResult(intent, Codes.SIGN_SERVICE);
            } else {
                scrollView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                refreshUI();
            }
        } else if (view == buttonEditPosition) {
            // The entry is passed to the editor only when it is not null; otherwise the editor
            // starts with no parameter.
            DispoPositionData data = (DispoPositionData) parsedList.get(position);
            Intent intent = new Intent(getContext(), DispoPositionActivity.class);
            if (data!=null) {
                intent.putExtra("parameterId", Parameter.SetParameter(data));
            }
            startActivityForResult(intent, Codes.SAVE_DISPOPOSITION);
        } else if (view == cardComment || view == textComment) {
            enterComment();
        }
    }

    private void openArticleMovementCorrection(ArticleMovementAndCorrection data) {
        Intent intent = new Intent(getContext(), ArticleMovementCorrectionActivity.class);
        intent.putExtra("parameterId", Parameter.SetParameter(data));
        // Its result is handled under ARTICLE_MOVEMENT_CORRECTION in onActivityResult, which
        // reloads the detail lists.
        startActivityForResult(intent, Codes.ARTICLE_MOVEMENT_CORRECTION);
    }

    private void openBookingCorrection(BookingAndCorrection bookingAndCorrection) {
        Intent intent = new Intent(getContext(), BookingCorrectionActivity.class);
        intent.putExtra("parameterId", Parameter.SetParameter(bookingAndCorrection));
        // Returns under BOOKING_CORRECTION, which onActivityResult handles like an article
        // correction.
        startActivityForResult(intent, Codes.BOOKING_CORRECTION);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home goes through onBackPressed, so from detail mode it returns to the list instead of
        // closing.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        // Returns true for every item, home or not.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back from detail mode only switches to the list; from list mode the default handling
        // closes the activity.
        if (scrollView.getVisibility()==View.VISIBLE) {
            scrollView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            refreshUI();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, but returning true still lets the menu be shown.
        return true;
    }

}
