package digital.simply.goalsandtasks.ui.components;

import android.app.Dialog;
import android.os.Bundle;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Schedule;

/**
 * Picks the year of a schedule; argument "timestamp" (database datetime). On OK the hosting
 * activity gets the schedule at "year" granularity.
 */
public class TaskScheduleYearDialog extends TaskScheduleNumberDialog {

    // Used to pass events to listener. Activity needs to implement this interface.
    public interface ScheduleDialogListener extends SubDialogListener {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createPickerDialog(Schedule.G_YEAR, R.layout.dialog_task_sched_year, R.id.numberPicker_year,
                R.string.year);
    }

    @Override
    void setUpPicker() {
        // The range runs from Schedule.MIN_YEAR to 20 years past the current year, so the upper
        // bound moves with the clock.
        picker.setMinValue(Schedule.MIN_YEAR);
        picker.setMaxValue(Schedule.getThisYear() + 20);
        picker.setValue(schedule.getYear());
    }

    @Override
    void applyPickerValue() {
        // Only the year changes; the rest of the schedule's date stays as read.
        schedule.setYear(picker.getValue());
    }
}
