/* Stand-in for the robotmedia Android Billing Library controller: billing and subscriptions are unsupported and nothing is paid (a purchase request is refused, a restore fails); only a test's deliverPurchase/restoreTransactions(boolean) call reports a purchase or a finished restore. */
package net.robotmedia.billing;

import android.content.Context;

import net.robotmedia.billing.helper.AbstractBillingObserver;

import java.util.ArrayList;
import java.util.List;

public class BillingController {

    private static final List<AbstractBillingObserver> observers = new ArrayList<AbstractBillingObserver>();

    public static void registerObserver(AbstractBillingObserver observer) {
        observers.add(observer);
    }

    public static void unregisterObserver(AbstractBillingObserver observer) {
        observers.remove(observer);
    }

    /**
     * Observers are called at once, on the caller's thread; the library answers later, once the
     * Market billing service replies.
     */
    public static void checkBillingSupported(Context context) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers))
            observer.onBillingChecked(false);
    }

    public static void checkSubscriptionSupported(Context context) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers))
            observer.onSubscriptionChecked(false);
    }

    // Billing is unsupported: the request is refused
    public static void requestPurchase(Context context, String itemId) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers))
            observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE);
    }

    // Nothing was bought: the restore fails
    public static void restoreTransactions(Context context) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers))
            observer.onFailedTransactionsRestored();
    }

    // For tests only: reports a purchased product to the registered observers
    public static void deliverPurchase(String productId, String signature, String signedData) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers))
            observer.onPurchaseStateChangedCustom(productId, signature, signedData);
    }

    // For tests only: reports a finished (ok) or failed restore of transactions to the registered observers
    public static void restoreTransactions(boolean ok) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers))
            if (ok)
                observer.onTransactionsRestored();
            else
                observer.onFailedTransactionsRestored();
    }
}
