package digital.simply.goalsandtasks.model;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The week a date is scheduled in, which the planner's week pages, month rows and week titles are built from. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

    @Test
    public void theWeekOfADayAroundNewYearHoldsThatDay() {
        // Late December days can fall in week 1 of the next year, early January ones in the last week of the year before.
        for (int day = 20; day <= 31 + 10; day++) {
            // Days 32 to 41 run past December, into 1 to 10 January 2027.
            Schedule date = new Schedule(2026, Calendar.DECEMBER, day, 10, 0, Schedule.G_WEEK);
            long at = date.getDatetime().getTimeInMillis();
            // Used as the assertion message, so a failure names the date.
            String shown = Schedule.convertToDbDatetime(date);
            // Both bounds are inclusive: the first and last minute belong to the week.
            assertTrue(shown, date.firstMinute().getDatetime().getTimeInMillis() <= at);
            assertTrue(shown, at <= date.lastMinute().getDatetime().getTimeInMillis());
        }
    }
}
