/*
 * Drives the settings screen of a signed-up user through Robolectric and checks where a changed
 * preference ends up: the default shared preferences, the app's live week-start value and the
 * user's profile node in the cloud database. It also checks that a stored value of the wrong type
 * is replaced by the default without signing the user out, and that a blank duration is refused.
 */
package digital.simply.goalsandtasks.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.User;

/** Settings (job 32): a change is stored, reaches the app and the profile in the database. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Switches the main screen to the settings section through its drawer item, then takes the
     * fragment shown in the main content container; the cast only holds once that section is the
     * one displayed.
     */
    static PreferenceFragment settings(Activity main) {
        AppTestSupport.section(main, R.id.settings_menu_item);
        return (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.main_activity_content);
    }

    @Test
    public void aChangedSettingIsStoredAndReachesTheProfile() {
        Activity main = AppTestSupport.signUp("settings-change@example.com");
        ((ListPreference) settings(main).findPreference(SettingsFragment.KEY_WEEK_START)).setValue("2");
        // Lets the queued work run, so the prefs write, the app update and the profile upload are
        // done before the assertions read them.
        AppTestSupport.idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("2", prefs.getString(SettingsFragment.KEY_WEEK_START, null));
        // The stored string "2" becomes the week start 2, which is the value of Calendar.MONDAY.
        assertEquals(Calendar.MONDAY, GoalsAndTasksApp.getWeekStart());
        assertEquals("2", AppTestSupport.read(CloudSyncManager.getUsersProfileRef(User.getCurrentUserKey(main))
                .child(SettingsFragment.KEY_WEEK_START)).getValue());
        // Any change also stamps a last-updated value; only its presence is checked.
        assertNotNull(prefs.getString(SettingsFragment.KEY_LAST_UPDATED, null));
    }

    @Test
    public void settingsThatNoLongerFitAreResetAndTheAccountStays() {
        Activity main = AppTestSupport.signUp("settings-reset@example.com");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The key now holds an int, while the fragment reads it as a string.
        prefs.edit().putInt(SettingsFragment.KEY_WEEK_START, 2).commit();   // stored as a number by an older version
        // Opening the screen is what resets the value; the returned fragment is not needed.
        settings(main);
        AppTestSupport.idle();

        assertEquals(main.getString(R.string.pref_default_weekstart), prefs.getString(SettingsFragment.KEY_WEEK_START, null));
        // The reset touches only the broken setting, and the signed-in email is still stored.
        assertEquals("settings-reset@example.com", prefs.getString("EMAIL", null));
    }

    @Test
    public void aBlankDefaultDurationKeepsTheValueBeforeIt() {
        Activity main = AppTestSupport.signUp("settings-blank@example.com");
        EditTextPreference duration = (EditTextPreference) settings(main).findPreference(SettingsFragment.KEY_DEFAULT_TIME_LENGTH);
        duration.setText("45");
        // The 45 must be stored before the blank is entered, so that there is an earlier value to
        // keep.
        AppTestSupport.idle();
        duration.setText("");
        AppTestSupport.idle();

        assertEquals("45", PreferenceManager.getDefaultSharedPreferences(main).getString(SettingsFragment.KEY_DEFAULT_TIME_LENGTH, null));
        // The summary is built from the kept 45, not from the refused blank text.
        assertEquals(main.getString(R.string.setting_defaulttimelength_summary, "45"), duration.getSummary().toString());
    }
}
