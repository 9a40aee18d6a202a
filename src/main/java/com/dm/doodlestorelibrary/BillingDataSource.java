/*
 * Wraps a Play Billing client for one-time in-app products. It connects at construction, caches
 * product details once setup succeeds, launches purchase flows, and checks each returned purchase
 * before handing it on. Results come in through the client's callbacks (setup, purchase updates,
 * and the async query and consume listeners) and go out to the three listeners a caller registers
 * with setListener. A purchase that is paid, names a known sku and carries a valid RSA signature
 * goes to the consume-start listener. Nothing is consumed until some caller invokes
 * doConsumePurchase, and a successful consume then reaches the consume-finished listener. resume
 * runs the same checks over purchases the store still reports as owned.
 */
package com.dm.doodlestorelibrary;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.*;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;

public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {
	private static final String TAG = "BillingDataSource";
	/**
	 * Shared by getInstance; destroy sets it back to null.
	 */
	private static BillingDataSource sInstance;

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(BillingResult result, List<Purchase> info);
	}

	public interface OnConsumeStartListener {
		void onConsumeStart(Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase);
	}

	private final BillingClient billingClient;
	private final List<String> knownInappSkus;
	private final String base64EncodedPublicKey;
	private final Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
	/**
	 * Starts as SERVICE_DISCONNECTED, so isBillingSetupComplete stays false until the setup
	 * callback reports OK.
	 */
	private int billingReportCode = SERVICE_DISCONNECTED;
	private OnIabPurchaseFinishedListener onIabPurchaseFinishedListener;
	private OnConsumeStartListener onConsumeStartListener;
	private OnConsumeFinishedListener onConsumeFinishedListener;

	/**
	 * Only the first call's arguments take effect. Later calls return the existing instance
	 * unchanged until destroy clears it.
	 */
	public static BillingDataSource getInstance(Application application,
			String[] inappSkus, String[] subscriptionSkus, String[] autoConsumeSkus,
			String base64EncodedPublicKey) {
		if (sInstance == null)
			sInstance = new BillingDataSource(application, inappSkus, base64EncodedPublicKey);
		return sInstance;
	}

	private BillingDataSource(Application application, String[] inappSkus, String base64EncodedPublicKey) {
		knownInappSkus = Arrays.asList(inappSkus);
		this.base64EncodedPublicKey = base64EncodedPublicKey;
		billingClient = BillingClient.newBuilder(application).setListener(this)
				.enablePendingPurchases().build();
		// The setup result arrives later in onBillingSetupFinished, which records its response
		// code.
		billingClient.startConnection(this);
	}

	/**
	 * Any listener may be null, because every callback site checks before calling.
	 */
	public void setListener(OnIabPurchaseFinishedListener onIabPurchaseFinishedListener,
			OnConsumeStartListener onConsumeStartListener,
			OnConsumeFinishedListener onConsumeFinishedListener) {
		this.onIabPurchaseFinishedListener = onIabPurchaseFinishedListener;
		this.onConsumeStartListener = onConsumeStartListener;
		this.onConsumeFinishedListener = onConsumeFinishedListener;
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		billingReportCode = billingResult.getResponseCode();
		if (!isBillingSetupComplete())
			return;
		// Runs only after a successful setup. The map fills asynchronously, so canPurchase and
		// getSkuPrice give false and "" until the response arrives, and skus the store does not
		// return never enter the map.
		billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(knownInappSkus)
				.setType(BillingClient.SkuType.INAPP).build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
				if (result.getResponseCode() == OK && list != null)
					for (SkuDetails skuDetails : list)
						skuDetailsMap.put(skuDetails.getSku(), skuDetails);
			}
		});
	}

	@Override
	public void onBillingServiceDisconnected() {
		// From here resume does nothing until onBillingSetupFinished reports OK again.
		billingReportCode = SERVICE_DISCONNECTED;
	}

	public boolean isBillingSetupComplete() {
		return billingReportCode == OK;
	}

	public int getBillingReportCode() {
		return billingReportCode;
	}

	public boolean canPurchase(String sku) {
		return skuDetailsMap.containsKey(sku);
	}

	/**
	 * Gives an empty string when no details are cached, for example before the details query
	 * answers or for a sku it did not return.
	 */
	public String getSkuPrice(String sku) {
		SkuDetails skuDetails = skuDetailsMap.get(sku);
		return skuDetails == null ? "" : skuDetails.getPrice();
	}

	/**
	 * The details come from the setup-time cache, so canPurchase(sku) tells whether any are
	 * present.
	 */
	public void launchBillingFlow(Activity activity, String sku) {
		billingClient.launchBillingFlow(activity,
				BillingFlowParams.newBuilder().setSkuDetails(skuDetailsMap.get(sku)).build());
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		// The finished listener hears every result, including cancels and errors, and hears it
		// before any consume-start call for the same purchases.
		if (onIabPurchaseFinishedListener != null)
			onIabPurchaseFinishedListener.onIabPurchaseFinished(billingResult, list);
		if (billingResult.getResponseCode() == OK && list != null)
			processPurchases(list);
	}

	/**
	 * Nothing here consumes. A purchase that fails a check is simply passed over.
	 */
	private void processPurchases(List<Purchase> list) {
		for (Purchase purchase : list) {
			// Skips pending purchases, purchases whose skus all lie outside knownInappSkus, and
			// bad signatures. One known sku among several is enough.
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
					&& !Collections.disjoint(knownInappSkus, purchase.getSkus())
					&& isSignatureValid(purchase) && onConsumeStartListener != null)
				onConsumeStartListener.onConsumeStart(purchase);
		}
	}

	/**
	 * Verifies SHA1withRSA over the UTF-8 bytes of the purchase's original JSON, using the X.509
	 * key decoded from base64 and rebuilt on each call. Any exception, such as malformed base64 or
	 * key, or a missing signature, is logged and counts as invalid.
	 */
	private boolean isSignatureValid(Purchase purchase) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64EncodedPublicKey, Base64.DEFAULT))));
			signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
			return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "signature check failed", e);
			return false;
		}
	}

	public void doConsumePurchase(final Purchase purchase) {
		billingClient.consumeAsync(ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult result, String purchaseToken) {
				// Reports the purchase object captured when the consume started. A non-OK consume
				// ends without any callback.
				if (result.getResponseCode() == OK && onConsumeFinishedListener != null)
					onConsumeFinishedListener.onConsumeFinished(purchase);
			}
		});
	}

	/**
	 * Skipped until setup has succeeded. Every owned in-app purchase is re-checked, so ones not
	 * yet consumed reach the consume-start listener again.
	 */
	public void resume() {
		if (isBillingSetupComplete())
			billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
				@Override
				public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
					if (result.getResponseCode() == OK)
						processPurchases(list);
				}
			});
	}

	/**
	 * Clearing sInstance makes the next getInstance build a fresh client from that call's
	 * arguments.
	 */
	public void destroy() {
		billingClient.endConnection();
		sInstance = null;
	}
}
