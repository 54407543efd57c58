/*
 * Walks the full onboarding as a new user under Robolectric, one screen at a time. Each step
 * clicks or types into the current activity, then next() takes the intent it started and opens
 * that activity. Closing assertions read both local app data and the Firebase nodes under the
 * anonymous user's uid, confirming the guest account was turned into the e-mail account with the
 * same uid. next is also used by LaunchJobsTest. A second test checks that an anonymous sign-in
 * answered after the intro has stopped still reaches preferences.
 */
package digital.simply.goalsandtasks.ui;

import static digital.simply.goalsandtasks.AppTestSupport.click;
import static digital.simply.goalsandtasks.AppTestSupport.idle;
import static digital.simply.goalsandtasks.AppTestSupport.idleFor;
import static digital.simply.goalsandtasks.AppTestSupport.nextStarted;
import static digital.simply.goalsandtasks.AppTestSupport.node;
import static digital.simply.goalsandtasks.AppTestSupport.open;
import static digital.simply.goalsandtasks.AppTestSupport.prefs;
import static digital.simply.goalsandtasks.AppTestSupport.press;
import static digital.simply.goalsandtasks.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;

import digital.simply.colorpicker.ColorPickerSwatch;
import digital.simply.colorpicker.Utils;
import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;

/** Job 2: the guided onboarding, steps 0–12, walked as a new user does it. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobsTest {

    @Before
    public void newInstall() {
        AppTestSupport.freshProcess();
    }

    /**
     * Opens whatever the previous screen started, so each call must follow the click that
     * navigates, or the assertion fails.
     */
    static Activity next() {
        Intent intent = nextStarted();
        assertNotNull("no screen started", intent);
        return open(intent);
    }

    /**
     * Sends a real down/up pair at (5,5) instead of performClick, so a view's touch handling sees
     * a gesture. The up comes 10 ms after the shared down time, and idle() runs what the gesture
     * posted.
     */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /**
     * Adds one category the way the wheel screen does: name in the field, then "add another".
     */
    static void addCategory(Activity screen, String name) {
        type(screen, R.id.edit_text_category, name);
        click(screen, R.id.button_add_another);
    }

    /**
     * Depth-first search returning the first view of the given class, the root included; null if
     * the tree has none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the categories list that shows a name. */
    static View row(Activity screen, String name) {
        // Only the list's attached children are searched, so the wanted row must be laid out on
        // screen.
        ViewGroup list = screen.findViewById(R.id.recycler_view_categories);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.category_name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Exact-name match; an AssertionError naming the goal fails the test instead of returning
     * null.
     */
    static Goal named(List<Goal> goals, String name) {
        for (Goal goal : goals) {
            if (goal.getName().equals(name)) {
                return goal;
            }
        }
        throw new AssertionError("no goal " + name);
    }

    @Test
    public void newUserWalksOnboardingToTheMainScreen() {
        Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
        screen = next();
        assertTrue(screen instanceof OnboardingWelcomeActivity);
        click(screen, R.id.button_get_started);

        // Intro: a silent anonymous account
        screen = next();
        assertTrue(screen instanceof OnboardingIntroActivity);
        // Kept to prove at the end that the converted account still has this uid.
        FirebaseUser anon = FirebaseAuth.getInstance().getCurrentUser();
        assertTrue(anon.isAnonymous());
        assertEquals(anon.getUid(), prefs().getString("USER_KEY", null));
        assertEquals("anon", prefs().getString("PROVIDER", null));
        click(screen, R.id.button_start);

        // Life categories on the wheel: a colour from the picker, Continue only from four on
        screen = next();
        // The palette is read before picking, so the first and second swatches can be matched to
        // Health and Work at the end.
        int[] palette = Utils.ColorUtils.colorChoice(screen);
        click(screen, R.id.wheel_of_life);
        DialogFragment picker = (DialogFragment) screen.getFragmentManager().findFragmentByTag("colorpicker");
        // Clicks the first swatch in the picker dialog, which the final check expects to be
        // palette[0], on Health.
        find(picker.getDialog().getWindow().getDecorView(), ColorPickerSwatch.class).performClick();
        idle();
        addCategory(screen, "Health");
        addCategory(screen, "Work");
        addCategory(screen, "Family");
        assertEquals(View.GONE, screen.findViewById(R.id.button_continue).getVisibility());
        addCategory(screen, "Learning");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_continue).getVisibility());
        click(screen, R.id.button_continue);

        // Categories list: one added, one recoloured, one deleted
        screen = next();
        assertTrue(screen instanceof OnboardingCategoriesActivity);
        type(screen, R.id.edit_text_new_category, "Friends");
        click(screen, R.id.button_add_category);
        // Gives the list time to add the Friends row before rows are looked up by name.
        idleFor(100);
        row(screen, "Work").findViewById(R.id.button_edit_color).performClick();
        idle();
        picker = (DialogFragment) screen.getFragmentManager().findFragmentByTag("colorpicker");
        ((ViewGroup) find(picker.getDialog().getWindow().getDecorView(), GridLayout.class)).getChildAt(1).performClick();
        idle();
        // Removing Learning leaves Health, Work, Family and Friends, the four goals counted at the
        // end.
        row(screen, "Learning").findViewById(R.id.button_delete).performClick();
        idle();
        click(screen, R.id.button_continue);

        // Weekly budget
        screen = next();
        // The work option sets the weekly budget that the end expects to be 40 hours.
        click(screen, R.id.radio_work);
        click(screen, R.id.button_continue);
        screen = next();
        assertTrue(screen instanceof OnboardingIntroGoalsActivity);
        click(screen, R.id.button_continue);

        // Set goals: the starter flights give each goal an hour; two more from the pool into the first bucket
        screen = next();
        assertTrue(screen instanceof OnboardingSetGoalsActivity);
        // Runs the delayed starter animations to completion before the pool is touched.
        idleFor(5000);
        // Each click on the pool adds an hour. The filled bucket's goal ends at 1 + 2 = 3 hours,
        // and every other goal stays at 1.
        click(screen, R.id.ball_pool_container);
        click(screen, R.id.ball_pool_container);
        ViewGroup firstBucket = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.bucket_grid)).getChildAt(0);
        // The first bucket's label names the goal that should end with 3 hours.
        String filled = ((TextView) firstBucket.getChildAt(0)).getText().toString();
        // A touch gesture, not performClick, so the bucket's touch handling runs.
        tap(firstBucket.getChildAt(1));
        idleFor(2000);
        click(screen, R.id.button_continue);
        // Android pauses a screen when the next one opens over it; the ideal-week fragment saves the hours then
        new Instrumentation().callActivityOnPause(screen);

        // Finish goals (pie chart), intro tasks
        screen = next();
        assertTrue(screen instanceof OnboardingFinishGoalsActivity);
        click(screen, R.id.button_continue);
        screen = next();
        assertTrue(screen instanceof OnboardingIntroTasksActivity);
        click(screen, R.id.button_continue);

        // Add tasks, one screen per goal
        for (int i = 0; i < 4; i++) {
            screen = next();
            assertTrue(screen instanceof OnboardingAddTasksActivity);
            type(screen, R.id.edit_text_new_task, "Task " + i);
            click(screen, R.id.button_add_task);
            click(screen, R.id.button_next);
        }

        // Purchase offer: buying reaches billing, which has no store here; then decline
        screen = next();
        assertTrue(screen instanceof OnboardingPurchaseOfferActivity);
        // With no store connection, accepting only shows the not-connected toast and stays on this
        // screen.
        click(screen, R.id.button_accept);
        assertEquals(screen.getString(R.string.purchase_not_connected), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.button_decline);
        // Confirms the decline dialog, which moves on to account creation.
        press(AlertDialog.BUTTON_POSITIVE);

        // Create account: an empty e-mail and a short password are refused, then the guest account is converted
        screen = next();
        assertTrue(screen instanceof OnboardingCreateAccountActivity);
        type(screen, R.id.edit_text_username, "Walker");
        type(screen, R.id.edit_text_password, "abc");
        click(screen, R.id.button_save);
        // A missing e-mail and the three-letter password each get a field error.
        assertNotNull(((EditText) screen.findViewById(R.id.edit_text_email)).getError());
        assertNotNull(((EditText) screen.findViewById(R.id.edit_text_password)).getError());
        // No screen starts, so the refused form did not move on.
        assertNull(nextStarted());
        type(screen, R.id.edit_text_email, "walker@example.com");
        type(screen, R.id.edit_text_password, "secret1");
        click(screen, R.id.button_save);

        // Prep exit → main screen
        screen = next();
        assertTrue(screen instanceof OnboardingPrepExitActivity);
        click(screen, R.id.button_go);
        screen = next();
        assertTrue(screen instanceof MainActivity);

        // What onboarding leaves
        assertEquals(anon.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The same uid now carries the e-mail: the guest account was linked, not replaced.
        assertEquals("walker@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("password", prefs().getString("PROVIDER", null));
        assertTrue(prefs().getBoolean(OnboardingBaseActivity.ONBOARDING_COMPLETED, false));
        // The saved step stays at prep exit after completion.
        assertEquals(OnboardingBaseActivity.STEP_PREP_EXIT, prefs().getInt(OnboardingBaseActivity.ONBOARDING_CURRENT_STEP, -1));
        assertEquals(40, GoalsAndTasksApp.getAppData().getWeeklyBudgetHours());
        List<Goal> goals = GoalsAndTasksApp.getAppData().queryGoalsAsList();
        assertEquals(4, goals.size());
        assertEquals(palette[0], named(goals, "Health").getColor());
        assertEquals(palette[1], named(goals, "Work").getColor());
        for (Goal goal : goals) {
            // 3.0 for the goal in the filled bucket, 1.0 for each other goal, compared within
            // 0.01.
            double hours = goal.getName().equals(filled) ? 3.0 : 1.0;
            assertEquals(hours, goal.getHoursPerWeek(), 0.01);
            // The same goal read from Firebase under the anonymous uid, to check the hours were
            // synced and not only kept locally.
            DataSnapshot stored = node("users/" + anon.getUid() + "/goals/" + goal.getFirebaseKey());
            assertEquals(hours, ((Number) stored.child("hoursPerWeek").getValue()).doubleValue(), 0.01);
        }
        assertEquals(4, GoalsAndTasksApp.getAppData().countTasks());
        assertEquals(4, node("users/" + anon.getUid() + "/tasks").getChildrenCount());
    }

    @Test
    public void aGuestSignInStillPendingWhenTheIntroStopsIsStored() {
        // The intro starts the anonymous sign-in, whose answer comes on the main looper; "Start" opens the next step and
        // Android stops the intro before that answer is handled.
        ActivityController<OnboardingIntroActivity> intro = Robolectric.buildActivity(OnboardingIntroActivity.class)
                .create().start().resume();
        intro.get().findViewById(R.id.button_start).performClick();
        // Pausing and stopping before idle() keeps that order: the queued sign-in answer runs only
        // inside idle(), after the intro has stopped.
        intro.pause().stop();
        idle();
        // USER_KEY still receives the uid even though the intro had stopped when the answer was
        // handled.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), prefs().getString("USER_KEY", null));
    }
}
