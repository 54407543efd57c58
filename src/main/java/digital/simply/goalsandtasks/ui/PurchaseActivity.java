package digital.simply.goalsandtasks.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.ProductDetails;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.billing.BillingManager;
import digital.simply.goalsandtasks.utils.billing.BillingUtils;

import java.util.List;
import java.util.Map;

/**
 * Purchase screen for the premium subscription, billed monthly or yearly. It is also the base of
 * the other purchase screens: it reads the source of the visit, keeps the product details from
 * Google Play and launches the billing flow for them.
 */
public class PurchaseActivity extends AppCompatActivity {

    static String TAG = "IabPurchaseActivity iap";

    /** Intent extra: which screen or event opened the purchase screen. */
    public static final String SOURCE_TAG = "source";

    String source;
    Map<String, ProductDetails> skuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app.skuList may still be null here. populatePriceInfo then requests the details.
        GoalsAndTasksApp app = (GoalsAndTasksApp) getApplication();
        source = getIntent().getStringExtra(SOURCE_TAG);
        skuList = app.skuList;
        // BillingManager hands its results to the current activity
        app.setCurrentActivity(this);

        // Subclasses set their own layout here, so this must run before the toolbar and price
        // views are looked up.
        activitySpecificOnCreateActions();

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Layouts without a toolbar are allowed.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        populatePriceInfo(skuList);
    }

    protected void activitySpecificOnCreateActions() {
        setContentView(R.layout.activity_purchase);
        Analytics.logEventOpenedPurchaseSectionView(source);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the monthly and yearly prices. A null map means the details are not loaded yet: they
     * are requested, and BillingManager calls this again with them.
     */
    public void populatePriceInfo(Map<String, ProductDetails> skuList) {
        if (!keepSkuList(skuList, TAG)) {
            return;
        }

        ProductDetails productDetails = getPremiumProductDetails();
        ProductDetails.SubscriptionOfferDetails monthly = BillingUtils.getOffer(productDetails, BillingManager.SKU_PREMIUM_202511_BASE_MONTHLY);
        ProductDetails.SubscriptionOfferDetails yearly = BillingUtils.getOffer(productDetails, BillingManager.SKU_PREMIUM_202511_BASE_YEARLY);
        // If either base plan is missing, the price views keep the text of the layout.
        if (monthly == null || yearly == null) {
            Log.e(TAG, "populatePriceInfo: base plans not found");
            return;
        }

        String currency = BillingUtils.getCurrencyCode(productDetails);
        long monthlyMicros = lastPhasePriceMicros(monthly);
        long yearlyMicros = lastPhasePriceMicros(yearly);
        // Twelve monthly payments are compared with one yearly payment. At 4.99 a month (59.88 a
        // year) against 39.99 a year, the saving is about 33 percent.
        int savings = BillingUtils.calculateDiscountPercent(monthlyMicros * 12, yearlyMicros);

        ((TextView) findViewById(R.id.tv_monthly)).setText(formatPerMonth(monthlyMicros, currency));
        ((TextView) findViewById(R.id.tv_billedMonthly)).setText(R.string.billed_monthly);
        ((TextView) findViewById(R.id.tv_yearly)).setText(getString(R.string.billed_annually_with_savings,
                BillingUtils.formatCurrency(yearlyMicros, currency), savings));
    }

    /**
     * Keeps the product details for the purchase buttons. When they are null (not loaded yet) they
     * are requested, BillingManager calls populatePriceInfo again with them, and this returns false.
     */
    boolean keepSkuList(Map<String, ProductDetails> skuList, String tag) {
        if (skuList == null) {
            Log.v(tag, "populatePriceInfo called, but sku info is not yet available");
            BillingManager.getProductDetailsFromPlay(this);
            return false;
        }
        // The given map replaces the one read from the app in onCreate, so the purchase buttons
        // use it.
        this.skuList = skuList;
        return true;
    }

    /** The details of the premium product; null while they are not loaded. */
    ProductDetails getPremiumProductDetails() {
        return skuList == null ? null : skuList.get(BillingManager.SKU_PREMIUM_202511);
    }

    /** A price followed by "per month". */
    String formatPerMonth(long micros, String currency) {
        return String.format("%s %s", BillingUtils.formatCurrency(micros, currency), getString(R.string.per_month));
    }

    public void clickHandlerMonthly(View v) {
        // Base plans are offers of the premium product, so they go through launchPurchaseBasePlan
        // and not launchPurchase.
        launchPurchaseBasePlan(BillingManager.SKU_PREMIUM_202511_BASE_MONTHLY, source, "purchase-monthly");
    }

    public void clickHandlerYearly(View v) {
        launchPurchaseBasePlan(BillingManager.SKU_PREMIUM_202511_BASE_YEARLY, source, "purchase-yearly");
    }

    /**
     * Launches the billing flow for a product with its default offer.
     */
    void launchPurchase(String sku, String source, String label) {
        Log.i(TAG, "launchPurchase " + sku + " from " + source + " (" + label + ")");
        // Here sku is a key of the map itself, unlike the base plans, which are offers of
        // SKU_PREMIUM_202511.
        ProductDetails productDetails = skuList == null ? null : skuList.get(sku);
        // Details that are not loaded are reported as not connected, and no add-to-cart is logged.
        if (productDetails == null) {
            showNotConnected();
            return;
        }
        Analytics.logEventPurchaseAddToCart(sku, source);
        BillingManager.launchPurchase(this, productDetails);
    }

    /**
     * Launches the billing flow for a base plan of the premium product.
     */
    void launchPurchaseBasePlan(String basePlanId, String source, String label) {
        Log.i(TAG, "launchPurchaseBasePlan " + basePlanId + " from " + source + " (" + label + ")");
        ProductDetails productDetails = getPremiumProductDetails();
        // A missing product or offer ends in the not-connected toast in launchOffer.
        launchOffer(productDetails, BillingUtils.getOffer(productDetails, basePlanId), basePlanId, source);
    }

    /**
     * Launches the billing flow for a special offer of the premium product, given as
     * "basePlanId:offerId".
     */
    void launchPurchaseSpecialOffer(String sku, String source, String label) {
        Log.i(TAG, "launchPurchaseSpecialOffer " + sku + " from " + source + " (" + label + ")");
        ProductDetails productDetails = getPremiumProductDetails();
        String[] parsed = parseSpecialOfferSku(sku);
        // An id without ':' names no offer, which also ends in the not-connected toast.
        ProductDetails.SubscriptionOfferDetails offer = parsed == null ? null
                : BillingUtils.getOfferWithId(productDetails, parsed[0], parsed[1]);
        launchOffer(productDetails, offer, sku, source);
    }

    private void launchOffer(ProductDetails productDetails, ProductDetails.SubscriptionOfferDetails offer,
                             String sku, String source) {
        if (productDetails == null || offer == null) {
            showNotConnected();
            return;
        }
        // Add-to-cart is logged only when the billing flow is about to launch.
        Analytics.logEventPurchaseAddToCart(sku, source);
        BillingManager.launchPurchase(this, productDetails, offer);
    }

    /**
     * Splits "basePlanId:offerId" into its two parts; null when there is no ':'.
     */
    String[] parseSpecialOfferSku(String sku) {
        // Splits at the first ':', so "yearly:promo:2" gives "yearly" and "promo:2".
        int colon = sku.indexOf(':');
        if (colon < 0) {
            return null;
        }
        return new String[]{sku.substring(0, colon), sku.substring(colon + 1)};
    }

    /**
     * The recurring price of an offer: the last of its pricing phases.
     */
    static long lastPhasePriceMicros(ProductDetails.SubscriptionOfferDetails offer) {
        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
        // Pricing phases are in order, so the last one is the price that recurs after any
        // introductory phase. The offer must have at least one phase.
        return phases.get(phases.size() - 1).getPriceAmountMicros();
    }

    private void showNotConnected() {
        Toast.makeText(this, R.string.purchase_not_connected, Toast.LENGTH_LONG).show();
    }

    /**
     * Called by BillingManager when Google Play billing can't be set up.
     */
    public void onBillingSetupFailed(String errorMessage) {
        Log.e(TAG, "onBillingSetupFailed: " + errorMessage);
        // No dialog is shown on a finishing activity, since its window is going away.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.billing_error_title)
                .setMessage(R.string.billing_error_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
