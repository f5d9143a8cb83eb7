// Stand-in for the store billing service: every purchase answers unpaid (the waiting listener gets onConsumeError).
package co.com.fentator.commons.billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {

    private static BillingManager instance = new BillingManager();

    protected final List<PurchaseCallback> listeners = new ArrayList<>();

    protected BillingManager() {
    }

    public static BillingManager getInstance() {
        return instance;
    }

    public void addListener(PurchaseCallback callback) {
        listeners.add(callback);
    }

    public void removeListener(PurchaseCallback callback) {
        listeners.remove(callback);
    }

    /**
     * Never completes: the listeners waiting for productId get onConsumeError.
     */
    public void purchase(Activity activity, List<String> codes, String productId) {
        for (PurchaseCallback callback : new ArrayList<>(listeners)) {
            if (productId.equals(callback.getProduct())) {
                callback.onConsumeError(productId);
            }
        }
    }

    /**
     * Callbacks of one activity for purchases of consumable products.
     */
    public abstract static class PurchaseCallback {
        protected final Activity activity;

        public PurchaseCallback(Activity activity) {
            this.activity = activity;
        }

        /**
         * The product this callback is waiting for.
         */
        public abstract String getProduct();

        public abstract void onPurchaseDelayed();

        public abstract void onProductConsumed(String id);

        public abstract void onConsumeError(String id);
    }
}
