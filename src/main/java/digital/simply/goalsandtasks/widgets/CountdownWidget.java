/*
 * Home-screen widget showing four rows of colored cells: today's hours, this week's days, this
 * month's weeks and this year's months. Elapsed cells get one color, the current one another, and
 * upcoming ones a third. On each update, onUpdate builds a fresh calendar per widget id, inflates
 * the countdown layout into RemoteViews, lets the four update methods paint the cells, and pushes
 * the result through AppWidgetManager. Each update method picks past, current or future and hands
 * a one-pixel bitmap of that color to a select method that maps the index to its view id. Nothing
 * is kept between updates.
 */
package digital.simply.goalsandtasks.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CountdownWidget extends AppWidgetProvider {
    /**
     * Opaque ARGB fill colors (top byte FF) for the current, upcoming and elapsed cells.
     */
    public static final int COLOR_NOW = 0xFFFD8624;
    public static final int COLOR_FUTURE = 0xFF1D7874;
    public static final int COLOR_PAST = 0xFF475C6F;
    static final String TAG = "WidgetClock";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(TAG, "widget: called onUpdate ");

        for (int widgetId : appWidgetIds) {

            GregorianCalendar calendar = makeCalendar();

            RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(),
                    R.layout.widget_coutdown);

            // Day Part
            updateDay(calendar, views);
            // Week Part
            updateWeek(calendar, views);
            // Month Part
            updateMonth(calendar, views);
            // Year Part
            updateYear(calendar, views);

            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }

    /**
     * Paints hour cells from HOUR_OF_DAY, which runs 0 to 23. For hour 14, cells 0 to 13 get the
     * past color, 14 the current color and 15 onward the future color. The loops reach 24, but
     * selectHour has no cell for 24, so that index changes nothing.
     */
    private void updateDay(Calendar calendar, RemoteViews views) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // draw the past hours
        for (int hourNow = 0; hourNow < hour && hourNow <= 24; hourNow++) {
            // A single-pixel bitmap filled with one color serves as the cell's image.
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(COLOR_PAST);
            selectHour(hourNow, views, bitmap);
        }

        int hourNow = hour;

        // draw the current hour
        if (hour <= 24) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(COLOR_NOW);
            selectHour(hourNow, views, bitmap);
        }

        hourNow = hour + 1;

        // draw the future hours
        for (; hourNow > hour && hourNow <= 24; hourNow++) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(COLOR_FUTURE);
            selectHour(hourNow, views, bitmap);
        }
    }

    /**
     * DAY_OF_WEEK keeps Sunday = 1 whatever first day the calendar uses, so it goes through
     * Utils.getAdjustedDayOfWeek before being compared with cell positions 1 to 7. Every one of
     * the seven cells is painted on each pass.
     */
    private void updateWeek(Calendar calendar, RemoteViews views) {
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        day = Utils.getAdjustedDayOfWeek(day);

        for (int dayNow = 1; dayNow <= 7; dayNow++) {

            // draw the past days
            if (dayNow < day) {
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(COLOR_PAST);
                selectDay(dayNow, views, bitmap);
            }

            // draw the current day
            else if (dayNow == day) {
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                int color = COLOR_NOW;
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(color);
                selectDay(dayNow, views, bitmap);
            }

            // draw the future days
            else {
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(COLOR_FUTURE);
                selectDay(dayNow, views, bitmap);
            }

        }
    }

    /**
     * WEEK_OF_MONTH and its actual maximum depend on the week start set in resetCalSettings, so
     * the same date can land in a different row under another week start. The maximum decides how
     * many week rows stay visible.
     */
    private void updateMonth(Calendar calendar, RemoteViews views) {
        int week = calendar.get(Calendar.WEEK_OF_MONTH);
        int weekNow;
        int maxNumberOfWeeks = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);

        // Both optional rows are made visible first so the branches below only need to hide them;
        // with a maximum of 6 neither is hidden.
        views.setViewVisibility(R.id.week5, View.VISIBLE);
        views.setViewVisibility(R.id.week6, View.VISIBLE);
        if (maxNumberOfWeeks == 4) {
            // hide weeks 5 and 6
            views.setViewVisibility(R.id.week5, View.GONE);
            views.setViewVisibility(R.id.week6, View.GONE);
        } else if (maxNumberOfWeeks == 5) {
            // hide week 6
            views.setViewVisibility(R.id.week6, View.GONE);
        }

        // After this loop weekNow equals week unless week exceeds the maximum, so it becomes the
        // current index. For week 3 of 5, weeks 1 and 2 are past, 3 is current, and 4 and 5 are
        // future.
        for (weekNow = 1; weekNow < week && weekNow <= maxNumberOfWeeks; weekNow++) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(COLOR_PAST);
            selectWeek(weekNow, views, bitmap);
        }

        // False only when the first loop stopped at maximum + 1, leaving no row to mark as
        // current.
        if (weekNow <= maxNumberOfWeeks) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(COLOR_NOW);
            selectWeek(weekNow, views, bitmap);
        }

        // Starts one after the current index; the weekNow > week test keeps it from repainting
        // anything at or before the current week.
        for (weekNow = weekNow + 1; weekNow > week && weekNow <= maxNumberOfWeeks; weekNow++) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(COLOR_FUTURE);
            selectWeek(weekNow, views, bitmap);
        }
    }

    private void updateYear(Calendar calendar, RemoteViews views) {
        // Calendar.MONTH is zero-based, so 1 is added to match cells month1 to month12. In March,
        // month is 3: cells 1 and 2 are past, 3 is current, and 4 to 12 are future.
        int month = calendar.get(Calendar.MONTH) + 1;
        int monthNow;

        // draw the past months
        for (monthNow = 1; monthNow < month && monthNow <= 12; monthNow++) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(COLOR_PAST);
            selectMonth(monthNow, views, bitmap);
        }

        // draw the current month
        if (monthNow <= 12) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(COLOR_NOW);
            selectMonth(monthNow, views, bitmap);
        }

        // draw the future months
        for (monthNow = (monthNow + 1); monthNow > month && monthNow <= 12; monthNow++) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(COLOR_FUTURE);
            selectMonth(monthNow, views, bitmap);
        }
    }

    /**
     * Builds a calendar for the present moment in the device's default time zone with the app's
     * week start. A new one is made for each widget on every update.
     */
    private static GregorianCalendar makeCalendar() {
        final GregorianCalendar cal = (GregorianCalendar)
                GregorianCalendar.getInstance(TimeZone.getDefault());
        resetCalSettings(cal);
        return cal;
    }

    /**
     * The week start from GoalsAndTasksApp.getWeekStart() changes how updateMonth's WEEK_OF_MONTH
     * and its maximum are computed, but not the DAY_OF_WEEK values.
     */
    private static void resetCalSettings(GregorianCalendar cal) {
        TimeZone appTimezone = TimeZone.getDefault();
        cal.setTimeZone(appTimezone);
        cal.setFirstDayOfWeek(GoalsAndTasksApp.getWeekStart());
    }

    /**
     * Maps hour index 0 to 23 to its image view and sets the bitmap; any other value leaves the
     * views unchanged. The conditions exclude each other, so at most one view is set per call.
     */
    private void selectHour(int hour, RemoteViews views, Bitmap bitmap) {
        if (hour == 0) {
            views.setImageViewBitmap(R.id.hour0, bitmap);
        }
        if (hour == 1) {
            views.setImageViewBitmap(R.id.hour1, bitmap);
        }
        if (hour == 2) {
            views.setImageViewBitmap(R.id.hour2, bitmap);
        }
        if (hour == 3) {
            views.setImageViewBitmap(R.id.hour3, bitmap);
        }
        if (hour == 4) {
            views.setImageViewBitmap(R.id.hour4, bitmap);
        }
        if (hour == 5) {
            views.setImageViewBitmap(R.id.hour5, bitmap);
        }
        if (hour == 6) {
            views.setImageViewBitmap(R.id.hour6, bitmap);
        }
        if (hour == 7) {
            views.setImageViewBitmap(R.id.hour7, bitmap);
        }
        if (hour == 8) {
            views.setImageViewBitmap(R.id.hour8, bitmap);
        }
        if (hour == 9) {
            views.setImageViewBitmap(R.id.hour9, bitmap);
        }
        if (hour == 10) {
            views.setImageViewBitmap(R.id.hour10, bitmap);
        }
        if (hour == 11) {
            views.setImageViewBitmap(R.id.hour11, bitmap);
        }
        if (hour == 12) {
            views.setImageViewBitmap(R.id.hour12, bitmap);
        }
        if (hour == 13) {
            views.setImageViewBitmap(R.id.hour13, bitmap);
        }
        if (hour == 14) {
            views.setImageViewBitmap(R.id.hour14, bitmap);
        }
        if (hour == 15) {
            views.setImageViewBitmap(R.id.hour15, bitmap);
        }
        if (hour == 16) {
            views.setImageViewBitmap(R.id.hour16, bitmap);
        }
        if (hour == 17) {
            views.setImageViewBitmap(R.id.hour17, bitmap);
        }
        if (hour == 18) {
            views.setImageViewBitmap(R.id.hour18, bitmap);
        }
        if (hour == 19) {
            views.setImageViewBitmap(R.id.hour19, bitmap);
        }
        if (hour == 20) {
            views.setImageViewBitmap(R.id.hour20, bitmap);
        }
        if (hour == 21) {
            views.setImageViewBitmap(R.id.hour21, bitmap);
        }
        if (hour == 22) {
            views.setImageViewBitmap(R.id.hour22, bitmap);
        }
        if (hour == 23) {
            views.setImageViewBitmap(R.id.hour23, bitmap);
        }
    }

    /**
     * Same mapping for the seven day cells, indices 1 to 7.
     */
    private void selectDay(int day, RemoteViews views, Bitmap bitmap) {
        if (day == 1) {
            views.setImageViewBitmap(R.id.day1, bitmap);
        }
        if (day == 2) {
            views.setImageViewBitmap(R.id.day2, bitmap);
        }
        if (day == 3) {
            views.setImageViewBitmap(R.id.day3, bitmap);
        }
        if (day == 4) {
            views.setImageViewBitmap(R.id.day4, bitmap);
        }
        if (day == 5) {
            views.setImageViewBitmap(R.id.day5, bitmap);
        }
        if (day == 6) {
            views.setImageViewBitmap(R.id.day6, bitmap);
        }
        if (day == 7) {
            views.setImageViewBitmap(R.id.day7, bitmap);
        }
    }

    /**
     * Same mapping for week rows 1 to 6; rows 5 and 6 still receive their bitmap even when
     * updateMonth has hidden them.
     */
    private void selectWeek(int week, RemoteViews views, Bitmap bitmap) {
        if (week == 1) {
            views.setImageViewBitmap(R.id.week1, bitmap);
        }
        if (week == 2) {
            views.setImageViewBitmap(R.id.week2, bitmap);
        }
        if (week == 3) {
            views.setImageViewBitmap(R.id.week3, bitmap);
        }
        if (week == 4) {
            views.setImageViewBitmap(R.id.week4, bitmap);
        }
        if (week == 5) {
            views.setImageViewBitmap(R.id.week5, bitmap);
        }
        if (week == 6) {
            views.setImageViewBitmap(R.id.week6, bitmap);
        }
    }

    /**
     * Same mapping for month cells 1 to 12, matching the one-based value updateYear computes.
     */
    private void selectMonth(int month, RemoteViews views, Bitmap bitmap) {
        if (month == 1) {
            views.setImageViewBitmap(R.id.month1, bitmap);
        }
        if (month == 2) {
            views.setImageViewBitmap(R.id.month2, bitmap);
        }
        if (month == 3) {
            views.setImageViewBitmap(R.id.month3, bitmap);
        }
        if (month == 4) {
            views.setImageViewBitmap(R.id.month4, bitmap);
        }
        if (month == 5) {
            views.setImageViewBitmap(R.id.month5, bitmap);
        }
        if (month == 6) {
            views.setImageViewBitmap(R.id.month6, bitmap);
        }
        if (month == 7) {
            views.setImageViewBitmap(R.id.month7, bitmap);
        }
        if (month == 8) {
            views.setImageViewBitmap(R.id.month8, bitmap);
        }
        if (month == 9) {
            views.setImageViewBitmap(R.id.month9, bitmap);
        }
        if (month == 10) {
            views.setImageViewBitmap(R.id.month10, bitmap);
        }
        if (month == 11) {
            views.setImageViewBitmap(R.id.month11, bitmap);
        }
        if (month == 12) {
            views.setImageViewBitmap(R.id.month12, bitmap);
        }
    }
}
