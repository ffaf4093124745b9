package at.selteria.icm5.dialogs;

import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Time picker dialog; callers get the chosen time through OnCallback (see Interface.OpenTimepicker).
 */
public class TimePickerFragment extends DialogFragment {

    public interface OnCallback {
        void onCallback(Calendar time);
    }
}
