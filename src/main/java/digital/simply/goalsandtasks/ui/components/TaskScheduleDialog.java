package digital.simply.goalsandtasks.ui.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Schedule;

/**
 * Dialog for scheduling the checked tasks at any level from a time to a year. Each level has a
 * switch (on: the schedule is at least that precise) and a text that opens that level's picker.
 * The layout's android:onClick handlers (scheduleTimeClickHandler ... and onTimeToggle ...) live
 * in the hosting activity, which passes them to ScheduleDialogHandler along with this dialog.
 * Arguments: "granularity", "timestamp" (database datetime), "checkedIDs", "callingActivity".
 */
public class TaskScheduleDialog extends DialogFragment {
    static final String TAG = "TaskScheduleDialog";

    // Used to pass events to listener. Activity needs to implement this interface.
    public interface ScheduleDialogListener {
        void onSchedDialogPositiveClick(Schedule schedule, long[] checkedIds, String fragmentAction);
        void onSchedDialogNegativeClick();
    }

    public Schedule schedule;
    public Switch yearSwitch;
    Switch timeSwitch, daySwitch, weekSwitch, monthSwitch;
    TextView timeText, dayText, weekText, monthText, yearText;
    long[] checkedIDs;
    String callingActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Unlike the sub dialogs, this dialog takes its granularity from the arguments instead of
        // fixing it.
        schedule = new Schedule(args.getString("timestamp"), args.getString("granularity"));
        checkedIDs = args.getLongArray("checkedIDs");
        callingActivity = args.getString("callingActivity");

        // Inflated with the activity, so the layout's onClick handlers are looked up on it.
        final Activity activity = getActivity();
        // No parent is given; the AlertDialog supplies the container when the view is set on the
        // builder.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_task_schedule, null);
        timeSwitch = (Switch) view.findViewById(R.id.switch_time);
        daySwitch = (Switch) view.findViewById(R.id.switch_day);
        weekSwitch = (Switch) view.findViewById(R.id.switch_week);
        monthSwitch = (Switch) view.findViewById(R.id.switch_month);
        yearSwitch = (Switch) view.findViewById(R.id.switch_year);
        timeText = (TextView) view.findViewById(R.id.text_timespinner);
        dayText = (TextView) view.findViewById(R.id.text_dayspinner);
        weekText = (TextView) view.findViewById(R.id.text_weekspinner);
        monthText = (TextView) view.findViewById(R.id.text_monthspinner);
        yearText = (TextView) view.findViewById(R.id.text_yearspinner);
        // This runs only after every switch and text is found, because it sets all of them.
        setupSwitches();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.schedule_dialog_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((ScheduleDialogListener) getActivity()).onSchedDialogPositiveClick(schedule,
                        checkedIDs, callingActivity);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((ScheduleDialogListener) getActivity()).onSchedDialogNegativeClick();
            }
        });
        return builder.create();
    }

    /**
     * Each text shows its part of the schedule, or "any ..." where the schedule is less precise.
     */
    public void setupSpinnerText() {
        Activity activity = getActivity();
        timeText.setText(schedule.toTimeString(false, activity));
        dayText.setText(schedule.toDayString(false, activity));
        weekText.setText(schedule.toWeekString(false, activity));
        monthText.setText(schedule.toMonthString(false));
        yearText.setText(schedule.toYearString());
    }

    /**
     * A switch is on for the schedule's level and every level above it; year is always on.
     */
    public void setupSwitches() {
        String g = schedule.getGranularity();
        // Each flag implies the levels above it. G_DAY turns day, week and month on and time off;
        // G_YEAR leaves only year on.
        boolean time = g.equals(Schedule.G_TIME);
        boolean day = time || g.equals(Schedule.G_DAY);
        boolean week = day || g.equals(Schedule.G_WEEK);
        boolean month = week || g.equals(Schedule.G_MONTH);
        timeSwitch.setChecked(time);
        daySwitch.setChecked(day);
        weekSwitch.setChecked(week);
        monthSwitch.setChecked(month);
        yearSwitch.setChecked(true);
        // The texts are refreshed together with the switches, so both show the same precision.
        setupSpinnerText();
    }
}
