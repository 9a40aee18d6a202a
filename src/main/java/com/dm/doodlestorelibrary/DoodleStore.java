/*
 * Wraps a billing data source so an app can sell a fixed set of goods: it checks whether an item
 * can be bought, starts the purchase flow and consumes purchases. The constructor records the
 * goods and their skus, and onCreate must run before buy, getPrice or consumePurchase can reach
 * billing. Billing events come back through three listener fields: purchase results go to the
 * static PurchaseFinishedListener, and finished consumes go to each matching Goods. The static
 * listeners are shared by every instance.
 */
package com.dm.doodlestorelibrary;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public class DoodleStore {
	private static final String TAG = "DoodleStore";

	public static void setInAppBillingStartConsumeListener(
			InAppBillingStartConsumeListener listener) {
		// A non-null listener takes over consumption, so the app must later call consumePurchase
		// itself.
		inAppBillingStartConsumeListener = listener;
	}

	public static void setPurchaseFinishedListener(
			PurchaseFinishedListener listener) {
		purchaseFinishedListener = listener;
	}



	public static interface PurchaseFinishedListener {
		// called when a purchase flow finishes
		public void onPurchaseSuccess();

		public void onPurchaseFail(String s);
	}

	public static interface InAppBillingStartConsumeListener {
		void onInAppBillingStartConsume(Purchase purchase);

	}

	String base64EncodedPublicKey;
	private Goods[] goodsArray;
	private String[] goodsSkus;
	Activity activity;

	static PurchaseFinishedListener purchaseFinishedListener;
	static InAppBillingStartConsumeListener inAppBillingStartConsumeListener;

	/**
	 * The varargs array is cloned, so later changes to the caller's array do not affect the store.
	 * goodsSkus holds the skus in the same order, and a null element throws here.
	 */
	public DoodleStore(String key, Goods... goods) {
		base64EncodedPublicKey = key;
		goodsArray = goods.clone();
		goodsSkus = new String[goods.length];
		for (int i = 0; i < goods.length; i++) {
			goodsSkus[i] = goods[i].sku;
		}
	}

	public void onCreate(Activity activity) {
		this.activity = activity;
		// Until this runs, billingDataSource is null, so buy complains with code 10003 and
		// getPrice returns an empty string.
		billingDataSource = BillingDataSource.getInstance(
				activity.getApplication(), this.goodsSkus,
				null, null,
				base64EncodedPublicKey);
		billingDataSource.setListener(onIabPurchaseFinishedListener,
				onConsumeStartListener, onConsumeFinishedListener);
	}

	private BillingDataSource billingDataSource;

	BillingDataSource.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new BillingDataSource.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(BillingResult result,
				List<Purchase> info) {
			// With no listener set, purchase results are dropped without notice.
			if(DoodleStore.purchaseFinishedListener!=null){
				if (result.getResponseCode()==BillingResponseCode.OK) {
					DoodleStore.purchaseFinishedListener.onPurchaseSuccess();
				}else {
					DoodleStore.purchaseFinishedListener.onPurchaseFail(result.getDebugMessage());
				}

			}
		}
	};

	BillingDataSource.OnConsumeStartListener onConsumeStartListener = new BillingDataSource.OnConsumeStartListener() {

		@Override
		public void onConsumeStart(Purchase purchase) {
			// With no app listener, every purchase is consumed as soon as consumption starts.
			if (DoodleStore.inAppBillingStartConsumeListener != null)
				DoodleStore.inAppBillingStartConsumeListener
						.onInAppBillingStartConsume(purchase);
			else
				consumePurchase(purchase);
		}
	};

	BillingDataSource.OnConsumeFinishedListener onConsumeFinishedListener = new BillingDataSource.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(
				Purchase purchase) {
			// Every goods entry whose sku appears in the purchase is credited, so duplicate
			// entries are each credited once.
			for (Goods goods : goodsArray) {
				if (purchase.getSkus().contains(goods.getSku())) {
					goods.onPurchaseSuccess(purchase);
				}
			}
		}

	};


	// consumes the given purchase
	public void consumePurchase(Purchase purchase) {
			billingDataSource.doConsumePurchase(purchase);
	}



	/**
	 * Returns 0 if the goods can be bought, 10003 if billing is not
	 * created, 10002 if the sku cannot be purchased, or the billing
	 * report code if setup is not complete.
	 * */
	public int getBllingReportCode(Goods goods) {
		// The checks run in the same order as in buy, so both report the same code for the same
		// state.
		if (billingDataSource == null)
			return 10003;
		else if (!billingDataSource.isBillingSetupComplete())
			return billingDataSource.getBillingReportCode();
		else if (!billingDataSource.canPurchase(goods.getSku()))
			return 10002;
		else
			return 0;
	}

	/**
	 * On the first failing check, the code is shown to the user instead of starting the flow.
	 */
	public void buy(Goods goods) {
		if (billingDataSource == null)
			complain("Not support, sorry! code=10003");
		else if (!billingDataSource.isBillingSetupComplete()) {
			 complain("Not support, sorry! code="
			 + billingDataSource.getBillingReportCode());
		} else if (!billingDataSource.canPurchase(goods.getSku())) {
			complain("Not support, sorry! code=10002");
		} else {
			Log.i(TAG, "start purchase");
			billingDataSource.launchBillingFlow(activity, goods.getSku());
		}

	}

	/**
	 * Returns the price of the goods, or an empty string if billing is unavailable
	 * */
	public String getPrice(Goods good) {
		if (billingDataSource == null)
			return "";
		else
			return billingDataSource.getSkuPrice(good.getSku());
	}

	public void onResume() {
		if (billingDataSource != null)
			billingDataSource.resume();
	}

	public void onDestroy() {
		Log.d(TAG, "Destroying DoodleStore");

		if (billingDataSource != null) {
			billingDataSource.destroy();
		}

		// Once this is null, the store acts as if onCreate had never run.
		billingDataSource = null;
	}

	void complain(String message) {
		Log.e(TAG, "****Error: " + message);
		alert(message);
	}

	void alert(String message) {
		try {
			// Before onCreate, activity is null and the message only goes to the log.
			if (activity != null) {
				// the activity may no longer be usable, so failures are only logged
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
