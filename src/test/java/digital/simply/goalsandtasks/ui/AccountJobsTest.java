/*
 * Robolectric tests that drive the account screens as a user would. Each test builds an account,
 * either as a guest through onboarding's Skip or through signUp, and opens the Account section
 * through the drawer. It then clicks views and menu items and checks the result in FirebaseAuth's
 * current user, the User helpers, stored preferences and database nodes. Steps run in screen
 * order, and the screen each step leads to is taken with next, nextStarted or follow before it is
 * used.
 */
package digital.simply.goalsandtasks.ui;

import static digital.simply.goalsandtasks.AppTestSupport.click;
import static digital.simply.goalsandtasks.AppTestSupport.follow;
import static digital.simply.goalsandtasks.AppTestSupport.idle;
import static digital.simply.goalsandtasks.AppTestSupport.nextStarted;
import static digital.simply.goalsandtasks.AppTestSupport.node;
import static digital.simply.goalsandtasks.AppTestSupport.open;
import static digital.simply.goalsandtasks.AppTestSupport.prefs;
import static digital.simply.goalsandtasks.AppTestSupport.section;
import static digital.simply.goalsandtasks.AppTestSupport.signUp;
import static digital.simply.goalsandtasks.AppTestSupport.text;
import static digital.simply.goalsandtasks.AppTestSupport.type;
import static digital.simply.goalsandtasks.ui.OnboardingJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.User;

/** Jobs 3–8: the guest account, sign-in, create account and conversion, log out, password reset, account deletion. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Set before every test and used to build Intents and to pass as the context for User lookups.
     */
    private GoalsAndTasksApp app;

    @Before
    public void noOneSignedIn() {
        // Called before the application is read, so the app field is only set once freshProcess
        // has run.
        AppTestSupport.freshProcess();
        app = (GoalsAndTasksApp) RuntimeEnvironment.getApplication();
    }

    /** A guest: Skip on onboarding's create-account step makes the anonymous account; returns the main screen. */
    private Activity guest() {
        Activity create = open(new Intent(app, OnboardingCreateAccountActivity.class));
        click(create, R.id.button_skip);
        // Skip leads to an intermediate screen; its Go button moves on, and the activity started
        // after that is returned.
        click(next(), R.id.button_go);
        return next();
    }

    /** Opens the Account section through the main screen's drawer. */
    private static Activity account(Activity main) {
        return section(main, R.id.account_menu_item);
    }

    @Test
    public void guestUsesTheAppAndIsToldWhatNeedsAnAccount() {
        Activity main = account(guest());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertTrue(user.isAnonymous());
        // The stored current-user key equals the anonymous uid, so guest data lives under that
        // uid.
        assertEquals(user.getUid(), User.getCurrentUserKey(app));
        assertTrue(User.isUserAnon(app));
        assertTrue(node("users/" + user.getUid() + "/profile").exists());

        // Both the password reset and the delete actions only tell a guest that there is no
        // account, shown in each action's own text view.
        click(main, R.id.account_password_reset);
        assertTrue(text(main, R.id.tv_password_reset).contains(main.getString(R.string.you_have_no_account)));
        click(main, R.id.account_help_delete_account);
        assertTrue(text(main, R.id.tv_delete_account).contains(main.getString(R.string.you_have_no_account)));
        // A guest gets no log-out menu item.
        assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.logout_menu_item));
        // Calling log-out directly on the app object shows a dialog, and the same anonymous user
        // stays signed in.
        app.userLogout();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(user, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void guestConvertsToAnEmailAccountKeepingUserAndData() {
        Activity main = account(guest());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The status row opens the create-account screen in conversion mode, flagged by the
        // ANON_CONVERSION extra.
        click(main, R.id.account_status_row);
        Activity create = open(nextStarted());
        assertTrue(create.getIntent().getBooleanExtra(UserCreateAccountActivity.ANON_CONVERSION, false));

        // There is no email and the password "abc" is too short, so both fields get errors and no
        // screen starts.
        type(create, R.id.edit_text_username_create, "Guest");
        type(create, R.id.edit_text_password_create, "abc");
        click(create, R.id.btn_create_account_final);
        assertNotNull(((EditText) create.findViewById(R.id.edit_text_email_create)).getError());
        assertNotNull(((EditText) create.findViewById(R.id.edit_text_password_create)).getError());
        assertNull(nextStarted());

        type(create, R.id.edit_text_email_create, "account-convert@example.com");
        type(create, R.id.edit_text_password_create, "secret1");
        click(create, R.id.btn_create_account_final);
        assertTrue(follow() instanceof MainActivity);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The uid has not changed, so the email was attached to the guest user rather than
        // creating a new one.
        assertEquals(uid, user.getUid());
        assertEquals("account-convert@example.com", user.getEmail());
        assertEquals("password", prefs().getString("PROVIDER", null));
        assertEquals(uid, User.getCurrentUserKey(app));
        assertTrue(node("user-lookup/account-convert@example,com").exists());
    }

    @Test
    public void logOutThenSignInAgainAfterAWrongPassword() {
        // A second account is made first so the test can sign in with it later.
        AppTestSupport.createAccount("Other", "account-other@example.com");
        nextStarted();   // left signed out
        Activity main = account(signUp("account-login@example.com"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, User.getCurrentUserKey(app));
        assertTrue(node("users/" + uid + "/profile").exists());

        // Logging out from the menu signs out at once, and the login screen that follows is
        // prefilled with the last email.
        shadowOf(main).clickMenuItem(R.id.logout_menu_item);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Activity login = next();
        assertTrue(login instanceof UserLoginActivity);
        assertEquals("account-login@example.com", text(login, R.id.edit_text_email));

        // A wrong password shows the authentication_failed toast and leaves no one signed in.
        type(login, R.id.edit_text_password, "wrong-one");
        click(login, R.id.button_login);
        assertEquals(login.getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        type(login, R.id.edit_text_password, "secret1");
        click(login, R.id.button_login);
        main = follow();
        assertTrue(main instanceof MainActivity);
        // Signing in again restores the same uid that was recorded before logging out.
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());

        // Another account signs in on this device; its log-out, too, shows the sign-in screen.
        shadowOf(account(main)).clickMenuItem(R.id.logout_menu_item);
        login = next();
        type(login, R.id.edit_text_email, "account-other@example.com");
        type(login, R.id.edit_text_password, "secret1");
        click(login, R.id.button_login);
        // follow reaches the main screen after this login, and its log-out returns to the login
        // screen as well.
        shadowOf(account(follow())).clickMenuItem(R.id.logout_menu_item);
        assertTrue(follow() instanceof UserLoginActivity);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // A guest after them on the guest screen: the device still counts an established user.
        ((UserAnonAccountActivity) open(new Intent(app, UserAnonAccountActivity.class))).goClickHandler(null);
        // Runs the work queued by the guest button so that the anonymous sign-in has finished
        // before the asserts.
        idle();
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        // ESTABLISHED_USER stays true, so a guest after real accounts is still counted as an
        // established user.
        assertTrue(prefs().getBoolean(LoadingActivity.ESTABLISHED_USER, false));
    }

    @Test
    public void passwordResetFromTheAccountScreenAndTheLoginHelp() {
        Activity main = account(signUp("account-reset@example.com"));
        click(main, R.id.account_password_reset);
        // For a signed-in email user, the reset from the Account screen reports that the email was
        // sent.
        assertTrue(text(main, R.id.tv_password_reset).contains(main.getString(R.string.message_reset_email_sent)));

        // Signs out directly rather than through the app's log-out, so the login screen is opened
        // by Intent.
        FirebaseAuth.getInstance().signOut();
        UserLoginActivity login = (UserLoginActivity) open(new Intent(app, UserLoginActivity.class));
        login.onHelpPressed(null);
        Activity help = next();
        // An empty email only marks the field with an error.
        type(help, R.id.edit_text_email, "");
        click(help, R.id.account_help_forgot_password);
        assertNotNull(((EditText) help.findViewById(R.id.edit_text_email)).getError());
        // An address with no account gets the contact-support message in place of a reset.
        type(help, R.id.edit_text_email, "nobody@example.com");
        click(help, R.id.account_help_forgot_password);
        assertEquals(help.getString(R.string.error_please_contact_support), text(help, R.id.tv_help));
        type(help, R.id.edit_text_email, "account-reset@example.com");
        click(help, R.id.account_help_forgot_password);
        assertEquals(help.getString(R.string.message_reset_email_sent), text(help, R.id.tv_help));
    }

    @Test
    public void deleteAccountRecordsTheRequestAndLogsOut() {
        Activity main = account(signUp("account-delete@example.com"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        click(main, R.id.account_help_delete_account);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work behind the confirmed deletion run before its effects are checked.
        idle();

        // Scans every call stored under functions-calls/requestAccountDeletion for one whose uid
        // child matches; the |= keeps the result true once a match is found, whatever the order of
        // the calls.
        boolean recorded = false;
        for (com.google.firebase.database.DataSnapshot call : node("functions-calls/requestAccountDeletion").getChildren()) {
            recorded |= uid.equals(call.child("uid").getValue());
        }
        assertTrue(recorded);
        // After the request, the user is signed out and the login screen is shown.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(next() instanceof UserLoginActivity);
    }
}
