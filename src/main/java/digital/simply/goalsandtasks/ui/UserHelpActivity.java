/*
 * Sets up the help screen, prefilling the e-mail box from the "EMAIL" default shared preference
 * when one is saved. The forgot-password button trims the address, rejects empty input and asks
 * Firebase to send a reset mail, writing the outcome into the help text view. The support button
 * opens a mail chooser with the typed address appended to the body, and the login button only
 * finishes. Every exit uses the reverse slide animation.
 */
package digital.simply.goalsandtasks.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;

/**
 * Help for signing in, opened from the login screen: a password reset e-mail, an e-mail to
 * support, and the way back to the login screen.
 */
public class UserHelpActivity extends UserBaseActivity {

    private static final String TAG = "UserHelpActivity";

    private TextInputEditText mEditTextEmailInput;
    private TextView mTextViewHelpMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        setContentView(R.layout.activity_user_help);

        ((LinearLayout) findViewById(R.id.root)).setBackground(Theme.getBrandBackground());

        mEditTextEmailInput = (TextInputEditText) findViewById(R.id.edit_text_email);
        mTextViewHelpMessage = (TextView) findViewById(R.id.tv_help);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A null default means nothing is stored, and the field is then left empty.
        String email = sp.getString("EMAIL", null);
        if (email != null) {
            mEditTextEmailInput.setText(email);
        }

        findViewById(R.id.account_help_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPasswordPressed();
            }
        });
        findViewById(R.id.account_help_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailForHelp();
            }
        });
        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((GoalsAndTasksApp) getApplication()).setCurrentActivity(this);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
    }

    private void onForgotPasswordPressed() {
        // Trimmed first, so input of only spaces counts as empty and never reaches Firebase.
        String email = mEditTextEmailInput.getText().toString().trim();
        if (email.equals("")) {
            mEditTextEmailInput.setError(getString(R.string.error_cannot_be_empty));
            return;
        }
        Log.i(TAG, "Attempt to send password reset email");
        FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAG, "Email sent.");
                            mTextViewHelpMessage.setText(R.string.message_reset_email_sent);
                        } else {
                            Log.w(TAG, "sendPasswordReset:failure", task.getException());
                            // Failures show a fixed contact-support message rather than the
                            // exception text.
                            mTextViewHelpMessage.setText(R.string.error_please_contact_support);
                        }
                    }
                });
    }

    private void emailForHelp() {
        // EXTRA_EMAIL expects a String array, so the single support address is wrapped in one.
        String[] to = {(String) getText(R.string.account_help)};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.account_help_email_subject));
        // The typed address is appended untrimmed straight after the body text, even when it is
        // empty.
        emailIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.email_body) + mEditTextEmailInput.getText().toString());
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            // Reached when no app can handle the chooser intent; the error goes into the help text
            // instead of a crash.
            mTextViewHelpMessage.setText(R.string.error_no_email_client);
        }
    }
}
