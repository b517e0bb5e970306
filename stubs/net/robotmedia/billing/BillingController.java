// Stand-in for AndroidBillingLibrary (net.robotmedia.billing) BillingController. There is no billing
// service here: billing is reported unsupported, purchase requests are refused, nothing is restored.
package net.robotmedia.billing;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class BillingController {
    private static final Set<IBillingObserver> observers = new LinkedHashSet<IBillingObserver>();

    public static void registerObserver(IBillingObserver observer) {
        observers.add(observer);
    }

    public static void unregisterObserver(IBillingObserver observer) {
        observers.remove(observer);
    }

    private static IBillingObserver[] observers() {
        return observers.toArray(new IBillingObserver[observers.size()]);
    }

    /** Billing is not supported: every observer hears false. */
    public static void checkBillingSupported(Context context) {
        for (IBillingObserver o : observers()) {
            o.onBillingChecked(false);
        }
    }

    /** No purchase can be made: the request is answered RESULT_BILLING_UNAVAILABLE. */
    public static void requestPurchase(Context context, String itemId, boolean confirm, String developerPayload) {
        for (IBillingObserver o : observers()) {
            o.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE);
        }
    }

    /** No transactions exist, so the restore ends with none. */
    public static void restoreTransactions(Context context) {
        for (IBillingObserver o : observers()) {
            o.onTransactionsRestored();
        }
    }

    /** No notification is pending for any item. */
    public static boolean confirmNotifications(Context context, String itemId) {
        return false;
    }
}
