package digital.simply.goalsandtasks.model;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A class to manage time, abstracting a bit from the minutae and syntax of dealing directly with
 * the calendar (and thus Date and Time). An Object-Oriented API for the built-in GregorianCalendar
 * and java.text.SimpleDateformat classes. This class can store and utilize Dates and Times at
 * different lengths of recurrence. Five granularity options are supported: year, month, week,
 * day, and time. The "date" and "time" formats are read from the user's preferences and are
 * stored as statics for easy retrieval. The first day of the week follows the user's preference.
 * Dates are stored internally as time (with full granularity) regardless of how long their
 * recurrence is, which enables easy comparison.
 *
 * The Schedule class does not directly handle saving dates in the database. Instead, Schedules
 * and database datetime strings can be converted back and forth with the static methods: <ul>
 *       <li>{@link #convertFromDbDatetime(String) convertFromDbDatetime()}
 *       <li>{@link #convertToDbDatetime(Schedule) convertToDbDatetime()}
 * </ul>
 */
public class Schedule {
    static final String SIMPLE_TIMESTAMP = "yyyy-MM-dd HH:mm:ss";
    static final String OLD_TIMESTAMP = "yyyy-MM-dd HH:mm";
    public static final String G_YEAR = "year";
    public static final String G_MONTH = "month";
    public static final String G_WEEK = "week";
    public static final String G_DAY = "day";
    public static final String G_TIME = "time";
    public static final int MIN_YEAR = 2014;
    static String dateFormat;
    static String timeFormat;
    /**
     * This is mutable and public; every calendar and formatter in this class reads it at call
     * time.
     */
    public static TimeZone TIMEZONE = TimeZone.getDefault();
    public static Locale LOCALE = Locale.getDefault();
    static final String TAG = "Schedule Class";
    private GregorianCalendar datetime;
    private String granularity;
    /**
     * This is read once when the class loads. A later change to the preference is only picked up
     * by this field if it is reassigned.
     */
    static int weekStart = GoalsAndTasksApp.getWeekStart();

    //Constructors
    /**
     * Initialize Schedule object with a DateTime string in the format of {@link #SIMPLE_TIMESTAMP}
     * and a recurrence period (granularity string). The string for granularity can be any of the
     * string statics in Schedule. e.g. {@link #G_YEAR}.
     * <p>
     * String data should not have timezone info with it per {@link #SIMPLE_TIMESTAMP}. The string
     * is read in {@link #TIMEZONE}.
     * @param dateString a string in the {@link #SIMPLE_TIMESTAMP} format to set the Schedule's
     *                   DateTime to
     * @param period the granularity of the date String or recurrence of the Schedule
     */
    public Schedule(String dateString, String period) {
        GregorianCalendar cal = convertFromDbDatetime(dateString);
        this.datetime = cal;
        resetCalSettings(this.datetime);
        // An unrecognised period leaves granularity null, and later equals calls on it throw a
        // NullPointerException.
        if (period.equals(G_YEAR))
            granularity = G_YEAR;
        else if (period.equals(G_MONTH))
            granularity = G_MONTH;
        else if (period.equals(G_WEEK))
            granularity = G_WEEK;
        else if (period.equals((G_DAY)))
            granularity = G_DAY;
        else if (period.equals(G_TIME))
            granularity = G_TIME;
    }

    /**
     * Initialize Schedule object for a specific datetime. The java.util.Calendar values are
     * supplied just as they are, e.g. February would be 1 as a month value. Fields that are not
     * given (seconds, milliseconds) keep the current time's values.
     * @param year e.g. 2018
     * @param month 0-indexed month value (January is 0)
     * @param day day of month (1st of month is 1)
     * @param hour hour value for Calendar.HOUR_OF_DAY (0 - 23)
     * @param minute 0-indexed minute
     * @param granularity the recurrence of the Schedule
     */
    public Schedule(int year, int month, int day, int hour, int minute, String granularity) {
        this.granularity = granularity;
        // makeCalendar starts at the current instant, so seconds and milliseconds carry over from
        // now and two Schedules built from the same arguments can differ.
        this.datetime = makeCalendar();
        datetime.set(Calendar.YEAR, year);
        datetime.set(Calendar.MONTH, month);
        datetime.set(Calendar.DATE, day);
        // Calendar.HOUR_OF_DAY is the 24-hour field, so it does not depend on the current AM/PM
        // field.
        datetime.set(Calendar.HOUR_OF_DAY, hour);
        datetime.set(Calendar.MINUTE, minute);
        resetCalSettings(this.datetime);
    }

    /**
     * Sets individual Schedule object to the current date and time, with the granularity
     * indicated by the caller.
     * @param granularity e.g. the frequency or measurement of time to use. e.g. should we reference
     *                    the current day (of month), week (of year), month (of year), or year?
     *                    use "year", "month", "week", "day", and "time" to designate.
     */
    public Schedule(String granularity){
        this.datetime = makeCalendar();
        this.granularity = granularity;
        resetCalSettings(this.datetime);
    }

    //database conversion
    public static GregorianCalendar convertFromDbDatetime(String date) {
        return convertFromDbDatetime(date, TIMEZONE);
    }

    /**
     * Parses a {@link #SIMPLE_TIMESTAMP} string in the given timezone, falling back to the
     * {@link #OLD_TIMESTAMP} format. If neither parses, the calendar stays at the current time.
     */
    public static GregorianCalendar convertFromDbDatetime(String date, TimeZone otherTimezone) {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(SIMPLE_TIMESTAMP, Schedule.LOCALE);
        dateTimeFormat.setTimeZone(otherTimezone);
        // makeCalendar has already applied the week start, but parsing into it through setTime
        // does not change that. resetCalSettings below reapplies the zone and week start anyway.
        GregorianCalendar cal = makeCalendar();
        try {
            // SimpleDateFormat parsing is lenient by default, so out-of-range fields roll over
            // instead of failing.
            cal.setTime(dateTimeFormat.parse(date));

        } catch (ParseException e1) {
            //SimpleTimestamp String wasn't properly formatted
            try {
                dateTimeFormat = new SimpleDateFormat(OLD_TIMESTAMP, Schedule.LOCALE);
                // The fallback parse always uses Schedule.TIMEZONE, even when a different zone was
                // passed in. Only SIMPLE_TIMESTAMP strings honour otherTimezone.
                dateTimeFormat.setTimeZone(Schedule.TIMEZONE);
                cal.setTime(dateTimeFormat.parse(date));
            } catch (ParseException e2) {
                // When neither format parses, the error is recorded and the calendar keeps the
                // current time from makeCalendar. Callers get "now" instead of an exception.
                FirebaseCrashlytics.getInstance().setCustomKey("database-datestring", date);
                e1.printStackTrace();
                e2.printStackTrace();
            }
        }
        resetCalSettings(cal);
        return cal;
    }

    public static String convertToDbDatetime(Schedule theDate) {
        return convertToDbDatetimeCal(theDate.datetime);
    }

    public static String convertToDbDatetimeCal(GregorianCalendar greg) {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(SIMPLE_TIMESTAMP, Schedule.LOCALE);
        dateTimeFormat.setTimeZone(Schedule.TIMEZONE);
        return dateTimeFormat.format(greg.getTime());
    }

    public static GregorianCalendar makeCalendar(){
        // getInstance may return a non-Gregorian calendar for some default locales, in which case
        // this cast would fail.
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance(TIMEZONE);
        resetCalSettings(calendar);
        return calendar;
    }

    private static void resetCalSettings(GregorianCalendar calendar){
        calendar.setTimeZone(TIMEZONE);
        // The week start changes what WEEK_OF_YEAR and the week boundaries mean. Every calendar
        // goes through here so that week numbers stay comparable.
        calendar.setFirstDayOfWeek(weekStart);
    }

    /**
     * Scales the amount of time the user expects to put in by the selected timeframe.
     * Unknown timeframes give 0.
     * @param selectedFrame The user's selected expected completion frequency
     * @param selectedVal The amount of time the user expects to put into the event (e.g. 3 hours)
     * @param timeFrameVal The amount of the selected granularity the user wants to put into the goal
     *                     (e.g. 6 weeks)
     * @return the scaled amount of time
     */
    public static Double findActivePref(String selectedFrame, int timeFrameVal, Double selectedVal) {
        Double weekly = 0.d;
        if (selectedFrame.equals(G_YEAR)) {
            // Example: 2 hours per year with timeFrameVal 1 gives 2*1*52 = 104. The G_DAY case
            // ignores timeFrameVal, and any other frame returns 0.
            weekly = selectedVal*timeFrameVal*52d;
        }
        else if (selectedFrame.equals(G_MONTH)) {
            // The operators are evaluated left to right, so this is
            // (selectedVal*timeFrameVal/7)*30. Example: 3 and 2 give 6/7*30 ≈ 25.7.
            weekly = selectedVal*timeFrameVal/7*30d;
        }
        else if (selectedFrame.equals(G_WEEK)) {
            weekly = selectedVal*timeFrameVal;
        }
        else if (selectedFrame.equals(G_DAY)) {
            weekly = selectedVal;
        }
        return weekly;
    }
    public static String createUTCTimestamp() {
        SimpleDateFormat f = new SimpleDateFormat(Schedule.SIMPLE_TIMESTAMP, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        return f.format(today.getTime());
    }
    public static String createUTCTimestamp(Calendar cal) {
        SimpleDateFormat f = new SimpleDateFormat(Schedule.SIMPLE_TIMESTAMP, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // This changes the caller's calendar zone as a side effect. The instant stays the same,
        // but field reads afterwards are in UTC.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(cal.getTime());
    }
    public static String createFirebaseTimestamp() {
        // The z pattern adds a zone name, and the double dashes keep the stamp free of spaces and
        // colons.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd--HH-mm--ss-SSS--z", Locale.ENGLISH);
        f.setTimeZone(TIMEZONE);
        GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance(TIMEZONE);
        return f.format(today.getTime());
    }
    public static String createFirebaseDatestamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        f.setTimeZone(TIMEZONE);
        GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance(TIMEZONE);
        return f.format(today.getTime());
    }
    public static String createFirebaseDatestampUTC() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        return f.format(today.getTime());
    }
    public static long createUnixTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }
    public static long createUnixTimestampFromUTCTimestamp(String dateString) {
        // The string is read as UTC, but an OLD_TIMESTAMP string falls back to Schedule.TIMEZONE
        // in convertFromDbDatetime. An unparseable string gives the current time.
        return convertFromDbDatetime(dateString, TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000L;
    }
    public static int getUTCYear(){
        GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        // UTC week numbers always start on Monday, independent of the user's weekStart.
        today.setFirstDayOfWeek(Calendar.MONDAY);
        return today.get(Calendar.YEAR);
    }
    public static int getUTCWeekOfYear(){
        GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        today.setFirstDayOfWeek(Calendar.MONDAY);
        return today.get(Calendar.WEEK_OF_YEAR);
    }

    //sub-methods
    public Boolean isSame(Schedule otherDate) {
        // GregorianCalendar.equals also compares settings such as time zone and first day of week,
        // not only the instant. Schedules built with different settings are not the same even at
        // one instant.
        return this.granularity.equals(otherDate.getGranularity()) && this.datetime.equals(otherDate.getDatetime());
    }

    /**
     * Returns whether or not the two Schedule objects cover the same period of time, i.e. their
     * first and last minutes are the same.
     *
     * @param otherDate object to compare to this Schedule object.
     * @return whether the two Schedules represent the same period of time
     */
    public Boolean isSameSignificance(Schedule otherDate) {
        // For G_TIME, firstMinute and lastMinute return this, so two G_TIME schedules match only
        // on the same second. Other granularities are compared on their whole span. The bounds
        // keep the milliseconds of the moment they are made, so they are compared to the second.
        return convertToDbDatetime(this.firstMinute()).equals(convertToDbDatetime(otherDate.firstMinute()))
                && convertToDbDatetime(this.lastMinute()).equals(convertToDbDatetime(otherDate.lastMinute()));
    }

    public Schedule copy() {
        Schedule dupe = new Schedule(granularity);
        // Round-tripping through the database string gives the copy its own calendar. Seconds
        // survive in SIMPLE_TIMESTAMP, but milliseconds are lost, so the copy may not compare
        // equal to the original with isSame.
        dupe.datetime = convertFromDbDatetime(convertToDbDatetime(this));
        return dupe;
    }

    public Boolean isBetween(Schedule otherDate, Schedule otherOtherDate) {
        // Both bounds are exclusive. A datetime equal to either end is not between them.
        if (datetime.after(otherDate.datetime) && datetime.before(otherOtherDate.datetime))
            return true;
        return false;
    }

    public Boolean isAfter(Schedule otherDate) {
        if (datetime.after(otherDate.datetime))
            return true;
        return false;
    }

    /**
     * Sets the hour and minute of the Schedule to now. For week, month and year granularity, the
     * day is also set to today when the Schedule falls in the current week, month or year.
     */
    public void cleanMe() {
        // A fresh Schedule holds the current time, and its fields serve as the values for "now".
        Schedule defaultSch = new Schedule(granularity);
        if (granularity.equals(G_DAY)) {
            datetime.set(Calendar.MINUTE, defaultSch.getMinute());
            datetime.set(Calendar.HOUR_OF_DAY, defaultSch.getHourOfDay());
        }
        else if (granularity.equals(G_WEEK)) {
            datetime.set(Calendar.MINUTE, defaultSch.getMinute());
            datetime.set(Calendar.HOUR_OF_DAY, defaultSch.getHourOfDay());
            if (getWeekOfYear() == defaultSch.getWeekOfYear() && datetime.getWeekYear() == defaultSch.getDatetime().getWeekYear())
                datetime.set(Calendar.DAY_OF_YEAR, defaultSch.getDayOfYear());
        }
        else if (granularity.equals(G_MONTH)) {
            datetime.set(Calendar.MINUTE, defaultSch.getMinute());
            datetime.set(Calendar.HOUR_OF_DAY, defaultSch.getHourOfDay());
            if (getMonth() == defaultSch.getMonth() && getYear() == defaultSch.getYear())
                datetime.set(Calendar.DAY_OF_YEAR, defaultSch.getDayOfYear());
        }
        else if (granularity.equals(G_YEAR)) {
            datetime.set(Calendar.MINUTE, defaultSch.getMinute());
            datetime.set(Calendar.HOUR_OF_DAY, defaultSch.getHourOfDay());
            if (getYear() == defaultSch.getYear())
                datetime.set(Calendar.DAY_OF_YEAR, defaultSch.getDayOfYear());
        }
    }

    //getters and setters
    public GregorianCalendar getDatetime() { return datetime; }

    public String getGranularity() { return granularity; }

    public void setGranularity(String granularity) { this.granularity = granularity; }

    public int getMinute() { return this.datetime.get(Calendar.MINUTE); }

    public void setMinute(int val) { this.datetime.set(Calendar.MINUTE, val); }

    public int getHourOfDay() { return this.datetime.get(Calendar.HOUR_OF_DAY); }

    public void setHourOfDay(int val) { this.datetime.set(Calendar.HOUR_OF_DAY, val); }

    public int getDayOfMonth() { return this.datetime.get(Calendar.DATE);}

    public void setDayOfMonth(int val) { this.datetime.set(Calendar.DATE, val); }

    public int getDayOfYear() { return this.datetime.get(Calendar.DAY_OF_YEAR); }

    public int getWeekOfYear() { return this.datetime.get(Calendar.WEEK_OF_YEAR); }

    public void setWeekOfYear(int val) { this.datetime.set(Calendar.WEEK_OF_YEAR, val); }

    public int getMonth() { return this.datetime.get(Calendar.MONTH); }

    public void setMonth(int val) { this.datetime.set(Calendar.MONTH, val); }

    public int getYear() { return this.datetime.get(Calendar.YEAR); }

    public void setYear(int val) { this.datetime.set(Calendar.YEAR, val); }

    public static int getThisYear() { return Schedule.makeCalendar().get(Calendar.YEAR); }

    public static int getThisMonth() { return Schedule.makeCalendar().get(Calendar.MONTH); }

    public static int getThisWeek() { return Schedule.makeCalendar().get(Calendar.WEEK_OF_YEAR);}

    public static int getThisDate() { return Schedule.makeCalendar().get(Calendar.DATE); }

    public static int getThisDayOfYear() { return Schedule.makeCalendar().get(Calendar.DAY_OF_YEAR); }

    public static int getThisHour() { return Schedule.makeCalendar().get(Calendar.HOUR_OF_DAY); }

    public static int getThisMinute() {return Schedule.makeCalendar().get(Calendar.MINUTE); }


    //format methods
    private void updatePrefs(Context context){
        Schedule.timeFormat = ((GoalsAndTasksApp) context.getApplicationContext()).getTimeFormat();
        Schedule.dateFormat = ((GoalsAndTasksApp) context.getApplicationContext()).getDateFormat();
    }

    /**
     * Returns a String representing the Schedule's DateTime, truncated to the Schedule's
     * granularity. Truncated dateStrings will include information from the Context Shared
     * Preferences set by the user.
     * @param context to update the global date and time format variables with shared preferences
     * @return a string with the date "e.g., Aug 10"
     */
    public String toFormatedString(Context context) {
        updatePrefs(context);
        // Passing true forces every to*String helper to format the value instead of returning its
        // "any…" placeholder.
        Boolean default2true = new Boolean(true); //this is a convenience to avoid doing two more methods than needed.
        if (granularity.equals(G_TIME))
            return toDayString(default2true, context) + " " + toTimeString(default2true, context);
        else if (granularity.equals(G_DAY))
            return toDayString(default2true, context);
        else if (granularity.equals(G_WEEK))
            return toWeekString(default2true, context);
        else if (granularity.equals(G_MONTH))
            return toMonthString(default2true) + " " + toYearString();
        else
            return Integer.toString(datetime.get(Calendar.YEAR));
    }

    public String toFormatedTwoLineString(Context context, int lengthInMinutes) {
        updatePrefs(context);
        Boolean default2true = new Boolean(true); //this is a convenience to avoid doing two more methods than needed.
        if (granularity.equals(G_TIME)) {
            // The end time is computed on a separate Schedule so that adding the length does not
            // move this one. It is rebuilt from the database string, so seconds are kept.
            Schedule relative = new Schedule(convertToDbDatetime(this), getGranularity());
            relative.getDatetime().add(Calendar.MINUTE, lengthInMinutes);
            String endTimeString = " - " + relative.toTimeString(true, context);
            return toDayString(default2true, context) + "\n" + toTimeString(default2true, context) + endTimeString;
        }
        else if (granularity.equals(G_DAY))
            return toDayString(default2true, context);
        else if (granularity.equals(G_WEEK))
            return toWeekString(default2true, context);
        else if (granularity.equals(G_MONTH))
            return toMonthString(default2true) + " " + toYearString();
        else
            return Integer.toString(datetime.get(Calendar.YEAR));
    }

    /**
     * Returns a String with the parts of the Schedule's DateTime that are more detailed than the
     * given granularity. Truncated dateStrings will include information from the Context Shared
     * Preferences set by the user.
     * @param context to update the global date and time format variables with shared preferences
     * @param detail the granularity string already known. Use {@link #G_YEAR} and the other statics
     *               for easy reference.
     * @return the extra detail, or an empty string if there is none
     */
    public String toFormatedStringDetail(Context context, String detail) {
        updatePrefs(context);
        // Returns the parts finer than detail only when this Schedule's granularity is finer.
        // Equal or coarser granularities fall through to the empty string.
        if (detail.equals(G_TIME))
            return ""; //if the goal is parsed by time, we should already know this
        else if (detail.equals(G_DAY)) {
            if (granularity.equals(G_TIME))
                return toTimeString(true, context);
        }
        else if (detail.equals(G_WEEK)) {
            if (granularity.equals(G_TIME))
                return toTimeString(true, context);
        }
        else if (detail.equals(G_MONTH)) {
            if (granularity.equals(G_TIME))
                return toShortDayString(true, context) + " " + toTimeString(true, context);
            else if (granularity.equals(G_DAY))
                return toShortDayString(true, context);
        }
        else if (detail.equals(G_YEAR)) {
            if (granularity.equals(G_TIME))
                return toShortDayString(true, context) + " @ " + toTimeString(true, context);
            else if (granularity.equals(G_DAY))
                return toShortDayString(true, context);
            else if (granularity.equals(G_WEEK))
                return toShortWeekString(true, context);
        }
        return ""; //if there's no difference then make no differences
    }

    /**
     * Returns a one line string giving more colloquial information about how this Schedule's
     * DateTime relates to now, e.g. "today", "tomorrow", "this week" or "next week", depending on
     * granularity.
     * @param context to update the global date and time format variables with shared preferences
     * @return one line string about the Schedule's DateTime relative to now, or an empty string.
     */
    public String toRelativeString(Context context) {
        updatePrefs(context);
        if (granularity.equals(G_TIME))
            return toRelativeDateString();
        else if (granularity.equals(G_DAY))
            return toRelativeDateString();
        else if (granularity.equals(G_WEEK))
            return toRelativeWeekString();
        else if (granularity.equals(G_MONTH))
            return toRelativeMonthString();
        else if (granularity.equals(G_YEAR))
            return toRelativeYearString();
        return "";
    }

    private String toRelativeDateString() {
        GregorianCalendar now = makeCalendar();
        if(now.get(Calendar.YEAR) == datetime.get(Calendar.YEAR) &&
                        now.get(Calendar.DAY_OF_YEAR) == datetime.get(Calendar.DAY_OF_YEAR))
            return GoalsAndTasksApp.context.getString(R.string.today);
        else if(now.get(Calendar.YEAR) == datetime.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) + 1 == datetime.get(Calendar.DAY_OF_YEAR))
            return GoalsAndTasksApp.context.getString(R.string.tomorrow);
        else if(now.get(Calendar.YEAR) == datetime.get(Calendar.YEAR) &&
                now.get(Calendar.WEEK_OF_YEAR) == datetime.get(Calendar.WEEK_OF_YEAR))
            return toDayOfWeekString() + " " + GoalsAndTasksApp.context.getString(R.string.this_week);
        else if(now.get(Calendar.YEAR) == datetime.get(Calendar.YEAR) &&
                now.get(Calendar.WEEK_OF_YEAR) + 1 == datetime.get(Calendar.WEEK_OF_YEAR))
            return toDayOfWeekString() + " " + GoalsAndTasksApp.context.getString(R.string.next_week);
        return "";
    }

    private String toRelativeWeekString() {
        // Week numbers depend on the zone and first day of week. Resetting before comparing keeps
        // datetime consistent with the fresh calendar.
        resetCalSettings(datetime); //just to be safe
        GregorianCalendar now = makeCalendar();
        if(now.get(Calendar.YEAR) == datetime.get(Calendar.YEAR) &&
                now.get(Calendar.WEEK_OF_YEAR) == datetime.get(Calendar.WEEK_OF_YEAR))
            return GoalsAndTasksApp.context.getString(R.string.this_week);
        else if(now.get(Calendar.YEAR) == datetime.get(Calendar.YEAR) &&
                now.get(Calendar.WEEK_OF_YEAR) + 1 == datetime.get(Calendar.WEEK_OF_YEAR))
            return GoalsAndTasksApp.context.getString(R.string.next_week);
        return "";
    }

    private String toRelativeMonthString() {
        GregorianCalendar now = makeCalendar();
        if(now.get(Calendar.YEAR) == datetime.get(Calendar.YEAR) &&
                now.get(Calendar.MONTH) == datetime.get(Calendar.MONTH))
            return GoalsAndTasksApp.context.getString(R.string.this_month);
        else if(now.get(Calendar.YEAR) == datetime.get(Calendar.YEAR) &&
                now.get(Calendar.MONTH) + 1 == datetime.get(Calendar.MONTH))
            return GoalsAndTasksApp.context.getString(R.string.next_month);
        return "";
    }

    private String toRelativeYearString() {
        GregorianCalendar now = makeCalendar();
        if(now.get(Calendar.YEAR) == datetime.get(Calendar.YEAR))
            return GoalsAndTasksApp.context.getString(R.string.this_year);
        else if(now.get(Calendar.YEAR) + 1 == datetime.get(Calendar.YEAR))
            return GoalsAndTasksApp.context.getString(R.string.next_year);
        return "";
    }

    public String toPastDueString() {
        // Granularity is compared with == here. This matches only when the same
        // String instance as the constants was stored, which the constructors do when given the
        // literals.
        if (granularity == G_YEAR
                && getThisYear()-1 == datetime.get(Calendar.YEAR))
            return GoalsAndTasksApp.context.getString(R.string.last_year);
        else if (granularity == G_MONTH
                && getThisYear() == datetime.get(Calendar.YEAR)
                && getThisMonth()-1 == datetime.get(Calendar.MONTH))
            return GoalsAndTasksApp.context.getString(R.string.last_month);
        else if (granularity == G_WEEK
                && getThisYear() == datetime.get(Calendar.YEAR)
                && getThisWeek()-1 == datetime.get(Calendar.WEEK_OF_YEAR))
            return GoalsAndTasksApp.context.getString(R.string.last_week);
        else if (granularity == G_DAY
                && getThisYear() == datetime.get(Calendar.YEAR)
                && getThisDayOfYear()-1 == datetime.get(Calendar.DAY_OF_YEAR))
            return GoalsAndTasksApp.context.getString(R.string.yesterday);
        else if (isPastDue())
            return GoalsAndTasksApp.context.getString(R.string.past_due);
        return "";
    }

    /**
     * Returns whether this Schedule has elapsed, compared at the Schedule's granularity.
     *
     * @return false if this schedule has not occurred yet. True if it would have occurred by now.
     */
    public Boolean isPastDue() {
        return lastMinute().datetime.before(makeCalendar());
    }

    //basic time string
    public String toTimeString(Boolean same, Context context) {
        updatePrefs(context);
        if (granularity.equals(G_TIME) || same) {
            SimpleDateFormat needleStyle = new SimpleDateFormat(Schedule.timeFormat, Schedule.LOCALE);
            needleStyle.setTimeZone(Schedule.TIMEZONE);
            return needleStyle.format(datetime.getTime());
        }
        else
            return GoalsAndTasksApp.context.getString(R.string.anytime);
    }

    //basic date string
    public String toDayString(Boolean same, Context context) {
        updatePrefs(context);
        if (granularity.equals(G_TIME) || granularity.equals(G_DAY) || same) {
            SimpleDateFormat needleStyle = new SimpleDateFormat("E " + Schedule.dateFormat, Schedule.LOCALE);
            needleStyle.setTimeZone(Schedule.TIMEZONE);
            return needleStyle.format(datetime.getTime());
        }
        else
            return GoalsAndTasksApp.context.getString(R.string.anyday);
    }

    private String shortenDateFormat() {
        // Only these two known patterns are shortened by dropping the year. Any other preference
        // format is used unchanged.
        if (Schedule.dateFormat.equals("M/d/yyyy"))
            return "M/d";
        else if (Schedule.dateFormat.equals("d.M.yyyy"))
            return "d.M";
        else
            return Schedule.dateFormat;
    }

    public String toShortDayString(Boolean same, Context context) {
        updatePrefs(context);
        if (granularity.equals(G_TIME) || granularity.equals(G_DAY) || same) {
            SimpleDateFormat needleStyle = new SimpleDateFormat("E " + shortenDateFormat(), Schedule.LOCALE);
            needleStyle.setTimeZone(Schedule.TIMEZONE);
            return needleStyle.format(datetime.getTime());
        }
        else
            return GoalsAndTasksApp.context.getString(R.string.anyday);
    }

    public String toWeekString(Boolean same, Context context) {
        return toNameWeekString(same, context);
    }

    public String toLongWeekString(Boolean same, Context context) {
        updatePrefs(context);
        if (granularity.equals(G_TIME) || granularity.equals(G_DAY) || granularity.equals(G_WEEK) || same) {
            // The week is rebuilt from its number and its week-based year, so a day in late
            // December that falls in week 1 gives that week, not early January of its own year.
            Schedule firstDay = firstMinuteInWeek(getWeekOfYear(), datetime.getWeekYear());
            Schedule lastDay = lastMinuteInWeek(getWeekOfYear(), datetime.getWeekYear());
            SimpleDateFormat detailStyle = new SimpleDateFormat(Schedule.dateFormat, Schedule.LOCALE);
            detailStyle.setTimeZone(Schedule.TIMEZONE);
            return detailStyle.format(firstDay.getDatetime().getTime()) + " - " + detailStyle.format(lastDay.getDatetime().getTime());
        }
        else
            return GoalsAndTasksApp.context.getString(R.string.anyweek);
    }

    public String toShortWeekString(Boolean same, Context context) {
        updatePrefs(context);
        if (granularity.equals(G_TIME) || granularity.equals(G_DAY) || granularity.equals(G_WEEK) || same) {
            Schedule firstDay = firstMinuteInWeek(getWeekOfYear(), datetime.getWeekYear());
            Schedule lastDay = lastMinuteInWeek(getWeekOfYear(), datetime.getWeekYear());
            SimpleDateFormat detailStyle = new SimpleDateFormat(shortenDateFormat(), Schedule.LOCALE);
            detailStyle.setTimeZone(Schedule.TIMEZONE);
            return detailStyle.format(firstDay.getDatetime().getTime()) + " - " + detailStyle.format(lastDay.getDatetime().getTime());
        }
        else
            return GoalsAndTasksApp.context.getString(R.string.anyweek);
    }

    public String toNameWeekString(Boolean same, Context context) {
        updatePrefs(context);
        if (granularity.equals(G_TIME) || granularity.equals(G_DAY) || granularity.equals(G_WEEK) || same) {
            Schedule firstDay = firstMinuteInWeek(getWeekOfYear(), datetime.getWeekYear());
            Schedule lastDay = lastMinuteInWeek(getWeekOfYear(), datetime.getWeekYear());
            SimpleDateFormat strMonth = new SimpleDateFormat("MMM", Schedule.LOCALE);
            SimpleDateFormat strDate = new SimpleDateFormat("d", Schedule.LOCALE);
            strMonth.setTimeZone(Schedule.TIMEZONE);
            strDate.setTimeZone(Schedule.TIMEZONE);
            String firstMonth = strMonth.format(firstDay.getDatetime().getTime());
            String lastMonth = strMonth.format(lastDay.getDatetime().getTime());
            String firstDayOfMonth = strDate.format(firstDay.getDatetime().getTime());
            String lastDayOfMonth = strDate.format(lastDay.getDatetime().getTime());
            // The month names are compared as strings to choose between the single-month and the
            // cross-month resource.
            if (firstMonth.equals(lastMonth))
                return context.getString(R.string.week_range_same_month, firstMonth, firstDayOfMonth, lastDayOfMonth);
            else //week that crosses months
                return context.getString(R.string.week_range_cross_month, firstMonth, firstDayOfMonth, lastMonth, lastDayOfMonth);
        }
        else
            return GoalsAndTasksApp.context.getString(R.string.anyweek);
    }

    public String toWeekInMonthString(Context context){
        Schedule lastDay = lastMinuteInWeek(getWeekOfYear(), datetime.getWeekYear());
        // The last day of the week decides the month. A week spanning two months is counted in the
        // later one.
        int calculatedMonthDivision = lastDay.datetime.get(Calendar.WEEK_OF_MONTH);
        // LLLL is the stand-alone month name form, used for labels without a day.
        SimpleDateFormat strMonth = new SimpleDateFormat("LLLL", LOCALE);
        strMonth.setTimeZone(Schedule.TIMEZONE);
        return strMonth.format(lastDay.datetime.getTime()) + " " + context.getString(R.string.week) + " " + Integer.toString(calculatedMonthDivision);
    }

    public String toMonthString(Boolean same) {
        if (granularity.equals(G_TIME) || granularity.equals(G_DAY) || granularity.equals(G_WEEK) || granularity.equals(G_MONTH) || same) {
            SimpleDateFormat strMonth = new SimpleDateFormat("LLLL", Schedule.LOCALE);
            strMonth.setTimeZone(Schedule.TIMEZONE);
            return strMonth.format(datetime.getTime());
        }
        else
            return GoalsAndTasksApp.context.getString(R.string.anymonth);
    }

    public String toYearString() {
        SimpleDateFormat strYear = new SimpleDateFormat("yyyy", Schedule.LOCALE);
        strYear.setTimeZone(Schedule.TIMEZONE);
        return strYear.format(datetime.getTime());
    }

    public CharSequence toDayOfWeekString() {
        SimpleDateFormat strDay = new SimpleDateFormat("EE", Schedule.LOCALE);
        strDay.setTimeZone(Schedule.TIMEZONE);
        return strDay.format(datetime.getTime());
    }

    public CharSequence toDayOfMonthString() { return Integer.toString(datetime.get(Calendar.DATE)); }

    //the beginning and end of the period spanned by this object at its granularity
    public Schedule firstMinute() {
        if (granularity.equals(G_TIME))
            return this;
        else if (granularity.equals(G_DAY))
            return firstMinuteInDay(getDayOfYear(), getYear());
        else if (granularity.equals(G_WEEK))
            return firstMinuteInWeek(getWeekOfYear(), datetime.getWeekYear());
        else if (granularity.equals(G_MONTH))
            return firstMinuteInMonth(getMonth(), getYear());
        else if (granularity.equals(G_YEAR))
            return firstMinuteInYear(getYear());
        else {
            // This branch is reached with an unrecognised granularity. It falls back to the year
            // span instead of failing.
            Log.e(TAG,"Something went wrong in Schedule > firstMinute()");
            return firstMinuteInYear(getYear());
        }
    }

    public Schedule lastMinute() {
        if (granularity.equals(G_TIME))
            return this;
        else if (granularity.equals(G_DAY))
            return lastMinuteInDay(getDayOfYear(), getYear());
        else if (granularity.equals(G_WEEK))
            return lastMinuteInWeek(getWeekOfYear(), datetime.getWeekYear());
        else if (granularity.equals(G_MONTH))
            return lastMinuteInMonth(getMonth(), getYear());
        else if (granularity.equals(G_YEAR))
            return lastMinuteInYear(getYear());
        else {
            Log.e(TAG,"Something went wrong in Schedule > lastMinute()");
            return lastMinuteInYear(getYear());
        }
    }

    /**
     * Returns a Schedule indicating the first minute within the given hour of the given day of
     * the given year.
     * @param hour 0 - 23
     * @param day day of the year
     * @param year the year
     * @return the first minute in the hour specified of the day and year.
     */
    public static Schedule firstMinuteInHour(int hour, int day, int year) {
        Schedule firstminute = new Schedule(G_TIME);
        firstminute.datetime.set(Calendar.YEAR, year);
        firstminute.datetime.set(Calendar.DAY_OF_YEAR, day);
        firstminute.datetime.set(Calendar.HOUR_OF_DAY, hour);
        // Milliseconds keep the current value from makeCalendar, so the range is accurate only to
        // the second.
        firstminute.datetime.set(Calendar.MINUTE, firstminute.datetime.getActualMinimum(Calendar.MINUTE));
        //ok, we can ignore milliseconds.
        firstminute.datetime.set(Calendar.SECOND, firstminute.datetime.getActualMinimum(Calendar.SECOND));
        return firstminute;
    }

    /**
     * Returns a Schedule indicating the last minute within the given hour of the given day of
     * the given year.
     * @param hour 0 - 23
     * @param day day of the year
     * @param year the year
     * @return the last minute in the hour specified of the day and year.
     */
    public static Schedule lastMinuteInHour(int hour, int day, int year) {
        Schedule lastminute = new Schedule(G_TIME);
        lastminute.datetime.set(Calendar.YEAR, year);
        lastminute.datetime.set(Calendar.DAY_OF_YEAR, day);
        lastminute.datetime.set(Calendar.HOUR_OF_DAY, hour);
        lastminute.datetime.set(Calendar.MINUTE, lastminute.datetime.getActualMaximum(Calendar.MINUTE));
        //ok, we can ignore milliseconds.
        lastminute.datetime.set(Calendar.SECOND, lastminute.datetime.getActualMaximum(Calendar.SECOND));
        return lastminute;
    }

    /**
     * Returns a Schedule indicating the first hour and minute within the given day of the given
     * year.
     * @return the first minute in the day specified of the year.
     */
    public static Schedule firstMinuteInDay(int day, int year) {
        Schedule firstminute = new Schedule(G_TIME);
        firstminute.datetime.set(Calendar.YEAR, year);
        firstminute.datetime.set(Calendar.DAY_OF_YEAR, day);
        firstminute.datetime.set(Calendar.HOUR_OF_DAY, firstminute.datetime.getActualMinimum(Calendar.HOUR_OF_DAY));
        firstminute.datetime.set(Calendar.MINUTE, firstminute.datetime.getActualMinimum(Calendar.MINUTE));
        //ok, we can ignore milliseconds.
        firstminute.datetime.set(Calendar.SECOND, firstminute.datetime.getActualMinimum(Calendar.SECOND));
        return firstminute;
    }

    /**
     * Returns a Schedule indicating the last hour and minute within the given day of the given
     * year.
     * @return the last minute in the day specified of the year.
     */
    public static Schedule lastMinuteInDay(int day, int year) {
        Schedule lastminute = new Schedule(G_TIME);
        lastminute.datetime.set(Calendar.YEAR, year);
        lastminute.datetime.set(Calendar.DAY_OF_YEAR, day);
        lastminute.datetime.set(Calendar.HOUR_OF_DAY, lastminute.datetime.getActualMaximum(Calendar.HOUR_OF_DAY));
        lastminute.datetime.set(Calendar.MINUTE, lastminute.datetime.getActualMaximum(Calendar.MINUTE));
        //ok, we can ignore milliseconds.
        lastminute.datetime.set(Calendar.SECOND, lastminute.datetime.getActualMaximum(Calendar.SECOND));
        return lastminute;
    }

    /**
     * Returns a Schedule indicating the first day, hour, and minute within the given week of the
     * given year, using the configured first day of the week.
     * @return the first minute in the week specified of the year.
     */
    public static Schedule firstMinuteInWeek(int week, int year){
        Schedule firstminute = new Schedule(G_TIME);
        firstminute.datetime.set(Calendar.YEAR, year);
        firstminute.datetime.set(Calendar.WEEK_OF_YEAR, week);
        // Setting DAY_OF_WEEK to the configured first day and reading it back gives the target
        // weekday as a value the loop below can compare.
        Schedule firstDayOfWeek = new Schedule(G_TIME);
        // The weekday value is taken from a second calendar so that the week being built is not
        // changed.
        firstDayOfWeek.datetime.set(Calendar.DAY_OF_WEEK, firstDayOfWeek.datetime.getFirstDayOfWeek());
        int firstDayOfWeekInt = firstDayOfWeek.datetime.get(Calendar.DAY_OF_WEEK);

        firstminute.datetime.set(Calendar.HOUR_OF_DAY, firstminute.datetime.getActualMinimum(Calendar.HOUR_OF_DAY));
        firstminute.datetime.set(Calendar.MINUTE, firstminute.datetime.getActualMinimum(Calendar.MINUTE));
        //ok, we can ignore milliseconds.
        firstminute.datetime.set(Calendar.SECOND, firstminute.datetime.getActualMinimum(Calendar.SECOND));
        //step back day by day until the first day of the week is reached
        while (firstminute.datetime.get(Calendar.DAY_OF_WEEK) != firstDayOfWeekInt)
            firstminute.datetime.add(Calendar.DATE, -1);
        return firstminute;
    }

    /**
     * Returns a Schedule indicating the last day, hour, and minute within the given week of the
     * given year, using the configured first day of the week.
     * @return the last minute in the week specified of the year.
     */
    public static Schedule lastMinuteInWeek(int week, int year) {
        Schedule lastminute = new Schedule(G_TIME);
        lastminute.datetime.set(Calendar.YEAR, year);
        lastminute.datetime.set(Calendar.WEEK_OF_YEAR, week);
        Schedule lastDayOfWeek = new Schedule(G_TIME);
        lastDayOfWeek.datetime.set(Calendar.DAY_OF_WEEK, lastDayOfWeek.datetime.getFirstDayOfWeek());
        // The day before the first day of the week is the last weekday, e.g. Saturday when the
        // week starts on Sunday.
        lastDayOfWeek.datetime.add(Calendar.DATE, -1);
        int lastDayOfWeekInt = lastDayOfWeek.datetime.get(Calendar.DAY_OF_WEEK);

        lastminute.datetime.set(Calendar.HOUR_OF_DAY, lastminute.datetime.getActualMaximum(Calendar.HOUR_OF_DAY));
        lastminute.datetime.set(Calendar.MINUTE, lastminute.datetime.getActualMaximum(Calendar.MINUTE));
        //ok, we can ignore milliseconds.
        lastminute.datetime.set(Calendar.SECOND, lastminute.datetime.getActualMaximum(Calendar.SECOND));
        //step forward day by day until the last day of the week is reached
        while (lastminute.datetime.get(Calendar.DAY_OF_WEEK) != lastDayOfWeekInt)
            lastminute.datetime.add(Calendar.DATE, 1);
        return lastminute;
    }

    /**
     * Returns a Schedule object set to the first day, hour and minute of the given month of the
     * given year.
     * @return the first minute in the month specified of the year.
     */
    public static Schedule firstMinuteInMonth(int month, int year) {
        Schedule firstminute = new Schedule(G_TIME);
        firstminute.datetime.set(Calendar.YEAR, year);
        firstminute.datetime.set(Calendar.MONTH, month);
        //set the day to 1 explicitly, otherwise a day like the 31st could push the month forward
        firstminute.datetime.set(Calendar.DATE, 1);
        firstminute.datetime.set(Calendar.HOUR_OF_DAY, firstminute.datetime.getActualMinimum(Calendar.HOUR_OF_DAY));
        firstminute.datetime.set(Calendar.MINUTE, firstminute.datetime.getActualMinimum(Calendar.MINUTE));
        //ok, we can ignore milliseconds.
        firstminute.datetime.set(Calendar.SECOND, firstminute.datetime.getActualMinimum(Calendar.SECOND));
        return firstminute;
    }

    /**
     * Returns a Schedule object set to the last day, hour and minute of the given month of the
     * given year.
     * @return the last minute in the month specified of the year.
     */
    public static Schedule lastMinuteInMonth(int month, int year) {
        Schedule lastminute = new Schedule(G_TIME);
        lastminute.datetime.set(Calendar.YEAR, year);
        //set the day to 1 first, otherwise a day like the 31st could push the month forward
        lastminute.datetime.set(Calendar.DATE, 1);
        lastminute.datetime.set(Calendar.MONTH, month);
        // getActualMaximum for DATE is taken after YEAR and MONTH are set, so it accounts for
        // month length and leap years, e.g. 29 for February 2020.
        lastminute.datetime.set(Calendar.DATE, lastminute.datetime.getActualMaximum(Calendar.DATE));
        lastminute.datetime.set(Calendar.HOUR_OF_DAY, lastminute.datetime.getActualMaximum(Calendar.HOUR_OF_DAY));
        lastminute.datetime.set(Calendar.MINUTE, lastminute.datetime.getActualMaximum(Calendar.MINUTE));
        //ok, we can ignore milliseconds.
        lastminute.datetime.set(Calendar.SECOND, lastminute.datetime.getActualMaximum(Calendar.SECOND));
        return lastminute;
    }

    /**
     * Returns a Schedule set to the first moment (hour, minute) in the declared year.
     * @param year the year
     * @return a Schedule representing the first moment (ordered by hour, minute) of the specified
     * year in the form of Schedule(G_TIME).
     */
    public static Schedule firstMinuteInYear(int year){
        Schedule firstminute = new Schedule(G_TIME);
        firstminute.datetime.set(Calendar.YEAR, year);
        firstminute.datetime.set(Calendar.MONTH, firstminute.datetime.getActualMinimum(Calendar.MONTH));
        firstminute.datetime.set(Calendar.DATE, firstminute.datetime.getActualMinimum(Calendar.DATE));
        firstminute.datetime.set(Calendar.HOUR_OF_DAY, firstminute.datetime.getActualMinimum(Calendar.HOUR_OF_DAY));
        firstminute.datetime.set(Calendar.MINUTE, firstminute.datetime.getActualMinimum(Calendar.MINUTE));
        //ok, we can ignore milliseconds.
        firstminute.datetime.set(Calendar.SECOND, firstminute.datetime.getActualMinimum(Calendar.SECOND));
        return firstminute;
    }

    /**
     * Returns a Schedule set to the last moment (hour, minute) in the declared year.
     * @param year the year
     * @return a Schedule representing the last moment (ordered by hour, minute) of the specified
     * year in the form of Schedule(G_TIME).
     */
    public static Schedule lastMinuteInYear(int year) {
        Schedule lastminute = new Schedule(G_TIME);
        lastminute.datetime.set(Calendar.YEAR, year);
        // This gives 11 (December) for Gregorian years, which makes the following DATE maximum
        // equal to 31.
        lastminute.datetime.set(Calendar.MONTH, lastminute.datetime.getActualMaximum(Calendar.MONTH));
        lastminute.datetime.set(Calendar.DATE, lastminute.datetime.getActualMaximum(Calendar.DATE));
        lastminute.datetime.set(Calendar.HOUR_OF_DAY, lastminute.datetime.getActualMaximum(Calendar.HOUR_OF_DAY));
        lastminute.datetime.set(Calendar.MINUTE, lastminute.datetime.getActualMaximum(Calendar.MINUTE));
        //ok, we can ignore milliseconds.
        lastminute.datetime.set(Calendar.SECOND, lastminute.datetime.getActualMaximum(Calendar.SECOND));
        return lastminute;
    }

    /**
     * Returns how different this Schedule is to otherSch in terms of field, one of the
     * java.util.Calendar field constants (e.g. Calendar.MINUTE, Calendar.YEAR).
     * When the years differ, the actual lengths of each year in between are used.
     * @param field index of Calendar.field
     * @param otherSch the Schedule object to be compared to this Schedule
     * @return the difference between two objects in terms of the field
     */
    public int getDifference(int field, Schedule otherSch) {
        Log.v(TAG, "called getDifference for " + otherSch);
        // Within one year (for weeks, one week-based year, as the week that crosses into the next
        // year is that year's week 1) the field values are simply subtracted. Fields that wrap
        // inside the year, such as MINUTE or HOUR_OF_DAY, then give only the difference of those
        // field values and ignore the days between.
        if (field == Calendar.WEEK_OF_YEAR ? otherSch.datetime.getWeekYear() == datetime.getWeekYear()
                : otherSch.getDatetime().get(Calendar.YEAR) == this.getDatetime().get(Calendar.YEAR)) {
            Log.d(TAG, "getDifference simple case");
            return otherSch.getDatetime().get(field) - this.getDatetime().get(field);
        }
        // The helper expects its second argument to be in a later year. The order is swapped and
        // the sign negated, so the result is positive when otherSch is later.
        if (this.getDatetime().compareTo(otherSch.getDatetime()) < 0)
            return getDifferenceHelper(field, this, otherSch);
        else
            return getDifferenceHelper(field, otherSch, this) * -1;
    }

    /**
     * Manages and does most of the heavy lifting of the comparison functions. This method ASSUMES
     * thatDate has a HIGHER YEAR THAN thisDate and will fail to return the correct value if this
     * assumption is not met! Note that thisDate's calendar is not changed by this method.
     * @param field index of Calendar.field
     * @param thisDate the year EARLIER that contains the beginning of the date range of interest
     * @param thatDate the year LATER that contains the end of the date range of interest
     * @return the difference between the two dates in the specified field.
     */
    public static int getDifferenceHelper(int field, Schedule thisDate, Schedule thatDate) {
        Log.v(TAG, "called getDifferenceHelper with " + thisDate + " and " + thatDate);
        GregorianCalendar eleven = thisDate.getDatetime();
        // This is the count of field units left in the earlier year after thisDate, e.g. 365 - 360
        // = 5 for DAY_OF_YEAR.
        int firstYear = eleven.getActualMaximum(field) - eleven.get(field);
        Log.d(TAG, "getDifferenceHelper first year: " + Integer.toString(firstYear));
        int lastYear = thatDate.getDatetime().get(field);
        Log.d(TAG, "getDifferenceHelper last year: " + Integer.toString(lastYear));
        int daysOffset = 0;

        // MONTH is 0-indexed, so getActualMaximum gives 11 and not 12. Adding 1 per year boundary
        // makes up for it. Example: from November (10) to February (1) of the next year gives (11
        // - 10) + 1 + 1 = 3.
        if (field == Calendar.MONTH)
            daysOffset = 1;

        int difference = firstYear + lastYear + daysOffset;

        // Walks the years strictly between thisDate and thatDate, adding each full year's maximum
        // for the field. This advances a copy of thisDate's calendar, so the caller's Schedule is
        // not changed by the call. Example for DAY_OF_YEAR from day 360 of a 365-day year to day 5
        // two years later: 5 from the first year's tail, 5 from the last year, plus the middle
        // year's maximum of 365 or 366.
        GregorianCalendar cursor = (GregorianCalendar) thisDate.getDatetime().clone();
        while (cursor.get(Calendar.YEAR) < thatDate.getDatetime().get(Calendar.YEAR) - 1) {
            cursor.add(Calendar.YEAR, 1);
            difference = difference + cursor.getActualMaximum(field) + daysOffset;
            Log.d(TAG, "getDifferenceHelper offset: " + Integer.toString(difference));
        }
        return difference;
    }

    /**
     * Returns a Schedule set to the given day of the current week, at the current time. Weeks
     * follow the configured first day of the week.
     *
     * @param day 1 - 7 inclusive, a Calendar.DAY_OF_WEEK value, e.g. Calendar.SUNDAY
     * @return a Schedule set to the given day of this week.
     */
    public static Schedule getDayOfWeek(int day) {
        Schedule firstDayOfWeek = new Schedule(G_TIME);
        // This keeps the current time of day. The week used is the current one under the
        // configured first day of week.
        firstDayOfWeek.datetime.set(Calendar.DAY_OF_WEEK, day);
        return firstDayOfWeek;
    }

    /**
     * Returns a Schedule set to the given day of the current month, at the current time.
     * e.g. getDayOfMonth(10) will start a new Schedule object with the tenth day of this month.
     *
     * @param day 1 - 31 inclusive, the day of the month
     * @return a Schedule set to the given day of this month.
     */
    public static Schedule getDayOfMonth(int day) {
        Schedule firstDayOfWeek = new Schedule(G_TIME);
        // The calendar is lenient, so a day past the month's end rolls into the next month, e.g.
        // 31 in April gives 1 May.
        firstDayOfWeek.datetime.set(Calendar.DAY_OF_MONTH, day);
        return firstDayOfWeek;
    }
}
