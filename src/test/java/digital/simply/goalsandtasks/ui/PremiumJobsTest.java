/*
 * Signs a user up through AppTestSupport, then drives the drawer's upgrade entry, the purchase
 * screens and the About section. It checks what each of them shows when no billing store can be
 * reached, and how the premium check changes. The first-week state comes from sign-up.
 * AppTestSupport.endFirstWeek ends that week, and User.updateUserPremiumStatus marks the user
 * paid, which also writes a flag under the user's cloud profile.
 */
package digital.simply.goalsandtasks.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.User;

/** Upgrading to premium (job 30) and the premium check it rests on: paid, first week, expired. */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest {

    /**
     * Reads the message of the most recently shown alert dialog, so a loop over several screens
     * must reset the shadow before each screen to read that screen's dialog.
     */
    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void drawerUpgradeOpensThePurchaseScreenWhichFindsNoStore() {
        Activity main = AppTestSupport.signUp("premium-drawer@example.com");
        AppTestSupport.click(main, R.id.footer_item_upgrade);
        // The upgrade click leaves a started intent; the test checks its source extra and then
        // opens the intent by hand.
        Intent next = AppTestSupport.nextStarted();
        assertEquals("MainMenu", next.getStringExtra(PurchaseActivity.SOURCE_TAG));
        Activity purchase = AppTestSupport.open(next);

        assertTrue(purchase instanceof PurchaseActivity);
        // With no store connection, the monthly price text keeps its connecting message and the
        // billing error dialog is shown.
        assertEquals(purchase.getString(R.string.purchase_trying_connect), AppTestSupport.text(purchase, R.id.tv_monthly));
        assertEquals(purchase.getString(R.string.billing_error_message), dialogMessage());
        ((View) purchase.findViewById(R.id.tv_monthly).getParent()).performClick();
        // A tap on the monthly option's row while unconnected only shows a toast, and the user
        // stays unpaid.
        assertEquals(purchase.getString(R.string.purchase_not_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(User.isUserPaidPremium(purchase));
    }

    @Test
    public void theOtherPurchaseScreensOpenWithTheirLayoutsAndTheBillingError() {
        Context app = RuntimeEnvironment.getApplication();
        AppTestSupport.signUp("premium-screens@example.com");
        // Each row pairs a screen class with a view from its layout; finding that view shows the
        // layout was inflated.
        Object[][] screens = {
                {PurchaseActivityFirstWeek.class, R.id.tv_annual_price},
                {PurchaseActivitySpecialOffer.class, R.id.tv_promoPrice},
                {PurchaseStreakRewardActivity.class, R.id.streak_reward_offer_text},
                {OnboardingPurchaseOfferActivity.class, R.id.price_per_month}};
        for (Object[] screen : screens) {
            ShadowAlertDialog.reset();
            Activity shown = AppTestSupport.open(new Intent(app, (Class<?>) screen[0]));
            assertNotNull(shown.findViewById((Integer) screen[1]));
            assertEquals(app.getString(R.string.billing_error_message), dialogMessage());
        }
        assertFalse(User.isUserPaidPremium(app));
    }

    @Test
    public void premiumCheckFollowsPaymentAndTheFirstWeek() {
        // A new sign-up is in its first week, which the premium check counts as premium although
        // nothing was paid.
        Activity main = AppTestSupport.section(AppTestSupport.signUp("premium-check@example.com"), R.id.about_menu_item);
        String type = main.getString(R.string.account_type) + " ";
        assertTrue(User.isUserPremium(main));
        assertEquals(type + main.getString(R.string.account_first_week), AppTestSupport.text(main, R.id.account_status_info));

        AppTestSupport.endFirstWeek();
        assertFalse(User.isUserPremium(main));
        // About is left for Settings and entered again, so its status line is read from a fresh
        // display after the state changed.
        AppTestSupport.section(AppTestSupport.section(main, R.id.settings_menu_item), R.id.about_menu_item);
        assertEquals(type + main.getString(R.string.account_free), AppTestSupport.text(main, R.id.account_status_info));

        User.updateUserPremiumStatus(true, main);
        // Idle lets the queued work run before the proMultiDevice flag is read back from the
        // user's profile.
        AppTestSupport.idle();
        assertTrue(User.isUserPremium(main));
        assertEquals(Boolean.TRUE, AppTestSupport.read(CloudSyncManager.getUsersProfileRef(User.getCurrentUserKey(main))
                .child("proMultiDevice")).getValue());
        AppTestSupport.section(AppTestSupport.section(main, R.id.settings_menu_item), R.id.about_menu_item);
        assertEquals(type + main.getString(R.string.account_premium), AppTestSupport.text(main, R.id.account_status_info));
        // A premium user's About section has no upgrade view at all.
        assertNull(main.findViewById(R.id.account_status_upgrage));
    }
}
