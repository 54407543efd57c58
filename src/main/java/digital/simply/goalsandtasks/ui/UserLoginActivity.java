/*
 * Signs a user in, either with email and password through Firebase Authentication or with a Google
 * account whose OAuth token is fetched on a background thread. onCreate first reads the cached
 * Firebase user and, if there is one, opens the loading screen. It then binds the views, prefills
 * fields from preferences or from the create-account intent, and wires the keyboard action to the
 * password sign-in. The password path validates both fields, shows one shared progress dialog and
 * passes the Firebase result to onAuthenticated and goToApp. The Google path runs through
 * onActivityResult, handleSignInResult and getGoogleOAuthTokenAndLogin, where
 * mGoogleIntentInProgress tells a permission-recovery reply apart from a first sign-in reply.
 */
package digital.simply.goalsandtasks.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;

import java.io.IOException;

/**
 * @desc Represents Sign in screen and functionality of the app
 */
public class UserLoginActivity extends UserBaseActivity
{

    // ================ Constants ===========================
    private static final String TAG = UserLoginActivity.class.getSimpleName();
    /**
     * Request code shared by the Google sign-in intent and the permission-recovery intent;
     * onActivityResult uses mGoogleIntentInProgress to tell their replies apart.
     */
    public static final int RC_GOOGLE_LOGIN = 1;
    public static final String GOOGLE_PROVIDER = "google";
    /**
     * Modal, non-cancelable dialog built in initializeScreen; shown before a password sign-in and
     * dismissed on the completion and failure branches of both sign-in paths.
     */
    private ProgressDialog mAuthProgressDialog;
    private TextView mTextViewAccntConf;
    /**
     * Firebase handle fetched in onCreate; currentUser is read from it once there and is the only
     * thing checkAlreadyLoggedIn looks at.
     */
    FirebaseAuth authData;
    FirebaseUser currentUser;
    /**
     * Account from a successful Google sign-in result; the background token request reads its
     * email, so it must be set before getGoogleOAuthTokenAndLogin runs.
     */
    GoogleSignInAccount mGoogleAccount;


    // ================ UI Views ===========================
    private TextInputEditText mEditTextEmailInput;
    private TextInputEditText mEditTextPasswordInput;

    /**
     * Used for Google Signln to prevent dialog box from popping up multiple times
     */
    private boolean mGoogleIntentInProgress;


    /**
     * Called when activity starts
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        // The current user must be read before checkAlreadyLoggedIn, which only tests this cached
        // value.
        authData = FirebaseAuth.getInstance();
        currentUser = authData.getCurrentUser();
        // Starting the loading screen does not end onCreate, so the layout and listeners below are
        // still set up.
        checkAlreadyLoggedIn();


        /* Set the main layout, reference UI views, and set event listeners */
        setContentView(R.layout.activity_user_login);
        initializeScreen();
        // Runs after initializeScreen because it writes into the views found there; an email from
        // the intent overwrites any email prefilled from preferences.
        unpackCreateAccountIntent();

        mEditTextPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the keyboard's Done action or a hardware Enter key-down starts the
                // password sign-in; returning true marks the event as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signInPassword();
                    return true;
                } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    signInPassword();
                    return true;
                }
                // Other actions, and the Enter key-up, fall through to default handling.
                return false;
            }
        });
        ((GoalsAndTasksApp) getApplication()).setCurrentActivity(this);
    }

    /**
     * Animate the exit transition
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
    }

    /**
     * Skips the login screen if a user is already signed in
     */
    private void checkAlreadyLoggedIn()
    {
        Log.e(TAG, "Checking if user is already logged in");
        // When currentUser is null nothing happens here and the login form stays on screen.
        if(currentUser != null) {
            // user is already logged in.
            Log.i(TAG, "Authenticated user, moving to MainActivity");
            ((GoalsAndTasksApp)getApplication()).setupAppDataReferences();
            // App-wide data references are prepared before the loading screen is started.
            Intent intent = new Intent(UserLoginActivity.this, LoadingActivity.class);
            startActivity(intent);

        }
    }

    /**
     * Prefill email and password fields if entering after account created
     */
    private void unpackCreateAccountIntent() {
        Intent intent = getIntent();
        // Prefill happens only when the extra named new is the string true. For example, new=true
        // with email and password extras fills both fields and shows mTextViewAccntConf, while a
        // missing extra leaves the fields untouched.
        if (intent.getStringExtra("new")!= null && intent.getStringExtra("new").equals(Boolean.toString(true))){
            String email = intent.getStringExtra("email");
            String password =intent.getStringExtra("password");
            mEditTextEmailInput.setText(email);
            mEditTextPasswordInput.setText(password);
            mTextViewAccntConf.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onResume and onPause only defer to the base class.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * @desc sets on click listener for login button, passes it to signInPassword
     * @param view
     */
    public void onSignInPressed(View view)
    {
        signInPassword();
    }

    /**
     * @desc handles what to do on get started button pressed when not logged in
     * @param view
     */
    public void onGetStartedPressed (View view)
    {
        Intent intent = new Intent(UserLoginActivity.this, OnboardingWelcomeActivity.class);
        startActivity(intent);
    }

    /**
     * @desc launches help page
     * @param view
     */
    public void onHelpPressed(View view)
    {

        Intent intent = new Intent(UserLoginActivity.this, UserHelpActivity.class);
        startActivity(intent);

    }

    /**
     * Links layout elements to Java UI elements
     */
    public void initializeScreen()
    {
        mEditTextEmailInput = (TextInputEditText) findViewById(R.id.edit_text_email);
        // Called right after the email field is found, because it writes into that field.
        prePopulateEmail();

        mEditTextPasswordInput = (TextInputEditText) findViewById(R.id.edit_text_password);
        mTextViewAccntConf = (TextView) findViewById(R.id.textViewAccntConf);

        LinearLayout signInActivity = (LinearLayout) findViewById(R.id.linear_layout_login_activity);
        // Background comes from the shared Theme brand drawable, the same one the welcome screen
        // uses.
        signInActivity.setBackground(Theme.getBrandBackground());

        mAuthProgressDialog = new ProgressDialog(this);
        mAuthProgressDialog.setTitle(getString(R.string.progress_dialog_loading));
        mAuthProgressDialog.setMessage(getString(R.string.progress_dialog_authenticating_with_firebase));
        // Not cancelable, so the user cannot dismiss it while a request is pending; the sign-in
        // callbacks must dismiss it.
        mAuthProgressDialog.setCancelable(false);
    }

    /**
     * @desc Checks for email in shared pref and if found prefills it
     */
    private void prePopulateEmail() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The EMAIL key defaults to null, which leaves the field as laid out.
        String email = sp.getString("EMAIL", null);
        if (email != null) {
            mEditTextEmailInput.setText(email);
        }
    }

    /**
     * @desc login on app using email and password
     */
    public void signInPassword() {
        String email = mEditTextEmailInput.getText().toString();
        String password = mEditTextPasswordInput.getText().toString();

        // The provider is recorded as password before validation, so it is set even when a field
        // is empty and sign-in stops.
        setProvider("password");
        // An empty email stops here with an inline error and no dialog; the password is checked
        // only once the email is filled.
        if (email.equals("") || email == null) {
            mEditTextEmailInput.setError(getString(R.string.error_cannot_be_empty));
            return;
        }
        else if (password.equals("") || password == null) {
            mEditTextPasswordInput.setError(getString(R.string.error_cannot_be_empty));
            return;
        }
        else {
            // The dialog is shown before the asynchronous call so it covers the whole request;
            // both result branches dismiss it.
            mAuthProgressDialog.show();
            signInWithEmailAndPassword(email, password);
        }
    }

    private void signInWithEmailAndPassword(String email, String password) {
        // The listener is registered against this activity, so Play Services drops it when the
        // activity stops instead of calling back into it.
        authData.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithEmail:success");
                            FirebaseUser user = authData.getCurrentUser();
                            mAuthProgressDialog.dismiss();
                            onAuthenticated(user, mEditTextEmailInput.getText().toString().toLowerCase());
                            goToApp();
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithEmail:failure", task.getException());
                            mAuthProgressDialog.dismiss();
                            // Failure details go only to the log; the user sees a generic short
                            // toast.
                            Toast.makeText(UserLoginActivity.this, R.string.authentication_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }




    /**
     * @desc If there is an error while logging in, show the error message
     * @param errorMessage
     */
    private void showErrorToast(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The dialog is dismissed first so the screen is usable again, then the connection
        // result's text is shown.
        mAuthProgressDialog.dismiss();
        /* Show error from login attempt */
        String errorMessage = connectionResult.toString();
        showErrorToast(errorMessage);
    }


    /*
     * Handles the result of the Google sign in intent
     **/
    @SuppressWarnings("ResourceType")
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        if (requestCode == RC_GOOGLE_LOGIN) {
            // A set flag means the reply comes from the recovery screen started in the token task,
            // not from the sign-in intent. On RESULT_OK the token fetch is retried; otherwise the
            // attempt ends.
            if (mGoogleIntentInProgress) {
                // Reply from the permission recovery screen started by the token task
                mGoogleIntentInProgress = false;
                if (responseCode == RESULT_OK) {
                    getGoogleOAuthTokenAndLogin();
                } else {
                    mAuthProgressDialog.dismiss();
                }
                return;
            }
            // A null result means nothing could be parsed from the intent, so the dialog is
            // dismissed and nothing else happens.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            if (result == null) {
                mAuthProgressDialog.dismiss();
                return;
            }
            handleSignInResult(result);
        }
    }
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "result:" + result.toString());
        Log.d(TAG, "result.status:" + result.getStatus());
        Log.d(TAG, "result.status:" + result.getStatus().getStatusMessage());
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        // Only a successful result stores the account and moves on to the token fetch; a cancelled
        // status gets its own message, and any other failure shows the status text.
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            mGoogleAccount  = result.getSignInAccount();

            getGoogleOAuthTokenAndLogin();
        } else {
            if (result.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                showErrorToast("The sign in was cancelled. Make sure you're connected to the internet and try again.");
            } else {
                showErrorToast("Error handling the sign in: " + result.getStatus().getStatusMessage());
            }
            mAuthProgressDialog.dismiss();
        }
    }
    /* A background thread to get the Oauth2 token to access GoogleApi */
    private void getGoogleOAuthTokenAndLogin() {
        /* Get OAuth token in Background */
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            String errorMessage = null;

            @Override
            protected String doInBackground(Void... params) {
                String token = null;

                try {
                    // The scope is the formatted profile scope with email appended after a space.
                    String scope = String.format(getString(R.string.oauth2_format), new Scope(Scopes.PROFILE)) + " email";
                    // getToken blocks on the network, which is why it runs in doInBackground; it
                    // reads mGoogleAccount, which handleSignInResult set.
                    token = GoogleAuthUtil.getToken(UserLoginActivity.this, mGoogleAccount.getEmail(), scope);
                } catch (IOException transientEx) {
                    /* Network or server error */
                    Log.e(TAG, getString(R.string.google_error_auth_with_google) + transientEx);
                    errorMessage = getString(R.string.google_error_network_error) + transientEx.getMessage();
                } catch (UserRecoverableAuthException e) {
                    // A recoverable error leaves errorMessage null, so onPostExecute shows no
                    // toast. Instead the recovery intent is launched once, guarded by
                    // mGoogleIntentInProgress, and its reply comes back to onActivityResult.
                    Log.w(TAG, getString(R.string.google_error_recoverable_oauth_error) + e.toString());

                    /* We probably need to ask for permissions, so start the intent if there is none pending */
                    if (!mGoogleIntentInProgress) {
                        mGoogleIntentInProgress = true;
                        Intent recover = e.getIntent();
                        startActivityForResult(recover, RC_GOOGLE_LOGIN);
                    }
                } catch (GoogleAuthException authEx) {
                    /* Unrecoverable authentication error */
                    Log.e(TAG, " " + authEx.getMessage(), authEx);
                    // Network and unrecoverable errors fill errorMessage and leave the returned
                    // token null.
                    errorMessage = getString(R.string.google_error_auth_with_google) + authEx.getMessage();
                }
                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                // The dialog is dismissed on every outcome; a toast appears only when no token
                // came back and an error message was recorded.
                mAuthProgressDialog.dismiss();
                if (token == null && errorMessage != null) {
                    showErrorToast(errorMessage);
                }
            }
        };
        task.execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items are added.
        return true;
    }
}
