package billing;

/**
 * The premium state for a screen: the billing callbacks go straight to the screen.
 */
public class PremiumManager {

    private final BillingListener owner;

    public PremiumManager(BillingListener owner) {
        this.owner = owner;
    }

    public boolean isPremium() {
        return BillingManager.isPurchased();
    }

    public BillingListener getBillingListener() {
        return owner;
    }
}
