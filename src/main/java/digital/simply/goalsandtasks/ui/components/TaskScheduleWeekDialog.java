package digital.simply.goalsandtasks.ui.components;

import android.app.Dialog;
import android.os.Bundle;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Schedule;

import java.util.Calendar;

/**
 * Picks the week of a schedule; argument "timestamp" (database datetime). On OK the hosting
 * activity gets the schedule at "week" granularity.
 */
public class TaskScheduleWeekDialog extends TaskScheduleNumberDialog {

    // Used to pass events to listener. Activity needs to implement this interface.
    public interface ScheduleDialogListener extends SubDialogListener {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createPickerDialog(Schedule.G_WEEK, R.layout.dialog_task_sched_week, R.id.numberPicker_week,
                R.string.week);
    }

    @Override
    void setUpPicker() {
        // Weeks of the year count from 1.
        picker.setMinValue(1);
        // The maximum is 52 or 53, depending on the schedule's year and the calendar's week rules.
        picker.setMaxValue(schedule.getDatetime().getActualMaximum(Calendar.WEEK_OF_YEAR));
        picker.setValue(schedule.getWeekOfYear());
    }

    @Override
    void applyPickerValue() {
        schedule.setWeekOfYear(picker.getValue());
    }
}
