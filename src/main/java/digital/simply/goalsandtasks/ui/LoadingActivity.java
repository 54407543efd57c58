package digital.simply.goalsandtasks.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * The launcher. Shows the loading screen and sends the user on: to sign-in or onboarding when no
 * one is signed in, back to the saved onboarding step when onboarding was left part way, and
 * otherwise to the main screen.
 */
public class LoadingActivity extends AppCompatActivity {

    static final String TAG = "LoadingActivity";

    // SharedPreferences keys (booleans in the default preferences)
    public static final String ESTABLISHED_USER = "established_user";
    public static final String OVERLAY_TUTORIAL_COMPLETE = "overlay_tutorial_complete";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        ((GoalsAndTasksApp) getApplication()).setCurrentActivity(this);

        // The loading screen finishes, so Back from the next screen does not return to it.
        startActivity(new Intent(this, getNextActivity()));
        finish();
    }

    /**
     * Decides where the app opens.
     */
    private Class<?> getNextActivity() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            // A user who had an account on this device and signed out goes to sign-in; a new
            // install starts onboarding.
            if (prefs.getBoolean(ESTABLISHED_USER, false)) {
                Log.i(TAG, "No signed-in user, established user: login");
                return UserLoginActivity.class;
            }
            Log.i(TAG, "No signed-in user: onboarding");
            return OnboardingWelcomeActivity.class;
        }

        // A signed-in user who left onboarding part way resumes at the saved step instead of the
        // main screen.
        if (OnboardingBaseActivity.isOnboardingStarted(prefs)
                && !OnboardingBaseActivity.isOnboardingCompleted(prefs)) {
            int step = OnboardingBaseActivity.getCurrentStep(prefs);
            Log.i(TAG, "Onboarding interrupted at step " + step);
            Analytics.logEventInteruptedOnboarding();
            return OnboardingBaseActivity.getActivityForStep(step);
        }

        // Signed-in users who never went through onboarding count as having completed it.
        if (!OnboardingBaseActivity.isOnboardingCompleted(prefs)) {
            OnboardingBaseActivity.markOnboardingCompletedForLegacyUser(prefs);
        }

        // Lets the app's delayed start-up run the per-user work
        ((GoalsAndTasksApp) getApplication()).normalLaunch = true;
        // The flag is set before this check, so it holds for both the offer screen and the main
        // screen.
        if (PurchaseActivitySpecialOffer.checkOffers(this)) {
            return PurchaseActivitySpecialOffer.class;
        }
        Log.i(TAG, "Normal launch: main screen");
        return MainActivity.class;
    }

    public static void saveEstablishedUser(Context context) {
        // The application context is used here; apply() writes in the background.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putBoolean(ESTABLISHED_USER, true).apply();
    }

    public static void saveOverlayTutorialComplete(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putBoolean(OVERLAY_TUTORIAL_COMPLETE, true).apply();
    }
}
