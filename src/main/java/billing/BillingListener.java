package billing;

/**
 * Callbacks of the billing service. BillingManager calls the first three; PurchaseStore turns
 * them into the last three for the listener service.
 */
public interface BillingListener {

    default void onBillingSetupFinished() {
    }

    default void onPurchasesUpdated() {
    }

    default void onBillingError(int responseCode) {
    }

    default void onBillingManagerSetupFinished() {
    }

    default void onBillingSetupDone() {
    }

    default void onBillingClientSetupFailed(int responseCode) {
    }
}
