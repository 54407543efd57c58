/*
 * Checks the default reminder record that each task gets under the user's notifications node: its
 * fields, its GMT due time, which settings allow one, and the services that rewrite all records
 * when a setting or the device token changes. Each test signs up a fresh account with one goal,
 * adds tasks through AppTestSupport.addTask, and reads each record back by the push id that the
 * stored task holds. Settings go straight into the default preferences before a task is added, so
 * the record made at insert time follows them. The services are found among the started intents
 * and run on the test's thread.
 */
package digital.simply.goalsandtasks.services;

import static digital.simply.goalsandtasks.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.google.firebase.database.DataSnapshot;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.ui.MainActivity;
import digital.simply.goalsandtasks.utils.Utils;

/** Task reminders: the default reminder record of each task, the notification settings' rules, the services. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {

    private MainActivity main;
    private Goal goal;

    /**
     * Gives each test a new account and a goal of 5 hours, which every task added here belongs to.
     */
    private void signedUp(String email) {
        main = (MainActivity) signUp(email);
        goal = addGoal("Family", 5);
    }

    /**
     * Reads the push id from the stored task, so it follows whatever the last insert or update
     * saved.
     */
    private DataSnapshot reminder(Task task) {
        return node("~/notifications/" + Task.getTask(task.getId()).getDefaultNotifPushID());
    }

    private Task addTask(String name, Schedule schedule, String status) {
        return AppTestSupport.addTask(goal, name, 30, schedule, status);
    }

    /**
     * Sets the date and time on the Schedule's own calendar with seconds zeroed; months are
     * zero-based, like the Calendar constants passed in.
     */
    private static Schedule at(String granularity, int year, int month, int day, int hour, int minute) {
        Schedule schedule = new Schedule(granularity);
        schedule.getDatetime().set(year, month, day, hour, minute, 0);
        return schedule;
    }

    /** "gmtDate|gmtHour" of a local time, as the record holds it. */
    private static String gmt(int year, int month, int day, int hour) {
        // A local time in the app's zone is moved as one instant into GMT. The record keys the day
        // as year and day of year, so 13:00 local on 4 March gives 2026-63 when GMT is still on
        // that date.
        Calendar local = Calendar.getInstance(Schedule.TIMEZONE);
        local.set(year, month, day, hour, 0, 0);
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmt.setTimeInMillis(local.getTimeInMillis());
        return gmt.get(Calendar.YEAR) + "-" + gmt.get(Calendar.DAY_OF_YEAR) + "|" + gmt.get(Calendar.HOUR_OF_DAY);
    }

    private static String when(DataSnapshot record) {
        return record.child("gmtDate").getValue() + "|" + record.child("gmtHour").getValue();
    }

    /** The last start of the given service, failing when it was not started. */
    private static Intent started(Class<?> service) {
        Intent found = null;
        // Drains every started service and keeps the last match, so a service started more than
        // once yields its latest intent; the queue is empty afterwards.
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(service.getName())) found = i;
        }
        assertNotNull(service.getSimpleName() + " not started", found);
        return found;
    }

    private static void setting(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    @Test
    public void eachTaskKeepsItsReminderRecordAsItChanges() {
        signedUp("reminder-task@example.com");
        Task task = addTask("Call mum", at("day", 2026, Calendar.MARCH, 4, 8, 0), "Action");
        String first = task.getDefaultNotifPushID();
        DataSnapshot record = node("~/notifications/" + first);
        assertEquals("mobile-push", record.child("notificationFormat").getValue());
        assertEquals("defaut-task", record.child("notificationReason").getValue());
        assertEquals(task.getFirebaseKey(), record.child("taskPushID").getValue());
        assertEquals("Call mum", record.child("title").getValue());
        assertEquals(Utils.getSavedIID(), record.child("deviceToken").getValue());
        // An 8:00 day task with default settings is reminded at 13:00 local on its own day.
        assertEquals(gmt(2026, Calendar.MARCH, 4, 13), when(record));

        task.setName("Call dad");
        task.updateInDatabase();
        idle();
        // Renaming keeps the old record but marks its format deleted, and gives the task a new
        // push id whose record carries the new title.
        assertEquals("deleted", node("~/notifications/" + first).child("notificationFormat").getValue());
        DataSnapshot second = reminder(task);
        assertNotEquals(first, second.getKey());
        assertEquals("Call dad", second.child("title").getValue());

        task.deleteInDatabase();
        idle();
        assertEquals("deleted", node("~/notifications/" + second.getKey()).child("notificationFormat").getValue());
    }

    @Test
    public void reminderTimesFollowEachSetting() {
        signedUp("reminder-times@example.com");
        // Wednesday 4 March 2026
        String[][] day = {{"1", "9"}, {"2", "13"}, {"3", "18"}};
        for (String[] c : day) {
            setting("notifDayReminder", c[0]);
            assertEquals(gmt(2026, Calendar.MARCH, 4, Integer.parseInt(c[1])),
                    when(reminder(addTask("d", at("day", 2026, Calendar.MARCH, 4, 8, 0), "Action"))));
        }
        setting("notifWeekReminder", "5"); // the Friday of the task's week
        // Week setting 5 moves a task dated Wednesday 4 March to Friday 6 March at 13:00.
        assertEquals(gmt(2026, Calendar.MARCH, 6, 13), when(reminder(addTask("w", at("week", 2026, Calendar.MARCH, 4, 8, 0), "Action"))));
        // Month setting to day of the month: 1, 10 or 20 March, each at 13:00.
        String[][] month = {{"1", "1"}, {"2", "10"}, {"3", "20"}};
        for (String[] c : month) {
            setting("notifMonthReminder", c[0]);
            assertEquals(gmt(2026, Calendar.MARCH, Integer.parseInt(c[1]), 13),
                    when(reminder(addTask("m", at("month", 2026, Calendar.MARCH, 4, 8, 0), "Action"))));
        }
        assertEquals(gmt(2026, Calendar.MARCH, 4, 16),
                when(reminder(addTask("t", at("time", 2026, Calendar.MARCH, 4, 16, 0), "Action"))));
    }

    @Test
    public void theSettingsDecideWhichTasksGetAReminder() {
        signedUp("reminder-which@example.com");
        Schedule day = at("day", 2026, Calendar.MARCH, 4, 8, 0);
        // A missing reminder shows as an empty push id. Done tasks get none, and Waiting tasks get
        // none under the default task type.
        assertEquals("", addTask("done", day, "Done").getDefaultNotifPushID());
        assertEquals("", addTask("waiting", day, "Waiting").getDefaultNotifPushID()); // default: priority and action
        // Type 1 leaves reminders only for Priority tasks, while type 3 also covers Waiting ones.
        setting("notifTaskType", "1");
        assertEquals("", addTask("action", day, "Action").getDefaultNotifPushID());
        assertNotEquals("", addTask("priority", day, "Priority").getDefaultNotifPushID());
        setting("notifTaskType", "3");
        assertNotEquals("", addTask("waiting", day, "Waiting").getDefaultNotifPushID());
        setting("notifDayReminder", "4");
        setting("notifWeekReminder", "8");
        setting("notifMonthReminder", "4");
        // Day 4, week 8 and month 4 turn off reminders for those granularities. Time tasks still
        // get one until task type 4, which drops even a Priority time task.
        assertEquals("", addTask("d", day, "Action").getDefaultNotifPushID());
        assertEquals("", addTask("w", at("week", 2026, Calendar.MARCH, 4, 8, 0), "Action").getDefaultNotifPushID());
        assertEquals("", addTask("m", at("month", 2026, Calendar.MARCH, 4, 8, 0), "Action").getDefaultNotifPushID());
        assertNotEquals("", addTask("t", at("time", 2026, Calendar.MARCH, 4, 16, 0), "Action").getDefaultNotifPushID());
        setting("notifTaskType", "4");
        assertEquals("", addTask("t", at("time", 2026, Calendar.MARCH, 4, 16, 0), "Priority").getDefaultNotifPushID());
    }

    @Test
    public void changingANotificationSettingRewritesEveryReminder() {
        signedUp("reminder-settings@example.com");
        Task task = addTask("Call mum", at("day", 2026, Calendar.MARCH, 4, 8, 0), "Action");
        String first = task.getDefaultNotifPushID();
        // The day reminder is changed through the settings screen's own ListPreference, so the app
        // reacts to the choice as it does for a user.
        section(main, R.id.settings_menu_item);
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.main_activity_content);
        ((ListPreference) settings.findPreference("notifDayReminder")).setValue("3");
        section(main, R.id.overview_menu_item);

        // The choice is uploaded to notification-prefs and starts the service that rebuilds every
        // default record. Running that service replaces the 13:00 record with one at 18:00, as
        // setting 3 gives.
        assertEquals("3", node("~/notification-prefs/notifDayReminder").getValue());
        Intent started = started(UpdateAllDefaultTaskNotifService.class);
        Robolectric.buildService(UpdateAllDefaultTaskNotifService.class, started).create().get().onHandleIntent(started);
        idle();
        assertEquals("deleted", node("~/notifications/" + first).child("notificationFormat").getValue());
        assertEquals(gmt(2026, Calendar.MARCH, 4, 18), when(reminder(task)));
    }

    @Test
    public void aNewDeviceTokenReachesEveryReminder() {
        signedUp("reminder-token@example.com");
        Task task = addTask("Call mum", at("day", 2026, Calendar.MARCH, 4, 8, 0), "Action");
        // The record's token is set to a stale value first, so the later match can only come from
        // the rewrite.
        CloudSyncManager.getUserRef().child("notifications").child(task.getDefaultNotifPushID())
                .child("deviceToken").setValue("old-token");
        idle();
        // Stores this device's install id under devices and starts the service that puts the saved
        // token into every record.
        Utils.checkMultiDevice(User.getCurrentUserKey(main));
        idle();
        assertEquals(Utils.getSavedIID(), node("~/devices/firebase-install-id").getValue());
        Intent started = started(UpdateAllDeviceTokenNotifService.class);
        Robolectric.buildService(UpdateAllDeviceTokenNotifService.class, started).create().get().onHandleIntent(started);
        idle();
        assertEquals(Utils.getSavedIID(), reminder(task).child("deviceToken").getValue());
    }
}
