package at.selteria.icm5.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.BookingAndCorrection;
import at.selteria.icm5.dialogs.TimePickerFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;

import java.util.Calendar;

/**
 * Korrigiert Beginn und Ende einer Aufwandsbuchung bei der Kontrolle des Lieferscheins; die
 * Buchung selbst bleibt unverändert.
 */
public class BookingCorrectionActivity extends F5BaseActivity implements View.OnClickListener {

    private BookingAndCorrection bookingAndCorrection;
    private Calendar begin, end;
    private EditText textBegin, textEnd, textComment;
    private View buttonSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookingcorrection);
        loadToolBar();

        bookingAndCorrection = (BookingAndCorrection) Parameter.GetParameter(getIntent());
        Calendar day = bookingAndCorrection.getBookingData().getDate();
        begin = bookingAndCorrection.getBegin() != null ? DF.Copy(bookingAndCorrection.getBegin()) : DF.MergeDateAndTime(day, "08:00");
        end = bookingAndCorrection.getEnd() != null ? DF.Copy(bookingAndCorrection.getEnd()) : DF.Copy(begin);

        ((TextView) findViewById(R.id.textTitle)).setText(bookingAndCorrection.getUserName() + ", " + DF.CalendarToString(day));
        textBegin = (EditText) findViewById(R.id.text_begin);
        textEnd = (EditText) findViewById(R.id.text_end);
        textComment = (EditText) findViewById(R.id.text_comment);
        buttonSave = findViewById(R.id.buttonSave);
        textComment.setText(bookingAndCorrection.getComment());
        Interface.setOnClickListener(this, textBegin, textEnd, buttonSave);
        showTimes();
    }

    private void showTimes() {
        // ein Ende vor dem Beginn liegt am Folgetag
        if (end.before(begin)) end.add(Calendar.DATE, 1);
        textBegin.setText(DF.CalendarToString(begin, DF.TIME_FORMAT));
        textEnd.setText(DF.CalendarToString(end, DF.TIME_FORMAT));
    }

    @Override
    public void onClick(View v) {
        if (v == textBegin || v == textEnd) {
            Interface.OpenTimepicker(this, v == textBegin ? begin : end, new TimePickerFragment.OnCallback() {
                @Override
                public void onCallback(Calendar time) {
                    if (DF.GetHours(begin, end) > 24) end.add(Calendar.DATE, -1);
                    showTimes();
                }
            });
        } else if (v == buttonSave) {
            bookingAndCorrection.saveCorrection(this, begin, end, textComment.getText().toString());
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
