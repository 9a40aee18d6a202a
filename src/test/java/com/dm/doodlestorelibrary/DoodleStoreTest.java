/*
 * Robolectric tests that drive DoodleStore against the shadowed billing client, steering it
 * through the shadow's static catalogue, owned list, setup code and next paid purchase. Every
 * callback, both the store-level success and failure listener here and each TestGoods delivery,
 * appends to events, so assertions check what happened and in what order. Purchases are signed
 * with a generated RSA key pair whose base64-encoded public half is given to the store. Signing
 * with another key yields a purchase the store rejects.
 */
package com.dm.doodlestorelibrary;

import static org.junit.Assert.assertEquals;
import static playstore.ShadowBillingClientBuilder.*;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoodleStoreTest implements DoodleStore.PurchaseFinishedListener {
	private final List<Object> events = new ArrayList<Object>();
	private final Goods coins = new TestGoods("coins");
	private final Goods board = new TestGoods("board");
	private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
	private final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
	private final KeyPair keys = generator.generateKeyPair();
	/**
	 * Flag 0 is Base64.DEFAULT, the same flag BillingDataSource uses to decode the key.
	 */
	private final DoodleStore store =
			new DoodleStore(Base64.encodeToString(keys.getPublic().getEncoded(), 0), coins, board);

	class TestGoods extends Goods {
		TestGoods(String sku) {
			super(sku);
		}

		@Override
		public void onPurchaseSuccess(Purchase purchase) {
			// Records "sku token", for example "coins t3".
			events.add(sku + " " + purchase.getPurchaseToken());
		}
	}

	/**
	 * Declared only so the field initializers may throw the checked exception from
	 * KeyPairGenerator.getInstance.
	 */
	public DoodleStoreTest() throws Exception {
	}

	@Before
	public void openStore() {
		// The shadow's fields are static and outlive each test, so they are reset here. Re-putting
		// board undoes its removal in the first test.
		catalogue.put("coins", "$0.99");
		catalogue.put("board", "$4.99");
		owned.clear();
		setupResponseCode = 0;
		// The store's listeners are static too, so a start-consume listener left by another test
		// is cleared.
		DoodleStore.setInAppBillingStartConsumeListener(null);
		DoodleStore.setPurchaseFinishedListener(this);
	}

	@Override
	public void onPurchaseSuccess() {
		events.add("paid");
	}

	@Override
	public void onPurchaseFail(String s) {
		events.add(s);
	}

	@After
	public void closeStore() {
		store.onDestroy();
	}

	private Purchase purchase(String sku, String token, KeyPair signer) throws Exception {
		// Carries only productId and purchaseToken. The signature covers these exact bytes, so
		// getOriginalJson verifies against it.
		String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer.getPrivate());
		signature.update(json.getBytes("UTF-8"));
		return new Purchase(json, Base64.encodeToString(signature.sign(), 0));
	}

	@Test
	public void statusAndPriceFollowSetupAndCatalogue() {
		// No setup has run before onCreate, so the code and the empty price differ from those seen
		// after setup.
		assertEquals(10003, store.getBllingReportCode(coins));
		assertEquals("", store.getPrice(coins));
		// A non-OK setup code of 3 comes back as is, and buying shows a toast naming it.
		setupResponseCode = 3;
		store.onCreate(activity);
		assertEquals(3, store.getBllingReportCode(coins));
		store.buy(coins);
		assertEquals("Not support, sorry! code=3", ShadowToast.getTextOfLatestToast());
		store.onDestroy();
		setupResponseCode = 0;
		// With board gone, the details query returns only coins. Board then reports another code
		// and no price even though setup succeeded.
		catalogue.remove("board");
		store.onCreate(activity);
		assertEquals(0, store.getBllingReportCode(coins));
		assertEquals("$0.99", store.getPrice(coins));
		assertEquals(10002, store.getBllingReportCode(board));
		assertEquals("", store.getPrice(board));
	}

	@Test
	public void onlyPaidAndSignedPurchasesAreConsumedAndDeliveredAlsoOnResume() throws Exception {
		store.onCreate(activity);
		store.buy(coins);
		// Signed with a fresh key pair, so payment is reported but the signature check fails and
		// t1 stays in owned.
		paidPurchase = purchase("coins", "t1", generator.generateKeyPair());
		store.buy(coins);
		paidPurchase = purchase("board", "t2", keys);
		store.buy(board);
		owned.add(purchase("coins", "t3", keys));
		store.onResume();
		// Trace: the first buy has no paidPurchase, so the shadow cancels. t1 is paid but
		// rejected, and t2 is paid then delivered. On resume owned holds t1 and t3, and only t3
		// passes.
		assertEquals("[User canceled, paid, paid, board t2, coins t3]", events.toString());
		// Only the rejected t1 remains.
		assertEquals(1, owned.size());
	}

	@Test
	public void startConsumeListenerLetsTheGameConsume() throws Exception {
		// With this listener set, the test expects the store to hand the purchase over instead of
		// delivering it.
		DoodleStore.setInAppBillingStartConsumeListener(new DoodleStore.InAppBillingStartConsumeListener() {
			@Override
			public void onInAppBillingStartConsume(Purchase purchase) {
				events.add(purchase);
			}
		});
		store.onCreate(activity);
		paidPurchase = purchase("coins", "t1", keys);
		store.buy(coins);
		// events.get(1) is the Purchase that follows "paid". Consuming it produces the third
		// event, "coins t1".
		store.consumePurchase((Purchase) events.get(1));
		assertEquals(3, events.size());
		assertEquals("coins t1", events.get(2));
	}
}
