package at.selteria.icm5.dialogs;

import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog; callers get the chosen date through OnCallback (see Interface.OpenDatepicker).
 */
public class DatePickerFragment extends DialogFragment {

    public interface OnCallback {
        void onCallback(Calendar date);
    }
}
