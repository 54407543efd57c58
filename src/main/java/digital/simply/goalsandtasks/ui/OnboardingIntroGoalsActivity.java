/*
 * Introduces goal setting with a paragraph that contains the saved weekly budget in hours, then
 * either goes back a step or moves on to setting goals. The step is recorded on create, and
 * Continue logs completion and records the set-goals step before navigating.
 */
package digital.simply.goalsandtasks.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * OnboardingIntroGoalsActivity shows a brief overview before setting up goals.
 */
public class OnboardingIntroGoalsActivity extends OnboardingBaseActivity {

    static final String TAG = "OnboardingIntroGoals";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_onboarding_intro_goals);
        applyThemeBackground(R.id.onboarding_intro_goals_root);

        saveCurrentStep(STEP_INTRO_GOALS);

        // Get the budget from app data
        int budgetHours = GoalsAndTasksApp.getAppData().getWeeklyBudgetHours();

        // Update paragraph 2 with the budget value
        TextView paragraph2 = findViewById(R.id.text_paragraph_2);
        // The budget saved on the budget screen becomes the string resource's argument, for
        // example 40 after the work preset.
        paragraph2.setText(getString(R.string.onboarding_intro_goals_p2, budgetHours));

        // Back button
        View buttonBack = findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        // Continue button
        TextView buttonContinue = findViewById(R.id.button_continue);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClick();
            }
        });
    }

    private void onContinueClick() {
        Analytics.logEventOnboardingIntroGoalsCompleted();

        saveCurrentStep(STEP_SET_GOALS);
        navigateToNext(OnboardingSetGoalsActivity.class);
    }

    @Override
    public void onBackPressed() {
        // System back goes through navigateBack, the same path as the on-screen back button.
        navigateBack();
    }
}
