/*
 * Lets the user pick a weekly hour budget from four fixed presets or a custom value, saves it to
 * app data and moves on to the goals introduction. onCreate records the step, wires the views and
 * then preselects a radio button from any saved budget. The radio group's listener sets
 * hasSelection and shows the custom field only for the custom option. Continue either asks for a
 * selection or turns the checked button into hours through getSelectedHours, which returns -1 for
 * anything invalid. A valid number is saved and sent to analytics, and the next step is stored
 * before navigating.
 */
package digital.simply.goalsandtasks.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * OnboardingBudgetActivity handles the weekly budget step of onboarding.
 */
public class OnboardingBudgetActivity extends OnboardingBaseActivity {

    static final String TAG = "OnboardingBudget";

    private RadioGroup radioGroupBudget;
    private EditText editTextCustomHours;
    private TextView buttonContinue;
    /**
     * Becomes true on the first checked change and is never reset to false.
     */
    private boolean hasSelection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_onboarding_budget);
        applyThemeBackground(R.id.onboarding_budget_root);

        saveCurrentStep(STEP_BUDGET);
        setupUI();
        // Must run after setupUI, because the fields are assigned there and the check() calls here
        // go through the listener, which sets hasSelection and shows the custom field.
        restoreSelection();
    }

    private void setupUI() {
        radioGroupBudget = findViewById(R.id.radio_group_budget);
        editTextCustomHours = findViewById(R.id.edit_text_custom_hours);
        buttonContinue = findViewById(R.id.button_continue);

        View buttonBack = findViewById(R.id.button_back);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSelection) {
                    onContinueClick();
                } else {
                    Snackbar snackbar = Snackbar.make(radioGroupBudget, R.string.onboarding_budget_select_prompt, Snackbar.LENGTH_SHORT);
                    snackbar.setAnchorView(buttonContinue);
                    snackbar.show();
                }
            }
        });

        radioGroupBudget.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                hasSelection = true;
                // Raises the Continue button to full opacity once any option is chosen.
                buttonContinue.setAlpha(1.0f);

                if (checkedId == R.id.radio_custom) {
                    editTextCustomHours.setVisibility(View.VISIBLE);
                    editTextCustomHours.requestFocus();
                } else {
                    editTextCustomHours.setVisibility(View.GONE);
                }
            }
        });
    }

    private void restoreSelection() {
        if (!GoalsAndTasksApp.getAppData().hasWeeklyBudgetHours()) {
            return;
        }

        int savedHours = GoalsAndTasksApp.getAppData().getWeeklyBudgetHours();

        // Maps the saved number back onto the same presets that getSelectedHours uses. Any other
        // value, for example 30, selects the custom option and writes 30 into the field.
        if (savedHours == 168) {
            radioGroupBudget.check(R.id.radio_whole_life);
        } else if (savedHours == 112) {
            radioGroupBudget.check(R.id.radio_waking);
        } else if (savedHours == 40) {
            radioGroupBudget.check(R.id.radio_work);
        } else if (savedHours == 50) {
            radioGroupBudget.check(R.id.radio_personal);
        } else {
            radioGroupBudget.check(R.id.radio_custom);
            editTextCustomHours.setText(String.valueOf(savedHours));
        }
    }

    /**
     * Returns -1 when no button is checked, because getCheckedRadioButtonId then matches none of
     * the ids. Also returns -1 when the custom text is invalid. onContinueClick treats any
     * negative value as an error.
     */
    private int getSelectedHours() {
        int checkedId = radioGroupBudget.getCheckedRadioButtonId();

        if (checkedId == R.id.radio_whole_life) {
            return 168;
        } else if (checkedId == R.id.radio_waking) {
            return 112;
        } else if (checkedId == R.id.radio_work) {
            return 40;
        } else if (checkedId == R.id.radio_personal) {
            return 50;
        } else if (checkedId == R.id.radio_custom) {
            return parseCustomHours();
        }

        return -1;
    }

    /**
     * Accepts only whole numbers from 0 to 168 after trimming, and zero counts as valid. For
     * example, " 20 " gives 20, while "200", "7.5" or an empty field give -1.
     */
    private int parseCustomHours() {
        String input = editTextCustomHours.getText().toString().trim();

        if (input.isEmpty()) {
            return -1;
        }

        try {
            int hours = Integer.parseInt(input);
            if (hours >= 0 && hours <= 168) {
                return hours;
            }
        } catch (NumberFormatException e) {
            // Invalid input
        }

        return -1;
    }

    private void onContinueClick() {
        int hours = getSelectedHours();

        // Continue calls this only after hasSelection is set, so a negative value here comes from
        // an empty or out-of-range custom entry, which is why the error text is about the custom
        // field.
        if (hours < 0) {
            Snackbar snackbar = Snackbar.make(radioGroupBudget, R.string.onboarding_budget_custom_error, Snackbar.LENGTH_SHORT);
            snackbar.setAnchorView(buttonContinue);
            snackbar.show();
            return;
        }

        // Save the budget
        GoalsAndTasksApp.getAppData().saveWeeklyBudgetHours(hours);
        Log.i(TAG, "Budget saved: " + hours + " hours/week");

        Analytics.setUserPropertyWeeklyBudget(hours);
        Analytics.logEventOnboardingBudgetCompleted();

        // Stores the next step before leaving this screen. The intro-goals screen stores the same
        // step again in its own onCreate.
        saveCurrentStep(STEP_INTRO_GOALS);
        navigateToNext(OnboardingIntroGoalsActivity.class);
    }

    /**
     * System back takes the same path as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        navigateBack();
    }
}
