package digital.simply.goalsandtasks.model;

import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;

/**
 * Contains values that apply to each owner / collaborator of a particular goal.
 */

public class GoalMember {

    static final String TAG = "GoalMember Class";

    private int id;
    private int goalID;
    private int collabID;
    /**
     * Holds one of the int constants below, which are compared with == in isCurrentUserTheOwner.
     */
    private int status; // OWNER or MEMBER or INVITED_EXISTING_USER / INVITED_NEW_USER or DECLINED or LEFT
    private String firebaseKey;
    private String timestampCreated;
    private String timestampLastChanged;

    // public constants
    public static final int UNKNOWN = 1; // unknown status for this Goal member
    public static final int INVITED_EXISTING_USER = 2; // this member is only invited to the Goal, has not yet choose to accept
    public static final int INVITED_NEW_USER = 3; // a new user who is only invited to the Goal
    public static final int OWNER = 4; // owner of the Goal
    public static final int MEMBER = 5; // member who is not the owner
    public static final int LEFT = 6; // member who left the Goal
    public static final int DECLINED = 7; // a user declined the invite

    public GoalMember(){
        this.id = 0;
        this.goalID = 0;
        this.collabID = 0;
        this.status = UNKNOWN;
        this.firebaseKey = null;
        this.timestampCreated = null;
        this.timestampLastChanged = null;
    }

    /**
     * Builds a member that has never been stored, shown by id 0, with no Firebase key or
     * timestamps.
     */
    public GoalMember(int collabGoalID, int collabID, int status){
        this.id = 0;
        this.firebaseKey = null;
        this.timestampCreated = null;
        this.timestampLastChanged = null;

        this.goalID = collabGoalID;
        this.collabID = collabID;
        this.status = status;
    }

    public GoalMember(int id, int collabGoalID, int collabID, int status, String fbKey, String timestampCreated, String timestampLastChanged){
        this.id = id;
        this.goalID = collabGoalID;
        this.collabID = collabID;
        this.status = status;
        this.firebaseKey = fbKey;
        this.timestampCreated = timestampCreated;
        this.timestampLastChanged = timestampLastChanged;
    }

    /**
     * Only goalID, collabID and status are compared; id, Firebase key and timestamps are ignored.
     */
    public boolean hasSameUserValuesAs(GoalMember compareToCollabGoal){
        boolean isSame;
        if((this.goalID == compareToCollabGoal.getGoalID())
                && (this.collabID == compareToCollabGoal.getCollabID())
                && (this.status == compareToCollabGoal.getStatus())){
            isSame = true;
        }
        else{
            isSame = false;
        }
        return isSame;
    }

    public static GoalMember getFromID(int id){
        return GoalsAndTasksApp.getAppData().getGoalMember(id);
    }

    /**
     * True only for the OWNER status; INVITED, MEMBER, LEFT and DECLINED all give false.
     */
    public static Boolean isCurrentUserTheOwner(int goalId) {
        Collaborator me = Collaborator.getMe();
        if(me.getGoalMemberStatus(goalId)==GoalMember.OWNER){
            return true;
        }
        else{
            return false;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGoalID() {
        return goalID;
    }

    public void setGoalID(int goalID) {
        this.goalID = goalID;
    }

    public int getCollabID() {
        return collabID;
    }

    public void setCollabID(int collabID) {
        this.collabID = collabID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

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

    public String getTimestampLastChanged() {
        return timestampLastChanged;
    }

    public void setTimestampLastChanged(String timestampLastChanged) {
        this.timestampLastChanged = timestampLastChanged;
    }

}
