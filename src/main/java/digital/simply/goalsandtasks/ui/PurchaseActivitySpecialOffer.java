/*
 * Runs a time-limited "six for six" subscription offer. The activity shows the intro and regular
 * prices of one product and starts its purchase. Static helpers track the offer window in the
 * default shared preferences. checkOffers opens the window on its first call for a non-premium
 * user, storing the start hour, scheduling a reminder and logging the offer, and later marks the
 * offer done once the window has passed. isPromoActive and timeUntilOfferExpires both measure
 * whole hours elapsed since that stored start hour against the fixed window length.
 */
package digital.simply.goalsandtasks.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.model.UserNotification;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.billing.BillingManager;
import digital.simply.goalsandtasks.utils.billing.BillingUtils;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class PurchaseActivitySpecialOffer extends PurchaseActivity {

    static String TAG = "IabPurchaseActivitySpecialOffer iap";

    String product = BillingManager.SKU_MULTIDEVICE_202006_6for6_MONTHLY;

    public static String KEY_OFFER_SIXFORSIX = "offer_sixforsix";
    public static String KEY_OFFER_SIXFORSIX_DONE = "offer_sixforsix_complete";
    public static String KEY_OFFER_SIXFORSIX_STARTED = "offer_sixforsix_started";
    public static String KEY_OFFER_SIXFORSIX_START_TIME = "offer_sixforsix_start_time";
    /**
     * Window length in hours: 24*5 = 120 hours, or five days.
     */
    public static int OFFER_SIXFORSIX_VALID = 24*5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void activitySpecificOnCreateActions() {
        setContentView(R.layout.activity_purchase_special_offer);
        Log.v(TAG, "starting PurchaseActivitySpecialOffer");

        // when opened from a link, record it as the source
        Intent launchIntent = getIntent();
        Uri uri = launchIntent.getData();
        // Overwrites the inherited source field so that purchases started from a link carry the
        // full URI after the prefix.
        if (uri != null) source = "last-chance-email-" + uri;

        // log event for developer
        Analytics.logEventOpenedPurchaseSpecialOfferSectionView(source);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only the up arrow, closes this screen and opens MainActivity.
        finish();
        startActivity(new Intent(this, MainActivity.class));
        return true;
    }


    @Override
    public void populatePriceInfo(Map<String, ProductDetails> skuList) {
        // Null means product details are not loaded yet, so a fetch from Play is requested and no
        // labels change on this call.
        if(skuList == null){
            Log.v(TAG, "populatePriceInfo called, but sku info is not yet available");
            BillingManager.getProductDetailsFromPlay(this);
        } else{
            this.skuList = skuList;
            Log.v(TAG, "populatePriceInfo called, sku is not null");

            // Throws NullPointerException here when the map has no entry for the offer product,
            // before any label is touched.
            ProductDetails skuDetails = Objects.requireNonNull(skuList.get(product));
            String currencySymbol = BillingUtils.getCurrencyCode(skuDetails);
            Long priceMicros = BillingUtils.getPriceMicros(skuDetails);
            Long introPriceMicros = BillingUtils.getIntroPriceMicros(skuDetails);

            String introPrice = BillingUtils.formatCurrency(introPriceMicros, currencySymbol);
            String price = BillingUtils.formatCurrency(priceMicros, currencySymbol);

            // The call-to-action joins the label and the intro price, while the two templates take
            // the intro price and the regular price respectively.
            String label = getString(R.string.six_for_six);
            ((TextView) findViewById(R.id.tv_cta)).setText(label + " " +introPrice);
            ((TextView) findViewById(R.id.tv_promoPrice)).setText(String.format(getResources().getString(R.string.six_for_six_button), introPrice));
            ((TextView) findViewById(R.id.tv_promoDetails)).setText(String.format(getResources().getString(R.string.six_for_six_details), price));
        }
    }

    public void clickHandlerPurchase(View v){
        launchPurchase(product, source, "offer-6for6");
    }




    /**
     * Returns true only on the first call for a non-premium user whose offer is not done; that
     * call records the start and sends the reminder. Every later call returns false, and once the
     * window has closed it sets the done flag, so further calls stop at the first check.
     */
    static boolean checkOffers(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if(User.isUserPremium(context)){
            return false;
        }

        Boolean isComplete = pref.getBoolean(KEY_OFFER_SIXFORSIX_DONE, false);
        if(isComplete){
            return false;
        } else {
            Boolean started = pref.getBoolean(KEY_OFFER_SIXFORSIX_STARTED, false);
            SharedPreferences.Editor editor = pref.edit();

            if(!started){
                editor.putBoolean(KEY_OFFER_SIXFORSIX_STARTED, true);
                // Stored as whole hours since the epoch, the same unit that isPromoActive and
                // timeUntilOfferExpires subtract from.
                editor.putInt(KEY_OFFER_SIXFORSIX_START_TIME, hoursSinceEpoch());
                editor.apply();

                UserNotification.remindUserOffer6For6(context);

                Analytics.logEventOfferedPromotion(KEY_OFFER_SIXFORSIX);

                return true;
            } else {
                if(!isPromoActive(context)){
                    editor.putBoolean(KEY_OFFER_SIXFORSIX_DONE, true);
                    editor.apply();
                }

                return false;
            }
        }
    }



    static String timeUntilOfferExpires(Context context){

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        int numHoursStart = pref.getInt(KEY_OFFER_SIXFORSIX_START_TIME, 0);
        int numHoursNow = hoursSinceEpoch();
        // Example: a start of 1000 and a current hour of 1030 gives 30 elapsed, so 90 hours remain
        // and the result reads "3 days". If no start was stored, the start defaults to 0, the
        // elapsed count is huge and the remaining time is negative.
        int numHoursElapsed = numHoursNow - numHoursStart;

        return toFormatedDuration(OFFER_SIXFORSIX_VALID - numHoursElapsed, context);
    }


    static Boolean isPromoActive(Context context){
        if (User.isUserPremium(context)) {
            return false;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            int numHoursStart = pref.getInt(KEY_OFFER_SIXFORSIX_START_TIME, 0);
            int numHoursNow = hoursSinceEpoch();
            int numHoursElapsed = numHoursNow - numHoursStart;

            // The window is active while elapsed <= 120: at exactly 120 hours it is still active,
            // and at 121 hours it is not.
            return OFFER_SIXFORSIX_VALID + 1 > numHoursElapsed;
        }
    }

    /** Formats a number of hours as days when above 48 hours, otherwise as hours.
     */
    private static String toFormatedDuration(int numHours, Context context){
        String timeRemaining;
        // Days are truncated: 49 hours gives toDays = 2. Only the hour branches add a leading
        // space, and zero or negative values fall into the plural hours branch.
        if(numHours > 48){
            timeRemaining = TimeUnit.HOURS.toDays(numHours) + " " + context.getString(R.string.days_little);
        } else if(numHours == 1){
            timeRemaining = " " + Integer.toString(numHours) + " " + context.getString(R.string.hour_little);
        }else{
            timeRemaining = " " + Integer.toString(numHours) + " " + context.getString(R.string.hours_little);
        }
        return timeRemaining;
    }

    private static int hoursSinceEpoch(){
        long currentTimes = System.currentTimeMillis();
        // toHours floors the millisecond count, and the current hour count since the epoch is far
        // below the int limit, so the cast keeps the value.
        return (int) (TimeUnit.MILLISECONDS.toHours(currentTimes));
    }

}
