package digital.simply.goalsandtasks.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CustomerAnalyticsPOJO;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.model.UserNotification;
import digital.simply.goalsandtasks.services.DataUploadService;

/**
 * Base activity for onboarding screens.
 *
 * Provides common functionality for all onboarding steps:
 * - Brand background theming
 * - Slide transition animations
 * - Enhanced back navigation with step persistence
 * - Step tracking via SharedPreferences
 */
public abstract class OnboardingBaseActivity extends AppCompatActivity {

    static final String TAG = "OnboardingBase";

    // SharedPreferences keys
    public static final String ONBOARDING_STARTED = "onboarding_started";
    public static final String ONBOARDING_COMPLETED = "onboarding_completed";
    public static final String ONBOARDING_CURRENT_STEP = "onboarding_current_step";

    // Step constants
    public static final int STEP_WELCOME = 0;
    public static final int STEP_INTRO = 1;
    public static final int STEP_ONE_CATEGORY = 2;
    public static final int STEP_CATEGORIES = 3;
    public static final int STEP_BUDGET = 4;
    public static final int STEP_INTRO_GOALS = 5;  // Interstitial screen before set goals
    public static final int STEP_SET_GOALS = 6;
    public static final int STEP_FINISH_GOALS = 7;
    public static final int STEP_INTRO_TASKS = 8;  // Interstitial screen before add tasks
    public static final int STEP_ADD_TASKS = 9;
    public static final int STEP_PURCHASE_OFFER = 10;
    public static final int STEP_CREATE_ACCOUNT = 11;
    public static final int STEP_PREP_EXIT = 12;

    protected SharedPreferences prefs;

    // Static flag to prevent concurrent anon account creation attempts
    private static boolean sAnonCreationInProgress = false;

    // Callback for anon account creation results
    public interface OnAnonAccountCallback {
        void onSuccess(FirebaseUser user);
        void onFailure(Exception exception);
    }

    protected FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: " + getClass().getSimpleName());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mAuth = FirebaseAuth.getInstance();

        // Configure status bar for transparent overlay (allows background to draw behind it)
        Window window = getWindow();
        // Together with the transparent color and the layout flags below, this lets the themed
        // background draw under the status bar. Layouts must handle the top inset themselves.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // Let the layout extend behind the status bar
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Set this as the current activity in GoalsAndTasksApp
        ((GoalsAndTasksApp) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: " + getClass().getSimpleName());
        // Update the reference to ensure we always have the current activity
        ((GoalsAndTasksApp) getApplication()).setCurrentActivity(this);
    }

    /**
     * Apply brand background to the root view of the layout.
     * @param rootViewId The ID of the root view to apply the background to
     */
    protected void applyThemeBackground(int rootViewId) {
        View root = findViewById(rootViewId);
        Drawable brandBackground = Theme.getBrandBackground();
        // Add a black overlay to darken the background
        ColorDrawable blackOverlay = new ColorDrawable(getResources().getColor(R.color.black_overlay));
        // Layer order matters: later layers draw on top, so the overlay darkens the brand
        // background.
        Drawable[] layers = new Drawable[]{brandBackground, blackOverlay};
        LayerDrawable darkenedBackground = new LayerDrawable(layers);
        root.setBackground(darkenedBackground);
    }

    /**
     * Navigate to the next onboarding step with slide animation.
     * @param nextActivity The next activity to navigate to
     */
    protected void navigateToNext(Class<?> nextActivity) {
        Intent intent = new Intent(this, nextActivity);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Navigate back to the previous onboarding step with slide animation.
     */
    protected void navigateBack() {
        // Going back is driven by the saved step, not by the activity stack. A screen that skips
        // saveCurrentStep would send Back to the wrong place. At step 0 Back does nothing, so the
        // app cannot be left with Back from here.
        int currentStep = getCurrentStep(prefs);
        if (currentStep <= 0) {
            // Already at first step
            return;
        }

        // Navigate to the previous step
        int previousStep = currentStep - 1;
        Class<?> previousActivity = getActivityForStep(previousStep);

        Intent intent = new Intent(this, previousActivity);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Enhanced back navigation
        navigateBack();
    }

    /**
     * Save the current onboarding step to SharedPreferences.
     */
    protected void saveCurrentStep(int step) {
        // apply() writes asynchronously. The in-memory value is visible at once, so the next
        // screen's getCurrentStep sees it.
        prefs.edit().putInt(ONBOARDING_CURRENT_STEP, step).apply();

        // Update analytics user property
        CustomerAnalyticsPOJO.makeOnboardingStepAttribute(step).write();
    }

    /**
     * Mark onboarding as started.
     */
    protected void markOnboardingStarted() {
        prefs.edit().putBoolean(ONBOARDING_STARTED, true).apply();
    }

    /**
     * Mark onboarding as completed.
     */
    protected void markOnboardingCompleted() {
        prefs.edit().putBoolean(ONBOARDING_COMPLETED, true).apply();
    }

    /**
     * Check if onboarding has been started.
     */
    public static boolean isOnboardingStarted(SharedPreferences prefs) {
        return prefs.getBoolean(ONBOARDING_STARTED, false);
    }

    /**
     * Check if onboarding has been completed.
     */
    public static boolean isOnboardingCompleted(SharedPreferences prefs) {
        return prefs.getBoolean(ONBOARDING_COMPLETED, false);
    }

    /**
     * Mark onboarding as completed for legacy users (who didn't go through onboarding).
     */
    public static void markOnboardingCompletedForLegacyUser(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ONBOARDING_COMPLETED, true);
        editor.apply();
    }

    /**
     * Get the current onboarding step.
     */
    public static int getCurrentStep(SharedPreferences prefs) {
        // With no saved step this returns the welcome step.
        return prefs.getInt(ONBOARDING_CURRENT_STEP, STEP_WELCOME);
    }

    /**
     * Get the onboarding activity class for a given step.
     */
    public static Class<?> getActivityForStep(int step) {
        switch (step) {
            case STEP_WELCOME:
                return OnboardingWelcomeActivity.class;
            case STEP_INTRO:
                return OnboardingIntroActivity.class;
            case STEP_ONE_CATEGORY:
                return OnboardingOneCategoryActivity.class;
            case STEP_CATEGORIES:
                return OnboardingCategoriesActivity.class;
            case STEP_BUDGET:
                return OnboardingBudgetActivity.class;
            case STEP_INTRO_GOALS:
                return OnboardingIntroGoalsActivity.class;
            case STEP_SET_GOALS:
                return OnboardingSetGoalsActivity.class;
            case STEP_FINISH_GOALS:
                return OnboardingFinishGoalsActivity.class;
            case STEP_INTRO_TASKS:
                return OnboardingIntroTasksActivity.class;
            case STEP_ADD_TASKS:
                return OnboardingAddTasksActivity.class;
            case STEP_PURCHASE_OFFER:
                return OnboardingPurchaseOfferActivity.class;
            case STEP_CREATE_ACCOUNT:
                return OnboardingCreateAccountActivity.class;
            case STEP_PREP_EXIT:
                return OnboardingPrepExitActivity.class;
            default:
                // Unknown steps fall back to the welcome screen instead of failing.
                return OnboardingWelcomeActivity.class;
        }
    }

    /**
     * Attempt to create an anonymous account.
     *
     * This method safely handles anonymous account creation with:
     * - Prevention of concurrent attempts using a static lock
     * - Checking if user already exists before attempting
     * - Detailed logging
     *
     * @param callback Callback to handle success or failure
     */
    protected void attemptAnonAccountCreation(OnAnonAccountCallback callback) {
        // Check if another anon account creation is already in progress
        if (sAnonCreationInProgress) {
            Log.w(TAG, "Anon account creation already in progress, skipping");
            return;
        }

        // Check if user already exists
        if (mAuth.getCurrentUser() != null) {
            // An existing user of any kind, not only an anonymous one, is reported as success
            // without signing in.
            Log.i(TAG, "User already exists, skipping anon account creation");
            callback.onSuccess(mAuth.getCurrentUser());
            return;
        }

        // Set the flag to prevent concurrent attempts
        sAnonCreationInProgress = true;
        Log.i(TAG, "Attempting anon account creation from " + getClass().getSimpleName());

        // The listener is not tied to the activity's lifecycle, so it runs even after the activity
        // stops, and the static flag is always cleared.
        mAuth.signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Clear the flag regardless of success or failure
                        sAnonCreationInProgress = false;

                        // Check if activity is still valid
                        if (isFinishing() || isDestroyed()) {
                            Log.w(TAG, "Activity destroyed before anon account creation completed");
                            return;
                        }

                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInAnonymously:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            callback.onSuccess(user);
                        } else {
                            Log.w(TAG, "signInAnonymously:failure", task.getException());
                            callback.onFailure(task.getException());
                        }
                    }
                });
    }

    /**
     * Handle successful anonymous account creation.
     * Sets up user data in Firebase and local preferences.
     * Does NOT automatically start data sync - caller is responsible for that.
     */
    protected void onAnonAccountCreated(FirebaseUser user) {
        // The callers are responsible for starting a sync; triggerDataSync does nothing until a
        // user key can be read.
        String uid = user.getUid();
        Log.i(TAG, "Anon account created. UID: " + uid);

        // Save state
        LoadingActivity.saveEstablishedUser(this);

        // Build the user profile
        User anonUser = new User(uid, "", "", "anon", getApplicationContext());

        // Save user/profile to Firebase cloud storage immediately
        FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-database.example//users")
                .child(uid)
                .child("profile")
                .setValue(anonUser);

        // Save local keys for data lookup later
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("USER_ID", uid);
        prefsEditor.putString("USER_KEY", uid);
        prefsEditor.putString("PROVIDER", "anon");
        prefsEditor.apply();

        // Perform post-login tasks
        User.isUserAnon(this);
        UserNotification.remindUserToOpenApp(this);
        ((GoalsAndTasksApp) getApplication()).afterLogin();
    }

    /**
     * Trigger a data sync to Firebase cloud storage.
     */
    protected void triggerDataSync() {
        // The upload starts only when a user key exists. Without one, this just logs.
        String userKey = User.getCurrentUserKeyIfExists(this);
        if (userKey != null) {
            Log.i(TAG, "Triggering data sync for user: " + userKey);
            DataUploadService.startDataUploadNeeded(userKey, (GoalsAndTasksApp) getApplication());
        } else {
            Log.w(TAG, "Cannot trigger data sync - no user key");
        }
    }
}
