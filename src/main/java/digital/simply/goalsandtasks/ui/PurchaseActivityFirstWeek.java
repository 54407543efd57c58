/*
 * Shows the prices of the first-week offers and launches their purchase, reusing the flow of
 * PurchaseActivity. The base onCreate sets this layout through activitySpecificOnCreateActions and
 * then calls populatePriceInfo. When product details are missing, keepSkuList requests them and
 * the method runs again once BillingManager delivers them. The annual plan is looked up by the
 * newer base plan id and then by the older one, and the same lookup decides which plan the annual
 * button buys.
 */
package digital.simply.goalsandtasks.ui;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.billing.BillingManager;
import digital.simply.goalsandtasks.utils.billing.BillingUtils;

import java.util.Map;

/**
 * Purchase screen offered during the user's first week: the first-week yearly plan, or the
 * monthly plan with the first-week offer.
 */
public class PurchaseActivityFirstWeek extends PurchaseActivity {

    static String TAG = "PurchaseActivityFirstWeek iap";

    @Override
    protected void activitySpecificOnCreateActions() {
        // Replaces the base layout. The base onCreate looks up the toolbar only after this call,
        // so this layout supplies it along with the price views filled below.
        setContentView(R.layout.activity_purchase_first_week);
        Log.v(TAG, "Starting PurchaseActivityFirstWeek");
        Analytics.logEventOpenedPurchaseSectionView(source);
    }

    @Override
    public void populatePriceInfo(Map<String, ProductDetails> skuList) {
        // Logs under this class's tag, because TAG here hides PurchaseActivity.TAG.
        if (!keepSkuList(skuList, TAG)) {
            return;
        }

        ProductDetails productDetails = getPremiumProductDetails();
        ProductDetails.SubscriptionOfferDetails annual = getAnnualPlan(productDetails);
        // Split at ':' into a base plan id and an offer id, which together select the monthly
        // plan's first-week offer.
        String[] monthlyOfferIds = parseSpecialOfferSku(BillingManager.SKU_PREMIUM_202511_FIRST_WEEK_OFFER_MONTHLY);
        ProductDetails.SubscriptionOfferDetails monthly =
                BillingUtils.getOfferWithId(productDetails, monthlyOfferIds[0], monthlyOfferIds[1]);
        // If either plan is missing, the views keep their layout text instead of showing half the
        // prices.
        if (annual == null || monthly == null) {
            Log.e(TAG, "populatePriceInfo: first-week plans not found");
            return;
        }

        String currency = BillingUtils.getCurrencyCode(productDetails);
        // The last phase is the recurring price after any introductory phase. The effective
        // monthly cost divides it by 12 as a whole number, e.g. 59 990 000 micros a year gives 4
        // 999 166 micros a month.
        long annualMicros = lastPhasePriceMicros(annual);
        long monthlyMicros = lastPhasePriceMicros(monthly);
        // The first phase is the offer's introductory price, which the monthly button shows. The
        // regular monthly price from the last phase is used only for the savings; e.g. 9 990 000
        // micros a month compares 119 880 000 micros a year with the annual price.
        long monthlyFirstMicros = monthly.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();

        ((TextView) findViewById(R.id.tv_annual_price)).setText(BillingUtils.formatCurrency(annualMicros, currency));
        ((TextView) findViewById(R.id.tv_annual_effective_cost)).setText(formatPerMonth(annualMicros / 12, currency));
        ((TextView) findViewById(R.id.tv_annual_percent_savings)).setText(getString(
                R.string.purchase_first_week_annual_plan_savings,
                BillingUtils.calculateDiscountPercent(monthlyMicros * 12, annualMicros)));
        ((TextView) findViewById(R.id.tv_monthly_price)).setText(formatPerMonth(monthlyFirstMicros, currency));
    }

    /**
     * The yearly first-week base plan, the newer one first.
     */
    private ProductDetails.SubscriptionOfferDetails getAnnualPlan(ProductDetails productDetails) {
        // The V2 id is tried first; the older id is used only when the product has no V2 base
        // plan.
        ProductDetails.SubscriptionOfferDetails annual =
                BillingUtils.getOffer(productDetails, BillingManager.SKU_PREMIUM_202511_BASE_YEARLY_FIRST_WEEK_V2);
        if (annual == null) {
            annual = BillingUtils.getOffer(productDetails, BillingManager.SKU_PREMIUM_202511_BASE_YEARLY_FIRST_WEEK);
        }
        return annual;
    }

    public void clickHandlerAnnual(View v) {
        ProductDetails.SubscriptionOfferDetails annual = getAnnualPlan(getPremiumProductDetails());
        // When neither plan is found, the V2 id is passed on. launchPurchaseBasePlan then finds no
        // offer and shows the not-connected toast instead of launching another plan.
        launchPurchaseBasePlan(annual == null ? BillingManager.SKU_PREMIUM_202511_BASE_YEARLY_FIRST_WEEK_V2
                : annual.getBasePlanId(), source, "purchase-first-week-annual");
    }

    public void clickHandlerMonthlyOffer(View v) {
        // launchPurchaseSpecialOffer splits the same constant as populatePriceInfo, so the button
        // buys the offer whose price is shown.
        launchPurchaseSpecialOffer(BillingManager.SKU_PREMIUM_202511_FIRST_WEEK_OFFER_MONTHLY, source,
                "purchase-first-week-monthly");
    }
}
