/*
 * Connects the app to Google Play Billing, reads the subscription catalogue and owned purchases,
 * launches purchase flows, and turns their results into the user's premium status, analytics
 * events, screen changes and a notification email. One BillingClient lives in a field of the
 * GoalsAndTasksApp application object. It is built lazily by getBillingClient and dropped to null
 * when setup fails or the service disconnects, so the next call builds a fresh one. connectToPlay
 * starts the connection and, once ready, queries product details and purchases. Product details
 * are pushed to the purchase screen on screen. Purchases flow through processPurchases or the
 * purchase listener into handlePurchase. launchPurchase stores an email body in a static field,
 * which handlePurchase sends only when a new transaction completes.
 */
package digital.simply.goalsandtasks.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import digital.simply.goalsandtasks.model.Schedule;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.ui.GoalsAndTasksApp;
import digital.simply.goalsandtasks.ui.MainActivity;
import digital.simply.goalsandtasks.ui.OnboardingBaseActivity;
import digital.simply.goalsandtasks.ui.OnboardingCreateAccountActivity;
import digital.simply.goalsandtasks.ui.OnboardingPurchaseOfferActivity;
import digital.simply.goalsandtasks.ui.PurchaseActivity;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.UserStatsStreak;
import digital.simply.goalsandtasks.utils.Utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * All members are static, so every caller shares the client in GoalsAndTasksApp, the connecting
 * flag and the stored email body; nothing here is tied to a single activity instance.
 */
public class BillingManager {
    /**
     * Endpoint that SendPurchaseNotificationTask posts the JSON email body to after a new purchase
     * has been handled.
     */
    private static final String SEND_PURCHASE_NOTIFICATION_URL = "https://functions.example/sendPurchaseNotificationEmail";
    /**
     * handlePurchase grants premium only when a purchase's first product ID equals one of the four
     * multidevice IDs here or SKU_PREMIUM_202511.
     */
    public static String SKU_MULTIDEVICE_201707_MONTHLY = "premium_multidevice_201707_monthlybilling";
    public static String SKU_MULTIDEVICE_201707_YEARLY = "premium_multidevice_20170713_yearlybilling";
    public static String SKU_MULTIDEVICE_202006_6for6 = "premium_multidevice_20200621_6for6_6mbilling";
    public static String SKU_MULTIDEVICE_202006_6for6_MONTHLY = "premium_multidevice_20200823_6for6_1mbilling";
    public static String SKU_PREMIUM_202511 = "premium_202511";
    public static String SKU_PREMIUM_202511_BASE_MONTHLY = "premium-202511-base-plan-monthly";
    public static String SKU_PREMIUM_202511_BASE_YEARLY = "premium-202511-base-plan-yearly";
    public static String SKU_PREMIUM_202511_BASE_YEARLY_FIRST_WEEK = "premium-202511-base-plan-yearly-firstweek";
    public static String SKU_PREMIUM_202511_BASE_YEARLY_FIRST_WEEK_V2 = "premium-202511-base-plan-yearly-firstweek-v2";
    public static String SKU_PREMIUM_202511_STREAK_OFFER_MONTHLY = "premium-202511-base-plan-monthly:premium-202511-streak-offer-monthly";
    public static String SKU_PREMIUM_202511_STREAK_OFFER_YEARLY = "premium-202511-base-plan-yearly:premium-202511-streak-offer-yearly";
    public static String SKU_PREMIUM_202511_FIRST_WEEK_OFFER_MONTHLY = "premium-202511-base-plan-monthly:premium-202511-first-week-offer-monthly";
    public static String SKU_PREMIUM_202511_ONBOARDING_OFFER_YEARLY = "premium-202511-base-plan-yearly-firstweek:premium-202511-onboarding-offer-yearly";
    public static String SKU_PREMIUM_202602_ONBOARDING_OFFER_YEARLY = "premium-202511-base-plan-yearly-firstweek:premium-202602-onboarding-offer-yearly";

    /**
     * Package-private so other billing classes can log under the same tag.
     */
    static final String TAG = "BillingManager iap purchase";

    /**
     * The only product IDs sent to queryProductDetailsAsync, each as a SUBS product by
     * buildProductList. Its size, here one, is the number of details the response must contain
     * before prices are stored and shown.
     */
    private static final List<String> LIST_OF_CURRENT_PRODUCTS = Collections.unmodifiableList(
            new ArrayList<String>() {{
                // Double-brace initialisation builds an anonymous ArrayList subclass; the
                // unmodifiable wrapper keeps callers from changing the set of queried products.
                add(SKU_PREMIUM_202511);
            }}
    );

    // Used to store information about the launched purchase flow for sending email notifications
    private static String lastLaunchedPurchaseInfo = null;

    // Connection management to prevent redundant simultaneous connection attempts
    private static boolean isConnecting = false;
    /**
     * Guards isConnecting, which is true from the moment connectToPlay decides to call
     * startConnection until either setup callback fires. Java monitors are reentrant, so
     * getPurchasesFromPlay and getProductDetailsFromPlay can call connectToPlay while already
     * holding this lock.
     */
    private static final Object connectionLock = new Object();

    /**
     * Builds the client and stores it in the application object. The purchase listener captures
     * the context passed in here, so every later purchase update uses that same context. If
     * getBillingClient was first called with an Activity, that Activity is captured; if it was
     * first called from connectToPlay, the application context is captured.
     */
    private static BillingClient initBilling(Context context) {
        Log.v(TAG, "called initBilling");
        Log.d(TAG, "is premium? " + User.isUserPremium(context));
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Log.i(TAG, "called initBilling >> onPurchasesUpdated");
                // A result of OK with a null list fails this test and is not USER_CANCELED, so it
                // falls into the final branch and is logged as a failed onboarding purchase.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // New purchase or update the existing one
                    for (Purchase purchase : purchases) {
                        // newTransaction is true here, so a completed purchase can send the email
                        // and redirect screens, unlike purchases replayed by processPurchases.
                        handlePurchase(context, purchase, true);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // User canceled the purchase
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // Cancellation analytics fire only while onboarding has started and not yet
                    // finished; cancels made from other screens are ignored.
                    boolean startedOnboarding = OnboardingBaseActivity.isOnboardingStarted(prefs);
                    boolean completedOnboarding = OnboardingBaseActivity.isOnboardingCompleted(prefs);
                    if (startedOnboarding && !completedOnboarding) {
                        Analytics.logEventOnboardingSalesPagePurchaseCancelled();
                    }
                } else {
                    // Purchase failed for other reasons
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // Covers every code other than OK-with-purchases and USER_CANCELED, for
                    // example ITEM_ALREADY_OWNED or SERVICE_DISCONNECTED.
                    boolean startedOnboarding = OnboardingBaseActivity.isOnboardingStarted(prefs);
                    boolean completedOnboarding = OnboardingBaseActivity.isOnboardingCompleted(prefs);
                    if (startedOnboarding && !completedOnboarding) {
                        Analytics.logEventOnboardingSalesPagePurchaseFailed();
                    }
                }
            }
        };
        // Overwrites any earlier client reference. A client that was set to null after a
        // disconnect is replaced, not reused.
        GoalsAndTasksApp gat = ((GoalsAndTasksApp) context.getApplicationContext());
        // Pending one-time purchases are enabled as required by the builder; pending purchases are
        // later skipped by handlePurchase's PURCHASED check.
        gat.billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        return gat.billingClient;
    }

    /**
     * Returns the shared client, building it on first use or after the field was cleared. The
     * result is never null, but it may not be ready; callers check isReady and fall back to
     * connectToPlay.
     */
    public static BillingClient getBillingClient(Context context) {
        Log.v(TAG, "called getBillingClient");
        GoalsAndTasksApp gat = ((GoalsAndTasksApp) context.getApplicationContext());
        if (gat.billingClient == null) {
            return initBilling(context);
        }
        return gat.billingClient;
    }

    /**
     * Either runs both queries at once when the client is ready, or starts a single connection
     * whose success runs them. Concurrent callers that arrive while a connection is pending return
     * without doing anything and rely on that pending connection's callback.
     */
    public static void connectToPlay(Context activityContext) {
        Log.v(TAG, "called connectToPlay");

        // Use application context to ensure proper cleanup
        Context appContext = activityContext.getApplicationContext();
        // Working with the application context means getProductDetailsFromPlay later resolves the
        // screen through getCurrentActivity rather than a possibly finished activity.
        BillingClient billingClient = getBillingClient(appContext);

        // Prevent redundant simultaneous connection attempts
        synchronized (connectionLock) {
            // Both queries are asynchronous, so holding the lock here only covers starting them,
            // not waiting for their results.
            if (billingClient.isReady()) {
                Log.d(TAG, "BillingClient is already ready");
                // Execute the callbacks directly since the client is already ready
                getProductDetailsFromPlay(appContext);
                getPurchasesFromPlay(appContext);
                return;
            }

            // The earlier caller's onBillingSetupFinished will run the queries, so this caller
            // gets its data through that callback.
            if (isConnecting) {
                Log.d(TAG, "BillingClient connection already in progress");
                return;
            }

            // The flag is set inside the lock but startConnection is called after leaving it, so a
            // second caller can never start a parallel connection in between.
            isConnecting = true;
        }

        // Exactly one of the two callbacks clears the flag; without that, every later
        // connectToPlay would return early and billing would never reconnect.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                synchronized (connectionLock) {
                    // Cleared before running the queries so that, if a query finds the client not
                    // ready, it can start a new connection instead of being skipped.
                    isConnecting = false;
                }

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getProductDetailsFromPlay(appContext);
                    getPurchasesFromPlay(appContext);
                }
                else {
                    Log.e(TAG, "onBillingSetupFinished failed: " + billingResult.getDebugMessage());
                    // Remove the invalid client from the app
                    ((GoalsAndTasksApp) appContext.getApplicationContext()).billingClient = null;
                    // Clearing the field makes the next getBillingClient build a new client, since
                    // this one failed to set up.
                    final GoalsAndTasksApp appRef = ((GoalsAndTasksApp) appContext.getApplicationContext());
                    final String errorMessage = billingResult.getDebugMessage();
                    // Setup callbacks are not guaranteed to run on the main thread, so the error
                    // is posted there before touching activity UI. Only the two purchase screens
                    // are told; any other current activity gets nothing.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Activity currentActivity = appRef.getCurrentActivity();
                            if (currentActivity instanceof PurchaseActivity) {
                                ((PurchaseActivity) currentActivity).onBillingSetupFailed(errorMessage);
                            } else if (currentActivity instanceof OnboardingPurchaseOfferActivity) {
                                ((OnboardingPurchaseOfferActivity) currentActivity).onBillingSetupFailed(errorMessage);
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag and the client field are reset; no retry starts here. The next
                // billing call builds a new client and connects.
                synchronized (connectionLock) {
                    isConnecting = false;
                }

                // Remove the invalid client from the app
                ((GoalsAndTasksApp) appContext.getApplicationContext()).billingClient = null;
                Log.d(TAG, "Billing service disconnected - will reconnect on next request");
            }
        });
    }

    /**
     * Queries the user's owned subscriptions and passes them to processPurchases. If the client is
     * not ready it triggers at most one connection and returns; that connection, on success, calls
     * this method again through connectToPlay.
     */
    public static void getPurchasesFromPlay(Context context) {
        Log.v(TAG, "called getPurchasesFromPlay");
        BillingClient billingClient = getBillingClient(context);
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
            // Attempt to reconnect if needed with connection lock protection
            synchronized (connectionLock) {
                // Checked again under the lock because connectToPlay also reads the flag, and two
                // threads could otherwise both pass the outer isReady test.
                if (!isConnecting) {
                    connectToPlay(context);
                } else {
                    Log.d(TAG, "Connection already in progress - skipping redundant connection attempt");
                }
                return;
            }
        }
        Log.d(TAG, "queryPurchases: SUBS");

        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                Log.d(TAG, "onQueryPurchasesResponse triggered");
                processPurchases(context, billingResult, purchases);
            }
        };
        // Only SUBS purchases are requested, so one-time in-app products owned by the user never
        // reach processPurchases.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                                                        .setProductType(BillingClient.ProductType.SUBS)
                                                        .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    /**
     * Reconciles the stored premium flag with what Play reports, as a replay of existing purchases
     * (newTransaction false), so no email or screen change happens here. Codes other than those in
     * the switch, such as SERVICE_DISCONNECTED or ERROR, leave premium status unchanged.
     */
    private static void processPurchases(Context context, BillingResult result, List<Purchase> purchases) {
        if (result == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        int responseCode = result.getResponseCode();
        String debugMessage = result.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // A null list with OK is treated as owning nothing: premium is cleared and the
                // default device is rechecked.
                if (purchases == null) {
                    Log.d(TAG, "processPurchases: with no purchases");
                    // The user has no premium subscription
                    User.updateUserPremiumStatus(false, context);
                    Utils.checkDefaultDevice();
                } else {
                    Log.d(TAG, "processPurchases: " + purchases.size() + " purchase(s)");
                    Boolean activeSubscription = false;
                    Boolean onetimePurchaseFound = false;
                    // Each auto-renewing purchase is handled when it is still unacknowledged, or
                    // when it is acknowledged but the local premium flag is false, so the flag is
                    // restored without acknowledging twice.
                    for (Purchase purchase : purchases) {
                        if (purchase.isAutoRenewing()) {
                            activeSubscription = true;
                            if (purchase.isAcknowledged() == false) {
                                handlePurchase(context, purchase, false);
                            } else {
                                // Double-check it is also recorded in the private app instance
                                boolean isCurrentlyPremiumUser = User.isUserPremium(context);
                                // When the user is already premium and the purchase is
                                // acknowledged, nothing is written, which avoids repeating
                                // analytics and status updates on every query.
                                if (!isCurrentlyPremiumUser) {
                                    handlePurchase(context, purchase, false);
                                }
                            }
                        } else {
                            // A SUBS purchase with auto-renew off, for example a subscription
                            // whose renewal was turned off, is counted in this flag.
                            onetimePurchaseFound = true;
                        }
                    }
                    // If latest status is that the user does not have a subscription, make sure the app also knows it
                    if (onetimePurchaseFound || !activeSubscription) {
                        // Runs after the loop, so it overrides any premium grant made inside it.
                        // Example: list of one auto-renewing and one non-renewing purchase gives
                        // activeSubscription true and onetimePurchaseFound true, so premium ends
                        // false. An empty list gives activeSubscription false, so premium is also
                        // cleared.
                        User.updateUserPremiumStatus(false, context);
                        Utils.checkDefaultDevice();
                    }
                }
                break;
            // These cases only log; the premium flag is left as it was.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
    }

    /**
     * Fetches catalogue details for LIST_OF_CURRENT_PRODUCTS, stores them in the application's
     * skuList keyed by product ID, and hands them to the purchase screen that is showing. A
     * not-ready client triggers one connection and returns, as in getPurchasesFromPlay.
     */
    public static void getProductDetailsFromPlay(Context context) {
        Log.v(TAG, "called getProductDetailsFromPlay with context: " + context.getClass().getSimpleName());
        BillingClient billingClient = getBillingClient(context);
        if (!billingClient.isReady()) {
            Log.e(TAG, "getProductDetails: BillingClient is not ready");
            // Attempt to reconnect if needed with connection lock protection
            synchronized (connectionLock) {
                if (!isConnecting) {
                    connectToPlay(context);
                } else {
                    Log.d(TAG, "Connection already in progress - skipping redundant connection attempt");
                }
                return;
            }
        }
        QueryProductDetailsParams.Builder qpdParamsBuilder = QueryProductDetailsParams.newBuilder();
        List<QueryProductDetailsParams.Product> productList;
        productList = buildProductList(LIST_OF_CURRENT_PRODUCTS);
        qpdParamsBuilder.setProductList(productList);

        ProductDetailsResponseListener productDetailsResponseListener =
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                        // The details list is read before the result code is examined; it can be
                        // null, which the OK branch checks before using it.
                        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                        Log.v(TAG, "called onProductDetailsResponse");
                        if (billingResult == null) {
                            Log.wtf(TAG, "onProductDetailsResponse: null BillingResult");
                            return;
                        }
                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        switch (responseCode) {
                            // Reconnecting reruns both queries once ready. If the client still
                            // reports ready, connectToPlay reruns them at once.
                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                connectToPlay(context);
                                break;
                            case BillingClient.BillingResponseCode.OK:
                                Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);

                                // Log details of all retrieved products
                                if (productDetailsList != null) {
                                    Log.d(TAG, "--- Start Google Play Product Details ---");
                                    for (ProductDetails product : productDetailsList) {
                                        Log.d(TAG, "Product ID: " + product.getProductId());
                                        if (product.getSubscriptionOfferDetails() != null) {
                                            for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
                                                Log.d(TAG, "  Base Plan ID: " + offer.getBasePlanId());
                                                if (offer.getOfferId() != null) {
                                                    Log.d(TAG, "    Offer ID: " + offer.getOfferId());
                                                }
                                            }
                                        } else {
                                            Log.d(TAG, "  No subscription offer details found.");
                                        }
                                    }
                                    Log.d(TAG, "--- End Google Play Product Details ---");
                                }

                                // Expected count of product details; with one queried product, any
                                // other count leaves skuList and the screen unchanged.
                                int skuRequestedSize = LIST_OF_CURRENT_PRODUCTS.size();
                                if (productDetailsList == null) {
                                    Log.e(TAG, "onProductDetailsResponse: " + "Expected "
                                        + skuRequestedSize + ", Found null productDetails. Check to see"
                                        + " if the SKUs you requested are correctly published"
                                        + " in the Google Play Console.");
                                } else {
                                    // Map productId to ProductDetails and check that every requested product was returned
                                    HashMap<String, ProductDetails> productDetailsMap = new HashMap<String, ProductDetails>();
                                    // Keys by product ID, so repeated IDs in the response collapse
                                    // into one entry and the count compared below is of distinct
                                    // IDs.
                                    for (ProductDetails productDetails : productDetailsList) {
                                        productDetailsMap.put(productDetails.getProductId(), productDetails);
                                    }
                                    int skuDetailsSize = productDetailsMap.size();
                                    // Example: one product requested and zero returned gives 0 !=
                                    // 1, so only an error is logged and prices are not shown.
                                    if (skuDetailsSize != skuRequestedSize) {
                                        Log.e(TAG, "onSkuDetailsResponse: " + "Expected "
                                                + skuRequestedSize + ", Found " + skuDetailsSize
                                                + " SkuDetails. Check to see"
                                                + " if the SKUs you requested are correctly published"
                                                + " in the Google Play Console.");
                                    } else {
                                        Log.i(TAG, "Success! onSkuDetailsResponse: Found "
                                                + skuDetailsSize + " SkuDetails");

                                        ((GoalsAndTasksApp) context.getApplicationContext()).skuList = productDetailsMap;

                                        // Get the context that was passed to this method
                                        Context currentContext = context;
                                        // Resolves which screen should receive the prices, first
                                        // from the context passed in and otherwise from the
                                        // application's current activity.
                                        String currentActivityName = null;
                                        Activity currentActivity = null;

                                        // If the passed context is an Activity, use it
                                        if (currentContext instanceof Activity) {
                                            currentActivity = (Activity) currentContext;
                                            currentActivityName = currentContext.getClass().getSimpleName();
                                        } else {
                                            // If not an Activity, get the name of the context
                                            currentActivityName = currentContext.getClass().getSimpleName();
                                        }

                                        // If we don't have an activity reference yet and context is application context,
                                        // try to look up the current activity from the application
                                        if (currentActivity == null && currentActivityName.equals("GoalsAndTasksApp")) {
                                            // Reached when the method ran with the application
                                            // context, as it does from connectToPlay. A null
                                            // current activity leaves the name null and only a
                                            // warning is logged.
                                            currentActivity = ((GoalsAndTasksApp)context).getCurrentActivity();
                                            currentActivityName = currentActivity != null ? currentActivity.getClass().getSimpleName() : null;
                                        }

                                        // Now use the resolved activity name and activity reference
                                        if (currentActivityName != null) {
                                            // Check against all activities that use purchase functionality
                                            if (currentActivityName.equals("PurchaseActivity") ||
                                                    currentActivityName.equals("PurchaseActivitySpecialOffer") ||
                                                    currentActivityName.equals("PurchaseStreakRewardActivity") ||
                                                    currentActivityName.equals("PurchaseActivityFirstWeek")) {
                                                // Matching is by simple class name, and all four
                                                // names are cast to PurchaseActivity;
                                                // populatePriceInfo runs on the UI thread because
                                                // this callback may arrive on another thread.
                                                final Activity finalCurrentActivity = currentActivity;
                                                currentActivity.runOnUiThread(() -> ((PurchaseActivity) finalCurrentActivity).populatePriceInfo(productDetailsMap));
                                            } else if (currentActivityName.equals("OnboardingPurchaseOfferActivity")) {
                                                final Activity finalCurrentActivity = currentActivity;
                                                currentActivity.runOnUiThread(() -> ((OnboardingPurchaseOfferActivity) finalCurrentActivity).populatePriceInfo(productDetailsMap));
                                            } else {
                                                Log.w(TAG, "Activity not in callback list: " + currentActivityName);
                                            }
                                        } else {
                                            Log.w(TAG, "No current activity found for callback");
                                        }
                                    }
                                }
                                break;
                            case BillingClient.BillingResponseCode.USER_CANCELED:
                                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                // Treated like a disconnect: reconnect and, once ready, query
                                // again.
                                connectToPlay(context);
                                break;
                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                            case BillingClient.BillingResponseCode.ERROR:
                                // Logged only; no retry, so prices stay unset until another call
                                // to this method.
                                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                                break;
                            default:
                                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                                break;
                        }
                    }
                };
        billingClient.queryProductDetailsAsync(
                qpdParamsBuilder.build(),
                productDetailsResponseListener
        );
    }

    /**
     * Wraps each ID as a SUBS product; an empty input gives an empty list, which would make the
     * query request nothing.
     */
    private static List<QueryProductDetailsParams.Product> buildProductList(List<String> skuList) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String skuId : skuList) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        }
        return products;
    }

    /**
     * Starts the Play purchase sheet for the first subscription offer of productDetails. The
     * product must be a subscription with at least one offer, because get(0) is called on its
     * offer list. The returned code only says whether the sheet launched; the purchase itself
     * arrives later in the listener from initBilling.
     */
    public static int launchPurchase(Activity activity, ProductDetails productDetails) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        String datestamp = Schedule.createFirebaseDatestamp();

        // Store the purchase details for email notification (will be sent after purchase completes successfully)
        // Use default offer (first one in the list) for email logging
        ProductDetails.SubscriptionOfferDetails defaultOffer = productDetails.getSubscriptionOfferDetails().get(0);
        // Built now, while the activity and offer are known, and sent later by handlePurchase only
        // if a new transaction succeeds. A later launch replaces it, so the email describes the
        // most recent launch.
        lastLaunchedPurchaseInfo = buildPurchaseEmailBody(activity, productDetails, defaultOffer);

        // Uses the same first offer as the email body, so the emailed base plan and prices match
        // the token sent to Play.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                        // for what should be displayed when the user purchases a one time product
                                        // call ProductDetails.getOneTimePurchaseOfferDetails()
                                        .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                        .build()
                        )
                )
                .build();
        BillingClient billingClient = BillingManager.getBillingClient(activity);
        // Each launch writes three keys sharing the datestamp prefix; a later launch with the same
        // prefix overwrites them, as Crashlytics keeps one value per key.
        crashlytics.setCustomKey(datestamp + "-managerPurchaseFlow1", "billClient-is-null-" + Boolean.toString(billingClient == null));
        Log.d(TAG, "launchPurchase - billing client null? " + Boolean.toString(billingClient == null));
        // Called with the activity because the purchase sheet needs a foreground activity to show
        // over.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        crashlytics.setCustomKey(datestamp + "-managerPurchaseFlow2", "billResult-is-null-" + Boolean.toString(billingResult == null));
        Log.d(TAG, "launchPurchase - billing billingResult null? " + Boolean.toString(billingResult == null));
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        crashlytics.setCustomKey(datestamp + "-managerPurchaseFlow3", "billResultCode-" + responseCode + "-" + debugMessage);
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);

        // Note: Email is sent when the purchase actually completes in handlePurchase method

        return responseCode;
    }

    /**
     * Same as the one-offer overload, but the caller picks the offer, whose token and pricing
     * phases go to both the billing flow and the email body.
     */
    public static int launchPurchase(Activity activity, ProductDetails productDetails, ProductDetails.SubscriptionOfferDetails offerDetails) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        String datestamp = Schedule.createFirebaseDatestamp();

        // Store the purchase details for email notification (will be sent after purchase completes successfully)
        lastLaunchedPurchaseInfo = buildPurchaseEmailBody(activity, productDetails, offerDetails);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerDetails.getOfferToken())
                                        .build()
                        )
                )
                .build();
        BillingClient billingClient = BillingManager.getBillingClient(activity);
        crashlytics.setCustomKey(datestamp + "-managerPurchaseFlow1", "billClient-is-null-" + Boolean.toString(billingClient == null));
        Log.d(TAG, "launchPurchase - billing client null? " + Boolean.toString(billingClient == null));
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        crashlytics.setCustomKey(datestamp + "-managerPurchaseFlow2", "billResult-is-null-" + Boolean.toString(billingResult == null));
        Log.d(TAG, "launchPurchase - billing billingResult null? " + Boolean.toString(billingResult == null));
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        crashlytics.setCustomKey(datestamp + "-managerPurchaseFlow3", "billResultCode-" + responseCode + "-" + debugMessage);
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);

        // Note: Email is sent when the purchase actually completes in handlePurchase method

        return responseCode;
    }

    /**
     * Send email notification for the last launched purchase
     */
    private static void sendPurchaseNotificationEmail() {
        // The stored body is not cleared after sending, so another new transaction with no new
        // launch in between sends the same body again.
        if (lastLaunchedPurchaseInfo == null) {
            Log.e(TAG, "Cannot send purchase notification - no email body stored");
            return;
        }

        // The request runs on a background thread through AsyncTask, so a purchase callback never
        // waits on the network.
        Log.i(TAG, "Sending purchase notification email");

        // Send email via Cloud Function using AsyncTask
        new SendPurchaseNotificationTask().execute(lastLaunchedPurchaseInfo);
    }

    /**
     * AsyncTask class to send purchase notification email
     */
    private static class SendPurchaseNotificationTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Posts {"email_body": body} as UTF-8 JSON and reports success only when the server
         * answers with HTTP 200 exactly; a 201 or 204 counts as failure.
         */
        @Override
        protected Boolean doInBackground(String... emailBodies) {
            HttpURLConnection connection = null;
            try {
                String emailBody = emailBodies[0];

                URL url = new URL(SEND_PURCHASE_NOTIFICATION_URL);
                // Wrapping with Firebase Performance records timing for this request; the cast
                // holds because the URL uses HTTP(S).
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // Connect and read each wait up to 30000 ms, so a stalled server ends the task
                // after at most about a minute.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                // Create JSON body
                JSONObject requestBody = new JSONObject();
                // JSONObject escapes the HTML body, so its quotes and tags arrive intact inside
                // the string value.
                requestBody.put("email_body", emailBody);

                // Send request
                OutputStream os = connection.getOutputStream();
                os.write(requestBody.toString().getBytes("UTF-8"));
                os.close();

                // Get response
                int responseCode = connection.getResponseCode();

                Log.i(TAG, "SendPurchaseNotification response code: " + responseCode);

                // Reading the response code also completes the request; any other status returns
                // false.
                return responseCode == 200;

            } catch (Exception e) {
                // Any failure, including a malformed URL, a timeout or a JSON error, is logged and
                // reported as false instead of propagating.
                Log.e(TAG, "Error sending purchase notification email", e);
                return false;
            } finally {
                // Runs on both the success and the failure path so the connection is released
                // either way.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Runs on the main thread after doInBackground; it only logs, so the user is never told
         * about email failures.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Log.i(TAG, "Purchase notification email sent successfully");
            } else {
                Log.e(TAG, "Failed to send purchase notification email");
            }
        }
    }

    /**
     * Acts only on purchases in the PURCHASED state, so pending purchases are skipped until Play
     * reports them again as purchased. It acknowledges unacknowledged purchases, then grants
     * premium if the first product ID is one of the known premium IDs.
     */
    static void handlePurchase(Context context, Purchase purchase, Boolean newTransaction) {
        BillingClient billingClient = getBillingClient(context);
        // A PENDING or UNSPECIFIED purchase falls through with no acknowledgement and no status
        // change.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                // Acknowledgement runs asynchronously and its result is not inspected; the code
                // continues at once to the premium grant below.
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    }
                };
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
            // Only the first product ID of the purchase is checked; any further IDs in the same
            // purchase are ignored.
            String premiumSKU = purchase.getSkus().get(0);
            if (premiumSKU.equals(SKU_MULTIDEVICE_201707_MONTHLY) || premiumSKU.equals(SKU_MULTIDEVICE_201707_YEARLY)
                    || premiumSKU.equals(SKU_MULTIDEVICE_202006_6for6) || premiumSKU.equals(SKU_MULTIDEVICE_202006_6for6_MONTHLY)
                    || premiumSKU.equals(SKU_PREMIUM_202511)) {
                handlePremiumSubscriptionPurchase(context, premiumSKU, purchase, newTransaction);
            }
        }
    }

    /**
     * Grants premium and, for a new transaction only, sends the stored email, updates a running
     * streak challenge and moves the user to the next screen. A replay from processPurchases
     * (newTransaction false) only logs analytics and sets premium.
     */
    private static void handlePremiumSubscriptionPurchase(Context context, String premiumSKU, Purchase purchase, Boolean newTransaction) {
        Log.i(TAG, "Purchase made: " + premiumSKU + " | " + newTransaction + " transaction just happened.");
        // The name comes from the context captured when the client was built, so it may be the
        // application class rather than the purchase screen.
        String sourceName = context.getClass().getSimpleName();
        Analytics.logEventPurchaseSuccess(purchase.getPurchaseToken(), premiumSKU, sourceName);

        // Written before the navigation below, so the screen that opens next already sees the user
        // as premium.
        User.updateUserPremiumStatus(true, context);

        // Sends whatever lastLaunchedPurchaseInfo currently holds; if no purchase flow was
        // launched in this process, only an error is logged.
        if (newTransaction) {
            // If its a new transaction, lets send an email notification
            sendPurchaseNotificationEmail();
        }

        if (newTransaction) {
            GoalsAndTasksApp gat = (GoalsAndTasksApp) context.getApplicationContext();
            Activity activity = gat.getCurrentActivity();

            // Handle streak challenge purchases
            if (activity != null && activity.getClass().getSimpleName().equals("PurchaseStreakRewardActivity")) {
                // Maps the challenge status at purchase time: success becomes finished-success,
                // survey-offer becomes finished-failed, in-progress becomes purchased. Any other
                // value is left unchanged and logs no streak event.
                String currentChallengeStatus = UserStatsStreak.getChallengeStatus();

                // Check the current challenge status to determine how to mark the challenge
                if ("success".equals(currentChallengeStatus)) {
                    // User completed the challenge successfully and purchased immediately
                    UserStatsStreak.setChallengeStatus("finished-success");
                    Log.i(TAG, "Streak challenge success - marked as finished success after purchase");
                    Analytics.logEventStreakChallengeSuccessPurchase();
                } else if ("survey-offer".equals(currentChallengeStatus)) {
                    // Challenge failed, purchase came via the survey offer
                    UserStatsStreak.setChallengeStatus("finished-failed");
                    Log.i(TAG, "Streak challenge failure (via survey) - marked as finished failed after purchase");
                    Analytics.logEventStreakChallengeFailedPurchase();
                } else if ("in-progress".equals(currentChallengeStatus)) {
                    // User purchased while the challenge was still running
                    UserStatsStreak.setChallengeStatus("purchased");
                    Log.i(TAG, "User purchased during streak challenge, status set to 'purchased'");
                    Analytics.logEventStreakChallengePurchasedDuring();
                }
            }

            // Handle onboarding purchases
            boolean startedOnboarding = OnboardingBaseActivity.isOnboardingStarted(PreferenceManager.getDefaultSharedPreferences(context));
            boolean completedOnboarding = OnboardingBaseActivity.isOnboardingCompleted(PreferenceManager.getDefaultSharedPreferences(context));
            // Onboarding takes precedence: during onboarding the account screen opens and the
            // MainActivity redirect below is skipped, even when an activity is showing.
            if (startedOnboarding && !completedOnboarding) {
                Analytics.logEventOnboardingSalesPagePurchased();
                Analytics.logEventOnboardingSalesPageCompleted();
                // The context may be the application, which can only start activities with
                // FLAG_ACTIVITY_NEW_TASK; the current purchase screen is not finished on this
                // path.
                Intent intent = new Intent(context, OnboardingCreateAccountActivity.class);
                // Needed when starting from a non-activity context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (activity != null) {
                // Redirect to MainActivity after any purchase activity
                Intent intent = new Intent(context, MainActivity.class);
                // Started from the current activity, which is then finished, so Back does not
                // return to the purchase screen. With no current activity, no navigation happens.
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }

    /**
     * Builds a rich HTML email body containing all the purchase details
     *
     * @param activity The activity context
     * @param productDetails The product details that were purchased
     * @param offerDetails The offer that was purchased
     * @return HTML-formatted email body
     */
    private static String buildPurchaseEmailBody(Activity activity, ProductDetails productDetails, ProductDetails.SubscriptionOfferDetails offerDetails) {
        // Collects the user, screen, timestamp, product, base plan, offer and first and last phase
        // prices into simple HTML paragraphs. A missing user email or ID shows as Unknown, and a
        // null offer ID shows as none.
        String currentUserId = User.getCurrentUserIDIfExists(activity);
        String currentUserEmail = User.getCurrentUserEmail(activity);
        String activityName = activity.getClass().getSimpleName();
        String timestamp = Schedule.createFirebaseTimestamp();

        // Extract product details
        String sku = productDetails.getProductId();
        String basePlanId = offerDetails.getBasePlanId();
        // Base-plan-only offers have no offer ID, so "none" marks that the purchase used the plain
        // base plan.
        String offerId = offerDetails.getOfferId() != null ? offerDetails.getOfferId() : "none";

        // Extract both pricing phases from the ProductDetails (not hardcoded constants)
        List<ProductDetails.PricingPhase> pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList();

        String firstPhasePrice;
        String lastPhasePrice;

        // Example: phases [intro price, regular price] give first = intro and last = regular; a
        // single-phase offer gives the same price for both. A null or empty list gives N/A for
        // both.
        if (pricingPhases != null && pricingPhases.size() > 0) {
            // Get first phase (typically the offer/trial price)
            firstPhasePrice = pricingPhases.get(0).getFormattedPrice();

            // Get last phase (the regular subscription price)
            lastPhasePrice = pricingPhases.get(pricingPhases.size() - 1).getFormattedPrice();
        } else {
            firstPhasePrice = "N/A";
            lastPhasePrice = "N/A";
        }

        // Values are appended as they are, in a fixed order that the email reader sees as one row
        // per field.
        StringBuilder body = new StringBuilder();
        body.append("<h2>New Purchase</h2>");
        body.append("<p><strong>SKU:</strong> ").append(sku).append("</p>");
        body.append("<p><strong>Base Plan:</strong> ").append(basePlanId).append("</p>");
        body.append("<p><strong>Offer ID:</strong> ").append(offerId).append("</p>");
        body.append("<p><strong>First Phase Price:</strong> ").append(firstPhasePrice).append("</p>");
        body.append("<p><strong>Last Phase Price:</strong> ").append(lastPhasePrice).append("</p>");
        body.append("<p><strong>User Email:</strong> ").append(currentUserEmail != null ? currentUserEmail : "Unknown").append("</p>");
        body.append("<p><strong>User ID:</strong> ").append(currentUserId != null ? currentUserId : "Unknown").append("</p>");
        body.append("<p><strong>Source:</strong> ").append(activityName).append("</p>");
        body.append("<p><strong>Timestamp:</strong> ").append(timestamp).append("</p>");

        return body.toString();
    }
}
