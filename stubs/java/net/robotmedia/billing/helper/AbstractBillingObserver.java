/* Stand-in for the robotmedia Android Billing Library AbstractBillingObserver: the callbacks BillingController reports to. */
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.BillingRequest;

public abstract class AbstractBillingObserver {

    /**
     * The activity is ignored here; the library's observer keeps it to start purchase screens.
     */
    public AbstractBillingObserver(Activity activity) {
    }

    public abstract void onBillingChecked(boolean supported);

    public abstract void onSubscriptionChecked(boolean supported);

    public abstract void onPurchaseStateChangedCustom(String productId, String signature, String signedData);

    public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

    // Nothing to keep: the stand-in has no transactions store
    public void onTransactionsRestored() {
    }

    public abstract void onFailedTransactionsRestored();
}
