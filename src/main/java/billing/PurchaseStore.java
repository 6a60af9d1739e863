package billing;

/**
 * The premium state for the listener service: setup finished, purchases known and setup
 * failures reach it as onBillingManagerSetupFinished, onBillingSetupDone and
 * onBillingClientSetupFailed.
 */
public class PurchaseStore {

    private final BillingListener owner;

    public PurchaseStore(BillingListener owner) {
        this.owner = owner;
    }

    public boolean isPremium() {
        return BillingManager.isPurchased();
    }

    public BillingListener getListener() {
        return new BillingListener() {
            @Override
            public void onBillingSetupFinished() {
                owner.onBillingManagerSetupFinished();
            }

            @Override
            public void onPurchasesUpdated() {
                owner.onBillingSetupDone();
            }

            @Override
            public void onBillingError(int responseCode) {
                owner.onBillingClientSetupFailed(responseCode);
            }
        };
    }
}
