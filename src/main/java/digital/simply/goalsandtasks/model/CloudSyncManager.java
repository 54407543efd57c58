/*
 * Keeps the app's local store, SharedPreferences and a Firebase Realtime Database in step for one
 * signed-in user. Static getters build every database path from one root URL plus child names,
 * picking the user node from a given key, the stored current key, or a fallback node. An initial
 * download reads goals, repeating tasks, collaborators, goal members and then tasks in a fixed
 * chain of single reads, queuing each local insert on a static download queue. Later, child
 * listeners owned by an instance feed live changes through conflict checks into the local store,
 * with task additions run on a separate event queue. Other static helpers mirror streaks and
 * profile data, track devices and a default device, move alerts, keep an email lookup table and
 * move legacy email-keyed accounts and shared-goal entries to the newer layout.
 */
package digital.simply.goalsandtasks.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.UserBaseActivity;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.SerialExecutor;
import digital.simply.goalsandtasks.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Has no explicit constructor and almost all behaviour is static; an instance holds only the five
 * listener handles and the two sync timestamps used by one addFirebaseEventListeners and
 * removeFirebaseEventListeners pair.
 */
public class CloudSyncManager {

    static final String TAG = "CloudSyncManager";
    /**
     * SharedPreferences keys for the task sync window: getLastSynced moves the value stored under
     * datasync_next into datasync_last and then stores a fresh UTC timestamp under datasync_next,
     * so the pair always describes the previous and the current session start.
     */
    static String KEY_DATASYNC_NEXT = "datasync_next";
    static String KEY_DATASYNC_LAST = "datasync_last";

    /**
     * Child names that the getters below join onto the database root or onto a user node to form
     * paths; renaming one moves where data is read and written, so existing data under the old
     * name would no longer be found.
     */
    public static final String FIREBASE_LOCATION_USERS = "users";
    public static final String FIREBASE_LOCATION_TASKS = "tasks";
    public static final String FIREBASE_LOCATION_REPEATING_TASKS = "repeating-tasks";
    public static final String FIREBASE_LOCATION_GOALS = "goals";
    public static final String FIREBASE_LOCATION_COLLABORATORS = "collaborators";
    public static final String FIREBASE_LOCATION_GOAL_MEMBERS = "goal-members";
    public static final String FIREBASE_LOCATION_USER_PROFILE = "profile";
    public static final String FIREBASE_LOCATION_USER_PURCHASES = "purchases";
    public static final String FIREBASE_LOCATION_USER_ALERTS = "alerts";
    public static final String FIREBASE_LOCATION_USER_ALERTS_ARCHIVE = "alerts-archive";
    public static final String FIREBASE_LOCATION_INVITED_USERS = "invited-users";
    public static final String FIREBASE_LOCATION_UNREGISTERED_USERS = "unregistered-users";
    public static final String FIREBASE_LOCATION_SHARED_GOALS = "shared-goals";


    /**
     * Per-user children for usage data and measurement; the analytics and customer-analytics
     * getters add a datestamp child below these, while the devices children are reached through
     * the user's devices node.
     */
    public static final String FIREBASE_LOCATION_ANALYTICS = "analytics";
    public static final String FIREBASE_LOCATION_USER_DEVICES = "devices";
    public static final String FIREBASE_LOCATION_USER_DEVICES_LOG = "devices-log";
    public static final String FIREBASE_LOCATION_USER_DEVICES_LIST = "devices-list";
    public static final String FIREBASE_LOCATION_USER_DEVICES_DEFAULT = "default-device";
    public static final String FIREBASE_LOCATION_USER_DEVICES_FB_ID = "firebase-install-id";
    public static final String FIREBASE_LOCATION_USER_NOTIF_PREFS = "notification-prefs";
    public static final String FIREBASE_LOCATION_USER_NOTIFICATIONS = "notifications";
    public static final String FIREBASE_LOCATION_HISTORY = "history";
    public static final String FIREBASE_LOCATION_CURRENT_STREAK = "current-streak";
    public static final String FIREBASE_LOCATION_LONGEST_STREAK = "longest-streak";

    public static final String FIREBASE_LOCATION_MEASUREMENT = "measurement";

    /**
     * Global nodes shared by every user rather than kept under a user node; most of their getters
     * add one child per datestamp so counts from all users on one day land together.
     */
    public static final String FIREBASE_LOCATION_GLOBAL_ANALYTICS = "global-analytics";
    public static final String FIREBASE_LOCATION_GLOBAL_ANALYTICS_INVITES = "global-invites";
    public static final String FIREBASE_LOCATION_GLOBAL_ANALYTICS_APP_OPEN = "global-app-opens";
    public static final String FIREBASE_LOCATION_GLOBAL_ANALYTICS_NEW_ACCOUNT = "global-new-accounts";
    public static final String FIREBASE_LOCATION_GLOBAL_ANALYTICS_NEW_ANON_ACCOUNT = "global-new_anon-accounts";

    public static final String FIREBASE_LOCATION_GROWTH_ANALYTICS = "growth";
    public static final String FIREBASE_LOCATION_CUSTOMER_ANALYTICS = "customer-analytics";
    
    public static final String FIREBASE_LOCATION_GLOBAL_FEEDBACK = "feedback";
    public static final String FIREBASE_LOCATION_GLOBAL_FEEDBACK_FIRST_IMPRESSION = "first-impression";

    /**
     * Subnodes of one shared goal: member-info is keyed by a member's key and holds member
     * objects, members is the legacy list keyed by encoded email with an integer status, invited
     * is keyed by encoded email with a numeric status, and copy holds goal fields such as name.
     */
    public static final String FIREBASE_LOCATION_USER_LOOKUP = "user-lookup";
    public static final String FIREBASE_LOCATION_SHARED_GOALS_MEMBER_INFO = "member-info";
    public static final String FIREBASE_LOCATION_SHARED_GOALS_ASSIGNED_KEY = "assigned-key";
    public static final String FIREBASE_LOCATION_SHARED_GOALS_COPY = "copy";
    public static final String FIREBASE_LOCATION_SHARED_GOALS_MEMBERS = "members";
    public static final String FIREBASE_LOCATION_SHARED_GOALS_INVITED = "invited";
    public static final String FIREBASE_LOCATION_SHARED_GOALS_LAST_SYNC_TIMESTAMP = "last-synced-timestamp";
    public static final String FIREBASE_LOCATION_SHARED_GOALS_LAST_SYNC_USER = "last-synced-user";
    public static final String FIREBASE_LOCATION_SHARED_GOALS_SYNCED_TASKS = "synced-tasks";
    public static final String FIREBASE_LOCATION_SHARED_GOALS_SYNCED_REPEATING_TASKS = "synced-repeating-tasks";
    /**
     * Root database URL; every getReferenceFromUrl call in this file starts from it, either
     * directly with a child name appended or through FIREBASE_URL_USERS for per-user nodes.
     */
    public static final String FIREBASE_URL = "https://app-database.example/";
    public static final String FIREBASE_URL_USERS = FIREBASE_URL + "/users";
    public static final String FIREBASE_PROPERTY_TIMESTAMP = "timestamp";

    /**
     * Child names inside one user-lookup entry; addEntryToEmailLookup always writes fb-key, uid
     * and account-type, and the caller picks which date child to stamp, so one entry can collect
     * several of these dates over time.
     */
    public static final String FIREBASE_USER_LOOKUP_KEY_FB_KEY = "fb-key";
    public static final String FIREBASE_USER_LOOKUP_KEY_UID = "uid";
    public static final String FIREBASE_USER_LOOKUP_KEY_ACCOUNT_TYPE = "account-type";
    public static final String FIREBASE_USER_LOOKUP_KEY_CREATED_ON = "created-on";
    public static final String FIREBASE_USER_LOOKUP_KEY_MIGRATED_ON = "migrated-on";
    public static final String FIREBASE_USER_LOOKUP_KEY_ANON_CREATED = "anon-created";
    public static final String FIREBASE_USER_LOOKUP_KEY_ANON_CONVERTED = "anon-converted";
    public static final String FIREBASE_USER_LOOKUP_KEY_NEW_EMAIL = "new-email";
    public static final String FIREBASE_USER_LOOKUP_KEY_DELETED = "deleted";

    public static final String FIREBASE_VALUE_SHARED_GOALS_OWNER = "owner";

    /**
     * KEY_ACCOUNT_STATUS names a child of the profile node; KEY_EMAIL, KEY_ENCODED_EMAIL,
     * KEY_USER_ID, KEY_USER_KEY, KEY_PROVIDER, KEY_USER_NAME and KEY_TIMESTAMP_LAST_UPDATED are
     * used in this file as SharedPreferences keys, the last one deciding which side wins when
     * profiles are compared.
     */
    public static final String KEY_ACCOUNT_STATUS = "accountStatus";
    public static final String KEY_EMAIL = "EMAIL";
    public static final String KEY_ENCODED_EMAIL = "ENCODED_EMAIL";
    public static final String KEY_USER_ID = "USER_ID";
    public static final String KEY_USER_KEY = "USER_KEY";
    public static final String KEY_PROVIDER = "PROVIDER";
    public static final String KEY_USER_NAME = "USER_NAME";
    public static final String KEY_DEVICE_ID = "DEVICE_ID";
    public static final String KEY_ISPRO_MULTIDEVICE = "ISPRO_MULTIDEVICE";
    public static final String KEY_CUSTOMER_PROFILE_VERSION = "CUSTOMER_PROFILE_VERSION";
    public static final String KEY_TIMESTAMP_LAST_UPDATED = "timestampLastUpdated";
    public static final String KEY_TIMESTAMP_JOINED = "timestampJoined";

    //serial executors that work through a queue one by one
    private static SerialExecutor firebaseEventQueue;
    /**
     * Both executors are static and replaced wholesale: addFirebaseEventListeners assigns a new
     * firebaseEventQueue for task onChildAdded work, and downloadAppDataFromFirebase assigns a new
     * firebaseDownloadQueue for the initial inserts. Each callback reads the static field at the
     * moment it submits, so work arriving after a replacement goes to the newest executor.
     */
    private static SerialExecutor firebaseDownloadQueue;

    /**
     * Written by getLastSynced: dataSyncLast becomes the lower bound of the task query in this
     * session, and dataSyncNext the moment stored for the next session to use as its lower bound.
     */
    String dataSyncLast = "";
    String dataSyncNext = "";


    /**
     * Handles returned by addChildEventListener, kept so removeFirebaseEventListeners can detach
     * the same listener objects; each stays null until addFirebaseEventListeners gets past its
     * anonymous-user and download-in-progress checks.
     */
    private ChildEventListener tasksListener;
    private ChildEventListener goalsListener;
    private ChildEventListener repeatingTasksListener;
    private ChildEventListener collabListener;
    private ChildEventListener gmListener;
    private ChildEventListener sharedGoalMemberListener;


    //----  GETTERS FOR FIREBASE REFERENCES  ----//

    public static DatabaseReference getUserRef(String userKey)
    {
        // Starts at the users root; a non-empty key selects that user's node, while null or an
        // empty key defers to getUserRef(), which resolves the stored current user or a sentinel
        // node. Every key-taking per-user getter below goes through here and inherits this
        // fallback.
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FIREBASE_URL_USERS);
        if (userKey != null && !userKey.equals("")) {
            userRef = userRef.child(userKey);
        } else {
            //fall back to the current user's key
            userRef = getUserRef();
        }

        return userRef;

    }

    public static DatabaseReference getUserRef()
    {
        Log.i(TAG, "Called getUserRef (version without given calling function)");
        // Without a stored current key the reference is built from the database root instead of
        // the users node, so every caller that reaches this branch, including key-taking getters
        // given null or empty, shares the same sentinel child.
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FIREBASE_URL_USERS);
        String userKey = User.getCurrentUserKey(GoalsAndTasksApp.getContext(), "getUserRef");
        if (userKey != null && !userKey.equals("")) {
            userRef = userRef.child(userKey);
        } else { //if we couldn't find the reference then point to a separate location so no user data is touched
            Log.e(TAG, "PROBLEM GETTING THE USER REF");
            DatabaseReference baseRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FIREBASE_URL);
            userRef = baseRef.child("something-has-gone-wrong");
        }

        return userRef;

    }

    /**
     * Used by the analytics and measurement getters so usage data is recorded even when no key is
     * stored: a current key selects the user node, otherwise the unregistered-users node is used.
     * It asks getCurrentUserKeyIfExists and only passes a non-empty key on, so it never reaches
     * the sentinel branch of getUserRef().
     */
    public static DatabaseReference getPossibleUserRef() {
        DatabaseReference userRef;
        String userKey = User.getCurrentUserKeyIfExists(GoalsAndTasksApp.getContext());
        if (userKey != null && !userKey.equals("")) {
            userRef = getUserRef(userKey);
        } else {
            userRef = getUnregisterdUserRef();
        }

        return userRef;
    }

    public static DatabaseReference getUnregisterdUserRef() {
        // The child under unregistered-users is whatever Utils.getUnknownUserInfo returns for the
        // app context, so data from one device without an account keeps landing under that same
        // child as long as that value stays the same.
        DatabaseReference unregisteredUserRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FIREBASE_URL + "/" + FIREBASE_LOCATION_UNREGISTERED_USERS);
        return unregisteredUserRef.child(Utils.getUnknownUserInfo(GoalsAndTasksApp.context));
    }

    public static DatabaseReference getInvitedUserRef(String userKey) {
        // Invited-user nodes sit outside the users tree and take the key as given, with no
        // fallback; alerts can be stored there for someone with no account yet, and
        // copyAlertsForNewUser later copies them to the real user node.
        DatabaseReference usersRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FIREBASE_URL + "/" + FIREBASE_LOCATION_INVITED_USERS);
        DatabaseReference userRef = usersRef.child(userKey);
        return userRef;
    }

    public static DatabaseReference getAlertsRefForInvitedUser(String userKey) {
        // Alerts for an invited user live under its invited-users node, mirroring the alerts child
        // used on registered user nodes.
        return getInvitedUserRef(userKey).child(FIREBASE_LOCATION_USER_ALERTS);
    }

    public static DatabaseReference getUserLookUpRootRef() {
        DatabaseReference baseRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FIREBASE_URL + "/" + FIREBASE_LOCATION_USER_LOOKUP);
        return baseRef;
    }

    /**
     * Lookup entries are keyed by the encoded form of an email, so getUserLookUpRef(email) and
     * getUserLookUpRefEncoded(encodeEmail(email)) reach the same node; pass a raw email only to
     * the first, or it is encoded twice.
     */
    public static DatabaseReference getUserLookUpRef(String email) {
        DatabaseReference userRef = getUserLookUpRootRef();
        userRef = userRef.child(UserBaseActivity.encodeEmail(email));

        return userRef;
    }

    public static DatabaseReference getUserLookUpRefEncoded(String encodedEmail) {
        DatabaseReference userRef = getUserLookUpRootRef();
        userRef = userRef.child(encodedEmail);

        return userRef;
    }

    public static DatabaseReference getUsersProfileRef(String userKey)
    {
        // The profile sits directly under the user node, so a null or empty key reads or writes
        // the current user's profile through the getUserRef fallback.
        DatabaseReference profileRef = null;

        profileRef = getUserRef(userKey);
        profileRef = profileRef.child(FIREBASE_LOCATION_USER_PROFILE);

        return profileRef;
    }

    public static DatabaseReference getUsersGoalsRef(String userKey) {
        DatabaseReference tasksRef = getUserRef(userKey);
        return tasksRef.child(FIREBASE_LOCATION_GOALS);
    }

    /**
     * push() creates a child with a fresh client-generated key without writing any data; the
     * caller writes the new object there and can read the key with getKey() before or after the
     * write.
     */
    public static DatabaseReference getNewGoalRef(String userKey) {
        return getUsersGoalsRef(userKey).push();
    }

    /**
     * Tasks, repeating tasks, collaborators, goal members and alerts follow the same pattern as
     * goals: one child of the user node, plus a push() variant that yields a location for a new
     * entry.
     */
    public static DatabaseReference getUsersTasksRef(String userKey) {
        DatabaseReference tasksRef = getUserRef(userKey);
        return tasksRef.child(FIREBASE_LOCATION_TASKS);
    }

    public static DatabaseReference getUsersRepeatingTasksRef(String userKey) {
        DatabaseReference tasksRef = getUserRef(userKey);
        return tasksRef.child(FIREBASE_LOCATION_REPEATING_TASKS);
    }

    public static DatabaseReference getNewTaskRef(String userKey) {
        return getUsersTasksRef(userKey).push();
    }

    public static DatabaseReference getNewRepeatingTaskRef(String userKey) {
        return getUsersRepeatingTasksRef(userKey).push();
    }

    public static DatabaseReference getUsersCollaboratorsRef(String userKey)
    {
        DatabaseReference collabRef = getUserRef(userKey);
        return collabRef.child(FIREBASE_LOCATION_COLLABORATORS);
    }

    public static DatabaseReference getNewCollaboratorRef(String userKey) {
        return getUsersCollaboratorsRef(userKey).push();
    }

    public static DatabaseReference getUsersGoalMembersRef(String userKey) {
        return getUserRef(userKey).child(FIREBASE_LOCATION_GOAL_MEMBERS);
    }

    public static DatabaseReference getNewGoalMembersRef(String userKey) {
        return getUsersGoalMembersRef(userKey).push();
    }

    public static DatabaseReference getUserAlertsRef(String userKey) {
        return getUserRef(userKey).child(FIREBASE_LOCATION_USER_ALERTS);
    }

    public static DatabaseReference getNewUserAlertRef(String userKey) {
        return getUserAlertsRef(userKey).push();
    }

    /**
     * Unlike getUserAlertsRef, this builds the path straight from the key with no fallback, so the
     * alert goes to exactly the named user and never to the current user or the sentinel;
     * writeAlert uses it for another user's key.
     */
    public static DatabaseReference getUserAlertsRefForGivenUser(String userKey) {
        return FirebaseDatabase.getInstance().getReferenceFromUrl(FIREBASE_URL_USERS).child(userKey).child(FIREBASE_LOCATION_USER_ALERTS);
    }

    public static String getPushKey() {
        // Generates a unique key from the database root without writing anything, for objects that
        // need a key before their location is chosen.
        return FirebaseDatabase.getInstance().getReference().push().getKey();
    }

    public static DatabaseReference getUserAlertsArchiveRef(String userKey) {
        return getUserRef(userKey).child(FIREBASE_LOCATION_USER_ALERTS_ARCHIVE);
    }

    public static DatabaseReference getUsersPurchasesRef(String userKey)
    {
        // Each call takes a new timestamp, so every purchase record gets its own child; a caller
        // writing several fields of one purchase should keep one reference rather than calling
        // this again per field.
        String timestamp = Schedule.createFirebaseTimestamp();
        DatabaseReference purchasesRef = getUserRef(userKey).child(FIREBASE_LOCATION_USER_PURCHASES).child(timestamp);
        return purchasesRef;
    }

    public static DatabaseReference getUsersAnalyticsRef()
    {
        //returns the user's usage stat location
        String datestamp = Schedule.createFirebaseDatestamp();

        // Bucketed by Schedule.createFirebaseDatestamp, so all calls on the same day share one
        // child; when no current key is stored the data goes under unregistered-users through
        // getPossibleUserRef.
        DatabaseReference purchasesRef = getPossibleUserRef()
                .child(FIREBASE_LOCATION_ANALYTICS)
                .child(datestamp);
        return purchasesRef;
    }

    public static DatabaseReference getUsersCustomerAnalyticsRef() {
                //returns the user's usage stat location
        String datestamp = Schedule.createFirebaseDatestamp();

        // Same daily bucketing as getUsersAnalyticsRef, but under the customer-analytics child, so
        // the two kinds of usage data never overwrite each other.
        DatabaseReference purchasesRef = getPossibleUserRef()
                .child(FIREBASE_LOCATION_CUSTOMER_ANALYTICS)
                .child(datestamp);

        return purchasesRef;
    }

    public static DatabaseReference getUsersMeasurementRef() {
        // Streaks and history hang off measurement on the user node, or on the unregistered node
        // when no key is stored, because this goes through getPossibleUserRef rather than
        // getUserRef.
        return getPossibleUserRef().child(FIREBASE_LOCATION_MEASUREMENT);
    }

    public static DatabaseReference getUsersCurrentStreakRef() {
        return getUsersMeasurementRef().child(FIREBASE_LOCATION_CURRENT_STREAK);
    }

    public static DatabaseReference getUsersLongestStreakRef() {
        return getUsersMeasurementRef().child(FIREBASE_LOCATION_LONGEST_STREAK);
    }

    public static DatabaseReference getUsersHistoryRef() {
        return getUsersMeasurementRef().child(FIREBASE_LOCATION_HISTORY);
    }

    public static DatabaseReference getGlobalAnalyticsRef() {
        return FirebaseDatabase.getInstance().getReferenceFromUrl(FIREBASE_URL + "/" + FIREBASE_LOCATION_GLOBAL_ANALYTICS);
    }

    public static DatabaseReference getGlobalAnalyticsAppOpenRef()
    {
        //This doesn't take user instances but stores global app usage stats
        //returns the location for usage stats for all users
        DatabaseReference appOpeningsRef;
        // Keyed only by datestamp, with no user part, so counts from every user for one day share
        // the same child; this uses Schedule.createFirebaseDatestamp, not the UTC variant used for
        // first-impression feedback.
        String datestamp = Schedule.createFirebaseDatestamp();
        appOpeningsRef = getGlobalAnalyticsRef()
                .child(FIREBASE_LOCATION_GLOBAL_ANALYTICS_APP_OPEN)
                .child(datestamp);

        return appOpeningsRef;
    }

    public static DatabaseReference getGlobalAnalyticsNewAccountRef()
    {
        //This doesn't take user instances but stores global app usage stats
        //returns the location for usage stats for all users
        DatabaseReference appOpeningsRef;
        String datestamp = Schedule.createFirebaseDatestamp();
        appOpeningsRef = getGlobalAnalyticsRef()
                .child(FIREBASE_LOCATION_GLOBAL_ANALYTICS_NEW_ACCOUNT)
                .child(datestamp);

        return appOpeningsRef;
    }

    public static DatabaseReference getGlobalAnalyticsNewAnonAccountRef()
    {
        //This doesn't take user instances but stores global app usage stats
        //returns the location for usage stats for all users
        DatabaseReference appOpeningsRef;
        String datestamp = Schedule.createFirebaseDatestamp();
        appOpeningsRef = getGlobalAnalyticsRef()
                .child(FIREBASE_LOCATION_GLOBAL_ANALYTICS_NEW_ANON_ACCOUNT)
                .child(datestamp);

        return appOpeningsRef;
    }

    public static DatabaseReference getGlobalAnalyticsInvitesRef()
    {
        //This doesn't take user instances but stores the invites a user makes to collab on a goal
        //returns the location for sent invites
        DatabaseReference appOpeningsRef;
        String datestamp = Schedule.createFirebaseDatestamp();
        appOpeningsRef = getGlobalAnalyticsRef()
                .child(FIREBASE_LOCATION_GLOBAL_ANALYTICS_INVITES)
                .child(datestamp);

        return appOpeningsRef;
    }

    public static DatabaseReference getGrowthAnalyticsRef()
    {
        //returns the location for growth metric
        DatabaseReference appOpeningsRef;
        // Growth data is not split by date here; getGrowthAnalyticsWeekRef adds the year and week
        // levels below this node.
        appOpeningsRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FIREBASE_URL + "/" + FIREBASE_LOCATION_GROWTH_ANALYTICS);

        return appOpeningsRef;
    }

    public static DatabaseReference getGrowthAnalyticsWeekRef()
    {
        // Path becomes growth/Y/W where Y is the UTC year and W the UTC week of year, both turned
        // into strings; for example year Y with week 7 gives growth/Y/7, and the next week moves
        // to a new child.
        String year = Integer.toString(Schedule.getUTCYear());
        String week = Integer.toString(Schedule.getUTCWeekOfYear());
        DatabaseReference growthRef = getGrowthAnalyticsRef()
                .child(year)
                .child(week);

        return growthRef;
    }

    public static DatabaseReference getGlobalFeedbackRef()
    {
        //returns the location for collection of global feedback
        DatabaseReference feedbackRef;
        feedbackRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FIREBASE_URL + "/" + FIREBASE_LOCATION_GLOBAL_FEEDBACK);

        return feedbackRef;
    }

    private static DatabaseReference getGlobalFeedbackFirstImpressionRef()
    {
        //returns the location for collection of global first time user feedback
        DatabaseReference feedbackRef;
        feedbackRef = getGlobalFeedbackRef()
                .child(FIREBASE_LOCATION_GLOBAL_FEEDBACK_FIRST_IMPRESSION);

        return feedbackRef;
    }

    public static DatabaseReference getNewGlobalFeedbackFirstImpressionRef()
    {
        //returns the location for collection of global first time user feedback
        DatabaseReference feedbackRef;
        // Path becomes feedback/first-impression/UTC year/UTC datestamp/push key; the push key
        // keeps several responses on the same day from overwriting each other.
        String timestamp = Schedule.createFirebaseDatestampUTC();
        String yearUTC = Integer.toString(Schedule.getUTCYear());

        feedbackRef = getGlobalFeedbackFirstImpressionRef()
                .child(yearUTC)
                .child(timestamp)
                .push();

        return feedbackRef;
    }

    /**
     * Device data sits under devices on the user node: devices-log holds timestamped tokens,
     * devices-list holds one entry per token, default-device holds a single token and
     * firebase-install-id a single id.
     */
    public static DatabaseReference getUsersDevicesRef(String userKey) {
        return getUserRef(userKey).child(FIREBASE_LOCATION_USER_DEVICES);
    }

    public static DatabaseReference getUsersDevicesLogRef(String userKey)
    {
        DatabaseReference deviceLogRef = getUsersDevicesRef(userKey).child(FIREBASE_LOCATION_USER_DEVICES_LOG);
        return deviceLogRef;
    }

    public static DatabaseReference getUsersDevicesListRef(String userKey)
    {
        DatabaseReference deviceListRef = getUsersDevicesRef(userKey).child(FIREBASE_LOCATION_USER_DEVICES_LIST);
        return deviceListRef;
    }

    public static DatabaseReference getUsersDevicesDefaultRef(String userKey)
    {
        DatabaseReference deviceListRef = getUsersDevicesRef(userKey).child(FIREBASE_LOCATION_USER_DEVICES_DEFAULT);
        return deviceListRef;
    }

    /**
     * Shared-goal nodes are global and keyed by the goal's Firebase key rather than by user, so
     * every member of a goal reads and writes the same subtree.
     */
    public static DatabaseReference getSharedGoalsRef() {
        return FirebaseDatabase.getInstance().getReferenceFromUrl(FIREBASE_URL + "/" + FIREBASE_LOCATION_SHARED_GOALS);
    }

    public static DatabaseReference getSharedGoalMembersRef(String goalKey) {
        return getSharedGoalsRef().child(goalKey).child(FIREBASE_LOCATION_SHARED_GOALS_MEMBERS);
    }

    public static DatabaseReference getSharedGoalMemberInfoRef(String goalKey) {
        return getSharedGoalsRef().child(goalKey).child(FIREBASE_LOCATION_SHARED_GOALS_MEMBER_INFO);
    }

    public static DatabaseReference getSharedGoalInvitedRef(String goalKey) {
        return getSharedGoalsRef().child(goalKey).child(FIREBASE_LOCATION_SHARED_GOALS_INVITED);
    }

    public static DatabaseReference getSharedGoalCopyRef(String goalKey) {
        return getSharedGoalsRef().child(goalKey).child(FIREBASE_LOCATION_SHARED_GOALS_COPY);
    }

    //----  END OF FIREBASE REFERENCE FUNCTIONS  ----//

    public static void setCurrentStreak(int currentStreak) {
        // Writes the value to Firebase, to local preferences and to the analytics user property,
        // then starts an asynchronous read of the longest streak; that stored value only changes
        // later, inside the checkLongestStreak callback, when it is smaller than this streak.
        getUsersCurrentStreakRef().setValue(currentStreak);
        setCurrentStreakSharedPrefs(currentStreak);
        Analytics.setUserPropertyCurrentStreak(currentStreak);
        checkLongestStreak(currentStreak);
    }

    public static void setCurrentStreakSharedPrefs(int newStreak) {
        Context context = GoalsAndTasksApp.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored under streak_current with apply(), which updates the in-memory preferences at
        // once and writes to disk in the background.
        prefs.edit().putInt("streak_current", newStreak).apply();

        Log.d(TAG, "setCurrentStreak: " + newStreak);
    }

    public static void setLongestStreak(int newStreak) {
        getUsersLongestStreakRef().setValue(newStreak);
        setLongestStreakSharedPrefs(newStreak);
        Analytics.setUserPropertyLongestStreak(newStreak);
    }

    /**
     * Stored under streak_longest, the counterpart of streak_current, also with apply().
     */
    public static void setLongestStreakSharedPrefs(int newStreak) {
        Context context = GoalsAndTasksApp.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("streak_longest", newStreak).apply();

        Log.d(TAG, "setLongestStreak: " + newStreak);
    }

    public static void downloadCurrentStreak() {
        getUsersCurrentStreakRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Firebase returns numbers as Long or Double, so the value is read through Number;
                // a missing node stores 0 locally, which resets the cached current streak rather
                // than keeping the old one.
                Object value = dataSnapshot.getValue();
                int currentStreak = 0;
                if (value != null) {
                    currentStreak = ((Number) value).intValue();
                }

                setCurrentStreakSharedPrefs(currentStreak);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "incrementCurrentStreak - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    public static void incrementCurrentStreak() {
        getUsersCurrentStreakRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Reads the stored streak and adds one before setCurrentStreak writes it back; for
                // example a stored 4 becomes 5, and if the longest is 3, checkLongestStreak then
                // raises it to 5. A missing value counts as 0, so the first increment gives 1.
                Object value = dataSnapshot.getValue();
                int currentStreak = 0;
                if (value != null) {
                    currentStreak = ((Number) value).intValue();
                }

                // The new value comes from the remote node, not from the streak_current
                // preference, so the local cache is overwritten by remote plus one.
                currentStreak = currentStreak + 1;
                setCurrentStreak(currentStreak);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "incrementCurrentStreak - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    public static void checkLongestStreak(final int newStreak) {
        getUsersLongestStreakRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing longest counts as 0, so any positive streak becomes the first longest.
                Object value = dataSnapshot.getValue();
                int longestStreak = 0;
                if (value != null) {
                    longestStreak = ((Number) value).intValue();
                }

                // Only a strictly larger streak replaces the stored longest; with a stored longest
                // of 5, a new streak of 5 writes nothing and 6 writes 6 to Firebase, preferences
                // and analytics.
                if (newStreak > longestStreak) {
                    longestStreak = newStreak;
                    setLongestStreak(longestStreak);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "incrementCurrentStreak - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    public static void downloadLongestStreak() {
        getUsersLongestStreakRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Unlike downloadCurrentStreak, a missing node leaves the local longest streak
                // unchanged instead of resetting it to 0.
                Object value = dataSnapshot.getValue();
                if (value != null) {
                    setLongestStreakSharedPrefs(((Number) value).intValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "incrementCurrentStreak - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    public static void addToHistory(String datestamp, String uniqueKey) {
        // Sets true under the datestamp and key pair; writing the same pair twice leaves a single
        // entry, so the key must differ for events that should be counted separately on one day.
        getUsersHistoryRef().child(datestamp).child(uniqueKey).setValue(true);
    }


    //----  SETTERS FOR FIREBASE DATA  ----//
    public static void setUpNewUserData(String userKey, String email, String provider) {
        // The user key fills both the fb-key and uid of the lookup entry; for the provider anon
        // the entry goes through addAnonAccountToLookup instead, which writes nothing when no
        // Google email is found.
        Log.i(TAG, "called: setUpNewUserData -- Initial data added for new user");
        //insert into lookup table and mark date
        addUserToEmailLookup(userKey, userKey, email, provider);
        // Only the accountStatus child is written, so any other profile fields already present
        // stay in place; the new profile starts as pending.
        getUsersProfileRef(userKey).child(KEY_ACCOUNT_STATUS).setValue("pending");
    }


    //----  USER METHODS  ----//

    public static void downloadProfileDataFromFirebaseAndWriteToSharedPrefs(final String userKey) {
        Log.i(TAG, "called downloadProfileDataFromFirebaseAndWriteToSharedPrefs");
        // Overwrites local user preferences with the Firebase profile without comparing
        // timestamps, then fetches notification preferences separately because they are stored
        // under their own node; a missing profile leaves preferences untouched.
        DatabaseReference profileRef = getUsersProfileRef(userKey);

        profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Log.i(TAG, "downloadProfileDataFromFirebaseAndWriteToSharedPrefs - onDataChange");
                // No else branch: when the profile node does not exist nothing is logged or
                // written, unlike the compare variant below.
                if (dataSnapshot.exists()) {
                    User fbUser = User.dataSnapshotToUser(dataSnapshot);
                    Log.e(TAG, "downloadProfileDataFromFirebaseAndWriteToSharedPrefs");
                    //write this user object to shared prefs
                    fbUser.writeUserToSharedPrefs(GoalsAndTasksApp.getContext());
                    //read pref keys from FB and write them to local notif prefs
                    downloadNotifPrefsFromFirebaseAndOverwriteSharedPrefs(fbUser);

                    Log.i(TAG, "downloadProfileDataFromFirebaseAndWriteToSharedePrefs wrote user data to shared prefs");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "downloadProfileDataFromFirebaseAndWriteToSharedPrefs - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    public static void downloadProfileDataFromFirebaseAndCompareToSharedPrefs(final String userKey) {
        DatabaseReference profileRef = getUsersProfileRef(userKey);

        profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Log.i(TAG, "downloadProfileDataFromFirebaseAndCompareToSharedPrefs - onDataChange");
                if (dataSnapshot.exists()) {
                    Log.d(TAG, "downloadProfileDataFromFirebaseAndCompareToSharedPrefs - found");
                    User fbUser = User.dataSnapshotToUser(dataSnapshot);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GoalsAndTasksApp.context);
                    // A missing local timestamp defaults to the current time, so a device without
                    // one treats its own profile as newer and uploads it. Outcomes: no Firebase
                    // timestamp or local later uploads; local earlier downloads profile and
                    // notification prefs; equal times write nothing. For example local T+5 against
                    // Firebase T uploads, and local T against Firebase T+5 downloads.
                    String localUserTimestampLastUpdated = prefs.getString(KEY_TIMESTAMP_LAST_UPDATED, Schedule.createFirebaseTimestamp());
                    if (fbUser.getTimestampLastUpdated() == null || Schedule.convertFromDbDatetime(localUserTimestampLastUpdated).after(Schedule.convertFromDbDatetime(fbUser.getTimestampLastUpdated()))) {
                        //local user object is newer, so write this user object to firebase
                        Log.d(TAG, "downloadProfileDataFromFirebaseAndCompareToSharedPrefs - going to write to FB");
                        User localUser = User.getCurrentUserFromSharedPrefs(GoalsAndTasksApp.context);
                        // setValue replaces the whole profile node with the local User object, so
                        // profile fields that the local object does not carry are removed from
                        // Firebase.
                        getUsersProfileRef(userKey).setValue(localUser);
                    } else if (fbUser.getTimestampLastUpdated() == null || Schedule.convertFromDbDatetime(localUserTimestampLastUpdated).before(Schedule.convertFromDbDatetime(fbUser.getTimestampLastUpdated()))){
                        //Firebase is newer, write to local prefs
                        Log.d(TAG, "downloadProfileDataFromFirebaseAndCompareToSharedPrefs - going to write to local");
                        // The download path writes the profile first and then lets the
                        // notification fetch write the user again with the notification fields
                        // added.
                        fbUser.writeUserToSharedPrefs(GoalsAndTasksApp.getContext());
                        //read pref keys from FB and write them to local notif prefs
                        downloadNotifPrefsFromFirebaseAndOverwriteSharedPrefs(fbUser);
                    }
                } else {
                    //User not found in firebase!
                    Log.e(TAG, "User " + userKey + "not found in firebase! downloadProfileDataFromFirebaseAndCompareToSharedPrefs");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "downloadProfileDataFromFirebaseAndCompareToSharedPrefs - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    public static void downloadNotifPrefsFromFirebaseAndOverwriteSharedPrefs(User user) {
        Log.i(TAG, "firebase is newer, writing prefs from FB to local shard prefs");
        // Notification preferences are read from the node under the profile's user key, where they
        // are written.
        DatabaseReference prefsRef = getUserRef(user.getUserKey())
                .child(CloudSyncManager.FIREBASE_LOCATION_USER_NOTIF_PREFS);
        // The values are added to the User passed in, which the caller has already written to
        // preferences, and that user is written again; when the read is cancelled, the earlier
        // write stays and the notification fields are not updated.
        prefsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Context context = GoalsAndTasksApp.context;
                // Defaults used when neither Firebase nor local preferences hold a value: task
                // type 2, day reminder 2, week reminder 3 and month reminder 3.
                int notifTaskType = downloadNotifPrefsFromFirebaseAndOverwriteSharedePrefsHelper(
                        dataSnapshot,
                        "notifTaskType",
                        2
                );
                int notifDayReminder = downloadNotifPrefsFromFirebaseAndOverwriteSharedePrefsHelper(dataSnapshot, "notifDayReminder", 2);
                int notifWeekReminder = downloadNotifPrefsFromFirebaseAndOverwriteSharedePrefsHelper(dataSnapshot, "notifWeekReminder", 3);
                int notifMonthReminder = downloadNotifPrefsFromFirebaseAndOverwriteSharedePrefsHelper(dataSnapshot, "notifMonthReminder", 3);

                // Only the task type is logged; the other three values reach preferences through
                // addNotifPrefs without a log line.
                Log.i(TAG, "notif pref from FB is: " + Integer.toString(notifTaskType));
                user.addNotifPrefs(notifTaskType, notifDayReminder, notifWeekReminder, notifMonthReminder)
                        .writeUserToSharedPrefs(context);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "downloadNotifPrefsFromFirebaseAndOverwriteSharedPrefs - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    private static int downloadNotifPrefsFromFirebaseAndOverwriteSharedePrefsHelper(DataSnapshot snapshot, String keyRequested, int intDefaultValue) {
        // A Firebase value wins when present and is converted with User.stringToInt. Otherwise the
        // local string preference is parsed, with 0 meaning unset: a stored 0 or a missing key is
        // replaced by the default, saved and returned. For example no remote notifWeekReminder and
        // no local key gives 3 and stores the string 3. A non-numeric local string makes parseInt
        // throw NumberFormatException.
        Object prefValue = snapshot.child(keyRequested).getValue();
        int toReturn;

        if (prefValue == null) { //no value for pref available in firebase
            toReturn = Integer.parseInt(GoalsAndTasksApp.prefs.getString(keyRequested, "0"));
            if (toReturn == 0) {
                SharedPreferences.Editor editor = GoalsAndTasksApp.prefs.edit();
                editor.putString(keyRequested, Integer.toString(intDefaultValue));
                // commit() writes synchronously on the calling thread, so the default is saved
                // before the caller builds and writes the User.
                editor.commit();

                toReturn = intDefaultValue;
            }
        } else {
            // When Firebase has a value, the local preference under the same key is not touched
            // here; it changes only when the User is written back.
            toReturn = User.stringToInt(prefValue);
        }

        return toReturn;
    }


    public static void downloadAppDataFromFirebase(String userKey, String uid, String providerId) {
        Log.i(TAG, "ANON - downloadAppDataFromFirebase called");

        // Marks the app as in the middle of the initial download, which makes
        // addFirebaseEventListeners return without attaching anything while the flag is set, then
        // starts the chain on a new queue.
        GoalsAndTasksApp.getApplication().setInMiddleOfInitalDataDownload(true);
        //define the download queue as static
        firebaseDownloadQueue = new SerialExecutor("firebaseDownloadQueue");

        //start on goals
        downloadAppDataFromFirebaseStart(userKey, uid, providerId);
    }

    private static void downloadAppDataFromFirebaseStart(String userKey, String uid, String providerId) {
        Log.i(TAG, "ANON - called downloadAppDataFromFirebaseStart");
        //Get order correct so goals come first, then tasks
        DatabaseReference goalsRef = getUsersGoalsRef(userKey);
        // Whether the goals node exists under userKey decides if this user's data is there; a user
        // with no goals node goes to the legacy lookup even when other data exists under the key.
        // The snapshot already read is passed on so goals are not fetched a second time.
        goalsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i(TAG, "ANON Called downloadAppDataFromFirebaseStart -> Goals Ref ->  onDataChange");
                if (dataSnapshot.exists()) {
                    //user data found under migration UID
                    User.setCurrentUserKey(userKey);
                    Log.i(TAG, "ANON downloadAppDataFromFirebaseStart data found under UID");
                    downloadAppDataFromFirebaseGoals(userKey, dataSnapshot);
                } else {
                    Log.i(TAG, "ANON downloadAppDataFromFirebaseStart data NOT found");
                    //user data not found under migration UID so try under encoded email
                    String encodedEmail = UserBaseActivity.encodeEmail(uid);
                    // The uid argument is run through encodeEmail to form the legacy key that
                    // older accounts were stored under.
                    downloadAppDataFromFirebaseStartLegacy(userKey, uid, encodedEmail, providerId);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "ANON downloadAppDataFromFirebaseStart - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    private static void downloadAppDataFromFirebaseStartLegacy(String userKey, String uid, String encodedEmail, String providerId) {
        Log.i(TAG, "ANON Called downloadAppDataFromFirebaseStartLegacy");
        //Get order correct so goals come first, then tasks
        DatabaseReference goalsRef = getUsersGoalsRef(encodedEmail);
        // Same existence test on the goals node, but under the encoded-email key; when found, that
        // key becomes the current user key and every later read in the chain uses it instead of
        // userKey.
        goalsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i(TAG, "ANON Called downloadAppDataFromFirebaseStartLegacy -> Goals Ref ->  onDataChange");

                if (dataSnapshot.exists()) {
                    Log.i(TAG, "ANON downloadAppDataFromFirebaseStartLegacy datasnapshot DOES exist");
                    //user data found under legacy account
                    User.setCurrentUserKey(encodedEmail);
                    // Arguments map to migrateLegacyUserToUID's uid, email and encodedEmail
                    // parameters in that order, so userKey is passed as its uid and uid as its
                    // email; the migration runs before the goal inserts are queued.
                    migrateLegacyUserToUID(userKey, uid, encodedEmail);
                    downloadAppDataFromFirebaseGoals(encodedEmail, dataSnapshot);
                } else {
                    Log.e(TAG, "ANON - ERROR DOWNLOADING USER DATA. downloadAppDataFromFirebaseStartLegacy did not find any data under UID or under encoded email.");
                    // When no data is found under either key, this is treated as a new account and
                    // set up under the uid as its user key, with uid passed as the email.
                    User.setCurrentUserKey(userKey);
                    // The key handed to setUpNewUserData is read back from storage after
                    // setCurrentUserKey, so it is whatever getCurrentUserKey now returns rather
                    // than userKey directly.
                    setUpNewUserData(User.getCurrentUserKey(GoalsAndTasksApp.getContext(), "downloadAppDataFromFirebaseStartLegacy"), uid, providerId);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "ANON downloadAppDataFromFirebaseStartLegacy - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Chain order is goals, repeating tasks, collaborators, goal members, then tasks; each step
     * starts the next one from inside its own read callback, so their Runnables enter the download
     * queue in that order even though the reads themselves are asynchronous.
     */
    private static void downloadAppDataFromFirebaseGoals(String userKey, DataSnapshot dataSnapshot) {
        Log.i(TAG, "called downloadAppDataFromFirebaseGoals");
        final AppData appData = GoalsAndTasksApp.getAppData();

        for (DataSnapshot snapshotIterator : dataSnapshot.getChildren()) {
            // Each child is copied into a final local so its Runnable captures that one snapshot;
            // the loop only queues work, and the chain moves on to repeating tasks at once without
            // waiting for any insert to finish.
            final DataSnapshot goalSnapshot = snapshotIterator;
            //define the Runnable that will execute on the background thread
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Goal goalFromFB = goalSnapshot.getValue(Goal.class);
                    goalFromFB.setFirebaseKey(goalSnapshot.getKey());

                    // Inserts into the local store only, so downloaded goals are not written back
                    // to Firebase.
                    appData.insertGoalOnlyLocal(goalFromFB);
                }
            };
            firebaseDownloadQueue.execute(r);
        }

        //Execute next function on queue
        downloadAppDataFromFirebaseRepeatingTasks(userKey);
    }

    private static void downloadAppDataFromFirebaseTasks(String userKey) {
        Log.v(TAG, "called downloadAppDataFromFirebaseTasks");
        // Crashlytics custom keys record how far this method got, so a crash report shows whether
        // it stopped before the read, inside the callback or after queuing.
        final FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.setCustomKey("downloadAppDataFromFirebaseTasks", "aboutToStart");

        DatabaseReference tasksRef = getUsersTasksRef(userKey);

        tasksRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i(TAG, "Called downloadAppDataFromFirebase -> Tasks Ref ->  onDataChange");
                firebaseCrashlytics.setCustomKey("downloadAppDataFromFirebaseTasks", "insideOnDataChange");
                //Get local app data object
                final AppData appData = GoalsAndTasksApp.getAppData();

                //create a list of tasks to process after others so that subtasks are instered after parents
                final List<Task> childTasksToAdd = Collections.synchronizedList(new ArrayList<Task>());

                //add each task to room separately within background thread to avoid blocking main thread
                for (DataSnapshot snapshotIterator : dataSnapshot.getChildren()) {
                    // Tasks are read, repaired and sorted on the queue thread; those whose id is 0
                    // are held in the synchronized list, and every other task is inserted locally
                    // at once with its own id.
                    final DataSnapshot taskSnapshot = snapshotIterator;
                    //define the Runnable that will execute on the background thread
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // dataSnapshotToTask can return null, and such a child is skipped
                            // without any insert or write.
                            final Task taskFromFB = TaskPOJO.dataSnapshotToTask(taskSnapshot);
                            if (taskFromFB != null) {
                                taskFromFB.setFirebaseKey(taskSnapshot.getKey());

                                //Update FB if missing a shared field or notification key
                                Boolean updateFireBase = taskFromFB.checkForMissingSharedFields();
                                // A notification push id equal to OUT_OF_SYNC causes a new default
                                // notification to be created and its id stored on the task; that
                                // change, or missing shared fields, triggers a Firebase update
                                // before the local insert.
                                if (taskFromFB.getDefaultNotifPushID() != null && taskFromFB.getDefaultNotifPushID().equals(UserNotification.OUT_OF_SYNC)) {
                                    //make a notification with the key that already exists
                                    Log.i(TAG, "adding notification " + taskFromFB.getFirebaseKey());
                                    UserNotification notification = UserNotification.makeAndWriteDefaulTaskNotif(taskFromFB, GoalsAndTasksApp.context);
                                    String notifKey = notification.getNotificationPushID();
                                    taskFromFB.setDefaultNotifPushID(notifKey);
                                    updateFireBase = true;
                                }
                                // updateTaskOnlyFirebase writes to Firebase only; adding the task
                                // to the local store is left to the insert below or to the
                                // deferred Runnable.
                                if (updateFireBase) {
                                    appData.updateTaskOnlyFirebase(taskFromFB);
                                }

                                // Deferring id-0 tasks to the final Runnable means every other
                                // task from this snapshot is inserted before any of them.
                                if (taskFromFB.getId() == 0) { //subtask
                                    childTasksToAdd.add(taskFromFB);
                                } else { //parent task
                                    //insert without also storing in firebase
                                    appData.insertTaskOnlyLocal(taskFromFB);
                                }
                            }
                        }
                    };

                    firebaseDownloadQueue.execute(r);
                }

                //run the insertion of subtasks after parent tasks have been entered
                firebaseDownloadQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        // This Runnable is submitted after every per-task Runnable from the
                        // snapshot, so on the one-at-a-time queue the list is complete when it
                        // runs; the lock guards iteration over the synchronized list.
                        synchronized (childTasksToAdd) {
                            for (final Task taskLocalDB: childTasksToAdd) {
                                // Each deferred task takes the id assigned by the local insert,
                                // which is then written back to Firebase so later reads carry it;
                                // for example a task downloaded with id 0 that receives local id
                                // 42 is stored in Firebase with 42.
                                int id = appData.insertTaskOnlyLocal(taskLocalDB);
                                taskLocalDB.setId(id);
                                appData.updateTaskOnlyFirebase(taskLocalDB);
                            }
                        }
                    }
                });
                firebaseCrashlytics.setCustomKey("downloadAppDataFromFirebaseTasks", "endOfOnDataChange");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "downloadAppDataFromFirebaseTasks - onCancelled : " + databaseError.getMessage());
            }
        });
    }

    private static void downloadAppDataFromFirebaseRepeatingTasks(String userKey) {
        Log.i(TAG, "Called downloadAppDataFromFirebaseRepeatingTasks");
        DatabaseReference tasksRef = getUsersRepeatingTasksRef(userKey);

        tasksRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i(TAG, "Called downloadAppDataFromFirebaseRepeatingTasks -> Repeating Tasks Ref ->  onDataChange");
                //Get local app data object - single instance method from GoalsAndTasksApp.java
                final AppData appData = GoalsAndTasksApp.getAppData();

                //add each task to room separately within background thread
                for (DataSnapshot snapshotIterator : dataSnapshot.getChildren()) {
                    // Repeating tasks are read as RepeatingTaskPOJO and converted with
                    // asRepeatingTask before the local insert; they are queued like goals, and the
                    // chain then moves on to collaborators without waiting.
                    final DataSnapshot rtSnapshot = snapshotIterator;
                    //define the Runnable that will execute on the background thread
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // Conversion happens inside the Runnable, so a child that cannot be
                            // converted fails on the queue thread rather than in the read
                            // callback.
                            RepeatingTask rtFromFB = rtSnapshot.getValue(RepeatingTaskPOJO.class).asRepeatingTask();
                            rtFromFB.setFirebaseKey(rtSnapshot.getKey());

                            appData.insertRepeatingTaskOnlyLocal(rtFromFB);
                        }
                    };

                    firebaseDownloadQueue.execute(r);
                }

                //Execute next function on queue
                downloadAppDataFromFirebaseCollab(userKey);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "downloadAppDataFromFirebaseRepeatingTasks - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    private static void downloadAppDataFromFirebaseCollab(String userKey) {
        Log.i(TAG, "Called downloadAppDataFromFirebaseCollab");
        DatabaseReference collabRef = getUsersCollaboratorsRef(userKey);

        collabRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i(TAG, "Called downloadAppDataFromFirebaseCollab -> Collab Ref ->  onDataChange");

                //Get local app data object
                final AppData appData = GoalsAndTasksApp.getAppData();

                //add each collaborator to room separately within background thread
                for (DataSnapshot snapshotIterator : dataSnapshot.getChildren()) {
                    // Collaborators are inserted into the local store only, with no Firebase
                    // write; the chain continues to goal members as soon as they are queued.
                    final DataSnapshot cSnapshot = snapshotIterator;
                    //define the Runnable that will execute on the background thread
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            Collaborator collabFromFB = cSnapshot.getValue(Collaborator.class);
                            collabFromFB.setFirebaseKey(cSnapshot.getKey());

                            //insert only into Room without firing new event listeners
                            appData.insertCollaboratorOnlyLocal(collabFromFB);
                        }
                    };

                    firebaseDownloadQueue.execute(r);
                }

                //Execute next function on queue
                downloadAppDataFromFirebaseGoalMembers(userKey);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "downloadAppDataFromFirebaseCollab - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    private static void downloadAppDataFromFirebaseGoalMembers(String userKey) {
        Log.i(TAG, "Called downloadAppDataFromFirebaseGoalMembers");
        DatabaseReference gmRef = getUsersGoalMembersRef(userKey);
        gmRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i(TAG, "Called downloadAppDataFromFirebaseGoalMembers -> GoalMembers Ref ->  onDataChange");
                //Get local app data object - single instance method from GoalsAndTasksApp.java
                final AppData appData = GoalsAndTasksApp.getAppData();

                //add each goal member to room separately within background thread
                for (DataSnapshot snapshotIterator : dataSnapshot.getChildren()) {
                    // Goal members follow the same pattern, and tasks are started only after their
                    // Runnables are queued.
                    final DataSnapshot gmSnapshot = snapshotIterator;
                    //define the Runnable that will execute on the background thread
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            GoalMember gmFromFB = gmSnapshot.getValue(GoalMember.class);
                            gmFromFB.setFirebaseKey(gmSnapshot.getKey());

                            appData.insertGoalMemberOnlyLocal(gmFromFB);
                        }
                    };

                    firebaseDownloadQueue.execute(r);
                }

                // Tasks are read last, so their Runnables and the deferred id-0 Runnable queue
                // behind all goals, repeating tasks, collaborators and goal members already
                // submitted.
                downloadAppDataFromFirebaseTasks(userKey);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "downloadAppDataFromFirebaseGoalMembers - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Instance method: the listener handles it stores belong to this object, so
     * removeFirebaseEventListeners must be called on the same instance with the same userKey to
     * detach them.
     */
    public void addFirebaseEventListeners(String userKey, SharedPreferences prefs) {
        Log.v(TAG, "called addFirebaseEventListeners");

        // Anonymous users get no live listeners, and nothing is attached while the initial
        // download flag is set; in both cases the listener fields, the sync timestamps and the
        // event queue are left as they were.
        if (!User.isUserAnon(GoalsAndTasksApp.getContext())) {
            if (!GoalsAndTasksApp.getApplication().getInMiddleOfInitalDataDownload()) {
                Log.i(TAG, "addFirebaseEventListeners called and progressing");

                //pull timestamps from shared prefs
                String dataSyncLastString = getLastSynced(prefs);

                //set up a serial executor queue for firebase updates since we have to wait on some fields and then perform different actions
                firebaseEventQueue = new SerialExecutor("firebaseEventQueue");

                //create location to listen to changes to data
                tasksListener = addFirebaseTaskEventListeners(userKey, dataSyncLastString);
                // Only tasks are filtered by the sync timestamp; the goal, repeating task,
                // collaborator and goal member listeners receive every existing child as
                // onChildAdded when attached, and their conflict checks decide what to keep.
                goalsListener = addFirebaseGoalEventListeners(userKey);
                repeatingTasksListener = addFirebaseRepeatingTaskEventListeners(userKey);
                collabListener = addFirebaseCollaboratorsEventListeners(userKey);
                gmListener = addFirebaseGoalMembersEventListeners(userKey);

                // The shared-goal listeners are attached but not stored in fields, so
                // removeFirebaseEventListeners does not detach them.
                addFirebaseSharedGoalEventListeners();

                //check that local data is up to date
                downloadProfileDataFromFirebaseAndCompareToSharedPrefs(userKey);
            }
        }
    }

    /**
     * Each call advances the window: the previous datasync_next becomes datasync_last and the
     * return value, and the current UTC time becomes datasync_next. The first run returns 0; a
     * session started at time A stores A, so the next session returns A and listens for tasks
     * changed at or after A. Calling it twice in one session narrows the window to the gap between
     * the calls.
     */
    private String getLastSynced(SharedPreferences prefs) {
        // The default 0 applies only when datasync_next has never been written, which gives the
        // widest window on a first run.
        dataSyncLast = prefs.getString(KEY_DATASYNC_NEXT, "0");
        SharedPreferences.Editor editor = prefs.edit();

        //store the last synced into it's own location
        editor.putString(KEY_DATASYNC_LAST, dataSyncLast);

        //store next synced as now in UTC
        dataSyncNext = Schedule.createUTCTimestamp();
        // The new timestamp is taken before any listener is attached, so changes made while this
        // session's listeners are being set up fall inside the next session's window as well.
        editor.putString(KEY_DATASYNC_NEXT, dataSyncNext);

        editor.apply();

        Log.i(TAG, "Called getLastSynced with timestamps: " + dataSyncLast + " | " + dataSyncNext);

        return dataSyncLast;
    }


    /**
     * References are rebuilt from userKey, so the key must match the one used when adding; each
     * listener is removed only if its field was set.
     */
    public void removeFirebaseEventListeners(String userKey) {
        if (tasksListener != null) {
            getUsersTasksRef(userKey).removeEventListener(tasksListener);
        }
        if (goalsListener != null) {
            getUsersGoalsRef(userKey).removeEventListener(goalsListener);
        }
        if (repeatingTasksListener != null) {
            getUsersRepeatingTasksRef(userKey).removeEventListener(repeatingTasksListener);
        }
        if (collabListener != null) {
            getUsersCollaboratorsRef(userKey).removeEventListener(collabListener);
        }
        if (gmListener != null) {
            getUsersGoalMembersRef(userKey).removeEventListener(gmListener);
        }
    }

    /**
     * Returns the listener handle for removeFirebaseEventListeners; additions go through the event
     * queue, while changes are applied directly in the callback.
     */
    private static ChildEventListener addFirebaseTaskEventListeners(String userKey, String timestamp) {

        Log.i(TAG, "called addFirebaseEventListeners");
        final FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.setCustomKey("addFirebaseTaskEventListeners", "listenerNotCreatedYet");

        // Orders tasks by timestampLastChanged and starts at the given value, so only tasks whose
        // timestampLastChanged sorts at or after the last session start arrive as onChildAdded;
        // older tasks are not delivered to this listener.
        Query tasksRef = getUsersTasksRef(userKey).orderByChild("timestampLastChanged").startAt(timestamp);
        firebaseCrashlytics.setCustomKey("addFirebaseTaskEventListeners", "onlyQueryCreated");

        return tasksRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot dataSnapshot, String s) {
                firebaseCrashlytics.setCustomKey("addFirebaseTaskEventListeners", "justBeforeRun");

                //This just takes the task from firebase, insert to db (if not already), and addes firebase key
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        firebaseCrashlytics.setCustomKey("addFirebaseTaskEventListeners", "insideRun");

                        // The snapshot is converted inside the Runnable, so parsing, notification
                        // creation and the conflict check run one task at a time in arrival order.
                        Task taskFromFB = TaskPOJO.dataSnapshotToTask(dataSnapshot);
                        if (taskFromFB != null) {
                            taskFromFB.setFirebaseKey(dataSnapshot.getKey());
                            AppData appData = GoalsAndTasksApp.getAppData();

                            //Update FB if missing a shared field or notification key
                            Boolean updateFireBase = taskFromFB.checkForMissingSharedFields();
                            if (taskFromFB.getDefaultNotifPushID() != null && taskFromFB.getDefaultNotifPushID().equals(UserNotification.OUT_OF_SYNC)) {
                                //make a notification with the key that already exists
                                UserNotification notification = UserNotification.makeAndWriteDefaulTaskNotif(taskFromFB, GoalsAndTasksApp.context);
                                String notifKey = notification.getNotificationPushID();
                                taskFromFB.setDefaultNotifPushID(notifKey);
                                updateFireBase = true;
                            }
                            if (updateFireBase) {
                                appData.updateTaskOnlyFirebase(taskFromFB);
                            }

                            // determineTaskConflict picks the branch: 0 inserts locally and writes
                            // the assigned id back to Firebase, 1 drops the Firebase copy, 2
                            // pushes the local task over Firebase, 3 overwrites the local task
                            // with Firebase, 4 inserts a conflict copy; any other value is only
                            // logged.
                            int conflict = appData.determineTaskConflict(taskFromFB);

                            if (conflict == 0) { //no conflict, safe to insert without firing new event listeners
                                int id = appData.insertTaskOnlyLocal(taskFromFB);
                                taskFromFB.setId(id);
                                appData.updateTaskOnlyFirebase(taskFromFB);
                            } else if (conflict == 1) {
                                //FB data is ignored
                                return;
                            } else if (conflict == 2) {
                                //Room data will overwrite firebase
                                Task roomTask = Task.getTask(taskFromFB.getId());
                                appData.updateTaskOnlyFirebase(roomTask);
                                return;
                            } else if (conflict == 3) {
                                //OVERRIDING LOCAL FOR NOW
                                appData.updateTaskOnlyLocal(taskFromFB);
                                return;
                            } else if (conflict == 4) {
                                appData.insertTaskWithConflict(taskFromFB);
                                return;
                            } else {
                                Log.e(TAG, "Something has gone terribly wrong in Firebase onChildAdded event, conflict value is " + Integer.toString(conflict));
                            }
                        }
                    }
                };
                // Only additions are queued; changes handled in onChildChanged do not wait for
                // queued additions, so a change can be applied locally before the addition of the
                // same task has run.
                firebaseEventQueue.execute(r);

                firebaseCrashlytics.setCustomKey("addFirebaseTaskEventListeners", "afterRun");
            }

            @Override
            public void onChildChanged(final DataSnapshot dataSnapshot, String s) {
                Log.i(TAG, "addFirebaseTaskEventListeners Firebase Event onChildChanged called");
                firebaseCrashlytics.setCustomKey("addFirebaseTaskEventListeners", "StartOnChildChanged");

                // Every change overwrites the local task without a conflict check, after the same
                // shared-field and notification repairs as onChildAdded; the Firebase write-back
                // is issued before the local update.
                boolean updateFirebase = false;
                // Unlike onChildAdded, this runs on the listener thread; a task that cannot be
                // parsed is skipped.
                Task taskFromFB = TaskPOJO.dataSnapshotToTask(dataSnapshot);
                // A task that cannot be parsed ends the callback before any write to Firebase or
                // to the local store.
                if (taskFromFB == null) {
                    return;
                }
                taskFromFB.setFirebaseKey(dataSnapshot.getKey());

                //confirm goal tags are synced, if not update Firebase
                updateFirebase = taskFromFB.checkForMissingSharedFields();

                AppData appData = GoalsAndTasksApp.getAppData();

                if (taskFromFB.getDefaultNotifPushID() != null && taskFromFB.getDefaultNotifPushID().equals(UserNotification.OUT_OF_SYNC)) {
                    //make a notification with the key that already exists
                    Log.i(TAG, "adding notification " + taskFromFB.getFirebaseKey());
                    UserNotification notification = UserNotification.makeAndWriteDefaulTaskNotif(taskFromFB, GoalsAndTasksApp.context);
                    String notifKey = notification.getNotificationPushID();
                    taskFromFB.setDefaultNotifPushID(notifKey);
                    updateFirebase = true;
                }

                if (updateFirebase) { //if something on firebase needs to be updated to match local version call the update
                    appData.updateTaskOnlyFirebase(taskFromFB);
                }

                //update local task without triggering listeners again
                appData.updateTaskOnlyLocal(taskFromFB);
                firebaseCrashlytics.setCustomKey("addFirebaseTaskEventListeners", "endOnChildChanged");
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                //Remote firebase doesn't call this - actual deletion handled by app
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                //this doesn't apply in the app
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "addFirebaseTaskEventListeners - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    private static ChildEventListener addFirebaseGoalEventListeners(String userKey) {
        DatabaseReference goalsRef = getUsersGoalsRef(userKey);
        GoalsAndTasksApp.getAppData();

        // Runs directly in the listener callbacks, not on a queue; the conflict codes mean the
        // same as in the task listener, with code 2 reading the local goal by id through AppData
        // before pushing it to Firebase.
        return goalsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                //This just takes the goal from firebase, insert to db (if not already), and add the firebase key
                Goal goalFromFB = dataSnapshot.getValue(Goal.class);
                goalFromFB.setFirebaseKey(dataSnapshot.getKey());

                AppData appData = GoalsAndTasksApp.getAppData();

                // Code 0 inserts the goal locally without writing an id back to Firebase, unlike
                // the task and goal member listeners.
                int conflict = appData.determineGoalConflict(goalFromFB);

                if (conflict == 0) { //no conflict, safe to insert without firing new event listeners
                    appData.insertGoalOnlyLocal(goalFromFB);
                } else if (conflict == 1) {
                    //FB data is ignored
                    return;
                } else if (conflict == 2) {
                    //Room data will overwrite firebase
                    Goal roomGoal = appData.getGoalById(goalFromFB.getId());
                    appData.updateGoalOnlyFirebase(roomGoal);
                    return;
                } else if (conflict == 3) {
                    //Certain conflict cases require more logic to reslolve, use FB data for now (easier)
                    appData.updateGoalOnlyLocal(goalFromFB);
                    return;
                } else if (conflict == 4) {
                    appData.insertGoalWithConflict(goalFromFB);
                    return;
                } else {
                    Log.e(TAG, "Something has gone terribly wrong in Firebase onChildAdded event, conflict value is " + Integer.toString(conflict));
                }

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.i(TAG, "addFirebaseGoalEventListeners Firebase Event onChildChanged called");

                // Changes always overwrite the local goal, with no conflict check and no repair
                // step.
                AppData appData = GoalsAndTasksApp.getAppData();

                Goal goalFromFB = dataSnapshot.getValue(Goal.class);
                goalFromFB.setFirebaseKey(dataSnapshot.getKey());

                //TODO: Resolve if subtasks need to be updated, if collabs have been added/removed, etc
                //Default for now is to overwrite local with firebase every change without checking

                appData.updateGoalOnlyLocal(goalFromFB);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                //Remote firebase doesn't call this - actual deletion handled by app
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                //this doesn't apply in the app
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "addFirebaseGoalEventListeners - onCancelled: " + databaseError.getMessage());
            }
        });

    }

    private static ChildEventListener addFirebaseRepeatingTaskEventListeners(String userKey) {
        Log.i(TAG, "called addFirebaseRepeatingTaskEventListeners");
        DatabaseReference repeatingTasksRef = getUsersRepeatingTasksRef(userKey);

        return repeatingTasksRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // The snapshot is read as RepeatingTaskPOJO and converted, as in the initial
                // download; id -2 bypasses the conflict check and goes through importRepeatingTask
                // with true.
                RepeatingTask rtFromFB = dataSnapshot.getValue(RepeatingTaskPOJO.class).asRepeatingTask();
                rtFromFB.setFirebaseKey(dataSnapshot.getKey());
                AppData appData = GoalsAndTasksApp.getAppData();

                if (rtFromFB.getId() == -2) { //repeating task being imported
                    appData.importRepeatingTask(rtFromFB, true);
                } else {

                    // Only codes 0, 1 and 4 have branches here; codes 2 and 3, which the other
                    // listeners handle, fall through to the error log and leave both sides as they
                    // are.
                    int conflict = appData.determineRepeatingTaskConflict(rtFromFB);

                    if (conflict == 0) { //no conflict, safe to insert without firing new event listeners
                        appData.insertRepeatingTaskOnlyLocal(rtFromFB);
                    } else if (conflict == 1) {
                        //FB data is ignored
                        return;
                    } else if (conflict == 4) {
                        appData.insertRepeatingTaskWithConflict(rtFromFB);
                    } else {
                        Log.e(TAG, "Something has gone terribly wrong in Firebase onChildAdded event, conflict value is " + Integer.toString(conflict));
                    }
                }
            }

            //For now, repeating tasks not editable from firebase
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Changes are only logged, so an edit made in Firebase to an existing repeating
                // task never reaches the local store through this listener.
                Log.e(TAG, "addFirebaseRepeatingTaskEventListeners Firebase Event onChildChanged called for a Repeating Task -- REPEATING TASKS ARE NEVER UPDATED");
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                //Remote firebase doesn't call this - actual deletion handled by app
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                //this doesn't apply in the app
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "addFirebaseRepeatingTaskEventListeners - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    private static ChildEventListener addFirebaseCollaboratorsEventListeners(String userKey)
    {
        Log.i(TAG, "called addFirebaseCollaboratorsEventListeners");
        DatabaseReference collabRef = getUsersCollaboratorsRef(userKey);

        return collabRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                //This just takes the collaborator from firebase, insert to db (if not already), and add the firebase key
                Collaborator collabFromFB = dataSnapshot.getValue(Collaborator.class);
                collabFromFB.setFirebaseKey(dataSnapshot.getKey());

                AppData appData = GoalsAndTasksApp.getAppData();

                // Same conflict codes as the goal listener, with code 2 reading the local
                // collaborator through Collaborator.getFromID; code 0 inserts locally without
                // writing an id back to Firebase.
                int conflict = appData.determineCollabConflict(collabFromFB);

                if (conflict == 0) { //no conflict, safe to insert without firing new event listeners
                    appData.insertCollaboratorOnlyLocal(collabFromFB);
                } else if (conflict == 1) {
                    //FB data is ignored
                    return;
                } else if (conflict == 2) {
                    //Room data will overwrite firebase
                    Collaborator roomCollab = Collaborator.getFromID(collabFromFB.getId());
                    appData.updateCollaboratorOnlyFirebase(roomCollab);
                    return;
                } else if (conflict == 3) {
                    //Certain conflict cases require more logic to reslolve, use FB data for now (easier)
                    appData.updateCollaboratorOnlyLocal(collabFromFB);
                    return;
                } else if (conflict == 4) {
                    appData.insertCollaboratorWithConflict(collabFromFB);
                    return;
                } else {
                    Log.e(TAG, "Something has gone terribly wrong in Firebase onChildAdded event, conflict value is " + Integer.toString(conflict));
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.i(TAG, "addFirebaseCollaboratorsEventListeners Firebase Event onChildChanged called");
                // Changes overwrite the local collaborator without a conflict check.
                Collaborator collabFromFB = dataSnapshot.getValue(Collaborator.class);
                collabFromFB.setFirebaseKey(dataSnapshot.getKey());
                AppData appData = GoalsAndTasksApp.getAppData();
                appData.updateCollaboratorOnlyLocal(collabFromFB);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                //Remote firebase doesn't call this - actual deletion handled by app
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                //this doesn't apply in the app
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "addFirebaseCollaboratorsEventListeners - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    private static ChildEventListener addFirebaseGoalMembersEventListeners(String userKey)
    {
        Log.i(TAG, "called addFirebaseGoalMembersEventListeners");
        DatabaseReference gmRef = getUsersGoalMembersRef(userKey);

        return gmRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                //This just takes the goal member from firebase, insert to db (if not already), and add the firebase key
                GoalMember roomMember;
                GoalMember gmFromFB = dataSnapshot.getValue(GoalMember.class);
                gmFromFB.setFirebaseKey(dataSnapshot.getKey());

                AppData appData = GoalsAndTasksApp.getAppData();

                // Same conflict codes as the other listeners, with code 2 reading the local member
                // through GoalMember.getFromID.
                int conflict = appData.determineGoalMemberConflict(gmFromFB);

                if (conflict == 0) { //no conflict, safe to insert without firing new event listeners
                    // The insert result is narrowed to int and written back to Firebase as the
                    // member's id, so both copies carry the same id after a conflict-free insert.
                    int id = (int) appData.insertGoalMemberOnlyLocal(gmFromFB);
                    gmFromFB.setId(id);
                    appData.updateGoalMemberOnlyFirebase(gmFromFB);
                } else if (conflict == 1) {
                    //FB data is ignored
                    return;
                } else if (conflict == 2) {
                    //Room data will overwrite firebase
                    roomMember = GoalMember.getFromID(gmFromFB.getId());
                    appData.updateGoalMemberOnlyFirebase(roomMember);
                    return;
                } else if (conflict == 3) {
                    //Certain conflict cases require more logic to reslolve, use FB data for now (easier)
                    appData.updateGoalMemberOnlyLocal(gmFromFB);
                    return;
                } else if (conflict == 4) {
                    appData.insertGoalMemberWithConflict(gmFromFB);
                    return;
                } else {
                    Log.e(TAG, "Something has gone terribly wrong in Firebase onChildAdded event, conflict value is " + Integer.toString(conflict));
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.i(TAG, "addFirebaseGoalMembersEventListeners Firebase Event onChildChanged called");
                GoalMember gmFromFB = dataSnapshot.getValue(GoalMember.class);
                gmFromFB.setFirebaseKey(dataSnapshot.getKey());
                AppData appData = GoalsAndTasksApp.getAppData();
                appData.updateGoalMemberOnlyLocal(gmFromFB);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                //Remote firebase doesn't call this - actual deletion handled by app
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                //this doesn't apply in the app
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "addFirebaseGoalMembersEventListeners - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    private static void addFirebaseSharedGoalEventListeners() {
        Log.i(TAG, "called addFirebaseSharedGoalEventListeners");

        // The goal list held by the application is read once; only goals it contains at this
        // moment and whose is_shared equals Goal.IS_SHARED get listeners here.
        List<Goal> goalsList = GoalsAndTasksApp.getApplication().getGoalsList();
        for(Goal goal : goalsList) {
            // Listeners are attached for goals with is_shared equal to 1 in the in-memory goal
            // list at the time of the call. A goal shared later gets them when it is shared.
            boolean isShared = goal.getIs_shared() == Goal.IS_SHARED;

            if (isShared) {
                addFirebaseSharedGoalEventListeners(goal);
            }
        }
    }

    /**
     * Attaches three listeners for one goal, all keyed by its Firebase key, with the local id
     * passed along for the callbacks; the handles these calls return are not kept by this method.
     */
    public static void addFirebaseSharedGoalEventListeners(Goal goal) {
        int goalID = goal.getId();
        String goalKey = goal.getFirebaseKey();

        addFirebaseSharedGoalMemberInfoEventListener(goalKey, goalID);
        addFirebaseSharedGoalNameEventListener(goalKey, goalID);
        addFirebaseSharedGoalInvitedEventListener(goalKey, goalID);
    }

    static ChildEventListener addFirebaseSharedGoalMemberInfoEventListener(String goalKey, final int goalID) {
        Log.i(TAG, "called addFirebaseSharedGoalMemberInfoEventListener for " + goalKey);
        DatabaseReference sharedMembersInfoRef = getSharedGoalMemberInfoRef(goalKey);

        return sharedMembersInfoRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // The child key is a member's key and the value a GoalMemberPOJO; the member is
                // first imported as a collaborator to get a local collaborator id, then matched by
                // goal and collaborator id to a goal member.
                String memberKey = dataSnapshot.getKey();
                GoalMemberPOJO member = dataSnapshot.getValue(GoalMemberPOJO.class);

                Collaborator newCollab = new Collaborator(member.getNickname(), member.getEmail(), memberKey);
                // importCollaborator is called with true here, while the invited listener passes
                // false for collaborators built from an email alone.
                int collabID = GoalsAndTasksApp.getAppData().importCollaborator(newCollab, true);

                //Get the GoalMember instance based on ObjectID, or create with no ID if new
                GoalMember goalMember;
                // The returned goal member may be new and without an id; importGoalMember then
                // applies the stored status together with the goal and collaborator ids.
                goalMember = GoalsAndTasksApp.getAppData().getGoalMemberFromValues(goalID, collabID);

                //import the goal member
                GoalsAndTasksApp.getAppData().importGoalMember(goalMember, member.getStatus(), goalID, collabID);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.i(TAG, "addFirebaseSharedGoalMemberInfoEventListener Firebase Event onChildChanged called");
                // onChildChanged looks the local goal id up again from the goal's Firebase key
                // instead of using the captured goalID, then repeats the same import steps.
                String memberKey = dataSnapshot.getKey();
                GoalMemberPOJO member = dataSnapshot.getValue(GoalMemberPOJO.class);

                //Get goalID again from the goal's firebase key
                int goalIDTemp = Goal.getDBIdFromFBKey(goalKey);

                Collaborator newCollab = new Collaborator(member.getNickname(), member.getEmail(), memberKey);
                int collabID = GoalsAndTasksApp.getAppData().importCollaborator(newCollab, true);

                //Get the GoalMember instance based on ObjectID, or create with no ID if new
                GoalMember goalMember = GoalsAndTasksApp.getAppData().getGoalMemberFromValues(goalIDTemp, collabID);

                //import the goal member
                GoalsAndTasksApp.getAppData().importGoalMember(goalMember, member.getStatus(), goalIDTemp, collabID);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                //User has been removed from shared goal -- ALL NEED TO IMPLEMENT THIS
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                //this doesn't apply in the app
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "addFirebaseSharedGoalMemberInfoEventListener - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    static ChildEventListener addFirebaseSharedGoalInvitedEventListener(String goalKey, final int goalID) {
        Log.i(TAG, "called addFirebaseSharedGoalInvitedEventListener for " + goalKey);
        DatabaseReference sharedInvitedRef = getSharedGoalInvitedRef(goalKey);
        Log.i(TAG, "addFirebaseSharedGoalInvitedEventListener ref: " + sharedInvitedRef.toString());

        return sharedInvitedRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // The child key is an encoded email and the value a status; Firebase returns whole
                // numbers as Long, so the cast needs the status stored as an integer.
                String encodedEmail = dataSnapshot.getKey();
                Long statusLong = (Long) dataSnapshot.getValue(); //Firebase doesn't have ints
                int status = statusLong.intValue();

                // The email is decoded from the key so a collaborator holding only an email can be
                // imported.
                String email = UserBaseActivity.reverseEncodeEmail(encodedEmail);

                //Get the collaborator instance based on email, or create without ID
                Collaborator collab = new Collaborator(email);
                // The collaborator id returned here, not a stored one, links the goal member to
                // this invitee.
                int collabID = GoalsAndTasksApp.getAppData().importCollaborator(collab,  false);

                //Get the GoalMember instance based on ObjectID, or create with no ID if new
                GoalMember goalMember;
                goalMember = GoalsAndTasksApp.getAppData().getGoalMemberFromValues(goalID, collabID);

                //import the goal member
                GoalsAndTasksApp.getAppData().importGoalMember(goalMember, status, goalID, collabID);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.i(TAG, "addFirebaseSharedGoalInvitedEventListener Firebase Event onChildChanged called");
                // Changes repeat the addition steps, but with the goal id looked up again from the
                // Firebase key as in the member-info listener.
                String encodedEmail = dataSnapshot.getKey();
                Long statusLong = (Long) dataSnapshot.getValue(); //Firebase doesn't have ints
                int status = statusLong.intValue();

                //Get goalID again from the goal's firebase key
                int goalIDTemp = Goal.getDBIdFromFBKey(goalKey);

                String email = UserBaseActivity.reverseEncodeEmail(encodedEmail);

                //Get the collaborator instance based on email, or create without ID
                Collaborator collab = new Collaborator(email);
                int collabID = GoalsAndTasksApp.getAppData().importCollaborator(collab, false);

                //Get the GoalMember instance based on ObjectID, or create with no ID if new
                GoalMember goalMember;
                goalMember = GoalsAndTasksApp.getAppData().getGoalMemberFromValues(goalIDTemp, collabID);

                //import the goal member
                GoalsAndTasksApp.getAppData().importGoalMember(goalMember, status, goalIDTemp, collabID);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                //User has been removed from shared goal -- ALL NEED TO IMPLEMENT THIS
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                //this doesn't apply in the app
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "addFirebaseSharedGoalInvitedEventListener - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    static ValueEventListener addFirebaseSharedGoalNameEventListener(String goalKey, final int goalID) {
        Log.i(TAG, "called addFirebaseSharedGoalNameEventListener for " + goalKey);
        // Listens to copy/name of the shared goal; addValueEventListener fires once with the
        // current value and again on each change, so the local name is also overwritten at attach
        // time.
        DatabaseReference sharedNameRef = getSharedGoalCopyRef(goalKey).child("name");
        Log.i(TAG, "addFirebaseSharedGoalNameEventListener ref: " + sharedNameRef.toString());

        return sharedNameRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing name node yields null, and that null is set as the goal name.
                String goalName = (String) dataSnapshot.getValue();
                Log.i(TAG, "addFirebaseSharedGoalNameEventListener Firebase Event onDataChange called with " + goalName);

                //Get local app data object
                AppData appData = GoalsAndTasksApp.getAppData();
                // Uses AppData.updateGoal, not updateGoalOnlyLocal as the goal child listener
                // does, and reads the goal by the id captured at attach time.
                Goal goal = Goal.getfromID(goalID);
                goal.setName(goalName);
                appData.updateGoal(goal);

                //updated global goal list (UI will likely need this)
                GoalsAndTasksApp app = GoalsAndTasksApp.getApplication();
                // Refreshing the in-memory goal list lets anything reading it see the new name
                // without reloading from the store.
                app.refreshGoalsList();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "addFirebaseSharedGoalNameEventListener - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    //----  END OF USER METHODS  ----//


    //----  DEVICE METHODS  ----//

    public static void updateUserProfileMultiDevice(Boolean isMultiDevice, String userKey) {
        DatabaseReference ref = getUsersProfileRef(userKey);
        // Writes only the proMultiDevice child of the profile, storing the given Boolean as is.
        ref.child("proMultiDevice").setValue(isMultiDevice);
    }

    public static void addDeviceIdToLog(String iidToken, String userKey) {
        if (iidToken == null) {
            Log.w(TAG, "addDeviceIdToLog called with null iid - skipping log entry");
            return;
        }
        DatabaseReference ref = getUsersDevicesLogRef(userKey);
        // Each call adds a log entry keyed by a new timestamp, so repeated calls with the same
        // token make separate entries.
        String timestamp = Schedule.createFirebaseTimestamp();

        ref.child(timestamp).setValue(iidToken);
    }

    private static void addDeviceIdToList(String iidToken, String userKey) {
        // Entries are keyed by the token; first-added and name are written as two separate
        // children, and checkDeviceName later compares that name with Build.MODEL on the current
        // device.
        DatabaseReference deviceListRef = getUsersDevicesListRef(userKey);
        DatabaseReference ref = deviceListRef.child(iidToken);

        String timestamp = Schedule.createFirebaseTimestamp();
        ref.child("first-added").setValue(timestamp);
        ref.child("name").setValue(Build.MODEL);
    }

    public static void checkDeviceIdInList(final String iidToken, String userKey) {
        // Handle null token
        if (iidToken == null) {
            Log.w(TAG, "checkDeviceIdInList called with null iid - token not yet available, will check on next launch");
            return;
        }

        // The token is added only when it is not already a child of devices-list, so first-added
        // keeps the time of the first sighting; a null snapshot is recorded as a Crashlytics key
        // and the token is added anyway.
        final DatabaseReference deviceListRef = getUsersDevicesListRef(userKey);

        deviceListRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (!dataSnapshot.child(iidToken).exists()) {
                        //this iid token is not already in the list
                        addDeviceIdToList(iidToken, userKey);
                    }
                } else {
                    FirebaseCrashlytics.getInstance().setCustomKey("DeviceListSnapshotNull", deviceListRef.toString());
                    addDeviceIdToList(iidToken, userKey);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "checkDeviceIdInList - onCancelled: " + databaseError.getMessage());
            }
        });

    }

    public static void setDeviceAsDefault(String iidToken, String userKey) {
        Log.d(TAG, "called setDeviceAsDefault with userKey: " + userKey + " | iid: " + iidToken);
        DatabaseReference ref = getUsersDevicesDefaultRef(userKey);
        ref.setValue(iidToken);
    }

    /**
     * Outcomes: no stored default and no token logs only; no stored default goes to
     * checkDeviceList; a stored default with no token logs only; different tokens go to
     * checkDeviceName against the stored default; equal tokens change nothing.
     */
    public static void checkDeviceDefaultId(final String currentDeviceIid, final String userKey) {
        DatabaseReference ref = getUsersDevicesDefaultRef(userKey);

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The default node holds a single token string, so a missing node reads as null
                // and sends the check down the device-list path.
                String defaultDeviceIid = (String) dataSnapshot.getValue();
                
                Log.d(TAG, "checkDeviceDefaultId - Current device IID: " + currentDeviceIid);
                Log.d(TAG, "checkDeviceDefaultId - Firebase default device ID: " + defaultDeviceIid);
                
                if (defaultDeviceIid == null && currentDeviceIid == null) {
                    Log.e(TAG, "checkDeviceDefaultId - Both Firebase default and current device IID are null!");
                    return;
                }

                //no default has been set yet, so check for other devices
                if (defaultDeviceIid == null) {
                    Log.i(TAG, "checkDeviceDefaultId - Firebase default device not set. Checking device list to determine action.");
                    checkDeviceList(currentDeviceIid, userKey);
                }
                // Handle case where we have a default but current device ID is null - this should not happen
                else if (currentDeviceIid == null) {
                    Log.e(TAG, "checkDeviceDefaultId - Current device IID is null but Firebase has default: " + defaultDeviceIid);
                    return;
                }
                //this is not the default device
                else if (!currentDeviceIid.equals(defaultDeviceIid)) {
                    Log.w(TAG, "checkDeviceDefaultId - Device IDs don't match! Current: " + currentDeviceIid + " vs Default: " + defaultDeviceIid);
                    checkDeviceName(currentDeviceIid, defaultDeviceIid, userKey);
                }
                else {
                    Log.i(TAG, "checkDeviceDefaultId - Device IDs match! This is the default device. All good.");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "checkDeviceDefaultId - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    private static void checkDeviceName(final String currentDeviceIid, String defaultDeviceIid, String userKey) {
        Log.d(TAG, "checkDeviceName - Comparing current device against device: " + defaultDeviceIid);
        DatabaseReference deviceListRef = getUsersDevicesListRef(userKey);
        // Reads the stored entry of the other device: a name equal to Build.MODEL makes this
        // device the default, while a different name, or no entry at all, calls
        // Utils.deviceConflict with this token. For example a default entry named X on a current
        // model X moves the default to the current token.
        DatabaseReference defaultDeviceRef = deviceListRef.child(defaultDeviceIid);
        
        defaultDeviceRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.exists()) {
                    String defaultDeviceName = (String) dataSnapshot.child("name").getValue();
                    Log.d(TAG, "checkDeviceName - Comparing device models. Current MODEL: '" + Build.MODEL + "' vs saved name: '" + defaultDeviceName + "'");
                    
                    // The comparison is exact and case-sensitive, so a list entry whose name
                    // differs only in spelling counts as another device.
                    if (Build.MODEL.equals(defaultDeviceName)) {
                        //this must be a new log in from the default device, so make it the new default
                        //near-universal relationship between model number and this for a single user (user unlikely to own multiple copies of the same model) 
                        Log.i(TAG, "checkDeviceName - Device models match! Setting current device as default.");
                        setDeviceAsDefault(currentDeviceIid, userKey);
                    } else {
                        //this device does not match the default device and is a different device model, so it is a conflict device
                        Log.w(TAG, "checkDeviceName - Device models DON'T match! Triggering device conflict.");
                        Utils.deviceConflict(GoalsAndTasksApp.context, currentDeviceIid);
                    }
                } else {
                    Log.w(TAG, "checkDeviceName - Device not found in list or missing data. Triggering device conflict to be safe.");
                    Utils.deviceConflict(GoalsAndTasksApp.context, currentDeviceIid);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "checkDeviceName - onCancelled: " + databaseError.getMessage());
            }
        });

    }

    private static void checkDeviceList(final String currentDeviceIid, final String userKey) {
        Log.i(TAG, "checkDeviceList - Checking device list to determine if this is first device or new device login");
        DatabaseReference deviceListRef = getUsersDevicesListRef(userKey);

        deviceListRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Handle null snapshot or empty device list
                if (dataSnapshot == null || !dataSnapshot.exists() || dataSnapshot.getChildrenCount() == 0) {
                    Log.i(TAG, "checkDeviceList - Device list is empty. Setting current device as default.");
                    setDeviceAsDefault(currentDeviceIid, userKey);
                }
                else if (dataSnapshot.getChildrenCount() == 1 && dataSnapshot.hasChild(currentDeviceIid)) {
                    //The device currently logging in is the only device in the list, so we set it as default now
                    Log.i(TAG, "checkDeviceList - Current device is the only device in list. Setting as default.");
                    setDeviceAsDefault(currentDeviceIid, userKey);
                }
                // other devices exist in the list
                else {
                    Log.i(TAG, "checkDeviceList - Other devices found in list. Checking device name to determine action.");
                    //compare name of device in list against current device by looping through iids and returning key of non-current device
                    String defaultDeviceIid = null;
                    // Stops at the first key that differs from the current token, so with several
                    // other devices only that one is compared by name.
                    for (DataSnapshot snapshotIterator : dataSnapshot.getChildren()) {
                        DataSnapshot deviceSnapshot = snapshotIterator;
                        String iid = deviceSnapshot.getKey();
                        if (iid != null && !iid.equals(currentDeviceIid)) {
                            //found the non-current device
                            defaultDeviceIid = iid;
                            break;
                        }
                    }
                    
                    // defaultDeviceIid stays null only when every key equals the current token or
                    // is null, which leads to the final branch that sets this device as default.
                    if (defaultDeviceIid != null) {
                        // Found another device in the list, check if it's a conflict
                        checkDeviceName(currentDeviceIid, defaultDeviceIid, userKey);
                    } else {
                        // No other device found, so set current device as default
                        Log.i(TAG, "checkDeviceList - Only current device found in list. Setting as default.");
                        setDeviceAsDefault(currentDeviceIid, userKey);
                    }
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "checkDeviceList - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    public static void updateFirebaseInstanceID(final String fbInstanceId, String userKey) {
        DatabaseReference ref = getUsersDevicesRef(userKey).child(FIREBASE_LOCATION_USER_DEVICES_FB_ID);

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Equal ids return early, so no write and no token refresh happen; a missing or
                // different stored id is replaced, and then every notification's device token is
                // updated.
                String oldFbInstanceId = (String) dataSnapshot.getValue();
                
                //Don't update if same (avoid unnecessary writes)
                if (oldFbInstanceId != null && oldFbInstanceId.equals(fbInstanceId)) {
                    return; //no need to do anything as instance ID already matches
                }
                
                // The write is issued before the token update, and the update does not wait for it
                // to complete.
                ref.setValue(fbInstanceId);

                //update the device tokens of all notifications
                UserNotification.updateAllDeviceTokens();
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "updateFirebaseInstanceID - onCancelled: " + databaseError.getMessage());
            }
        });
    }
    //----  END OF DEVICE METHODS  ----//

    public static void checkAlerts (String userKey) {
        DatabaseReference alertsRef = getUserAlertsRef(userKey);

        alertsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Processes every alert under the user's alerts node in one read; this method does
                // not remove or archive them, so a later call processes the same alerts again
                // unless something else archives them.
                for (DataSnapshot snapshotIterator : dataSnapshot.getChildren()) {
                    Log.i(TAG, "Checking alerts: found an alert in checkAlerts()");
                    IncomingAlert alert = snapshotIterator.getValue(IncomingAlert.class);
                    alert.process();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "checkAlerts - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    public static void writeAlert(IncomingAlert alert) {
        // The alert's own Firebase key names the child and the recipient key comes from the alert,
        // so writing the same alert twice overwrites one entry.
        DatabaseReference ref = getUserAlertsRefForGivenUser(alert.getToUserKey());
        ref.child(alert.getFirebaseKey()).setValue(alert);
    }

    public static void writeAlertForNonExistingUser(IncomingAlert alert, String invitedUserKey) {
        // Same layout as writeAlert but under invited-users, for recipients without an account;
        // copyAlertsForNewUser reads from here.
        DatabaseReference ref = getAlertsRefForInvitedUser(invitedUserKey);
        ref.child(alert.getFirebaseKey()).setValue(alert);
    }

    public static void archiveAlert(final String firebaseKey, final String uid) {
        // Reads the alert, writes it under alerts-archive with the same key, then deletes the
        // original; both writes are issued without waiting for each other. A missing alert writes
        // null to the archive, which leaves nothing there.
        final DatabaseReference ref = getUserAlertsRef(uid).child(firebaseKey);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                IncomingAlert alert = dataSnapshot.getValue(IncomingAlert.class);
                getUserAlertsArchiveRef(uid).child(firebaseKey).setValue(alert);

                //remove from current alerts
                ref.setValue(null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "archiveAlert - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    public static void copyAlertsForNewUser(final String uid, String invitedUserKey) {
        // Copies every alert from the invited-user node to the uid's alerts with toUserKey
        // rewritten to uid, each under its existing key; the invited copies are not deleted here.
        DatabaseReference invitedUserAlertsRef = getAlertsRefForInvitedUser(invitedUserKey);

        invitedUserAlertsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //copy alerts over to firebase
                DatabaseReference ref = getUserAlertsRef(uid);
                IncomingAlert alert;
                DataSnapshot alertSnapshot;
                for (DataSnapshot snapshotIterator : dataSnapshot.getChildren()) {
                    alertSnapshot = snapshotIterator;
                    alert = alertSnapshot.getValue(IncomingAlert.class);

                    //update the uid in the alert
                    alert.setToUserKey(uid);
                    Log.e(TAG, "1111 the alert is null: " + Boolean.toString(alert == null));
                    Log.e(TAG, "1111 the alert key is: " + alert.getFirebaseKey());
                    String alertKey = alert.getFirebaseKey();

                    ref.child(alertKey).setValue(alert);
                }

                //send a tombstone
                DatabaseReference userAliasRef = getInvitedUserRef(uid);
                // The moved-to-account timestamp is written under invited-users keyed by uid, not
                // by invitedUserKey, and it is written even when no alerts were copied.
                String timestamp = Schedule.createFirebaseTimestamp();
                userAliasRef.child("moved-to-account").setValue(timestamp);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "copyAlertsForNewUser - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    //----  METHODS FOR LEGACY USERS  ----//

    public static void migrateLegacyUserToUID(String uid, String email, String encodedEmail) {
        // From downloadAppDataFromFirebaseStartLegacy the three parameters receive that method's
        // userKey, uid and encoded email; the default preferences and the separate legacy prefs
        // file are both read for missing values.
        Log.i(TAG, "ANON called migrateLegacyUserToUID email: " + email + " | UID: " + uid);
        final GoalsAndTasksApp context = (GoalsAndTasksApp) GoalsAndTasksApp.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences legacyPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        
        // Without a uid nothing is migrated or written, and the app is sent to the login screen.
        if (uid == null) {
            //Unable to migrate user data without a UID
            Log.i(TAG, "migrateLegacyUserToUID is taking user to login screen");
            context.takeUserToLoginScreen();
            return;
        }
        
        //Fill in the encoded email from prefs, legacy prefs or the email if it's missing
        if (encodedEmail == null || encodedEmail.isEmpty()) {
            // Fallback order for the encoded email: argument, default preferences, the legacy
            // prefs file, then derivation from the email; for example no encoded email anywhere
            // but an email present gives encodeEmail(email).
            encodedEmail = prefs.getString(CloudSyncManager.KEY_ENCODED_EMAIL, null);
            if (encodedEmail == null || encodedEmail.isEmpty()) {
                encodedEmail = legacyPrefs.getString(CloudSyncManager.KEY_ENCODED_EMAIL, null);
                if ((encodedEmail == null || encodedEmail.isEmpty()) && email != null) {
                    encodedEmail = UserBaseActivity.encodeEmail(email);
                }
            }
        }
        
        //Fill in the email from prefs, legacy prefs or the encoded email if it's missing
        if (email == null || email.isEmpty()) {
            // Email fallback mirrors it: argument, default preferences, legacy prefs, then
            // reverseEncodeEmail of the encoded value; an encoded email still missing at this
            // point is then derived from the email found.
            email = prefs.getString(CloudSyncManager.KEY_EMAIL, null);
            if (email == null || email.isEmpty()) {
                email = legacyPrefs.getString(CloudSyncManager.KEY_EMAIL, null);
                if ((email == null || email.isEmpty()) && encodedEmail != null) {
                    email = UserBaseActivity.reverseEncodeEmail(encodedEmail);
                }
            }
            if (encodedEmail == null || encodedEmail.isEmpty()) {
                encodedEmail = UserBaseActivity.encodeEmail(email);
            }
        }

        // The user key saved to preferences is the encoded email, not the uid, matching the legacy
        // node where the data was found; the uid is kept separately under USER_ID.
        if (encodedEmail != null && email != null) {
            //write local shared prefs values for the user
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(CloudSyncManager.KEY_USER_ID, uid);
            editor.putString(CloudSyncManager.KEY_USER_KEY, encodedEmail);
            editor.putString(CloudSyncManager.KEY_EMAIL, email);
            editor.putString(CloudSyncManager.KEY_ENCODED_EMAIL, encodedEmail);
            
            editor.apply();
            
            //write lookup entry pushing forward latest data
            String provider = prefs.getString(KEY_PROVIDER, null);
            // The provider comes from preferences and may be null, in which case setValue(null)
            // removes any account-type child from the lookup entry.
            addMigrationToEmailLookup(encodedEmail, uid, email, provider);

            //overwrite the shared goal members list with values for this user
            migrateLegacyUserSharedGoals(encodedEmail, email);
        } else {
            Log.e(TAG, "ANON migrateLegacyUserToUID - UNABLE TO COPY USER NODE. NULL VALUE FOR UID OR EMAIL. Taking user to login screen");
            context.takeUserToLoginScreen();
        }
    }

    //----  END OF USER METHODS FOR LEGACY USERS  ----//


    //----  METHODS FOR EMAIL/PROVIDER LOOKUP  ----//

    public static void addUserToEmailLookup(String fbKey, String uid, String email, String provider) {
        // Only the provider string anon takes the anonymous path; any other provider, including
        // null, gets a full entry stamped created-on.
        if (provider != null && provider.equals("anon")) {
            addAnonAccountToLookup(uid);
        } else {
            addEntryToEmailLookup(fbKey, uid, email, provider, FIREBASE_USER_LOOKUP_KEY_CREATED_ON);
        }
    }

    public static void addMigrationToEmailLookup(String fbKey, String uid, String email, String provider) {
        addEntryToEmailLookup(fbKey, uid, email, provider, FIREBASE_USER_LOOKUP_KEY_MIGRATED_ON);
    }

    public static void addAnonConversionToEmailLookup(String fbKey, String uid, String email, String provider) {
        addEntryToEmailLookup(fbKey, uid, email, provider, FIREBASE_USER_LOOKUP_KEY_ANON_CONVERTED);
    }

    private static void addEntryToEmailLookup(String fbKey, String uid, String email, String provider, String dateFilter) {
        Log.i(TAG, "ANON called addEntryToEmailLookup email: " + email + " | UID: " + uid);
        // Writes separate children under the lookup entry for the email; re-adding overwrites
        // fb-key, uid and account-type with the latest values, while date children of other kinds
        // stay, so one entry can hold created-on, migrated-on and anonymous stamps together.
        DatabaseReference ref = getUserLookUpRef(email);
        ref.child(FIREBASE_USER_LOOKUP_KEY_FB_KEY).setValue(fbKey);
        ref.child(FIREBASE_USER_LOOKUP_KEY_UID).setValue(uid);
        ref.child(FIREBASE_USER_LOOKUP_KEY_ACCOUNT_TYPE).setValue(provider);

        String timestamp = Schedule.createUTCTimestamp();
        // The date is taken with createUTCTimestamp, while markEmailDeletedToLookup stamps deleted
        // with createFirebaseTimestamp.
        ref.child(dateFilter).setValue(timestamp);
    }

    public static void addEmailChangeToLookup(String fbKey, String uid, String newEmail, String oldEmail) {
        // The old entry gains a new-email pointer and keeps its other fields; the new email then
        // gets a full entry stamped migrated-on with the provider taken from UserBaseActivity.
        getUserLookUpRef(oldEmail).child(FIREBASE_USER_LOOKUP_KEY_NEW_EMAIL).setValue(newEmail);
        //Take general changes to email and mark with migration date
        addMigrationToEmailLookup(fbKey, uid, newEmail, UserBaseActivity.getProvider());
    }

    public static void markEmailDeletedToLookup(String email) {
        DatabaseReference ref = getUserLookUpRef(email);
        String timestamp = Schedule.createFirebaseTimestamp();
        // Only the deleted child is added; fb-key, uid and earlier dates stay on the entry.
        ref.child(FIREBASE_USER_LOOKUP_KEY_DELETED).setValue(timestamp);
    }

    public static void addAnonAccountToLookup(String uid) {
        Context context = GoalsAndTasksApp.context;
        // The uid fills both fb-key and uid, and the entry is keyed by the device's Google email;
        // when no such email is found nothing is recorded.
        String email = Utils.getGoogleEmailIfAvailable(context);
        if (email != null) {
            addEntryToEmailLookup(uid, uid, email, "anon", FIREBASE_USER_LOOKUP_KEY_ANON_CREATED);
        }
    }

    public static void findUserKeyFromLookup(String email) {
        Log.i(TAG, "Forced to call findUserKeyFromLookup");
        // A flag on the application lets only one lookup run: while it is set, later calls return
        // at once without reading.
        if (!GoalsAndTasksApp.getApplication().getInMiddleOfUserKeyLookUp()) {
            GoalsAndTasksApp.getApplication().setInMiddleOfUserKeyLookUp(true);
            Log.e(TAG, "findUserKeyFromLookup is attempting to find the user key");
        getUserLookUpRef(email).child(FIREBASE_USER_LOOKUP_KEY_FB_KEY).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing or empty fb-key counts as not found and is recorded as the string
                    // failed; in both cases the current user key is left unchanged unless a key
                    // was found.
                    String userKey = (String) dataSnapshot.getValue();
                    Boolean foundKey = false;

                    if (userKey != null && !userKey.equals("")) {
                        foundKey = true;
                    }

                    if (foundKey) {
                        Log.i(TAG, "findUserKeyFromLookup found key: " + userKey);
                        User.setCurrentUserKey(userKey);
                    } else {
                        Log.e(TAG, "findUserKeyFromLookup FAILED TO FIND KEY!!!");
                        userKey = "failed";
                    }

                    // Every outcome is logged under global-analytics/lost-key-bug keyed by
                    // timestamp, and the data-upload flag is set whether or not a key was found.
                    getGlobalAnalyticsRef().child("lost-key-bug").child(Schedule.createFirebaseTimestamp()).setValue(userKey);

                    //flag that a data upload is needed
                    GoalsAndTasksApp.setDataUploadNeededFlag(true);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "findUserKeyFromLookup - onCancelled: " + databaseError.getMessage());
                }
            });
        }
    }

    //----  END OF METHODS FOR EMAIL/PROVIDER LOOKUP  ----//


    //----  METHODS FOR LEGACY SHARED GOALS  ----//
    //Legacy values under shared-goals/{goalKey}/members are keyed by encoded email; they are moved to member-info keyed by the user key
    public static void migrateLegacyUserSharedGoals(final String legacyEncodedEmail, final String email) {
        final Context context = GoalsAndTasksApp.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The saved display name may be null, and the member object written later then carries
        // null as its name.
        final String nameToSave = prefs.getString(KEY_USER_NAME, null);

        // The legacy encoded email is passed both as the user key whose goals are scanned and as
        // the key to read under members, so the new member-info entry is keyed by that encoded
        // email too.
        updateSharedGoalsMemberInfo(legacyEncodedEmail, email, nameToSave, legacyEncodedEmail);
    }

    private static void updateSharedGoalsMemberInfo(final String userKey, final String email, final String nameToSave, final String encodedEmail) {
        Log.i(TAG, "ANON called updateSharedGoalsMemberInfo");
        DatabaseReference goalsRef = getUsersGoalsRef(userKey);

        goalsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //loop over goals and check if is_shared = 1, if so update shared goal
                for (DataSnapshot goalSnapshotIterator : dataSnapshot.getChildren()) {
                    // is_shared is read as Long and compared with Goal.IS_SHARED; goals without
                    // the field are skipped.
                    Object value = goalSnapshotIterator.child("is_shared").getValue();
                    if (value != null) {
                        int isShared = ((Long) value).intValue();
                        if (Goal.IS_SHARED == isShared) {
                            String goalKey = goalSnapshotIterator.getKey();
                            updateSingleSharedGoalsMemberInfo(goalKey, userKey, email, nameToSave, encodedEmail);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "updateSharedGoalsMemberInfo - onCancelled: " + databaseError.getMessage());
            }
        });
    }

    private static void updateSingleSharedGoalsMemberInfo(final String goalKey,
                                                          final String userKey,
                                                          final String email,
                                                          final String nameToSave,
                                                          final String encodedEmail) {

        Log.i(TAG, "ANON Called updateSingleSharedGoalsMemberInfo for goal: " + goalKey);

        //query legacy member spot
        DatabaseReference memberRef = getSharedGoalMembersRef(goalKey).child(encodedEmail);

        memberRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing legacy status becomes 4; otherwise the stored Long is narrowed to int
                // and carried into the new member object.
                int status;

                if(dataSnapshot.getValue() == null) {
                    //user not found in legacy shared goals
                    status = 4;
                } else {
                    status = ((Long) dataSnapshot.getValue()).intValue(); //set status value
                }
                
                //build our member object
                GoalMemberPOJO userMember = new GoalMemberPOJO(status, email, nameToSave);

                //build our new ref for the member-info spot for this user
                DatabaseReference ref = getSharedGoalMemberInfoRef(goalKey).child(userKey);

                //write the object to the location we're going to now
                ref.setValue(userMember).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        //remove user under legacy /members location
                        DatabaseReference legacyMemberRef = getSharedGoalMembersRef(goalKey).child(encodedEmail);
                        // The legacy entry is removed only after the member-info write succeeds,
                        // so a failed write leaves the old status under members.
                        legacyMemberRef.setValue(null);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure only a log line is written; neither location is changed
                        // further.
                        String errMessage = "Failed to write user " + userKey + " to under /member-info for shared goal " + goalKey + " | Ref: " + ref.toString();
                        Log.e(TAG, errMessage);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "ANON updateSingleSharedGoalsMemberInfo > Value read for legacy /members status resulted in onCancelled. Error: " + databaseError.getMessage());
            }
        });
    }

    private static void updateUI() {

    }

    //----  END OF METHODS FOR LEGACY SHARED GOALS  ----//
}
