package digital.simply.goalsandtasks.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * OnboardingWelcomeActivity is step 0 of the onboarding flow: the first screen of a new install.
 * Get started begins onboarding; the link leads an existing user to sign-in.
 */
public class OnboardingWelcomeActivity extends OnboardingBaseActivity {

    static final String TAG = "OnboardingWelcome";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_onboarding_welcome);
        applyThemeBackground(R.id.onboarding_welcome_root);

        // Saved on every create, so returning to this screen stores step 0 again.
        saveCurrentStep(STEP_WELCOME);

        TextView buttonGetStarted = findViewById(R.id.button_get_started);
        buttonGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGetStartedClick();
            }
        });

        TextView alreadyHaveAccount = findViewById(R.id.tv_already_have_account);
        alreadyHaveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in opens on top of this screen without marking onboarding started or
                // changing the saved step.
                startActivity(new Intent(OnboardingWelcomeActivity.this, UserLoginActivity.class));
            }
        });
    }

    private void onGetStartedClick() {
        Analytics.logEventOnboardingGetStartedClicked();
        // Only a user who chooses to start is marked, so signing in from here does not send the
        // next launch back into onboarding.
        markOnboardingStarted();
        // The step is saved before navigating, so the stored step matches the intro screen the
        // user reaches.
        saveCurrentStep(STEP_INTRO);
        navigateToNext(OnboardingIntroActivity.class);
    }

    /**
     * Back does nothing at step 0.
     */
    @Override
    public void onBackPressed() {
        // Routed through navigateBack instead of the default, which would finish this first
        // screen.
        navigateBack();
    }
}
