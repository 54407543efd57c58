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

import java.util.Calendar;

/**
 * Picks the week of a schedule; argument "timestamp" (database datetime). On OK the hosting
 * activity gets the schedule at "week" granularity.
 */
public class TaskScheduleWeekDialog extends DialogFragment {

    // Used to pass events to listener. Activity needs to implement this interface.
    public interface ScheduleDialogListener {
        void onSchedSubDialogPositiveClick(Schedule schedule);
    }

    Schedule schedule;
    NumberPicker picker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        schedule = new Schedule(getArguments().getString("timestamp"), Schedule.G_WEEK);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_task_sched_week, null);
        picker = (NumberPicker) view.findViewById(R.id.numberPicker_week);
        picker.setMinValue(1);
        picker.setMaxValue(schedule.getDatetime().getActualMaximum(Calendar.WEEK_OF_YEAR));
        picker.setValue(schedule.getWeekOfYear());
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.week);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                schedule.setWeekOfYear(picker.getValue());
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
