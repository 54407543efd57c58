/*
 * Static helpers for Play Billing subscription prices. They read the currency code and micro-unit
 * price from a product's first offer and first pricing phase, pick an offer by base plan and
 * optional offer id, format micros as local currency, and compare two prices. The methods share no
 * state.
 */
package digital.simply.goalsandtasks.utils.billing;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;

public class BillingUtils {
    private static final String TAG = "BillingUtils";

    /**
     * Converts micros to major units by dividing by 1,000,000 (4,990,000 becomes 4.99), then
     * formats them in the default locale's currency style with the given ISO 4217 code.
     * Currency.getInstance throws IllegalArgumentException for an unknown code.
     */
    public static String formatCurrency(Long price, String currency) {
        Log.v(TAG, "formatCurrency called with price: " + price + " and " +
                "currency: " + currency);
        Double priceDouble = price / 1000000.0;
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setCurrency(Currency.getInstance(currency));
        String returnValue = numberFormat.format(priceDouble);
        Log.v(TAG, "formatCurrency returned: " + returnValue);
        return returnValue;
    }

    /**
     * Reads the first pricing phase of the first offer; it throws, rather than returning null,
     * when either list is missing or empty.
     */
    public static String getCurrencyCode(
            ProductDetails productDetails) {
        return productDetails.getSubscriptionOfferDetails().get(0)
                .getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
    }

    public static Long getPriceMicros(
            ProductDetails productDetails) {
        return productDetails.getSubscriptionOfferDetails().get(0)
                .getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
    }

    public static Long getIntroPriceMicros(
            ProductDetails productDetails) {
        List<ProductDetails.PricingPhase> phases =
                productDetails.getSubscriptionOfferDetails().get(0)
                        .getPricingPhases().getPricingPhaseList();

        if (phases.size() > 1) {
            return phases.get(0).getPriceAmountMicros();
        } else {
            return phases.get(0).getPriceAmountMicros();
        }
    }

    /**
     * Returns the plain base-plan entry, meaning the one whose offer id is null. It returns null
     * when the product, its offers or a match is absent.
     */
    public static ProductDetails.SubscriptionOfferDetails
    getOffer(ProductDetails productDetails, String basePlanId) {
        if (productDetails == null || productDetails.getSubscriptionOfferDetails() == null) {
            return null;
        }
        for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails
                .getSubscriptionOfferDetails()) {
            if (offerDetails.getBasePlanId().equals(basePlanId)
                    && offerDetails.getOfferId() == null) {
                return offerDetails;
            }
        }
        return null;
    }

    /**
     * Like getOffer, but the offer id must equal offerId; entries with a null offer id are skipped
     * before equals is called.
     */
    public static ProductDetails.SubscriptionOfferDetails getOfferWithId(
            ProductDetails productDetails,
            String basePlanId, String offerId) {
        if (productDetails == null || productDetails.getSubscriptionOfferDetails() == null) {
            return null;
        }
        for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails
                .getSubscriptionOfferDetails()) {
            if (offerDetails.getBasePlanId().equals(basePlanId)
                    && offerDetails.getOfferId() != null
                    && offerDetails.getOfferId().equals(offerId)) {
                return offerDetails;
            }
        }
        return null;
    }

    /**
     * Truncates toward zero: 10,000,000 and 7,490,000 give 25.1, returned as 25. A null or
     * non-positive full returns 0 instead of dividing by zero.
     */
    public static int calculateDiscountPercent(Long full, Long discounted) {
        if (full == null || full <= 0) {
            return 0;
        }
        double discount = ((double) (full - discounted)) / (double) full * 100.0;
        return (int) discount;
    }

    /**
     * Returns the long quotient, so any remainder is dropped (1,200,000 over 1,000,000 gives 1); a
     * zero base throws ArithmeticException.
     */
    public static long getTaxRate(Long base, Long taxed){
        Log.d(TAG, "Tax rate is: " + Long.toString(taxed / base));
        return taxed / base;
    }
}
