package digital.simply.goalsandtasks.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The daily streak and the 7-day streak challenge. A day counts once a task is completed on it:
 * each completion goes into the cloud history under the day's date id (yyyy-MM-dd, as
 * Schedule.createFirebaseDatestamp), and the first completion of a day extends the streak, or
 * starts a new one when yesterday was missed. The count is kept where CloudSyncManager keeps it
 * (cloud current and longest streak, prefs streak_current and streak_longest); the day it was last
 * extended is the pref streak_extended_date.
 */
public class UserStatsStreak {
    static final String TAG = "UserStatsStreak";

    static final String PREF_CURRENT = "streak_current";
    static final String PREF_EXTENDED_DATE = "streak_extended_date";
    static final String PREF_LAST_COUNT = "streak_last_count";
    static final String PREF_RESET_DATE = "streak_reset_date";
    static final String PREF_CHALLENGE_STATUS = "streak_challenge_status";
    static final String PREF_CHALLENGE_START = "streak_challenge_start_date";
    static final int CHALLENGE_DAYS = 7;

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(GoalsAndTasksApp.getContext());
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat keeps state. Being
     * non-lenient, it rejects an id like "2021-02-30" instead of rolling it into March.
     */
    private static SimpleDateFormat dateIdFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        f.setTimeZone(Schedule.TIMEZONE);
        f.setLenient(false);
        return f;
    }

    /**
     * The date id of the day daysAgo days before today: 0 is today, 1 yesterday.
     */
    public static String getDateId(int daysAgo) {
        Calendar cal = Calendar.getInstance(Schedule.TIMEZONE);
        // Adding days handles year ends: one day before 1 January gives 31 December of the year
        // before.
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return dateIdFormat().format(cal.getTime());
    }

    /**
     * How many days before today the date id lies: 0 today, 1 yesterday; -1 for a null, unreadable
     * or future id.
     */
    public static int dateIdToDaysAgo(String dateId) {
        if (dateId == null) {
            return -1;
        }
        Date date;
        try {
            date = dateIdFormat().parse(dateId);
        } catch (ParseException e) {
            Log.w(TAG, "Invalid date id: " + dateId);
            return -1;
        }
        Calendar today = Calendar.getInstance(Schedule.TIMEZONE);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Rounded, so a day of 23 or 25 hours at a daylight-saving change still counts as one.
        int days = (int) Math.round((today.getTimeInMillis() - date.getTime()) / 86400000.0);
        // A future date gives -1, the same as a null or unreadable one, so callers treat it as no
        // date.
        return days < 0 ? -1 : days;
    }

    /**
     * Records a completed task in today's history and, once a day, extends the streak.
     */
    public static void processCompletedTask(Task task) {
        String today = getDateId(0);
        // A task with no cloud key gets a new push key, so each such completion is a separate
        // history entry.
        String key = task.getFirebaseKey() != null ? task.getFirebaseKey() : CloudSyncManager.getPushKey();
        // History is written before the once-a-day check, so every completion today is recorded,
        // not only the first.
        CloudSyncManager.addToHistory(today, key);

        SharedPreferences prefs = getPrefs();
        // rollOver runs before the last extension is read, so a broken streak is reset and a
        // failed challenge marked first.
        rollOver(prefs);
        int extendedDaysAgo = dateIdToDaysAgo(prefs.getString(PREF_EXTENDED_DATE, null));
        if (extendedDaysAgo == 0) {
            return; // already extended today
        }
        // Extended yesterday at 4 gives 5. Extended two or more days ago, never, or unreadably
        // (-1) starts again at 1.
        int streak = (extendedDaysAgo == 1) ? prefs.getInt(PREF_CURRENT, 0) + 1 : 1;
        // Today is marked as extended, so later completions today return at the check above.
        prefs.edit().putString(PREF_EXTENDED_DATE, today).apply();
        CloudSyncManager.setCurrentStreak(streak);
        Log.i(TAG, "Streak extended to " + streak);

        // The challenge is won on its seventh day when the streak runs back to its first day.
        if ("in-progress".equals(getChallengeStatus())) {
            int challengeDaysAgo = dateIdToDaysAgo(getChallengeStartDate());
            // Started 6 days ago means today is day 7, and the streak must be at least 7 to cover
            // the start day. A missing start date gives -1 and never wins.
            if (challengeDaysAgo >= CHALLENGE_DAYS - 1 && streak > challengeDaysAgo) {
                setChallengeStatus("success");
                Analytics.logEventStreakChallengeSuccess();
            }
        }
    }

    /**
     * 1: extended today; 2: alive (extended yesterday) but not yet today; 3: no streak, or broken;
     * 4: broken and reset today.
     */
    public static int getStreakStatus() {
        SharedPreferences prefs = getPrefs();
        int extendedDaysAgo = dateIdToDaysAgo(prefs.getString(PREF_EXTENDED_DATE, null));
        if (extendedDaysAgo == 0) {
            return 1;
        }
        if (extendedDaysAgo == 1 && prefs.getInt(PREF_CURRENT, 0) > 0) {
            return 2;
        }
        // This is reached only when the streak was not extended today or yesterday with a count
        // above 0.
        if (getDateId(0).equals(prefs.getString(PREF_RESET_DATE, null))) {
            return 4;
        }
        return 3;
    }

    public static int getCurrentStreakFromSharedPrefs() {
        return getPrefs().getInt(PREF_CURRENT, 0);
    }

    /**
     * The count the last broken streak had reached, 0 if none was broken yet.
     */
    public static int getLastStreakCount() {
        return getPrefs().getInt(PREF_LAST_COUNT, 0);
    }

    /**
     * The 7-day challenge: null when never started, else "in-progress", "success", "failure",
     * "survey-offer", "survey-declined", "finished-success", "finished-failed" or "purchased".
     */
    public static String getChallengeStatus() {
        return getPrefs().getString(PREF_CHALLENGE_STATUS, null);
    }

    public static void setChallengeStatus(String status) {
        getPrefs().edit().putString(PREF_CHALLENGE_STATUS, status).apply();
    }

    public static String getChallengeStartDate() {
        return getPrefs().getString(PREF_CHALLENGE_START, null);
    }

    public static void setChallengeStartDate(String dateId) {
        getPrefs().edit().putString(PREF_CHALLENGE_START, dateId).apply();
    }

    /**
     * At start-up: a challenge with a missed day fails, and a streak whose last extension is older
     * than yesterday is reset.
     */
    public static void processAppOpenForStats(Context context) {
        // This is the same default preferences file getPrefs reads, so rollOver sees the same
        // values.
        rollOver(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * At start-up: counts the streak again from the cloud history (days in a row with a completed
     * task, up to today or yesterday), so a new install or another device carries it on.
     */
    public static void validateAndRecoverStreak() {
        CloudSyncManager.getUsersHistoryRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot history) {
                // If today has no completion yet, counting starts at yesterday, so a streak still
                // alive is not counted as 0.
                int first = history.child(getDateId(0)).getChildrenCount() > 0 ? 0 : 1;
                int streak = 0;
                // Completions today, yesterday and two days ago, but not three, give 3.
                while (history.child(getDateId(first + streak)).getChildrenCount() > 0) {
                    streak++;
                }
                // An empty history leaves the local streak as it is.
                if (streak == 0) {
                    return;
                }
                SharedPreferences prefs = getPrefs();
                // The extension date becomes the first counted day, today or yesterday, matching
                // what processCompletedTask would have stored.
                prefs.edit().putString(PREF_EXTENDED_DATE, getDateId(first)).apply();
                // The count is written only when the history disagrees with the stored one.
                if (streak != prefs.getInt(PREF_CURRENT, 0)) {
                    Log.i(TAG, "Streak recovered from history: " + streak);
                    CloudSyncManager.setCurrentStreak(streak);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "validateAndRecoverStreak - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Applies the days that passed since the streak was last extended.
     */
    private static void rollOver(SharedPreferences prefs) {
        int current = prefs.getInt(PREF_CURRENT, 0);
        int extendedDaysAgo = dateIdToDaysAgo(prefs.getString(PREF_EXTENDED_DATE, null));

        // A challenge fails once a day from its start up to yesterday has no completed task.
        if ("in-progress".equals(getChallengeStatus())) {
            int challengeDaysAgo = dateIdToDaysAgo(getChallengeStartDate());
            // The streak is alive only if it was extended today or yesterday.
            boolean alive = extendedDaysAgo == 0 || extendedDaysAgo == 1;
            // The streak covers the days from extendedDaysAgo to extendedDaysAgo + current - 1
            // ago. Started 5 days ago with a streak of 3 extended yesterday gives 3, which is less
            // than 5, so it fails. A challenge started today (0) or with no start date (-1) cannot
            // fail here.
            if (challengeDaysAgo >= 1 && (!alive || extendedDaysAgo + current - 1 < challengeDaysAgo)) {
                setChallengeStatus("failure");
                Analytics.logEventStreakChallengeFailed(current);
            }
        }

        // Only a counted streak older than yesterday is reset; a never-extended one (-1) is left
        // alone. This runs after the challenge check, which needs the old count.
        if (current > 0 && extendedDaysAgo > 1) {
            Log.i(TAG, "Streak of " + current + " broken, reset");
            // The old count and today's date feed getLastStreakCount and status 4 in
            // getStreakStatus.
            prefs.edit().putInt(PREF_LAST_COUNT, current).putString(PREF_RESET_DATE, getDateId(0)).apply();
            CloudSyncManager.setCurrentStreak(0);
        }
    }
}
