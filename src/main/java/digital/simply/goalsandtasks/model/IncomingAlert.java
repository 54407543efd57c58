/*
 * Models a user-to-user alert, which in practice is a goal-sharing invitation, held as sender and
 * recipient keys, a type and message code, and a packed data string. A sender builds one with
 * createInvitationFromGoalMember and stores it with writeAlert or writeAlertForNonExistingUser. On
 * the receiving side, process() turns a share invitation into a dialog. Accepting or declining the
 * dialog updates the app data and then archives the alert through CloudSyncManager. The data
 * string joins the sender's email, the goal name and the goal key with SEPARATOR, and the read
 * methods split it back in that order.
 */
package digital.simply.goalsandtasks.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.UserBaseActivity;
import digital.simply.goalsandtasks.utils.Analytics;

public class IncomingAlert {
    static final String TAG = "IncomingAlert";

    /**
     * Splits the fields of the invitation data string, so neither the email nor the goal name may
     * contain it, or the read methods split at the wrong place.
     */
    static String SEPARATOR = "##SGT2468";

    // Incoming alert types
    static int SHARE_INVITATION = 1;
    /**
     * Same value as SHARE_INVITATION, but it is stored in the message field rather than the type
     * field.
     */
    static int SHARE_INVITATION_MESSAGE = 1;

    private String firebaseKey = null;
    private String timestampCreated = null;
    private String fromUserKey = null;
    private String toUserKey = null;
    private int type = 0;
    private int message = 0;
    private String data = null;

    // An empty constructor for Serialization
    public IncomingAlert() {
    }

    /**
     * Builds a new outgoing alert: it gets a fresh push key and creation timestamp, and the
     * current user is taken as the sender.
     */
    public IncomingAlert(String inToUserKey, int inType, int inMessage, String inData){
        firebaseKey = CloudSyncManager.getPushKey();
        timestampCreated = Schedule.createFirebaseTimestamp();
        fromUserKey = User.getCurrentUserKey(GoalsAndTasksApp.getContext(), "IncomingAlert");
        toUserKey = inToUserKey;
        type = inType;
        message = inMessage;
        data = inData;
    }

    /**
     * Rebuilds an alert from values that are already stored, keeping its original key, timestamp
     * and sender.
     */
    public IncomingAlert(String inFirebaseKey, String inTimeStamp, String inFromUserKey,
                         String inToUserKey, int inType, int inMessage, String inData){
        firebaseKey = inFirebaseKey;
        timestampCreated = inTimeStamp;
        fromUserKey = inFromUserKey;
        toUserKey = inToUserKey;
        type = inType;
        message = inMessage;
        data = inData;
    }

    public static void checkForActiveAlerts(String userKey){
        Log.i(TAG, "called  checkForActiveAlerts : Checking alerts");
        CloudSyncManager.checkAlerts(userKey);
    }

    public void process(){
        Log.i(TAG, "Checking alerts: called  process()");
        // Only share invitations are handled, so an alert of any other type is ignored and is not
        // archived.
        if (type == SHARE_INVITATION){
            processShareInvitation();
        }
    }

    public void archiveAlert(){
        Log.i(TAG, "Checking alerts: called  archiveAlert()");
        // The alert is archived under the current user's key, which is the recipient when this
        // runs from the dialog buttons.
        CloudSyncManager.archiveAlert(firebaseKey, User.getCurrentUserKey(GoalsAndTasksApp.getContext(), "archiveAlert"));
    }

    public void writeAlert(){
        Log.i(TAG, "called writeAlert");
        CloudSyncManager.writeAlert(this);
    }

    public void writeAlertForNonExistingUser(String toUserEmail){
        Log.i(TAG, "called writeAlertForNonExistingUser");
        CloudSyncManager.writeAlertForNonExistingUser(this, toUserEmail);
    }

    private void processShareInvitation(){
        Log.i(TAG, "Checking alerts: called  processShareInvitation()");
        Analytics.logEventCollaboratorInviteRecieved();
        // create dialog to collect user feedback
        Activity currentActivity = GoalsAndTasksApp.getApplication().getCurrentActivity();
        // When no activity is in the foreground, no dialog is shown and the alert is left
        // unarchived.
        if (currentActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            // The button listeners capture this alert, so the AppData calls can see its sender,
            // recipient and data.
            final IncomingAlert alert = this;
            builder.setPositiveButton(R.string.share_goal_invitation_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppData appData =  GoalsAndTasksApp.getAppData();
                    appData.importNewSharedGoal(readGoalKeylAlertDataSharedGoalInvite());
                    appData.makeMemberSelfFromGlobalSharedGoalsMembers(alert);
                    // Archiving runs after the goal import and the membership update, so the alert
                    // is only marked handled once both calls have returned.
                    archiveAlert();
                    Analytics.logEventCollaboratorInviteAccepted();
                }
            });
            builder.setNegativeButton(R.string.share_goal_invitation_decline, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppData appData =  GoalsAndTasksApp.getAppData();
                    appData.removeSelfFromGlobalSharedGoalsMembers(alert);
                    archiveAlert();
                    Analytics.logEventCollaboratorInviteDeclined();
                }
            });
            // Cancel only closes the dialog and does not archive the alert.
            builder.setNeutralButton(R.string.share_goal_invitation_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Nothing to do... simply dismiss
                }
            });


            // get inviting user's email
            String userEmail = readFromEmailAlertDataSharedGoalInvite();
            userEmail = UserBaseActivity.reverseEncodeEmail(userEmail);

            // The goal name and the sender's email fill the placeholders of the message string, in
            // that order.
            builder.setMessage(String.format(currentActivity.getResources().getString(R.string.share_goal_invitation_message), readGoalNameAlertDataSharedGoalInvite(), userEmail))
                    .setTitle(R.string.share_goal_invitation_title)
                    .setCancelable(true);

            AlertDialog dialog = builder.create();
            dialog.show();

        }
    }

    public static String createAlertDataSharedGoalInvite(String goalKey, String goalName){
        // Example: email a@b, name Run and key k1 give "a@b##SGT2468Run##SGT2468k1".
        return User.getCurrentUserEmail(GoalsAndTasksApp.getContext()) + SEPARATOR + goalName + SEPARATOR + goalKey;
    }

    protected String readFromEmailAlertDataSharedGoalInvite(){
        // The data string must contain SEPARATOR, or indexOf returns -1 and substring throws.
        int idx = data.indexOf(SEPARATOR);
        return data.substring(0, idx);
    }

    protected String readGoalNameAlertDataSharedGoalInvite(){
        int idx = data.indexOf(SEPARATOR);
        // For "a@b##SGT2468Run##SGT2468k1", the remaining text is "Run##SGT2468k1", and the text
        // before the next separator gives "Run".
        String remaining = data.substring(idx + SEPARATOR.length());
        int idx2 = remaining.indexOf(SEPARATOR);
        return remaining.substring(0,idx2);
    }

    protected String readGoalKeylAlertDataSharedGoalInvite(){
        int idx = data.indexOf(SEPARATOR);
        String remaining = data.substring(idx + SEPARATOR.length());
        int idx2 = remaining.indexOf(SEPARATOR);
        // Everything after the second separator is the goal key, so "a@b##SGT2468Run##SGT2468k1"
        // gives "k1".
        remaining =  remaining.substring(idx2 + SEPARATOR.length());
        return remaining;
    }


    /**
     * The recipient is the invitee's user key, and the data names the goal with the current
     * user as sender.
     */
    public static IncomingAlert createInvitationFromGoalMember(Collaborator invitee, Goal goal){
        // Builds an invitation alert for a new member of the goal

        Log.i(TAG, "called createInvitationFromGoalMember");
        // prepare data
        String data = createAlertDataSharedGoalInvite(goal.getFirebaseKey(), goal.getName());

        // The message code is fixed to SHARE_INVITATION_MESSAGE, and the invitee's Firebase user
        // key becomes the recipient.
        return new IncomingAlert(invitee.getUserFirebaseKey(),  SHARE_INVITATION, SHARE_INVITATION_MESSAGE, data);
    }


    // Getters / Setters
    public String getFirebaseKey() {
        return firebaseKey;
    }

    public void setFirebaseKey(String firebaseKey) {
        this.firebaseKey = firebaseKey;
    }

    public String getTimestampCreated() {
        return timestampCreated;
    }

    public void setTimestampCreated(String timestampCreated) {
        this.timestampCreated = timestampCreated;
    }

    public String getFromUserKey() {
        return fromUserKey;
    }

    public void setFromUserKey(String fromUserKey) {
        this.fromUserKey = fromUserKey;
    }

    public String getToUserKey() {
        return toUserKey;
    }

    public void setToUserKey(String toUserKey) {
        this.toUserKey = toUserKey;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMessage() {
        return message;
    }

    public void setMessage(int message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
