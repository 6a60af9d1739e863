package billing;

/**
 * The premium state for the listener service: setup finished, purchases known and setup
 * failures reach it as onBillingManagerSetupFinished, onBillingSetupDone and
 * onBillingClientSetupFailed.
 */
public class PurchaseStore extends PremiumManager {

    public PurchaseStore(BillingListener owner) {
        super(owner);
    }

    public BillingListener getListener() {
        final BillingListener owner = getBillingListener();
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
