/*
 * Sends the app's usage events to several sinks at once: Firebase Analytics events and user
 * properties, a per-user analytics node in the realtime database keyed by timestamp, global
 * analytics nodes for accounts, invites and app opens, a weekly growth dashboard keyed by user,
 * and customer records built and written through CustomerAnalyticsPOJO. Public logEvent methods
 * are thin wrappers that choose an event name and call shared helpers; the category helpers also
 * log a category counter, which in turn logs the all-actions counter. The FirebaseAnalytics
 * instance is created lazily by getFBAnalytics, which sets the user properties when it first
 * builds it. Milestones are reported when an AppData counter call returns 1, when the open count
 * passed in hits a chosen value, or when a preference flag is still unset.
 */
package digital.simply.goalsandtasks.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;

import digital.simply.goalsandtasks.model.AppData;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.CustomerAnalyticsPOJO;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.Task;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.OnboardingAddTasksActivity;
import digital.simply.goalsandtasks.ui.OnboardingBaseActivity;
import digital.simply.goalsandtasks.ui.UserBaseActivity;
import digital.simply.goalsandtasks.ui.UserCreateAccountActivity;

import java.util.Locale;

/**
 * Everything here is static and the constructor is private, so callers use the class name
 * directly, for example Analytics.logEventEditTask(). No field is final except the test-user codes
 * and the test event names, so the event names are plain static strings shared by all methods.
 */
public class Analytics {
    // App Activities
    static String PURCHASE_VIEW_ACTIVITY_EVENT = "purchaseViewActivityEvent";
    static String PURCHASE_SPECIAL_OFFER_VIEW_ACTIVITY_EVENT = "purchaseViewActivityEvent";
    static String PURCHASE_STREAK_REWARD_VIEW_ACTIVITY_EVENT = "purchaseStreakRewardViewActivityEvent";


    // Section Activity Events
    static String VIEW_OVERVIEW_SECTION       = "viewOverviewSection";
    /**
     * Section and screen names. Each is passed to logEventOpenedView as the content_type of a
     * SELECT_CONTENT event and as the customer view type, and is then written as the value of a
     * new timestamped child of the user's analytics node.
     */
    static String VIEW_TASKS_SECTION          = "viewTasksSection";
    static String VIEW_GOALS_SECTION          = "viewGoalsSection";

    static String VIEW_PLANNER_SECTION        = "viewPlannerSection";
    static String VIEW_GOAL_PLANNING_SECTION  = "viewGoalPlanningSection";

    static String VIEW_SETTINGS__SECTION      = "viewSettingsSection";
    static String VIEW_ALERTS_SECTION         = "viewAlertsSection";
    static String VIEW_ACCOUNT_SECTION        = "viewAccountSection";
    static String VIEW_ABOUT_SECTION          = "viewAboutSection";

    /**
     * The three purchase screens and the multi-device conflict screen also store the current open
     * count on the growth dashboard under these names, so for each user and week the dashboard
     * holds how many opens had happened when that screen was last seen.
     */
    static String VIEW_PURCHASE_SECTION           = "viewUpgradeSection";
    static String VIEW_PURCHASE_SPECIAL_OFFER_SECTION  = "viewSpecialOfferSection";
    static String VIEW_PURCHASE_STREAK_REWARD_SECTION  = "viewStreakRewardSection";

    static String VIEW_TASKS_DETAIL           = "viewTasksDetail";

    static String VIEW_TASKS_NEW              = "viewTasksNew";
    static String VIEW_TASKS_EDIT             = "viewTasksEdit";
    static String VIEW_TASKS_FILTER           = "viewTasksFilter";

    static String VIEW_GOALS_DETAIL           = "viewGoalsDetail";
    static String VIEW_GOALS_NEW              = "viewGoalsNew";
    static String VIEW_GOALS_EDIT             = "viewGoalsEdit";
    static String VIEW_GOALS_IDEAL_WEEK       = "viewGoalsIdealWeek";

    /**
     * Account screens, logged by the logEventOpened...View wrappers near the end of the class with
     * NA as the id.
     */
    static String VIEW_LOGIN_ACTIVITY         = "viewLoginActivity";
    static String VIEW_CREATE_ACCOUNT_ACTIVITY = "viewCreateAccountActivity";
    static String VIEW_CREATE_ACCOUNT_EXISTING_ACTIVITY = "viewCreateAccountExistingActivity";
    static String VIEW_CREATE_ANON_ACCOUNT_ACTIVITY = "viewCreateAnonActivity";

    static String VIEW_PURCHASE_MULTIDEVICE_SECTION = "viewMultiDeviceConflictSection";

    // Global Events for counts
    static String ANY_ACTION_EVENT         = "anyActionEvent";
    /**
     * Category counters. Each logEventAny... helper logs its own category name and then calls
     * logEventAnyAction, so ANY_ACTION_EVENT is logged once for every categorized action. For
     * example, a planner reschedule produces plannerRescheduleEvent, anyActionPlannerEvent and
     * anyActionEvent.
     */
    static String ANY_PURCHASE_ACTION_EVENT= "anyActionPurchaseEvent";
    static String ANY_PLANNER_ACTION_EVENT = "anyActionPlannerEvent";
    static String ANY_TASK_ACTION_EVENT    = "anyActionTaskEvent";
    static String ANY_GOAL_ACTION_EVENT    = "anyActionGoalEvent";
    static String ANY_COLLAB_ACTION_EVENT  = "anyActionCollabEvent";
    static String ANY_THEMES_ACTION_EVENT  = "anyActionThemesEvent";
    static String ANY_MULTIDEVICE_ACTION_EVENT  = "anyActionMultiDeviceEvent";

    // User Events
    static String EVENT_FIRST_OPEN_APP     = "firstOpenAppEvent";
    /**
     * EVENT_OPEN_APP is written with "-V" plus the version name appended, both to the user's node
     * and to the global app-open node. The two no-user values are written by the goal-planning
     * methods that log APP_OPEN without a user.
     */
    static String EVENT_OPEN_APP           = "openAppEvent";
    static String EVENT_NO_USER_OPEN_APP_COMPLETE           = "openAppEvent-NoUser-Complete";
    static String EVENT_NO_USER_OPEN_APP_NOT_COMPLETE       = "openAppEvent-NoUser-NotComplete";
    static String EVENT_LOGIN              = "loginEvent";
    static String EVENT_SIGNUP             = "signupEvent";
    static String EVENT_ANON_ACCOUNT       = "anonAccountEvent";
    static String EVENT_ANON_CONVERSION    = "anonAccountConvertedEvent";

    static String EVENT_BEGIN_ONBOARDING   = "beginOnboardingEvent";
    static String EVENT_STEP_ONBOARDING    = "stepOnboardingEvent";
    static String EVENT_FINISH_ONBOARDING  = "finishOnboardingEvent";
    static String EVENT_INTERUPTED_ONBOARDING  = "interuptedOnboardingEvent";

    static String EVENT_BEGIN_GOAL_PLANNING   = "beginGoalPlanningEvent";
    static String EVENT_FINISH_GOAL_PLANNING  = "finishGoalPlanningEvent";

    static String EVENT_ACCOUNT_DELETION_REQUESTED = "accountDeletionRequestedEvent";

    /**
     * Names of the Firebase user properties set by setUserProperties when the instance is built.
     */
    private static String LOCALE_USERPROPERTY = "locale";
    private static String TESTUSER_USERPROPERTY = "testuser";
    private static String USERNAME_USERPROPERTY = "username";

    /**
     * Growth dashboard keys for open milestones. Firebase receives the matching MILESTONE_*_OPEN
     * names instead, so the same milestone appears under different names in the two sinks.
     */
    static String FIRST_OPEN = "1-open";
    static String SECOND_OPEN = "2-open";
    static String THIRD_OPEN = "3-open";
    static String FIFTH_OPEN = "5-open";
    static String TENTH_OPEN = "10-open";
    static String TWENTIETH_OPEN = "20-open";
    static String FIFTIETH_OPEN = "50-open";
    static String HUNDREDTH_OPEN = "100-open";

    /**
     * Used as a Crashlytics custom key by setUserPropertyFirstTimeLaunch, not as an Analytics user
     * property.
     */
    public static String FIRST_RUN = "firstRun";

    // ✅ MILESTONE CONSTANTS
    static String MILESTONE_FIRST_OPEN = "milestone_open_1";
    /**
     * Firebase event names for milestones. Apart from the open milestones, each is also used as
     * the growth dashboard key, written with the value "1".
     */
    static String MILESTONE_SECOND_OPEN = "milestone_open_2";
    static String MILESTONE_THIRD_OPEN = "milestone_open_3";
    static String MILESTONE_FIFTH_OPEN = "milestone_open_5";
    static String MILESTONE_TENTH_OPEN = "milestone_open_10";
    static String MILESTONE_TWENTIETH_OPEN = "milestone_open_20";
    static String MILESTONE_FIFTIETH_OPEN = "milestone_open_50";
    static String MILESTONE_HUNDREDTH_OPEN = "milestone_open_100";
    static String MILESTONE_FIRST_TASK_CREATED = "milestone_task_created_1";
    static String MILESTONE_FIRST_TASK_COMPLETED = "milestone_task_completed_1";
    static String MILESTONE_FIRST_TASK_RESCHEDULE = "milestone_task_reschedule_1";
    static String MILESTONE_FIRST_TASK_NEW_OPEN = "milestone_task_new_open_1";
    static String MILESTONE_FIRST_NORMAL_TASK_CREATED = "milestone_normal_task_created_1";
    static String MILESTONE_POWER_USER = "milestone_power_user";
    static String MILESTONE_JOIN = "milestone_join";

    /**
     * Preference flag that limits the first task-new-screen milestone to one report per
     * installation; logEventOpenedTasksNewView sets it once it has logged.
     */
    private static String KEY_FIRST_TASK_NEW_OPEN_LOGGED = "firstTaskNewOpenLogged";

    // Local count events
    static String TASK_NEW_EVENT           = "taskNewEvent";
    /**
     * Task event names. New and completed carry a value in hours; edit, delete and copy carry no
     * parameters.
     */
    static String TASK_COMPLETED_EVENT   = "taskCompletedEvent";
    static String TASK_EDIT_EVENT          = "taskEditEvent";
    static String TASK_DELETE_EVENT        = "taskDeleteEvent";
    static String TASK_COPY_EVENT        = "taskCopyEvent";

    static String REPEATING_TASK_NEW_EVENT = "repeatingTaskNewEvent";

    /**
     * Collaborator events. All go through logEventCustomCollaborator, which also writes them to
     * the global invites node with the user identifier appended.
     */
    static String COLLABORATOR_NEW_EXISTING_USER_EVENT     = "collaboratorNewExistingUserEvent";
    static String COLLABORATOR_NEW_NOT_EXISTING_USER_EVENT = "collaboratorNewNotExistingUserEvent";
    static String COLLABORATOR_INVITE_RECIEVED_EVENT = "collaboratorInviteRecievedEvent";
    static String COLLABORATOR_INVITE_ACCEPTED_EVENT = "collaboratorInviteAcceptedEvent";
    static String COLLABORATOR_INVITE_DECLINED_EVENT = "collaboratorInviteDeclinedEvent";
    static String COLLABORATOR_INVITE_NEW_USER_RECIEVED_EVENT = "collaboratorInviteNewUserRecievedEvent";
    static String COLLABORATOR_INVITE_NEW_USER_ACCEPTED_EVENT = "collaboratorInviteNewUserAcceptedEvent";
    static String COLLABORATOR_INVITE_NEW_USER_DECLINED_EVENT = "collaboratorInviteNewUserDeclinedEvent";
    static String COLLABORATOR_ASSIGNED_TASK_TO_OTHER_PERSON = "collaboratorAssignedTaskToOtherPersonEvent";

    static String GOAL_NEW_EVENT           = "goalNewEvent";
    static String GOAL_EDIT_EVENT          = "goalEditEvent";
    static String GOAL_DELETE_EVENT        = "goalDeleteEvent";

    static String SETTINGS_EDIT_EVENT   =    "settingsEditEvent";
    /**
     * Bundle keys for the settings-edit event: the setting's name and its old and new values.
     */
    static String SETTING_VALUE = "settingValue";
    static String OLD_VALUE = "oldSettingsValue";
    static String NEW_VALUE = "newSettingsValue";

    static String FEEDBACK_SUBMIT_EVENT =    "feedbackSubmitEvent";
    static String FEEDBACK_FREE =            "feedbackFree";
    /**
     * Bundle keys for the feedback event. The detail text is not among them; it goes only to the
     * customer record.
     */
    static String FEEDBACK_TYPE = "feedbackType";
    static String FEEDBACK_VALUE = "feedbackValue";

    static String PLANNER_RESCHEDULE     = "plannerRescheduleEvent";
    static String PLANNER_RESCHEDULE_TO_ANY     = "plannerRescheduleToAnyEvent";
    static String PLANNER_POSTPONE_TO_NEXT = "plannerPostponeToNExtEvent";
    static String PLANNER_VIEW_DAILY = "plannerViewDailyEvent";
    static String PLANNER_VIEW_WEEKLY = "plannerViewWeeklyEvent";
    static String PLANNER_VIEW_MONTHLY = "plannerViewMonthlyEvent";
    static String PLANNER_VIEW_YEARLY = "plannerViewYealyEvent";
    static String PLANNER_VIEW_TASK_DETAIL = "plannerViewTaskDetailEvent";

    static String PLANNER_SWIPE_FUTURE = "plannerSwipeFutureEvent";
    static String PLANNER_SWIPE_PAST = "plannerSwipePastEvent";
    static String PLANNER_TOGGLE_DONE = "plannerToggleDoneEvent";
    static String PLANNER_JUMP_TO_TODAY = "plannerJumpToTodayEvent";

    static String PLANNER_FREE_TIMER_START = "plannerFreeTimerStartEvent";

    /**
     * Theme and multi-device prompt events, each paired with a customer upgrade-prompt record
     * whose detail is a short fixed word such as "interest" or "transfer".
     */
    static String THEMES_PROMPT_TO_UPGRADE = "themesPromptToUpgrade";
    static String THEMES_PROMPT_TO_UPGRADE_INTEREST = "themesPromptToUpgradeInterest";
    static String THEMES_PROMPT_TO_UPGRADE_REVERT = "themesPromptToUpgradeRevert";
    static String THEMES_SET_NEW = "themesSetNew";

    static String MULTIDEVICE_PROMPT_TO_UPGRADE = "multiDevicePromptToUpgrade";
    static String MULTIDEVICE_PROMPT_TO_UPGRADE_INTEREST = "multiDevicePromptToUpgradeInterest";
    static String MULTIDEVICE_PROMPT_TO_UPGRADE_TRANSFER = "multiDevicePromptToUpgradeTransfer";

    /**
     * Streak challenge events and streak user properties. These names are public, and each streak
     * event is also written to the user's node and to a customer record.
     */
    public static String STREAK_CHALLENGE_STARTED = "streak_challenge_started";
    public static String STREAK_CHALLENGE_SUCCESS = "streak_challenge_success";
    public static String STREAK_CHALLENGE_FAILED = "streak_challenge_failed";
    public static String STREAK_CHALLENGE_TOOK_SURVEY = "streak_challenge_took_survey";
    public static String STREAK_CHALLENGE_SUCCESS_PURCHASE = "streak_challenge_success_purchase";
    public static String STREAK_CHALLENGE_FAILED_PURCHASE = "streak_challenge_failed_purchase";
    public static String STREAK_CHALLENGE_PURCHASED_DURING = "streak_challenge_purchased_during";

    public static String USER_PROPERTY_CURRENT_STREAK = "currentStreak";
    public static String USER_PROPERTY_LONGEST_STREAK = "longestStreak";
    public static String USER_PROPERTY_WEEKLY_BUDGET = "weeklyBudgetHours";

    /**
     * Bundle key carrying the caller-supplied trigger on purchase-screen and checkout events.
     */
    static String PURCHASE_TRIGGER = "purchaseTriggerParam";

    // User Details
    static final String KEY_TEST_USER = "KEY_TEST_USER";
    /**
     * Tri-state cache of the test-user check kept in preferences under KEY_TEST_USER. UNKNOWN is
     * 0, the default returned when the key is absent, so a fresh install always runs the email
     * check once.
     */
    static final int VALUE_TEST_USER_UNKNOWN = 0;
    static final int VALUE_TEST_USER_YES= 1;
    static final int VALUE_TEST_USER_NO = 2;

    // Testing only
    final static String TESTONE_EVENT      ="TestOne";
    final static String TESTTWO_EVENT      ="TestTwo";
    /**
     * Sentinel id meaning "no item". It is also sent as item_name on every SELECT_CONTENT event,
     * and customerViewSection compares against this exact object to decide whether to add a
     * suffix.
     */
    private static String NA              = "n/a";
    /**
     * Kept with its leading "@", so setUserPropertyTestUser adds "@" back to the domain before
     * comparing.
     */
    private static String TEST_EMAIL_DOMAIN = "@a.aa";
    private static String FALSE = "false";
    private static String TRUE = "true";
    /**
     * Logcat tag for the verbose and milestone info lines written by this class.
     */
    final static String TAG = "Analytics";
    private static final String VIEW_WELCOME_ACTIVITY = "viewWelcomeActivity";

    // Firebase Analytics
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Lazily builds the instance from the application context on first use. Because init also sets
     * the user properties, the first event logged from anywhere triggers the email, test-user and
     * locale lookups.
     */
    public static FirebaseAnalytics getFBAnalytics() {
        if (mFirebaseAnalytics == null) {
            init(GoalsAndTasksApp.getContext());
        }
        return mFirebaseAnalytics;
    }

    private Analytics() {
        // prevent instances
    }

    /**
     * Can also be called directly with a context; each call fetches the instance again and sets
     * all user properties again, replacing earlier values of the username, test-user and locale
     * properties.
     */
    public static void init(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        setUserProperties(mFirebaseAnalytics, context);
    }

    /**
     * Writes value at week/event/userIdentifier under the growth analytics week node. setValue
     * replaces what is there, so repeated calls for the same event and user in the same week keep
     * only the last value. For example, opening the purchase screen at open 4 and again at open 7
     * leaves "7".
     */
    private static void saveToGrowthDashboard(String event, String value) {
        DatabaseReference dbRef;

        dbRef = CloudSyncManager.getGrowthAnalyticsWeekRef();

        // The identifier falls back to unknown-user info when no user key exists, so anonymous
        // devices still get their own entry.
        dbRef.child(event).child(getUserIdentifier()).setValue(value);

    }

    /**
     * The customer... helpers build a CustomerAnalyticsPOJO event with the matching factory and
     * write it at once; they add no logic of their own.
     */
    private static void customerNewFreshAccnt(FirebaseUser u) {
        CustomerAnalyticsPOJO.makeNewFreshAccntEvent(u).write();
    }

    private static void customerNewAnonAccnt(FirebaseUser u) {
        CustomerAnalyticsPOJO.makeNewAnonAccntEvent(u).write();
    }

    private static void customerAnonConversion(FirebaseUser currentUser) {
        CustomerAnalyticsPOJO.makeAnonConvertEvent(currentUser).write();
    }

    private static void customerAppOpen(String deviceId) {
        CustomerAnalyticsPOJO.makeAppOpenEvent(deviceId).write();
    }

    private static void customerNewGoal(Goal g) {
        CustomerAnalyticsPOJO.makeNewGoalEvent(g).write();
    }

    private static void customerNewTask(Task t) {
        CustomerAnalyticsPOJO.makeNewTaskEvent(t).write();

    }

    private static void customerCompleteTask(Task t) {
        CustomerAnalyticsPOJO.makeCompleteTaskEvent(t).write();
    }

    private static void customerClickBuy(String sku) {
        CustomerAnalyticsPOJO.makeBuyClickEvent(sku).write();
    }

    private static void customerPurchase(String sku) {
        CustomerAnalyticsPOJO.makePurchaseEvent(sku).write();
    }

    private static void customerCancelSub() {
        CustomerAnalyticsPOJO.makeCancelSubEvent().write();
    }

    private static void customerPromo(String promotionName) {
        CustomerAnalyticsPOJO.makePromoEvent(promotionName).write();
    }

    private static void customerFeedback(String type, String value, String detail) {
        CustomerAnalyticsPOJO.makeFeedbackEvent(type, value, detail).write();
    }

    /**
     * Adds "-id" to the type unless id is the NA constant itself. The check compares object
     * identity, so only the shared NA string skips the suffix. For example,
     * logEventOpenedPlannerSectionView("weekly") records "viewPlannerSection-weekly", while the
     * other wrappers record the bare type.
     */
    private static void customerViewSection(String type, String id) {
        if (id != NA) {
            type = type + "-" + id;
        }
        CustomerAnalyticsPOJO.makeViewEvent(type).write();
    }

    private static void customerUpgradePrompt(String type, String detail) {
        CustomerAnalyticsPOJO.makeUpgradePromptEvent(type, detail).write();
    }

    /**
     * Set user properties.
     *
     */
    private static void setUserProperties(FirebaseAnalytics analytics, Context context) {

        // Collection is switched on every time the properties are set, so any earlier opt-out on
        // the same instance is undone by a later init.
        analytics.setAnalyticsCollectionEnabled(true);

        // The username goes first; the test-user check reads the same stored email, and the locale
        // needs no context.
        setUserPropertyUserName(analytics, context);
        setUserPropertyTestUser(analytics, context);
        setUserPropertyLocale(analytics);

      }

    /**
     * This sets the firebase analytics property of user name if the user is logged in
     */
    private static void setUserPropertyUserName(FirebaseAnalytics analytics, Context context) {
        // check if user is logged in
        String user_name = User.getCurrentUserEmail(context);
        // With no current email the property is left unset, so any value set in an earlier session
        // stays in place.
        if (user_name != null) {
            analytics.setUserProperty(USERNAME_USERPROPERTY, user_name);
        }
    }

    /**
     * This sets whether the user is a test user or not
     */
    private static void setUserPropertyTestUser(FirebaseAnalytics analytics, Context context) {
        Log.v(TAG, "called setUserPropertyTestUser");
        int test_user_value;
        String test_user_property;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored YES or NO skips the email check for good, so changing accounts later does not
        // change the test-user property.
        test_user_value = settings.getInt(KEY_TEST_USER, VALUE_TEST_USER_UNKNOWN);
        if (test_user_value == VALUE_TEST_USER_UNKNOWN) {
            String emailDomain = getEmailDomain(User.getCurrentUserEmail(context));

            // getEmailDomain drops the "@", the test domain constant keeps it
            if (("@" + emailDomain).equals(TEST_EMAIL_DOMAIN)) {
                test_user_value = VALUE_TEST_USER_YES;
            } else {
                test_user_value = VALUE_TEST_USER_NO;
            }
            // The result is cached with apply, which writes asynchronously, so the check runs only
            // until the first stored value lands.
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(KEY_TEST_USER, test_user_value);
            editor.apply();
        }

        // Any value other than YES, including codes never written here, reports "false".
        switch (test_user_value) {
            case (VALUE_TEST_USER_YES) :
                test_user_property = TRUE;
                break;
            case (VALUE_TEST_USER_NO) :
                test_user_property = FALSE;
                break;
            default:
                test_user_property = FALSE;
        }

        analytics.setUserProperty(TESTUSER_USERPROPERTY, test_user_property);

    }

    private static String getEmailDomain(String emailAddress) {
        // indexOf returns -1 when there is no "@", so the substring starts at 0 and the whole
        // string is returned. For example, "localuser" yields "localuser".
        return emailAddress.substring(emailAddress.indexOf("@") + 1);
    }

    private static String getUserIdentifier() {
        // Used as the dashboard child key and as a suffix in the global invite and new-account
        // records. An empty key is treated like a missing one.
        String userIdentifier = User.getCurrentUserKeyIfExists(GoalsAndTasksApp.getContext());
        if (userIdentifier == null || userIdentifier.equals("")) {
            userIdentifier = Utils.getUnknownUserInfo(GoalsAndTasksApp.getContext());
        }
        return userIdentifier;
    }

    static public void setUserPropertyFirstTimeLaunch(Boolean firstRun) {
        // The Boolean is unboxed for setCustomKey, so the value lands in crash reports rather than
        // in Analytics.
        FirebaseCrashlytics.getInstance().setCustomKey(FIRST_RUN, firstRun);
    }

    public static void setUserPropertyCurrentStreak(int currentStreak) {
        // Firebase user properties take strings, so the count is converted, for example 7 becomes
        // "7". The same number is also written to a customer record.
        getFBAnalytics().setUserProperty(USER_PROPERTY_CURRENT_STREAK, String.valueOf(currentStreak));
        CustomerAnalyticsPOJO.makeUpdateCurrentStreakEvent(currentStreak).write();
    }

    public static void setUserPropertyLongestStreak(int longestStreak) {
        getFBAnalytics().setUserProperty(USER_PROPERTY_LONGEST_STREAK, String.valueOf(longestStreak));
        CustomerAnalyticsPOJO.makeUpdateLongestStreakEvent(longestStreak).write();

    }

    public static void setUserPropertyWeeklyBudget(int budgetHours) {
        getFBAnalytics().setUserProperty(USER_PROPERTY_WEEKLY_BUDGET, String.valueOf(budgetHours));
        CustomerAnalyticsPOJO.makeUpdateWeeklyBudgetEvent(budgetHours).write();

    }

    private static void setUserPropertyLocale(FirebaseAnalytics analytics) {
        // Built as language_country, for example "en_US". A locale with no country gives a value
        // ending in an underscore, such as "en_".
        String locale = Locale.getDefault().getLanguage()+"_"+ Locale.getDefault().getCountry();
        analytics.setUserProperty(LOCALE_USERPROPERTY, locale);
    }


    /**
     * The all-actions counter; it is reached through every category helper and is never called by
     * a public method directly.
     */
    private static void logEventAnyAction() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(ANY_ACTION_EVENT, bundle);
    }

    /**
     * Category helpers log their counter first and then the all-actions counter, so each
     * categorized action yields two counter events in that order.
     */
    private static void logEventAnyPurchaseAction() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(ANY_PURCHASE_ACTION_EVENT, bundle);
        logEventAnyAction();
    }

    private static void logEventAnyPlannerAction() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(ANY_PLANNER_ACTION_EVENT, bundle);
        logEventAnyAction();
    }

    private static void logEventAnyTaskAction() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(ANY_TASK_ACTION_EVENT, bundle);
        logEventAnyAction();
    }

    private static void logEventAnyGoalAction() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(ANY_GOAL_ACTION_EVENT, bundle);
        logEventAnyAction();
    }

    private static void logEventAnyCollabAction() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(ANY_COLLAB_ACTION_EVENT, bundle);
        logEventAnyAction();
    }

    private static void logEventAnyThemes() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(ANY_THEMES_ACTION_EVENT, bundle);
        logEventAnyAction();
    }

    private static void logEventAnyMultiDevice() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(ANY_MULTIDEVICE_ACTION_EVENT, bundle);
        logEventAnyAction();
    }

    /**
     * Shared by all planner events: the named event, then the planner and all-actions counters,
     * then the name as the value of a new timestamped child of the user's analytics node.
     */
    private static void logEventCustomPlanner(String eventName) {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(eventName, bundle);
        logEventAnyPlannerAction();
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(eventName);
    }

    public static void logEventPlannerReschedule() {
        // Track first task reschedule milestone
        if (GoalsAndTasksApp.getAppData().incrementTaskRescheduleCount() == 1) {
            // Only log if onboarding completed
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GoalsAndTasksApp.getContext());
            // The counter is advanced before the onboarding check, so a first reschedule made
            // while onboarding is incomplete still takes the call that returned 1. The plain
            // reschedule event below is logged either way.
            if (OnboardingBaseActivity.isOnboardingCompleted(settings)) {
                Log.i(TAG, "MILESTONE: First task reschedule - logging " + MILESTONE_FIRST_TASK_RESCHEDULE);
                Bundle milestoneBundle = new Bundle();
                getFBAnalytics().logEvent(MILESTONE_FIRST_TASK_RESCHEDULE, milestoneBundle);
                // The milestone goes to both Firebase and the weekly growth dashboard with the
                // value "1".
                saveToGrowthDashboard(MILESTONE_FIRST_TASK_RESCHEDULE, "1");
            }
        }
        logEventCustomPlanner(PLANNER_RESCHEDULE);
    }

    public static void logEventPlannerRescheduleToAny() {
        logEventCustomPlanner(PLANNER_RESCHEDULE_TO_ANY);
    }

    public static void logEventPlannePostpone() {
        logEventCustomPlanner(PLANNER_POSTPONE_TO_NEXT);
    }

    public static void logEventPlannerViewDaily() {
        logEventCustomPlanner(PLANNER_VIEW_DAILY);
    }

    public static void logEventPlannerViewWeekly() {
        logEventCustomPlanner(PLANNER_VIEW_WEEKLY);
    }

    public static void logEventPlannerViewMonthly() {
        logEventCustomPlanner(PLANNER_VIEW_MONTHLY);
    }

    public static void logEventPlannerViewYearly() {
        logEventCustomPlanner(PLANNER_VIEW_YEARLY);
    }

    public static void logEventPlannerViewTaskDetail() {
        logEventCustomPlanner(PLANNER_VIEW_TASK_DETAIL);
    }

    /**
     * Position comparison picks the direction: a lower new position counts as a move to the
     * future, and anything else, including equal positions, counts as a move to the past. For
     * example, 5 to 4 logs plannerSwipeFutureEvent and 4 to 5 logs plannerSwipePastEvent.
     */
    public static void logEventPlannerSwipeNavigate(int newPos, int oldPos) {
        if (newPos < oldPos) {
            logEventPlannerSwipeFuture();
        } else {
            logEventPlannerSwipePast();
        }
    }

    private static void logEventPlannerSwipeFuture() {
        logEventCustomPlanner(PLANNER_SWIPE_FUTURE);
    }

    private static void logEventPlannerSwipePast() {
        logEventCustomPlanner(PLANNER_SWIPE_PAST);
    }

    public static void logEventPlannerToggleDone() {
        logEventCustomPlanner(PLANNER_TOGGLE_DONE);
    }

    public static void logEventPlannerJumpToToday() {
        logEventCustomPlanner(PLANNER_JUMP_TO_TODAY);
    }

    /**
     * Not routed through logEventCustomPlanner because it needs the isRestart parameter, but it
     * still logs the planner and all-actions counters.
     */
    public static void logEventPlannerFreeTimerStart(boolean isRestart) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRestart", isRestart);
        getFBAnalytics().logEvent(PLANNER_FREE_TIMER_START, bundle);
        logEventAnyPlannerAction();
        // The user's node gets a suffix that tells the two cases apart, for example
        // "plannerFreeTimerStartEvent-restart", since that node stores only a string.
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(PLANNER_FREE_TIMER_START + (isRestart ? "-restart" : "-firstStart"));
        CustomerAnalyticsPOJO.makeFreePlannerTimerStartEvent(isRestart).write();
    }

    /**
     * Sends the hours under the "value" key; the Double is unboxed by putDouble.
     */
    private static void logEventCustomTaskWithValue(String eventName, Double num) {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", num);
        getFBAnalytics().logEvent(eventName, bundle);
        logEventAnyTaskAction();
    }

    /**
     * Task events with no value. Unlike the planner helper, this does not write to the user's
     * node, so each public task method writes that itself.
     */
    private static void logEventCustomTask(String eventName) {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(eventName, bundle);
        logEventAnyTaskAction();
    }

    public static void logEventNewTaskMinutes(Task t) {
        // Duration divided by 60 gives hours, for example a duration of 90 gives 1.5.
        Double d = (double) t.getDuration() * 1.0;
        d  = d/60;
        // logEventNewTaskHours also writes the TASK_NEW_EVENT record to the user's analytics node.
        logEventNewTaskHours(d);

        // The customer record takes the whole task, while Firebase receives only the hours.
        customerNewTask(t);

        // Track first task creation milestone
        if (GoalsAndTasksApp.getAppData().incrementTaskCreatedCount() == 1) {
            // Reached only when the created-task counter returns 1. The power-user check follows
            // because a first created task is one of its three conditions.
            Log.i(TAG, "MILESTONE: First task created - logging " + MILESTONE_FIRST_TASK_CREATED);
            Bundle bundle = new Bundle();
            getFBAnalytics().logEvent(MILESTONE_FIRST_TASK_CREATED, bundle);
            saveToGrowthDashboard(MILESTONE_FIRST_TASK_CREATED, "1");
            // Check if user became a power user
            checkAndLogPowerUserMilestone();
        }

        // Track first normal task creation (not from onboarding)
        if (!(GoalsAndTasksApp.getApplication().getCurrentActivity() instanceof OnboardingAddTasksActivity)) {
            // Tasks made while the current activity is the onboarding add-tasks screen are not
            // counted here. A null current activity fails instanceof, so it counts as a normal
            // task.
            if (GoalsAndTasksApp.getAppData().incrementNormalTaskCreatedCount() == 1) {
                Log.i(TAG, "MILESTONE: First normal task created - logging " + MILESTONE_FIRST_NORMAL_TASK_CREATED);
                Bundle bundle = new Bundle();
                getFBAnalytics().logEvent(MILESTONE_FIRST_NORMAL_TASK_CREATED, bundle);
                saveToGrowthDashboard(MILESTONE_FIRST_NORMAL_TASK_CREATED, "1");
            }
        }
    }

    /**
     * Public as well, so callers that already have hours can log a new task directly. That path
     * skips the customer record and the milestone counters.
     */
    public static void logEventNewTaskHours(Double d) {
        logEventCustomTaskWithValue(TASK_NEW_EVENT, d);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(TASK_NEW_EVENT);
    }

    public static void logEventCompletedTaskMinutes(Task t) {
        Double d = (double) t.getDuration() * 1.0;

        // Same conversion as for new tasks: minutes divided by 60.
        d = d/60;
        // logEventCompletedTaskHours also writes the TASK_COMPLETED_EVENT record.
        logEventCompletedTaskHours(d);

        customerCompleteTask(t);

        // Track first task completion milestone
        if (GoalsAndTasksApp.getAppData().incrementTaskCompletedCount() == 1) {
            // Reached only when the completed-task counter returns 1; the power-user check follows
            // for the same reason as on task creation.
            Log.i(TAG, "MILESTONE: First task completed - logging " + MILESTONE_FIRST_TASK_COMPLETED);
            Bundle bundle = new Bundle();
            getFBAnalytics().logEvent(MILESTONE_FIRST_TASK_COMPLETED, bundle);
            saveToGrowthDashboard(MILESTONE_FIRST_TASK_COMPLETED, "1");
            // Check if user became a power user
            checkAndLogPowerUserMilestone();
        }
    }

    /**
     * Public entry point taking hours; it logs the Firebase event and the user-node record but no
     * customer record or milestone.
     */
    public static void logEventCompletedTaskHours(Double d) {
        logEventCustomTaskWithValue(TASK_COMPLETED_EVENT, d);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(TASK_COMPLETED_EVENT);
    }

    /**
     * Edit, delete and copy each log the event and counters, then write their name to the user's
     * analytics node.
     */
    public static void logEventEditTask() {
        logEventCustomTask(TASK_EDIT_EVENT);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(TASK_EDIT_EVENT);
    }

    public static void logEventDeleteTask() {
        logEventCustomTask(TASK_DELETE_EVENT);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(TASK_DELETE_EVENT);
    }

    public static void logEventCopyTask() {
        logEventCustomTask(TASK_COPY_EVENT);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(TASK_COPY_EVENT);
    }

    /**
     * Repeating-task events are written to the user's node inside the helper, unlike the plain
     * task helper.
     */
    private static void logEventCustomRepeatingTask(String eventName) {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(eventName, bundle);
        logEventAnyTaskAction();
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(eventName);
    }

    public static void logEventNewRepeatingTask() {
        logEventCustomRepeatingTask(REPEATING_TASK_NEW_EVENT);
    }

    /**
     * Besides the usual event, counters and user-node record, each collaborator event is added
     * under the global invites node as "event--userIdentifier", which lets invite flows be counted
     * across users.
     */
    private static void logEventCustomCollaborator(String eventName) {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(eventName, bundle);
        logEventAnyCollabAction();
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(eventName);

        // createFirebaseTimestamp is called again here, so this key is computed separately from
        // the one used for the user's node above.
        CloudSyncManager.getGlobalAnalyticsInvitesRef().child(Schedule.createFirebaseTimestamp()).setValue(eventName+"--"+getUserIdentifier());

    }

    public static void logEventAddedNewCollaboratorExistingUser() {
        logEventCustomCollaborator(COLLABORATOR_NEW_EXISTING_USER_EVENT);
    }

    public static void logEventAddedNewCollaboratorNotExistingUser() {
        logEventCustomCollaborator(COLLABORATOR_NEW_NOT_EXISTING_USER_EVENT);

        // store the invite event together with the number of times the app has been opened
        String openCount = Integer.toString(GoalsAndTasksApp.getAppData().getOpenCount());
        // Uses the AppData open count at call time, so the dashboard value is the number of opens
        // when the invite to a non-user was sent.
        saveToGrowthDashboard(COLLABORATOR_NEW_NOT_EXISTING_USER_EVENT, openCount);
    }

    public static void logEventCollaboratorInviteRecieved() {
        logEventCustomCollaborator(COLLABORATOR_INVITE_RECIEVED_EVENT);
    }

    public static void logEventCollaboratorInviteAccepted() {
        logEventCustomCollaborator(COLLABORATOR_INVITE_ACCEPTED_EVENT);
    }

    public static void logEventCollaboratorInviteDeclined() {
        logEventCustomCollaborator(COLLABORATOR_INVITE_DECLINED_EVENT);
    }

    public static void logEventCollaboratorInviteNewUserRecieved() {
        logEventCustomCollaborator(COLLABORATOR_INVITE_NEW_USER_RECIEVED_EVENT);
    }

    public static void logEventCollaboratorInviteNewUserAccepted() {
        logEventCustomCollaborator(COLLABORATOR_INVITE_NEW_USER_ACCEPTED_EVENT);
    }
    public static void logEventCollaboratorInviteNewUserDeclined() {
        logEventCustomCollaborator(COLLABORATOR_INVITE_NEW_USER_DECLINED_EVENT);
    }

    public static void logEventCollaboratorAssignedTaskToOtherPerson() {
        logEventCustomCollaborator(COLLABORATOR_ASSIGNED_TASK_TO_OTHER_PERSON);
    }

    /**
     * Goal events log the named event, the goal counter and the all-actions counter; the public
     * methods add the user-node record.
     */
    private static void logEventCustomGoal(String eventName) {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(eventName, bundle);
        logEventAnyGoalAction();
    }

    /**
     * Only new goals produce a customer record, which is built from the goal.
     */
    public static void logEventNewGoal(Goal g) {
        logEventCustomGoal(GOAL_NEW_EVENT);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(GOAL_NEW_EVENT);

        customerNewGoal(g);
    }

    public static void logEventEditGoal() {
        logEventCustomGoal(GOAL_EDIT_EVENT);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(GOAL_EDIT_EVENT);
    }

    public static void logEventDeleteGoal() {
        logEventCustomGoal(GOAL_DELETE_EVENT);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(GOAL_DELETE_EVENT);
    }

    /**
     * Settings edits carry the setting name and both values in the bundle, but only the event name
     * goes to the user's node. No category counter is logged.
     */
    public static void logEventSettingsEdit(String setting, String oldValue, String newValue) {
        Bundle bundle = new Bundle();
        bundle.putString(SETTING_VALUE, setting);
        bundle.putString(OLD_VALUE, oldValue);
        bundle.putString(NEW_VALUE, newValue);
        getFBAnalytics().logEvent(SETTINGS_EDIT_EVENT, bundle);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(SETTINGS_EDIT_EVENT);
    }

    /**
     * Type and value go to Firebase; the free-text detail is passed only to the customer record.
     */
    public static void logEventFeedback(String type, String value, String detail) {
        Bundle bundle = new Bundle();
        bundle.putString(FEEDBACK_TYPE, type);
        bundle.putString(FEEDBACK_VALUE, value);
        getFBAnalytics().logEvent(FEEDBACK_SUBMIT_EVENT, bundle);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(FEEDBACK_SUBMIT_EVENT);

        customerFeedback(type, value, detail);
    }


     /**
      * Theme events follow the same pattern as planner events: named event, theme and all-actions
      * counters, then the user-node record.
      */
     private static void logEventCustomThemes(String eventName) {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(eventName, bundle);
        logEventAnyThemes();
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(eventName);
    }

    /**
     * Each theme method pairs its event with a customer upgrade prompt of type "themes" and a
     * detail naming the step.
     */
    public static void logEventThemesPromptedToUpgrade() {
        logEventCustomThemes(THEMES_PROMPT_TO_UPGRADE);
        customerUpgradePrompt("themes", "shown-prompt");
    }

    public static void logEventThemesPromptedToUpgradeAndSelected() {
        logEventCustomThemes(THEMES_PROMPT_TO_UPGRADE_INTEREST);
        customerUpgradePrompt("themes", "interest");
    }

    public static void logEventThemesPromptedToUpgradeAndReverted() {
        logEventCustomThemes(THEMES_PROMPT_TO_UPGRADE_REVERT);
        customerUpgradePrompt("themes", "revert");
    }

    public static void logEventThemesSetNew() {
        logEventCustomThemes(THEMES_SET_NEW);
        customerUpgradePrompt("themes", "new-selected");
    }

    /**
     * Multi-device helper, with the same shape as the theme helper but with its own counter.
     */
    private static void logEventMultiDevice(String eventName) {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(eventName, bundle);
        logEventAnyMultiDevice();
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(eventName);
    }

    /**
     * Customer records for these use the type "multi-device".
     */
    public static void logEventMultiDevicePromptedToUpgrade() {
        logEventMultiDevice(MULTIDEVICE_PROMPT_TO_UPGRADE);
        customerUpgradePrompt("multi-device", "shown-prompt");
    }

    public static void logEventMultiDevicePromptedToUpgradeAndSelected() {
        logEventMultiDevice(MULTIDEVICE_PROMPT_TO_UPGRADE_INTEREST);
        customerUpgradePrompt("multi-device", "interest");
    }

    public static void logEventMultiDevicePromptedToUpgradeAndTransfer() {
        logEventMultiDevice(MULTIDEVICE_PROMPT_TO_UPGRADE_TRANSFER);
        customerUpgradePrompt("multi-device", "transfer");
    }

    /**
     * Log when user starts the streak challenge.
     */
    public static void logEventStreakChallengeStarted() {
        Bundle bundle = new Bundle();
        // The start date is sent as whatever UserStatsStreak.getDateId(0) returns.
        bundle.putString("dateStarted", UserStatsStreak.getDateId(0));
        getFBAnalytics().logEvent(STREAK_CHALLENGE_STARTED, bundle);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(STREAK_CHALLENGE_STARTED);
        CustomerAnalyticsPOJO.makeStreakChallengeStartedEvent().write();
    }

    /**
     * Log when user successfully completes the streak challenge goal.
     */
    public static void logEventStreakChallengeSuccess() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(STREAK_CHALLENGE_SUCCESS, bundle);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(STREAK_CHALLENGE_SUCCESS);
        CustomerAnalyticsPOJO.makeStreakChallengeSuccessEvent().write();
    }

    /**
     * Log when user fails the streak challenge.
     *
     * @param streakReached The streak count reached before failing
     */
    public static void logEventStreakChallengeFailed(int streakReached) {
        Bundle bundle = new Bundle();
        // The streak reached is sent to Firebase and to the customer record; the user's node gets
        // only the event name.
        bundle.putInt("streakReached", streakReached);
        getFBAnalytics().logEvent(STREAK_CHALLENGE_FAILED, bundle);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(STREAK_CHALLENGE_FAILED);
        CustomerAnalyticsPOJO.makeStreakChallengeFailedEvent(streakReached).write();
    }

    /**
     * Log when user completes the streak challenge exit survey.
     */
    public static void logEventStreakChallengeTookSurvey() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(STREAK_CHALLENGE_TOOK_SURVEY, bundle);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(STREAK_CHALLENGE_TOOK_SURVEY);
        CustomerAnalyticsPOJO.makeStreakChallengeSurveyEvent().write();
    }

    /**
     * Log when user converts to premium after completing the streak challenge.
     */
    public static void logEventStreakChallengeSuccessPurchase() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(STREAK_CHALLENGE_SUCCESS_PURCHASE, bundle);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(STREAK_CHALLENGE_SUCCESS_PURCHASE);
        CustomerAnalyticsPOJO.makeStreakChallengeSuccessPurchaseEvent().write();
    }

    /**
     * Log when user converts to premium after failing the streak challenge.
     */
    public static void logEventStreakChallengeFailedPurchase() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(STREAK_CHALLENGE_FAILED_PURCHASE, bundle);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(STREAK_CHALLENGE_FAILED_PURCHASE);
        CustomerAnalyticsPOJO.makeStreakChallengeFailedPurchaseEvent().write();
    }

    /**
     * Log when user purchases premium during an active streak challenge (before completing or failing).
     */
    public static void logEventStreakChallengePurchasedDuring() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(STREAK_CHALLENGE_PURCHASED_DURING, bundle);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(STREAK_CHALLENGE_PURCHASED_DURING);
        CustomerAnalyticsPOJO.makeStreakChallengePurchasedDuringEvent().write();
    }

    //Users

    public static void logEventAccountDeletionRequested() {
        // Logged to Firebase and the user's node only; no customer record is written.
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(EVENT_ACCOUNT_DELETION_REQUESTED, bundle);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(EVENT_ACCOUNT_DELETION_REQUESTED);
    }

    public static void logEventAppOpen(int count) {
        // The version name is added to every open record, and the saved installation id is used as
        // the device id.
        String versionName = Utils.getVersionName(GoalsAndTasksApp.getContext());
        String uId = Utils.getSavedIID();
        String now = Schedule.convertToDbDatetime(new Schedule("time"));

        Bundle bundle = new Bundle();
        bundle.putString("when", now);
        bundle.putString("version", versionName);
        bundle.putString("device", uId);
        // The bundle count comes from AppData, while the milestone choice below uses the count
        // parameter, so the two can differ if the caller passes a different number.
        bundle.putInt("count", GoalsAndTasksApp.getAppData().getOpenCount());

        getFBAnalytics().logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

        // The user's node gets the event with the version, for example "openAppEvent-V3.2" for
        // version name "3.2".
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(EVENT_OPEN_APP + "-V" + versionName);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(GoalsAndTasksApp.getContext());
        // The email is read from preferences under "EMAIL" and encoded before being used as a key
        // in the global app-open node, where each open becomes a timestamped child holding version
        // and device.
        String email = mPrefs.getString("EMAIL", null);

        String emailToFirebaseCompatible = UserBaseActivity.encodeEmail(email);

        DatabaseReference appOpenRef = CloudSyncManager.getGlobalAnalyticsAppOpenRef().child(emailToFirebaseCompatible).child(Schedule.createFirebaseTimestamp());

        appOpenRef.setValue(EVENT_OPEN_APP +"-V" + versionName + "--Device:" + uId);

        // if the open number is something interesting
        if (count == 1) {
            // Only opens 1, 2, 3, 5, 10, 20, 50 and 100 are milestones; any other count, such as
            // 4, skips this chain. Each one writes the N-open dashboard key and the matching
            // MILESTONE event.
            saveToGrowthDashboard(FIRST_OPEN, Integer.toString(count));
            logMilestoneOpenEvent(MILESTONE_FIRST_OPEN);
        }
        else if (count == 2) {
            // The second open is also one of the three power-user conditions, so the check runs
            // here as well.
            Log.i(TAG, "MILESTONE: Second app open - logging " + MILESTONE_SECOND_OPEN);
            saveToGrowthDashboard(SECOND_OPEN, Integer.toString(count));
            logMilestoneOpenEvent(MILESTONE_SECOND_OPEN);
            // Check if user became a power user
            checkAndLogPowerUserMilestone();
        }
        else if (count == 3) {
            saveToGrowthDashboard(THIRD_OPEN, Integer.toString(count));
            logMilestoneOpenEvent(MILESTONE_THIRD_OPEN);
        }
        else if (count == 5) {
            saveToGrowthDashboard(FIFTH_OPEN, Integer.toString(count));
            logMilestoneOpenEvent(MILESTONE_FIFTH_OPEN);
        }
        else if (count == 10) {
            saveToGrowthDashboard(TENTH_OPEN, Integer.toString(count));
            logMilestoneOpenEvent(MILESTONE_TENTH_OPEN);
        }
        else if (count == 20) {
            saveToGrowthDashboard(TWENTIETH_OPEN, Integer.toString(count));
            logMilestoneOpenEvent(MILESTONE_TWENTIETH_OPEN);
        }
        else if (count == 50) {
            saveToGrowthDashboard(FIFTIETH_OPEN, Integer.toString(count));
            logMilestoneOpenEvent(MILESTONE_FIFTIETH_OPEN);
        }
        else if (count == 100) {
            saveToGrowthDashboard(HUNDREDTH_OPEN, Integer.toString(count));
            logMilestoneOpenEvent(MILESTONE_HUNDREDTH_OPEN);
        }

        // The customer open record is written on every open, milestone or not.
        customerAppOpen(uId);
    }

    /**
     * Helper method to log milestone open events to Firebase Analytics
     */
    private static void logMilestoneOpenEvent(String milestoneName) {
        // Logs an empty-bundle event; the growth dashboard write is done by the caller under the
        // N-open key.
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(milestoneName, bundle);
    }

    /**
     * Check if user has achieved power user milestone (2+ opens, 1+ tasks created, 1+ tasks completed)
     * and log the milestone event if just achieved.
     */
    private static void checkAndLogPowerUserMilestone() {
        // Counts are read at the trigger. For example, open count 2, one task created and none
        // completed logs nothing; completing the first task later runs the check again with all
        // three met and logs the milestone.
        AppData appData = GoalsAndTasksApp.getAppData();
        int openCount = appData.getOpenCount();
        int tasksCreated = appData.getTaskCreatedCount();
        int tasksCompleted = appData.getTaskCompletedCount();

        // Check if user just became a power user
        // At this trigger, we know they have either openCount==2 OR tasksCreated==1 OR tasksCompleted==1
        // So checking if ALL conditions are met tells us if they just became a power user
        if (openCount >= 2 && tasksCreated >= 1 && tasksCompleted >= 1) {
            Log.i(TAG, "MILESTONE: Power user achieved - logging " + MILESTONE_POWER_USER);
            Bundle bundle = new Bundle();
            getFBAnalytics().logEvent(MILESTONE_POWER_USER, bundle);
            saveToGrowthDashboard(MILESTONE_POWER_USER, "1");
        }
    }

    public static void logEventLogin() {
        // The time is sent both as the "when" parameter and, through the timestamped key, on the
        // user's node.
        String now = Schedule.convertToDbDatetime(new Schedule("time"));

        Bundle bundle = new Bundle();
        bundle.putString("when", now);
        getFBAnalytics().logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(EVENT_LOGIN);
    }

    /**
     * Firebase gets the activity and sign-up method; the user's node gets
     * "signupEvent--email--activity". u is dereferenced for its email, so it must be the signed-in
     * user.
     */
    public static void logEventSignUp(String activity, String method, FirebaseUser u) {
        Bundle bundle = new Bundle();
        bundle.putString("activity",activity);
        bundle.putString("type",method);
        getFBAnalytics().logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(EVENT_SIGNUP + "--" + u.getEmail() + "--" + activity);

        // for new accounts we store the new account event under the email,
        // and the number of times they have opened the app as a count

        String emailToFirebaseCompatible = UserBaseActivity.encodeEmail(u.getEmail());

        // Keyed by the encoded email, so setValue replaces any earlier record for the same address
        // with the identifier, activity and timestamp.
        CloudSyncManager.getGlobalAnalyticsNewAccountRef().child(emailToFirebaseCompatible).setValue(EVENT_SIGNUP + "--" + getUserIdentifier()+ "--" + activity + "--" + Schedule.createFirebaseTimestamp());

        String openCount = Integer.toString(GoalsAndTasksApp.getAppData().getOpenCount());
        // The dashboard value is the number of opens before sign-up.
        saveToGrowthDashboard(EVENT_SIGNUP, openCount);

        customerNewFreshAccnt(u);
    }

    public static void logEventNewAnonAccount(FirebaseUser u) {
        DatabaseReference analyticsRef = CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp());
        String unknownUserInfo = Utils.getUnknownUserInfo(GoalsAndTasksApp.getContext());
        // Anonymous accounts are recorded with the uid and the unknown-user info, on the user's
        // node and in the global anonymous-account node keyed by uid.
        analyticsRef.setValue(EVENT_ANON_ACCOUNT + "--" + u.getUid()+ "--" + unknownUserInfo);

        CloudSyncManager.getGlobalAnalyticsNewAnonAccountRef().child(u.getUid()).setValue(unknownUserInfo);

        customerNewAnonAccnt(u);
    }

    public static void logEventAnonConvertAccount(FirebaseUser currentUser) {
        // Conversion first logs a full sign-up, so it also produces the sign-up event, the
        // new-account record and the sign-up dashboard entry, with UserCreateAccountActivity.TAG
        // as the activity and "anonConvert" as the method.
        logEventSignUp(UserCreateAccountActivity.TAG, "anonConvert", currentUser);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(EVENT_ANON_CONVERSION + "--" + currentUser.getUid()+ "--" + currentUser.getEmail());
        // Replaces the unknown-user info stored under this uid at anonymous sign-up with a
        // converted marker carrying the email.
        CloudSyncManager.getGlobalAnalyticsNewAnonAccountRef().child(currentUser.getUid()).setValue("CONVERTED-EMAIL-" + currentUser.getEmail());

        customerAnonConversion(currentUser);
    }

    /**
     * Log the join milestone.
     */
    public static void logEventMilestoneJoin() {
        // No counter or flag guards this milestone, so each call logs it again and rewrites the
        // dashboard value.
        Log.i(TAG, "MILESTONE: User joined - logging " + MILESTONE_JOIN);
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(MILESTONE_JOIN, bundle);
        saveToGrowthDashboard(MILESTONE_JOIN, "1");
    }

    /**
     * Logged after the screen view by logEventOpenedPurchaseSectionView, adding the trigger and
     * the purchase and all-actions counters.
     */
    private static void logEventViewedPurchaseActivity(String trigger) {
        Bundle bundle = new Bundle();
        bundle.putString(PURCHASE_TRIGGER, trigger);
        getFBAnalytics().logEvent(PURCHASE_VIEW_ACTIVITY_EVENT, bundle);
        logEventAnyPurchaseAction();
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(PURCHASE_VIEW_ACTIVITY_EVENT);
    }

    private static void logEventViewedPurchaseSpecialOfferActivity(String trigger) {
        Bundle bundle = new Bundle();
        bundle.putString(PURCHASE_TRIGGER, trigger);
        getFBAnalytics().logEvent(PURCHASE_SPECIAL_OFFER_VIEW_ACTIVITY_EVENT, bundle);
        logEventAnyPurchaseAction();
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(PURCHASE_SPECIAL_OFFER_VIEW_ACTIVITY_EVENT);
    }

    private static void logEventViewedStreakRewardActivity() {
        Bundle bundle = new Bundle();
        // The trigger is fixed rather than passed in, since this screen is reached only through
        // the streak reward.
        bundle.putString(PURCHASE_TRIGGER, "StreakChallengeCompleted");
        getFBAnalytics().logEvent(PURCHASE_STREAK_REWARD_VIEW_ACTIVITY_EVENT, bundle);
        logEventAnyPurchaseAction();
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(PURCHASE_STREAK_REWARD_VIEW_ACTIVITY_EVENT);
    }

    /**
     * Uses the standard VIEW_PROMOTION event with the promotion name, plus a customer record.
     */
    public static void logEventOfferedPromotion(String promotionName) {
        Bundle bundle = new Bundle();
        bundle.putString("promotion_name", promotionName);
        getFBAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_PROMOTION, bundle);

        customerPromo(promotionName);
    }

    public static void logEventPurchaseAddToCart(String sku, String trigger) {
        Bundle bundle = new Bundle();
        bundle.putString("sku", sku);
        bundle.putString(PURCHASE_TRIGGER, trigger);
        // Logged as "begin_checkout" with the SKU and trigger.
        getFBAnalytics().logEvent("begin_checkout", bundle);

        // setValue on the user's purchase node replaces everything stored there, including the sku
        // and token children written by logEventPurchaseSuccess, with a single "view_item:sku"
        // string.
        CloudSyncManager.getUsersPurchasesRef(User.getCurrentUserKey(GoalsAndTasksApp.getContext(),"Analytics-logEventPurchaseAddToCart")).setValue("view_item:" + sku);

        logEventAnyPurchaseAction();
        customerClickBuy(sku);

    }

    public static void logEventPurchaseSuccess(String token, String sku, String trigger) {
        Bundle bundle = new Bundle();
        bundle.putString("sku", sku);
        bundle.putString(PURCHASE_TRIGGER, trigger);
        getFBAnalytics().logEvent("purchase", bundle);

        String cUserKey = User.getCurrentUserKey(GoalsAndTasksApp.getContext(),"Analytics-logEventPurchaseSuccess");
        DatabaseReference userPurchasesRef = CloudSyncManager.getUsersPurchasesRef(cUserKey);
        // Stores sku and token as separate children of the user's purchase node, replacing the
        // string left by the checkout call.
        userPurchasesRef.child("sku").setValue(sku);
        userPurchasesRef.child("token").setValue(token);

        customerPurchase(sku);
    }

    /**
     * Only a customer record; nothing goes to Firebase or the user's node.
     */
    public static void logEventCancelSubscription() {
        customerCancelSub();
    }

    /**
     * Onboarding start uses the standard TUTORIAL_BEGIN event and also writes a customer record.
     */
    public static void logEventBeginOnboarding() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle);

        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(EVENT_BEGIN_ONBOARDING);

        CustomerAnalyticsPOJO.makeOnboardingStartedEvent().write();
    }

    public static void logEventCompleteOnboarding() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);

        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(EVENT_FINISH_ONBOARDING);

        CustomerAnalyticsPOJO.makeOnboardingCompletedEvent().write();
    }

    public static void logEventStepOnboarding() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);

        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(EVENT_STEP_ONBOARDING);
    }

    public static void logEventInteruptedOnboarding() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);

        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(EVENT_INTERUPTED_ONBOARDING);
    }

    /**
     * The onboarding funnel events below go to Firebase only, with fixed snake_case names and no
     * parameters except where a source is added.
     */
    public static void logEventOnboardingGetStartedClicked() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_get_started_clicked", bundle);
    }

    public static void logEventOnboardingIntroStartClicked() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_intro_start_clicked", bundle);
    }

    public static void logEventOnboardingAddCategoryContinue() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_add_category_continue", bundle);
    }

    public static void logEventOnboardingGoalAddingCompleted() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_goal_adding_completed", bundle);
    }

    public static void logEventOnboardingGoalDeleted() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_goal_deleted", bundle);
    }

    public static void logEventOnboardingGoalAddedMilestone() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_goal_added_milestone", bundle);
    }

    public static void logEventOnboardingBudgetCompleted() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_budget_completed", bundle);
    }

    public static void logEventOnboardingIntroGoalsCompleted() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_intro_goals_completed", bundle);
    }

    public static void logEventOnboardingIntroTasksCompleted() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_intro_tasks_completed", bundle);
    }

    public static void logEventOnboardingGoalTimesChanged() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_goal_times_changed", bundle);
    }

    public static void logEventOnboardingGoalTimesCompleted() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_goal_times_completed", bundle);
    }

    public static void logEventOnboardingPiechartCompleted() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_piechart_completed", bundle);
    }

    public static void logEventOnboardingTaskAddingCompleted() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_task_adding_completed", bundle);
    }

    public static void logEventOnboardingTaskAddingCompletedAll() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_task_adding_completed_all", bundle);
    }

    public static void logEventOnboardingSignupCompleted() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_signup_completed", bundle);
    }

    public static void logEventOnboardingSignupSkipped() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_signup_skipped", bundle);
    }

    public static void logEventOnboardingSalesPageCompleted() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_sales_page_completed", bundle);
    }

    public static void logEventOnboardingSalesPageSkipped() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_sales_page_skipped", bundle);
    }

    public static void logEventOnboardingSalesPageBuyClicked() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_sales_page_buy_clicked", bundle);
    }

    public static void logEventOnboardingSalesPagePurchased() {
        Bundle purchaseBundle = new Bundle();
        purchaseBundle.putString("source", "onboarding_sales_page");
        // A completed sales-page purchase logs two events: the generic "purchase" tagged with the
        // onboarding source, then the funnel-specific event.
        getFBAnalytics().logEvent("purchase", purchaseBundle);

        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_sales_page_purchased", bundle);
    }

    public static void logEventOnboardingSalesPagePurchaseCancelled() {
        Bundle bundle = new Bundle();
        bundle.putString("source", "onboarding_sales_page");
        getFBAnalytics().logEvent("onboarding_sales_page_purchase_cancelled", bundle);
    }

    public static void logEventOnboardingSalesPagePurchaseFailed() {
        Bundle bundle = new Bundle();
        bundle.putString("source", "onboarding_sales_page");
        getFBAnalytics().logEvent("onboarding_sales_page_purchase_failed", bundle);
    }

    public static void logEventOnboardingAICoachWaitlistClicked() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent("onboarding_ai_coach_waitlist_clicked", bundle);

        // The waitlist click is the only funnel event that also writes a customer record.
        CustomerAnalyticsPOJO.makeAiCoachWaitlistEvent().write();
    }

    public static void logEventBeginGoalPlanning() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle);

        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(EVENT_BEGIN_GOAL_PLANNING);
    }

    public static void logEventCompleteGoalPlanning() {
        Bundle bundle = new Bundle();
        getFBAnalytics().logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);

        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(EVENT_FINISH_GOAL_PLANNING);
    }

    /**
     * Logged as APP_OPEN with user "none" and the goal-planning state, so these opens can be told
     * apart from user opens by their parameters.
     */
    public static void logEventNoUserGoalPlanningComplete() {
        String now = Schedule.convertToDbDatetime(new Schedule("time"));

        Bundle bundle = new Bundle();
        bundle.putString("when", now);
        bundle.putString("user", "none");
        bundle.putString("goalPlanning", "complete");
        getFBAnalytics().logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(EVENT_NO_USER_OPEN_APP_COMPLETE);
    }

    public static void logEventNoUserGoalPlanningNotComplete() {
        String now = Schedule.convertToDbDatetime(new Schedule("time"));

        Bundle bundle = new Bundle();
        bundle.putString("when", now);
        bundle.putString("user", "none");
        bundle.putString("goalPlanning", "notComplete");
        getFBAnalytics().logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(EVENT_NO_USER_OPEN_APP_NOT_COMPLETE);
    }

    /**
     * Shared by every screen view: a SELECT_CONTENT event with the id and type, then the customer
     * view record. The wrappers add the user-node record themselves.
     */
    private static void logEventOpenedView(String type, String id) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", id);
        bundle.putString("item_name", NA);
        bundle.putString("content_type", type);
        getFBAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        customerViewSection(type, id);
    }

    public static void logEventOpenedOverviewSectionView() {
        logEventOpenedView(VIEW_OVERVIEW_SECTION, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_OVERVIEW_SECTION);
    }

    public static void logEventOpenedTasksSectionView() {
        logEventOpenedView(VIEW_TASKS_SECTION, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_TASKS_SECTION);
    }

    public static void logEventOpenedTasksDetailView() {
        logEventOpenedView(VIEW_TASKS_DETAIL, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_TASKS_DETAIL);
    }

    public static void logEventOpenedTasksNewView() {
        logEventOpenedView(VIEW_TASKS_NEW, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_TASKS_NEW);

        // Track first task new screen open milestone (once per device)
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(GoalsAndTasksApp.getContext());
        // The flag is per installation, unlike the AppData counters, so reinstalling reports this
        // milestone again.
        if (!mPrefs.getBoolean(KEY_FIRST_TASK_NEW_OPEN_LOGGED, false)) {
            Log.i(TAG, "MILESTONE: First task new screen open - logging " + MILESTONE_FIRST_TASK_NEW_OPEN);
            Bundle bundle = new Bundle();
            getFBAnalytics().logEvent(MILESTONE_FIRST_TASK_NEW_OPEN, bundle);
            saveToGrowthDashboard(MILESTONE_FIRST_TASK_NEW_OPEN, "1");
            // The flag is set only after logging, so if logging throws, the milestone is tried
            // again on the next open of the screen.
            mPrefs.edit().putBoolean(KEY_FIRST_TASK_NEW_OPEN_LOGGED, true).apply();
        }
    }

    public static void logEventOpenedTasksEditView() {
        logEventOpenedView(VIEW_TASKS_EDIT, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_TASKS_EDIT);
    }

    public static void logEventOpenedTasksFilterView() {
        logEventOpenedView(VIEW_TASKS_FILTER, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_TASKS_FILTER);
    }

    public static void logEventOpenedGoalsSectionView() {
        logEventOpenedView(VIEW_GOALS_SECTION, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_GOALS_SECTION);
    }

    public static void logEventOpenedGoalsDetailView() {
        logEventOpenedView(VIEW_GOALS_DETAIL, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_GOALS_DETAIL);
    }

    public static void logEventOpenedGoalsNewView() {
        logEventOpenedView(VIEW_GOALS_NEW, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_GOALS_NEW);
    }

    public static void logEventOpenedGoalsEditView() {
        logEventOpenedView(VIEW_GOALS_EDIT, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_GOALS_EDIT);
    }

    public static void logEventOpenedGoalsIdealWeekView() {
        logEventOpenedView(VIEW_GOALS_IDEAL_WEEK, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_GOALS_IDEAL_WEEK);
    }

    public static void logEventOpenedWelcomeView() {
        logEventOpenedView(VIEW_WELCOME_ACTIVITY, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_WELCOME_ACTIVITY);
    }

    public static void logEventOpenedCreateAnonAcctView() {
        logEventOpenedView(VIEW_CREATE_ANON_ACCOUNT_ACTIVITY, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_CREATE_ANON_ACCOUNT_ACTIVITY);
    }

    public static void logEventOpenedGoalPlanningSectionView() {
        logEventOpenedView(VIEW_GOAL_PLANNING_SECTION, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_GOAL_PLANNING_SECTION);
    }

    /**
     * The only screen view that passes a real id, so its customer record gets the id suffix while
     * Firebase gets it as item_id.
     */
    public static void logEventOpenedPlannerSectionView(String id) {
        logEventOpenedView(VIEW_PLANNER_SECTION, id);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_PLANNER_SECTION);
    }

    public static void logEventOpenedAlertsSectionView() {
        logEventOpenedView(VIEW_ALERTS_SECTION, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_ALERTS_SECTION);
    }

    public static void logEventOpenedSettingsSectionView() {
        logEventOpenedView(VIEW_SETTINGS__SECTION, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_SETTINGS__SECTION);
    }

    public static void logEventOpenedAccountSectionView() {
        logEventOpenedView(VIEW_ACCOUNT_SECTION, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_ACCOUNT_SECTION);
    }

    public static void logEventOpenedAboutSectionView() {
        logEventOpenedView(VIEW_ABOUT_SECTION, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_ABOUT_SECTION);
    }

    public static void logEventOpenedPurchaseSectionView(String trigger) {
        // Four records in order: the screen view, the user-node record, the open count on the
        // dashboard, then the purchase-view event carrying the trigger.
        logEventOpenedView(VIEW_PURCHASE_SECTION, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_PURCHASE_SECTION);

        String openCount = Integer.toString(GoalsAndTasksApp.getAppData().getOpenCount());
        saveToGrowthDashboard(VIEW_PURCHASE_SECTION, openCount);

        logEventViewedPurchaseActivity(trigger);
    }

    public static void logEventOpenedPurchaseSpecialOfferSectionView(String trigger) {
        logEventOpenedView(VIEW_PURCHASE_SPECIAL_OFFER_SECTION, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_PURCHASE_SPECIAL_OFFER_SECTION);

        String openCount = Integer.toString(GoalsAndTasksApp.getAppData().getOpenCount());
        saveToGrowthDashboard(VIEW_PURCHASE_SPECIAL_OFFER_SECTION, openCount);

        logEventViewedPurchaseSpecialOfferActivity(trigger);
    }

    public static void logEventOpenedStreakChallengeReward() {
        // Same sequence as the purchase screen, but the purchase-view step uses the fixed streak
        // trigger.
        logEventOpenedView(VIEW_PURCHASE_STREAK_REWARD_SECTION, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_PURCHASE_STREAK_REWARD_SECTION);

        String openCount = Integer.toString(GoalsAndTasksApp.getAppData().getOpenCount());
        saveToGrowthDashboard(VIEW_PURCHASE_STREAK_REWARD_SECTION, openCount);

        logEventViewedStreakRewardActivity();
    }

    public static void logEventSentToMultiDeviceConflictSectionView() {
        // Records the screen and the open count on the dashboard but logs no purchase-view event
        // or counters.
        logEventOpenedView(VIEW_PURCHASE_MULTIDEVICE_SECTION, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_PURCHASE_MULTIDEVICE_SECTION);

        String openCount = Integer.toString(GoalsAndTasksApp.getAppData().getOpenCount());
        saveToGrowthDashboard(VIEW_PURCHASE_MULTIDEVICE_SECTION, openCount);
    }

    public static void logEventOpenedLoginView() {
        // Login and account-creation screens log only the screen view and the user-node record.
        logEventOpenedView(VIEW_LOGIN_ACTIVITY, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_LOGIN_ACTIVITY);
    }

    public static void logEventOpenedCreateAccountView() {
        logEventOpenedView(VIEW_CREATE_ACCOUNT_ACTIVITY, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_CREATE_ACCOUNT_ACTIVITY);
    }

    public static void logEventOpenedCreateAccountExistingView() {
        logEventOpenedView(VIEW_CREATE_ACCOUNT_EXISTING_ACTIVITY, NA);
        CloudSyncManager.getUsersAnalyticsRef().child(Schedule.createFirebaseTimestamp()).setValue(VIEW_CREATE_ACCOUNT_EXISTING_ACTIVITY);
    }

}
