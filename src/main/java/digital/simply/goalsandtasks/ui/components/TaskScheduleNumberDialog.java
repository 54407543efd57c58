/*
 * Builds the shared OK/Cancel dialog for the subclasses that pick one number. The schedule is read
 * first, because setUpPicker sets the picker's range and value from it. OK copies the picked value
 * back with applyPickerValue, then sends the schedule to the activity.
 */
package digital.simply.goalsandtasks.ui.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import digital.simply.goalsandtasks.R;

/**
 * Base of the schedule dialogs that pick one number (week, month, year) with a NumberPicker.
 */
public abstract class TaskScheduleNumberDialog extends TaskScheduleSubDialog {

    /**
     * Set in createPickerDialog just before setUpPicker runs; both subclass hooks read it and
     * depend on that order.
     */
    NumberPicker picker;

    /** Sets the picker's range and value from the schedule. */
    abstract void setUpPicker();

    /** Puts the picked value into the schedule. */
    abstract void applyPickerValue();

    Dialog createPickerDialog(String granularity, int layoutId, int pickerId, int titleId) {
        readSchedule(granularity);

        View view = LayoutInflater.from(getActivity()).inflate(layoutId, null);
        picker = (NumberPicker) view.findViewById(pickerId);
        setUpPicker();
        // Keeps the wheel from jumping between its min and max ends, so scrolling past the top
        // doesn't land on the lowest value.
        picker.setWrapSelectorWheel(false);
        // Stops the picker's text field from taking focus, so the number is changed by scrolling
        // rather than by typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                applyPickerValue();
                sendScheduleToActivity();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Unlike OK, this sends nothing to the activity; the schedule is simply dropped.
                dismiss();
            }
        });
        return builder.create();
    }
}
