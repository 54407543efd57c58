/*
 * Checks the overview section of the main screen after signing up and seeding goals and completed
 * tasks. Each chart is the first child of a holder view. The tests compare those children before
 * and after toggles and section switches to detect a redraw. Pie slices are read by tapping the
 * centre and taking the toast. The streak row is read from seven counters looked up by resource
 * name. A second test runs under a shifted clock at the turn of the year and reads bar labels from
 * the week charts.
 */
package digital.simply.goalsandtasks.ui;

import static digital.simply.goalsandtasks.AppTestSupport.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Schedule;

/** The overview: ideal and real pie charts, the time spent and scheduled charts with their toggles, the streak row. */
@RunWith(RobolectricTestRunner.class)
public class OverviewJobsTest {

    private static View chart(MainActivity main, int holder) {
        // A redraw replaces this child, which the identity checks below rely on.
        return ((ViewGroup) main.findViewById(holder)).getChildAt(0);
    }

    /** A tap on the middle of a pie chart; returns the toast it shows. */
    private static String tapPie(MainActivity main, int holder) {
        View pie = chart(main, holder);
        long now = SystemClock.uptimeMillis();
        // A press and release at the centre, then a click, so both the chart's touch and click
        // handling run; the result is the latest toast shown.
        pie.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pie.getWidth() / 2f, pie.getHeight() / 2f, 0));
        pie.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, pie.getWidth() / 2f, pie.getHeight() / 2f, 0));
        pie.performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The streak row's day counts from the first circle, "-" where none shows. */
    private static String streakRow(MainActivity main) {
        StringBuilder row = new StringBuilder();
        // Counters streak_count_0 to streak_count_6 are looked up by name; hidden ones print "-",
        // so "1 - - - - - -" means only the first shows.
        for (int i = 0; i < 7; i++) {
            TextView count = main.findViewById(main.getResources().getIdentifier("streak_count_" + i, "id", main.getPackageName()));
            row.append(i > 0 ? " " : "").append(count.getVisibility() == View.VISIBLE ? count.getText() : "-");
        }
        return row.toString();
    }

    @Test
    public void theOverviewShowsTheGoalsTimeAndTheStreak() {
        MainActivity main = (MainActivity) signUp("overview-job@example.com");
        Goal health = new Goal("Health", 0xFF33AA33, 5, "active", Goal.NOT_SHARED);
        GoalsAndTasksApp.getAppData().insertGoal(health);
        Goal work = addGoal("Work", 10);
        // Sixty minutes done on Health only, so the real pie is 100% Health.
        completeTask(health, "Run", 60);

        section(main, R.id.overview_menu_item);
        assertNotNull(chart(main, R.id.chart_ideal_goals));
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.textViewWarningNoIdealGoals).getVisibility());
        assertTrue(tapPie(main, R.id.chart_real_goals).startsWith("100% Health"));

        assertEquals(main.getString(R.string.streak_days, 1), text(main, R.id.streak_text));
        assertEquals(main.getString(R.string.streak_info_first_day), text(main, R.id.streak_info_text));
        assertEquals(View.GONE, main.findViewById(R.id.streak_challenge_info_box).getVisibility());
        assertEquals("1 - - - - - -", streakRow(main));   // joined today: the row starts today

        View spent = chart(main, R.id.chart_goal_time_spent);
        View sched = chart(main, R.id.chart_goal_time_sched);
        click(main, R.id.button_time_spent_weekly);
        click(main, R.id.button_time_sched_monthly);
        // Each toggle replaces its chart view with a new one.
        assertNotSame(spent, chart(main, R.id.chart_goal_time_spent));
        assertNotSame(sched, chart(main, R.id.chart_goal_time_sched));

        work.setHoursPerWeek(30);   // the budget changed
        GoalsAndTasksApp.getAppData().updateGoal(work);
        // 120 minutes on Work next to Health's 60 gives Work 120 / 180 of the time, shown as 67%.
        completeTask(work, "Report", 120);
        // Leaving for goals and coming back rebuilds the overview from the changed data.
        section(section(main, R.id.goal_menu_item), R.id.overview_menu_item);
        assertEquals("30 " + main.getString(R.string.hrs_per_wk) + " Work", tapPie(main, R.id.chart_ideal_goals));
        assertTrue(tapPie(main, R.id.chart_real_goals).startsWith("67% Work"));

        GregorianCalendar joined = new GregorianCalendar();
        joined.add(Calendar.DAY_OF_MONTH, -7);
        // Moves the join date a week back so the row no longer starts at today.
        prefs().edit().putString("timestampJoined", Schedule.convertToDbDatetimeCal(joined)).commit();
        section(section(main, R.id.goal_menu_item), R.id.overview_menu_item);
        assertEquals("0 0 0 0 0 2 -", streakRow(main));   // a week after joining, today keeps its past days in view
    }

    /** At the turn of the year the week charts hold this week, week 1 of the next year, with its time. */
    @Test
    @Config(shadows = NewYearClock.class, instrumentedPackages = "digital.simply.goalsandtasks.model")
    public void theWeekChartsAtTheTurnOfTheYear() {
        MainActivity main = (MainActivity) signUp("overview-new-year@example.com");
        Goal health = addGoal("Health", 5);
        completeTask(health, "Run", 60);
        addTask(health, "Swim", 30, new Schedule("week"), "Action");
        section(main, R.id.overview_menu_item);
        click(main, R.id.button_time_spent_weekly);
        click(main, R.id.button_time_sched_weekly);
        // The 60-minute task shows as 1.0 hour spent in the current week. The 30-minute task shows
        // as 0.5 scheduled there, and the next week as 0.0.
        String spent = bars(chart(main, R.id.chart_goal_time_spent)), planned = bars(chart(main, R.id.chart_goal_time_sched));
        assertTrue(spent, spent.endsWith("12/27- 1.0"));
        assertTrue(planned, planned.startsWith("12/27- 0.5, 1/3- 0.0"));
    }
}
