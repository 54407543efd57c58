/*
 * Builds the create-account form, and on a press validates all three fields, shows a progress
 * dialog the user cannot cancel, then either links an e-mail/password credential to the signed-in
 * anonymous user or creates a fresh account. Both Firebase callbacks dismiss the dialog and, on
 * failure, toast the exception's message. A successful conversion records the user locally and in
 * the cloud and goes straight into the app. A successful creation writes the profile and starter
 * data, signs out and hands the e-mail and password to UserLoginActivity. The entered values are
 * kept in fields between the press and the asynchronous callbacks that read them.
 */
package digital.simply.goalsandtasks.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * Create account screen. Makes a new e-mail/password account, which the user then signs in to;
 * with ANON_CONVERSION it instead turns the current anonymous account into an e-mail/password one,
 * keeping its uid and data.
 */
public class UserCreateAccountActivity extends UserBaseActivity {

    /**
     * Also passed to Analytics.logEventSignUp as the source of a sign-up.
     */
    public static final String TAG = "UserCreateAccountActivity";
    /** Boolean intent extra: convert the signed-in anonymous user rather than create a new one. */
    public static final String ANON_CONVERSION = "anon_conversion";

    private FirebaseAuth mAuth;
    private ProgressDialog mAuthProgressDialog;
    private TextInputEditText mEditTextUsernameInput;
    private TextInputEditText mEditTextEmailInput;
    private TextInputEditText mEditTextPasswordInput;

    /**
     * Read once from the intent in onCreate, and then chooses the analytics event, whether the
     * sign-in link is shown, and which account path a press takes.
     */
    private boolean mAnonConversion;
    /**
     * Captured in onCreateAccountPressed and read later by the completion callbacks, so they hold
     * the values as they were at the last press.
     */
    private String mUserName;
    private String mUserEmail;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        mAuth = FirebaseAuth.getInstance();
        // Must be set before initializeScreen, which reads it to decide the sign-in link's
        // visibility.
        mAnonConversion = getIntent().getBooleanExtra(ANON_CONVERSION, false);

        setContentView(R.layout.activity_user_create_account);
        initializeScreen();

        if (mAnonConversion) {
            Analytics.logEventOpenedCreateAccountExistingView();
        } else {
            Analytics.logEventOpenedCreateAccountView();
        }
        ((GoalsAndTasksApp) getApplication()).setCurrentActivity(this);
    }

    @Override
    public void finish() {
        super.finish();
        // The reverse animations run on every finish, including the sign-in link and the hand-off
        // after a new account is created.
        overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
    }

    private void initializeScreen() {
        mEditTextUsernameInput = (TextInputEditText) findViewById(R.id.edit_text_username_create);
        mEditTextEmailInput = (TextInputEditText) findViewById(R.id.edit_text_email_create);
        mEditTextPasswordInput = (TextInputEditText) findViewById(R.id.edit_text_password_create);

        LinearLayout root = (LinearLayout) findViewById(R.id.linear_layout_create_account_activity);
        root.setBackground(Theme.getBrandBackground());

        findViewById(R.id.btn_create_account_final).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateAccountPressed();
            }
        });

        // Converting users are signed in already, so the sign-in link is only for new accounts.
        TextView signIn = (TextView) findViewById(R.id.tv_sign_in);
        if (mAnonConversion) {
            signIn.setVisibility(View.GONE);
        } else {
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(UserCreateAccountActivity.this, UserLoginActivity.class));
                    finish();
                }
            });
        }

        // One dialog is built and reused for every press; each completion callback dismisses it.
        mAuthProgressDialog = new ProgressDialog(this);
        mAuthProgressDialog.setTitle(getString(R.string.progress_dialog_loading));
        mAuthProgressDialog.setMessage(getString(R.string.progress_dialog_creating_user_with_firebase));
        mAuthProgressDialog.setCancelable(false);
    }

    private void onCreateAccountPressed() {
        mUserName = mEditTextUsernameInput.getText().toString();
        // Lowercased, so the same address typed in any letter case gives the same stored and
        // lookup value.
        mUserEmail = mEditTextEmailInput.getText().toString().toLowerCase();
        mPassword = mEditTextPasswordInput.getText().toString();

        // Every field is checked, so each invalid one shows its own error.
        boolean validEmail = isEmailValid(mUserEmail);
        boolean validName = isUserNameValid(mUserName);
        boolean validPassword = isPasswordValid(mPassword);
        // Returns before the dialog is shown or any network call is made.
        if (!validEmail || !validName || !validPassword) return;

        mAuthProgressDialog.show();

        FirebaseUser currentUser = mAuth.getCurrentUser();
        // If the flag is set but nobody is signed in, the press falls back to creating a new
        // account.
        if (mAnonConversion && currentUser != null) {
            convertAnonUser(currentUser);
        } else {
            createAccount();
        }
    }

    /**
     * Links the e-mail credential to the anonymous user, which keeps its uid and data.
     */
    private void convertAnonUser(FirebaseUser currentUser) {
        currentUser.linkWithCredential(EmailAuthProvider.getCredential(mUserEmail, mPassword))
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // Dismissed before branching, so the dialog closes on success and on
                        // failure alike.
                        mAuthProgressDialog.dismiss();
                        if (task.isSuccessful()) {
                            Log.d(TAG, "linkWithCredential:success");
                            onConvertSuccess(task.getResult().getUser());
                        } else {
                            Log.w(TAG, "linkWithCredential:failure", task.getException());
                            showErrorToast(task.getException().getMessage());
                        }
                    }
                });
    }

    private void onConvertSuccess(FirebaseUser user) {
        Analytics.logEventAnonConvertAccount(user);

        // mUserID is inherited from UserBaseActivity; it must be set here because the lookup and
        // alert-copy calls below read it.
        mUserID = user.getUid();
        LoadingActivity.saveEstablishedUser(this);
        GoalsAndTasksApp.getAppData().saveCurrentUser(mUserEmail);
        // Uses the same provider string, "password", as setProvider below and the new-account
        // path.
        CloudSyncManager.addAnonConversionToEmailLookup(User.getCurrentUserKey(this), mUserID, mUserEmail, "password");

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Stored under the "USER_NAME" key of the default shared preferences; apply writes in the
        // background.
        editor.putString("USER_NAME", mUserName);
        editor.apply();
        setEmail(mUserEmail);
        setProvider("password");

        CloudSyncManager.copyAlertsForNewUser(mUserID, encodeEmail(mUserEmail));
        ((GoalsAndTasksApp) getApplication()).afterLogin();

        // Unlike the new-account path, the converted user stays signed in and no sign-in screen is
        // shown.
        goToApp();
    }

    /**
     * Creates the account and its records, then sends the user to sign in to it with the fields
     * filled in.
     */
    private void createAccount() {
        // On success Firebase also signs the new user in, which is why onCreateSuccess signs out
        // again.
        mAuth.createUserWithEmailAndPassword(mUserEmail, mPassword)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        mAuthProgressDialog.dismiss();
                        if (task.isSuccessful()) {
                            Log.d(TAG, "createUserWithEmailAndPassword:success");
                            onCreateSuccess(task.getResult().getUser());
                        } else {
                            Log.w(TAG, "createUserWithEmailAndPassword:failure", task.getException());
                            showErrorToast(task.getException().getMessage());
                        }
                    }
                });
    }

    private void onCreateSuccess(FirebaseUser user) {
        String uid = user.getUid();
        // The profile write and the set-up call below are not awaited; the screen moves on as soon
        // as they are started.
        CloudSyncManager.getUsersProfileRef(uid).setValue(
                new User(uid, mUserName, mUserEmail, "password", getApplicationContext()));
        CloudSyncManager.setUpNewUserData(uid, mUserEmail, "password");
        Analytics.logEventSignUp(TAG, "password", user);

        // The sign-in screen does the local set-up for the account
        mAuth.signOut();
        Intent intent = new Intent(this, UserLoginActivity.class);
        // The flag is sent as the string "true", so getBooleanExtra on the receiving side would
        // return its default instead.
        intent.putExtra("new", Boolean.toString(true));
        intent.putExtra("email", mUserEmail);
        // E-mail and password travel in the extras so the sign-in screen can fill in its fields.
        intent.putExtra("password", mPassword);
        startActivity(intent);
        // Finishing removes this screen, so Back from the sign-in screen does not return here.
        finish();
    }

    private boolean isEmailValid(String email) {
        boolean isGoodEmail = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if (!isGoodEmail) {
            mEditTextEmailInput.setError(String.format(getString(R.string.error_invalid_email_not_valid), email));
        }
        return isGoodEmail;
    }

    private boolean isUserNameValid(String userName) {
        // Only the exact empty string is rejected; the name is not trimmed, so " " passes.
        if (userName.equals("")) {
            mEditTextUsernameInput.setError(getString(R.string.error_cannot_be_empty));
            return false;
        }
        return true;
    }

    /**
     * Firebase e-mail/password accounts need at least 6 characters.
     */
    private boolean isPasswordValid(String password) {
        // Length counts every character, spaces included: "abcde" (5) fails, "abcdef" (6) passes.
        if (password.length() < 6) {
            mEditTextPasswordInput.setError(getString(R.string.error_invalid_password_not_valid));
            return false;
        }
        return true;
    }

    private void showErrorToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
