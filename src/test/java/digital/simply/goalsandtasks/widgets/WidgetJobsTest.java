/*
 * Creates the countdown widget through Robolectric's AppWidgetManager shadow and reads the
 * top-left pixel of each cell's bitmap. Each cell is compared against past, now or future colours
 * for the current hour, weekday, week of month and month. Weeks count from Monday, and a sixth
 * week row must be hidden in months with fewer weeks.
 */
package digital.simply.goalsandtasks.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import digital.simply.goalsandtasks.R;

/** The countdown home-screen widget (job 34): its cells coloured past / now / future. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {

    static int expected(int cell, int now) {
        // Example: cell 3 with now 5 gives COLOR_PAST, 5 gives COLOR_NOW, 7 gives COLOR_FUTURE.
        return cell < now ? CountdownWidget.COLOR_PAST : cell == now ? CountdownWidget.COLOR_NOW : CountdownWidget.COLOR_FUTURE;
    }

    static int colour(View widget, String name) {
        Application app = RuntimeEnvironment.getApplication();
        // Looks the cell id up by its name, such as "hour7", because the ids are built from loop
        // counters.
        ImageView cell = widget.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
        // Reading real pixels needs the NATIVE graphics mode set on the class.
        return ((BitmapDrawable) cell.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void addedWidgetColoursItsCellsPastNowAndFuture() {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        // The first receiver in this package for the widget update broadcast must be
        // CountdownWidget.
        assertEquals(CountdownWidget.class.getName(), receivers.get(0).activityInfo.name);

        // Stored before the widget is created so its first drawing sees the value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weeksStart", "2").commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // createWidget returns a widget id, and getViewFor gives the view drawn for that id.
        View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(CountdownWidget.class, R.layout.widget_coutdown));

        GregorianCalendar now = new GregorianCalendar();
        // Monday as first day changes WEEK_OF_MONTH and its maximum below.
        now.setFirstDayOfWeek(Calendar.MONDAY);
        for (int hour = 0; hour < 24; hour++) {
            assertEquals("hour" + hour, expected(hour, now.get(Calendar.HOUR_OF_DAY)), colour(widget, "hour" + hour));
        }
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7; this maps Monday to 1 and Sunday to 7. Monday:
        // (2+5)%7+1=1; Sunday: (1+5)%7+1=7.
        int weekday = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        for (int day = 1; day <= 7; day++) {
            assertEquals("day" + day, expected(day, weekday), colour(widget, "day" + day));
        }
        // Months span 4 to 6 Monday-based weeks; only rows up to this count are checked.
        int weeks = now.getActualMaximum(Calendar.WEEK_OF_MONTH);
        for (int week = 1; week <= weeks; week++) {
            assertEquals("week" + week, expected(week, now.get(Calendar.WEEK_OF_MONTH)), colour(widget, "week" + week));
        }
        if (weeks < 6) {
            assertEquals(View.GONE, widget.findViewById(R.id.week6).getVisibility());
        }
        for (int month = 1; month <= 12; month++) {
            // Calendar.MONTH is zero-based, so January becomes 1.
            assertEquals("month" + month, expected(month, now.get(Calendar.MONTH) + 1), colour(widget, "month" + month));
        }
    }
}
