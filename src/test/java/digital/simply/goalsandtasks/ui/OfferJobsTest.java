/*
 * Checks the limited offer's lifecycle through the launcher and the alerts section. A user is
 * signed up and pushed past the first week. The launcher's next screen then shows whether the
 * offer started. The start flag, start hour and done flag live in default shared preferences, and
 * the tests also write them directly to move the window. offerCards switches main to alerts and
 * counts the views in its content whose text matches the offer title.
 */
package digital.simply.goalsandtasks.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;

/** The limited "6 for 6" offer (job 31): started by the launcher, shown on the alerts screen while its window lasts. */
@RunWith(RobolectricTestRunner.class)
public class OfferJobsTest {

    /** Opens the launcher and the screen it hands on to. */
    static Activity launch() {
        AppTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
        return AppTestSupport.open(AppTestSupport.nextStarted());
    }

    /** The alerts screen's cards that carry the offer's title. */
    static int offerCards(Activity main) {
        // Selecting alerts first puts that section's cards into main_activity_content before the
        // search.
        AppTestSupport.section(main, R.id.alert_menu_item);
        ArrayList<View> found = new ArrayList<>();
        // With FIND_VIEWS_WITH_TEXT Android matches views whose text contains the string, ignoring
        // case, so each matching view counts, nested ones included.
        main.findViewById(R.id.main_activity_content).findViewsWithText(found,
                main.getString(R.string.alert_offer), View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    @Test
    public void launcherStartsTheOfferForAFreeUserAndAlertsShowIt() {
        Activity main = AppTestSupport.signUp("offer-start@example.com");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Moves past the first week, inside which the offer is never started.
        AppTestSupport.endFirstWeek();

        // The first launch after the first week shows the offer screen itself and records the
        // start.
        assertTrue(launch() instanceof PurchaseActivitySpecialOffer);
        assertTrue(prefs.getBoolean(PurchaseActivitySpecialOffer.KEY_OFFER_SIXFORSIX_STARTED, false));
        // The offer is already started, so a second launch goes to main, and alerts show exactly
        // one offer card.
        Activity again = launch();
        assertTrue(again instanceof MainActivity);
        assertEquals(1, offerCards(again));
    }

    @Test
    public void offerWindowClosesAfterItsHoursAndIsNeverOfferedInTheFirstWeek() {
        Activity main = AppTestSupport.signUp("offer-window@example.com");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(launch() instanceof MainActivity);
        assertFalse(prefs.getBoolean(PurchaseActivitySpecialOffer.KEY_OFFER_SIXFORSIX_STARTED, false));

        AppTestSupport.endFirstWeek();
        // Hours since the epoch, the same unit as the stored start time, so subtracting hours
        // moves the start back.
        int now = (int) TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis());
        // Started 120 hours ago the window is still open and the card shows; 121 hours, set below,
        // is one hour past it.
        prefs.edit().putBoolean(PurchaseActivitySpecialOffer.KEY_OFFER_SIXFORSIX_STARTED, true)
                .putInt(PurchaseActivitySpecialOffer.KEY_OFFER_SIXFORSIX_START_TIME, now - 120).commit();
        assertEquals(1, offerCards(main));

        prefs.edit().putInt(PurchaseActivitySpecialOffer.KEY_OFFER_SIXFORSIX_START_TIME, now - 121).commit();
        Activity later = launch();
        assertTrue(later instanceof MainActivity);
        // Finding the window over, the launcher sets the done flag, and the alerts drop the card.
        assertTrue(prefs.getBoolean(PurchaseActivitySpecialOffer.KEY_OFFER_SIXFORSIX_DONE, false));
        assertEquals(0, offerCards(later));
    }
}
