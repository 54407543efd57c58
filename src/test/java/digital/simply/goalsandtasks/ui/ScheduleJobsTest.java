/*
 * Each test seeds a goal and its tasks through PlannerSteps, then reopens the main screen in the
 * section it needs. It then drives either the schedule dialog or the planner's drag and drop.
 * Afterwards it loads the task again by id to check the stored schedule. The schedule dialog is
 * reached by checking task list rows and picking an item of the contextual bar. Its level pickers
 * open as separate dialogs, so each pick idles the looper before it takes the latest dialog.
 */
package digital.simply.goalsandtasks.ui;

import static digital.simply.goalsandtasks.ui.PlannerSteps.shown;
import static digital.simply.goalsandtasks.ui.PlannerSteps.subSection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import java.util.Calendar;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.User;

/** Job 14: scheduling from the task list's schedule dialog and its sub-dialogs, and by drag and drop in the planner. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {
    /**
     * The tag of the planner pager page the tests start on; TODAY + 1 is the following page, where
     * a task postponed to next week shows.
     */
    private static final int TODAY = GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD;

    /**
     * Loads the task again by id instead of using the test's own object, so the assertions see the
     * schedule the UI stored.
     */
    private static Schedule schedule(Task task) {
        return Task.getTask(task.getId()).getSchedule();
    }

    /** Which of the dialog's time, day, week, month and year switches are on, e.g. "01111". */
    private static String switches(Dialog dialog) {
        // One character per switch, in the order time, day, week, month, year, with '1' when the
        // switch is checked; for example, "00011" is the month level, with only month and year on.
        StringBuilder on = new StringBuilder();
        for (int id : new int[] {R.id.switch_time, R.id.switch_day, R.id.switch_week, R.id.switch_month, R.id.switch_year}) {
            on.append(((CompoundButton) dialog.findViewById(id)).isChecked() ? '1' : '0');
        }
        return on.toString();
    }

    /** Opens a level's number picker from the schedule dialog, picks a value, confirms. */
    private static void pick(Dialog dialog, int text, int picker, int value) {
        // Clicking a level's label opens its picker; idling lets the picker show so the latest
        // dialog is the picker, and ok confirms it back into the schedule dialog.
        dialog.findViewById(text).performClick();
        AppTestSupport.idle();
        Dialog sub = ShadowDialog.getLatestDialog();
        ((NumberPicker) sub.findViewById(picker)).setValue(value);
        PlannerSteps.ok(sub);
    }

    @Test
    public void taskListScheduleDialogMovesTheCheckedTasksToThePickedWeek() {
        PlannerSteps.signUpWithGoal("schedule-bulk@example.com");
        // Two tasks at different levels, day and year, are both checked, yet the dialog moves each
        // of them to the one week picked.
        Task first = PlannerSteps.task("Report", 30, new Schedule("day"), StatusGT.getAction());
        Task second = PlannerSteps.task("Call", 15, new Schedule("year"), StatusGT.getAction());
        Activity main = PlannerSteps.reopen("tasks");

        PlannerSteps.selectAndAct(main, R.id.schedule_tasks_menu_item, 0, 1);
        Dialog dialog = AppTestSupport.dialog();
        // Next year, then March, then its week 20: each picker sets its level.
        int nextYear = new Schedule("year").getYear() + 1;
        // Picking a year alone leaves only the year switch on.
        pick(dialog, R.id.text_yearspinner, R.id.numberPicker_year, nextYear);
        assertEquals("00001", switches(dialog));
        // Calendar.MARCH is 2, zero-based, and the month picker takes the same value; the label
        // then shows the month's name for Schedule.LOCALE.
        pick(dialog, R.id.text_monthspinner, R.id.numberPicker_month, Calendar.MARCH);
        assertEquals("00011", switches(dialog));
        assertEquals(new java.text.DateFormatSymbols(Schedule.LOCALE).getMonths()[Calendar.MARCH],
                ((TextView) dialog.findViewById(R.id.text_monthspinner)).getText().toString());
        // Week 20 adds the week level, so both tasks end at week granularity, with week 20 and
        // next year.
        pick(dialog, R.id.text_weekspinner, R.id.numberPicker_week, 20);
        assertEquals("00111", switches(dialog));
        PlannerSteps.ok(dialog);

        for (Task task : new Task[] {first, second}) {
            assertEquals("week", schedule(task).getGranularity());
            assertEquals(20, schedule(task).getWeekOfYear());
            assertEquals(nextYear, schedule(task).getYear());
        }
        // The cloud copy of the second task holds the granularity and the datetime in the form
        // that Schedule.convertToDbDatetime gives.
        Map<?, ?> stored = (Map<?, ?>) AppTestSupport.read(CloudSyncManager.getUsersTasksRef(User.getCurrentUserKey(main))
                .child(second.getFirebaseKey())).getValue();
        assertEquals("week", stored.get("schedGranularity"));
        assertEquals(Schedule.convertToDbDatetime(schedule(second)), stored.get("schedDatetime"));
        assertEquals(main.getString(R.string.sched_task_confirmation), ShadowToast.getTextOfLatestToast());
        // After saving, the main screen is started again on the task list, as the section extra of
        // the next started intent shows.
        assertEquals("tasks", AppTestSupport.nextStarted().getStringExtra(MainActivity.TOP_LEVEL_ACTION));
    }

    @Test
    public void dialogSwitchesStepThroughTheGranularitiesAndSubDialogsSetTheirOwn() {
        PlannerSteps.signUpWithGoal("schedule-switches@example.com");
        // A task at the time level, 9:00, so all five switches start on.
        Schedule nine = new Schedule("time");
        nine.setHourOfDay(9);
        nine.setMinute(0);
        Task task = PlannerSteps.task("Report", 30, nine, StatusGT.getAction());
        Activity main = PlannerSteps.reopen("tasks");
        PlannerSteps.selectAndAct(main, R.id.schedule_tasks_menu_item, 0);
        Dialog dialog = AppTestSupport.dialog();

        // One task: the dialog starts at its schedule; off widens a level, on narrows to it; year can't be turned off.
        assertEquals("11111", switches(dialog));
        dialog.findViewById(R.id.switch_time).performClick();
        assertEquals("01111", switches(dialog));
        dialog.findViewById(R.id.switch_day).performClick();
        dialog.findViewById(R.id.switch_week).performClick();
        dialog.findViewById(R.id.switch_month).performClick();
        assertEquals("00001", switches(dialog));
        // Year is the widest level, so this click leaves the switch on and shows a toast instead.
        dialog.findViewById(R.id.switch_year).performClick();
        assertEquals("00001", switches(dialog));
        assertEquals(main.getString(R.string.toast_year_min_granularity), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.switch_month).performClick();
        assertEquals("00011", switches(dialog));

        // The day picker sets a date and the day level; the time picker then a time on it.
        dialog.findViewById(R.id.text_dayspinner).performClick();
        AppTestSupport.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Next year's 14 March; confirming it sets the day level, so the day, week, month and year
        // switches are on ("01111").
        date.updateDate(nine.getYear() + 1, Calendar.MARCH, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("01111", switches(dialog));
        dialog.findViewById(R.id.text_timespinner).performClick();
        AppTestSupport.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting 16:45 brings back the time level; only "45" is checked in the label, which holds
        // whether the hour is shown in 12-hour or 24-hour form.
        time.updateTime(16, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("11111", switches(dialog));
        assertTrue(((TextView) dialog.findViewById(R.id.text_timespinner)).getText().toString().contains("45"));
        PlannerSteps.ok(dialog);

        // The saved schedule combines both sub-dialogs: time granularity with the picked date and
        // time.
        Schedule stored = schedule(task);
        assertEquals("time", stored.getGranularity());
        assertEquals(nine.getYear() + 1, stored.getYear());
        assertEquals(Calendar.MARCH, stored.getMonth());
        assertEquals(14, stored.getDayOfMonth());
        assertEquals(16, stored.getHourOfDay());
        assertEquals(45, stored.getMinute());
    }

    @Test
    public void plannerDragAndDropReschedulesToADayAndPostponesToNextWeek() {
        PlannerSteps.signUpWithGoal("schedule-drag@example.com");
        // A 60-minute task scheduled only to the current week, so it starts in the Unscheduled box
        // of today's page.
        Task task = PlannerSteps.task("Plan week", 60, new Schedule("week"), StatusGT.getPriority());
        Activity main = PlannerSteps.reopen("planner");
        ViewGroup unscheduled = subSection(main, TODAY, "Unscheduled");
        // The parent of the first text_hour in the page's holder, which is the first sub-section
        // box, because findViewById searches depth-first in view order.
        ViewGroup firstDay = (ViewGroup) ((TextView) ((ViewGroup) main.findViewById(R.id.pager_sched).findViewWithTag(TODAY)
                .findViewById(R.id.schedHolder)).findViewById(R.id.text_hour)).getParent();
        // The first row under Unscheduled, which holds this task.
        ViewGroup row = (ViewGroup) ((ViewGroup) unscheduled.findViewById(R.id.holder_tasks)).getChildAt(0);

        // Onto a day of the week: the task is on that day, shown in its box, and the boxes' totals follow.
        PlannerSteps.dragAndDrop(row, firstDay);
        assertEquals("day", schedule(task).getGranularity());
        // The day box's subsection_type tag holds the Calendar day-of-week that the box stands
        // for, and the stored date must match it.
        assertEquals((int) (Integer) firstDay.getTag(R.id.subsection_type), schedule(task).getDatetime().get(Calendar.DAY_OF_WEEK));
        assertEquals("Plan week", shown(firstDay));
        assertEquals("", shown(unscheduled));
        // The totals follow the 60 minutes: "1 hr" on the day box and "0 mins" left in
        // Unscheduled.
        assertEquals("1 hr", ((TextView) firstDay.findViewById(R.id.text_total_time)).getText().toString());
        assertEquals("0 mins", ((TextView) unscheduled.findViewById(R.id.text_total_time)).getText().toString());

        // Onto "postpone": the task moves to next week, unscheduled there, and next week's page shows it.
        Schedule nextWeek = new Schedule("week");
        // The expected week is this week's schedule moved one week on by Calendar, which also
        // handles a year boundary.
        nextWeek.getDatetime().add(Calendar.WEEK_OF_YEAR, 1);
        // The same row view is dropped again, this time on the box whose header is the postpone
        // text.
        PlannerSteps.dragAndDrop(row, subSection(main, TODAY, main.getString(R.string.postpone_to_next_week)));
        assertEquals("week", schedule(task).getGranularity());
        assertEquals(nextWeek.getWeekOfYear(), schedule(task).getWeekOfYear());
        assertEquals("Plan week", shown(subSection(main, TODAY + 1, "Unscheduled")));
    }
}
