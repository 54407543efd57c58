package digital.simply.goalsandtasks.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.model.UserNotification;
import digital.simply.goalsandtasks.services.DataUploadService;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * Represents User Account creation screen that facilitates Anonymous Authentication with Firebase backend
 */
public class UserAnonAccountActivity extends UserBaseActivity {
    static final String TAG = "UserAnonAccountActivity";
    protected String mUserID;
    protected String mEncodedEmail;
    private FirebaseAuth mAuth;

    private ProgressDialog mAuthProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuth = FirebaseAuth.getInstance();
        ((GoalsAndTasksApp) getApplication()).initSettings();

        setContentView(R.layout.activity_user_anon_account);

        mAuthProgressDialog = new ProgressDialog(this);
        mAuthProgressDialog.setTitle(getResources().getString(R.string.progress_dialog_loading));
        mAuthProgressDialog.setMessage(getResources().getString(R.string.progress_dialog_creating_user_anon));
        // The dialog is not cancellable, so it stays up until sign-in either succeeds or fails.
        mAuthProgressDialog.setCancelable(false);
        RelativeLayout login_root = (RelativeLayout) findViewById(R.id.root);
        login_root.setBackground(Theme.getBrandBackground());

        ((GoalsAndTasksApp) getApplication()).setCurrentActivity(this);
    }

    public void accountClickHandler(View view) {
        Intent user_account_intent = new Intent(this, UserCreateAccountActivity.class);
        startActivity(user_account_intent);
    }

    public void goClickHandler(View view) {

        mAuthProgressDialog.show();

        createAnonAccount();
    }


    private void createAnonAccount() {
        mAuth.signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInAnonymously:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            onSuccess(user);
                        }
                        else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInAnonymously:failure", task.getException());
                            mAuthProgressDialog.dismiss();
                            Toast.makeText(UserAnonAccountActivity.this, R.string.authentication_failed,
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    public void onSuccess(FirebaseUser user) {

        // From here on the user is known to be signed in, so mAuth's current user has been passed
        // in as user.
        mAuthProgressDialog.dismiss();

        mUserID = user.getUid();
        mProvider = "anon";

        Log.i(TAG,"Anon Auth Success. UID: " + mUserID);


        // True is passed here because of 'isNewUser'. This is because an anonymous user is by
        // definition a new user.
        checkForUserConflictInLocalDB(mUserID, true);
        // Saved after the conflict check, whose clear of the preferences would drop it.
        LoadingActivity.saveEstablishedUser(this);
        createUserInFirebase(mUserID);

        // Save Auth data to 'Preferences' SharedPreferences using SharedPreferences Editor
        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(UserAnonAccountActivity.this).edit();
        // For anonymous accounts the Firebase uid serves as both the user id and the user key.
        spe.putString("USER_ID",mUserID);
        spe.putString("USER_KEY",mUserID);
        spe.putString("PROVIDER","anon");
        // These preferences are written after the conflict check, because on a user switch that
        // check clears all shared preferences.
        spe.apply();

        User.isUserAnon(this);

        // Set up the new user's data in the Firebase cloud
        CloudSyncManager.setUpNewUserData(mUserID, "", mProvider);

        // Add any other data to Firebase that was not yet uploaded
        DataUploadService.startDataUploadNeeded(mUserID, (GoalsAndTasksApp) getApplication());

        // Schedule the reminder notification to open the app
        UserNotification.remindUserToOpenApp(this);

        ((GoalsAndTasksApp) getApplication()).afterLogin();

        // Analytics reporting
        Analytics.logEventNewAnonAccount(user);
        Analytics.logEventMilestoneJoin();

        // Open the loading screen
        Intent intent = new Intent(this, LoadingActivity.class);
        intent.putExtra(USER_ID, mUserID);
        startActivity(intent);
        // finish removes this screen from the back stack, so pressing back from loading does not
        // return to sign-in.
        finish();
    }

    private void createUserInFirebase(String newUserID) {
        String userName = "";
        String userEmail = "";

        // The anonymous profile is stored with an empty name and email under users/<uid>/profile.
        User newUser = new User(newUserID, userName, userEmail, "anon", getApplicationContext());

        FirebaseDatabase.getInstance().getReferenceFromUrl("https://backend.example//users")
                .child(newUserID).child("profile").setValue(newUser);
    }
}
