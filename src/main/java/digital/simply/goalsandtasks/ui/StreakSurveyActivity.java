/*
 * Collects a six-question streak survey and submits it through a Firebase callable function. The
 * submit button validates first: questions 1 to 4 must be answered, while 5 and 6 may be left
 * empty. Answers are gathered from widget labels and typed text into a SurveyResponses object,
 * then flattened into a map with the user's email and sent. Only on success is the challenge
 * status moved to the survey offer and the reward purchase screen opened; on failure the screen
 * stays open with the answers in place.
 */
package digital.simply.goalsandtasks.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.UserStatsStreak;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses the parent's SOURCE_TAG constant to tag the purchase intent it starts.
 */
public class StreakSurveyActivity extends PurchaseActivity {

    private static final String TAG = "StreakSurveyActivity";

    // Question 1: Primary use
    private RadioGroup q1RadioGroup;
    /**
     * Option 7 is the choice that pairs with q1OtherText in collectResponses.
     */
    private RadioButton q1Option1, q1Option2, q1Option3, q1Option4, q1Option5, q1Option6, q1Option7;
    private EditText q1OtherText;

    // Question 2: What drew you to the app
    private CheckBox q2Option1, q2Option2, q2Option3, q2Option4, q2Option5, q2Option6;
    /**
     * Read only when option 6 is checked.
     */
    private EditText q2OtherText;

    // Question 3: Other tools
    private EditText q3Text;

    // Question 4: Clarity rating
    private RadioGroup q4RadioGroup;
    private RadioButton q4Scale1, q4Scale2, q4Scale3, q4Scale4, q4Scale5;
    /**
     * Optional; sent even when blank.
     */
    private EditText q4Comment;

    // Question 5: What has been challenging
    private CheckBox q5Option1, q5Option2, q5Option3, q5Option4, q5Option5, q5Option6;
    /**
     * Question 5 is optional, so none of these needs to be checked.
     */
    private CheckBox q5Option7, q5Option8, q5Option9, q5Option10, q5Option11;

    // Question 6: Top improvement
    private EditText q6Text;

    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streak_survey);

        // Views must be bound before the listener is attached, since setupSubmitButton uses
        // submitButton.
        initializeViews();
        setupSubmitButton();
    }

    /**
     * Binds each field to its view by id in activity_streak_survey; an id missing from that layout
     * leaves the field null.
     */
    private void initializeViews() {
        // Question 1
        q1RadioGroup = findViewById(R.id.q1_radio_group);
        q1Option1 = findViewById(R.id.q1_option1);
        q1Option2 = findViewById(R.id.q1_option2);
        q1Option3 = findViewById(R.id.q1_option3);
        q1Option4 = findViewById(R.id.q1_option4);
        q1Option5 = findViewById(R.id.q1_option5);
        q1Option6 = findViewById(R.id.q1_option6);
        q1Option7 = findViewById(R.id.q1_option7);
        q1OtherText = findViewById(R.id.q1_other_text);

        // Question 2
        q2Option1 = findViewById(R.id.q2_option1);
        q2Option2 = findViewById(R.id.q2_option2);
        q2Option3 = findViewById(R.id.q2_option3);
        q2Option4 = findViewById(R.id.q2_option4);
        q2Option5 = findViewById(R.id.q2_option5);
        q2Option6 = findViewById(R.id.q2_option6);
        q2OtherText = findViewById(R.id.q2_other_text);

        // Question 3
        q3Text = findViewById(R.id.q3_text);

        // Question 4
        q4RadioGroup = findViewById(R.id.q4_radio_group);
        q4Scale1 = findViewById(R.id.q4_scale1);
        q4Scale2 = findViewById(R.id.q4_scale2);
        q4Scale3 = findViewById(R.id.q4_scale3);
        q4Scale4 = findViewById(R.id.q4_scale4);
        q4Scale5 = findViewById(R.id.q4_scale5);
        q4Comment = findViewById(R.id.q4_comment);

        // Question 5
        q5Option1 = findViewById(R.id.q5_option1);
        q5Option2 = findViewById(R.id.q5_option2);
        q5Option3 = findViewById(R.id.q5_option3);
        q5Option4 = findViewById(R.id.q5_option4);
        q5Option5 = findViewById(R.id.q5_option5);
        q5Option6 = findViewById(R.id.q5_option6);
        q5Option7 = findViewById(R.id.q5_option7);
        q5Option8 = findViewById(R.id.q5_option8);
        q5Option9 = findViewById(R.id.q5_option9);
        q5Option10 = findViewById(R.id.q5_option10);
        q5Option11 = findViewById(R.id.q5_option11);

        // Question 6
        q6Text = findViewById(R.id.q6_text);

        // Submit button
        submitButton = findViewById(R.id.submit_button);
    }

    private void setupSubmitButton() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSubmit();
            }
        });
    }

    /**
     * A validation failure stops here before anything is logged or sent. The analytics event is
     * logged before the network call, so a failed send followed by another submit logs it again.
     */
    private void handleSubmit() {
        // Validate required questions
        if (!validateResponses()) {
            Toast.makeText(this, "Please answer all required questions before submitting.", Toast.LENGTH_LONG).show();
            return;
        }

        SurveyResponses responses = collectResponses();

        Log.d(TAG, "Survey submitted:");
        Log.d(TAG, responses.toString());

        Analytics.logEventStreakChallengeTookSurvey();

        // Send email with survey responses
        sendSurveyEmail(responses);
    }

    /**
     * Returns false at the first unanswered required question; -1 is the radio group's "nothing
     * checked" id. Text is trimmed first, so an answer of only spaces fails question 3.
     */
    private boolean validateResponses() {
        // Q1: Required
        if (q1RadioGroup.getCheckedRadioButtonId() == -1) {
            return false;
        }

        // Q2: Required - at least one checkbox must be selected
        if (!q2Option1.isChecked() && !q2Option2.isChecked() && !q2Option3.isChecked()
                && !q2Option4.isChecked() && !q2Option5.isChecked() && !q2Option6.isChecked()) {
            return false;
        }

        // Q3: Required - text must not be blank
        if (q3Text.getText().toString().trim().isEmpty()) {
            return false;
        }

        // Q4: Required - must select a rating
        if (q4RadioGroup.getCheckedRadioButtonId() == -1) {
            return false;
        }

        return true;
    }

    /**
     * The map keys are the field names the callable receives. A null email is replaced, so that
     * field is never null.
     */
    private void sendSurveyEmail(SurveyResponses responses) {
        // Get current user's email
        String userEmail = User.getCurrentUserEmail(this);
        if (userEmail == null) {
            userEmail = "Unknown user";
        }

        // Prepare data to send to Cloud Function
        Map<String, Object> surveyData = new HashMap<>();
        surveyData.put("userEmail", userEmail);
        surveyData.put("q1PrimaryRole", responses.q1PrimaryRole);
        surveyData.put("q2DrewToApp", responses.q2DrewToApp);
        surveyData.put("q3OtherTools", responses.q3OtherTools);
        surveyData.put("q4ClarityRating", responses.q4ClarityRating);
        surveyData.put("q4ClarityComment", responses.q4ClarityComment);
        surveyData.put("q5Challenges", responses.q5Challenges);
        surveyData.put("q6TopImprovement", responses.q6TopImprovement);

        // Call Cloud Function to send email
        FirebaseFunctions functions = FirebaseFunctions.getInstance();

        // The listener runs once the call finishes, whether it succeeded or failed.
        functions.getHttpsCallable("submitStreakSurvey")
                .call(surveyData)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, "Survey email sent successfully");

                            // Update challenge status to show purchase offer
                            UserStatsStreak.setChallengeStatus("survey-offer");
                            Log.i(TAG, "Survey completed - challenge status set to survey offer");

                            Toast.makeText(
                                    StreakSurveyActivity.this,
                                    "Survey submitted! Thank you.",
                                    Toast.LENGTH_LONG
                            ).show();

                            // Open purchase activity to show special offer for App Streaks reward
                            Intent purchaseIntent = new Intent(StreakSurveyActivity.this, PurchaseStreakRewardActivity.class);
                            purchaseIntent.putExtra(PurchaseActivity.SOURCE_TAG, "StreakSurvey");
                            startActivity(purchaseIntent);

                            // Finishing here means going back from the purchase screen does not
                            // return to the survey.
                            finish();
                        } else {
                            // Failure changes no status and does not retry. The survey stays open,
                            // so pressing submit again repeats the whole send.
                            Log.e(TAG, "Failed to send survey email", task.getException());
                            Toast.makeText(
                                    StreakSurveyActivity.this,
                                    "Survey received, but email failed. We'll still review your responses.",
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                });
    }

    /**
     * Builds the response from the current widget state; radio answers are the checked button's
     * label text.
     */
    private SurveyResponses collectResponses() {
        SurveyResponses responses = new SurveyResponses();

        // Question 1
        responses.q1PrimaryRole = getSelectedRadioButtonText(q1RadioGroup);
        // The typed detail is joined to the label, so label L and text t give "L: t". A blank
        // detail leaves the label unchanged.
        if (q1Option7.isChecked() && !q1OtherText.getText().toString().trim().isEmpty()) {
            responses.q1PrimaryRole += ": " + q1OtherText.getText().toString().trim();
        }

        // Question 2
        responses.q2DrewToApp = getCheckedCheckboxes(q2Option1, q2Option2, q2Option3,
                q2Option4, q2Option5, q2Option6);
        // Question 2's detail is added as an extra list entry after option 6's own label, so the
        // list holds both.
        if (q2Option6.isChecked() && !q2OtherText.getText().toString().trim().isEmpty()) {
            responses.q2DrewToApp.add("Other: " + q2OtherText.getText().toString().trim());
        }

        // Question 3
        responses.q3OtherTools = q3Text.getText().toString().trim();

        // Question 4
        responses.q4ClarityRating = getSelectedRadioButtonText(q4RadioGroup);
        responses.q4ClarityComment = q4Comment.getText().toString().trim();

        // Question 5
        responses.q5Challenges = getCheckedCheckboxes(q5Option1, q5Option2, q5Option3,
                q5Option4, q5Option5, q5Option6, q5Option7, q5Option8,
                q5Option9, q5Option10, q5Option11);

        // Question 6
        responses.q6TopImprovement = q6Text.getText().toString().trim();

        return responses;
    }

    /**
     * Looks up the checked button by id in this activity's layout. It returns an empty string when
     * nothing is checked or the id does not resolve to a view.
     */
    private String getSelectedRadioButtonText(RadioGroup radioGroup) {
        int selectedId = radioGroup.getCheckedRadioButtonId();
        if (selectedId == -1) {
            return "";
        }
        RadioButton selected = findViewById(selectedId);
        return selected != null ? selected.getText().toString() : "";
    }

    /**
     * Returns the labels of checked boxes in argument order, or an empty list if none are checked.
     */
    private List<String> getCheckedCheckboxes(CheckBox... checkboxes) {
        List<String> checked = new ArrayList<>();
        for (CheckBox checkbox : checkboxes) {
            if (checkbox.isChecked()) {
                checked.add(checkbox.getText().toString());
            }
        }
        return checked;
    }

    /**
     * Holds one submission. Every field starts empty rather than null, so unanswered optional
     * questions are sent as empty strings or empty lists.
     */
    private static class SurveyResponses {
        String q1PrimaryRole = "";
        List<String> q2DrewToApp = new ArrayList<>();
        String q3OtherTools = "";
        String q4ClarityRating = "";
        String q4ClarityComment = "";
        List<String> q5Challenges = new ArrayList<>();
        String q6TopImprovement = "";

        /**
         * Multi-line text used only for the debug log in handleSubmit.
         */
        @Override
        public String toString() {
            return "Q1 - Primary Role: " + q1PrimaryRole + "\n" +
                    "Q2 - Drew to App: " + q2DrewToApp + "\n" +
                    "Q3 - Other Tools: " + q3OtherTools + "\n" +
                    "Q4 - Clarity Rating: " + q4ClarityRating + "\n" +
                    "Q4 - Clarity Comment: " + q4ClarityComment + "\n" +
                    "Q5 - Challenges: " + q5Challenges + "\n" +
                    "Q6 - Top Improvement: " + q6TopImprovement + "\n";
        }
    }
}
