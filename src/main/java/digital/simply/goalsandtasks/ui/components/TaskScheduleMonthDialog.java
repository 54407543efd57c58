package digital.simply.goalsandtasks.ui.components;

import android.app.Dialog;
import android.os.Bundle;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Schedule;

import java.text.DateFormatSymbols;
import java.util.Arrays;

/**
 * Picks the month of a schedule; argument "timestamp" (database datetime). On OK the hosting
 * activity gets the schedule at "month" granularity.
 */
public class TaskScheduleMonthDialog extends TaskScheduleNumberDialog {

    // Used to pass events to listener. Activity needs to implement this interface.
    public interface ScheduleDialogListener extends SubDialogListener {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createPickerDialog(Schedule.G_MONTH, R.layout.dialog_task_sched_month, R.id.numberPicker_month,
                R.string.month);
    }

    @Override
    void setUpPicker() {
        // The range 0..11 is the same month numbering the schedule's getMonth and setMonth use
        // here.
        picker.setMinValue(0);
        picker.setMaxValue(11);
        // DateFormatSymbols.getMonths gives 13 entries, the last empty for Gregorian calendars.
        // The copy keeps exactly the 12 names the 0..11 range needs.
        picker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols(Schedule.LOCALE).getMonths(), 12));
        picker.setValue(schedule.getMonth());
    }

    @Override
    void applyPickerValue() {
        // Day 1 first, so a day the new month lacks (e.g. the 31st) can't roll into the next.
        schedule.setDayOfMonth(1);
        schedule.setMonth(picker.getValue());
    }
}
