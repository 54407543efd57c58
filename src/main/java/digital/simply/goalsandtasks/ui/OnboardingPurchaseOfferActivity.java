/*
 * Shows the yearly onboarding offer and acts on the user's choice. onCreate records this step,
 * wires the three buttons and fills in prices from the application's product map. When that map is
 * not loaded yet, the details are requested and populatePriceInfo runs again later. The accept
 * button relies on productDetails and offerDetails, both of which populatePriceInfo sets.
 * Declining asks for confirmation first. BillingManager reports a failed billing setup back
 * through onBillingSetupFailed.
 */
package digital.simply.goalsandtasks.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.billing.BillingManager;
import digital.simply.goalsandtasks.utils.billing.BillingUtils;

import java.util.List;
import java.util.Map;

/**
 * OnboardingPurchaseOfferActivity - step 10: the onboarding offer of the yearly premium plan.
 * Buying goes through Google Play (after a purchase BillingManager opens the create-account
 * step); declining moves on to the create-account step.
 */
public class OnboardingPurchaseOfferActivity extends OnboardingBaseActivity {

    static final String TAG = "OnboardingPurchaseOffer";

    private ProductDetails productDetails;
    private ProductDetails.SubscriptionOfferDetails offerDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_onboarding_purchase_offer);
        applyThemeBackground(R.id.onboarding_purchase_offer_root);

        // LoadingActivity reads the saved step and reopens this screen if the app restarts before
        // onboarding is completed.
        saveCurrentStep(STEP_PURCHASE_OFFER);

        findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAcceptClick();
            }
        });
        findViewById(R.id.button_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeclineClick();
            }
        });
        findViewById(R.id.button_ai_coach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAICoachClick();
            }
        });

        populatePriceInfo(((GoalsAndTasksApp) getApplication()).skuList);
    }

    /**
     * Shows the offer's prices. A null map means the details are not loaded yet: they are
     * requested, and BillingManager calls this again with them.
     */
    public void populatePriceInfo(Map<String, ProductDetails> skuList) {
        if (skuList == null) {
            Log.v(TAG, "populatePriceInfo called, but sku info is not yet available");
            BillingManager.getProductDetailsFromPlay(this);
            return;
        }
        productDetails = skuList.get(BillingManager.SKU_PREMIUM_202511);
        // The newer onboarding offer is tried first and the older one only when it is not found.
        offerDetails = getOffer(BillingManager.SKU_PREMIUM_202602_ONBOARDING_OFFER_YEARLY);
        if (offerDetails == null) {
            offerDetails = getOffer(BillingManager.SKU_PREMIUM_202511_ONBOARDING_OFFER_YEARLY);
        }
        // With no offer found, the layout's own texts stay as they are, and accept shows the
        // not-connected toast because offerDetails is null.
        if (offerDetails == null) {
            Log.e(TAG, "populatePriceInfo: onboarding offer not found");
            return;
        }

        // The first phase is the offer's price, the last the regular yearly price.
        List<ProductDetails.PricingPhase> phases = offerDetails.getPricingPhases().getPricingPhaseList();
        String currency = BillingUtils.getCurrencyCode(productDetails);
        long offerMicros = phases.get(0).getPriceAmountMicros();
        // When the offer has a single phase, the first and last phases are the same, so both
        // prices read the same amount.
        long regularMicros = phases.get(phases.size() - 1).getPriceAmountMicros();

        TextView priceOriginal = findViewById(R.id.price_original);
        priceOriginal.setText(BillingUtils.formatCurrency(regularMicros, currency));
        // The strike-through is ORed into the existing paint flags so they are kept.
        priceOriginal.setPaintFlags(priceOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) findViewById(R.id.price_per_month)).setText(BillingUtils.formatCurrency(offerMicros / 12, currency));
        ((TextView) findViewById(R.id.price_discount_details)).setText(getString(R.string.onboarding_purchase_per_year,
                BillingUtils.formatCurrency(offerMicros, currency),
                BillingUtils.calculateDiscountPercent(regularMicros, offerMicros)));
    }

    /**
     * The offer named "basePlanId:offerId" of the premium product, or null.
     */
    private ProductDetails.SubscriptionOfferDetails getOffer(String sku) {
        // The sku must contain a colon. For "base:offer", the text before the first colon is the
        // base plan and the text after it is the offer id.
        int colon = sku.indexOf(':');
        return BillingUtils.getOfferWithId(productDetails, sku.substring(0, colon), sku.substring(colon + 1));
    }

    private void onAcceptClick() {
        Analytics.logEventOnboardingSalesPageBuyClicked();
        // Covers a tap before prices arrive as well as an offer that was never found.
        if (productDetails == null || offerDetails == null) {
            Toast.makeText(this, R.string.purchase_not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        BillingManager.launchPurchase(this, productDetails, offerDetails);
    }

    private void onDeclineClick() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.onboarding_purchase_decline_confirm_title)
                .setMessage(R.string.onboarding_purchase_decline_confirm_body)
                .setPositiveButton(R.string.onboarding_purchase_decline_confirm_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.logEventOnboardingSalesPageSkipped();
                        // The step is saved before moving on, so a restart resumes at account
                        // creation rather than at this offer.
                        saveCurrentStep(STEP_CREATE_ACCOUNT);
                        navigateToNext(OnboardingCreateAccountActivity.class);
                    }
                })
                .setNegativeButton(R.string.onboarding_purchase_decline_confirm_negative, null)
                .show();
    }

    private void onAICoachClick() {
        // Only logs the tap and shows a message; nothing is stored and the onboarding step is
        // unchanged.
        Analytics.logEventOnboardingAICoachWaitlistClicked();
        new AlertDialog.Builder(this)
                .setTitle(R.string.onboarding_ai_coach_waitlist_title)
                .setMessage(R.string.onboarding_ai_coach_waitlist_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Called by BillingManager when Google Play billing can't be set up.
     */
    public void onBillingSetupFailed(String errorMessage) {
        Log.e(TAG, "onBillingSetupFailed: " + errorMessage);
        // A dialog cannot be shown over an activity that is finishing, so in that case the failure
        // is only logged.
        if (isFinishing()) {
            return;
        }
        ((TextView) findViewById(R.id.price_discount_details)).setText(R.string.purchase_not_connected);
        new AlertDialog.Builder(this)
                .setTitle(R.string.billing_error_title)
                .setMessage(R.string.billing_error_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the onboarding base class's navigateBack instead of simply closing the
        // screen.
        navigateBack();
    }
}
