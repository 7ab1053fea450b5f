// Stand-in for the app store's in-app billing service, which this build cannot reach: it answers unpaid. It holds no
// purchase for any app, and every purchase request answers "billing unavailable". Only a test's own call
// (setPurchaseForTest / completeNextPurchaseForTest) can make a purchase exist. Nothing is written anywhere: the state
// lives in this process's memory only, so no preference, restored backup, date or restart brings a purchase.
package appstore.billing;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class BillingService {
    /** Response codes of the billing service. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    /** Item type of one-time products. */
    public static final String ITEM_TYPE_INAPP = "inapp";

    /** The answer to a purchase request: the response code, and the purchase JSON and its signature on success. */
    public static final class PurchaseResult {
        public final int response;
        public final String purchaseData;
        public final String signature;

        PurchaseResult(int response, String purchaseData, String signature) {
            this.response = response;
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
    }

    private static final List<String[]> held = new ArrayList<>();
    private static String[] nextPurchase;

    private BillingService() {
    }

    /** The purchases the store holds for the app: {purchase JSON, signature} pairs. None unless a test set one. */
    public static synchronized List<String[]> getPurchases(String packageName, String itemType) {
        List<String[]> out = new ArrayList<>();
        for (String[] p : held) {
            if (packageName.equals(field(p, "packageName"))) out.add(p.clone());
        }
        return out;
    }

    /**
     * A purchase request. A product the store holds answers "already owned"; otherwise "billing unavailable",
     * unless a test has set the purchase that completes this request.
     */
    public static synchronized PurchaseResult purchase(String packageName, String productId, String itemType,
                                                       String developerPayload) {
        for (String[] p : getPurchases(packageName, itemType)) {
            if (productId.equals(field(p, "productId"))) {
                return new PurchaseResult(RESULT_ITEM_ALREADY_OWNED, null, null);
            }
        }
        String[] p = nextPurchase;
        if (p == null || !productId.equals(field(p, "productId"))) {
            return new PurchaseResult(RESULT_BILLING_UNAVAILABLE, null, null);
        }
        nextPurchase = null;
        held.add(p);
        return new PurchaseResult(RESULT_OK, p[0], p[1]);
    }

    private static String field(String[] purchase, String name) {
        try {
            return new JSONObject(purchase[0]).optString(name);
        } catch (Exception e) {
            return "";
        }
    }

    /** Tests only: the store holds this purchase (JSON with orderId, packageName, productId, purchaseState, ...). */
    public static synchronized void setPurchaseForTest(String purchaseJson, String signature) {
        held.add(new String[]{purchaseJson, signature});
    }

    /** Tests only: the next purchase request for this purchase's product completes with it. */
    public static synchronized void completeNextPurchaseForTest(String purchaseJson, String signature) {
        nextPurchase = new String[]{purchaseJson, signature};
    }

    /** Tests only: back to no purchases. */
    public static synchronized void resetForTest() {
        held.clear();
        nextPurchase = null;
    }
}
