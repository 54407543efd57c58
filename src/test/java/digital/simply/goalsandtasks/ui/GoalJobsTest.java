/*
 * Exercises goals end to end from the main screen: creating, editing and deleting goals, the goal
 * list and its statistics, the ideal-week budget, and sharing goals between two accounts. Each
 * test signs up into the main field, opens the Goals section and reaches other screens by clicking
 * and then opening the next started intent. Sharing tests use invitedTo, which makes an inviter
 * share goals with a second account and then calls switchTo, leaving main on the invited user's
 * main screen. Results are checked in the local store through getAppData and in the cloud database
 * through node paths.
 */
package digital.simply.goalsandtasks.ui;

import static digital.simply.goalsandtasks.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Collaborator;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.RepeatingTask;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.User;

/** The goal jobs, driven from the main screen's Goals section as a user does. */
@RunWith(RobolectricTestRunner.class)
public class GoalJobsTest {

    /**
     * Main screen of the account currently signed in; signUpAs and switchTo replace it, and the
     * list helpers read from it, so one of those two must run first.
     */
    private MainActivity main;

    @Before
    public void noOneSignedIn() {
        // Runs before every test, so each one starts from freshProcess with no one signed in and
        // with async tasks run inline.
        freshProcess();
        runAsyncTasksInline();
    }

    /** An account made on the create-account screen, left signed out (the sign-in screen it hands on to is not used). */
    private static void otherAccount(String email) {
        createAccount("Other", email);
        // Takes the start left by account creation off the queue, so later nextStarted calls see
        // only the test's own starts.
        nextStarted();
    }

    private void signUpAs(String email) {
        main = (MainActivity) signUp(email);
    }

    private void goalsScreen() {
        section(main, R.id.goal_menu_item);
    }

    private static Goal stored(int id) {
        return GoalsAndTasksApp.getAppData().getGoalById(id);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void pickFirstColour(Activity editor) {
        click(editor, R.id.color_picker);
        // The colour picker shows a dialog; the first child of its custom container is the frame
        // holding the swatch rows.
        ViewGroup frame = (ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        ((ViewGroup) frame.getChildAt(0)).getChildAt(0).performClick();   // the first swatch
    }

    /** The goals list's header: the pie chart and the "Budget your time" button. */
    private View header() {
        ListView list = goalList();
        // Position 0 of the adapter is the header, and passing null asks for a view without
        // reusing one.
        return list.getAdapter().getView(0, null, list);
    }

    private ListView goalList() {
        return (ListView) main.findViewById(android.R.id.list);
    }

    private Activity openRow(int position) {
        ListView list = goalList();
        // Goals start at position 1 because the header takes position 0; the click starts the
        // detail screen, which is then opened.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        return open(nextStarted());
    }

    /** Opens the goal's members screen from its detail screen; it has the window focus, as on a device once its dialogs close. */
    private Activity members(int row) {
        click(openRow(row), R.id.button_edit_goal_members);
        // The screen is built by hand instead of through open() so that it can be given window
        // focus after setup().
        ActivityController<GoalMembersActivity> screen = Robolectric.buildActivity(GoalMembersActivity.class, nextStarted()).setup();
        screen.windowFocusChanged(true);
        return screen.get();
    }

    /** Invites an e-mail through the members screen's add-member dialog. */
    private static void invite(Activity members, String email) {
        click(members, R.id.fab);
        ((EditText) dialog().findViewById(R.id.edit_text_email)).setText(email);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static AlertDialog invitationTo(String goalName) {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Looks through every dialog shown so far for a still-showing AlertDialog whose
            // message names the goal; invitations are told apart only by that text.
            if (shown instanceof AlertDialog && shown.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) shown).getMessage()).contains(goalName)) return (AlertDialog) shown;
        }
        // When nothing matches, the test fails with the goal's name in the message.
        throw new AssertionError("no invitation to " + goalName);
    }

    /**
     * The inviter (a new account) shares each named goal, the first with a task, with the invited account from the
     * goal's members screen, and the invited user signs in; the app's start-up work then shows the invitations.
     * Returns the shared goals.
     */
    private Goal[] invitedTo(String inviter, String invited, String... names) {
        otherAccount(invited);
        signUpAs(inviter);
        // One goal is made per name, in the order given.
        Goal[] goals = new Goal[names.length];
        for (int i = 0; i < names.length; i++) {
            // Hours fall by one per name: 3, 2 and 1 for three names.
            goals[i] = addGoal(names[i], 3 - i);   // the list's row i + 1
            if (i == 0) {
                // Only the first goal gets a task: a weekly repeating task is stored first, so
                // that the Rehearse task can carry its id as rid.
                int rid = GoalsAndTasksApp.getAppData().insertRepeatingTask(new RepeatingTask(new Schedule("week")), goals[i].getId());
                new Task("Rehearse", goals[i].getId(), 60, new Schedule("week"), new StatusGT(1, "Priority", 1), "", rid, 0).insertIntoDatabase();
            }
        }
        goalsScreen();
        for (int i = 0; i < names.length; i++) {
            // The goals are shared one at a time, by opening each row's members screen and
            // inviting the same account.
            invite(members(i + 1), invited);
            press(AlertDialog.BUTTON_POSITIVE);   // share the goal
            idle();
        }
        // The inviter leaves and the invited account signs in, so the invitations wait among the
        // alerts that the start-up work reads.
        switchTo(invited);
        return goals;
    }

    /** Signs the user out and another account in, as on another device; the app's start-up work then runs. */
    private void switchTo(String email) {
        ((GoalsAndTasksApp) main.getApplication()).userLogout();
        otherDevice();
        // After logout, the next started intent is the login screen, which is opened and filled
        // in.
        Activity login = open(nextStarted());
        type(login, R.id.edit_text_email, email);
        type(login, R.id.edit_text_password, "secret1");
        click(login, R.id.button_login);
        // The screen the login leads to, returned by follow(), becomes the new main.
        main = (MainActivity) follow();
        idleFor(5000);   // the app's start-up work checks the alerts
    }

    /** The ideal-week screen, opened from the goals list header's "Budget your time" button. */
    private ActivityController<GoalIdealWeekActivity> idealWeek() {
        header().findViewById(R.id.button_budget_time).performClick();
        // The button starts the ideal-week screen, which is built with setup() so it reaches the
        // resumed state and then idled so its opening work settles.
        ActivityController<GoalIdealWeekActivity> screen = Robolectric.buildActivity(GoalIdealWeekActivity.class, nextStarted()).setup();
        idle();
        return screen;
    }

    /** A goal's bucket (the grid holds one column of name, bucket and hours label per goal). */
    private static ViewGroup bucket(Activity screen, int goal) {
        // The grid's children are columns indexed by goal position; in each column child 1 is the
        // bucket and child 2 is the hours label, as tap and enterHours use them.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.bucket_grid)).getChildAt(goal);
    }

    private static void tap(View view) {
        // A down event at (10, 10) at time 0 and an up event at the same point 50 ms later make a
        // short tap with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idleFor(3000);   // the balls' flight
    }

    private static void enterHours(Activity screen, int goal, String hours) {
        // Clicking the hours label opens a dialog whose custom view's first child wraps the number
        // field.
        bucket(screen, goal).getChildAt(2).performClick();
        ViewGroup padding = (ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) padding.getChildAt(0)).setText(hours);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void createGoal() {
        signUpAs("goal-create@example.com");
        goalsScreen();
        click(main, R.id.fabNewGoal);
        Activity editor = open(nextStarted());
        type(editor, R.id.new_goal_name, "Fitness");
        // A day value of 2 hours gives 2 × 7 = 14 hours per week, which is checked below.
        type(editor, R.id.new_goal_day, "2");
        pickFirstColour(editor);
        // The done item saves the goal and leads back to the main screen.
        shadowOf(editor).clickMenuItem(R.id.action_done_button);
        idle();

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        Goal goal = GoalsAndTasksApp.getAppData().queryGoalsAsList().get(0);
        assertEquals("Fitness", goal.getName());
        assertEquals(14.0, goal.getHoursPerWeek(), 0.001);
        DataSnapshot saved = node("~/goals/" + goal.getFirebaseKey());
        assertEquals("Fitness", saved.child("name").getValue());
        // Firebase returns whole numbers as Long, so the int colour is widened before the
        // comparison.
        assertEquals((long) goal.getColor(), saved.child("color").getValue());
    }

    @Test
    public void listAndDetailShowTheGoalsTime() {
        signUpAs("goal-detail@example.com");
        Goal run = addGoal("Run", 14);
        addGoal("Swim", 7);
        // Jog (90 minutes, done today) and, below, Sprint (60 minutes, done yesterday) both belong
        // to Run.
        new Task("Jog", run.getId(), 90, new Schedule("day"), new StatusGT(4, "Done", 4), "", 0, 0).insertIntoDatabase();
        Schedule yesterday = new Schedule("day"), joined = new Schedule("day");
        yesterday.getDatetime().add(Calendar.DAY_OF_YEAR, -1);
        joined.getDatetime().add(Calendar.DAY_OF_YEAR, -20);
        new Task("Sprint", run.getId(), 60, yesterday, new StatusGT(4, "Done", 4), "", 0, 0).insertIntoDatabase();
        // The join date is set 20 days back before the screen computes its statistics.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("timestampJoined", Schedule.convertToDbDatetime(joined)).apply();
        goalsScreen();
        assertEquals(3, goalList().getCount());   // the chart header and two rows
        View chart = ((ViewGroup) header().findViewById(R.id.goal_list_chart_container)).getChildAt(0);
        // The down event lands 4 px above the chart's centre, and the click that follows acts on
        // the slice under it; Run holds 14 of the 14 + 7 = 21 hours.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, chart.getHeight() / 2f - 4, 0));
        chart.performClick();   // a tap on Run's slice, two thirds of the pie
        idle();
        assertEquals("Run: 14 " + main.getString(R.string.hrs_per_wk),
                ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        goalList().performItemClick(null, 0, goalList().getItemIdAtPosition(0));   // the header, outside its button
        // A click on the header row starts no screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        Activity detail = openRow(1);
        assertEquals("Run", ((TextView) detail.findViewById(R.id.toolbar_title)).getText());
        assertTrue(detail.findViewById(R.id.goal_detail_container).getHeight() > 0);   // the statistics get room below the header
        // The per-day value is the weekly 14 hours spread over 7 days.
        assertEquals("2.0" + detail.getString(R.string.hrs), ((TextView) detail.findViewById(R.id.text_goal_day_value)).getText());
        assertEquals("14.0" + detail.getString(R.string.hrs), ((TextView) detail.findViewById(R.id.text_goal_week_value)).getText());
        assertEquals("0.1" + detail.getString(R.string.hrs), ((TextView) detail.findViewById(R.id.text_average_day_value)).getText());   // 60 min over the last 10 days
        // The all-time figure includes yesterday's 60 minutes only when yesterday falls in this
        // year: 90 + 60 = 150, otherwise 90.
        int ytd = yesterday.getYear() == new Schedule("day").getYear() ? 150 : 90;
        assertEquals(Task.toFormatedDuration(ytd) + " " + detail.getString(R.string.completed),
                ((TextView) detail.findViewById(R.id.text_all_time_completed)).getText());
        click(detail, R.id.button_time_spent_weekly);
        click(detail, R.id.button_view_tasks);
        Intent tasks = nextStarted();
        // The tasks list opens on the main screen's TASKS section, filtered to this goal's id.
        assertEquals(MainActivity.TASKS, tasks.getStringExtra(MainActivity.TOP_LEVEL_ACTION));
        assertEquals(run.getId(), tasks.getIntExtra("filter_goal_id", 0));
    }

    /** Job 19 at the turn of the year: the week statistics end with this week, week 1 of the next year. */
    @Test
    @Config(shadows = NewYearClock.class, instrumentedPackages = "digital.simply.goalsandtasks.model")
    public void weekStatisticsAtTheTurnOfTheYear() {
        signUpAs("goal-new-year@example.com");
        // A 60-minute task is completed for Run while the shadowed clock stands at the turn of the
        // year.
        completeTask(addGoal("Run", 14), "Jog", 60);
        goalsScreen();
        Activity detail = openRow(1);
        click(detail, R.id.button_time_spent_weekly);
        String weeks = bars(((ViewGroup) detail.findViewById(R.id.chart_goal_time_spent)).getChildAt(0));
        // The last weekly bar must start on 12/27 and hold the 1.0 hour; the bar text goes into
        // the failure message.
        assertTrue(weeks, weeks.endsWith("12/27- 1.0"));
    }

    /** Job 19: back on the statistics from the goal's tasks, today's bar takes in a task completed meanwhile. */
    @Test
    public void statisticsTakeInTimeSpentMeanwhile() {
        signUpAs("goal-detail-again@example.com");
        Goal run = addGoal("Run", 14);
        goalsScreen();
        goalList().performItemClick(null, 1, goalList().getItemIdAtPosition(1));
        // Built through a controller so the test can drive the screen's lifecycle by hand.
        ActivityController<GoalDetailActivity> detail = Robolectric.buildActivity(GoalDetailActivity.class, nextStarted()).setup();
        click(detail.get(), R.id.button_view_tasks);
        // The detail screen is stopped while the task is completed and then brought back through
        // restart and resume, which must refresh the chart.
        detail.pause().stop();
        completeTask(run, "Jog", 60);
        detail.restart().resume();
        String days = bars(((ViewGroup) detail.get().findViewById(R.id.chart_goal_time_spent)).getChildAt(0));
        // The last day's bar shows the 60 minutes as 1.0.
        assertTrue(days, days.endsWith(" 1.0"));
    }

    @Test
    public void editAndDeleteGoal() {
        signUpAs("goal-edit@example.com");
        Goal goal = addGoal("Run", 7);
        // A task on the goal makes the delete dialog offer to keep the goal.
        new Task("Jog", goal.getId(), 30, new Schedule("day"), new StatusGT(1, "Priority", 1), "", 0, 0).insertIntoDatabase();
        goalsScreen();
        click(openRow(1), R.id.fabEditGoal);
        Activity editor = open(nextStarted());
        type(editor, R.id.new_goal_name, "Running");
        type(editor, R.id.new_goal_week, "10");
        shadowOf(editor).clickMenuItem(R.id.action_done_button);
        idle();
        assertEquals("Running", stored(goal.getId()).getName());
        assertEquals(10.0, stored(goal.getId()).getHoursPerWeek(), 0.001);
        // The new weekly hours also reach the cloud copy of the goal.
        assertEquals(10.0, ((Number) node("~/goals/" + goal.getFirebaseKey() + "/hoursPerWeek").getValue()).doubleValue(), 0.001);

        click(editor, R.id.button_delete);
        press(AlertDialog.BUTTON_NEGATIVE);   // it has a task: keep it, with no hours
        assertEquals(0.0, stored(goal.getId()).getHoursPerWeek(), 0.001);
        click(editor, R.id.button_delete);
        press(AlertDialog.BUTTON_POSITIVE);   // delete the goal with all its tasks
        assertTrue(GoalsAndTasksApp.getAppData().queryGoalsAsList().isEmpty());   // kept as a deleted row
        assertEquals(0, GoalsAndTasksApp.getAppData().totalTasksAttachedToGoal(goal.getId()));
        assertEquals("deleted", node("~/goals/" + goal.getFirebaseKey() + "/status").getValue());
    }

    @Test
    public void aMemberAssignsATaskToTheOwnerThenLeavesWithACopy() {
        Goal choir = invitedTo("goal-owner@example.com", "goal-member@example.com", "Choir")[0];
        // The invited member accepts, and then reads back its one imported goal and that goal's
        // first task.
        invitationTo("Choir").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Goal imported = GoalsAndTasksApp.getAppData().queryGoalsAsList().get(0);
        Cursor tasks = Task.getTasksBelongingToGoal(imported.getId());
        tasks.moveToFirst();
        Task rehearse = GoalsAndTasksApp.getAppData().cursorToTaskFixedRow(tasks);
        tasks.close();

        main.onTaskItemSelected(Integer.toString(rehearse.getId()));   // a row of the task list tapped
        Activity editor = open(nextStarted());
        // The assignee picker lists names, and the loop finds the owner's entry by its display
        // name rather than by a fixed position.
        click(editor, R.id.spinner_assigned);
        ListView choices = dialog().getListView();
        int owner = 0;
        while (!"Tester".equals(String.valueOf(choices.getAdapter().getItem(owner)))) owner++;
        shadowOf(dialog()).clickOnItem(owner);
        shadowOf(editor).clickMenuItem(R.id.action_save_edit);
        idle();
        Collaborator assignee = Collaborator.getFromID(Task.getTask(rehearse.getId()).getAssignedID());
        assertEquals("goal-owner@example.com", assignee.getEmail());
        // The assignment is written, as the owner's account key, to the shared goal's synced copy
        // of the task.
        assertEquals(assignee.getUserFirebaseKey(), node("shared-goals/" + choir.getFirebaseKey() + "/synced-tasks/" + rehearse.getFirebaseKey() + "/copy/assignedKey").getValue());

        goalsScreen();
        click(openRow(1), R.id.fabEditGoal);
        Activity goalEditor = open(nextStarted());   // only the owner renames a shared goal
        // A member who opens the goal editor sees the not-owner notice and cannot edit the name.
        assertEquals(goalEditor.getString(R.string.share_goal_editing_notice_message_not_owner), shadowOf(dialog()).getMessage());
        assertFalse(goalEditor.findViewById(R.id.new_goal_name).isEnabled());

        Activity members = members(1);
        shadowOf(members).clickMenuItem(R.id.action_give_up_ownership);
        // A member who tries to give up ownership is refused with a toast.
        assertEquals(members.getString(R.string.goal_not_owner_notice), toast());
        shadowOf(members).clickMenuItem(R.id.action_leave_copy);
        press(AlertDialog.BUTTON_NEUTRAL);   // copy all its tasks
        // Leaving with a copy keeps one unshared goal, named with a "My " prefix and holding the
        // copied task; the member's status in the shared goal changes to the asserted value.
        List<Goal> goals = GoalsAndTasksApp.getAppData().queryGoalsAsList();
        assertEquals(1, goals.size());
        assertEquals("My Choir", goals.get(0).getName());
        assertEquals(Goal.NOT_SHARED, goals.get(0).getIs_shared());
        assertEquals(1, GoalsAndTasksApp.getAppData().totalTasksAttachedToGoal(goals.get(0).getId()));
        assertEquals(6L, node("shared-goals/" + choir.getFirebaseKey() + "/member-info/" + User.getCurrentUserKey(main) + "/status").getValue());

        // Invited again (its goal row kept, so no clean join), the member takes in a repeating task the owner added meanwhile.
        RepeatingTask added = new RepeatingTask(new Schedule("week"));
        // A push key gives the added task its identity; importing it with false returns the local
        // id, and the row found by that id must keep the same key.
        added.setFirebaseKey(CloudSyncManager.getPushKey());
        assertEquals(added.getFirebaseKey(), RepeatingTask.getFromID(GoalsAndTasksApp.getAppData().importRepeatingTask(added, false)).getFirebaseKey());
    }

    @Test
    public void budgetTheIdealWeek() {
        signUpAs("goal-week@example.com");
        // Run starts at 2 hours and Read at 0, so Read's final hours come only from the balls.
        Goal run = addGoal("Run", 2);
        Goal read = addGoal("Read", 0);
        goalsScreen();
        ActivityController<GoalIdealWeekActivity> screen = idealWeek();
        GoalIdealWeekActivity week = screen.get();
        // The first visit asks for a kind of week, and choosing work sets a 40-hour weekly budget.
        dialog().findViewById(R.id.radio_work).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        idleFor(5000);   // the starter balls: one hour into each bucket on the first visit
        assertEquals(40, GoalsAndTasksApp.getAppData().getWeeklyBudgetHours());

        week.findViewById(R.id.ball_pool_container).performClick();   // lift a ball from the pool
        tap(bucket(week, 1).getChildAt(1));                               // and drop it into Read's bucket
        // Read holds its starter hour plus the dropped ball, 2 hours in all, so 38.5 hours for Run
        // makes 40.5 of 40 and the pool shows -0.5.
        enterHours(week, 0, "38.5");   // 40.5 of 40 hours allocated
        assertEquals(week.getString(R.string.onboarding_available_hours_decimal, "-0.5"), text(week, R.id.ball_pool_label));
        // 45 hours for Run puts the week over budget, so leaving the screen asks first.
        enterHours(week, 0, "45");
        week.onBackPressed();
        assertEquals(week.getString(R.string.onboarding_goals_dialog_over_budget_title), shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);   // finish anyway
        assertTrue(week.isFinishing());
        // The screen is taken through to destroy before the stored hours are checked.
        screen.pause().stop().destroy();

        assertEquals(45.0, stored(run.getId()).getHoursPerWeek(), 0.001);
        // Read keeps the 2 hours from its starter ball and the dropped one, both locally and in
        // the cloud.
        assertEquals(2.0, stored(read.getId()).getHoursPerWeek(), 0.001);
        assertEquals(2.0, ((Number) node("~/goals/" + read.getFirebaseKey() + "/hoursPerWeek").getValue()).doubleValue(), 0.001);
    }

    @Test
    public void idealWeekChecksBeforeLeaving() {
        signUpAs("goal-week-checks@example.com");
        // Both goals start at 0 hours.
        addGoal("Run", 0);
        addGoal("Read", 0);
        goalsScreen();
        GoalIdealWeekActivity week = idealWeek().get();
        dialog().findViewById(R.id.radio_custom).performClick();
        press(AlertDialog.BUTTON_POSITIVE);   // custom, without hours: refused
        // With custom chosen and no hours entered, the week-type dialog stays up and no budget is
        // stored.
        assertTrue(dialog().isShowing());
        assertFalse(GoalsAndTasksApp.getAppData().hasWeeklyBudgetHours());
        dialog().findViewById(R.id.radio_personal).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        idleFor(5000);

        // Each warning title is recorded when it appears, because later dialogs follow it; the
        // titles are compared only after the screen has finished.
        String[] warnings = new String[2];
        // With both goals at 0 hours, the no-times warning appears; the negative button keeps the
        // user on the screen.
        enterHours(week, 0, "0");
        enterHours(week, 1, "0");
        week.onBackPressed();
        warnings[0] = String.valueOf(shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_NEGATIVE);   // go back
        // With one goal at 10 hours and the other at 0, the some-zero warning appears instead.
        enterHours(week, 0, "10");
        week.onBackPressed();
        warnings[1] = String.valueOf(shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Another 40 hours on the second goal fills the personal week's budget.
        enterHours(week, 1, "40");
        week.onBackPressed();   // 50 of 50 hours: no warning
        assertEquals(week.getString(R.string.onboarding_goals_dialog_no_times_title), warnings[0]);
        assertEquals(week.getString(R.string.onboarding_goals_dialog_some_zero_title), warnings[1]);
        assertTrue(week.isFinishing());
    }

    @Test
    public void invitationsAtStartUpAreAcceptedOrDeclined() {
        Goal[] shared = invitedTo("goal-inviter@example.com", "goal-invited@example.com", "Choir", "Band");
        Goal choir = shared[0], band = shared[1];
        // Accepts the first invitation and declines the second, each found by the goal name in its
        // message.
        invitationTo("Choir").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        invitationTo("Band").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        String me = User.getCurrentUserKey(main);
        List<Goal> goals = GoalsAndTasksApp.getAppData().queryGoalsAsList();
        assertEquals(1, goals.size());
        Goal imported = goals.get(0);
        assertEquals("Choir", imported.getName());
        assertEquals(Goal.IS_SHARED, imported.getIs_shared());
        // The accepted goal arrives shared, with the Rehearse task that invitedTo attached to the
        // first goal.
        assertEquals(1, GoalsAndTasksApp.getAppData().totalTasksAttachedToGoal(imported.getId()));
        // Accepting and declining leave different status values for this user under each shared
        // goal.
        assertEquals(5L, node("shared-goals/" + choir.getFirebaseKey() + "/member-info/" + me + "/status").getValue());
        assertEquals(7L, node("shared-goals/" + band.getFirebaseKey() + "/member-info/" + me + "/status").getValue());
        // Both answered invitations have moved from the alerts node to the archive.
        assertFalse(node("~/alerts").exists());
        assertEquals(2, node("~/alerts-archive").getChildrenCount());
    }

    @Test
    public void shareGoalAndInviteMembers() {
        otherAccount("goal-share-known@example.com");
        signUpAs("goal-share@example.com");
        Goal goal = addGoal("Choir", 3);
        Task task = new Task("Rehearse", goal.getId(), 60, new Schedule("week"), new StatusGT(1, "Priority", 1), "", 0, 0);
        task.insertIntoDatabase();
        goalsScreen();
        Activity members = members(1);
        invite(members, "goal-share-known@example.com");
        press(AlertDialog.BUTTON_POSITIVE);   // share the goal
        invite(members, "goal-unknown@example.com");
        press(AlertDialog.BUTTON_POSITIVE);   // e-mail the unknown user an invitation
        // For the address with no account, the app starts a chooser that wraps a mail addressed to
        // it.
        Intent mail = shadowOf(members).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("goal-unknown@example.com",
                ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        String me = User.getCurrentUserKey(main);
        // Firebase keys cannot contain '.', so the e-mail keys below use ',' in its place.
        String shared = "shared-goals/" + goal.getFirebaseKey();
        assertEquals(Goal.IS_SHARED, stored(goal.getId()).getIs_shared());
        // The goal kept as current still reports its 3 weekly hours after sharing.
        assertEquals(3.0, ((GoalsAndTasksApp) main.getApplication()).getCurrentGoal().getHoursPerWeek(), 0.001);   // as the detail screen shows it
        assertEquals(4L, node(shared + "/member-info/" + me + "/status").getValue());
        assertEquals(2L, node(shared + "/invited/goal-share-known@example,com").getValue());
        // The known and the unknown invitee end up with different invitation values.
        assertEquals(3L, node(shared + "/invited/goal-unknown@example,com").getValue());
        DataSnapshot lookup = node("user-lookup/goal-share-known@example,com/fb-key");
        // The known user's key comes from user-lookup; the first alert under that user must come
        // from this user and end with the goal's key.
        DataSnapshot alert = node("users/" + lookup.getValue() + "/alerts").getChildren().iterator().next();
        assertEquals(me, alert.child("fromUserKey").getValue());
        assertTrue(((String) alert.child("data").getValue()).endsWith(goal.getFirebaseKey()));
        // The unknown address gets its alert under invited-users instead.
        assertEquals(1, node("invited-users/goal-unknown@example,com/alerts").getChildrenCount());
        assertEquals(1, node(shared + "/synced-tasks").getChildrenCount());   // the goal's task is shared too
        assertEquals(3, ((ListView) members.findViewById(R.id.members_list)).getCount());   // the owner and the two invited
        assertEquals(3, Collaborator.getOrAdd("goal-share-known@example.com").getId());   // after "unassigned" and the user
        shadowOf(members).clickMenuItem(R.id.action_give_up_ownership);   // the owner, right after sharing
        // Right after sharing, the owner is offered the confirmation for picking a new owner.
        assertEquals(members.getString(R.string.pick_new_owner_shared_goal_confirmation_title), shadowOf(dialog()).getTitle());
    }

    /** After the owner's app starts again, a member who left is invited again and another goal is handed over to a member. */
    @Test
    public void theOwnerInvitesAMemberWhoLeftAgainAndHandsAGoalOver() {
        String owner = "goal-handover@example.com", member = "goal-heir@example.com";
        Goal[] shared = invitedTo(owner, member, "Choir", "Band");
        // The heir accepts both goals before leaving Band.
        invitationTo("Choir").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        invitationTo("Band").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String heir = User.getCurrentUserKey(main);
        goalsScreen();
        shadowOf(members(1)).clickMenuItem(R.id.action_leave_delete);   // Band, by name: the imported goals have no hours
        press(AlertDialog.BUTTON_POSITIVE);
        idle();

        switchTo(owner);
        ((GoalsAndTasksApp) main.getApplication()).setInMiddleOfInitalDataDownload(false);   // the app's next start, in a new process
        GoalsAndTasksApp.getCloudSyncManager().addFirebaseEventListeners(User.getCurrentUserKey(main), PreferenceManager.getDefaultSharedPreferences(main));
        goalsScreen();
        // Row 2 is Band, the second goal that invitedTo created.
        invite(members(2), member);
        String band = "shared-goals/" + shared[1].getFirebaseKey();
        // Inviting the member who left sets both their status and their invitation entry to the
        // same value, and adds one new alert alongside the earlier invitations already answered.
        assertEquals(2L, node(band + "/member-info/" + heir + "/status").getValue());
        assertEquals(2L, node(band + "/invited/goal-heir@example,com").getValue());
        assertEquals(1, node("users/" + heir + "/alerts").getChildrenCount());   // a new invitation

        goalsScreen();
        shadowOf(members(1)).clickMenuItem(R.id.action_give_up_ownership);
        shadowOf(dialog()).clickOnItem(0);   // the member's e-mail
        idle();
        String choir = "shared-goals/" + shared[0].getFirebaseKey() + "/member-info/";
        // After the handover, the owner and the heir hold the two asserted statuses, and the
        // heir's entry records the member's e-mail.
        assertEquals(5L, node(choir + User.getCurrentUserKey(main) + "/status").getValue());
        assertEquals(4L, node(choir + heir + "/status").getValue());
        assertEquals(member, node(choir + heir + "/email").getValue());
        // The local collaborator for the member's address now holds the heir's account key.
        assertEquals(heir, Collaborator.getOrAdd(member).getUserFirebaseKey());
    }

    @Test
    public void harmlessMistakesAreRefused() {
        signUpAs("goal-mistakes@example.com");
        goalsScreen();
        click(main, R.id.fabNewGoal);
        Activity editor = open(nextStarted());
        type(editor, R.id.new_goal_week, "500");   // over the 168 hours of a week: not taken
        // The week field stays empty, so the goal below has a day value but no name.
        assertEquals("", ((TextView) editor.findViewById(R.id.new_goal_week)).getText().toString());
        type(editor, R.id.new_goal_day, "1");
        pickFirstColour(editor);
        shadowOf(editor).clickMenuItem(R.id.action_done_button);
        // Saving without a name shows the needs-name toast.
        assertEquals(editor.getString(R.string.new_goal_needs_name_notification), toast());

        click(main, R.id.fabNewGoal);
        Activity noColour = open(nextStarted());
        type(noColour, R.id.new_goal_name, "Paint");
        type(noColour, R.id.new_goal_day, "1");
        shadowOf(noColour).clickMenuItem(R.id.action_done_button);
        // A named goal with no colour chosen is refused as well, and neither attempt stored a
        // goal.
        assertEquals(editor.getString(R.string.new_goal_needs_color_notification), toast());
        assertTrue(GoalsAndTasksApp.getAppData().queryGoalsAsList().isEmpty());

        addGoal("Choir", 3);
        goalsScreen();
        invite(members(1), "not-an-email");
        // A malformed address draws the invalid-email toast, and the goal stays unshared.
        assertEquals(main.getString(R.string.error_invalid_email_not_valid, "not-an-email"), toast());
        assertEquals(Goal.NOT_SHARED, GoalsAndTasksApp.getAppData().queryGoalsAsList().get(0).getIs_shared());
    }

    @Test
    public void theDefaultGoalIsNotDeleted() {
        signUpAs("goal-default@example.com");
        Goal goal = addGoal("Everything", 5);
        // The goal is marked as the default through the defaultGoalID preference before its editor
        // is opened.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("defaultGoalID", Integer.toString(goal.getId())).apply();
        goalsScreen();
        click(openRow(1), R.id.fabEditGoal);
        Activity editor = open(nextStarted());
        shadowOf(editor).clickMenuItem(R.id.delete_goal_menu_item);
        idle();
        // Deleting the default goal shows its own confirmation, and confirming still leaves the
        // goal active.
        assertEquals(editor.getString(R.string.delete_goal_confirmation_message_default), shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("active", stored(goal.getId()).getStatus());
    }
}
