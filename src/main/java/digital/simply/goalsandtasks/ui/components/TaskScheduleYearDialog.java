package digital.simply.goalsandtasks.ui.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Schedule;

/**
 * Picks the year of a schedule; argument "timestamp" (database datetime). On OK the hosting
 * activity gets the schedule at "year" granularity.
 */
public class TaskScheduleYearDialog extends DialogFragment {

    // Used to pass events to listener. Activity needs to implement this interface.
    public interface ScheduleDialogListener {
        void onSchedSubDialogPositiveClick(Schedule schedule);
    }

    Schedule schedule;
    NumberPicker picker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        schedule = new Schedule(getArguments().getString("timestamp"), Schedule.G_YEAR);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_task_sched_year, null);
        picker = (NumberPicker) view.findViewById(R.id.numberPicker_year);
        picker.setMinValue(Schedule.MIN_YEAR);
        picker.setMaxValue(Schedule.getThisYear() + 20);
        picker.setValue(schedule.getYear());
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.year);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                schedule.setYear(picker.getValue());
                ((ScheduleDialogListener) getActivity()).onSchedSubDialogPositiveClick(schedule);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
        return builder.create();
    }
}
