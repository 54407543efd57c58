/*
 * Collects a name, email and password during onboarding and turns the signed-in Firebase user into
 * an email/password account, then records the new identity and emails a summary of the user's
 * goals and tasks. onCreate leaves at once for the prep-exit screen when a non-anonymous user is
 * signed in; otherwise initializeScreen wires the fields, buttons and progress dialog. Save
 * validates all three inputs, then either links the credential to the current anonymous user or
 * creates a new account when nobody is signed in. On success, onConvertSuccess stores the identity
 * in preferences and cloud lookups, starts the summary email on a background AsyncTask and
 * navigates on. Skip makes sure some account exists, creating an anonymous one if needed, before
 * moving on; mUserName, mUserEmail and mPassword carry the validated input from the click handler
 * into the asynchronous callbacks.
 */
package digital.simply.goalsandtasks.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.AppData;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.Utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * mAuth, saveCurrentStep, navigateToNext, applyThemeBackground and attemptAnonAccountCreation are
 * not declared here and come from OnboardingBaseActivity.
 */
public class OnboardingCreateAccountActivity extends OnboardingBaseActivity {

    /**
     * Log tag shared by the activity and the nested SendSummaryEmailTask.
     */
    static final String TAG = "OnboardingCreateAccount";

    // Cloud Function URL for sending onboarding summary email
    private static final String SEND_SUMMARY_EMAIL_URL =
            "https://summary-functions.example/sendOnboardingSummaryEmail";

    private EditText mEditTextUsername;
    private EditText mEditTextEmail;
    private EditText mEditTextPassword;
    private TextView buttonSave;
    private TextView buttonSkip;
    /**
     * Shown from a valid save click until the auth call completes; because it is made
     * non-cancelable below, every completion path must dismiss it.
     */
    private ProgressDialog mAuthProgressDialog;

    /**
     * Captured on each save click and read later by onConvertSuccess and
     * sendOnboardingSummaryEmail once the asynchronous auth call returns, so they must be assigned
     * before that call starts.
     */
    private String mUserName;
    private String mUserEmail;
    private String mPassword;

    /**
     * Assigned in initializeScreen before updateHeaderWithCounts writes to it.
     */
    private TextView headerTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_onboarding_create_account);
        // Needs the layout set on the line above so the root view id can be found.
        applyThemeBackground(R.id.onboarding_create_account_root);

        // Save current step
        saveCurrentStep(STEP_CREATE_ACCOUNT);

        // Check if user already has real account (not anonymous)
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // A null user or an anonymous user stays on this screen so the form can create or upgrade
        // the account; only a full account skips it.
        if (currentUser != null && !currentUser.isAnonymous()) {
            // User already has an account, skip this screen
            Log.i(TAG, "User already has a full account, skipping to PrepExit");
            navigateToNext(OnboardingPrepExitActivity.class);
            // Finishing drops this screen from the back stack, and the return keeps
            // initializeScreen from wiring views on an activity that is already closing.
            finish();
            return;
        }

        initializeScreen();
    }

    /**
     * Runs only when the form is actually shown; the field lookups here must happen before any
     * click, since the handlers read these views without null checks.
     */
    private void initializeScreen() {
        // Get header references and update with actual counts
        headerTitle = (TextView) findViewById(R.id.header_title);

        // Update header with actual goal/task counts
        updateHeaderWithCounts();

        // Get edit text fields
        mEditTextUsername = (EditText) findViewById(R.id.edit_text_username);
        mEditTextEmail = (EditText) findViewById(R.id.edit_text_email);
        mEditTextPassword = (EditText) findViewById(R.id.edit_text_password);

        // Setup save button
        buttonSave = (TextView) findViewById(R.id.button_save);
        // Anonymous listeners hold the activity and forward to its private handlers.
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveAndSendClick();
            }
        });

        // Setup skip button
        buttonSkip = (TextView) findViewById(R.id.button_skip);
        buttonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSkipClick();
            }
        });

        // Initialize progress dialog
        mAuthProgressDialog = new ProgressDialog(this);
        // The title and message are set once here and reused for every save attempt.
        mAuthProgressDialog.setTitle(getResources().getString(R.string.progress_dialog_loading));
        mAuthProgressDialog.setMessage(getResources().getString(R.string.progress_dialog_creating_user_with_firebase));
        // The user cannot dismiss the dialog while a request is pending, so the success and
        // failure callbacks are what close it.
        mAuthProgressDialog.setCancelable(false);
    }

    /**
     * Goal count falls back to zero when the query returns null; with 5 tasks and 2 goals the
     * title string is formatted with (5, 2), task count first.
     */
    private void updateHeaderWithCounts() {
        int taskCount = GoalsAndTasksApp.getAppData().countTasks();
        List<Goal> goals = GoalsAndTasksApp.getAppData().queryGoalsAsList();
        int goalCount = goals != null ? goals.size() : 0;
        String headerText = getString(R.string.onboarding_create_account_title, taskCount, goalCount);
        headerTitle.setText(headerText);
    }

    private void onSaveAndSendClick() {
        mUserName = mEditTextUsername.getText().toString();
        // The email is lowercased before validation and storage, so the account, the lookup entry
        // and the encoded email all use the lowercase form.
        mUserEmail = mEditTextEmail.getText().toString().toLowerCase();
        mPassword = mEditTextPassword.getText().toString();

        // All three validators run before the check, not short-circuited, so every invalid field
        // shows its own error at the same time.
        boolean validEmail = isEmailValid(mUserEmail);
        boolean validName = isUserNameValid(mUserName);
        boolean validPassword = isPasswordValid(mPassword);

        // Invalid input returns before the dialog appears, leaving the field errors as the only
        // feedback.
        if (!validEmail || !validName || !validPassword) return;

        mAuthProgressDialog.show();

        // Convert anonymous user to email/password account
        convertAnonUserToEmailAndPassword(mUserEmail, mPassword);
    }

    /**
     * Chooses between linking and plain creation; both paths end in onConvertSuccess on success
     * and dismiss the dialog on failure.
     */
    private void convertAnonUserToEmailAndPassword(final String email, final String password) {
        FirebaseUser currentUser = mAuth.getCurrentUser();

        // With no signed-in user there is nothing to link, so a brand-new account is created
        // instead.
        if (currentUser == null) {
            // No anonymous user - create email account directly
            Log.w(TAG, "No anonymous user to link - creating email account directly");
            createEmailAccountDirectly(email, password);
            return;
        }

        // Link anonymous account to email/password
        AuthCredential credential = EmailAuthProvider.getCredential(email, password);

        // Linking attaches the email credential to the existing anonymous user, so the UID and any
        // data already stored under it are kept.
        currentUser.linkWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "linkWithCredential:success");
                            FirebaseUser user = task.getResult().getUser();
                            onConvertSuccess(user);
                        } else {
                            // Failure here shows the exception's own message as a toast; the form
                            // stays filled in so the user can correct it and retry.
                            Log.w(TAG, "linkWithCredential:failure", task.getException());
                            mAuthProgressDialog.dismiss();
                            showErrorToast(task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * Creates a separate account with a new UID, unlike the link path, which is why this path
     * starts a data sync after success.
     */
    private void createEmailAccountDirectly(String email, String password) {
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // onConvertSuccess runs before triggerDataSync, so preferences and lookups
                        // for the new UID are written before the sync is started.
                        if (task.isSuccessful()) {
                            Log.d(TAG, "createUserWithEmailAndPassword:success");
                            FirebaseUser user = task.getResult().getUser();
                            onConvertSuccess(user);
                            // Trigger data sync now that we have auth
                            triggerDataSync();
                        } else {
                            Log.w(TAG, "createUserWithEmailAndPassword:failure", task.getException());
                            mAuthProgressDialog.dismiss();
                            // Failure here uses a dialog built by showAccountCreationError rather
                            // than the toast used for link failures.
                            showAccountCreationError(task.getException());
                        }
                    }
                });
    }

    /**
     * Shared success path for both linking and direct creation; it reads mUserName and mUserEmail,
     * which still hold the values from the save click.
     */
    private void onConvertSuccess(FirebaseUser user) {
        // Dismissed first so the dialog is closed before the lookups, preference writes and
        // navigation below.
        mAuthProgressDialog.dismiss();

        Log.i(TAG, "Account converted successfully. UID: " + user.getUid());

        // Log analytics
        Analytics.logEventAnonConvertAccount(user);
        Analytics.logEventOnboardingSignupCompleted();

        // Store user records
        LoadingActivity.saveEstablishedUser(this);
        // Stores the lowercased email as the current user in the local app data.
        GoalsAndTasksApp.getAppData().saveCurrentUser(mUserEmail);

        // Record the anonymous conversion in the email lookup
        CloudSyncManager.addAnonConversionToEmailLookup(
                User.getCurrentUserKey(this),
                user.getUid(),
                mUserEmail,
                "password"
        );

        // Save user details to preferences
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // USER_ID and USER_KEY both receive the UID, and ENCODED_EMAIL uses the same encodeEmail
        // result that copyAlertsForNewUser gets below.
        editor.putString("USER_NAME", mUserName);
        editor.putString("EMAIL", mUserEmail);
        editor.putString("USER_ID", user.getUid());
        editor.putString("USER_KEY", user.getUid());
        editor.putString("ENCODED_EMAIL", UserBaseActivity.encodeEmail(mUserEmail));
        editor.putString("PROVIDER", "password");
        editor.putString("timestampLastUpdated", Schedule.createFirebaseTimestamp());
        // apply() writes asynchronously, while the in-memory preference values are visible to
        // later reads right away.
        editor.apply();

        // Copy alerts to new account location
        CloudSyncManager.copyAlertsForNewUser(user.getUid(), UserBaseActivity.encodeEmail(mUserEmail));

        ((GoalsAndTasksApp) getApplication()).afterLogin();

        // Send summary email to user
        sendOnboardingSummaryEmail();

        // Navigate to prep exit
        navigateToNext(OnboardingPrepExitActivity.class);
    }

    /**
     * The skip event is logged before any account work, so it is recorded even when anonymous
     * creation fails.
     */
    private void onSkipClick() {
        Analytics.logEventOnboardingSignupSkipped();

        // Make sure we have some account before proceeding
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // Only a missing user needs a new anonymous account; an existing anonymous or full user
        // goes straight on.
        if (currentUser == null) {
            // Create anonymous account quickly
            attemptAnonAccountCreation(new OnAnonAccountCallback() {
                @Override
                public void onSuccess(FirebaseUser user) {
                    // On success the new anonymous user is registered and synced before
                    // navigating; on failure the user still moves on, so skipping never blocks
                    // onboarding.
                    onAnonAccountCreated(user);
                    triggerDataSync();
                    navigateToNext(OnboardingPrepExitActivity.class);
                }

                @Override
                public void onFailure(Exception e) {
                    // Still proceed to the next screen
                    Log.w(TAG, "Final anon account creation failed", e);
                    navigateToNext(OnboardingPrepExitActivity.class);
                }
            });
        } else {
            // Already have an account (anonymous or full), proceed to next screen
            navigateToNext(OnboardingPrepExitActivity.class);
        }
    }

    /**
     * Validates email.
     * @param email the email of the user
     */
    private boolean isEmailValid(String email) {
        boolean isGoodEmail = (email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches());
        if (!isGoodEmail) {
            // The error text is formatted with the email the user typed, already lowercased.
            mEditTextEmail.setError(String.format(getString(R.string.error_invalid_email_not_valid), email));
            return false;
        }
        // At this point isGoodEmail is always true.
        return isGoodEmail;
    }

    /**
     * Validates name.
     * @param userName the username of the user
     */
    private boolean isUserNameValid(String userName) {
        // Only the exact empty string is rejected; a name of spaces alone passes.
        if (userName.equals("")) {
            mEditTextUsername.setError(getResources().getString(R.string.error_cannot_be_empty));
            return false;
        }
        return true;
    }

    /**
     * Validates password.
     * @param password the password of the user
     */
    private boolean isPasswordValid(String password) {
        // Length check only, at least six characters: "12345" fails and "123456" passes.
        if (password.length() < 6) {
            mEditTextPassword.setError(getResources().getString(R.string.error_invalid_password_not_valid));
            return false;
        }
        return true;
    }

    private void showErrorToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Falls back to a generic string when the exception is null, then appends the try-later text
     * after a blank line.
     */
    private void showAccountCreationError(Exception e) {
        String message = e != null ? e.getMessage() : getString(R.string.error_unknown);
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.error_account_creation_title)
                .setMessage(message + "\n\n" + getString(R.string.error_account_creation_failed_try_later))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Send onboarding summary email to the user.
     * This runs in the background via AsyncTask.
     */
    private void sendOnboardingSummaryEmail() {
        // The user id is read after onConvertSuccess has written the new identity to preferences.
        String userId = User.getCurrentUserIDIfExists(this);
        String email = mUserEmail;

        // Guards the single required field; without an address the request is never built.
        if (email == null || email.isEmpty()) {
            Log.w(TAG, "Cannot send summary email - no email address");
            return;
        }

        // Gather stats and content
        AppData app = GoalsAndTasksApp.getAppData();
        // goalCount and taskCount go into the request body, while the goal list itself feeds both
        // HTML builders.
        List<Goal> goals = app.queryGoalsAsList();
        int goalCount = goals.size();
        int taskCount = app.countTasks();

        String taskContent = buildTaskSummaryHtml(goals);
        String goalContent = buildGoalSummaryHtml(goals);

        // Get email configuration
        String templateId = getString(R.string.email_summary_template_id);
        String subject = getString(R.string.email_summary_subject);

        Log.i(TAG, "Built summary: " + goalCount + " goals, " + taskCount + " tasks");

        // Execute async task
        new SendSummaryEmailTask().execute(
                userId, email, String.valueOf(goalCount), String.valueOf(taskCount),
                taskContent, goalContent, templateId, subject
        );
    }

    /**
     * Build HTML content for goal-task structure.
     * @param goals List of goals
     * @return HTML string with goals and nested tasks
     */
    private String buildTaskSummaryHtml(List<Goal> goals) {
        // For each goal it emits a colored name, an hours line and either a bullet list of its
        // tasks or a "no tasks" note.
        StringBuilder html = new StringBuilder();

        for (Goal goal : goals) {
            // The goal color is written as a hex value into an inline style because the email body
            // carries no stylesheet.
            String goalColor = Utils.colorIntToHex(goal.getColor());
            String goalName = escapeHtml(goal.getName());
            html.append("<p style=\"font-size: 18px; margin-bottom: 4px;\">");
            html.append("<strong style=\"color: ").append(goalColor).append(";\">");
            html.append(goalName).append("</strong></p>");

            double hoursPerWeek = goal.getHoursPerWeek();
            // With 10.5 hours per week the label is formatted with "10.5" and "1.5", both to one
            // decimal.
            double hoursPerDay = hoursPerWeek / 7.0;
            String hoursLabel = String.format(getString(R.string.email_summary_goal_hours),
                    String.format("%.1f", hoursPerWeek), String.format("%.1f", hoursPerDay));
            html.append("<p style=\"font-size: 16px; margin-top: 0; margin-bottom: 4px; color: #666;\">")
                    .append(escapeHtml(hoursLabel)).append("</p>");

            // Add tasks for this goal
            Cursor taskCursor = digital.simply.goalsandtasks.model.Task.getTasksBelongingToGoal(goal.getId());

            // A null cursor and an empty cursor both produce the "no tasks" paragraph instead of
            // an empty list.
            if (taskCursor != null && taskCursor.getCount() > 0) {
                html.append("<ul style=\"font-size: 16px; margin-top: 0; margin-bottom: 16px; padding-left: 20px;\">");
                // A new cursor starts before the first row, so moveToNext alone visits every row.
                while (taskCursor.moveToNext()) {
                    // The column is looked up by the name "task_name"; each task name is escaped
                    // before it goes into the markup.
                    String taskName = taskCursor.getString(taskCursor.getColumnIndex("task_name"));
                    html.append("<li style=\"font-size: 16px;\">").append(escapeHtml(taskName)).append("</li>");
                }
                html.append("</ul>");
                // The cursor is closed in both branches, including the empty non-null case below.
                taskCursor.close();
            } else {
                html.append("<p style=\"font-size: 16px; margin-top: 0; margin-bottom: 16px; color: #888;\"><em>")
                        .append(escapeHtml(getString(R.string.email_summary_no_tasks))).append("</em></p>");
                if (taskCursor != null) {
                    taskCursor.close();
                }
            }
        }

        return html.toString();
    }

    /**
     * Build HTML content for goals summary.
     * @param goals List of goals
     * @return HTML summary
     */
    private String buildGoalSummaryHtml(List<Goal> goals) {
        // Totals each goal's weekly hours against the weekly budget and renders the allocation
        // figures, a status line, a per-goal table and an insight section, with the status and
        // insight picked by the same state.
        StringBuilder content = new StringBuilder();
        int totalBudgetHours = GoalsAndTasksApp.getAppData().getWeeklyBudgetHours();
        double totalAllocatedHours = 0;

        // Calculate total allocated hours
        for (Goal goal : goals) {
            totalAllocatedHours += goal.getHoursPerWeek();
        }

        // Negative when goals take more hours than the budget, which selects the over-budget row
        // below.
        double remainingHours = totalBudgetHours - totalAllocatedHours;

        // Get budget label
        String budgetLabel = getBudgetLabel(totalBudgetHours);

        // Determine fully allocated state
        // 0 = Full, 1 = Partial, 2 = None, 3 = Over
        int fullyAllocatedState;
        // Order matters: zero allocation is checked first so it reads None even with a zero
        // budget, and Over is tested before the 0.01 tolerance, so 40.005 of 40 is Over while
        // 39.995 of 40 counts as Full and 30 of 40 is Partial.
        if (totalAllocatedHours == 0) {
            fullyAllocatedState = 2; // None
        } else if (totalAllocatedHours > totalBudgetHours) {
            fullyAllocatedState = 3; // Over
        } else if (Math.abs(remainingHours) < 0.01) {
            fullyAllocatedState = 0; // Full
        } else {
            fullyAllocatedState = 1; // Partial
        }

        // Time allocation section using labels from strings.xml
        String hoursSuffix = getString(R.string.email_summary_hours_suffix);
        content.append("<p style=\"font-size: 16px; margin-bottom: 4px;\"><strong>")
                .append(escapeHtml(getString(R.string.email_summary_label_budget_type)))
                .append("</strong> ").append(escapeHtml(budgetLabel)).append("</p>");

        content.append("<p style=\"font-size: 16px; margin-bottom: 4px;\"><strong>")
                .append(escapeHtml(getString(R.string.email_summary_label_available_time)))
                .append("</strong> ").append(totalBudgetHours).append(" ").append(escapeHtml(hoursSuffix)).append("</p>");

        content.append("<p style=\"font-size: 16px; margin-bottom: 4px;\"><strong>")
                .append(escapeHtml(getString(R.string.email_summary_label_allocated_time)))
                .append("</strong> ").append(String.format("%.1f", totalAllocatedHours))
                .append(" ").append(escapeHtml(hoursSuffix)).append("</p>");

        // Exactly one of the two rows appears: 30 of 40 shows 10.0 unallocated, 45 of 40 shows 5.0
        // over budget using the absolute value.
        if (remainingHours >= 0) {
            content.append("<p style=\"font-size: 16px; margin-bottom: 4px;\"><strong>")
                    .append(escapeHtml(getString(R.string.email_summary_label_unallocated_time)))
                    .append("</strong> ").append(String.format("%.1f", remainingHours))
                    .append(" ").append(escapeHtml(hoursSuffix)).append("</p>");
        } else {
            content.append("<p style=\"font-size: 16px; margin-bottom: 4px;\"><strong>")
                    .append(escapeHtml(getString(R.string.email_summary_label_over_budget)))
                    .append("</strong> ").append(String.format("%.1f", Math.abs(remainingHours)))
                    .append(" ").append(escapeHtml(hoursSuffix)).append("</p>");
        }

        // Status message - use resource strings
        switch (fullyAllocatedState) {
            case 0: // Full
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_status_full))).append("</p>");
                break;
            case 1: // Partial
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_status_partial))).append("</p>");
                break;
            case 2: // None
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_status_none))).append("</p>");
                break;
            case 3: // Over
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_status_over))).append("</p>");
                break;
        }

        // Goal breakdown table - use resource strings for headers
        content.append("<hr style=\"border: none; border-top: 1px solid #ccc; margin: 24px 0;\">");
        content.append("<h2 style=\"font-size: 20px; margin-bottom: 12px; text-align: center;\">")
                .append(escapeHtml(getString(R.string.email_summary_header_divided))).append("</h2>");
        content.append("<table style=\"width: 100%; border-collapse: collapse; font-size: 16px;\">");
        content.append("<tr style=\"border-bottom: 2px solid #ccc;\">");
        content.append("<th style=\"text-align: left; padding: 8px; white-space: nowrap;\">")
                .append(escapeHtml(getString(R.string.email_summary_col_category))).append("</th>");
        content.append("<th style=\"text-align: right; padding: 8px; white-space: nowrap;\">")
                .append(escapeHtml(getString(R.string.email_summary_col_hours_week))).append("</th>");
        content.append("<th style=\"text-align: right; padding: 8px; white-space: nowrap;\">")
                .append(escapeHtml(getString(R.string.email_summary_col_hours_day))).append("</th>");
        content.append("<th style=\"text-align: right; padding: 8px; white-space: nowrap;\">")
                .append(escapeHtml(getString(R.string.email_summary_col_percent))).append("</th>");
        content.append("</tr>");

        for (Goal goal : goals) {
            String goalColor = Utils.colorIntToHex(goal.getColor());
            double goalHoursPerWeek = goal.getHoursPerWeek();
            double goalHoursPerDay = goalHoursPerWeek / 7.0;
            // Percentage of the weekly budget, or 0 when the budget is zero or negative to avoid
            // dividing by it; 10 of 40 hours gives 25.
            double percentage = totalBudgetHours > 0 ? (goalHoursPerWeek / (double) totalBudgetHours) * 100 : 0;

            content.append("<tr style=\"border-bottom: 1px solid #eee;\">");
            content.append("<td style=\"padding: 8px;\"><strong style=\"color: ").append(goalColor).append(";\">")
                    .append(escapeHtml(goal.getName())).append("</strong></td>");
            content.append("<td style=\"text-align: right; padding: 8px;\">")
                    .append(String.format("%.1f", goalHoursPerWeek)).append("</td>");
            content.append("<td style=\"text-align: right; padding: 8px;\">")
                    .append(String.format("%.1f", goalHoursPerDay)).append("</td>");
            // %.0f rounds to a whole number and %% prints a literal percent sign, so 12.5 appears
            // as a whole-number percentage followed by "%".
            content.append("<td style=\"text-align: right; padding: 8px;\">")
                    .append(String.format("%.0f%%", percentage)).append("</td>");
            content.append("</tr>");
        }
        content.append("</table>");

        // Insights section - use resource strings
        content.append("<hr style=\"border: none; border-top: 1px solid #ccc; margin: 24px 0;\">");
        content.append("<h2 style=\"font-size: 20px; margin-bottom: 12px; text-align: center;\">")
                .append(escapeHtml(getString(R.string.email_summary_header_insight))).append("</h2>");

        // Full and Over add three insight paragraphs; Partial and None add two.
        switch (fullyAllocatedState) {
            case 0: // Full
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_insight_full_1))).append("</p>");
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_insight_full_2))).append("</p>");
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_insight_full_3))).append("</p>");
                break;
            case 1: // Partial
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_insight_partial_1))).append("</p>");
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_insight_partial_2))).append("</p>");
                break;
            case 2: // None
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_insight_none_1))).append("</p>");
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_insight_none_2))).append("</p>");
                break;
            case 3: // Over
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_insight_over_1))).append("</p>");
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_insight_over_2))).append("</p>");
                content.append("<p style=\"font-size: 16px;\">")
                        .append(escapeHtml(getString(R.string.email_summary_insight_over_3))).append("</p>");
                break;
        }

        return content.toString();
    }

    /**
     * Get human-readable budget label for the total time budget.
     */
    private String getBudgetLabel(int totalHours) {
        // Only exact matches of 40, 50, 112 or 168 get a named label; any other value, such as 45,
        // is shown as custom.
        switch (totalHours) {
            case 40:
                return getString(R.string.email_summary_budget_work);
            case 50:
                return getString(R.string.email_summary_budget_personal);
            case 112:
                return getString(R.string.email_summary_budget_waking);
            case 168:
                return getString(R.string.email_summary_budget_whole_life);
            default:
                return getString(R.string.email_summary_budget_custom);
        }
    }

    /**
     * Simple HTML escaping for safety.
     */
    private String escapeHtml(String text) {
        // Null becomes an empty string so callers can escape optional names directly.
        if (text == null) return "";
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again; "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#039;");
    }

    /**
     * AsyncTask to send onboarding summary email via Cloud Function.
     */
    private class SendSummaryEmailTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Set on the background thread only when an exception is caught, and read on the main
         * thread in onPostExecute.
         */
        private String errorMessage = null;

        @Override
        protected Boolean doInBackground(String... params) {
            // Parameter order matches the execute call in sendOnboardingSummaryEmail.
            String userId = params[0];
            String email = params[1];
            String goalCount = params[2];
            String taskCount = params[3];
            String content = params[4];
            String contentGoal = params[5];
            String templateId = params[6];
            String subject = params[7];

            HttpURLConnection conn = null;
            try {
                URL url = new URL(SEND_SUMMARY_EMAIL_URL);
                // The connection is wrapped by Firebase Performance so the request is recorded as
                // a monitored network call.
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // Required before getOutputStream so the POST can carry the JSON body.
                conn.setDoOutput(true);
                // Connect and read each time out after 30 seconds, at which point the catch block
                // reports failure.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);

                // Build JSON request body
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("email", email);
                // The counts were made with String.valueOf, so parseInt restores the original
                // integers for the JSON number fields.
                requestBody.put("goal_count", Integer.parseInt(goalCount));
                requestBody.put("task_count", Integer.parseInt(taskCount));
                requestBody.put("content", content);
                requestBody.put("template_id", templateId);
                requestBody.put("goal_content", contentGoal);
                requestBody.put("subject", subject);

                // Send POST request
                OutputStream os = conn.getOutputStream();
                // The body is encoded as UTF-8 so escaped goal and task names keep non-ASCII
                // characters.
                os.write(requestBody.toString().getBytes("UTF-8"));
                os.close();

                // Get response
                int responseCode = conn.getResponseCode();
                Log.i(TAG, "SendSummaryEmail response code: " + responseCode);

                return (responseCode == 200);

            } catch (Exception e) {
                // Any exception, including a JSON or parse error, is logged and turned into a
                // false result rather than propagated.
                Log.e(TAG, "Error sending summary email", e);
                errorMessage = e.getMessage();
                return false;
            } finally {
                if (conn != null) {
                    // Runs on both the success and failure paths to release the connection.
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // For a non-200 status errorMessage is still null, so only the response-code log line
            // above records the cause.
            if (success) {
                Log.i(TAG, "Summary email sent successfully");
            } else {
                // Error is only logged, not shown to the user
                Log.e(TAG, "Failed to send summary email: " + errorMessage);
            }
        }
    }
}
