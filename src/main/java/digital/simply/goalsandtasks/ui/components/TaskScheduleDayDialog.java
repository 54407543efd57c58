package digital.simply.goalsandtasks.ui.components;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import digital.simply.goalsandtasks.model.Schedule;

/**
 * Picks the day of a schedule; argument "timestamp" (database datetime). On OK the hosting
 * activity gets the schedule at "day" granularity.
 */
public class TaskScheduleDayDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    // Used to pass events to listener. Activity needs to implement this interface.
    public interface ScheduleDialogListener {
        void onSchedSubDialogPositiveClick(Schedule schedule);
    }

    Schedule schedule;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        schedule = new Schedule(getArguments().getString("timestamp"), Schedule.G_DAY);
        return new DatePickerDialog(getActivity(), this, schedule.getYear(), schedule.getMonth(),
                schedule.getDayOfMonth());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        schedule.setYear(year);
        schedule.setMonth(month);
        schedule.setDayOfMonth(dayOfMonth);
        ((ScheduleDialogListener) getActivity()).onSchedSubDialogPositiveClick(schedule);
    }
}
