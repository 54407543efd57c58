/*
 * Hosts the ideal-week fragment as one onboarding step: it records the step, adds or recovers the
 * fragment, and wires the back and continue buttons. Continue only asks the fragment to finish.
 * The move to the next step happens later, when the fragment calls back onIdealWeekComplete, which
 * logs the event, saves the next step and navigates on.
 */
package digital.simply.goalsandtasks.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * OnboardingSetGoalsActivity - step 6: the user shares the weekly budget among the goals with the
 * ideal-week fragment.
 */
public class OnboardingSetGoalsActivity extends OnboardingBaseActivity
        implements GoalIdealWeekFragment.OnIdealWeekActionListener {

    static final String TAG = "OnboardingSetGoals";

    private GoalIdealWeekFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_onboarding_set_goals);
        applyThemeBackground(R.id.onboarding_set_goals_root);

        // Runs on every creation, including after a recreation, so the stored step is this screen
        // whenever it is on display.
        saveCurrentStep(STEP_SET_GOALS);

        // After a recreation the fragment manager restores the fragment; it is found by its tag.
        if (savedInstanceState == null) {
            fragment = GoalIdealWeekFragment.newInstance(GoalIdealWeekFragment.MODE_ONBOARDING, false);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment, "ideal_week_fragment")
                    .commit();
        } else {
            // The lookup uses the same tag as the add above; if the tags differ, fragment stays
            // null and the continue button fails on its first click.
            fragment = (GoalIdealWeekFragment) getSupportFragmentManager()
                    .findFragmentByTag("ideal_week_fragment");
        }

        View buttonBack = findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        // The fragment checks the hours and calls onIdealWeekComplete when they are confirmed.
        View buttonContinue = findViewById(R.id.button_continue);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.requestFinish();
            }
        });
    }

    @Override
    public void onIdealWeekComplete() {
        Analytics.logEventOnboardingGoalTimesCompleted();
        // The next step is stored before navigating, so it already points past this screen when
        // the next activity starts.
        saveCurrentStep(STEP_FINISH_GOALS);
        navigateToNext(OnboardingFinishGoalsActivity.class);
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the layout's back button.
        navigateBack();
    }
}
