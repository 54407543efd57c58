/*
 * Drives the theme screen of a freshly signed-up activity. choose opens the theme section, clicks
 * the card whose tag equals the theme id and runs pending work before the card list is read. Both
 * tests start from choose. The first checks the card count, the stored id both locally and in the
 * user's profile, and the chosen card's stroke colour. The second ends the first week, waits, and
 * follows the upgrade prompt's positive button to PurchaseActivity.
 */
package digital.simply.goalsandtasks.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.model.User;

/** Themes (job 33): the list of previews, choosing one, and the upgrade prompt for a paid theme. */
@RunWith(RobolectricTestRunner.class)
public class ThemeJobsTest {

    /** Taps the preview card of a theme on the theme screen; returns the card list. */
    static ViewGroup choose(Activity main, int themeId) {
        AppTestSupport.section(main, R.id.theme_menu_item);
        ((ViewGroup) main.findViewById(R.id.cardHolder)).findViewWithTag(themeId).performClick();
        // Lets the click's posted work finish before the card list is queried again.
        AppTestSupport.idle();
        return main.findViewById(R.id.cardHolder);
    }

    @Test
    public void choosingAThemeStoresItAndRestylesTheScreen() {
        Activity main = AppTestSupport.signUp("theme-choose@example.com");
        ViewGroup cards = choose(main, 1);

        assertEquals(Theme.getAllThemes().length, cards.getChildCount());
        assertEquals(1, Theme.getSelectedThemeID(main));
        // The expected value is a boxed Long, so the stored value must come back as a Long; an
        // Integer 1 would not be equal.
        assertEquals(1L, AppTestSupport.read(CloudSyncManager.getUsersProfileRef(User.getCurrentUserKey(main))
                .child("theme")).getValue());
        assertEquals(Theme.getFromID(1).accentColor,
                ((ColorDrawable) cards.findViewWithTag(1).findViewById(R.id.stroke).getBackground()).getColor());
    }

    @Test
    public void aPaidThemeAfterTheFirstWeekBringsTheUpgradePrompt() {
        Activity main = AppTestSupport.signUp("theme-prompt@example.com");
        choose(main, 1);
        AppTestSupport.endFirstWeek();
        // The prompt is only checked after this five-second wait.
        AppTestSupport.idleFor(5000);

        assertEquals(main.getString(R.string.theme_prompt_to_purchase_message), PremiumJobsTest.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = AppTestSupport.nextStarted();
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
        // The extra records which screen started the purchase.
        assertEquals("ThemePrompt", next.getStringExtra(PurchaseActivity.SOURCE_TAG));
    }
}
