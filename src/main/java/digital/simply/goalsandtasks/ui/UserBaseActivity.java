package digital.simply.goalsandtasks.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseUser;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.utils.Utils;

/**
 * Represents the base Activity for all user-related activities
 */
public abstract class UserBaseActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "UserBaseActivity";
    public static final String USER_ID = "userID";
    protected GoogleApiClient mGoogleApiClient;
    protected String mEncodedEmail;
    protected String mUserID;
    protected String mProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize GoogleApiClient
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connection to this activity's lifecycle, and failures
        // are reported to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mUserID = sp.getString("USER_ID",null);
        mProvider = sp.getString("PROVIDER",null);

        Utils.colorStatusBarDarker(R.color.black, this);
        ((GoalsAndTasksApp) getApplication()).setCurrentActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no inflation shows an empty options menu, which subclasses may
        // extend.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null user still records the email and established flag, but skips the conflict check and
     * afterLogin.
     */
    protected void onAuthenticated(FirebaseUser user, String encodedEmail) {
        Log.i(TAG,"called onAuthenticated");

        setEmail(encodedEmail);

        if (user != null) {

            mUserID = user.getUid();
            // Signed-in users are matched by encoded email, while anonymous users are matched by
            // uid.
            checkForUserConflictInLocalDB(encodedEmail, false);
            ((GoalsAndTasksApp) getApplication()).afterLogin();
        }
        // Saved after the conflict check, whose clear of the preferences would drop it.
        LoadingActivity.saveEstablishedUser(getApplicationContext());
    }

    protected void goToApp() {
        // Open the loading screen
        Intent intent = new Intent(this, LoadingActivity.class);
        intent.putExtra(USER_ID, mUserID);
        startActivity(intent);
        finish();
    }

    public static String encodeEmail(String userEmail) {
        if(userEmail != null) {
            return userEmail.replace(".", ",");
        }
        else return "";
    }

    /**
     * Any "," is turned back into ".", so an address that already contained commas does not come
     * back unchanged.
     */
    public static String reverseEncodeEmail(String userEmail) {
        if(userEmail != null) {
            return userEmail.replace(",", ".");
        }
        else return "";
    }


    public static String getProvider() {
        String provider = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences((GoalsAndTasksApp) GoalsAndTasksApp.getContext());
        provider = sp.getString("PROVIDER", null);
        return provider;
    }

    public void setProvider(String provider) {
        mProvider = provider;
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences((GoalsAndTasksApp) GoalsAndTasksApp.getContext()).edit();
        sp.putString("PROVIDER", provider);
        sp.apply();
    }

    public void setEmail(String unencodedEmail) {
        // encode user email replacing "." with "," to be able to use it
        // as a Firebase db key
        mEncodedEmail = encodeEmail(unencodedEmail);
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences((GoalsAndTasksApp) GoalsAndTasksApp.getContext()).edit();
        sp.putString("ENCODED_EMAIL", mEncodedEmail);
        sp.putString("EMAIL", unencodedEmail);
        sp.apply();
    }

    /**
     * Called on login before the app data have been loaded. Checks whether another user
     * has used the app on this device since the currently authenticated user last logged in.
     * If so, the local database and shared preferences are flushed. The new user is recorded
     * as the current user and, unless they are a new user, their cloud data are downloaded.
     * If the same user logged in before, the local app data are set up directly.
     */
    protected void checkForUserConflictInLocalDB(String newUser, Boolean isNewUser) {
        Log.i(TAG,"called checkForUserConflictInLocalDB");
        // The stored last user is compared with newUser as a string, so the same key type must be
        // used on every call.
        String lastUser = ((GoalsAndTasksApp) getApplication()).getAppData().recoverCurrentUser();

        // first time login to the app on this device. Just download their data
        if (lastUser == null) {
            Log.i(TAG,"checkForUserConflictInLocalDB: clean, no previous user");
            ((GoalsAndTasksApp) getApplication()).getAppData().saveCurrentUser(newUser);

            // Download existing data
            if(!isNewUser){
                Log.i(TAG,"checkForUserConflictInLocalDB: not new user");
                Log.d(TAG, "start download of existing user data");

                CloudSyncManager.downloadAppDataFromFirebase(mUserID, newUser, mProvider);

                Log.d(TAG, "start download of existing user Profile data");

                CloudSyncManager.downloadProfileDataFromFirebaseAndWriteToSharedPrefs(mUserID);
            }
        }
        // The current user has used the app on this device before: No data to sync
        else if (lastUser.equals(newUser)) {
            Log.i(TAG,"checkForUserConflictInLocalDB: current user same as last");
            // populate the tasks / goals / etc so they are always ready
            ((GoalsAndTasksApp) getApplication()).setupAppDataReferences();
        }
        // A different user was logged in last on this device: flush the local data
        else {
            Log.i(TAG,"checkForUserConflictInLocalDB: Last user was " + lastUser + ", new user is " + newUser);
            ((GoalsAndTasksApp) getApplication()).getAppData().flushUserDataFromLocalDatabase();

            // commit, not apply, makes sure the preferences are cleared before the new user is
            // saved and the downloads start.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().commit();
            Log.w(TAG,"checkForUserConflictInLocalDB: Cleared all shared prefs!");
            // Record the new user as the current user
            ((GoalsAndTasksApp) getApplication()).getAppData().saveCurrentUser(newUser);

            // Download existing data
            if(!isNewUser) {
                CloudSyncManager.downloadAppDataFromFirebase(mUserID, newUser, mProvider);
                CloudSyncManager.downloadProfileDataFromFirebaseAndWriteToSharedPrefs(mUserID);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
