package digital.simply.goalsandtasks.ui.components;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import digital.simply.goalsandtasks.model.Schedule;

/**
 * Picks the day of a schedule; argument "timestamp" (database datetime). On OK the hosting
 * activity gets the schedule at "day" granularity.
 */
public class TaskScheduleDayDialog extends TaskScheduleSubDialog implements DatePickerDialog.OnDateSetListener {

    // Used to pass events to listener. Activity needs to implement this interface.
    public interface ScheduleDialogListener extends SubDialogListener {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This must run before the picker is built, because the picker's initial date comes from
        // the schedule.
        readSchedule(Schedule.G_DAY);
        // DatePickerDialog counts months from 0, the same numbering the month dialog's 0..11
        // picker writes into the schedule.
        return new DatePickerDialog(getActivity(), this, schedule.getYear(), schedule.getMonth(),
                schedule.getDayOfMonth());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // All three fields are set before sending, so the activity gets the whole picked date.
        schedule.setYear(year);
        schedule.setMonth(month);
        schedule.setDayOfMonth(dayOfMonth);
        sendScheduleToActivity();
    }
}
