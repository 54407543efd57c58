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

import java.text.DateFormatSymbols;
import java.util.Arrays;

/**
 * Picks the month of a schedule; argument "timestamp" (database datetime). On OK the hosting
 * activity gets the schedule at "month" granularity.
 */
public class TaskScheduleMonthDialog extends DialogFragment {

    // Used to pass events to listener. Activity needs to implement this interface.
    public interface ScheduleDialogListener {
        void onSchedSubDialogPositiveClick(Schedule schedule);
    }

    Schedule schedule;
    NumberPicker picker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        schedule = new Schedule(getArguments().getString("timestamp"), Schedule.G_MONTH);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_task_sched_month, null);
        picker = (NumberPicker) view.findViewById(R.id.numberPicker_month);
        picker.setMinValue(0);
        picker.setMaxValue(11);
        picker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols(Schedule.LOCALE).getMonths(), 12));
        picker.setValue(schedule.getMonth());
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.month);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Day 1 first, so a day the new month lacks (e.g. the 31st) can't roll into the next.
                schedule.setDayOfMonth(1);
                schedule.setMonth(picker.getValue());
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
