// Stand-in of flavienlaurent's datetimepicker RadialPickerLayout: here simply Android's own
// TimePicker, the view TimePickerDialog shows and hands to the listener.
package com.sleepbot.datetimepicker.time;

import android.content.Context;
import android.widget.TimePicker;

public class RadialPickerLayout extends TimePicker {
    public RadialPickerLayout(Context context) {
        super(context);
    }
}
