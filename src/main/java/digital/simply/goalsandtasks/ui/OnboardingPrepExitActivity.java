package digital.simply.goalsandtasks.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * OnboardingPrepExitActivity - Last onboarding screen.
 * 
 * Shows the number of created tasks and an instruction for the current week.
 * Finishing marks onboarding as completed and opens MainActivity.
 */
public class OnboardingPrepExitActivity extends OnboardingBaseActivity {

    static final String TAG = "OnboardingPrepExit";

    private TextView headerTitle;
    private TextView textInstruction;
    private TextView buttonGo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_onboarding_prep_exit);
        applyThemeBackground(R.id.onboarding_prep_exit_root);
        // Records step 12, the last onboarding step, so a restart returns here until the user
        // finishes.
        saveCurrentStep(STEP_PREP_EXIT);

        initializeScreen();
    }

    private void initializeScreen() {
        // Initialize header with task count
        headerTitle = (TextView) findViewById(R.id.header_title);
        updateHeaderWithTaskCount();

        // Initialize instruction with dates
        textInstruction = (TextView) findViewById(R.id.text_instruction);
        updateInstructionWithDateRange();

        // Setup GO button
        buttonGo = (TextView) findViewById(R.id.button_go);
        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishClick();
            }
        });
    }

    /**
     * Update header title with current task count from GoalsAndTasksApp.
     */
    private void updateHeaderWithTaskCount() {
        // The header shows the total number of tasks in storage, not only those created during
        // onboarding.
        int taskCount = GoalsAndTasksApp.getAppData().countTasks();
        String title = getString(R.string.onboarding_prep_exit_title, taskCount);
        headerTitle.setText(title);
    }

    /**
     * Update instruction text with the week phrase from resources.
     * Uses Schedule.toNameWeekString(true, context) for the week phrase.
     * 
     * Highlights the quoted "unscheduled" phrase and the "best day" phrase in color.
     */
    private void updateInstructionWithDateRange() {
        Schedule schedule = new Schedule("week");
        String weekPhrase =  schedule.toNameWeekString(true, this);

        String fullText = getString(R.string.onboarding_prep_exit_instruction, weekPhrase);
        SpannableString spannable = new SpannableString(fullText);
        int highlightColor = Color.parseColor("#81d8d0");

        // Highlight the quoted unscheduled phrase
        String unscheduledString = getString(R.string.unscheduled);
        String quoteStart = getString(R.string.onboarding_prep_exit_quote_open);
        String quoteEnd = getString(R.string.onboarding_prep_exit_quote_close);
        // Must match the instruction text exactly: open quote, unscheduled label, one space, week
        // phrase, close quote. If a translation differs, indexOf returns -1 and no highlight is
        // applied.
        String unscheduledWithQuotes = quoteStart + unscheduledString + " " + weekPhrase + quoteEnd;
        int unscheduledStartIndex = fullText.indexOf(unscheduledWithQuotes);
        if (unscheduledStartIndex >= 0) {
            spannable.setSpan(new ForegroundColorSpan(highlightColor),
                    unscheduledStartIndex,
                    unscheduledStartIndex + unscheduledWithQuotes.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Highlight the best day phrase
        String bestDayString = getString(R.string.onboarding_prep_exit_best_day);
        // Only the first occurrence of the best day phrase is highlighted; if it is absent, the
        // text is shown without this highlight.
        int bestDayStartIndex = fullText.indexOf(bestDayString);
        if (bestDayStartIndex >= 0) {
            spannable.setSpan(new ForegroundColorSpan(highlightColor),
                    bestDayStartIndex,
                    bestDayStartIndex + bestDayString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textInstruction.setText(spannable);
    }

    private void onFinishClick() {
        // Mark onboarding as completed
        markOnboardingCompleted();
        Analytics.logEventCompleteOnboarding();

        // Navigate to MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK, together with finish(), keeps the back button from returning to
        // this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }
}
