package digital.simply.goalsandtasks.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * OnboardingIntroActivity is the first step in the multi-screen onboarding flow.
 * It shows a welcome message and silently creates an anonymous account
 * if no user is signed in yet.
 * <p>
 * This is step 1 of the onboarding flow.
 */
public class OnboardingIntroActivity extends OnboardingBaseActivity {

    /**
     * This screen sets step 1 and starts the flow; the next screen it opens is
     * OnboardingOneCategoryActivity.
     */
    static final String TAG = "OnboardingIntro";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_onboarding_intro);
        applyThemeBackground(R.id.onboarding_intro_root);

        // Save step immediately, even before account creation completes
        saveCurrentStep(STEP_INTRO);

        setupButton();

        // Create anon account in the background if there is no user yet
        if (mAuth.getCurrentUser() != null) {
            Log.i(TAG, "User already exists, skipping account creation");
            return;
        }

        createAnonAccountSilently();
    }

    private void setupButton() {
        TextView buttonStart = findViewById(R.id.button_start);

        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartClick();
            }
        });
    }

    private void onStartClick() {
        Analytics.logEventOnboardingIntroStartClicked();
        navigateToNext(OnboardingOneCategoryActivity.class);
    }

    /**
     * Attempts to create an anonymous account in the background.
     * On success, continues with normal onboarding analytics.
     * On failure, onboarding continues (user can still use the app).
     */
    private void createAnonAccountSilently() {
        Log.i(TAG, "Starting silent anon account creation");

        attemptAnonAccountCreation(new OnAnonAccountCallback() {
            @Override
            public void onSuccess(FirebaseUser user) {
                onAccountCreationSuccess(user);
            }

            @Override
            public void onFailure(Exception exception) {
                // Continue onboarding even if account creation fails
                Log.w(TAG, "Anon account creation failed, user can continue", exception);
            }
        });
    }

    private void onAccountCreationSuccess(FirebaseUser user) {
        onAnonAccountCreated(user);

        // Fire analytics for new account
        Analytics.logEventNewAnonAccount(user);

        // Fire analytics for onboarding start milestones
        Analytics.logEventMilestoneJoin();
        Analytics.logEventBeginOnboarding();

        // Save step progress
        saveCurrentStep(STEP_INTRO);

        Log.i(TAG, "Account setup complete");
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }
}
