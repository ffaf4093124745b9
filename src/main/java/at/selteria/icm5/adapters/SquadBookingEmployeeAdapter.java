/*
 * Shows a list of employees, each row with a name, a line of squads or teams and a checkbox that
 * starts from the item's checked flag. getView builds every row from the list passed to the
 * constructor. When the adapter is editable, a checkbox change hands the row's item to the
 * IOnActionListener. The adapter does not itself change the item's checked flag. When it is not
 * editable, the checkbox only shows the state and cannot be toggled.
 */
package at.selteria.icm5.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.data.DispoEmployeeData;

import java.util.List;

/**
 * Liste der Mitarbeiter mit Auswahl-Checkbox
 *
 * @extend ArrayAdapter<DispoEmployeeData>
 */
public class SquadBookingEmployeeAdapter extends ArrayAdapter<DispoEmployeeData> {
    private final Context context;
    private final List<DispoEmployeeData> employeeDataList;
    /**
     * May be null, in which case checkbox changes are ignored.
     */
    private IOnActionListener onActionListener;
    /**
     * Read once per row in getView; it decides whether a listener is attached at all.
     */
    private boolean editable = true;

    public SquadBookingEmployeeAdapter(Context context, List<DispoEmployeeData> objects, boolean editable, IOnActionListener iOnActionListener) {
        super(context, R.layout.listitem_squadbookingemployee, objects);
        this.context = context;
        this.employeeDataList = objects;
        onActionListener = iOnActionListener;
        this.editable = editable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call instead of reusing convertView, so no listener or
        // tag from an earlier row stays on the checkbox.
        View rowView = inflater.inflate(R.layout.listitem_squadbookingemployee, parent, false);
        TextView textUserName = (TextView) rowView.findViewById(R.id.textUserName);
        TextView textSquadsOrTeams = (TextView) rowView.findViewById(R.id.textSquadsOrTeams);
        CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.checkbox);
        DispoEmployeeData data = employeeDataList.get(position);
        textUserName.setText(data.getUsername());
        textSquadsOrTeams.setText(data.getAdditionalForCatalog());
        // The checked state is set before the listener is attached below, so filling the row does
        // not fire a callback.
        checkbox.setChecked(data.getChecked());

        if (editable) {
            // The item travels on the checkbox tag, and the listener reads it back from the button
            // it gets, not from the outer variable.
            checkbox.setTag(data);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DispoEmployeeData data = (DispoEmployeeData) buttonView.getTag();
                    // Only the item is passed on; the new isChecked value is not, so the receiver
                    // has to work out the new state itself.
                    if (onActionListener != null)
                        onActionListener.onItemClick(data);

                }
            });
        } else {
            // Turning off click and focus keeps the row read-only while the checkbox still shows
            // the stored state.
            checkbox.setClickable(false);
            checkbox.setFocusable(false);
        }
        return rowView;
    }

    //=====================================================================================
    // Classes/Interfaces
    //=====================================================================================
    public interface IOnActionListener {
        void onItemClick(DispoEmployeeData item);
    }
}
