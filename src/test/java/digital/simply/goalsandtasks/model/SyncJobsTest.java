/*
 * Drives cloud sync end to end against the database replacement. Each test signs up a fresh
 * account through the screens and writes goals, tasks or profile values either locally or straight
 * into the database. It then reads the other side back, either with node or with the local
 * queries. Downloads run on background threads, so checks on local data go through await, while
 * plain database reads only need idle. logout takes the screen that the sign-out starts off the
 * queue, so the next signUp's nextStarted finds the sign-in screen.
 */
package digital.simply.goalsandtasks.model;

import static digital.simply.goalsandtasks.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.services.DataUploadService;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.MainActivity;

/** Cloud sync: local writes reach the database, a sign-in downloads, live listeners, the newer profile, "sync my data". */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * The main screen of the current account; each test replaces it after every signUp.
     */
    private MainActivity main;

    /** Runs the main looper until the condition holds: the downloads work on background threads. */
    private static void await(BooleanSupplier condition) {
        // Up to 200 rounds of running the looper and then sleeping 25 ms, about 5 s in all, before
        // the final assert fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean hasGoal(String name) {
        for (Goal goal : GoalsAndTasksApp.getAppData().queryGoalsAsList()) {
            if (goal.getName().equals(name)) return true;
        }
        return false;
    }

    /**
     * Walks every task row; the finally closes the cursor even when a match returns early.
     */
    private static boolean hasTask(String name) {
        android.database.Cursor tasks = Task.getAllTasks();
        try {
            for (tasks.moveToFirst(); !tasks.isAfterLast(); tasks.moveToNext()) {
                if (GoalsAndTasksApp.getAppData().cursorToTaskFixedRow(tasks).getName().equals(name)) return true;
            }
            return false;
        } finally {
            tasks.close();
        }
    }

    private Goal addGoalAndTask(String goalName, String taskName) {
        Goal goal = new Goal(goalName, 0xFF33AA33, 4, "active", Goal.NOT_SHARED);
        GoalsAndTasksApp.getAppData().insertGoal(goal);
        addTask(goal, taskName, 25, new Schedule("day"), "Action");
        return goal;
    }

    /**
     * The current time shifted by whole days, as a UTC timestamp. -1 gives one older than a
     * timestamp(0) written later, and +1 gives one newer.
     */
    private static String timestamp(int daysFromNow) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_YEAR, daysFromNow);
        return Schedule.createUTCTimestamp(when);
    }

    private static void logout(Activity screen) {
        ((GoalsAndTasksApp) screen.getApplication()).userLogout();
        nextStarted();
    }

    @Test
    public void signingInAgainAfterAnotherUserDownloadsTheData() {
        main = (MainActivity) signUp("sync-owner@example.com");
        Goal goal = addGoalAndTask("Garden", "Dig");
        assertEquals("Garden", node("~/goals/" + goal.getFirebaseKey() + "/name").getValue());
        Theme.setSelectedTheme(main, 5);   // as the theme screen stores a choice
        // Daily reminder "Never", as the settings screen stores it.
        CloudSyncManager.getUserRef(User.getCurrentUserKey(main)).child("notification-prefs").child("notifDayReminder").setValue("4");
        // Stored with local id 0, as a subtask is: it is inserted after the other tasks.
        for (com.google.firebase.database.DataSnapshot task : node("~/tasks").getChildren()) task.getRef().child("_id").setValue(0);
        logout(main);

        // A second account on the same device: the owner's goal is not in its local data.
        main = (MainActivity) signUp("sync-other@example.com");
        assertFalse(hasGoal("Garden"));
        logout(main);

        Activity login = open(new Intent(main, digital.simply.goalsandtasks.ui.UserLoginActivity.class));
        type(login, R.id.edit_text_email, "sync-owner@example.com");
        type(login, R.id.edit_text_password, "secret1");
        click(login, R.id.button_login);
        // Signing in again with the owner's e-mail downloads goals, tasks, profile and
        // notification preferences on background threads, so the test polls instead of calling
        // idle once.
        await(() -> hasGoal("Garden") && hasTask("Dig"));
        assertEquals("sync-owner@example.com", prefs().getString("EMAIL", null));
        assertEquals("4", prefs().getString("notifDayReminder", null));
        assertEquals("5/1", prefs().getString("theme", null) + "/" + prefs().getString("celebrateDone", null));   // theme 5, celebration on
    }

    @Test
    public void liveListenersApplyChangesFromAnotherDevice() {
        main = (MainActivity) signUp("sync-live@example.com");
        // A later launch: its new process starts without the sign-in's download under way, and its start-up work adds
        // the listeners.
        ((GoalsAndTasksApp) main.getApplication()).setInMiddleOfInitalDataDownload(false);
        // Five seconds of clock passes the app's start-up work, which comes due after 4 s and adds
        // the live listeners.
        idleFor(5000);
        Goal remote = new Goal("Music", 0xFF3366CC, 3, "active", Goal.NOT_SHARED);
        remote.setTimestampCreated(Schedule.createUTCTimestamp());
        remote.setTimestampLastChanged(Schedule.createUTCTimestamp());
        // Written straight into the user's goals node, as another device would write it; only a
        // listener can bring it into local data.
        CloudSyncManager.getNewGoalRef(User.getCurrentUserKey(main)).setValue(remote);
        await(() -> hasGoal("Music"));
    }

    @Test
    public void theNewerProfileWins() {
        main = (MainActivity) signUp("sync-profile@example.com");
        // The local profile is dated a day back and the remote one now, so the download finds the
        // remote side newer and copies defaultDuration 45 into the preferences.
        prefs().edit().putString("timestampLastUpdated", timestamp(-1)).commit();
        CloudSyncManager.getUsersProfileRef(User.getCurrentUserKey(main)).child("defaultDuration").setValue("45");
        CloudSyncManager.getUsersProfileRef(User.getCurrentUserKey(main)).child("timestampLastUpdated").setValue(timestamp(0));
        CloudSyncManager.downloadProfileDataFromFirebaseAndCompareToSharedPrefs(User.getCurrentUserKey(main));
        idle();
        assertEquals("45", prefs().getString("defaultDuration", null));

        // Now the local side is a day ahead, so the same call uploads instead. The value comes
        // back from the database as a Number, hence the longValue compare.
        prefs().edit().putString("defaultDuration", "50").putString("timestampLastUpdated", timestamp(1)).commit();
        CloudSyncManager.downloadProfileDataFromFirebaseAndCompareToSharedPrefs(User.getCurrentUserKey(main));
        idle();
        assertEquals(50L, ((Number) node("~/profile/defaultDuration").getValue()).longValue());
    }

    @Test
    public void aProfileNestedInItselfIsMergedUnderTheUsersOwnNode() {
        main = (MainActivity) signUp("sync-double@example.com");
        com.google.firebase.database.DatabaseReference profile = CloudSyncManager.getUsersProfileRef(User.getCurrentUserKey(main));
        // Copies the whole profile into a child named profile of itself, then removes
        // capitalization from the outer level. The nested copy was taken before the removal, so it
        // still holds capitalization.
        profile.child("profile").setValue(node("~/profile").getValue());
        profile.child("capitalization").setValue(null);
        CloudSyncManager.downloadProfileDataFromFirebaseAndCompareToSharedPrefs(User.getCurrentUserKey(main));
        idle();
        // After the merge the nested copy is gone, and its capitalization, 1, is back on the
        // user's own profile.
        assertFalse(node("~/profile/profile").exists());
        assertEquals(1L, ((Number) node("~/profile/capitalization").getValue()).longValue());
    }

    @Test
    public void syncMyDataUploadsEverythingAgain() {
        main = (MainActivity) signUp("sync-upload@example.com");
        Goal goal = addGoalAndTask("Garden", "Dig");
        Theme.setSelectedTheme(main, 5);
        // Goals and tasks are wiped on the server while the local rows stay, so only a fresh
        // upload can bring them back.
        CloudSyncManager.getUsersGoalsRef(User.getCurrentUserKey(main)).setValue(null);
        CloudSyncManager.getUsersTasksRef(User.getCurrentUserKey(main)).setValue(null);
        idle();
        section(main, R.id.account_menu_item);
        click(main, R.id.account_data_sync);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may have been started before this one; the loop skips their intents until
        // the upload service's intent comes up.
        while (!started.getComponent().getClassName().equals(DataUploadService.class.getName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Runs the service's intent handling here on the test's thread rather than on a worker
        // thread.
        Robolectric.buildService(UploadRun.class, started).create().get().run(started);
        idle();
        assertEquals("Garden", node("~/goals/" + goal.getFirebaseKey() + "/name").getValue());
        assertEquals(1, node("~/tasks").getChildrenCount());
        assertEquals("sync-upload@example.com", node("~/profile/email").getValue());
        assertEquals(5L, node("~/profile/theme").getValue());
    }

    /** The upload service, its work run here on the test's thread. */
    public static class UploadRun extends DataUploadService {
        /**
         * Package-private bridge to onHandleIntent, which the test calls directly through this
         * subclass.
         */
        void run(Intent intent) {
            onHandleIntent(intent);
        }
    }
}
