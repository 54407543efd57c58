package digital.simply.goalsandtasks.model;

/**
 * A Goal Member POJO containing just the values needed in order to display the members
 * of a Goal.
 */

public class GoalMemberPOJO {

    static final String TAG = "GoalMemberPOJO";

    private int status; // OWNER or MEMBER or INVITED_EXISTING_USER / INVITED_NEW_USER or DECLINED or LEFT
    private String email;
    private String nickname;

    /**
     * Empty strings instead of null, so the display code can use email and nickname without null
     * checks.
     */
    public GoalMemberPOJO(){
        this.status = GoalMember.UNKNOWN;
        this.email = "";
        this.nickname = "";
    }

    public GoalMemberPOJO(
            int status, String email, String nickname){
        this.status = status;
        this.email = email;
        this.nickname = nickname;
    }

    public int getStatus() {
        return status;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }

    // The database reads a member back through these setters (DataSnapshot.getValue)
    public void setStatus(int status) { this.status = status; }

    public void setEmail(String email) { this.email = email; }

    public void setNickname(String nickname) { this.nickname = nickname; }

}
