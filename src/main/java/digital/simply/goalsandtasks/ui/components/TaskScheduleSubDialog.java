package digital.simply.goalsandtasks.ui.components;

import android.app.DialogFragment;

import digital.simply.goalsandtasks.model.Schedule;

/**
 * Base of the dialogs that pick one part of a schedule (time, day, week, month, year); argument
 * "timestamp" (database datetime). On OK the hosting activity gets the schedule at the dialog's
 * granularity, through the ScheduleDialogListener of the dialog's class.
 */
public abstract class TaskScheduleSubDialog extends DialogFragment {

    // Used to pass events to listener. Each subclass's ScheduleDialogListener extends this one.
    public interface SubDialogListener {
        void onSchedSubDialogPositiveClick(Schedule schedule);
    }

    Schedule schedule;

    /**
     * This replaces the schedule with a new one built from the "timestamp" argument at the given
     * granularity. It must run before the schedule is used.
     */
    void readSchedule(String granularity) {
        schedule = new Schedule(getArguments().getString("timestamp"), granularity);
    }

    /**
     * The hosting activity must implement the subclass's ScheduleDialogListener, which extends
     * SubDialogListener, or this cast throws.
     */
    void sendScheduleToActivity() {
        ((SubDialogListener) getActivity()).onSchedSubDialogPositiveClick(schedule);
    }
}
