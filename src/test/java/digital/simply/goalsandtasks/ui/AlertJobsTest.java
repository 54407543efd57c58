/*
 * Opens the main screen straight on its alerts section and checks three things in two situations:
 * the drawer's alert count, the card shown and the intent that card's button starts. Each test
 * first sets up its own state, either a guest or a signed-up account, and then opens the section
 * through alerts(). Cards are read from the alert holder starting at child 1. The notifications
 * test opens the section twice, before and after the change, and compares the two.
 */
package digital.simply.goalsandtasks.ui;

import static digital.simply.goalsandtasks.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import digital.simply.goalsandtasks.R;

/** The alerts centre: its cards, the drawer's count, and where each card leads. */
@RunWith(RobolectricTestRunner.class)
public class AlertJobsTest {

    private static MainActivity alerts() {
        // The top_level_action extra set to "alerts" makes MainActivity open on its alerts
        // section.
        return (MainActivity) open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("top_level_action", "alerts"));
    }

    private static ViewGroup holder(MainActivity main) {
        return main.findViewById(R.id.alert_holder);
    }

    private static String badge(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.drawer_menu);
        // The count is the text of the action view attached to the drawer's alert item, read back
        // as a string such as "1".
        return ((TextView) drawer.getMenu().findItem(R.id.alert_menu_item).getActionView()).getText().toString();
    }

    @Test
    public void aGuestIsAskedToCreateAnAccount() {
        FirebaseAuth.getInstance().signOut();
        open(new Intent(RuntimeEnvironment.getApplication(), OnboardingIntroActivity.class));
        MainActivity main = alerts();
        assertEquals("1", badge(main));
        // Child 0 of the holder is not an alert card, so the first card is child 1.
        ViewGroup card = (ViewGroup) holder(main).getChildAt(1);
        assertEquals(main.getString(R.string.alert_anon_account), ((TextView) card.findViewById(R.id.title)).getText().toString());
        card.findViewById(R.id.button).performClick();
        Intent next = nextStarted();
        assertEquals(UserCreateAccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(UserCreateAccountActivity.ANON_CONVERSION, false));
    }

    @Test
    public void noAlertsUntilNotificationsAreTurnedOff() {
        signUp("alerts-notifications@example.com");
        MainActivity main = alerts();
        // Only the holder's non-card child is present: a signed-up user with notifications on has
        // no alert cards.
        assertEquals(1, holder(main).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.showOther).getVisibility());

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are switched off in the shadow manager, and the screen is reopened so the
        // new state is seen.
        shadowOf(notifications).setNotificationsEnabled(false);
        main = alerts();
        assertEquals("1", badge(main));
        ViewGroup card = (ViewGroup) holder(main).getChildAt(1);
        assertEquals(main.getString(R.string.alert_enable_notifications_title),
                ((TextView) card.findViewById(R.id.title)).getText().toString());
        // While an alert card is showing, the showOther view is not visible.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.showOther).getVisibility());
        card.findViewById(R.id.button).performClick();
        Intent next = nextStarted();
        // The card's button leads to this app's notification settings, named by its package in the
        // APP_PACKAGE extra.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", next.getAction());
        assertEquals(main.getPackageName(), next.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }
}
