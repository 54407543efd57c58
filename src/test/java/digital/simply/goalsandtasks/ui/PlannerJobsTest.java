/*
 * Exercises the planner section of the main screen. PlannerSteps signs up with a goal, inserts
 * tasks at day, week, month and timed granularities, and reopens main on the planner. subSection
 * finds a box by pager page and header text, and shown lists its visible task names joined by
 * commas, so each check reads a page as text. Other tests walk the first-week tutorial by clicking
 * each ShowcaseView's end button, and drive the free user's daily session by moving its start time
 * in preferences.
 */
package digital.simply.goalsandtasks.ui;

import static digital.simply.goalsandtasks.AppTestSupport.idleFor;
import static digital.simply.goalsandtasks.ui.PlannerSteps.shown;
import static digital.simply.goalsandtasks.ui.PlannerSteps.subSection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import com.github.amlcurran.showcaseview.ShowcaseView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.AppTestSupport.NewYearClock;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.model.Task;

/** Job 10: the planner's pages, its navigation, the first-week tutorial and the free user's daily session. */
@RunWith(RobolectricTestRunner.class)
public class PlannerJobsTest {
    /**
     * The schedule pager's page for the current period: goto_today returns to it, and TODAY + n is
     * n periods on at the current zoom.
     */
    private static final int TODAY = GoalsAndTasksApp.VIEWPAGER_COUNT_BACKWARD;

    private static Context context() {
        return GoalsAndTasksApp.getContext();
    }

    private static String today() {
        // Header text of today's box, used both to find it and to check the title after zooming to
        // day.
        return new Schedule("day").toDayString(true, context());
    }

    @Test
    public void pagesShowEachTaskAtItsGranularityWithMoreLinksAndTotals() {
        PlannerSteps.signUpWithGoal("planner-pages@example.com");
        // At 9:30, so the day view can be checked under its 9:00 hour row.
        Schedule nineThirty = new Schedule("time");
        nineThirty.setHourOfDay(9);
        nineThirty.setMinute(30);
        PlannerSteps.task("Plan week", 60, new Schedule("week"), StatusGT.getPriority());
        // A week task assigned to collaborator 10, as a shared goal's download stores it: not in this user's totals.
        GoalsAndTasksApp.getAppData().insertTaskOnlyLocal(
                new Task("Their plan", PlannerSteps.goal.getId(), 30, new Schedule("week"), StatusGT.getAction(), "", 0, 10));
        PlannerSteps.task("Call", 45, nineThirty, StatusGT.getAction());
        PlannerSteps.task("Report", 15, new Schedule("day"), StatusGT.getDone());
        Schedule later = new Schedule("week");
        // Two months ahead on the 10th, so the month view two pages on shows it in that week's
        // row.
        later.getDatetime().add(Calendar.MONTH, 2);
        later.setDayOfMonth(10);
        PlannerSteps.task("Kick-off", 30, later, StatusGT.getAction());
        // A day task on the same date as the week task, which the month view puts behind "+1
        // more".
        PlannerSteps.task("Prep", 20, new Schedule(Schedule.convertToDbDatetime(later), "day"), StatusGT.getAction());
        Activity main = PlannerSteps.reopen("planner");

        // Week: days hold day tasks, timed tasks behind "+N more", the week's own tasks in its unscheduled box.
        ViewGroup day = subSection(main, TODAY, today());
        // Only Report shows because the timed Call sits behind "+1 more". The total is 15 + 45 =
        // 60 minutes, shown as "1 hr".
        assertEquals("Report", shown(day));
        assertEquals("1 hr", ((TextView) day.findViewById(R.id.text_total_time)).getText().toString());
        TextView more = day.findViewById(R.id.text_more_tasks);
        assertEquals("+1 more", more.getText().toString());
        // Expanding "+1 more" lists the timed task after the day task.
        more.performClick();
        AppTestSupport.idle();
        assertEquals("Report,Call", shown(day));
        ViewGroup unscheduled = subSection(main, TODAY, "Unscheduled");
        assertEquals("Plan week,Their plan", shown(unscheduled));
        // 1 hr is Plan week's 60 minutes; Their plan's 30 are left out.
        assertEquals("1 hr", ((TextView) unscheduled.findViewById(R.id.text_total_time)).getText().toString());

        // Hiding done tasks hides the completed one; showing brings it back.
        shadowOf(main).clickMenuItem(R.id.hide_done);
        idleFor(1000);
        assertEquals("Call", shown(day));
        // The menu item toggles, so a second click shows done tasks again.
        shadowOf(main).clickMenuItem(R.id.hide_done);
        AppTestSupport.idle();
        assertEquals("Report,Call", shown(day));

        // Month, two months on: the week's task in its week's row, the day's task behind "+1 more".
        main.findViewById(R.id.button_month).performClick();
        AppTestSupport.idle();
        Schedule month = new Schedule("month");
        assertEquals(month.toMonthString(true) + " " + month.getYear(), main.getTitle().toString());
        ((ViewPager) main.findViewById(R.id.pager_sched)).setCurrentItem(TODAY + 2);
        AppTestSupport.idle();
        ViewGroup week = subSection(main, TODAY + 2, later.toWeekString(true, context()));
        assertEquals("Kick-off", shown(week));
        assertEquals("+1 more", ((TextView) week.findViewById(R.id.text_more_tasks)).getText().toString());

        // Day (a new zoom level opens on today): the timed task in its hour, the day's task unscheduled.
        main.findViewById(R.id.button_day).performClick();
        AppTestSupport.idle();
        assertEquals(today(), main.getTitle().toString());
        assertEquals(TODAY, ((GoalsAndTasksApp) main.getApplication()).currentSchedPage);
        // The hour row's header shows the whole hour, so the 9:30 label is turned into its :00
        // form to find the row.
        assertEquals("Call", shown(subSection(main, TODAY, nineThirty.toTimeString(true, context()).replace(":30", ":00"))));
        assertEquals("Report", shown(subSection(main, TODAY, "Unscheduled")));
    }

    @Test
    public void headersDrillDownTodayReturnsRowsAndFabOpenTasks() {
        PlannerSteps.signUpWithGoal("planner-navigate@example.com");
        Task report = PlannerSteps.task("Report", 30, new Schedule("day"), StatusGT.getAction());
        Activity main = PlannerSteps.reopen("planner");
        GoalsAndTasksApp app = (GoalsAndTasksApp) main.getApplication();
        ViewPager pager = main.findViewById(R.id.pager_sched);

        // Two weeks ahead, then back to today.
        pager.setCurrentItem(TODAY + 2);
        AppTestSupport.idle();
        assertEquals(TODAY + 2, app.currentSchedPage);
        // The menu's today item brings the pager back from two pages ahead.
        shadowOf(main).clickMenuItem(R.id.goto_today);
        AppTestSupport.idle();
        assertEquals(TODAY, pager.getCurrentItem());

        // A row opens the task's editor.
        subSection(main, TODAY, today()).findViewById(R.id.layout_link_to_detail).performClick();
        Intent edit = AppTestSupport.nextStarted();
        assertEquals(TaskEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(report.getId(), app.getCurrentTask().getId());

        // Today's header opens today's day page; the FAB then starts a task pre-scheduled to that page.
        subSection(main, TODAY, today()).findViewById(R.id.text_hour).performClick();
        AppTestSupport.idle();
        assertEquals(today(), main.getTitle().toString());
        assertEquals("day", app.currentSchedGranularity);
        main.findViewById(R.id.fabNewTask).performClick();
        Intent add = AppTestSupport.nextStarted();
        assertEquals(TaskNewActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("day", add.getStringExtra("granularity"));
        // The -1 default makes a missing position extra fail the check.
        assertEquals(TODAY, add.getIntExtra("position", -1));
    }

    /**
     * At 10:00 on 29 December 2026: the year view has a February row; the month view has a row for each week of January
     * 2027, six; December's rows, the last crossing into 2027, open their own weeks.
     */
    @Test
    @Config(shadows = NewYearClock.class, instrumentedPackages = "digital.simply.goalsandtasks.model")
    public void yearAndMonthRowsAtTheTurnOfTheYear() {
        PlannerSteps.signUpWithGoal("planner-new-year@example.com");
        PlannerSteps.task("Rent", 30, new Schedule(2026, Calendar.FEBRUARY, 10, 10, 0, "month"), StatusGT.getAction());
        PlannerSteps.task("Tax", 30, new Schedule(2026, Calendar.MARCH, 2, 10, 0, "month"), StatusGT.getAction());
        // A week task in the last of the six week rows that January touches.
        Schedule lastWeek = new Schedule(2027, Calendar.JANUARY, 31, 10, 0, "week");
        PlannerSteps.task("Trip", 30, lastWeek, StatusGT.getAction());
        Activity main = PlannerSteps.reopen("planner");
        GoalsAndTasksApp app = (GoalsAndTasksApp) main.getApplication();
        ViewPager pager = main.findViewById(R.id.pager_sched);

        // Year: February's row holds February's task alone, not early March's.
        main.findViewById(R.id.button_year).performClick();
        AppTestSupport.idle();
        assertEquals("Rent", shown(subSection(main, TODAY, "February")));

        // Month: January 2027 touches six weeks; the last, from 31 January, has its row.
        main.findViewById(R.id.button_month).performClick();
        AppTestSupport.idle();
        // At month zoom, one page ahead is the following month.
        pager.setCurrentItem(TODAY + 1);
        AppTestSupport.idle();
        assertEquals("Trip", shown(subSection(main, TODAY + 1, lastWeek.toWeekString(true, context()))));

        // December: the last row, 27 Dec - 2 Jan, opens this week; the row of 13 Dec the week two back.
        pager.setCurrentItem(TODAY);
        AppTestSupport.idle();
        subSection(main, TODAY, new Schedule("week").toWeekString(true, context())).findViewById(R.id.text_hour).performClick();
        AppTestSupport.idle();
        assertEquals(TODAY, app.currentSchedPage);
        // The header click had switched to week zoom, so month is chosen again before the next
        // row.
        main.findViewById(R.id.button_month).performClick();
        AppTestSupport.idle();
        Schedule dec13 = new Schedule(2026, Calendar.DECEMBER, 13, 10, 0, "week");
        subSection(main, TODAY, dec13.toWeekString(true, context())).findViewById(R.id.text_hour).performClick();
        AppTestSupport.idle();
        // Two weeks back is two pages before TODAY at week zoom.
        assertEquals(TODAY - 2, app.currentSchedPage);
    }

    /**
     * Returns the ShowcaseView that is showing, or null; children are searched last to first, so
     * the most recently added, drawn on top, is found first.
     */
    private static ShowcaseView showcase(View view) {
        if (view instanceof ShowcaseView) {
            return ((ShowcaseView) view).isShowing() ? (ShowcaseView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                ShowcaseView found = showcase(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void firstWeekTutorialShowsItsStepsOnceThenFreesThePlanner() {
        Activity main = PlannerSteps.signUpWithGoal("planner-tutorial@example.com");
        DrawerLayout drawer = main.findViewById(R.id.activity_drawer_layout);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tutorial_block_overlay).getVisibility());
        // During the tutorial an overlay blocks the planner and the drawer stays locked shut.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));

        List<String> drawers = new ArrayList<>();
        // Runs until no step is showing. Each pass reads the step's drawer class and its end
        // button from private fields by reflection, then clicks the button.
        for (ShowcaseView step = showcase(main.getWindow().getDecorView()); step != null;
                step = showcase(main.getWindow().getDecorView())) {
            drawers.add(ReflectionHelpers.getField(step, "showcaseDrawer").getClass().getSimpleName());
            ((View) ReflectionHelpers.getField(step, "mEndButton")).performClick();
            // Gives the next step time to appear before searching again.
            idleFor(1000);
        }
        // Eight steps; the date links, months-and-years and zoom-level steps are framed by an oval.
        assertEquals(8, drawers.size());
        assertEquals("OvalShowcaseDrawer", drawers.get(1));
        assertEquals("OvalShowcaseDrawer", drawers.get(4));
        assertEquals(View.GONE, main.findViewById(R.id.tutorial_block_overlay).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        // Inside the first week the planner is open, with the new-user note instead of a session.
        assertEquals(View.GONE, main.findViewById(R.id.planner_lock_overlay).getVisibility());
        assertEquals(main.getString(R.string.planner_free_user_new_user_info),
                ((TextView) main.findViewById(R.id.free_info_bar_text)).getText().toString());

        // Reopening shows no step, so the tutorial is not shown again.
        assertNull(showcase(PlannerSteps.reopen("planner").getWindow().getDecorView()));
    }

    @Test
    public void afterTheFirstWeekAFreeUserGetsOneFiveMinuteSessionADay() {
        Activity main = PlannerSteps.signUpWithGoal("planner-session@example.com");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        AppTestSupport.endFirstWeek(); // past the free first week, not paid

        main = PlannerSteps.reopen("planner");
        View lock = main.findViewById(R.id.planner_lock_overlay);
        TextView bar = main.findViewById(R.id.free_info_bar_text);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(main.getString(R.string.planner_free_user_session_available), bar.getText().toString());

        // Starting the session lifts the lock and stores its start time as planner_session_start.
        main.findViewById(R.id.free_info_bar_text_button).performClick();
        AppTestSupport.idle();
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(main.getString(R.string.planner_free_user_session_in_progress), bar.getText().toString());
        long started = prefs.getLong("planner_session_start", 0);
        // The stored start must fall within the last minute, i.e. just now.
        assertTrue(System.currentTimeMillis() - started < 60000);

        // Within the five minutes the session goes on; after them the planner stays locked for the day.
        assertEquals(View.GONE, PlannerSteps.reopen("planner").findViewById(R.id.planner_lock_overlay).getVisibility());
        // Moves the start back 5 × 60 × 1000 = 300000 ms, so on reopening the session counts as
        // used up.
        prefs.edit().putLong("planner_session_start", started - 5 * 60 * 1000).commit();
        main = PlannerSteps.reopen("planner");
        assertEquals(View.VISIBLE, main.findViewById(R.id.planner_lock_overlay).getVisibility());
        assertEquals(main.getString(R.string.planner_free_user_limited_access),
                ((TextView) main.findViewById(R.id.free_info_bar_text)).getText().toString());
        // With today's session spent, the start button is no longer shown.
        assertFalse(main.findViewById(R.id.free_info_bar_text_button).isShown());

        // Its info button offers the upgrade.
        main.findViewById(R.id.free_info_bar_icon_button).performClick();
        AppTestSupport.idle();
        // The neutral button of the dialog opened by the info button starts PurchaseActivity.
        AppTestSupport.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(PurchaseActivity.class.getName(), AppTestSupport.nextStarted().getComponent().getClassName());
    }
}
