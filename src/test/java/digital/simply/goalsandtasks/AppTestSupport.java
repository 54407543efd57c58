package digital.simply.goalsandtasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.UserCreateAccountActivity;

/**
 * Shared steps for the tests: running the main looper, following the screens the app opens, signing up, the drawer,
 * dialogs, goals and tasks, and reading the database replacement.
 */
public final class AppTestSupport {
    private AppTestSupport() {}

    /** Runs what is due on the main looper: the database and sign-in replacements answer there, as the real ones do. */
    public static void idle() {
        // Only work due at the current clock runs; delayed posts wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the clock moves on: delayed work comes due (the app's start-up work after 4 s, animations). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A new process: the sign-in replacement is static, so the auth listeners that earlier tests' applications
     * registered are dropped (they would act on this test's sign-outs), and no one is signed in.
     */
    public static void freshProcess() {
        try {
            // The field is looked up by name on the sign-in replacement; if it is not found, the
            // test ends in IllegalStateException.
            Field listeners = FirebaseAuth.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(FirebaseAuth.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Comes after the clear, so no earlier application's listener reacts to this sign-out.
        FirebaseAuth.getInstance().signOut();
        // Lets the sign-out's callbacks run before the test goes on.
        idle();
    }

    /** Another device: the database listeners that the app has added so far are dropped; the server keeps its data. */
    public static void otherDevice() {
        try {
            // A static field, read with get(null), so its listeners outlive each test's
            // application until they are cleared here.
            Field registrations = Class.forName("com.google.firebase.database.MemoryTree").getDeclaredField("registrations");
            registrations.setAccessible(true);
            ((List<?>) registrations.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds the activity an intent names, up to resumed. */
    public static Activity open(Intent intent) {
        try {
            // The intent must name a component class that extends Activity; an intent with no
            // component fails with NullPointerException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible; the idle then
            // runs what those steps posted.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens each screen that the app starts next, until it starts none; returns the last one opened, or null. */
    public static Activity follow() {
        Activity shown = null;
        // Each nextStarted call takes its intent off the queue, so every screen is opened once; a
        // screen that starts another keeps the loop going.
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            shown = open(next);
        }
        return shown;
    }

    public static Intent nextStarted() {
        // Idles first, so starts posted on the looper are in the queue before it is read.
        idle();
        // Null when nothing more was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Sets the text directly, with no key events and no idle.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * The idle lets work the click posted, such as database callbacks, finish before the caller
     * checks.
     */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The text a TextView of a screen shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The default shared preferences of this test's application. */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The editors and the planner pages work in AsyncTasks: run them in place, their results then come on the main looper. */
    public static void runAsyncTasksInline() {
        // The override is static on the AsyncTask shadow, so it holds for the rest of the test,
        // not just for one task.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** An account made on the create-account screen, as a user makes it; the app then starts the sign-in screen. */
    public static void createAccount(String name, String email) {
        Activity create = open(new Intent(RuntimeEnvironment.getApplication(), UserCreateAccountActivity.class));
        type(create, R.id.edit_text_username_create, name);
        type(create, R.id.edit_text_email_create, email);
        // SyncJobsTest signs in again with this password, so the two must match.
        type(create, R.id.edit_text_password_create, "secret1");
        click(create, R.id.btn_create_account_final);
    }

    /**
     * A new e-mail account, made on the create-account screen and signed in on the sign-in screen it hands on to, as a
     * user does it in a fresh process; returns the screen the app then shows (the main screen).
     */
    public static Activity signUp(String email) {
        freshProcess();
        createAccount("Tester", email);
        // The create-account screen must have started the sign-in screen; otherwise nextStarted
        // returns null and open fails.
        Activity login = open(nextStarted());
        click(login, R.id.button_login);
        // Null when the login started no screen.
        return follow();
    }

    /** Opens a drawer section of the main screen, as a tap on its menu row does; returns the main screen. */
    public static Activity section(Activity main, int menuId) {
        ((NavigationView) main.findViewById(R.id.drawer_menu)).getMenu().performIdentifierAction(menuId, 0);
        // Lets the section's fragment and its loads settle before the caller checks.
        idle();
        return main;
    }

    /** The dialog shown last. */
    public static AlertDialog dialog() {
        // Null when no dialog was shown; the cast fails if the last one is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    public static void press(int which) {
        // getButton returns null for a button the dialog lacks, and the click then throws.
        dialog().getButton(which).performClick();
        idle();
    }

    /** Stores an active, unshared goal in the app's database; returns it. */
    public static Goal addGoal(String name, double hours) {
        // The colour is opaque ARGB.
        Goal goal = new Goal(name, 0xFF3366CC, hours, "active", Goal.NOT_SHARED);
        GoalsAndTasksApp.getAppData().insertGoal(goal);
        return goal;
    }

    /** Stores a task of a goal with the named status, as the editors store it; returns it. */
    public static Task addTask(Goal goal, String name, int minutes, Schedule schedule, String status) {
        GoalsAndTasksApp app = (GoalsAndTasksApp) RuntimeEnvironment.getApplication();
        Task task = new Task(name, goal.getId(), minutes, schedule, app.getStatusWithName(status), "", 0, 0);
        task.insertIntoDatabase();
        idle();
        return task;
    }

    /** A task of today completed as the editor or planner does it: stored as Action, then set to Done and updated. */
    public static Task completeTask(Goal goal, String name, int minutes) {
        GoalsAndTasksApp app = (GoalsAndTasksApp) RuntimeEnvironment.getApplication();
        // Inserted as Action and then updated, so the Done status goes through the update path, as
        // it does in the app.
        Task task = new Task(name, goal.getId(), minutes, new Schedule("day"), app.getStatusWithName("Action"), "", 0, 0);
        task.insertIntoDatabase();
        task.setStatus(app.getStatusWithName("Done"));
        task.updateInDatabase();
        idle();
        return task;
    }

    /** Moves the user's join date back, so the free first week is over. */
    public static void endFirstWeek() {
        GregorianCalendar joined = new GregorianCalendar();
        // Nine days back is past the seven days of the first week.
        joined.add(Calendar.DAY_OF_MONTH, -9);
        prefs().edit().putString("timestampJoined", Schedule.convertToDbDatetimeCal(joined)).commit();
    }

    /**
     * The turn of the year for the app's "now": every calendar Schedule makes starts at 10:00 on Tuesday 29 December 2026,
     * in week 1 of 2027 with a Sunday week start. A test takes it with
     * {@code @Config(shadows = NewYearClock.class, instrumentedPackages = "digital.simply.goalsandtasks.model")}.
     * A test may move it to another hour with {@link #at}, for that test alone (its application).
     */
    @Implements(Schedule.class)
    public static class NewYearClock {
        private static int[] now;
        private static Object setFor;

        public static void at(int year, int month, int day, int hour) {
            now = new int[] {year, month, day, hour};
            // Tied to the current application, which each test gets anew, so a moved hour does not
            // reach later tests.
            setFor = RuntimeEnvironment.getApplication();
        }

        @Implementation
        protected static GregorianCalendar makeCalendar() {
            GregorianCalendar calendar = new GregorianCalendar(Schedule.TIMEZONE);
            // Compared by identity: any other application, or no hour set, gets 10:00 on 29
            // December 2026.
            int[] at = setFor == RuntimeEnvironment.getApplication() ? now : new int[] {2026, Calendar.DECEMBER, 29, 10};
            // Seconds are zeroed, but milliseconds keep the wall clock's value.
            calendar.set(at[0], at[1], at[2], at[3], 0, 0);
            return calendar;
        }
    }

    /** A bar chart of the chart stand-in: its x labels and the values of its first series, as the view draws them. */
    public static String bars(android.view.View chart) {
        try {
            // Both fields are looked up on the view's own class, not on its superclasses.
            Field dataset = chart.getClass().getDeclaredField("dataset"), renderer = chart.getClass().getDeclaredField("renderer");
            dataset.setAccessible(true);
            renderer.setAccessible(true);
            // Only the first series is read.
            org.achartengine.model.XYSeries series = ((org.achartengine.model.XYMultipleSeriesDataset) dataset.get(chart)).getSeriesAt(0);
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < series.getItemCount(); i++) {
                // Labels are keyed by index as a double; two bars read like "Mon 2.0, Tue 0.5",
                // and a missing label shows as "null".
                shown.append(((org.achartengine.renderer.XYMultipleSeriesRenderer) renderer.get(chart)).getXTextLabels().get((double) i))
                        .append(' ').append(series.getY(i)).append(i + 1 < series.getItemCount() ? ", " : "");
            }
            return shown.toString();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A node of the database replacement, read once as the app reads it. */
    public static DataSnapshot read(DatabaseReference ref) {
        // A one-slot array, because the listener can only capture an effectively final local.
        final DataSnapshot[] got = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { got[0] = s; }
            public void onCancelled(DatabaseError e) {}
        });
        // The answer comes on the main looper; if no onDataChange was delivered, null is returned.
        idle();
        return got[0];
    }

    /** The node at a path of the database replacement, under the signed-in user when the path starts with "~/". */
    public static DataSnapshot node(String path) {
        // "~/goals/g1" becomes "users/<key>/goals/g1"; substring(1) keeps the slash.
        if (path.startsWith("~/")) path = "users/" + User.getCurrentUserKey(RuntimeEnvironment.getApplication()) + path.substring(1);
        return read(FirebaseDatabase.getInstance().getReference().child(path));
    }
}
