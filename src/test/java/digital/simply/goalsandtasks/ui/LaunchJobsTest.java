/*
 * Drives each launcher route under Robolectric. Every test resets the process, opens
 * LoadingActivity with a plain intent and asserts which activity it starts next. Preferences,
 * onboarding steps or a sign-up set up beforehand choose the route. The app's normalLaunch flag
 * records whether startup took the ordinary path. launch() reuses OnboardingJobsTest.next, so a
 * route that starts nothing fails with "no screen started".
 */
package digital.simply.goalsandtasks.ui;

import static digital.simply.goalsandtasks.AppTestSupport.click;
import static digital.simply.goalsandtasks.AppTestSupport.open;
import static digital.simply.goalsandtasks.AppTestSupport.prefs;
import static digital.simply.goalsandtasks.AppTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;

/** Job 1: the launcher's routes, each followed from LoadingActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    /**
     * Read again after each fresh process, so normalLaunch and system services are checked on the
     * instance the launcher actually ran in.
     */
    private GoalsAndTasksApp app;

    @Before
    public void noOneSignedIn() {
        AppTestSupport.freshProcess();
        app = (GoalsAndTasksApp) RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher; returns the screen it hands on to. */
    private Activity launch() {
        open(new Intent(app, LoadingActivity.class));
        return OnboardingJobsTest.next();
    }

    @Test
    public void newUserGoesToOnboardingWelcome() {
        assertTrue(launch() instanceof OnboardingWelcomeActivity);
        // Handing over to onboarding leaves normalLaunch false.
        assertFalse(app.normalLaunch);
    }

    @Test
    public void signedOutEstablishedUserGoesToLogin() {
        // Marks the user as seen before without signing anyone in, which is what sends the
        // launcher to login instead of onboarding.
        prefs().edit().putBoolean(LoadingActivity.ESTABLISHED_USER, true).apply();
        assertTrue(launch() instanceof UserLoginActivity);
    }

    @Test
    public void onboardingLeftPartWayResumesAtTheSavedStep() {
        click(launch(), R.id.button_get_started);
        click(OnboardingJobsTest.next(), R.id.button_start);
        // Two steps in, the categories step is the one saved as current.
        assertTrue(OnboardingJobsTest.next() instanceof OnboardingOneCategoryActivity);

        // A second launch in the same test proves the saved step survives, and welcome and intro
        // are skipped.
        assertTrue(launch() instanceof OnboardingOneCategoryActivity);
    }

    @Test
    public void signedInUserWithOnboardingDoneGoesToMainAndStartsUp() {
        // The sign-up helper finishes onboarding, so the launch below takes the normal route to
        // main.
        assertTrue(signUp("launch-main@example.com") instanceof MainActivity);
        assertTrue(prefs().getBoolean(OnboardingBaseActivity.ONBOARDING_COMPLETED, false));

        assertTrue(launch() instanceof MainActivity);
        assertTrue(app.normalLaunch);
        // Lets the work that launch posts with a delay run before the open count and the reminder
        // channel are checked.
        AppTestSupport.idleFor(5000);
        assertEquals(1, GoalsAndTasksApp.getAppData().getOpenCount());
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(GoalsAndTasksApp.NOTIFICATION_CHANNEL_ID_DEFAULT_REMINDERS));
    }
}
