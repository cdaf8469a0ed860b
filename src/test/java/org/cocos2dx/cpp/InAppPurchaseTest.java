/*
 * Runs IAP's billing code against BillingClient's in-memory store and a loopback ReceiptServer,
 * with ShadowIAP recording the native calls. Each test starts WeakWarrior2, since its onCreate
 * initialises billing. Plain HTTP goes through the JVM proxy properties, so the game's receipt
 * requests reach the local server.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ixratix.dstorm.WeakWarrior2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import receipt.ReceiptServer;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private ReceiptServer server;

    @Before
    public void setUp() throws Exception {
        BillingClient.clearStore();
        ShadowIAP.reset();
        // Static and kept between tests, so it is reset here. Unsold products must read NONE in
        // setUpHandsAllPricesInProductOrder.
        Arrays.fill(IAP.STRproductPrices, "NONE");
        server = new ReceiptServer();
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void tearDown() {
        // The proxy properties apply to the whole JVM, so they are cleared to keep them out of
        // later tests.
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void startGame() {
        Robolectric.buildActivity(WeakWarrior2.class).setup();
    }

    private static void buy(int product) {
        IAP.purchaseIAB(product);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Purchase purchase(String sku) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}", "signature-" + sku);
    }

    private static void sell(String sku, String price) throws Exception {
        BillingClient.catalogue.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"price\":\"" + price + "\"}"));
    }

    /** Buys product n with a payment queued in the store; the receipt server refuses it. */
    private static Purchase payFor(int product) throws Exception {
        // Products count from 1: payFor(3) uses productIDs[2] and productPrices[2].
        String sku = IAP.productIDs[product - 1];
        sell(sku, IAP.productPrices[product - 1] + " KRW");
        Purchase payment = purchase(sku);
        // The next launchBillingFlow completes this payment in a post to the main looper, which
        // buy() then idles.
        BillingClient.queuedPayment = payment;
        startGame();
        buy(product);
        return payment;
    }

    private JSONObject lastRequest(int count) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, because requests reach the server
        // off the test thread.
        for (int i = 0; i < 100 && server.requests.size() < count; i++)
            Thread.sleep(50);
        assertEquals(count, server.requests.size());
        return new JSONObject(server.requests.get(count - 1));
    }

    private static String decoded(JSONObject request) throws Exception {
        return new String(java.util.Base64.getDecoder().decode(request.getString("purchasedata")));
    }

    @Test
    public void setUpHandsAllPricesInProductOrder() throws Exception {
        startGame();
        assertNull(ShadowIAP.prices);

        sell("rf.dseal.noad", "3,000 KRW");
        sell("rf.dseal.jewel3", "5,000 KRW");
        startGame();
        // Prices arrive in product order, not catalogue order. noad, sold first, lands seventh,
        // jewel3 lands second, and unsold slots stay NONE.
        assertArrayEquals(new String[]{"NONE", "5,000 KRW", "NONE", "NONE", "NONE", "NONE", "3,000 KRW"}, ShadowIAP.prices);
        assertFalse(ShadowIAP.adRemoved);
    }

    @Test
    public void restoreRemovesAdsAndConsumesEveryPastPurchase() throws Exception {
        for (String sku : new String[]{"rf.dseal.jewel1", "rf.dseal.noad"}) {
            // Each past purchase is also owned, so restore can consume it. An empty owned list
            // afterwards shows that all of them were consumed.
            BillingClient.history.add(purchase(sku));
            BillingClient.owned.add(purchase(sku));
        }
        startGame();

        assertTrue(ShadowIAP.adRemoved);
        assertTrue(IAP.mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }

    @Test
    public void cancelMissingProductOrOwnedItemClearsPending() throws Exception {
        sell("rf.dseal.jewel1", "1,000 KRW");
        sell("rf.dseal.jewel3", "5,000 KRW");
        BillingClient.owned.add(purchase("rf.dseal.jewel3"));
        startGame();

        // No payment is queued, so a sold product ends as USER_CANCELED. Each of the three
        // refusals must clear pending once, so the count goes 1, 2, 3.
        buy(1);
        assertEquals(1, ShadowIAP.pendingCleared);
        buy(3);
        assertEquals(2, ShadowIAP.pendingCleared);
        // Product 2 is jewel3, which is owned here, so BillingClient answers ITEM_ALREADY_OWNED
        // before any payment.
        buy(2);
        assertEquals(3, ShadowIAP.pendingCleared);
        assertTrue(server.requests.isEmpty());
        assertTrue(ShadowIAP.itemsGiven.isEmpty());
    }

    @Test
    public void refusedReceiptClearsPendingAndGivesNothing() throws Exception {
        Purchase payment = payFor(3);

        JSONObject check = lastRequest(1);
        // A receipt check is request 300, with the purchase JSON in Base64 in purchasedata and the
        // signature in token.
        assertEquals(300, check.getInt("request"));
        assertEquals(payment.getOriginalJson(), decoded(check));
        assertEquals(payment.getSignature(), check.getString("token"));
        assertEquals(1, ShadowIAP.pendingCleared);
        assertEquals(List.of(payment), IAP.mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList());
        assertTrue(ShadowIAP.itemsGiven.isEmpty());
    }

    @Test
    public void checkedPurchaseIsLoggedAndDelivered() throws Exception {
        Purchase payment = payFor(5);
        // The server refuses every check, so logging and consuming are called directly on a fresh
        // IAP.
        IAP iap = new IAP();

        iap.sendBillingLog(payment.getOriginalJson(), IAP.productPrices[4]);
        JSONObject log = lastRequest(2);
        assertEquals(310, log.getInt("request"));
        assertEquals(payment.getOriginalJson(), decoded(log));
        // For product 5, productkrw must be 50000, built from productPrices[4].
        assertEquals(50000, log.getInt("productkrw"));

        ConsumeParams consume = ConsumeParams.newBuilder().setPurchaseToken(payment.getPurchaseToken()).build();
        // The second consume finds nothing owned and gets ITEM_NOT_OWNED, so exactly one item,
        // index 4, is given.
        IAP.mBillingClient.consumeAsync(consume, iap.consumePurchasesListener);
        IAP.mBillingClient.consumeAsync(consume, iap.consumePurchasesListener);
        assertEquals(List.of(4), ShadowIAP.itemsGiven);
    }
}
