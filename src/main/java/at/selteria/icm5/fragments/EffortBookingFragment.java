/*
 * Edits one effort booking held in the Parameter store under the id passed to newInstance, and
 * marks it read-only when its assignment maps to a signed dispo position. onCreateView binds the
 * views and loadUI fills them from the booking, opening the assignment picker by itself when no
 * assignment is set. Picker callbacks write into the text fields, and checkFromTo parses those
 * fields back into the booking's date, begin, end and hours. The floating button runs save, which
 * checks for overlaps, may prompt about squad-connected bookings, and ends in continiueSaving,
 * which saves or deletes the booking and finishes the activity. Results from the assignment popup,
 * the comment editor and the employee catalog return through handleOnActivityResult.
 */
package at.selteria.icm5.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.Catalog;
import at.selteria.icm5.activities.TextActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.DispoEmployeeData;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.dialogs.DatePickerFragment;
import at.selteria.icm5.dialogs.TimePickerFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.views.CustomTextInputLayout;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

public class EffortBookingFragment extends F5Fragment implements View.OnClickListener {

  /**
   * Key into the Parameter store; it is written to the instance state so bookingData can be looked
   * up again after the fragment is recreated.
   */
  String parameterId = "";

  /**
   * The booking being edited; every setter call in this class writes into this object, and it
   * reaches storage only through Save or Delete.
   */
  BookingData bookingData;
  /**
   * Set only when an employee is picked from the catalog; its id and username are copied into the
   * booking.
   */
  DispoEmployeeData dispoEmployeeData = null;

  /**
   * True when loadUI opened the assignment picker by itself; if that picker returns without a
   * usable assignment, the activity is finished instead of leaving an empty booking open.
   */
  boolean autoChoose = false;
  /**
   * Set by checkReadOnly and never reset to false in this class, so once true it blocks clicks,
   * hides the button and makes save do nothing.
   */
  boolean readOnly = false;
  boolean isDipoRelated = false;
  final boolean ALLOW_BOOKING_WITHOUT_TIMES = false;
  /**
   * Request code for the employee catalog, checked together with result code CATALOG_CHOOSEN.
   */
  final int CHOOSE_EMPLOYEE_FROM_CARD = 7764;
  /**
   * Because this is false, the date picker callback never calls changeDateAndSuggestTimes,
   * whatever the checkbox state.
   */
  final boolean SUGGEST_TIME_ON_DATE_CHANGE = false;

  /**
   * The id goes into the arguments bundle so onCreate can read it back, including after the system
   * recreates the fragment.
   */
  public static EffortBookingFragment newInstance(String parameterId) {
    EffortBookingFragment fragment = new EffortBookingFragment();
    Bundle args = new Bundle();
    args.putString("parameterId", parameterId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    parameterId = getArguments().getString("parameterId");
    // The cast requires that the stored object is a BookingData; checkReadOnly must come after
    // this line because it reads bookingData.
    bookingData = (BookingData) Parameter.GetParameter(parameterId);

    checkReadOnly();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("parameterId", parameterId);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    // After recreation the booking is fetched again by the saved id and the read-only check
    // repeats, since the fields were rebuilt.
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
      String newParamId = savedInstanceState.getString("parameterId");
      if (newParamId != null) {
        parameterId = newParamId;
        bookingData = (BookingData) Parameter.GetParameter(parameterId);

        checkReadOnly();
      }
    }
  }

  /**
   * Without a booking or assignment id nothing changes; a dispo position for the assignment sets
   * isDipoRelated, and a signed one also sets readOnly.
   */
  private void checkReadOnly() {
    if (bookingData != null && bookingData.getAssignmentId() != null) {
      DispoPositionData dispoPositionData = DispoPositionData.get(getContext(), bookingData.getAssignmentId());
      if (dispoPositionData != null) {
        isDipoRelated = true;
      }

      if (dispoPositionData != null && dispoPositionData.isSigned()) {
        readOnly = true;
      }
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_effortbooking, container, false);

    // Keeps the keyboard hidden when the screen opens and pans the window rather than resizing it
    // when the keyboard appears.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    cardAssignment = (CardView) v.findViewById(R.id.cardAssignment);
    textAssignmentTitle = (TextView) v.findViewById(R.id.textAssignmentTitle);
    textAssignmentNr = (TextView) v.findViewById(R.id.textAssignmentNr);
    textCustomer = (TextView) v.findViewById(R.id.textCustomer);

    cardEmployee = (CardView) v.findViewById(R.id.cardEmployee);
    textEmployee = (TextView) v.findViewById(R.id.textEmployee);
    textDate = (EditText) v.findViewById(R.id.textDate);
    checkRecordTime = (CheckBox) v.findViewById(R.id.checkRecordTime);
    layoutTimes = (LinearLayout) v.findViewById(R.id.layoutTimes);
    textTimeFrom = (EditText) v.findViewById(R.id.textTimeFrom);
    textTimeTo = (EditText) v.findViewById(R.id.textTimeTo);
    textDuration = (EditText) v.findViewById(R.id.textDuration);
    textDurationEditable = (EditText) v.findViewById(R.id.textDurationEditable);
    textDurationEditableLabel = (CustomTextInputLayout) v.findViewById(R.id.textDurationEditableLabel);
    checkboxCommit = (CheckBox) v.findViewById(R.id.checkboxCommit);

    cardComment = (CardView) v.findViewById(R.id.cardComment);
    textComment = (TextView) v.findViewById(R.id.textComment);

    fab = (FloatingActionButton) v.findViewById(R.id.fab);

    // Time recording is forced on and its checkbox hidden, so the from/to fields and computed
    // duration show, and checkFromTo takes its from/to path while the box stays checked.
    checkRecordTime.setVisibility(View.GONE);
    checkRecordTime.setChecked(true);
    layoutTimes.setVisibility(View.VISIBLE);

    textDurationEditable.setVisibility(View.GONE);
    textDurationEditableLabel.setVisibility(textDurationEditable.getVisibility());
    textDuration.setVisibility(View.VISIBLE);

    // In read-only mode no listeners are registered and the fields cannot be clicked or focused;
    // onClick also checks readOnly itself.
    if (!readOnly) {
      Interface.setOnClickListener(this,
          cardAssignment, textDate, textTimeFrom, textTimeTo, textDurationEditable, textComment, cardEmployee, textEmployee,
          fab);
    } else {
      fab.hide();
      for (View tv : new View[] { textDate, textTimeFrom, textTimeTo, textDuration, textDurationEditable,
          textDurationEditableLabel }) {
        tv.setClickable(false);
        tv.setFocusable(false);
      }
    }

    loadUI();

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Requires the views from onCreateView; it is called again after an assignment is chosen to
   * refresh the fields.
   */
  private void loadUI() {

    if (bookingData != null) {

      // An existing booking hides the commit choice; a new one restores the last choice from
      // shared preferences, keyed by the booking id and defaulting to true.
      if (bookingData.getId() > 0) {
        checkboxCommit.setVisibility(View.GONE);
      } else {
        checkboxCommit.setChecked(Functions.getSharedBoolean(getContext(), "effort_booking_commit_" + bookingData.getId(), true));
      }

      // A missing date marks a fresh booking: assignment 0 makes the picker open below, and
      // created time and date both take the current moment.
      if (bookingData.getDate() == null) {

        bookingData.setAssignmentId(0L);
        bookingData.setCreatedTime(DF.ToLong(DF.Now()));
        bookingData.setDate(DF.Now());
        bookingData.setBookingType(BookingData.BookingType.BOOKING);

        // A user id of -1 marks a booking still waiting for an employee; only other bookings are
        // given the logged-in user and saved straight away.
        if (bookingData.getUserId() != -1) {
          bookingData.setUserId(Globals.getUserId(getContext()));
          bookingData.setUsername(Globals.getUsername(getContext()));
          bookingData.Save(getContext());
        }

      }

      // The employee card is shown and the save button hidden until an employee is chosen, which
      // shows the button again in handleOnActivityResult.
      if (bookingData.getUserId() == -1) {

        cardEmployee.setVisibility(View.VISIBLE);
        fab.hide();
      }

      // With no assignment the picker opens automatically and the fields stay unfilled until it
      // returns.
      if (bookingData.getAssignmentId() == 0) {

        chooseAssignment(true);

      } else {

        textAssignmentNr.setText(bookingData.getAssignmentNr());
        textAssignmentTitle.setText(bookingData.getAssignmentTitle());
        AssignmentData mainAData = AssignmentData.GetMainAssignment(getContext(), bookingData.getAssignmentId());

        if (mainAData != null) {

          textCustomer.setText(mainAData.getCustomerName());
        } else {

          textCustomer.setText("");
        }

        textDate.setText(DF.CalendarToString(bookingData.getDate()));

        // The end time and duration are only filled when a begin exists, and the duration only
        // when both begin and end are set.
        if (bookingData.getBegin() != null) {

          textTimeFrom.setText(DF.CalendarToString(bookingData.getBegin(), "HH:mm"));
          if (bookingData.getEnd() != null) {

            textTimeTo.setText(DF.CalendarToString(bookingData.getEnd(), "HH:mm"));
            textDuration.setText(bookingData.getHoursAsTime());
          }

          checkRecordTime.setChecked(true);
        }

        textComment.setText(bookingData.getComment());

      }

      // Exactly one of the editable and the computed duration is visible, following the
      // time-recording checkbox; the label follows the editable field.
      textDurationEditable.setVisibility(checkRecordTime.isChecked() ? View.GONE : View.VISIBLE);
      textDurationEditableLabel.setVisibility(textDurationEditable.getVisibility());
      textDuration.setVisibility(checkRecordTime.isChecked() ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Asks BookingData for bookings on the same date that overlap this one; any hit blocks saving
   * with a toast listing each as "HH:mm - HH:mm" joined by commas, such as "08:00 - 10:00, 13:00 -
   * 14:30".
   */
  private boolean validate() {

    Vector<BookingData> overlappingBookings = BookingData.GetOverlappingBookings(getContext(), bookingData, bookingData.getDate());
    if (overlappingBookings.size() > 0) {
      String message = getResources().getString(R.string.booking_overlap2) + " ";
      for (int i = 0; i < overlappingBookings.size(); i++) {
        if (i > 0) { message += ", "; }
        message += DF.CalendarToString(overlappingBookings.get(i).getBegin(), "HH:mm")
            + " - " + DF.CalendarToString(overlappingBookings.get(i).getEnd(), "HH:mm");
      }
      Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
      return false;
    }

    return true;
  }

  /**
   * Does nothing when read-only or without a booking; after validation the branch depends on the
   * booking's user and on whether it carries a connection guid.
   */
  private void save() {
    if (!readOnly && bookingData != null) {

      if (validate()) {

        // For a booking without an employee, connected bookings first take this booking's values,
        // and continiueSaving then deletes this booking because its user id is -1.
        if (bookingData.getUserId() == -1) {

          updateConnectedBookings();
          continiueSaving();

        } else if (bookingData.getUserId() != Globals.getUserId(getContext())
            && !bookingData.getConnectionGuid().isEmpty()) {

          // Booking for another user inside a squad: confirming clears the connection guid so it
          // is saved on its own; declining leaves the screen open without saving.
          Interface.OpenPrompt(getContext(), "", getString(R.string.warning_release_booking_from_squad),
              true, new IOnPromptCallback() {

                @Override
                public void onPromptCallback(boolean val) {

                  if (val) {
                    bookingData.setConnectionGuid("");
                    continiueSaving();
                  }
                }
              });

        } else if (bookingData.getUserId() == Globals.getUserId(getContext())
            && !bookingData.getConnectionGuid().isEmpty()) {

          // Own squad booking: the prompt appears only when a connected booking differs, and
          // either answer saves this booking, but only a yes copies its values to the others.
          List<BookingData> connected = BookingData.GetConnected(getContext(), bookingData);
          if (connected.size() > 0 && hasChangesToConnected(connected)) {

            Interface.OpenPrompt(getContext(), "",
                getString(R.string.change_connected_bookings),
                true, new IOnPromptCallback() {

                  @Override
                  public void onPromptCallback(boolean val) {

                    if (val) {
                      updateConnectedBookings();
                    }
                    continiueSaving();
                  }
                });

          } else {

            continiueSaving();

          }

        } else {

          continiueSaving();
        }

      }


    }
  }

  /**
   * Returns true at the first connected booking whose date, begin, end, assignment id or title
   * differs; Objects.equals makes two nulls count as equal, and hours or comment are not compared.
   */
  private Boolean hasChangesToConnected(List<BookingData> connected) {

    boolean somethingIsChanged = false;
    for (BookingData c : connected) {
      if (!Objects.equals(c.getDate(), bookingData.getDate())
          || !Objects.equals(c.getBegin(), bookingData.getBegin())
          || !Objects.equals(c.getEnd(), bookingData.getEnd())
          || !Objects.equals(c.getAssignmentId(), bookingData.getAssignmentId())
          || !Objects.equals(c.getTitle(), bookingData.getTitle())) {

        somethingIsChanged = true;
        break;

      }
    }

    return somethingIsChanged;

  }

  private void updateConnectedBookings() {

    // Copies the values bookingData holds at this moment; it runs before continiueSaving re-parses
    // the fields, so edits not yet written by a picker callback are not included.
    List<BookingData> connected = BookingData.GetConnected(getContext(), bookingData);

    for (BookingData c: connected) {
      c.setModifiedTime(DF.ToLong());
      c.setDate(bookingData.getDate());
      c.setBegin(bookingData.getBegin());
      c.setEnd(bookingData.getEnd());
      c.setHours(bookingData.getHours());
      c.setAssignmentId(bookingData.getAssignmentId());
      c.setAssignmentTitle(bookingData.getAssignmentTitle());
      c.setAssignmentNr(bookingData.getAssignmentNr());
      c.setTitle(bookingData.getTitle());
      c.setCustomerName(bookingData.getCustomerName());
      // Local flag -1 when the booking already exists or commit is checked, otherwise 0, the same
      // rule continiueSaving applies to this booking.
      c.setLocal(bookingData.getId() > 0 || checkboxCommit.isChecked() ? -1 : 0);
      c.Save(getContext());

      Functions.setSharedBoolean(getContext(), "effort_booking_commit_" + bookingData.getId(), checkboxCommit.isChecked());
    }
  }

  private void continiueSaving() {

    // Re-parses date and times into the booking first; if that fails a time error toast shows and
    // nothing is saved.
    if (checkFromTo("")) {

      if (bookingData.getUserId() != -1) {

        bookingData.setLocal(bookingData.getId() > 0 || checkboxCommit.isChecked() ? -1 : 0);
        bookingData.Save(getContext());

        Functions.setSharedBoolean(getContext(), "effort_booking_commit_" + bookingData.getId(), checkboxCommit.isChecked());
      } else {
        bookingData.Delete(getContext());
      }

      ((Activity) getContext()).setResult(Activity.RESULT_OK);
      ((Activity) getContext()).finish();

    } else {

      Toast.makeText(getContext(), getResources().getString(R.string.time_error), Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Stores a marker string in the Parameter store for the popup and starts it with request code
   * Codes.ASSIGNMENT, answered in handleOnActivityResult.
   */
  private void chooseAssignment(boolean hasAutoChoose) {
    autoChoose = hasAutoChoose;
    String pId = Parameter.SetParameter("serviceassignments_fromeffortbooking");
    Interface.StartIntent("assignmentspopup", getContext(), false, pId, Codes.ASSIGNMENT);
  }


  private void chooseEmployee() {

    // The catalog receives a parameter id naming the employee list and answers under
    // CHOOSE_EMPLOYEE_FROM_CARD.
    Intent intent = new Intent(getContext(), Catalog.class);
    String pId = Parameter.SetParameter("dispoemployee");
    intent.putExtra("parameterId", pId);
    startActivityForResult(intent, CHOOSE_EMPLOYEE_FROM_CARD);
  }


  private void enterComment() {

    Intent intent = new Intent(getContext(), TextActivity.class);
    intent.putExtra("text", textComment.getText().toString());

    // Request code 5002 is matched in handleOnActivityResult, where the edited text replaces the
    // comment.
    startActivityForResult(intent, 5002);
  }


  /**
   * Returns true only when one of the two paths parses without an exception; any exception is
   * swallowed and leaves the result false, while some booking setters may already have run.
   */
  private boolean checkFromTo(String change) {
    boolean isCorrect = false;

    String textDateVal = textDate.getText().toString();
    String textTimeFromVal = textTimeFrom.getText().toString();
    String textTimeToVal = textTimeTo.getText().toString();

    // The from/to path needs the checkbox and all three fields filled; it sets date, begin, end
    // and hours and shows the computed duration.
    if (checkRecordTime.isChecked() && !textDateVal.isEmpty() && !textTimeFromVal.isEmpty() && !textTimeToVal.isEmpty()) {
      try {

        Calendar dateCal = DF.StringToCalendar(textDateVal, "dd.MM.yyyy");
        Calendar fromCal = DF.MergeDateAndTime(dateCal, textTimeFromVal);
        Calendar toCal = DF.MergeDateAndTime(dateCal, textTimeToVal);

        // an end before the start lies on the following day
        if (DF.CompareCalendarDateTime(toCal, fromCal) < 0) {
          // For example, from 22:00 to 02:00 makes toCal earlier, so it moves to 02:00 the next
          // day and the span becomes four hours rather than negative.
          toCal.add(Calendar.DATE, 1);
        }
        double hours = DF.GetHours(fromCal, toCal);

        bookingData.setDate(dateCal);
        bookingData.setBegin(fromCal);
        bookingData.setEnd(toCal);
        bookingData.setHours(hours);
        String timeDiffVal = DF.HoursToTime(hours);

        textDuration.setText(timeDiffVal);

        isCorrect = true;
      } catch (Exception ex) {}
    }

    // Manual-duration path: only the date is needed, and the hours come from the editable duration
    // text.
    if (!checkRecordTime.isChecked() && !textDateVal.isEmpty()) {
      try {

        Calendar dateVal = DF.StringToCalendar(textDateVal, "dd.MM.yyyy");
        bookingData.setDate(dateVal);
        bookingData.setHours(DF.HoursFromTime(textDurationEditable.getText().toString()));
        isCorrect = true;
      } catch (Exception ex) {}

    }

    return isCorrect;
  }



  @Override
  public void onClick(View view) {

    // Every click is ignored in read-only mode.
    if (!readOnly) {

      if (view == cardAssignment) {
        chooseAssignment(false);
      } else if (view == textDate) {

        // The date picker starts at the date already entered, or today when the field is empty.
        Calendar cal = DF.Now();
        if (!textDate.getText().toString().equals("")) {
          cal = DF.StringToCalendar(textDate.getText().toString(), "dd.MM.yyyy");
        }

        Interface.OpenDatepicker(getContext(), cal, new DatePickerFragment.OnCallback() {
          @Override
          public void onCallback(Calendar cal) {
            textDate.setText(DF.CalendarToString(cal));

            if (checkRecordTime.isChecked() && SUGGEST_TIME_ON_DATE_CHANGE) {
              bookingData.changeDateAndSuggestTimes(getContext(), cal);
            }

            // Re-parses the fields right away so the booking's date, times and duration follow the
            // new date.
            checkFromTo("date");
          }
        });

      } else if (view == textTimeFrom || view == textTimeTo) {

        Calendar cal = DF.Now();
        // One handler serves both time fields; the field that was clicked decides whether
        // checkFromTo is told "from" or "to".
        final EditText text = (EditText) view;
        if (!text.getText().toString().equals("")) {
          cal = DF.StringToCalendar(text.getText().toString(), "HH:mm");
        }

        Interface.OpenTimepicker(getContext(), cal, new TimePickerFragment.OnCallback() {
          @Override
          public void onCallback(Calendar cal) {
            text.setText(DF.CalendarToString(cal, "HH:mm"));
            checkFromTo((text == textTimeFrom) ? "from" : "to");
          }
        });
      } else if (view == textDurationEditable) {

        // The duration is chosen with a time picker as hours and minutes; it is not parsed here
        // but only when checkFromTo runs on save.
        Calendar cal = DF.Now();
        final EditText text = (EditText) view;
        if (!text.getText().toString().equals("")) {
          cal = DF.StringToCalendar(text.getText().toString(), "HH:mm");
        }

        Interface.OpenTimepicker(getContext(), cal, new TimePickerFragment.OnCallback() {
          @Override
          public void onCallback(Calendar cal) {
            text.setText(DF.CalendarToString(cal, "HH:mm"));
          }
        });
      } else if (view == textComment || view == cardComment) {
        enterComment();
      } else if (view == fab) {

        save();

      } else if (view == cardEmployee || view == textEmployee) {

        chooseEmployee();
      }
    }
  }

  @Override
  public void SendAction(Integer what, Object... obj) {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    handleOnActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    super.handleOnActivityResult(requestCode, resultCode, data);
    if (requestCode == Codes.ASSIGNMENT) {
      if (resultCode == Codes.ASSIGNMENT_MARKED) {

        // A result without the extra gives 0, treated like no selection.
        long assignmentId = data.getLongExtra("assignmentId", 0);
        if (assignmentId > 0) {

          // If the main assignment cannot be loaded, the id is still set but the title, number and
          // customer keep their earlier values.
          AssignmentData aData = AssignmentData.GetMainAssignment(getContext(), assignmentId);

          bookingData.setAssignmentId(assignmentId);
          if (aData != null) {
            bookingData.setAssignmentTitle(aData.getTitle());
            bookingData.setAssignmentNr(aData.getNr());
            bookingData.setCustomerName(aData.getCustomerName());
          }
          // Times are suggested only while the booking has no begin, so times already entered
          // survive a change of assignment.
          if (bookingData.getBegin() == null) {
            bookingData.changeDateAndSuggestTimes(getContext(), bookingData.getDate());
          }

          // The assignment id is now positive, so loadUI fills the fields instead of reopening the
          // picker.
          loadUI();

        } else if (autoChoose) {

          ((Activity) getContext()).finish();
        }

      } else if (autoChoose) {

        ((Activity) getContext()).finish();
      }
    } else if (requestCode == 5002) {
      if (resultCode == Activity.RESULT_OK) {

        String txtC = data.getStringExtra("text");
        textComment.setText(txtC);

        // The comment is kept in both the view and the booking, so it is saved with the next save.
        bookingData.setComment(txtC);
      }
    } else if (requestCode == CHOOSE_EMPLOYEE_FROM_CARD) {
      if (resultCode == Codes.CATALOG_CHOOSEN) {

        // The catalog returns a parameter id; only a DispoEmployeeData behind it is accepted, and
        // anything else leaves the booking unchanged.
        Object p = Parameter.GetParameter(data.getStringExtra("parameterId"));
        if (p instanceof DispoEmployeeData) {

          dispoEmployeeData = (DispoEmployeeData) p;
          textEmployee.setText(dispoEmployeeData.getUsername());

          bookingData.setUserId(dispoEmployeeData.getId());
          bookingData.setUsername(dispoEmployeeData.getUsername());

          // Undoes the hiding done in loadUI for bookings without an employee, except when
          // read-only.
          if (!readOnly) {
            fab.show();
          }
        }
      }
    }
  }

  /**
   * Bound in onCreateView and null before it, so loadUI, checkFromTo and the result handlers need
   * the view to exist.
   */
  CardView cardAssignment, cardComment, cardEmployee;
  TextView textAssignmentTitle, textAssignmentNr, textCustomer, textEmployee, textComment;
  EditText textDate, textTimeFrom, textTimeTo, textDuration, textDurationEditable;
  CustomTextInputLayout textDurationEditableLabel;
  CheckBox checkRecordTime;
  LinearLayout layoutTimes;
  FloatingActionButton fab;

  CheckBox checkboxCommit;
}
