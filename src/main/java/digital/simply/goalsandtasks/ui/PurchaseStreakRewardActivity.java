/*
 * Streak-challenge reward screen that sells the premium subscription through either a monthly or a
 * yearly streak offer. activitySpecificOnCreateActions sets the layout and picks texts and an icon
 * from the challenge status. When product details arrive, populatePriceInfo only stores the map.
 * The claim button and the offer box both open a dialog that finds the two offers on the premium
 * product, shows each offer's last-phase price per month, and starts the special-offer purchase
 * for the choice. If the map or either offer is missing, no dialog appears and only a log line
 * records it.
 */
package digital.simply.goalsandtasks.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.UserStatsStreak;
import digital.simply.goalsandtasks.utils.billing.BillingManager;
import digital.simply.goalsandtasks.utils.billing.BillingUtils;

import java.util.List;
import java.util.Map;

public class PurchaseStreakRewardActivity extends PurchaseActivity {

    static String TAG = "PurchaseStreakRewardActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "PurchaseStreakRewardActivity onCreate starting");

        super.onCreate(savedInstanceState);

        // Shows whether the base onCreate already supplied product details.
        Log.d(TAG, "PurchaseStreakRewardActivity onCreate finished, skuList is " + (skuList == null ? "NULL" : "not null"));
    }

    @Override
    protected void activitySpecificOnCreateActions() {
        setContentView(R.layout.activity_purchase_streak_reward);
        Log.v(TAG, "Starting PurchaseStreakRewardActivity");

        setupStreakRewardUI();
        Analytics.logEventOpenedStreakChallengeReward();
    }

    private void setupStreakRewardUI() {
        // Get the current challenge status to determine which UI to show
        String challengeStatus = UserStatsStreak.getChallengeStatus();
        
        // Update the UI elements based on the challenge type
        TextView streakRewardCongratsText = findViewById(R.id.streak_reward_congrats_text);
        TextView streakRewardOfferText = findViewById(R.id.streak_reward_offer_text);
        ImageView streakRewardIcon = findViewById(R.id.streak_reward_icon);
        TextView streakRewardAchievementText = findViewById(R.id.streak_reward_achievement_text);
        
        // Only the exact "survey-offer" status gets the survey texts; any other status, including
        // null, gets the trophy version, since equals on the literal accepts null.
        if ("survey-offer".equals(challengeStatus)) {
            // Survey offer UI
            streakRewardCongratsText.setText(getString(R.string.streak_survey_reward_congrats_message));
            streakRewardOfferText.setText(getString(R.string.streak_survey_reward_offer_message));
            streakRewardIcon.setImageResource(R.drawable.outline_featured_seasonal_and_gifts_24);
            streakRewardIcon.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN);
            streakRewardAchievementText.setText(getString(R.string.streak_survey_achievement_details));
        } else {
            // Premium streak reward UI
            streakRewardCongratsText.setText(getString(R.string.streak_reward_congrats_message));
            streakRewardOfferText.setText(getString(R.string.streak_reward_offer_message));
            streakRewardIcon.setImageResource(R.drawable.ic_trophy);
            // Reset color filter for default trophy icon
            streakRewardIcon.setColorFilter(null);
            streakRewardAchievementText.setText(getString(R.string.streak_reward_achievement_details));
        }
    }

    @Override
    public void populatePriceInfo(Map<String, ProductDetails> skuList) {
        // Unlike the six-for-six screen, no price labels are filled here; prices are worked out in
        // the dialog at click time from the stored map.
        if(skuList == null){
            Log.v(TAG, "populatePriceInfo called, but sku info is not yet available");
            BillingManager.getProductDetailsFromPlay(this);
        } else{
            this.skuList = skuList;
            Log.d(TAG, "populatePriceInfo called for streak reward activity - skuList saved with " + skuList.size() + " items");
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow goes to the overview in MainActivity and finishes this screen; every other
        // item goes to the base class.
        if (id == android.R.id.home) {
            // Navigate to MainActivity and pass intent to show overview fragment
            Intent homeIntent = new Intent(this, MainActivity.class);
            homeIntent.putExtra("top_level_action", MainActivity.OVERVIEW);
            startActivity(homeIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the click on the "Claim Offer" button by showing choice dialog
     * between monthly and annual.
     */
    public void clickHandlerClaim(View v) {
        // Debug logging to track SKU list availability at click time
        Log.d(TAG, "clickHandlerClaim called - skuList is " + (skuList == null ? "NULL" : "not null"));
        
        showSubscriptionChoiceDialog();
    }
    
    /**
     * Shows a dialog allowing the user to choose between monthly and annual streak reward subscriptions.
     * Displays pricing information for both options based on the last pricing phase of each offer.
     */
    private void showSubscriptionChoiceDialog() {

        // A tap before product details are stored does nothing visible.
        if (skuList == null) {
            Log.w(TAG, "SKU list not available for dialog pricing - cannot show dialog");
            return;
        }
        
        Log.d(TAG, "showSubscriptionChoiceDialog - skuList available, proceeding to show dialog");

        // Create dialog
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_subscription_choice, null);
        
        // Get the premium product details
        ProductDetails productDetails = skuList.get(BillingManager.SKU_PREMIUM_202511);
        
        // Get actual offer details for pricing calculation
        // Monthly offer
        ProductDetails.SubscriptionOfferDetails monthlyOfferDetails = null;
        // parseSpecialOfferSku splits the offer SKU into the base plan id at index 0 and the offer
        // id at index 1. A null result leaves the offer null, which blocks the dialog below.
        String[] parsedMonthlyOffer = parseSpecialOfferSku(BillingManager.SKU_PREMIUM_202511_STREAK_OFFER_MONTHLY);
        if (parsedMonthlyOffer != null) {
            String basePlanId = parsedMonthlyOffer[0];
            String offerId = parsedMonthlyOffer[1];
            monthlyOfferDetails = BillingUtils.getOfferWithId(productDetails, basePlanId, offerId);
        }

        // Annual offer
        ProductDetails.SubscriptionOfferDetails annualOfferDetails = null;
        String[] parsedYearlyOffer = parseSpecialOfferSku(BillingManager.SKU_PREMIUM_202511_STREAK_OFFER_YEARLY);
        if (parsedYearlyOffer != null) {
            String basePlanId = parsedYearlyOffer[0];
            String offerId = parsedYearlyOffer[1];
            annualOfferDetails = BillingUtils.getOfferWithId(productDetails, basePlanId, offerId);
        }
        
        // Check if we found both offer details
        if (monthlyOfferDetails == null || annualOfferDetails == null) {
            Log.e(TAG, "Could not find one or both streak offer details. Cannot show subscription dialog.");
            return;
        }
        
        // Extract pricing information
        String currencySymbol = BillingUtils.getCurrencyCode(productDetails);
        // Formats zero and then shortens it, so "$0.00" becomes "$0". A format without the literal
        // "0.00", such as a comma decimal, is left unchanged.
        String freePrice = BillingUtils.formatCurrency(0L, currencySymbol).replace("0.00", "0");
        
        // Get the price of the last pricing phase of each offer
        List<ProductDetails.PricingPhase> offer2Phases = monthlyOfferDetails.getPricingPhases().getPricingPhaseList();
        List<ProductDetails.PricingPhase> offerYrlyPhases = annualOfferDetails.getPricingPhases().getPricingPhaseList();

        // The last phase follows any intro phases, so for phases [free trial, 4,990,000 micros]
        // the dialog shows 4,990,000.
        Long priceMicros1month = offer2Phases.get(offer2Phases.size() - 1).getPriceAmountMicros();
        Long priceMicros1year = offerYrlyPhases.get(offerYrlyPhases.size() - 1).getPriceAmountMicros();

        Long priceMicros1monthMonthly = priceMicros1month;
        // Long division on micros truncates: 35,990,000 / 12 = 2,999,166 micros, about 2.99 a
        // month.
        Long priceMicros1yearMonthly = priceMicros1year / 12L;

        String monthlyDisplayPrice = BillingUtils.formatCurrency(priceMicros1monthMonthly, currencySymbol);
        String annualMonthlyPrice = BillingUtils.formatCurrency(priceMicros1yearMonthly, currencySymbol);
        
        // Create formatted strings for dialog
        String titleText = getString(R.string.dialog_reward_title_template, freePrice);
        String perMonth = getString(R.string.per_month);
        
        // Set up dialog content
        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        TextView monthlyPriceText = dialogView.findViewById(R.id.tv_monthlyPrice);
        TextView yearlyPriceText = dialogView.findViewById(R.id.tv_yearlyPrice);
        TextView billedAnnuallyText = dialogView.findViewById(R.id.tv_billedAnnually);
        Button monthlyButton = dialogView.findViewById(R.id.btn_monthly);
        Button yearlyButton = dialogView.findViewById(R.id.btn_yearly);
        
        // Set the dynamic content
        dialogTitle.setText(titleText);
        // The three benefit strings are joined before parsing, so their markup is read as one HTML
        // block; flag 0 is the legacy parsing mode.
        dialogMessage.setText(Html.fromHtml(
                getString(R.string.dialog_benefit_30_days) +
                        getString(R.string.dialog_benefit_cancel) +
                        getString(R.string.dialog_benefit_savings), 0));
        monthlyPriceText.setText(String.format("%s %s", monthlyDisplayPrice, perMonth));
        yearlyPriceText.setText(String.format("%s %s", annualMonthlyPrice, perMonth));
        billedAnnuallyText.setText(getString(R.string.billed_annually));
        
        // Create and show the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(true);
        
        // The dialog is built before the listeners so that each listener can dismiss it.
        AlertDialog dialog = builder.create();
        
        // Set up button click listeners
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog closes first, then the purchase starts with the inherited source and
                // a label that names the monthly choice.
                launchPurchaseSpecialOffer(BillingManager.SKU_PREMIUM_202511_STREAK_OFFER_MONTHLY, source, "purchase-streak-reward-monthly");
            }
        });
        
        yearlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same as the monthly button, but with the yearly offer SKU and its own analytics
                // label.
                launchPurchaseSpecialOffer(BillingManager.SKU_PREMIUM_202511_STREAK_OFFER_YEARLY, source, "purchase-streak-reward-yearly");
            }
        });
        
        dialog.show();
    }
    
    /**
     * Handles clicks on the special offer box - same as button click.
     */
    public void onSpecialOfferBoxClick(View v) {
        showSubscriptionChoiceDialog();
    }
    
    /**
     * Handles the close button click by navigating back to the main activity overview.
     */
    public void onCloseButtonClick(View v) {
        // Navigate to MainActivity overview like back button would
        Intent mainIntent = new Intent(this, MainActivity.class);
        // Same destination as the up arrow: the overview in MainActivity, with this screen
        // finished.
        mainIntent.putExtra("top_level_action", MainActivity.OVERVIEW);
        startActivity(mainIntent);
        finish();
    }
}
