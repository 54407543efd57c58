/*
 * Builds customer analytics events as Firebase-serialisable objects and writes them. Each static
 * factory fixes the event name and decides which of its inputs become the value and the detail.
 * The constructor stamps the creation time. Callers build an event with a factory and then call
 * write(), which stores the object's getter values as a new child under the user's analytics
 * reference.
 */
package digital.simply.goalsandtasks.model;

import android.util.Log;

import com.google.firebase.auth.FirebaseUser;

/**
 * One customer event in a form Firebase can read and write: what happened (event), its main value
 * and a detail, and when. write() adds it under the user's customer-analytics node for today.
 */
public class CustomerAnalyticsPOJO {

    /**
     * Log tag; write() logs each event name under it at verbose level.
     */
    static final String TAG = "CustomerAnalyticsPOJO";

    /**
     * Kind of event, for example "new-goal", or "feedback-" followed by the feedback type.
     */
    private String event;
    /**
     * Main value of the event, such as a user id, SKU, goal or task name, or a number rendered as
     * text; null for events that carry none.
     */
    private String value;
    /**
     * Secondary information, such as an e-mail, a Firebase key or a duration; often null.
     */
    private String detail;
    /**
     * Set once, when the object is built with the three-argument constructor. An event built now
     * and written later keeps its build time.
     */
    private String timestampCreated;

    // Empty constructor for firebase
    public CustomerAnalyticsPOJO() {
    }

    /**
     * Every factory goes through here, so every event built in code gets a creation timestamp.
     * Only Firebase's empty constructor leaves it unset.
     */
    public CustomerAnalyticsPOJO(String event, String value, String detail) {
        this.event = event;
        this.value = value;
        this.detail = detail;
        this.timestampCreated = Schedule.createFirebaseTimestamp();
    }

    public void write() {
        Log.v(TAG, "write: " + event);
        // Each call pushes under a key from getPushKey, so writing the same object twice stores
        // two entries rather than replacing one.
        CloudSyncManager.getUsersCustomerAnalyticsRef().child(CloudSyncManager.getPushKey()).setValue(this);
    }

    public static CustomerAnalyticsPOJO makeNewFreshAccntEvent(FirebaseUser u) {
        return new CustomerAnalyticsPOJO("new-account", u.getUid(), u.getEmail());
    }

    public static CustomerAnalyticsPOJO makeNewAnonAccntEvent(FirebaseUser u) {
        return new CustomerAnalyticsPOJO("new-anon-account", u.getUid(), null);
    }

    public static CustomerAnalyticsPOJO makeAnonConvertEvent(FirebaseUser u) {
        return new CustomerAnalyticsPOJO("anon-convert", u.getUid(), u.getEmail());
    }

    public static CustomerAnalyticsPOJO makeAppOpenEvent(String deviceId) {
        return new CustomerAnalyticsPOJO("app-open", deviceId, null);
    }

    public static CustomerAnalyticsPOJO makeNewGoalEvent(Goal g) {
        return new CustomerAnalyticsPOJO("new-goal", g.getName(), g.getFirebaseKey());
    }

    public static CustomerAnalyticsPOJO makeNewTaskEvent(Task t) {
        return new CustomerAnalyticsPOJO("new-task", t.getName(), t.getFirebaseKey());
    }

    public static CustomerAnalyticsPOJO makeCompleteTaskEvent(Task t) {
        // The task's duration goes into detail as decimal text, for example 45 becomes "45".
        return new CustomerAnalyticsPOJO("complete-task", t.getName(), Integer.toString(t.getDuration()));
    }

    public static CustomerAnalyticsPOJO makeBuyClickEvent(String sku) {
        return new CustomerAnalyticsPOJO("buy-click", sku, null);
    }

    public static CustomerAnalyticsPOJO makePurchaseEvent(String sku) {
        return new CustomerAnalyticsPOJO("purchase", sku, null);
    }

    public static CustomerAnalyticsPOJO makeCancelSubEvent() {
        return new CustomerAnalyticsPOJO("cancel-subscription", null, null);
    }

    public static CustomerAnalyticsPOJO makePromoEvent(String promotionName) {
        return new CustomerAnalyticsPOJO("promo", promotionName, null);
    }

    public static CustomerAnalyticsPOJO makeFeedbackEvent(String type, String value, String detail) {
        return new CustomerAnalyticsPOJO("feedback-" + type, value, detail);
    }

    public static CustomerAnalyticsPOJO makeViewEvent(String type) {
        return new CustomerAnalyticsPOJO("view", type, null);
    }

    public static CustomerAnalyticsPOJO makeUpgradePromptEvent(String type, String detail) {
        return new CustomerAnalyticsPOJO("upgrade-prompt", type, detail);
    }

    public static CustomerAnalyticsPOJO makeUpdateCurrentStreakEvent(int currentStreak) {
        return new CustomerAnalyticsPOJO("current-streak", Integer.toString(currentStreak), null);
    }

    public static CustomerAnalyticsPOJO makeUpdateLongestStreakEvent(int longestStreak) {
        return new CustomerAnalyticsPOJO("longest-streak", Integer.toString(longestStreak), null);
    }

    public static CustomerAnalyticsPOJO makeUpdateWeeklyBudgetEvent(int budgetHours) {
        return new CustomerAnalyticsPOJO("weekly-budget", Integer.toString(budgetHours), null);
    }

    public static CustomerAnalyticsPOJO makeFreePlannerTimerStartEvent(boolean isRestart) {
        // The flag becomes the value, so the first start and a restart share one event name.
        return new CustomerAnalyticsPOJO("free-planner-timer-start", isRestart ? "restart" : "first-start", null);
    }

    public static CustomerAnalyticsPOJO makeStreakChallengeStartedEvent() {
        // All streak-challenge events share one event name and are told apart by value: started,
        // success, failed, took-survey, success-purchase, failed-purchase and purchased-during.
        return new CustomerAnalyticsPOJO("streak-challenge", "started", null);
    }

    public static CustomerAnalyticsPOJO makeStreakChallengeSuccessEvent() {
        return new CustomerAnalyticsPOJO("streak-challenge", "success", null);
    }

    public static CustomerAnalyticsPOJO makeStreakChallengeFailedEvent(int streakReached) {
        // Only the failure case records a number: the streak reached, as detail.
        return new CustomerAnalyticsPOJO("streak-challenge", "failed", Integer.toString(streakReached));
    }

    public static CustomerAnalyticsPOJO makeStreakChallengeSurveyEvent() {
        return new CustomerAnalyticsPOJO("streak-challenge", "took-survey", null);
    }

    public static CustomerAnalyticsPOJO makeStreakChallengeSuccessPurchaseEvent() {
        return new CustomerAnalyticsPOJO("streak-challenge", "success-purchase", null);
    }

    public static CustomerAnalyticsPOJO makeStreakChallengeFailedPurchaseEvent() {
        return new CustomerAnalyticsPOJO("streak-challenge", "failed-purchase", null);
    }

    public static CustomerAnalyticsPOJO makeStreakChallengePurchasedDuringEvent() {
        return new CustomerAnalyticsPOJO("streak-challenge", "purchased-during", null);
    }

    public static CustomerAnalyticsPOJO makeOnboardingStartedEvent() {
        return new CustomerAnalyticsPOJO("onboarding", "started", null);
    }

    public static CustomerAnalyticsPOJO makeOnboardingCompletedEvent() {
        return new CustomerAnalyticsPOJO("onboarding", "completed", null);
    }

    public static CustomerAnalyticsPOJO makeOnboardingStepAttribute(int step) {
        // The step number is sent as the value of a separate "onboarding-step" event, not as part
        // of the onboarding event.
        return new CustomerAnalyticsPOJO("onboarding-step", Integer.toString(step), null);
    }

    public static CustomerAnalyticsPOJO makeAiCoachWaitlistEvent() {
        return new CustomerAnalyticsPOJO("ai-coach-waitlist", null, null);
    }

    public static CustomerAnalyticsPOJO makeStreakNotifPrefEvent(String setting) {
        return new CustomerAnalyticsPOJO("streak-notification-pref", setting, null);
    }

    public String getEvent() {
        return event;
    }

    public String getValue() {
        return value;
    }

    public String getDetail() {
        return detail;
    }

    public String getTimestampCreated() {
        return timestampCreated;
    }
}
