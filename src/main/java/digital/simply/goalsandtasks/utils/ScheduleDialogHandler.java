/*
 * Static helpers for a task scheduling dialog and its picker sub-dialogs. showScheduleDialog
 * passes the dialog its schedule's granularity and database timestamp, the selected task ids and
 * the calling activity as arguments. The click handlers open a time, day, week, month or year
 * picker seeded with the dialog's current schedule. handleSchedSubDialogPositiveClick stores the
 * picked schedule back on the dialog and refreshes its display. The toggle handlers move the
 * granularity one step finer or coarser, and handleSchedDialogPositiveClickForCAB applies the
 * final schedule to every selected task.
 */
package digital.simply.goalsandtasks.utils;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.ui.components.TaskScheduleDayDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleMonthDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleTimeDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleWeekDialog;
import digital.simply.goalsandtasks.ui.components.TaskScheduleYearDialog;

public final class ScheduleDialogHandler {

    static final String TAG = "ScheduleDialogHandler";

    private ScheduleDialogHandler() {}

    public static void showScheduleDialog(TaskScheduleDialog scheduleDialog,
                                          Schedule schedule, long[] contextual_task_ids,
                                          FragmentManager fm, String callingActivity){

        Log.i(TAG,"showScheduleDialog called");

        // Everything the dialog gets travels in the arguments Bundle under these string keys, so
        // renaming a key here needs the same change wherever the dialog reads it.
        Bundle args = new Bundle();
        args.putString("granularity", schedule.getGranularity());
        args.putString("timestamp",Schedule.convertToDbDatetime(schedule));
        args.putLongArray("checkedIDs", contextual_task_ids);
        args.putString("callingActivity", callingActivity);

        scheduleDialog.setArguments(args);
        scheduleDialog.show(fm, "TaskScheduleDialog");
    }

    public static void handleSchedDialogPositiveClickForCAB(Schedule schedule, long[] contextual_task_ids, Context ctx){
        // Each task gets the same Schedule object and is saved on its own; one confirmation toast
        // follows the loop and is shown even when the array is empty.
        for (long taskId : contextual_task_ids) {
            Log.i(TAG, "trying to reschedule task: " + Long.toString(taskId));
            Task task = Task.getTask((int) taskId);
            task.setSchedule(schedule);
            task.updateInDatabase();
        }
        toastTaskRescheduled(ctx);
    }

    private static void toastTaskRescheduled(Context ctx) {
        CharSequence text = ctx.getString(R.string.sched_task_confirmation);
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(ctx, text, duration);
        toast.show();
    }

    /**
     * The dialog's schedule is replaced before setupSpinnerText and setupSwitches run, so both
     * rebuild from the newly picked value.
     */
    public static void handleSchedSubDialogPositiveClick(TaskScheduleDialog dialog, Schedule schedule){
        dialog.schedule = schedule;
        dialog.setupSpinnerText();
        dialog.setupSwitches();
    }

    /**
     * Only the timestamp is passed, taken from the parent dialog's current schedule, so each
     * picker opens on the date already chosen; str becomes the fragment tag.
     */
    private static void subDialogClickHandlerHelper(DialogFragment dialogFragment, TaskScheduleDialog dialog, FragmentManager fm, String str){
        Bundle args = new Bundle();
        args.putString("timestamp", Schedule.convertToDbDatetime(dialog.schedule));
        dialogFragment.setArguments(args);
        dialogFragment.show(fm,str);
    }

    public static void scheduleTimeClickHandler(TaskScheduleDialog dialog, FragmentManager fm, View view) {
        Log.i(TAG,"scheduleTimeClickHandler called");
        DialogFragment scheduleTimeDialog = new TaskScheduleTimeDialog();
        subDialogClickHandlerHelper(scheduleTimeDialog, dialog, fm, "TaskScheduleTimeDialog");
    }

    public static void scheduleDayClickHandler(TaskScheduleDialog dialog, FragmentManager fm, View view) {
        Log.i(TAG,"scheduleDayClickHandler called");
        DialogFragment scheduleDayDialog = new TaskScheduleDayDialog();
        subDialogClickHandlerHelper(scheduleDayDialog, dialog, fm, "TaskScheduleDayDialog");
    }

    public static void scheduleWeekClickHandler(TaskScheduleDialog dialog, FragmentManager fm, View view){
        Log.i(TAG,"scheduleWeekClickHandler called");
        DialogFragment scheduleWeekDialog = new TaskScheduleWeekDialog();
        subDialogClickHandlerHelper(scheduleWeekDialog, dialog, fm, "TaskScheduleWeekDialog");
    }

    public static void scheduleMonthClickHandler(TaskScheduleDialog dialog, FragmentManager fm, View view) {
        Log.i(TAG,"scheduleMonthClickHandler called");
        DialogFragment scheduleMonthDialog = new TaskScheduleMonthDialog();
        subDialogClickHandlerHelper(scheduleMonthDialog, dialog, fm, "TaskScheduleMonthDialog");
    }

    public static void scheduleYearClickHandler(TaskScheduleDialog dialog, FragmentManager fm, View view) {
        Log.i(TAG,"scheduleYearClickHandler called");
        DialogFragment scheduleYearDialog = new TaskScheduleYearDialog();
        subDialogClickHandlerHelper(scheduleYearDialog, dialog, fm, "TaskScheduleYearDialog");
    }


    /**
     * Each toggle switches between its own granularity and the next coarser one (time/day,
     * day/week, week/month, month/year), then reruns setupSwitches so that every switch matches
     * the new granularity.
     */
    public static void onTimeToggle(TaskScheduleDialog dialog, View view) {
        if (((android.widget.Switch) view).isChecked()) {
            dialog.schedule.setGranularity("time");
        }
        else {
            dialog.schedule.setGranularity("day");
        }
        dialog.setupSwitches();
    }


    public static void onDayToggle(TaskScheduleDialog dialog, View view) {
        if (((android.widget.Switch) view).isChecked()) {
            dialog.schedule.setGranularity("day");
        }
        else {
            dialog.schedule.setGranularity("week");
        }
        dialog.setupSwitches();
    }


    public static void onWeekToggle(TaskScheduleDialog dialog, View view) {
        if (((android.widget.Switch) view).isChecked()) {
            dialog.schedule.setGranularity("week");
        }
        else {
            dialog.schedule.setGranularity("month");
        }
        dialog.setupSwitches();
    }


    public static void onMonthToggle(TaskScheduleDialog dialog, View view) {
        if (((android.widget.Switch) view).isChecked()) {
            dialog.schedule.setGranularity("month");
        }
        else {
            dialog.schedule.setGranularity("year");
        }
        dialog.setupSwitches();
    }


    /**
     * Year is the coarsest granularity, so switching it off is refused: the switch is forced back
     * on, the granularity stays year, and a toast explains why.
     */
    public static void onYearToggle(TaskScheduleDialog dialog, View view, Context ctx) {
        toastYearNeeded(ctx);
        dialog.yearSwitch.setChecked(true);
        dialog.schedule.setGranularity("year");
        dialog.setupSwitches();
    }

    private static void toastYearNeeded(Context ctx) {
        CharSequence text = ctx.getString(R.string.toast_year_min_granularity);
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(ctx, text, duration);
        toast.show();
    }
}
