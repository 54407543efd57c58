/*
 * Holds process-wide state for the app and runs its startup in two stages. onCreate sets the
 * static context and prefs, starts Crashlytics, analytics and the local AppData database, and
 * tracks the resumed activity. It then posts delayedOnCreateActions four seconds later to create
 * the sync manager, billing connection and notification channels and, on a normal launch with a
 * stored user key, to run the user checks and cloud listeners. Goal, task and status caches are
 * filled lazily from AppData and the default preferences, with in-code fallbacks when a stored id
 * finds nothing. An auth listener added after login sends a signed-out user to login or silently
 * creates an anonymous account.
 */
package digital.simply.goalsandtasks.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.AppData;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.IncomingAlert;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.StatusGT;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.services.DataUploadService;
import digital.simply.goalsandtasks.ui.components.TaskScheduleDialog;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.UserStatsStreak;
import digital.simply.goalsandtasks.utils.Utils;
import digital.simply.goalsandtasks.utils.billing.BillingManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static accessors reach this object through the instance field set in the constructor, so helpers
 * like getAppData and getCloudSyncManager work from code that holds no Context.
 */
public class GoalsAndTasksApp extends Application {

    final static String TAG = "GoalsAndTasksApp";

    /**
     * Set by the constructor, so it points at the system-created Application once the process
     * starts.
     */
    private static GoalsAndTasksApp instance;
    /**
     * Both are static and stay null until onCreate runs; static methods such as getWeekStart,
     * setDataUploadNeededFlag and initDefaultStatus read prefs and depend on that order.
     */
    public static Context context;
    public static SharedPreferences prefs;
    private AppData appdata;
    /**
     * Updated on every onActivityResumed and by setCurrentActivity, and never cleared by the
     * lifecycle callbacks below, so it can still refer to an activity that has since paused or
     * stopped.
     */
    private Activity currentActivity;

    // these are used for storing/recovering when app goes out of memory
    private Goal currentGoal;
    /**
     * Saved by id in saveCurrentTaskAndGoal and rebuilt lazily by getCurrentTask through
     * recoverCurrentTask.
     */
    private Task currentTask;

    // stores user's default or selected goal, or the first if no selection is made
    private Goal defaultGoal;
    /**
     * getGoalsList re-queries AppData whenever this is empty, so with no goals in the database
     * every call runs a fresh query.
     */
    private List<Goal> goalsList = new ArrayList<>();

    /**
     * Static so the static getStatusWithID can search it; initStatusList replaces the whole list
     * rather than adding to it.
     */
    private static ArrayList<StatusGT> statusList = new ArrayList<>();
    private StatusGT defaultStatus;

    /**
     * The setters below ignore null, so these flags always hold true or false.
     */
    private static Boolean currentTaskOutOfDate = false;
    private static Boolean currentSubSectionOutOfDate = false;
    private static Boolean wholePlannerOutOfDate = false;

    public static int VIEWPAGER_COUNT_FORWARD = 10000;
    public static int VIEWPAGER_COUNT_BACKWARD = 5000;

    public static String twitterURL = "https://social.example/sampleapp";

    /**
     * Only read and written through the getters and setters below; nothing in this class sets them
     * on its own.
     */
    private Boolean inMiddleOfInitalDataDownload = false;
    private Boolean inMiddleOfUserKeyLookUp = false;

    private int userSortSelectionHolder = 0;
    /**
     * Plain holders that keep a sort choice and a filter map in the Application so they outlive a
     * single activity.
     */
    private HashMap<String, List<List<String>>> listDataChildFilterHolder;

    public int currentSchedPage;
    public String currentSchedGranularity;

    /**
     * Public fields that other screens read and write directly; nothing in this class uses them.
     */
    public Boolean showDone = true;

    /**
     * Read once, when delayedOnCreateActions runs four seconds after onCreate, so it must already
     * be true by then for the user startup steps to run.
     */
    public boolean normalLaunch = false;


    TaskScheduleDialog scheduleDialog;

    /**
     * Public for other code to fill in; this class never assigns them.
     */
    public BillingClient billingClient;
    public Map<String, ProductDetails> skuList;

    /**
     * Created lazily by initFirebaseConnection, so at most one manager exists while this field
     * stays set.
     */
    public CloudSyncManager cloudSyncManager;

    /**
     * Holds the listener made by the most recent addAuthListener call; each call replaces this
     * reference with a new listener.
     */
    FirebaseAuth.AuthStateListener mAuthListener;

    /**
     * Stays zero until delayedOnCreateActions stores the value returned by
     * appdata.incrementOpenCount.
     */
    public int openCount;

    /**
     * Assigned in initCrashlytics during onCreate; delayedOnCreateActions and logUserToCrashlytics
     * use it without a null check and rely on that order.
     */
    FirebaseCrashlytics crashlytics;


    /**
     * These ids are the handles the system keeps for each channel, so any code posting a
     * notification must use the same strings.
     */
    public static String NOTIFICATION_CHANNEL_ID_GENERAL_ALERTS = "general_alerts";
    public static String NOTIFICATION_CHANNEL_ID_DEFAULT_REMINDERS = "default_task_reminders";
    public static String NOTIFICATION_CHANNEL_ID_SERVICES  = "background_services";

    /**
     * Setting instance here means getApplication returns this system-created object instead of
     * constructing a new one.
     */
    public GoalsAndTasksApp() {
        Log.i(TAG, "-----------------------------------------------");
        Log.d(TAG, "-----------------------------------------------");
        Log.e(TAG, "-----------------------------------------------");
        Log.e(TAG, "App Constructor Called -- New Session ");
        Log.e(TAG, "-----------------------------------------------");
        Log.d(TAG, "-----------------------------------------------");
        Log.i(TAG, "-----------------------------------------------");

        instance = this;

    }

    @Override
    public void onCreate() {
        String msg = "App onCreate Called";
        Log.i(TAG, msg);
        // context and prefs must be set before initCrashlytics, because logUserToCrashlytics
        // passes context to the User lookups.
        super.onCreate();
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);


        // Runs before the delayed block so the crashlytics field is set when
        // delayedOnCreateActions writes its custom keys.
        initCrashlytics();

        Analytics.init(this);

        Utils.getIID(this);

        // The database must exist before the delayed block calls appdata.incrementOpenCount four
        // seconds later.
        initLocalDatabase();

        // Only onActivityResumed does anything, so currentActivity tracks whichever activity most
        // recently came to the foreground.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                currentActivity = activity;

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });


        // Heavier startup work is deferred so onCreate returns quickly; everything in
        // delayedOnCreateActions runs later on this same thread.
        delayedOnCreate();

        Log.i(TAG, "end onCreate");



    }
    /**
     * Posts to the calling thread's Looper, which from onCreate is the main thread, so
     * delayedOnCreateActions runs on the main thread despite the thread wording in the logs; it
     * must be called on a thread that has a Looper.
     */
    public void delayedOnCreate() {
        final String methodOriginalName = "delayedOnCreate";
        Log.v(TAG, "called "+methodOriginalName+" (this is outside the thread)");


           new Handler(Looper.myLooper()).postDelayed(
                   new Runnable() {
                       @Override
                       public void run() {
                           delayedOnCreateActions();
                       }
                   },
                   4 * 1000);



    }

    /**
     * Runs the deferred startup steps in order: sync manager, first-run and open-count analytics,
     * billing connection, notification channels and, only when normalLaunch is true and a user key
     * exists, the per-user checks and cloud listeners.
     */
    private void delayedOnCreateActions() {
        final String methodOriginalName = "delayedOnCreate";

        Log.v(TAG, "start thread "+methodOriginalName+" (this is inside the thread)");

        // The key is true while these steps run and reset to false at the end, so a crash report
        // shows whether it happened inside them; if a step throws, the key stays true.
        crashlytics.setCustomKey("InsideDelayedOnCreateThread", true);

        initFirebaseConnection();


        // A missing FIRST_RUN entry counts as false.
        boolean wasFirstRun = prefs.getBoolean(Analytics.FIRST_RUN, false);

        Analytics.setUserPropertyFirstTimeLaunch(wasFirstRun);

        // The returned count is reused below for the open event and for DataUploadService's
        // decision.
        openCount = appdata.incrementOpenCount();

        Analytics.logEventAppOpen(openCount);

        // this connects to Google Play Billing
        BillingManager.connectToPlay(this);


        // Runs on every delayed startup; creating a channel whose id already exists does not
        // change the importance the user or system already has for it.
        createNotificationChannels();

        if (normalLaunch) {

            // On a normal launch this overrides the first-launch property set a few lines above
            // from wasFirstRun.
            Analytics.setUserPropertyFirstTimeLaunch(false);

            String userKey = User.getCurrentUserKey(context);


            // A null or empty key skips every user step below and only logs an error.
            if (userKey != null && !userKey.equals("")) {

                Log.i(TAG, "Starting up with userKey: "+userKey);

                Utils.checkMultiDevice(userKey);

                User.isUserPremiumPurchaseCheck(this);

                UserStatsStreak.processAppOpenForStats(this);
                UserStatsStreak.validateAndRecoverStreak();


                // getCloudSyncManager returns the manager already created by
                // initFirebaseConnection above, so this does not build a second one.
                cloudSyncManager = GoalsAndTasksApp.getCloudSyncManager();

                // The listeners are tied to this user key and given prefs to work with.
                cloudSyncManager.addFirebaseEventListeners(userKey, prefs);




                IncomingAlert.checkForActiveAlerts(userKey);

                checkForGooglePlayServices();


                Theme.promptToUpgrade(this);


                // Receives the open count from this launch along with the shared cloudSyncManager.
                DataUploadService.checkForDataUploadNeeded(userKey, openCount, this, cloudSyncManager);
            }
            else {
                Log.e(TAG, "The userkey has been lost!");
            }

        }

        crashlytics.setCustomKey("InsideDelayedOnCreateThread", false);

        Log.i(TAG, "end thread "+methodOriginalName);

    }

    /**
     * Safe to call more than once; only the first call creates the AppData instance.
     */
    public void initLocalDatabase() {
        if (appdata == null) {
            appdata = new AppData(this);
            Log.i(TAG, "AppData initiated in App with database version " + Integer.toString(9));
        }
    }

    private void checkSettings() {
    }

    /**
     * Creates the manager only when none exists, so repeated calls keep the same one.
     */
    private void initFirebaseConnection() {
            if (cloudSyncManager == null) {
                cloudSyncManager = new CloudSyncManager();
            }
        }

    /**
     * Must run before anything touches the crashlytics field; it also records the current user's
     * identity straight away.
     */
    private void initCrashlytics() {
        crashlytics = FirebaseCrashlytics.getInstance();
        logUserToCrashlytics();
    }

    /**
     * Called once a user is signed in: refreshes the Crashlytics identity from the newly stored
     * user values, then registers the auth state listener, so each call adds one more listener to
     * FirebaseAuth.
     */
    public void afterLogin() {
        Log.i(TAG, "called after login");

        PreferenceManager.getDefaultSharedPreferences(this).getString("accountStatus", null);
        logUserToCrashlytics();

        Log.e(TAG, "REDIRECT_DEBUG delayedOnCreateActions about to call addAuthListener");
        addAuthListener();
        Log.e(TAG, "REDIRECT_DEBUG delayedOnCreateActions END");

    }

    /**
     * Goals come first because initDefaultGoal can fall back to the first entry of the freshly
     * refreshed goalsList; statuses are loaded last.
     */
    public void setupAppDataReferences() {
        setupGoalAppDataReferences();

        setupTaskAppDataReferences();

        setupStatusAppDataReferences();
    }

    /**
     * refreshGoalsList runs before initDefaultGoal so the fallback default is taken from current
     * data, and MainActivity is notified only after both are updated.
     */
    public void setupGoalAppDataReferences() {
        Log.d(TAG, "!!! setting up data");

        refreshGoalsList();

        defaultGoal = initDefaultGoal();

        refreshMainActivity();

    }



    /**
     * Task data is not cached here, so this only asks the visible MainActivity to redraw.
     */
    public void setupTaskAppDataReferences() {


        refreshMainActivity();
    }

    /**
     * The list is rebuilt first, then the default status is read separately from AppData.
     */
    public void setupStatusAppDataReferences() {
        statusList = initStatusList();
        defaultStatus = initDefaultStatus();

    }

    /**
     * Does nothing unless the tracked foreground activity is a MainActivity.
     */
    private void refreshMainActivity() {
        if (currentActivity instanceof MainActivity) {
            ((MainActivity) currentActivity).dataHasChanged();
        }
    }

    /**
     * USER_ID from preferences takes priority, and the User lookup is used only when that
     * preference is missing; the same id goes into both setUserId and the UserID key.
     */
    private void logUserToCrashlytics() {
        String userID = PreferenceManager.getDefaultSharedPreferences(this).getString("USER_ID", User.getCurrentUserIDIfExists(context));
        crashlytics.setUserId(userID);
        crashlytics.setCustomKey("UserKey", User.getCurrentUserKeyIfExists(context));
        crashlytics.setCustomKey("UserID", userID);
        crashlytics.setCustomKey("UserEmail", User.getCurrentUserEmail(context));
    }


    public static Context getContext() {
        return context;
    }

    /**
     * Returns the system-created instance once the constructor has run; if none exists yet, it
     * builds one that has no onCreate state such as appdata.
     */
    public static GoalsAndTasksApp getApplication() {
        if (instance == null) {
            instance = new GoalsAndTasksApp();
        }
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * currActivity must not be null, because the log line calls getClass on it.
     */
    public void setCurrentActivity(Activity currActivity) {
        currentActivity = currActivity;
        Log.i(TAG, "Current activity now set to: " + currentActivity.getClass().getSimpleName());
    }


    /**
     * Returns null until initLocalDatabase has run in onCreate.
     */
    public static AppData getAppData() {
        return GoalsAndTasksApp.getApplication().appdata;
    }

    /**
     * Creates the manager on first use, so callers always get the same instance while it stays
     * set.
     */
    public static CloudSyncManager getCloudSyncManager() {
        if (GoalsAndTasksApp.getApplication().cloudSyncManager == null) {
            GoalsAndTasksApp.getApplication().initFirebaseConnection();
        }
        return GoalsAndTasksApp.getApplication().cloudSyncManager;
    }

    /**
     * Only ids are written; a null goal or task is skipped, so the previously saved id for it
     * remains in storage.
     */
    public void saveCurrentTaskAndGoal() {
        if (currentGoal != null) {
            appdata.saveCurrentGoal(currentGoal.getId());
        }
        if (currentTask != null) {
            appdata.saveCurrentTask(currentTask.getId());
        }
    }

    /**
     * The task is recovered before the goal; recoverCurrentGoal can fall back to initDefaultGoal,
     * which may also set defaultGoal as a side effect.
     */
    public void recoverCurrentTaskAndGoal() {
        // this is based on looking at storage in sql database
        recoverCurrentTask();

        recoverCurrentGoal();

    }

    /**
     * When nothing is stored, initDefaultGoal picks the fallback, for example the first goal in
     * goalsList when no default id is set.
     */
    private void recoverCurrentGoal() {
        currentGoal = appdata.recoverCurrentGoal();
        if (currentGoal == null) {
            currentGoal = initDefaultGoal();
        }
    }

    /**
     * When AppData has no saved task, the task is built from a cursor over all tasks with
     * cursorToTask, and the cursor is closed in finally even if that conversion throws.
     */
    private void recoverCurrentTask() {
        currentTask = appdata.recoverCurrentTask();
        if (currentTask == null) {
            Cursor c = Task.getAllTasks();
            try {
                currentTask = appdata.cursorToTask(c);

            } finally {
                c.close();
            }

            Log.e(TAG, "Something has gone wrong with the Current Task");
        }
    }

    // Logs current user out and redirects to the login screen
    public void userLogout() {
        Log.i(TAG, "User initiated logout");
        String acctProv = User.getAccountProvider(this);
        Log.e(TAG, "User account type: " + acctProv);

        // Anonymous accounts are never signed out; they only see an explanatory dialog.
        // getAccountProvider must return a non-null value here.
        if (acctProv.equals("anon")) {

            cantLogoutAnonUserAlert();

        }
        else {

            // Sign-out happens before navigation, and the login activity is then started with a
            // cleared back stack.
            FirebaseAuth.getInstance().signOut();
            takeUserToLoginScreen();

        }
    }

    private void cantLogoutAnonUserAlert() {
        // An AlertDialog needs an activity context, so this relies on currentActivity being set;
        // the OK button has no action beyond closing the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(currentActivity);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.setMessage(R.string.alert_cant_logout_anon_account_msg)
                .setTitle(R.string.alert_cant_logout_anon_account_title);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * FirebaseAuth calls the listener once when it is added and again on each sign-in or sign-out,
     * so a user who is already signed out is handled straight away.
     */
    private void addAuthListener() {

        FirebaseAuth mAuth = FirebaseAuth.getInstance();

        mAuthListener = new FirebaseAuth.AuthStateListener() {

            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    Log.i(TAG, "AuthStateChanged: User is signed in with uid: " + user.getUid());
                } else {
                    Log.i(TAG, "AuthStateChanged: No user is signed in");
                    // A null user goes through the checks in takeUserToLoginScreenIfSafe rather
                    // than straight to the login screen.
                    takeUserToLoginScreenIfSafe();
                }

            }
        };

        mAuth.addAuthStateListener(mAuthListener);

    }

    public void takeUserToLoginScreen() {

        Log.i(TAG, "Navigating to login screen");
        Intent i = new Intent(GoalsAndTasksApp.this, UserLoginActivity.class);

        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the Application context, and
        // FLAG_ACTIVITY_CLEAR_TASK removes the existing back stack so Back cannot return to
        // signed-in screens.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                |Intent. FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Navigates to login screen if user is on a safe screen (not auth/onboarding flow)
     * and has an established account.
     */
    public void takeUserToLoginScreenIfSafe() {
        // A null activity matches none of the instanceof checks, so it is treated as a non-exempt
        // screen.
        Activity currentActivity = getCurrentActivity();

        // These are allowed screens where we shouldn't navigate (auth/onboarding flow)
        boolean onExemptScreen =
            currentActivity instanceof UserLoginActivity ||
            currentActivity instanceof UserCreateAccountActivity ||
            currentActivity instanceof UserAnonAccountActivity ||
            currentActivity instanceof WelcomeActivity ||
            currentActivity instanceof LoadingActivity ||
            currentActivity instanceof OnboardingBaseActivity;

        if (onExemptScreen) {
            Log.v(TAG, "takeUserToLoginScreenIfSafe: Already on auth/onboarding screen, not redirecting");
            return;
        }

        // Check if this is an established (not first-time) user
        boolean isEstablishedUser = prefs.getBoolean(LoadingActivity.ESTABLISHED_USER, false);

        if (isEstablishedUser) {
            Log.i(TAG, "Established user logged out, redirecting to login");
            takeUserToLoginScreen();
        } else {
            Log.i(TAG, "No established user, attempting silent anon creation");
            attemptSilentAnonCreation();
        }
    }

    /**
     * Attempts to silently create an anonymous Firebase account.
     * Only called when no established user exists.
     */
    private void attemptSilentAnonCreation() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        // Returns early if any user is already signed in, so an existing account is never replaced
        // by an anonymous one.
        if (firebaseAuth.getCurrentUser() != null) {
            Log.i(TAG, "attemptSilentAnonCreation: User already exists");
            return;
        }

        Log.i(TAG, "attemptSilentAnonCreation: Attempting to create anon account");

        // Sign-in is asynchronous; the listener runs later, and setup happens only if it succeeds
        // and the resulting user is anonymous.
        firebaseAuth.signInAnonymously()
            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull com.google.android.gms.tasks.Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Silent anon account creation: success");
                        // Create user profile for anon user
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        if (user != null && user.isAnonymous()) {
                            setupAnonUser(user);
                            // Kick off data upload (handles fresh users with no data to upload)
                            DataUploadService.startDataUploadNeeded(user.getUid(), GoalsAndTasksApp.this);
                        } else {
                            Log.w(TAG, "Silent anon creation completed but user is not anon, skipping setup");
                        }
                    } else {
                        Log.w(TAG, "Silent anon account creation: failure", task.getException());
                    }
                }
            });
    }

    /**
     * Sets up user profile in Firebase after silent anon account creation.
     */
    private void setupAnonUser(@NonNull FirebaseUser user) {
        // Marks the user as established first, so a later sign-out sends them to login instead of
        // creating another anonymous account.
        String userID = user.getUid();
        Log.i(TAG, "setupAnonUser: Setting up anon user " + userID);

        // Save that we now have an established user
        LoadingActivity.saveEstablishedUser(this);

        String accountType = "anon";
        // The anonymous profile is built with empty strings for the two fields between the id and
        // the account type.
        User userObj = new User(userID, "", "", accountType, this);

        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference mDatabaseReference = mFirebaseDatabase.getReferenceFromUrl("https://sample-project.example//users");
        // setValue is asynchronous, and the code carries on with the local setup without waiting
        // for it.
        mDatabaseReference.child(userID).child("profile").setValue(userObj);

        // Save user info to Preferences
        SharedPreferences.Editor editor = prefs.edit();
        // USER_ID and USER_KEY both get the Firebase uid; apply updates the in-memory preferences
        // at once, so the afterLogin call below already sees these values.
        editor.putString("USER_ID", userID);
        editor.putString("USER_KEY", userID);
        editor.putString("PROVIDER", accountType);
        editor.apply();

        // Setup for anonymous user
        User.isUserAnon(this);

        // Continue with normal afterLogin flow
        afterLogin();
    }


    /**
     * A null or empty list triggers a database query, so callers never receive null as long as
     * queryGoalsAsList returns a list.
     */
    public List<Goal> getGoalsList() {
        if (goalsList==null || goalsList.isEmpty()) {
            refreshGoalsList();
        }
        return goalsList;
    }

    /**
     * Replaces the cached list outright, so earlier references callers kept are not updated.
     */
    public List<Goal> refreshGoalsList() {
        goalsList = appdata.queryGoalsAsList();
        return goalsList;
    }


    /**
     * Lazily restores the goal from storage or the default-goal fallback on first access.
     */
    public Goal getCurrentGoal() {
        if (currentGoal==null) {
            recoverCurrentGoal();
        }
        return currentGoal;
    }

    /**
     * initDefaultGoal's return value is ignored here; it only changes defaultGoal when no
     * defaultGoalID is stored, in which case defaultGoal becomes this goal.
     */
    public void setCurrentGoal(Goal goal) {
        currentGoal = goal;
        initDefaultGoal();
    }

    public Goal getDefaultGoal() {
        if (defaultGoal==null) {
            defaultGoal = initDefaultGoal();
        }
        return defaultGoal;
    }

    /**
     * Falls back to the theme accent colour until a default goal has been resolved.
     */
    public int getGoalAccentColor() {
        if (defaultGoal==null) {
            return Theme.getAccentColor(this);
        }
        return defaultGoal.getColor();
    }

    /**
     * Only acts when no default is stored ("0"), for example right after the first goal is
     * created; an explicitly chosen default is left alone.
     */
    public void updateDefaultGoalIfApplicable(int id) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs.getString("defaultGoalID", "0").equals("0")) {
            updateDefaultGoalFromID(id);
        }

    }

    /**
     * An empty cursor only logs and leaves defaultGoal unchanged; the cursor is closed in every
     * case.
     */
    private void updateDefaultGoalFromID(int id) {
        Cursor data = appdata.getGoal(id);
        try {
            if (data.getCount() == 0) {
                Log.e(TAG, "Something has gone terribly wrong, there are no goals in the database");
            } else {
                defaultGoal = appdata.cursorToGoal(data);
                Log.d(TAG, "Default goal is now: " + defaultGoal.toString() + " given id: " + Integer.toString(id));
            }
        } finally {
            data.close();
        }

    }

    /**
     * Example: with defaultGoalID "0", no current goal and goals [A, B], defaultGoal becomes A and
     * A is returned. With "5" and no goal 5, a placeholder goal is returned and defaultGoal is
     * left to the caller. A non-integer preference throws NumberFormatException.
     */
    private Goal initDefaultGoal() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int defaultGoalID = Integer.parseInt(prefs.getString("defaultGoalID", "0"));
        Goal newDefaultGoal = null;
        if (defaultGoalID == 0) {
            // this means no default is set, so use currentGoal which would be the sort of last goal they were on.
            if (currentGoal != null) {
                defaultGoal = currentGoal;
                newDefaultGoal = defaultGoal;
            } else {
                List<Goal> gl = getGoalsList();
                if (gl.isEmpty()) {
                    //make one on the spot
                    newDefaultGoal = new Goal("", ResourcesCompat.getColor(getResources(), R.color.accent, null), 0.0, "active", 0);
                    defaultGoal = newDefaultGoal;
                    Log.e(TAG, "initDefaultGoal: Something has gone terribly wrong, there are no goals in the database");
                } else {
                    defaultGoal = gl.get(0);
                    newDefaultGoal = defaultGoal;
                }
            }
        } else {
            newDefaultGoal = getGoalFromID(defaultGoalID);
            if (newDefaultGoal == null) {
                Log.e(TAG, "Something has gone terribly wrong, there are no goals in the database");
                //make one on the spot
                newDefaultGoal = new Goal("", ResourcesCompat.getColor(getResources(), R.color.accent, null), 0.0, "active", 0);
            }
        }
        return newDefaultGoal;
    }

    public boolean isDefaultGoal(int goalID) {
        // Compares strings, so goal 3 is the default only when the preference holds exactly "3".
        return prefs.getString("defaultGoalID", "0").equals(Integer.toString(goalID));
    }

    /**
     * Returns null when no row matches, and the cursor is closed on both paths.
     */
    public Goal getGoalFromID(int id) {
        Cursor data = appdata.getGoal(id);
        try {
            if (data.getCount() < 1) {
                return null;
            } else {
                return appdata.cursorToGoal(data);
            }
        } finally {
            data.close();
        }
    }

    /**
     * Recovers from storage on first access after the field has been cleared, for example in a
     * fresh process.
     */
    public Task getCurrentTask() {
        if (currentTask==null){
            recoverCurrentTask();
        }
        return currentTask;
    }

    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
    }

    /**
     * Looks the task up through Task each time and does not change currentTask.
     */
    public Task getTaskFromID(int id) {
        Task task = Task.getTask(id);
        return task;
    }

    public static Boolean getCurrentTaskOutOfDate() {
        return currentTaskOutOfDate;
    }

    /**
     * Null is rejected and logged, so the flag keeps its previous value.
     */
    public static void setCurrentTaskOutOfDate(Boolean ctod) {
        if (ctod != null) {
            currentTaskOutOfDate = ctod;
        } else {
            Log.e(TAG, "Attempt to set value of currentTaskOutOfDate to null");
        }
    }

    public static Boolean getSubSectionOutOfDate() {
        return currentSubSectionOutOfDate;
    }

    public static void setSubSectionOutOfDate(Boolean bln) {
        if (bln != null) {
            currentSubSectionOutOfDate = bln;
        } else {
            Log.e(TAG, "Attempt to set value of currentTaskOutOfDate to null");
        }
    }

    public static Boolean getWholePlannerOutOfDate() {
        return wholePlannerOutOfDate;
    }

    public static void setWholePlannerOutOfDate(Boolean bln) {
        if (bln != null) {
            wholePlannerOutOfDate = bln;
        } else {
            Log.e(TAG, "Attempt to set value of currentTaskOutOfDate to null");
        }
    }


    public Boolean getInMiddleOfInitalDataDownload() {
        return inMiddleOfInitalDataDownload;
    }

    public void setInMiddleOfInitalDataDownload(Boolean bln) {
        inMiddleOfInitalDataDownload = bln;
    }

    public Boolean getInMiddleOfUserKeyLookUp() {
        return inMiddleOfUserKeyLookUp;
    }

    public void setInMiddleOfUserKeyLookUp(Boolean bln) {
        inMiddleOfUserKeyLookUp = bln;
    }

    /**
     * Static and uses prefs, so it only works after onCreate has run.
     */
    public static void setDataUploadNeededFlag(boolean bln) {
        Log.i(TAG, "setDataUploadNeededFlag : " + bln);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(DataUploadService.KEY_DATA_UPLOAD_NEEDED, bln);
        editor.apply();
    }

    /**
     * Defaults to true, so a device with no stored flag is treated as needing an upload.
     */
    public static boolean getDataUploadNeededFlag() {

        return prefs.getBoolean(DataUploadService.KEY_DATA_UPLOAD_NEEDED, true);
    }


    public int getUserSortSelectionHolder() {
        return userSortSelectionHolder;
    }

    public void setUserSortSelectionHolder(int userSortSelectionHolder) {
        this.userSortSelectionHolder = userSortSelectionHolder;
    }

    public HashMap<String, List<List<String>>> getListDataChildFilterHolder() {
        return listDataChildFilterHolder;
    }

    public void setListDataChildFilterHolder(HashMap<String, List<List<String>>> listDataChildFilterHolder) {
        this.listDataChildFilterHolder = listDataChildFilterHolder;
    }


    /**
     * Reloads from the database when the cache is null or empty, then returns the shared static
     * list.
     */
    public ArrayList<StatusGT> getStatusList() {
        if (statusList==null || statusList.isEmpty()) {
            statusList = initStatusList();
        }
        return statusList;
    }

    /**
     * Builds a new list from the user statuses on every call and leaves the cached statusList
     * untouched.
     */
    public ArrayList<StatusGT> getUserStatusList() {

        Cursor currentCursor = appdata.queryUserStatuses();

        return cursorToStatusList(currentCursor);

    }

    /**
     * Searches the cached list by id; on a miss, including when the list is empty, it queries a
     * newly created AppData for that single status.
     */
    public static StatusGT getStatusWithID(int id) {

        if (statusList==null) {
            Log.e(TAG, "The statusList is null!");
            initStatusList();
        }
        for (int i=0;i<statusList.size();i++) {
            if (statusList.get(i).getId()==id) {
                return statusList.get(i);
            }
        }

        Log.e(TAG, "There was a problem fetching a Status in getStatusWithID <------------------");
        return new AppData(context).queryStatusInstance(id);
    }

    /**
     * Matching is exact and case-sensitive, and the method returns null when no status has that
     * name.
     */
    public StatusGT getStatusWithName(String name) {
        if (statusList==null || statusList.isEmpty()) {
            statusList = initStatusList();
        }
        for (int i=0;i<statusList.size(); i++) {
            if (statusList.get(i).getName().equals(name)) {
                return statusList.get(i);
            }
        }

        Log.e(TAG, "There was a problem fetching a Status in getStatusWithName");
        return null;
    }

    /**
     * Assigns the static list as well as returning it, so callers that ignore the result still
     * refresh the cache.
     */
    private static ArrayList<StatusGT> initStatusList() {

        Cursor currentCursor = getApplication().appdata.queryStatuses();

        statusList = cursorToStatusList(currentCursor);
        return statusList;

    }

    /**
     * Reads _id, status_name and status_rank from each row in cursor order; an empty cursor yields
     * an empty list, and the cursor is always closed.
     */
    private static ArrayList<StatusGT> cursorToStatusList(Cursor currentCursor) {
        ArrayList<StatusGT> newStatusList = new ArrayList<>();

        try {
            currentCursor.moveToFirst();
            while (!currentCursor.isAfterLast()) {

                int id = currentCursor.getInt(currentCursor.getColumnIndexOrThrow("_id"));
                String name = currentCursor.getString(currentCursor.getColumnIndexOrThrow("status_name"));
                int defaultOrder = currentCursor.getInt(currentCursor.getColumnIndexOrThrow("status_rank"));
                StatusGT status = new StatusGT(id, name, defaultOrder);
                newStatusList.add(status);
                currentCursor.moveToNext();
            }
        } finally {
            if(currentCursor!=null) {
                currentCursor.close();
            }
        }

        return newStatusList;

    }

    public StatusGT getDefaultStatus() {
        if (defaultStatus==null) {
            defaultStatus = initDefaultStatus();
        }
        return defaultStatus;

    }

    /**
     * Any failure, such as a non-integer preference or no matching row, returns
     * StatusGT.getAction(); with no preference stored, status id 2 is read.
     */
    private static StatusGT initDefaultStatus() {
        // falls back to the action status if the default status can't be read
        try {
            int statusID = Integer.parseInt(prefs.getString("defaultStatusID", "2"));
            Cursor data = getApplication().appdata.getStatus(statusID);
            data.moveToFirst();
            String name = data.getString(data.getColumnIndexOrThrow("status_name"));
            int defaultOrder = data.getInt(data.getColumnIndexOrThrow("status_rank"));
            data.close();

            return new StatusGT(statusID, name, defaultOrder);
        } catch (Exception e) {
            return StatusGT.getAction();
        }
    }

    /**
     * Overwrites every listed preference, not just missing ones; all values are stored as strings
     * because the getters read them with parseInt on getString.
     */
    public void initSettings() {
        Log.i(TAG, "called initSettings");

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("defaultGoalID", "1");
        prefsEditor.putString("defaultStatusID", "2");

        prefsEditor.putString("defaultSchedule", "2");
        prefsEditor.putString("defaultDuration", "20");
        prefsEditor.putString("dateFormat", getString(R.string.pref_default_dateformat));
        prefsEditor.putString("timeFormat", getString(R.string.pref_default_timeformat));

        prefsEditor.putString("weeksStart", getString(R.string.pref_default_weekstart));
        prefsEditor.putString("defaultSection", "2");
        prefsEditor.putString("defaultView", "2");
        prefsEditor.putString("celebrateDone", "1");

        prefsEditor.putString("hoursActiveDaily", "24");
        prefsEditor.putString("daysActiveWeekly", "7");

        prefsEditor.putString("notifTaskType", "2");
        prefsEditor.putString("notifDayReminder", "2");
        prefsEditor.putString("notifWeekReminder", "3");
        prefsEditor.putString("notifMonthReminder", "3");


        prefsEditor.apply();
    }

    /**
     * Call after the defaults change so the cached default goal and status are read again from
     * preferences.
     */
    public void updateSettingsVars() {
        defaultGoal = initDefaultGoal();
        defaultStatus = initDefaultStatus();
    }

    /**
     * Missing or non-integer values both give 20.
     */
    public int getDefaultDuration() {
        try {
            return Integer.parseInt(prefs.getString("defaultDuration", "20"));
        } catch (NumberFormatException e) {
            Log.e(TAG, "There is a non-integer value for Default Duration");
            return 20;
        }
    }
    /**
     * Maps 1 to day, 2 to week, 3 to month and 4 to year, so "3" gives a month schedule; any other
     * number keeps week, and a non-integer preference throws.
     */
    public Schedule getDefaultSchedule() {
        int defaultRepeatVal = Integer.parseInt(prefs.getString("defaultSchedule", "2"));
        String defaultSched = "week";
        switch (defaultRepeatVal) {
            case 1:
                defaultSched = "day";
                break;
            case 2:
                defaultSched = "week";
                break;
            case 3:
                defaultSched = "month";
                break;
            case 4:
                defaultSched = "year";
                break;

        }
        return new Schedule(defaultSched);
    }
    /**
     * 1 maps to word capitalisation, 2 to sentence capitalisation and 3 to no flag (0); any other
     * number falls back to word capitalisation.
     */
    public int getCapitalizationPref() {
        int capitalizationPref;
        int capPrefVal = Integer.parseInt(prefs.getString("capitalization", "1"));
        switch (capPrefVal) {
            case 1:
                capitalizationPref = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
            case 2:
                capitalizationPref = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            case 3:
                capitalizationPref = 0;
                break;
            default:
                capitalizationPref = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        }
        return capitalizationPref;
    }

    /**
     * These defaults apply only when no format preference is stored; initSettings writes values
     * from string resources instead.
     */
    public String getDateFormat() {
        return prefs.getString("dateFormat", "M/d/yyyy");
    }

    public String getTimeFormat() {
        return  prefs.getString("timeFormat", "h:mm a");
    }


    /**
     * Maps 1 to Calendar.SUNDAY, 2 to Calendar.MONDAY and 7 to Calendar.SATURDAY; any other number
     * logs an error and uses Sunday.
     */
    public static int getWeekStart() {
        int weekBeginsPref;
        switch (Integer.parseInt(prefs.getString("weeksStart", "1"))) {
            case 1:
                weekBeginsPref = Calendar.SUNDAY;
                break;
            case 2:
                weekBeginsPref = Calendar.MONDAY;
                break;
            case 7:
                weekBeginsPref = Calendar.SATURDAY;
                break;
            default:
                Log.e(TAG, "Something is wrong with the Start Of Week Setting");
                weekBeginsPref = Calendar.SUNDAY;
        }
        return weekBeginsPref;
    }

    /**
     * Uses the same 1 to 4 mapping as getDefaultSchedule but returns the name string instead of a
     * Schedule.
     */
    public String getDefaultSchedView() {
        int defaultSchedViewPrefVal = Integer.parseInt(prefs.getString("defaultView", "2"));
        String defaultSchedView = "week";
        switch (defaultSchedViewPrefVal) {
            case 1:
                defaultSchedView = "day";
                break;
            case 2:
                defaultSchedView = "week";
                break;
            case 3:
                defaultSchedView = "month";
                break;
            case 4:
                defaultSchedView = "year";
                break;

        }
        return defaultSchedView;
    }

    /**
     * 1, 2 and 3 pick the overview, planner and tasks sections; any other number uses
     * MainActivity.DEFAULT_VIEW.
     */
    public String getDefaultSection() {
        String defaultSectionName;
        int sectionVal = Integer.parseInt(prefs.getString("defaultSection", "2"));
        switch (sectionVal) {
            case 1:
                defaultSectionName = MainActivity.OVERVIEW;
                break;
            case 2:
                defaultSectionName = MainActivity.PLANNER;
                break;
            case 3:
                defaultSectionName = MainActivity.TASKS;
                break;
            default:
                defaultSectionName = MainActivity.DEFAULT_VIEW;
        }
        return defaultSectionName;
    }

    /**
     * Only the value 1 enables the celebration, so "0" or any other number disables it.
     */
    public Boolean getCelebrateDone() {
        int val = Integer.parseInt(prefs.getString("celebrateDone", "1"));
        return val == 1;
    }

    public void setScheduleDialog(TaskScheduleDialog dialog) {
        scheduleDialog = dialog;
    }
    public TaskScheduleDialog getScheduleDialog() {
        return scheduleDialog;
    }

    /**
     * Only acts when the check fails: the error code goes to Crashlytics, and the user is prompted
     * through the current activity; any exception from that prompt is logged and recorded instead
     * of thrown.
     */
    private void checkForGooglePlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int googlePlayConnection = availability.isGooglePlayServicesAvailable(context);
        if (googlePlayConnection != ConnectionResult.SUCCESS) {
            Log.e(TAG, "Failed to connect to Google Play. Error code: " + googlePlayConnection);

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("googlePlayConnection", googlePlayConnection);
            try {
                availability.makeGooglePlayServicesAvailable(getCurrentActivity());
            } catch (Exception e) {
                Log.e(TAG, "Problem prompting user to get google play: "+e.getMessage());
                crashlytics.recordException(e);
            }

        }


    }

    /**
     * Creates all three channels on each call, each with its own id and importance.
     */
    private void createNotificationChannels() {

        createGivenNotificationChannel(NOTIFICATION_CHANNEL_ID_DEFAULT_REMINDERS, R.string.notification_channel_default_name, R.string.notification_channel_default_description, NotificationManager.IMPORTANCE_DEFAULT);
        createGivenNotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICES, R.string.notification_channel_service_name, R.string.notification_channel_service_description, NotificationManager.IMPORTANCE_LOW);
        createGivenNotificationChannel(NOTIFICATION_CHANNEL_ID_GENERAL_ALERTS, R.string.notification_channel_service_name, R.string.notification_channel_service_description, NotificationManager.IMPORTANCE_DEFAULT);



    }

    /**
     * Converts the resource ids to strings before building the channel, and on older API levels
     * does nothing at all.
     */
    private void createGivenNotificationChannel(String notificationChannelID, int channelNameRefId, int descriptionRefId, int importance) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(channelNameRefId);
            String description = getString(descriptionRefId);
            NotificationChannel channel = new NotificationChannel(notificationChannelID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
