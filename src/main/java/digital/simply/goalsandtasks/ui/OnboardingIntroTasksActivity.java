/*
 * Runs the onboarding screen that introduces tasks. onCreate shows its layout, applies the theme
 * background and saves this screen's step, then wires the back button to navigateBack and the
 * continue button to onContinueClick. Continuing logs an analytics event, saves the next step and
 * opens the add-tasks screen.
 */
package digital.simply.goalsandtasks.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * OnboardingIntroTasksActivity - Onboarding screen for introducing tasks.
 */
public class OnboardingIntroTasksActivity extends OnboardingBaseActivity {

    static final String TAG = "OnboardingIntroTasks";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_onboarding_intro_tasks);
        applyThemeBackground(R.id.onboarding_intro_tasks_root);
        saveCurrentStep(STEP_INTRO_TASKS);

        // Setup navigation
        View buttonBack = findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        TextView buttonLetsAdd = (TextView) findViewById(R.id.button_continue);
        buttonLetsAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClick();
            }
        });
    }

    private void onContinueClick() {
        Analytics.logEventOnboardingIntroTasksCompleted();
        // The saved step moves to STEP_ADD_TASKS before navigateToNext runs, so it already names
        // the add-tasks screen when that screen opens.
        saveCurrentStep(STEP_ADD_TASKS);
        navigateToNext(OnboardingAddTasksActivity.class);
    }

    /**
     * The system Back key takes the same navigateBack path as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        navigateBack();
    }
}
