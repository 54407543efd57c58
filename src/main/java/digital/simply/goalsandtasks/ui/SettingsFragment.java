/*
 * Shows the app's settings screen from a preference XML and pushes changes outward. The
 * default-goal list is filled from the application's goals. Each change to a tracked key is logged
 * to analytics with its before and after values, stamps a last-updated time, and is sent to the
 * user's Firebase record. The `keys` snapshot supplies the "before" value; it is taken when the
 * view is created and after each tracked change. Four notification keys are only queued as they
 * change, then written together from onPause or onStop, while other keys are written at once. When
 * the user key is not yet available, both write paths retry on a growing delay.
 */
package digital.simply.goalsandtasks.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CustomerAnalyticsPOJO;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.model.UserNotification;
import digital.simply.goalsandtasks.utils.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These strings must match the keys used in the prefs XML resource and in stored shared
     * preferences, since every lookup goes by the exact string.
     */
    public static final String KEY_DEFAULT_GOAL = "defaultGoalID";
    public static final String KEY_DEFAULT_STATUS = "defaultStatusID";
    public static final String KEY_DEFAULT_SCHEDULE = "defaultSchedule";
    public static final String KEY_DEFAULT_TIME_LENGTH = "defaultDuration";
    public static final String KEY_DURATION_INTERVAL = "durationInterval";
    public static final String KEY_CAPITALIZATION = "capitalization";
    public static final String KEY_DATE_FORMAT = "dateFormat";
    public static final String KEY_TIME_FORMAT = "timeFormat";
    public static final String KEY_WEEK_START = "weeksStart";
    public static final String KEY_DEFAULT_SECTION = "defaultSection";
    public static final String KEY_DEFAULT_VIEW = "defaultView";
    public static final String KEY_CELEBRATE_DONE = "celebrateDone";
    public static final String KEY_NOTIF_TASK_TYPE = "notifTaskType";
    public static final String KEY_NOTIF_DAY_REMINDER = "notifDayReminder";
    public static final String KEY_NOTIF_WEEK_REMINDER = "notifWeekReminder";
    public static final String KEY_NOTIF_MONTH_REMINDER = "notifMonthReminder";
    public static final String KEY_NOTIF_STREAK_REMINDER = "notifStreakReminder";
    public static final String KEY_ACTIVE_DAILY = "hoursActiveDaily";
    public static final String KEY_ACTIVE_WEEKLY = "daysActiveWeekly";
    public static final String KEY_THEME = "theme";

    /**
     * Written with a UTC timestamp after every tracked change. It is not in the tracked list, so
     * its own write does not start another analytics event or profile write.
     */
    public static final String KEY_LAST_UPDATED = "timestampLastUpdated";

    static final String TAG = "SettingsFragment";
    /**
     * Set in onResume and needed by onPause to unregister the listener.
     */
    SharedPreferences sharedPreferences;
    /**
     * Snapshot of all stored preferences. getOldValue reads it to find a key's value before the
     * latest change, so it must be refreshed only after that read.
     */
    Map<String, ?> keys;

    /**
     * Root view from onCreateView, used as the anchor for the blank-value Snackbar.
     */
    View result;

    /**
     * Set when one of the four batched notification keys changes. It is cleared once they are
     * written or the retries run out, so the onStop call right after onPause does nothing if
     * onPause already wrote them.
     */
    private Boolean notifPrefsUpdated = false;
    /**
     * Names of batched notification keys changed on this screen; a key changed twice appears twice
     * and is written twice.
     */
    private ArrayList<String> updatedKeys = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the preference XML throws, stored settings are reset and the XML is
        // inflated once more.
        try {
            addPreferencesFromResource(R.xml.prefs);
        } catch (Exception e) {
            // Corrupted or outdated preferences - reset to defaults
            Log.e(TAG, "Error loading prefs. Will reset all prefs to default. Error details: " + e.getMessage());
            User.resetUserSettings(getActivity());
            addPreferencesFromResource(R.xml.prefs);
        }

        //set goal list to list of goals
        ListPreference listPreference = (ListPreference) findPreference("defaultGoalID");
        // Entry 0 is the "use last goal" label with value "0", and goals follow in list order.
        // With two goals the arrays hold three items, and the goal ids sit at positions 1 and 2.
        if (listPreference != null) {
            List<Goal> goals = ((GoalsAndTasksApp) getActivity().getApplication()).getGoalsList();
            String[] goalNames = new String[goals.size() + 1];
            String[] goalIDs = new String[goals.size() + 1];
            String defaultGoalName = getString(R.string.setting_uselastgoal);
            String defaultGoalID = Integer.toString(0);
            goalNames[0] = defaultGoalName;
            goalIDs[0] = defaultGoalID;
            int i = 1;
            for (Goal goal : goals) {
                goalNames[i] = goal.getName();
                goalIDs[i] = Integer.toString(goal.getId());
                i++;
            }

            listPreference.setEntries(goalNames);
            listPreference.setEntryValues(goalIDs);
        }

        // Fills in the summary with the current default duration at creation; later edits refresh
        // it in onSharedPreferenceChanged.
        EditTextPreference editTextPreference = (EditTextPreference) findPreference("defaultDuration");

        String timeLength = editTextPreference.getText();
        String summary = String.format(getString(R.string.setting_defaulttimelength_summary), timeLength);
        editTextPreference.setSummary(summary);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set the toolbar title
        getActivity().setTitle(getString(R.string.settings_activity_name));

        // Takes the first snapshot before any edit, so the first change has a "before" value to
        // compare against.
        copySharedPrefs();
        result = super.onCreateView(inflater, container, savedInstanceState);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so callbacks arrive only between those two
        // points.
        sharedPreferences = getPreferenceManager().getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // Set Summary for prefs
        Map<String, ?> keys = sharedPreferences.getAll();
        for (Map.Entry entry : keys.entrySet()) {
            if (entry instanceof EditTextPreference) {
                updateSummary((EditTextPreference) entry);
            }
        }

    }

    /**
     * Sets the summary to the preference's raw text, with no formatting.
     */
    private void updateSummary(EditTextPreference entry) {
        entry.setSummary(entry.getText());
    }

    @Override
    public void onPause() {
        // Sends queued notification keys when leaving the screen; onStop repeats the call, which
        // sends only if the flag is still set.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        updateFirebaseNotificationPrefs();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Second chance to send the batch; when the flag is already false this does nothing.
        updateFirebaseNotificationPrefs();
        super.onStop();
    }

    /**
     * Runs for every stored preference change while registered, including writes this method makes
     * itself.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {

        ((GoalsAndTasksApp) getActivity().getApplication()).updateSettingsVars();

        Log.e("SHARED_CHANGED", "Shared Pref Changed: " + key);

        //edge check on default duration
        if (key.equals(KEY_DEFAULT_TIME_LENGTH)) {
            // A blank duration is replaced by the pre-edit value from the snapshot, or by "20" if
            // that was blank too. For example, clearing a duration of 30 restores 30.
            String defaultDuration = "20";
            String timeLength = sharedPreferences.getString(KEY_DEFAULT_TIME_LENGTH, "20");
            if (timeLength.equals("")) {
                toastTaskCantBeBlank();
                timeLength = getOldValue(key);
                if (timeLength.equals("")) {
                    //old value of blank
                    timeLength = defaultDuration;
                }
                //edge check if value becomes blank
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Writing through the editor notifies registered listeners, so this method runs
                // again for the same key with the restored value.
                editor.putString(KEY_DEFAULT_TIME_LENGTH, timeLength);
                editor.apply();
            }

            //update summary
            Preference preference = findPreference(KEY_DEFAULT_TIME_LENGTH);
            // Uses timeLength, so after a blank edit the summary shows the restored value, not the
            // blank.
            String summary = String.format(getString(R.string.setting_defaulttimelength_summary), timeLength);
            preference.setSummary(summary);
        }

        //catalogue non bool changes settings
        if (key.equals(SettingsFragment.KEY_DEFAULT_GOAL)
                || key.equals(SettingsFragment.KEY_DEFAULT_STATUS)
                || key.equals(SettingsFragment.KEY_DEFAULT_SCHEDULE)
                || key.equals(SettingsFragment.KEY_DEFAULT_TIME_LENGTH)
                || key.equals(SettingsFragment.KEY_DURATION_INTERVAL)
                || key.equals(SettingsFragment.KEY_CAPITALIZATION)
                || key.equals(SettingsFragment.KEY_DATE_FORMAT)
                || key.equals(SettingsFragment.KEY_TIME_FORMAT)
                || key.equals(SettingsFragment.KEY_WEEK_START)
                || key.equals(SettingsFragment.KEY_DEFAULT_SECTION)
                || key.equals(SettingsFragment.KEY_DEFAULT_VIEW)
                || key.equals(SettingsFragment.KEY_CELEBRATE_DONE)
                || key.equals(SettingsFragment.KEY_THEME)
                || key.equals(SettingsFragment.KEY_NOTIF_STREAK_REMINDER)
                || key.equals(KEY_NOTIF_TASK_TYPE) || key.equals(KEY_NOTIF_DAY_REMINDER)
                || key.equals(KEY_NOTIF_WEEK_REMINDER) || key.equals(KEY_NOTIF_MONTH_REMINDER)
                ) {

            // "0" is returned only when the key has no stored value. The "from" value must be read
            // before copySharedPrefs refreshes the snapshot, or it would equal the new value.
            String toIn = sharedPreferences.getString(key, "0");
            String from = getOldValue(key);
            Analytics.logEventSettingsEdit(key, from, toIn);
            // Refreshes the snapshot so the next change to any key compares against the value just
            // saved.
            copySharedPrefs();

            // Update last updated value when important prefs change
            sharedPreferences.edit().putString(KEY_LAST_UPDATED, Schedule.createUTCTimestamp()).apply();

            updateFirebase(sharedPreferences, key);

        }

    }

    /**
     * Routes a tracked key three ways. The four notification keys are queued for the batch, and
     * the streak reminder is recorded as an event, defaulting to "on". Every other tracked key
     * goes straight to the profile, starting with a retry count of 0.
     */
    private void updateFirebase(final SharedPreferences sharedPreferences, final String key) {

        // These four are batched and sent on pause or stop.
        if (key.equals(KEY_NOTIF_TASK_TYPE)
                || key.equals(KEY_NOTIF_DAY_REMINDER)
                || key.equals(KEY_NOTIF_WEEK_REMINDER)
                || key.equals(KEY_NOTIF_MONTH_REMINDER) ) {
            // The flag and list are read later by updateFirebaseNotificationPrefs from onPause or
            // onStop.
            notifPrefsUpdated = true;
            updatedKeys.add(key);

        } else if (key.equals(KEY_NOTIF_STREAK_REMINDER)) {
            CustomerAnalyticsPOJO.makeStreakNotifPrefEvent(
                    sharedPreferences.getString(KEY_NOTIF_STREAK_REMINDER, "on")).write();

        } else {
            // All other prefs are saved to the user profile
            updateFirebaseProfile(sharedPreferences, key, 0);
        }
    }

    /**
     * Writes one setting's stored string and a fresh last-updated timestamp under the user's
     * profile node. If the user key is null or empty, it reschedules itself with retryCount + 1.
     * Delays grow from 1 to 5 seconds, so a key that never appears is given up on after five
     * retries, about 15 seconds in total.
     */
    private void updateFirebaseProfile(final SharedPreferences sharedPreferences, final String key, final int retryCount) {
        String userEmailKey = User.getCurrentUserKey(GoalsAndTasksApp.getContext(), "SettingFragment-updateFirebase");

        if (userEmailKey != null && !userEmailKey.isEmpty()) {
            DatabaseReference firebaseRef = FirebaseDatabase.getInstance()
                    .getReferenceFromUrl("https://app-db.example//users").child(userEmailKey);

            // Write to profile node
            firebaseRef.child("profile")
                    .child(key)
                    .setValue(sharedPreferences.getString(key, null));

            // Also update timestampLastUpdated in profile
            firebaseRef.child("profile")
                    .child("timestampLastUpdated")
                    .setValue(Schedule.createUTCTimestamp());
        } else if (retryCount < 5) {
            // User key not available yet - retry after delay
            int delayMs = (retryCount + 1) * 1000; // 1s, 2s, 3s, 4s, 5s
            Log.w(TAG, "User key is null, retrying updateFirebase in " + delayMs + "ms (attempt " + (retryCount + 1) + "/5)");
            // The retry reads the preference again when it runs, so it writes the key's value at
            // that moment, not the value at the time of the change.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateFirebaseProfile(sharedPreferences, key, retryCount + 1);
                }
            }, delayMs);
        } else {
            Log.e(TAG, "Failed to update Firebase profile after 5 retries - user key still null for setting: " + key);
        }
    }


    /**
     * Sends the queued notification keys only when the flag is set; both onPause and onStop call
     * it.
     */
    private void updateFirebaseNotificationPrefs(){
        Log.i(TAG, "Called update updateFirebaseNotificationPrefs");
        if (notifPrefsUpdated) {
            updateFirebaseNotificationPrefsWithRetry(0);
        }
    }

    /**
     * Uses the application context, because a callback can run after delays of up to 5 seconds,
     * when the fragment may have detached.
     */
    private void updateFirebaseNotificationPrefsWithRetry(final int retryCount) {
        // Reads the user key through the application context, as the preferences below do.
        String userEmailKey = User.getCurrentUserKey(GoalsAndTasksApp.getContext(), "updateFirebaseNotificationPrefs");

        if (userEmailKey != null && !userEmailKey.isEmpty()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(GoalsAndTasksApp.getContext());

            // Each queued key's current stored value is written, not the value it had when it was
            // queued.
            for (String key : updatedKeys) {
                Log.e(TAG, "Updating Pref: " + key);
                FirebaseDatabase.getInstance()
                        .getReferenceFromUrl("https://app-db.example//users")
                        .child(userEmailKey)
                        .child("notification-prefs")
                        .child(key)
                        .setValue(sharedPreferences.getString(key, null));
            }

            // Update all default task notifications to reflect new preferences
            UserNotification.updateAllDefaultTaskNotifications(GoalsAndTasksApp.getContext());

            // Clearing the flag makes the next call from onPause or onStop do nothing until
            // another notification key changes.
            notifPrefsUpdated = false;
        } else if (retryCount < 5) {
            // User key not available yet - retry after delay
            int delayMs = (retryCount + 1) * 1000; // 1s, 2s, 3s, 4s, 5s
            Log.w(TAG, "User key is null, retrying updateFirebaseNotificationPrefs in " + delayMs + "ms (attempt " + (retryCount + 1) + "/5)");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateFirebaseNotificationPrefsWithRetry(retryCount + 1);
                }
            }, delayMs);
        } else {
            Log.e(TAG, "Failed to update Firebase notification prefs after 5 retries - user key still null");
            // Cleared on giving up as well, so later calls do not start a new retry chain for the
            // same batch.
            notifPrefsUpdated = false;
        }
    }


    /**
     * Reads the default preferences file through the application context and stores the whole map
     * for getOldValue.
     */
    private void copySharedPrefs() {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        keys = sharedPrefs.getAll();
    }

    /**
     * Returns null when the key was absent at the last snapshot. The cast assumes the stored value
     * is a String.
     */
    private String getOldValue(String key) {
        String from = (String) keys.get(key);
        return from;
    }


    /**
     * Shows a short Snackbar anchored on the root view; result must already have been set by
     * onCreateView.
     */
    public void toastTaskCantBeBlank() {

        Snackbar.make(result, R.string.setting_cant_be_blank_notification, Snackbar.LENGTH_SHORT)
                .show();
    }
}
