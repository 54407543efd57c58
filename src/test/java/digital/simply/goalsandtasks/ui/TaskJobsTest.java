package digital.simply.goalsandtasks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.AppTestSupport.NewYearClock;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.User;

/** Jobs 11, 12, 15, 16, 17: tasks created, edited, copied, deleted, repeated, acted on in bulk, filtered. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
    static final String RENEW_MARK = " \uD83D\uDD02";

    @Before
    public void runBackgroundWorkInline() {
        AppTestSupport.runAsyncTasksInline();
    }

    // ---- steps a user takes ----

    /** Signs up, opens Tasks in the drawer and, from the new-task screen's goal spinner, creates the goal "Health". */
    static Activity withGoal(String email) {
        Activity main = AppTestSupport.section(AppTestSupport.signUp(email), R.id.task_menu_item);
        AppTestSupport.click(main, R.id.fabNewTask);
        Activity editor = AppTestSupport.open(AppTestSupport.nextStarted());
        Spinner goals = editor.findViewById(R.id.spinner_goal);
        goals.setSelection(goals.getCount() - 1); // "create new goal"
        Activity goal = AppTestSupport.open(AppTestSupport.nextStarted());
        AppTestSupport.type(goal, R.id.new_goal_name, "Health");
        AppTestSupport.type(goal, R.id.new_goal_day, "1");
        ((GoalNewActivity) goal).onColorSelected(0xFF2E7D32);
        shadowOf(goal).clickMenuItem(R.id.action_done_button);
        return AppTestSupport.follow();
    }

    static TaskNewActivity openNew(Activity main) {
        AppTestSupport.click(main, R.id.fabNewTask);
        return (TaskNewActivity) AppTestSupport.open(AppTestSupport.nextStarted());
    }

    /** Saves the editor through its menu and follows the screens it opens. */
    static Activity save(Activity editor, int menuId) {
        shadowOf(editor).clickMenuItem(menuId);
        return AppTestSupport.follow();
    }

    static Activity newTask(Activity main, String name, int statusId) {
        TaskNewActivity editor = openNew(main);
        AppTestSupport.type(editor, R.id.new_task_name, name);
        if (statusId != 0) {
            status(editor, statusId);
        }
        return save(editor, R.id.action_save_new);
    }

    /** The status row's dialog: a status checked, then OK. */
    static void status(Activity editor, int statusId) {
        AppTestSupport.click(editor, R.id.picker_status);
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.statusTaskRadioGrp)).check(statusId);
        AppTestSupport.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Back from an editor, which saves it. */
    static void back(Activity editor) {
        editor.onBackPressed();
        AppTestSupport.idle();
    }

    static void tap(int viewId) {
        ShadowDialog.getLatestDialog().findViewById(viewId).performClick();
        AppTestSupport.idle();
    }

    /** The custom repeat dialog from the repeat row: "perWeek times every week", ended after "times" occurrences. */
    static Dialog customRepeat(Activity editor, String perWeek, String times) {
        AppTestSupport.click(editor, R.id.button_repeat);
        tap(R.id.custom);
        Dialog custom = ShadowDialog.getLatestDialog();
        ((TextView) custom.findViewById(R.id.edit_text_count)).setText(perWeek);
        if (times != null) {
            custom.findViewById(R.id.radio_times).performClick();
            ((TextView) custom.findViewById(R.id.edit_end_times)).setText(times);
        }
        custom.findViewById(R.id.button_done).performClick();
        AppTestSupport.idle();
        return custom;
    }

    /** The schedule row's dialog: a day picked in its date picker, then OK. */
    static void scheduleDay(Activity editor, int year, int month, int day) {
        AppTestSupport.click(editor, R.id.text_schedule);
        Dialog schedule = ShadowDialog.getLatestDialog();
        schedule.findViewById(R.id.text_dayspinner).performClick();
        AppTestSupport.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        PlannerSteps.ok(schedule);
    }

    /** Opens an occurrence in the editor as a planner row does: current task and goal, then TaskEditActivity. */
    static TaskEditActivity edit(int taskId) {
        GoalsAndTasksApp app = (GoalsAndTasksApp) GoalsAndTasksApp.getContext();
        Task task = Task.getTask(taskId);
        app.setCurrentTask(task);
        app.setCurrentGoal(app.getGoalFromID(task.getGoalID()));
        return (TaskEditActivity) AppTestSupport.open(new Intent(app, TaskEditActivity.class)
                .putExtra(MainActivity.TOP_LEVEL_ACTION, MainActivity.PLANNER));
    }

    /** In the editor of an occurrence: the repeat row, then "this and future" or "all"; the quick choices are closed. */
    static void scope(Activity editor, int scopeId) {
        AppTestSupport.click(editor, R.id.button_repeat);
        tap(scopeId);
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** The list's filter menu: the filter screen it opens. */
    static TaskFilterActivity filter(Activity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.filter_tasks_menu_item, 0);
        return (TaskFilterActivity) AppTestSupport.open(AppTestSupport.nextStarted());
    }

    /** Taps the rows of a group of the filter screen (0 status, 1 goal, 2 duration, 3 schedule) with the given labels. */
    static void tapRows(TaskFilterActivity filter, int group, String... labels) {
        ExpandableListView groups = filter.findViewById(R.id.lvExpFilter);
        groups.expandGroup(group);
        for (int i = 0; i < groups.getExpandableListAdapter().getChildrenCount(group); i++) {
            View row = groups.getExpandableListAdapter().getChildView(group, i, false, null, groups);
            if (Arrays.asList(labels).contains(((TextView) row.findViewById(R.id.lblListItem)).getText().toString())) {
                groups.performItemClick(row, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, i)), 0);
            }
        }
    }

    // ---- what the app holds ----

    /** Ids of all tasks, in schedule order. */
    static List<Integer> ids() {
        TreeMap<String, Integer> byDate = new TreeMap<>();
        Cursor c = Task.getAllTasks();
        while (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndexOrThrow("_id"));
            byDate.put(c.getString(c.getColumnIndexOrThrow("task_sched_datetime")) + (1000000 + id), id);
        }
        c.close();
        return new ArrayList<>(byDate.values());
    }

    static List<String> names() {
        List<String> names = new ArrayList<>();
        for (int id : ids()) {
            names.add(Task.getTask(id).getName());
        }
        return names;
    }

    /** The days of the named task's occurrences, in order, e.g. "2027-01-31". */
    static List<String> days(String name) {
        List<String> days = new ArrayList<>();
        for (int id : ids()) {
            Task task = Task.getTask(id);
            if (task.getName().startsWith(name)) {
                days.add(Schedule.convertToDbDatetime(task.getSchedule()).substring(0, 10));
            }
        }
        return days;
    }

    static List<String> shown(Activity main) {
        ListView list = main.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(Task.getTask((int) list.getAdapter().getItemId(i)).getName());
        }
        return names;
    }

    static List<String> sorted(List<String> names) {
        java.util.Collections.sort(names);
        return names;
    }

    static DataSnapshot node(String path) {
        return AppTestSupport.read(CloudSyncManager.getUsersTasksRef(User.getCurrentUserKey(GoalsAndTasksApp.getContext())).child(path));
    }

    // ---- the jobs ----

    /** Job 11: a task with a name, the new goal, notes and a status; a task without a name is refused. */
    @Test
    public void createsATaskFromTheTaskList() {
        Activity main = withGoal("tasks-create@example.com");
        TaskNewActivity editor = openNew(main);
        shadowOf(editor).clickMenuItem(R.id.action_save_new);
        assertEquals(editor.getString(R.string.new_task_needs_name_notification), ShadowToast.getTextOfLatestToast());
        assertNull(AppTestSupport.nextStarted());

        AppTestSupport.type(editor, R.id.new_task_name, "Run");
        AppTestSupport.type(editor, R.id.notes_edit, "5k");
        status(editor, 1); // priority
        main = save(editor, R.id.action_save_new);

        Task task = Task.getTask(ids().get(0));
        assertEquals(Arrays.asList("Run"), shown(main));
        assertEquals("Health", ((GoalsAndTasksApp) main.getApplication()).getGoalFromID(task.getGoalID()).getName());
        assertEquals(20, task.getDuration()); // the default duration setting
        assertEquals("week", task.getSchedule().getGranularity()); // the default schedule setting
        DataSnapshot stored = node(task.getFirebaseKey());
        assertEquals("Run", stored.child("name").getValue());
        assertEquals("5k", stored.child("notes").getValue());
        assertEquals(1L, ((Number) stored.child("statusID").getValue()).longValue());
    }

    /** Job 12: a row of the list opens the editor; back saves the change; copy and delete from its menu. */
    @Test
    public void editsCopiesAndDeletesATask() {
        Activity main = newTask(withGoal("tasks-edit@example.com"), "Read", 0);
        ListView list = main.findViewById(R.id.list);
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        TaskEditActivity editor = (TaskEditActivity) AppTestSupport.open(AppTestSupport.nextStarted());
        AppTestSupport.type(editor, R.id.new_task_name, "Read a book");
        back(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("Read a book"), names());
        assertEquals("Read a book", node(Task.getTask(ids().get(0)).getFirebaseKey()).child("name").getValue());

        shadowOf(edit(ids().get(0))).clickMenuItem(R.id.copy_task_menu_item);
        AppTestSupport.idle();
        assertEquals(Arrays.asList("Read a book", "Read a book"), names());

        int deleted = ids().get(1);
        String key = Task.getTask(deleted).getFirebaseKey();
        shadowOf(edit(deleted)).clickMenuItem(R.id.delete_task_menu_item);
        assertNotEquals(main.getString(R.string.delete_task_confirmation), String.valueOf(shadowOf(AppTestSupport.dialog()).getTitle()));
        AppTestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ids().size());
        assertEquals(MainActivity.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());
        assertEquals(5L, ((Number) node(key).child("statusID").getValue()).longValue()); // marked deleted
    }

    /** Job 12 on Saturday 7 March 2026, week 10: a task of week 10 of 2027, edited, stays on its day. */
    @Test
    @Config(shadows = NewYearClock.class, instrumentedPackages = "digital.simply.goalsandtasks.model")
    public void editingATaskOfThisWeekNumberNextYearKeepsItsDay() {
        NewYearClock.at(2026, Calendar.MARCH, 7, 10);
        AppTestSupport.signUp("tasks-next-year@example.com");
        Task task = AppTestSupport.addTask(AppTestSupport.addGoal("Health", 5), "Read", 30,
                new Schedule(2027, Calendar.MARCH, 3, 10, 0, "week"), "Action");
        TaskEditActivity editor = edit(task.getId());
        AppTestSupport.type(editor, R.id.new_task_name, "Read a book");
        back(editor);
        assertEquals("2027-03-03", Schedule.convertToDbDatetime(Task.getTask(task.getId()).getSchedule()).substring(0, 10));
    }

    /**
     * Job 12's rules for an occurrence of a repeating task: a plain edit changes only it; "this and future" changes it and the
     * later ones; "all" changes every one; the last keeps the repeat mark. Delete follows the chosen scope.
     */
    @Test
    public void repeatingEditsAndDeletesFollowTheChosenScope() {
        Activity main = withGoal("tasks-scope@example.com");
        TaskNewActivity editor = openNew(main);
        AppTestSupport.type(editor, R.id.new_task_name, "Swim");
        customRepeat(editor, "1", "5");
        save(editor, R.id.action_save_new);
        assertEquals(Arrays.asList("Swim", "Swim", "Swim", "Swim", "Swim" + RENEW_MARK), names());
        List<Integer> ids = ids();

        TaskEditActivity occurrence = edit(ids.get(1));
        AppTestSupport.type(occurrence, R.id.new_task_name, "Solo");
        back(occurrence);
        assertEquals(Arrays.asList("Swim", "Solo", "Swim", "Swim", "Swim" + RENEW_MARK), names());

        occurrence = edit(ids.get(2));
        scope(occurrence, R.id.future);
        AppTestSupport.type(occurrence, R.id.new_task_name, "Pool");
        back(occurrence);
        assertEquals(Arrays.asList("Swim", "Solo", "Pool", "Pool", "Pool" + RENEW_MARK), names());

        occurrence = edit(ids.get(0));
        scope(occurrence, R.id.all);
        AppTestSupport.type(occurrence, R.id.new_task_name, "Gym");
        AppTestSupport.type(occurrence, R.id.notes_edit, "Lanes"); // a second field: both stay changed
        back(occurrence);
        assertEquals(Arrays.asList("Gym", "Gym", "Gym", "Gym", "Gym" + RENEW_MARK), names());
        assertEquals("Lanes", Task.getTask(ids.get(1)).getNotes());

        occurrence = edit(ids.get(3));
        scope(occurrence, R.id.future);
        shadowOf(occurrence).clickMenuItem(R.id.delete_task_menu_item);
        AppTestSupport.press(DialogInterface.BUTTON_NEGATIVE); // "this and future"
        assertEquals(ids.subList(0, 3), ids());

        occurrence = edit(ids.get(1));
        scope(occurrence, R.id.all);
        shadowOf(occurrence).clickMenuItem(R.id.delete_task_menu_item);
        AppTestSupport.press(DialogInterface.BUTTON_POSITIVE); // "all"
        assertEquals(0, ids().size());
    }

    /**
     * Job 12's rule when the repeat itself changes: "all" makes the sequence anew from this occurrence under the new repeat;
     * "this and future" with no repeat ends the sequence before this occurrence, which stays as a single task.
     */
    @Test
    public void changingTheRepeatStartsANewSequence() {
        TaskNewActivity editor = openNew(withGoal("tasks-rerepeat@example.com"));
        AppTestSupport.type(editor, R.id.new_task_name, "Swim");
        customRepeat(editor, "1", "4");
        save(editor, R.id.action_save_new);
        int before = Task.getTask(ids().get(0)).getRepeatingTaskID();

        TaskEditActivity occurrence = edit(ids().get(1));
        AppTestSupport.click(occurrence, R.id.button_repeat);
        tap(R.id.all);
        tap(R.id.custom);
        Dialog custom = ShadowDialog.getLatestDialog();
        ((TextView) custom.findViewById(R.id.edit_type)).setText("2"); // every 2 weeks
        custom.findViewById(R.id.button_done).performClick();
        String everyTwoWeeks = ((TextView) occurrence.findViewById(R.id.text_repeating)).getText().toString();
        back(occurrence);
        List<Integer> ids = ids();
        assertEquals(4, ids.size());
        assertTrue(Task.getTask(ids.get(0)).getRepeatingTaskID() != before);
        occurrence = edit(ids.get(1));
        assertEquals(everyTwoWeeks, ((TextView) occurrence.findViewById(R.id.text_repeating)).getText().toString());

        AppTestSupport.click(occurrence, R.id.button_repeat);
        tap(R.id.future);
        tap(R.id.no_repeat);
        back(occurrence);
        ids = ids();
        assertEquals(2, ids.size());
        assertEquals(0, Task.getTask(ids.get(1)).getRepeatingTaskID());
        assertTrue(Task.getTask(ids.get(0)).getRepeatingTaskID() != 0);
    }

    /** Job 12: the last occurrence of a finished sequence is renewed into a new sequence; the old last one goes. */
    @Test
    public void renewsAFinishedSequence() {
        TaskNewActivity editor = openNew(withGoal("tasks-renew@example.com"));
        AppTestSupport.type(editor, R.id.new_task_name, "Plan");
        customRepeat(editor, "1", "2");
        save(editor, R.id.action_save_new);
        int last = ids().get(1);
        Task old = Task.getTask(last);

        TaskEditActivity occurrence = edit(last);
        assertEquals(View.VISIBLE, occurrence.findViewById(R.id.button_renew_sequence).getVisibility());
        AppTestSupport.click(occurrence, R.id.button_renew_sequence);
        TaskNewActivity renew = (TaskNewActivity) AppTestSupport.open(AppTestSupport.nextStarted());
        assertEquals("Plan", ((TextView) renew.findViewById(R.id.new_task_name)).getText().toString());
        save(renew, R.id.action_save_new);

        // the renewed sequence starts at the old last occurrence, under a new repeat, as often as the old one ran
        List<Integer> ids = ids();
        assertTrue(!ids.contains(last));
        assertEquals(Arrays.asList("Plan", "Plan", "Plan" + RENEW_MARK), names());
        Task first = Task.getTask(ids.get(1));
        assertEquals(old.getSchedule().toFormatedString(renew), first.getSchedule().toFormatedString(renew));
        assertTrue(first.getRepeatingTaskID() != old.getRepeatingTaskID());
    }

    /**
     * Job 15: quick choices that don't fit the task's schedule are refused; the custom repeat refuses 500 tasks or more and
     * makes the sequence it describes; the last occurrence gets the mark and the note. After the free week the custom repeat
     * is premium: its Done only closes, and the upgrade button opens the purchase screen.
     */
    @Test
    public void repeatsAndTheCustomRepeatIsPremium() {
        Activity main = withGoal("tasks-repeat@example.com");
        TaskNewActivity editor = openNew(main);
        TextView repeat = editor.findViewById(R.id.text_repeating);
        AppTestSupport.click(editor, R.id.button_repeat);
        tap(R.id.daily); // a task scheduled for a week
        assertTrue(ShadowToast.getTextOfLatestToast().contains("every day"));
        tap(R.id.weekly);
        assertEquals(editor.getString(R.string.every_week), repeat.getText().toString());

        Dialog custom = customRepeat(editor, "20", null); // 20 a week until the default end, half a year
        assertEquals(editor.getString(R.string.notice_this_will_create_too_many_tasks), ShadowToast.getTextOfLatestToast());
        assertTrue(custom.isShowing());
        custom.dismiss();
        customRepeat(editor, "2", "4"); // twice a week, 4 tasks
        AppTestSupport.type(editor, R.id.new_task_name, "Swim");
        String twiceAWeek = repeat.getText().toString();
        main = save(editor, R.id.action_save_new);
        assertEquals(Arrays.asList("Swim", "Swim", "Swim", "Swim" + RENEW_MARK), names());
        assertTrue(Task.getTask(ids().get(3)).getNotes().startsWith(editor.getString(R.string.last_repeating_task_note)));
        ListView list = main.findViewById(R.id.list); // the list shows the sequence once, with its repeat
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(twiceAWeek, ((TextView) row.findViewById(R.id.text_task_schedule)).getText().toString());

        editor = openNew(main); // a daily repeat made weekly, then an until date scrolled to and cancelled: the repeat ends as the field says
        scheduleDay(editor, 2030, Calendar.DECEMBER, 19);
        AppTestSupport.click(editor, R.id.button_repeat);
        tap(R.id.daily);
        AppTestSupport.click(editor, R.id.button_repeat);
        tap(R.id.custom);
        custom = ShadowDialog.getLatestDialog();
        ((Spinner) custom.findViewById(R.id.nav_spinner)).setSelection(1);
        AppTestSupport.idle();
        TextView until = custom.findViewById(R.id.text_end_date);
        until.performClick();
        AppTestSupport.idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2028, Calendar.DECEMBER, 31);
        AppTestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        custom.findViewById(R.id.radio_until).performClick();
        custom.findViewById(R.id.button_done).performClick();
        AppTestSupport.type(editor, R.id.new_task_name, "Run");
        main = save(editor, R.id.action_save_new);
        List<Integer> ids = ids();
        assertEquals(until.getText().toString(), Task.getTask(ids.get(ids.size() - 1)).getSchedule().toFormatedString(editor));

        AppTestSupport.endFirstWeek();
        editor = openNew(main);
        String before = ((TextView) editor.findViewById(R.id.text_repeating)).getText().toString();
        custom = customRepeat(editor, "2", "3");
        assertEquals(View.VISIBLE, custom.findViewById(R.id.text_premium).getVisibility());
        assertEquals(before, ((TextView) editor.findViewById(R.id.text_repeating)).getText().toString());
        AppTestSupport.click(editor, R.id.button_repeat);
        tap(R.id.custom);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_upgrade).performClick();
        Intent upgrade = AppTestSupport.nextStarted();
        assertEquals(PurchaseActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("CustomRepeat", upgrade.getStringExtra(PurchaseActivity.SOURCE_TAG));
    }

    /**
     * Job 15: a monthly repeat keeps each occurrence in its month: "every month" from the 31st falls on the last day of the
     * shorter months and by default ends a year from the task's start; the fifth Thursday falls on a month's last Thursday.
     */
    @Test
    @Config(shadows = AppTestSupport.NewYearClock.class, instrumentedPackages = "digital.simply.goalsandtasks.model")
    public void monthlyRepeatsKeepEachOccurrenceInItsMonth() {
        TaskNewActivity editor = openNew(withGoal("tasks-monthly@example.com"));
        AppTestSupport.type(editor, R.id.new_task_name, "Rent");
        scheduleDay(editor, 2027, Calendar.JANUARY, 31);
        AppTestSupport.click(editor, R.id.button_repeat);
        tap(R.id.monthly);
        Activity main = save(editor, R.id.action_save_new);
        assertEquals(Arrays.asList("2027-01-31", "2027-02-28", "2027-03-31", "2027-04-30"), days("Rent").subList(0, 4));
        assertEquals(13, days("Rent").size()); // to 31 January 2028, not from today (29 December 2026)

        editor = openNew(main);
        AppTestSupport.type(editor, R.id.new_task_name, "Club");
        scheduleDay(editor, 2027, Calendar.APRIL, 29); // a fifth Thursday
        AppTestSupport.click(editor, R.id.button_repeat);
        tap(R.id.custom);
        Dialog custom = ShadowDialog.getLatestDialog();
        ((Spinner) custom.findViewById(R.id.nav_spinner)).setSelection(2); // monthly
        AppTestSupport.idle();
        ((Spinner) custom.findViewById(R.id.month_spinner)).setSelection(1); // on the fifth Thursday
        AppTestSupport.idle();
        custom.findViewById(R.id.button_done).performClick();
        AppTestSupport.click(editor, R.id.button_repeat); // opened again, it keeps the week of the month
        tap(R.id.custom);
        custom = ShadowDialog.getLatestDialog();
        AppTestSupport.idle();
        custom.findViewById(R.id.button_done).performClick();
        save(editor, R.id.action_save_new);
        assertEquals(Arrays.asList("2027-04-29", "2027-05-27", "2027-06-24", "2027-07-29"), days("Club").subList(0, 4));
    }

    /** Job 15: an occurrence moved two weeks on with "this and future" leaves none of the old occurrences in between. */
    @Test
    public void movingAnOccurrenceOnLeavesNoneOfTheOldOnesInBetween() {
        TaskNewActivity editor = openNew(withGoal("tasks-move@example.com"));
        AppTestSupport.type(editor, R.id.new_task_name, "Swim");
        customRepeat(editor, "1", "4");
        save(editor, R.id.action_save_new);
        List<Integer> ids = ids();

        TaskEditActivity occurrence = edit(ids.get(1));
        scope(occurrence, R.id.future);
        Schedule fourth = Task.getTask(ids.get(3)).getSchedule();
        scheduleDay(occurrence, fourth.getYear(), fourth.getMonth(), fourth.getDayOfMonth());
        back(occurrence);
        assertTrue(!ids().contains(ids.get(2)));
    }

    /** Job 16: rows checked in the list, then copy and delete from the contextual bar, each after its confirmation. */
    @Test
    public void copiesAndDeletesCheckedRows() {
        Activity main = newTask(newTask(withGoal("tasks-bulk@example.com"), "A", 0), "B", 0);
        ListView list = main.findViewById(R.id.list);
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        android.view.ActionMode bar = ReflectionHelpers.getField(list, "mChoiceActionMode");
        bar.getMenu().performIdentifierAction(R.id.copy_tasks_menu_item, 0);
        AppTestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("A", "A", "B", "B"), sorted(shown(main)));

        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        list.setItemChecked(2, true);
        bar = ReflectionHelpers.getField(list, "mChoiceActionMode");
        bar.getMenu().performIdentifierAction(R.id.delete_task_menu_item, 0);
        AppTestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, ids().size());
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        list.setItemChecked(2, true);
        bar = ReflectionHelpers.getField(list, "mChoiceActionMode");
        bar.getMenu().performIdentifierAction(R.id.delete_task_menu_item, 0);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("3"));
        AppTestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shown(main).size());
        assertEquals(1, ids().size());
    }

    /** Job 16 at 10:00 on 29 December 2026: a task of yesterday at 15:00 is past due, its date red. */
    @Test
    @Config(shadows = NewYearClock.class, instrumentedPackages = "digital.simply.goalsandtasks.model")
    public void aTaskOfYesterdayAfternoonIsPastDue() {
        Activity main = AppTestSupport.signUp("tasks-past-due@example.com");
        AppTestSupport.addTask(AppTestSupport.addGoal("Health", 5), "Run", 30,
                new Schedule(2026, Calendar.DECEMBER, 28, 15, 0, "time"), "Action");
        ListView list = AppTestSupport.section(main, R.id.task_menu_item).findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.text_task_schedule)).getCurrentTextColor());
    }

    /**
     * Job 17: the list's filter menu opens the filter screen; a status unchecked there is left out of the list it returns to.
     * A goal made since is offered, checked; only the checked duration buckets are shown.
     */
    @Test
    public void filtersTheTaskListByStatus() {
        Activity main = newTask(newTask(withGoal("tasks-filter@example.com"), "A", 0), "B", 1);
        assertEquals(Arrays.asList("B", "A"), shown(main)); // priority before action
        TaskFilterActivity filter = filter(main);
        tapRows(filter, 0, "Action");
        Activity filtered = save(filter, R.id.action_save_filter);
        assertEquals(Arrays.asList("B"), shown(filtered));

        Goal fitness = AppTestSupport.addGoal("Fitness", 2);
        ((GoalsAndTasksApp) filtered.getApplication()).refreshGoalsList(); // as the new-goal screen does
        AppTestSupport.addTask(fitness, "C", 20, new Schedule("week"), "Priority");
        filtered = save(filter(filtered), R.id.action_save_filter);
        assertEquals(Arrays.asList("B", "C"), sorted(shown(filtered)));

        AppTestSupport.addTask(fitness, "D", 45, new Schedule("week"), "Priority");
        filter = filter(filtered);
        tapRows(filter, 2, filter.getString(R.string.d20to60min), filter.getString(R.string.d1to3hrs)); // 0-20 and over 3 hrs stay
        assertEquals(Arrays.asList("B", "C"), sorted(shown(save(filter, R.id.action_save_filter))));
    }

    /** Job 17 at the turn of the year: a week task of this week (week 1 of 2027) is current, not future. */
    @Test
    @Config(shadows = NewYearClock.class, instrumentedPackages = "digital.simply.goalsandtasks.model")
    public void filtersThisWeekAtTheTurnOfTheYear() {
        TaskFilterActivity filter = filter(newTask(withGoal("tasks-filter-new-year@example.com"), "W", 0));
        tapRows(filter, 3, filter.getString(R.string.sched_future));
        assertEquals(Arrays.asList("W"), shown(save(filter, R.id.action_save_filter)));
    }
}
