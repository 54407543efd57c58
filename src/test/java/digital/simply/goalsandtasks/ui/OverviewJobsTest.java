package digital.simply.goalsandtasks.ui;

import static digital.simply.goalsandtasks.AppTestSupport.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
        return ((ViewGroup) main.findViewById(holder)).getChildAt(0);
    }

    @Test
    public void theOverviewShowsTheGoalsTimeAndTheStreak() {
        MainActivity main = (MainActivity) signUp("overview-job@example.com");
        Goal health = new Goal("Health", 0xFF33AA33, 5, "active", Goal.NOT_SHARED);
        GoalsAndTasksApp.getAppData().insertGoal(health);
        addGoal("Work", 10);
        completeTask(health, "Run", 60);

        section(main, R.id.overview_menu_item);
        assertNotNull(chart(main, R.id.chart_ideal_goals));
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.textViewWarningNoIdealGoals).getVisibility());
        View real = chart(main, R.id.chart_real_goals);
        long now = SystemClock.uptimeMillis();
        real.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, real.getWidth() / 2f, real.getHeight() / 2f, 0));
        real.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, real.getWidth() / 2f, real.getHeight() / 2f, 0));
        real.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("100% Health"));

        assertEquals(main.getString(R.string.streak_days, 1), text(main, R.id.streak_text));
        assertEquals(main.getString(R.string.streak_info_first_day), text(main, R.id.streak_info_text));
        assertEquals(View.GONE, main.findViewById(R.id.streak_challenge_info_box).getVisibility());
        int shown = 0;
        for (int i = 0; i < 7; i++) {
            TextView count = main.findViewById(main.getResources().getIdentifier("streak_count_" + i, "id", main.getPackageName()));
            if (count.getVisibility() == View.VISIBLE && count.getText().toString().equals("1")) shown++;
        }
        assertEquals(1, shown);

        View spent = chart(main, R.id.chart_goal_time_spent);
        View sched = chart(main, R.id.chart_goal_time_sched);
        click(main, R.id.button_time_spent_weekly);
        click(main, R.id.button_time_sched_monthly);
        assertNotSame(spent, chart(main, R.id.chart_goal_time_spent));
        assertNotSame(sched, chart(main, R.id.chart_goal_time_sched));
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
        String spent = bars(chart(main, R.id.chart_goal_time_spent)), planned = bars(chart(main, R.id.chart_goal_time_sched));
        assertTrue(spent, spent.endsWith("12/27- 1.0"));
        assertTrue(planned, planned.startsWith("12/27- 0.5, 1/3- 0.0"));
    }
}
