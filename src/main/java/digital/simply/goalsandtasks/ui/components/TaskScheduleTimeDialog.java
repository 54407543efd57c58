package digital.simply.goalsandtasks.ui.components;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import digital.simply.goalsandtasks.model.Schedule;

/**
 * Picks the time of a schedule; argument "timestamp" (database datetime). On OK the hosting
 * activity gets the schedule at "time" granularity.
 */
public class TaskScheduleTimeDialog extends TaskScheduleSubDialog implements TimePickerDialog.OnTimeSetListener {

    // Used to pass events to listener. Activity needs to implement this interface.
    public interface ScheduleDialogListener extends SubDialogListener {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This must run before the picker is built, because the initial hour and minute come from
        // the schedule.
        readSchedule(Schedule.G_TIME);
        // Only the display follows the device's 12 or 24-hour setting; the hour is always 0..23.
        return new TimePickerDialog(getActivity(), this, schedule.getHourOfDay(), schedule.getMinute(),
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Both fields are set before sending, so the activity gets the whole picked time.
        schedule.setHourOfDay(hourOfDay);
        schedule.setMinute(minute);
        sendScheduleToActivity();
    }
}
