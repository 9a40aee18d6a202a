/*
 * Stand-in for the Play Store's billing service: a Robolectric shadow of BillingClient.Builder whose
 * build() returns PlayStore, which sells from the catalogue the caller fills and answers each
 * purchase flow USER_CANCELED unless a test's own call has set paidPurchase.
 */
package playstore;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;

import android.app.Activity;

import com.android.billingclient.api.*;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.*;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
	public static final Map<String, String> catalogue = new HashMap<String, String>();
	public static final List<Purchase> owned = new ArrayList<Purchase>();
	public static int setupResponseCode;
	public static Purchase paidPurchase;

	@RealObject
	private BillingClient.Builder realBuilder;
	private PurchasesUpdatedListener purchasesUpdatedListener;

	@Implementation
	protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
		purchasesUpdatedListener = listener;
		return realBuilder;
	}

	@Implementation
	protected BillingClient build() {
		return new PlayStore();
	}

	static BillingResult result(int responseCode, String debugMessage) {
		return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
	}

	class PlayStore extends BillingClient {
		@Override
		public void startConnection(BillingClientStateListener listener) {
			// Calls the listener synchronously with a fixed code, whereas the real client reports
			// setup asynchronously.
			listener.onBillingSetupFinished(result(setupResponseCode, ""));
		}

		/**
		 * Empty body, whereas the real client closes its connection here.
		 */
		@Override
		public void endConnection() {
		}

		@Override
		public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
			List<SkuDetails> list = new ArrayList<SkuDetails>();
			try {
				for (String sku : params.getSkusList()) {
					if (catalogue.containsKey(sku))
						list.add(new SkuDetails(new JSONObject().put("productId", sku)
								.put("type", params.getSkuType()).put("price", catalogue.get(sku)).toString()));
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			listener.onSkuDetailsResponse(result(OK, ""), list);
		}

		@Override
		public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
			// The purchases listener is called before this method returns, with no purchase UI
			// shown, unlike the real client.
			Purchase purchase = paidPurchase;
			paidPurchase = null;
			if (purchase == null) {
				purchasesUpdatedListener.onPurchasesUpdated(result(USER_CANCELED, "User canceled"), null);
			} else {
				owned.add(purchase);
				purchasesUpdatedListener.onPurchasesUpdated(result(OK, ""), Collections.singletonList(purchase));
			}
			return result(OK, "");
		}

		@Override
		public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
			for (Purchase purchase : owned) {
				if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
					owned.remove(purchase);
					listener.onConsumeResponse(result(OK, ""), params.getPurchaseToken());
					return;
				}
			}
			listener.onConsumeResponse(result(ITEM_NOT_OWNED, ""), params.getPurchaseToken());
		}

		@Override
		public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
			// Ignores skuType and returns every owned purchase.
			listener.onQueryPurchasesResponse(result(OK, ""), new ArrayList<Purchase>(owned));
		}

		@Override public int getConnectionState() { throw new UnsupportedOperationException(); }
		@Override public boolean isReady() { throw new UnsupportedOperationException(); }
		@Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
		@Override public Purchase.PurchasesResult queryPurchases(String skuType) { throw new UnsupportedOperationException(); }
		@Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) { throw new UnsupportedOperationException(); }
		@Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) { throw new UnsupportedOperationException(); }
		@Override public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) { throw new UnsupportedOperationException(); }
	}
}
