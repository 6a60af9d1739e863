package billing;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the store's billing service, which can't be had here. Setup always succeeds and
 * no purchase is ever made through it: the app runs unpaid. Only a test's own call to
 * {@link #recordPurchase(boolean)} records one.
 */
public class BillingManager {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_DISCONNECTED = -1;

    private static volatile boolean purchased = false;

    private final BillingListener listener;
    private int responseCode;

    public BillingManager(Context context, BillingListener listener) {
        this.listener = listener;
        responseCode = BILLING_RESPONSE_RESULT_OK;
        listener.onBillingSetupFinished();
        queryPurchases();
    }

    /**
     * For tests only: records (or clears) the premium purchase.
     */
    public static void recordPurchase(boolean premium) {
        purchased = premium;
    }

    public static boolean isPurchased() {
        return purchased;
    }

    public int getBillingClientResponseCode() {
        return responseCode;
    }

    public void queryPurchases() {
        listener.onPurchasesUpdated();
    }

    public void refresh() {
        if (responseCode == BILLING_RESPONSE_RESULT_OK) {
            queryPurchases();
        }
    }

    /**
     * The store can't be reached from here, so the purchase is never made.
     */
    public void launchPurchaseFlow() {
        Log.i("BillingManager", "purchase not available");
        listener.onBillingError(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
    }

    public void destroy() {
        responseCode = BILLING_RESPONSE_DISCONNECTED;
    }
}
