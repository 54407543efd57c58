/*
 * Models a person a goal can be shared with, and carries out the steps of inviting that person to
 * a goal. Collaborators come from the constructors, from getFromID, or from getOrAdd, which stores
 * a new row when the email is not yet known locally. An invite runs as a chain:
 * addInviteeAsInvitedOfGoal checks the local member status, then lookupAndInviteToCollab queries
 * the Firebase user lookup node. On a miss, checkLegacyFormat queries the legacy profile node, and
 * handleUIDs then chooses the existing-user or new-user path. The Firebase steps finish later in
 * listener callbacks, so the boolean the caller gets back reports only the local step, not whether
 * the cloud invite succeeded.
 */
package digital.simply.goalsandtasks.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.UserBaseActivity;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.Utils;

public class Collaborator
{
    static final String TAG = "Collaborator Class";
    /**
     * Reserved codes. NOT_SHARED and UNASSIGNED are the two ids that getFromID turns into
     * placeholder collaborators, ASSIGNED_TO_ME is the id getMe uses, and OUT_OF_SYNC is what
     * getGoalMemberStatus returns when no member row is found.
     */
    public static final int NOT_SHARED = 0;
    public static final int UNASSIGNED = 1;
    public static final int ASSIGNED_TO_ME = 2;
    public static final int OUT_OF_SYNC = -1;

    /**
     * Local database row id. It stays 0 in the constructors that take no id until addNew stores
     * the value returned by insertIntoDatabase.
     */
    private int     id;
    private String  nickname;
    private String  email;
    /**
     * The invitee's user key in Firebase. handleUIDs fills it from the lookup result or from the
     * legacy encoded email before an existing-user invite is written.
     */
    private String  userFirebaseKey;
    /**
     * Separate from userFirebaseKey; only the full constructor and setFirebaseKey ever set it.
     */
    private String  firebaseKey;
    private String  timestampCreated;
    private String  timestampLastChanged;

    // Constructors
    public Collaborator()
    {
        this.id = 0;
        this.nickname = null;
        this.email = null;
        this.userFirebaseKey = null;
        this.firebaseKey = null;
        this.timestampCreated = null;
        this.timestampLastChanged = null;
    }

    public Collaborator( String email )
    {
        this.id = 0;
        this.nickname = null;
        this.email = null;
        this.userFirebaseKey = null;
        this.firebaseKey = null;
        this.timestampCreated = null;
        this.timestampLastChanged = null;
        // Nickname is derived from the email by Utils.getFirstPartOfEmail, and userFirebaseKey
        // stays null until a lookup fills it.
        this.nickname = Utils.getFirstPartOfEmail(email);
        this.email = email;
        this.userFirebaseKey = null;
        // The two timestamps come from separate createUTCTimestamp calls.
        this.timestampCreated = Schedule.createUTCTimestamp();
        this.timestampLastChanged = Schedule.createUTCTimestamp();

        Log.i(TAG, "Collab constructed with nickname: " + this.nickname );
    }

    public Collaborator( String nickname, String email, String userFirebaseKey )
    {
        this.id = 0;
        this.firebaseKey = null;
        this.timestampCreated = null;
        this.timestampLastChanged = null;
        this.nickname = nickname;
        this.email = email;
        this.userFirebaseKey = userFirebaseKey;
        this.timestampCreated = Schedule.createUTCTimestamp();
        this.timestampLastChanged = Schedule.createUTCTimestamp();
    }

    public Collaborator( int id, String nickname, String email, String userFirebaseKey )
    {
        this.firebaseKey = null;
        this.timestampCreated = null;
        this.timestampLastChanged = null;
        this.id = id;
        this.nickname = nickname;
        this.email = email;
        this.userFirebaseKey = userFirebaseKey;
        this.timestampCreated = Schedule.createUTCTimestamp();
        this.timestampLastChanged = Schedule.createUTCTimestamp();
    }

    /**
     * Copies every value as given, timestamps included, so no new timestamps are made; this is the
     * constructor to use when existing stored values must be kept.
     */
    public Collaborator(int id, String nickname, String email, String userFirebaseKey, String firebaseKey,
                        String timestampCreated, String timestampLastChanged )
    {
        this.id = id;
        this.nickname = nickname;
        this.email = email;
        this.userFirebaseKey = userFirebaseKey;
        this.firebaseKey = firebaseKey;
        this.timestampCreated = timestampCreated;
        this.timestampLastChanged = timestampLastChanged;
    }

    public static Collaborator getFromID( int id )
    {
        Log.i(TAG, "The id is: " + Integer.toString( id ) );
        // Ids 0 and 1 each build a fresh placeholder with a localized name and empty email and
        // key. Every other id, including ASSIGNED_TO_ME (2), is looked up in the local app data.
        switch ( id )
        {
            case NOT_SHARED:
            {
                return getNotShared();
            }
            case UNASSIGNED:
            {
                return getUnassigned();
            }
            default:
            {
                return GoalsAndTasksApp.getAppData().getCollaborator( id );
            }
        }
    }

    public static Collaborator getNotShared()
    {
        return new Collaborator(NOT_SHARED,
                GoalsAndTasksApp.getContext().getString( R.string.not_shared ),
                "",
                "" );
    }

    public static Collaborator getUnassigned()
    {
        return new Collaborator(UNASSIGNED,
                GoalsAndTasksApp.getContext().getString( R.string.unassigned ),
                "",
                "" );
    }

    public static Collaborator getMe()
    {
        Context ctx = GoalsAndTasksApp.getContext();
        String name = User.getCurrentUserName( ctx );
        // The display name is the stored user name, a space, then the paren_me string, so name N
        // becomes "N " followed by that suffix.
        name += " " + ctx.getString( R.string.paren_me );
        String email = User.getCurrentUserEmail( ctx );

        return new Collaborator( ASSIGNED_TO_ME, name, email, User.getCurrentUserKey( GoalsAndTasksApp.getContext(), "getMe" ) );
    }

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getNickname()
    {
        return this.nickname;
    }

    public void setNickname( String nickname )
    {
        this.nickname = nickname;
    }

    public String getEmail()
    {
        return this.email;
    }

    public void setEmail( String email ) { this.email = email; }

    public String getUserFirebaseKey()
    {
        return this.userFirebaseKey;
    }

    public void setUserFirebaseKey( String firebaseKey )
    {
        this.userFirebaseKey = firebaseKey;
    }

    public String getFirebaseKey()
    {
        return this.firebaseKey;
    }

    public void setFirebaseKey( String key )
    {
        this.firebaseKey = key;
    }

    public String getTimestampCreated()
    {
        return this.timestampCreated;
    }

    public void setTimestampCreated( String ts )
    {
        this.timestampCreated = ts;
    }

    public String getTimestampLastChanged()
    {
        return this.timestampLastChanged;
    }

    public void setTimestampLastChanged( String ts )
    {
        this.timestampLastChanged = ts;
    }

    public String getNicknameOrEmail()
    {
        String retval;

        // A null or empty nickname falls back to the email, which can itself be null, for example
        // after the no-argument constructor.
        if ( this.nickname != null && (! this.nickname.equals( "" )) )
        {
            retval = this.nickname;

        }
        else
        {
            retval = email;
        }

        return retval;
    }

    public int insertIntoDatabase()
    {
        // Returns the int produced by insertCollaborator; addNew stores it as this collaborator's
        // id.
        return GoalsAndTasksApp.getAppData().insertCollaborator( this );
    }

    public void updateInDatabase()
    {
        GoalsAndTasksApp.getAppData().updateCollaborator( this );
    }

    public static Cursor getGoalMembersCursor( int goalId )
    {
        return GoalsAndTasksApp.getAppData().getGoalMembers( goalId );
    }

    public static Cursor getActiveGoalMembersCursor( int goalId )
    {
        return GoalsAndTasksApp.getAppData().getActiveGoalMembers( goalId );
    }

    public static Cursor getEmptyGoalMembersCursor( int goalId )
    {
        return GoalsAndTasksApp.getAppData().getZeroGoalMembers( goalId );
    }

    public int getGoalMemberStatus( int goalId )
    {
        // Looks up the member row by goal id and this collaborator's id, so the id must already be
        // set by addNew or a constructor.
        GoalMember gm = GoalsAndTasksApp.getAppData().getGoalMemberFromValues( goalId, this.getId() );
        int status;

        if ( gm == null)
        {
            Log.w(TAG, "getGoalMemberStatus: No GoalMember found for goalID=" + goalId + ", collabID=" + this.getId() );

            status = OUT_OF_SYNC;
        }
        else
        {
            status = gm.getStatus();
        }

        return status;
    }

    public boolean addSelfAsOwnerOfGoal( int goalId )
    {
        boolean goalMemberAdded = false;
        AppData appData = GoalsAndTasksApp.getAppData();
        GoalMember newGm = new GoalMember( goalId, this.id, GoalMember.OWNER );

        // Only add the new Goal Member if it isn't listed for the goal yet.
        if ( appData.findGoalMemberStatus( newGm ) == 0 )
        {
            appData.addMemberToGlobalSharedGoals( newGm );
            goalMemberAdded = true;
        }

        return goalMemberAdded;
    }

    public boolean addInviteeAsInvitedOfGoal( Goal goal, String inviteeEmail )
    {
        boolean inviteeAdded = false;;
        AppData appData = GoalsAndTasksApp.getAppData();
        // Starts with UNKNOWN status; the first branch writes whatever status invitedMember holds
        // after insertLocalGoalMember.
        GoalMember invitedMember = new GoalMember( goal.getId(), this.id, GoalMember.UNKNOWN );

        int status = appData.findGoalMemberStatus( invitedMember );

        // There are three cases: not listed (0) starts a fresh invite, DECLINED or LEFT re-invites
        // as an existing user, and any other status leaves everything unchanged and returns false.
        if ( status == 0 )
        {
            // The local goal member is inserted before the lookup starts.
            appData.insertLocalGoalMember( invitedMember );
            // This only registers a Firebase listener. Its own invite write, with INVITED_NEW_USER
            // or INVITED_EXISTING_USER, happens whenever Firebase answers.
            this.lookupAndInviteToCollab( goal );

            // The encoded form of the inviteeEmail parameter is used here, while the Firebase
            // lookup uses this.email.
            String encodedEmail = UserBaseActivity.encodeEmail( inviteeEmail );
            appData.addInviteToGlobalSharedGoals( goal.getFirebaseKey(), encodedEmail, invitedMember.getStatus() );

            inviteeAdded = true;
        }
        else if ( status == GoalMember.DECLINED || status == GoalMember.LEFT )
        {
            // Re-inviting someone who declined or left always marks them as an existing user
            // before re-adding them to the shared goal.
            invitedMember.setStatus( GoalMember.INVITED_EXISTING_USER );
            this.lookupAndInviteToCollab( goal );
            appData.addMemberToGlobalSharedGoals( invitedMember );

            inviteeAdded = true;
        }
        return inviteeAdded;
    }

    public static Collaborator getOrAdd( String email )
    {
        // When no stored collaborator has this email, a new one is built, inserted and given its
        // row id, so the caller gets back a stored collaborator in both cases.
        Collaborator collaborator = GoalsAndTasksApp.getAppData().getCollaboratorFromEmail( email );

        if ( collaborator == null )
        {
            collaborator = new Collaborator( email );
            collaborator.addNew();
        }

        return collaborator;
    }

    public void addNew()
    {
        Log.i(TAG, "Manage Invitee Status: called addNew" );
        this.id = this.insertIntoDatabase();
    }

    /**
     * The first step when inviting a user is to search Firebase and see if the user exists
     */
    public void lookupAndInviteToCollab( final Goal goal )
    {
        Log.i(TAG, "called lookupAndInviteToCollab" );
        // Reads the lookup node for this.email once. On a hit, its FIREBASE_USER_LOOKUP_KEY_FB_KEY
        // child becomes the user key; on a miss, the legacy profile node is tried next.
        DatabaseReference ref = CloudSyncManager.getUserLookUpRef( this.email );

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.i(TAG, "called checkLookUpTable - onDataChange");

                if (snapshot.exists()) {
                    String fbKey = (String) snapshot.child(CloudSyncManager.FIREBASE_USER_LOOKUP_KEY_FB_KEY).getValue();
                    handleUIDs(goal, true, fbKey, false, "");
                } else {
                    checkLegacyFormat(goal);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read only logs, so the invite chain stops there and no invite or
                // alert is written for this step.
                Log.e(TAG, "called checkLookUpTable - onCancelled ERROR: " + databaseError.getMessage() );
            }
        });
    }

    private void checkLegacyFormat( final Goal goal )
    {
        Log.i(TAG, "anon - called checkLegacyFormat" );
        // Legacy profiles are keyed by the encoded email, and when one exists that encoded email
        // itself is passed on as the user key.
        final String encEmail = UserBaseActivity.encodeEmail( this.email );
        DatabaseReference ref = CloudSyncManager.getUsersProfileRef( encEmail );

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot)
            {
                Log.i(TAG, "called checkLegacyFormat - onDataChange" );
                boolean inLegacyFormat = snapshot.exists();
                // Whether or not the legacy profile exists, control always reaches handleUIDs,
                // which decides between the existing-user and new-user paths.
                handleUIDs( goal, false, null, inLegacyFormat, encEmail );
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "called checkLegacyFormat - onCancelled ERROR: " + databaseError.getMessage() );
            }
        });
    }

    private void handleUIDs(Goal goal, Boolean inLookupTable, String uIdFromLookupTable,
                            Boolean inLegacyFormat, String uIdFromLegacyUserBase )
    {
        Log.i(TAG, "called handleUIDs" );
        // A lookup-table hit takes priority over the legacy check. Only when both miss is the
        // invitee treated as someone not using the app.
        if ( inLookupTable )
        {
            Log.d(TAG, "handleUIDs > found in lookup" );
            this.setUserFirebaseKey( uIdFromLookupTable );
            inviteToCollabExistingUser( goal );
        }
        else if ( inLegacyFormat )
        {
            Log.d(TAG, "handleUIDs > found in legacy" );
            this.setUserFirebaseKey( uIdFromLegacyUserBase );
            inviteToCollabExistingUser( goal );
        }
        else
        {
            Log.d(TAG, "handleUIDs > new user" );
            inviteToCollabNewUser( goal );
        }
    }

    /** For working with a non-existing user */
    private void inviteToCollabNewUser( final Goal goal )
    {
        Log.i(TAG, "called inviteToCollabNewUser" );
        // The invite is keyed by the encoded email, because a new user has no user key yet; the
        // alert for a non-existing user is written under the same key.
        String encodedEmail = UserBaseActivity.encodeEmail( getEmail() );
        GoalsAndTasksApp.getAppData().addInviteToGlobalSharedGoals( goal.getFirebaseKey(), encodedEmail, GoalMember.INVITED_NEW_USER );

        // Prompt the user to send an email to the new user inviting them to the app.
        this.promptUserToEmailInvitee( this, goal );

        // Set up the alert that will be shown when/if the new user signs into the app.
        IncomingAlert alert = IncomingAlert.createInvitationFromGoalMember( this, goal);
        alert.writeAlertForNonExistingUser(encodedEmail);

        Analytics.logEventAddedNewCollaboratorNotExistingUser();
    }

    /** For working with an already existing user */
    private void inviteToCollabExistingUser( Goal goal )
    {
        Log.i(TAG, "called inviteToCollabExistingUser" );
        String encodedEmail = UserBaseActivity.encodeEmail(getEmail());
        GoalsAndTasksApp.getAppData().addInviteToGlobalSharedGoals(goal.getFirebaseKey(), encodedEmail, GoalMember.INVITED_EXISTING_USER );

        // At this point userFirebaseKey has already been set by handleUIDs, so the alert is built
        // for a collaborator with a known user key.
        IncomingAlert alert = IncomingAlert.createInvitationFromGoalMember( this, goal);
        alert.writeAlert();

        Analytics.logEventAddedNewCollaboratorExistingUser();
    }

    /** Called when the invite is being sent to a user who is not using the app. */
    private void promptUserToEmailInvitee( Collaborator invitee, Goal goal )
    {
        Log.i(TAG, "called promptUserToEmailInvitee - trying to open dialog" );
        // The dialog needs a live activity. Without one it only logs, while the invite and alert
        // written by inviteToCollabNewUser still stand.
        final Activity activity = GoalsAndTasksApp.getApplication().getCurrentActivity();

        if ( activity != null )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( activity );
            builder.setPositiveButton(R.string.share_goal_invited_user_unknown_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    onEmailInviteeDialogPositiveClick( invitee, goal, activity );
                }
            });

            String message = String.format( activity.getResources().getString( R.string.share_goal_invited_user_unknown_message ),
                                            invitee.getEmail(), goal.getName() );

            String title = String.format( activity.getResources().getString( R.string.share_goal_invited_user_unknown_title ),
                                          invitee.getNicknameOrEmail() );

            builder.setMessage( message ).setTitle( title );
            AlertDialog dialog = builder.create();

            // When the activity lacks window focus, the dialog is built but never shown, and
            // nothing reports that.
            if ( activity.hasWindowFocus() )
            {
                dialog.show();
            }
        }
        else
        {
            Log.e(TAG, "The current activity was null. Was not able to show dialog to prompt user to send email." );
        }
    }

    private void onEmailInviteeDialogPositiveClick( Collaborator invitee, Goal goal, Activity activity )
    {
        Log.i(TAG, "called onEmailInviteeDialogPositiveClick - trying to send email" );
        // The sender name is read from default shared preferences under "USER_NAME" and fills both
        // the subject and body templates together with the goal name.
        String userName = PreferenceManager.getDefaultSharedPreferences(activity).getString("USER_NAME", null );
        String subject = String.format( GoalsAndTasksApp.getContext().getResources().getString( R.string.email_invite_user_subject ), userName, goal.getName() );
        String body = String.format( GoalsAndTasksApp.getContext().getResources().getString( R.string.email_invite_user_body ), userName, goal.getName() );

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email, and the invitee's
        // address goes in as a one-element recipient array.
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra( Intent.EXTRA_EMAIL, new String[] { invitee.getEmail() });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject );
        sendIntent.putExtra(Intent.EXTRA_TEXT, body );

        try
        {
            activity.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
        }
        catch (ActivityNotFoundException ex)
        {
            // Having no app that can send email is caught and logged only, so the user receives no
            // message about it.
            Log.e(TAG, "no email client on device");
        }
    }

    public boolean hasSameUserValuesAs( Collaborator other )
    {
        boolean match = false;
        // The non-short-circuit | checks all three fields, and any null in this object makes the
        // result false without touching other. Otherwise other must be non-null, though its fields
        // may be null, which simply fails equals.
        boolean hasNull = ( this.nickname == null ) | ( this.email == null) | ( this.userFirebaseKey == null );

        if (! hasNull )
        {
            // Only nickname, email and user key are compared; the id, firebaseKey and timestamps
            // are ignored. For example, two objects with the same nickname and email but different
            // user keys do not match.
            match = (  this.nickname.equals( other.getNickname() ) &&
                       this.email.equals( other.getEmail() ) &&
                       this.userFirebaseKey.equals( other.getUserFirebaseKey() )
            );
        }

        return match;
    }
}
