/*
 * Connects the Play Billing client for a cocos2d-x game and passes store prices, purchase outcomes
 * and ad-removal status to native C++ code through the static native methods.
 * initGoogleIABillingV3 must run first, because it sets the static mAct and mBillingClient that
 * purchaseIAB uses. Initialisation queries the seven product IDs, fills STRproductPrices and sends
 * them to cppPriceSet, then consumes every purchase-history record. purchaseIAB launches one
 * purchase, and results arrive in onPurchasesUpdated. That method maps the product ID to a KRW
 * price, verifies it on a server with a wait of up to 10 s, sends a log and consumes the purchase.
 * productIDs, productPrices and STRproductPrices are parallel arrays indexed 0 to MAXSKUCOUNT-1.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.iabutil.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance passes itself to setListener when it builds the client, so results from every
 * billing flow launched on the shared static client come back to onPurchasesUpdated here.
 */
public class IAP implements PurchasesUpdatedListener {

    /**
     * Builds the listener that handlePurchase passes to consumeAsync. The listener reads
     * SelectedPurchaseIndex when the consume callback fires, so it reports whatever index
     * purchaseIAB stored most recently.
     */
    public IAP ()
    {
        consumePurchasesListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Only a successful consume grants the item to the game. For any other code the
                // listener does nothing, and no native call is made.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    Log.d("cocos2d_x", "==========> INAPP - complete purchased! selected purchase index : " + SelectedPurchaseIndex);
                    cppProcessForIABItem(SelectedPurchaseIndex);
                }
            }
        };
    }

    //결제 클라이언트를 연결하고 가격을 받아온 뒤 이전 구매들을 소비해준다.
    public void initGoogleIABillingV3(Activity activity){
        // Exceptions thrown while building or connecting are swallowed, so a failure here leaves
        // mBillingClient unset or unconnected without telling the game.
        try{
            // Stored statically because the static purchaseIAB needs it for runOnUiThread and
            // launchBillingFlow.
            mAct = activity;
            mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
            // The connection is asynchronous. Price loading and consumeAll run only inside the
            // setup callback.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // If setup fails, every price stays "NONE" and consumeAll is not started from
                    // here.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        // Holds all seven IDs in productIDs order, one for each MAXSKUCOUNT slot.
                        List<String> skuList = new ArrayList<>();
                        skuList.add(productIDs[0]);
                        skuList.add(productIDs[1]);
                        skuList.add(productIDs[2]);
                        skuList.add(productIDs[3]);
                        skuList.add(productIDs[4]);
                        skuList.add(productIDs[5]);
                        skuList.add(productIDs[6]);

                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                if(skuDetailsList != null){
                                    // A null list skips price handling, but consumeAll below still
                                    // runs.
                                    Log.d("cocos2d_x", "==========> INAPP - completed!! getting sku size!!" + skuDetailsList.size());
                                    // An empty list means cppPriceSet is not called at all.
                                    if(skuDetailsList.size() > 0){
                                        for (SkuDetails skuDetail : skuDetailsList) {
                                            String sku = skuDetail.getSku();
                                            String price = skuDetail.getPrice();
                                            // Returned details can come in any order, so each SKU
                                            // is matched by ID to its slot. If "rf.dseal.jewel4"
                                            // comes back, index 2 of STRproductPrices gets the
                                            // store's formatted price string. A slot with no
                                            // returned SKU keeps "NONE".
                                            for(int index = 0; index < MAXSKUCOUNT; index++){
                                                if(productIDs[index].equals(sku))
                                                    STRproductPrices[index] = price;
                                            }
                                        }
                                        //시작할때 모든 가격들을 받아 게임에 전달해준다.
                                        cppPriceSet(STRproductPrices[0], STRproductPrices[1], STRproductPrices[2], STRproductPrices[3], STRproductPrices[4], STRproductPrices[5], STRproductPrices[6]);
                                    }
                                }
                                //일단은 모든 구매 아이템들을 소비해준다.
                                consumeAll();
                            }
                        });
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }catch (Exception e){
        }
    }

    //일단은 모든 구매 아이템들을 소비해준다.
    public void consumeAll()
    {
        // Any exception from the history query setup is swallowed. The callback runs later,
        // asynchronously.
        try {
            // Before initGoogleIABillingV3 has built a client, this does nothing.
            if(mBillingClient != null) {
                mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                        // A non-OK result and a null list both fall through with no action and no
                        // native call.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        } else if (list != null) {
                            // Each returned record is consumed. Every record is also checked for
                            // the ad-removal product.
                            for (PurchaseHistoryRecord recode : list) {
                                final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                        .setPurchaseToken(recode.getPurchaseToken())
                                        .setDeveloperPayload(recode.getDeveloperPayload())
                                        .build();

                                // Starts as an empty string, so a record whose JSON fails to parse
                                // simply fails the product check below instead of hitting a null.
                                String str = "";
                                try{
                                    JSONObject json = new JSONObject(recode.getOriginalJson());
                                    str = json.getString("productId");
                                }catch(JSONException e){
                                }
                                //과거에 광고 제거 구매를 했다면
                                if(str.equals("rf.dseal.noad")){
                                    Log.d("cocos2d_x", "==========> INAPP - \uad11\uace0\uc81c\uac70 \uc544\uc774\ud15c \uad6c\ub9e4 \uc774\ub825\uc774 \uc788\ub2e4");
                                    // The ad-removal flag is sent to the native side before the
                                    // consume call and does not depend on whether that consume
                                    // succeeds.
                                    cppSetRemoveAd();
                                }
                                // Results are only logged here. A failed consume is not retried
                                // and is not reported to the game.
                                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String s) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            Log.d("cocos2d_x", "==========> INAPP - deleted item token : " + s);
                                        }else{
                                            Log.d("cocos2d_x", "==========> INAPP - error code : " + billingResult.getResponseCode());
                                        }
                                    }
                                });
                            }
                        } else {
                        }
                    }
                });
            }
        }catch (Exception e){}
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Both an OK code and a non-null list are needed. Each purchase in the list is then
        // handled on its own.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Looked up by matching the purchase's productId against productIDs and taking the
            // same index in productPrices. For example, "rf.dseal.jewel5" at index 3 gives 30000.
            int productPriceKRW = 0;
            for (Purchase purchase : purchases) {
                // The purchase JSON is parsed again for each index. A parse failure leaves that
                // index unmatched and the loop goes on.
                for(int index = 0; index < MAXSKUCOUNT; index++)
                {
                    String productIDstr = "";
                    try {
                        JSONObject obj = new JSONObject(purchase.getOriginalJson());
                        productIDstr = obj.getString("productId");
                        if(productIDstr.equals(productIDs[index]))
                        {
                            productPriceKRW = productPrices[index];
                            break;
                        }
                    }catch (JSONException e) { }
                }
                // Passes the price found above to server verification and the billing log.
                handlePurchase(purchase, productPriceKRW);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A user cancel only clears the game's pending state, with no log line.
            cppSetPendingtoFalse();
        } else {
            // Every other non-OK code, or OK with a null list, also clears the pending state and
            // logs the code.
            cppSetPendingtoFalse();
            Log.d("cocos2d_x", "********** INAPP Unexpected InAppPurchasing Error Code" + billingResult.getResponseCode());
        }
    }

    /**
     * Set in the constructor. It must be non-null before handlePurchase runs.
     */
    ConsumeResponseListener consumePurchasesListener;
    /**
     * Verification blocks the calling thread for up to about 10 s before any consume happens.
     */
    private void handlePurchase(Purchase purchase, int productPriceKRW){
        // A failed or timed-out verification clears the pending state, and the purchase is left
        // unconsumed.
        if(!verifyPurchaseViaServer(purchase.getOriginalJson(), purchase.getSignature(), productPriceKRW)) {
            Log.i("cocos2d_x", "********** Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            cppSetPendingtoFalse();
            return;
        }else{
            // Second check that the verified purchase's productId is one of the seven known IDs. A
            // JSON error here aborts with the pending state cleared.
            boolean go = false;
            for(int index = 0; index < MAXSKUCOUNT; index++)
            {
                try{
                    JSONObject obj = new JSONObject(purchase.getOriginalJson());
                    if(obj.getString("productId").equals(productIDs[index])){
                        go = true;
                        break;
                    }
                } catch(JSONException e){
                    Log.d("cocos2d_x", "********** INAPP onPurchasesUpdated error : " + e);
                    cppSetPendingtoFalse();
                    return;
                }
            }
            if(go == false){
                cppSetPendingtoFalse();
                return ;
            }
        }
        //로거 보내기
        sendBillingLog(purchase.getOriginalJson(), productPriceKRW);
        //엡에서 구매한 건 만큼 아이템을 소비 해준다.
        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .setDeveloperPayload(purchase.getDeveloperPayload())
                .build();
        // Consumption happens only after verification and the product check both pass. When it
        // succeeds, consumePurchasesListener calls cppProcessForIABItem.
        mBillingClient.consumeAsync(consumeParams, consumePurchasesListener);
    }

    //gameID 넣어줍니다.
    static String gameboostGameID_str = "YOUR_GAME_ID";
    //상품 개수
    static final int MAXSKUCOUNT = 7;
    //구글 플레이스트어 구글 어카운트의 관에서 정의된 productID 들
    public static final String[] productIDs = new String[]{"rf.dseal.jewel1", "rf.dseal.jewel3", "rf.dseal.jewel4", "rf.dseal.jewel5", "rf.dseal.jewel6", "rf.dseal.jewel7", "rf.dseal.noad"};
    /**
     * KRW integers in the same order as productIDs. They are sent as productkrw in the billing
     * log.
     */
    static final int[] productPrices = new int[]{1000, 5000, 10000, 30000, 50000, 90000, 3000};
    /**
     * Static and shared. Each slot holds "NONE" until a details response fills it with a
     * store-formatted price.
     */
    static String [] STRproductPrices = new String[]{"NONE", "NONE", "NONE", "NONE", "NONE", "NONE", "NONE"};
    /**
     * The request JSON is Base64-encoded and appended after "q=", so the whole payload travels in
     * the query string.
     */
    public final String IXRATIX_RECEIPT_VERIFY_URL = "http://billing.example/receipt/billing_android.php?q=";

    private static native void cppSetPendingtoFalse();
    /**
     * The argument is the 0-based index into productIDs that SelectedPurchaseIndex holds.
     */
    private static native void cppProcessForIABItem(int itemIndexinproductIDs);
    private static native void cppPriceSet(String productIDprice1, String productIDprice2, String productIDprice3, String productIDprice4, String productIDprice5, String productIDprice6, String productIDprice7);
    private static native void cppSetRemoveAd();

    /**
     * Set only by initGoogleIABillingV3. It is null until then.
     */
    private static Activity mAct;
    /**
     * A 0-based index written by purchaseIAB and read by the consume listener when a purchase
     * completes.
     */
    public static int SelectedPurchaseIndex;
    /**
     * Static and public, so every instance and the static purchase path share the single client
     * that was built last.
     */
    public static BillingClient mBillingClient;

    //구매를 시작할때는 여기서 시작
    public static void purchaseIAB(int purchaseIndex){
        // The game passes a 1-based index. For example, 1 becomes 0 ("rf.dseal.jewel1") and 7
        // becomes 6 ("rf.dseal.noad").
        final int productIndex = SelectedPurchaseIndex = purchaseIndex - 1;
        // Posts the work to the UI thread of mAct, so mAct must already be set when this is
        // called.
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a client, the game's pending state is cleared right away.
                if(mBillingClient == null)
                {
                    cppSetPendingtoFalse();
                    return;
                }
                // startConnection is called again for every purchase. If setup returns a non-OK
                // code, nothing further happens and no native call is made.
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            List<String> productIDsList = new ArrayList<>();
                            // Queries only the one chosen product, so at most one detail is
                            // expected back.
                            productIDsList.add(productIDs[productIndex]);
                            SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(productIDsList).setType(BillingClient.SkuType.INAPP).build();
                            mBillingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                    try
                                    {
                                        if(list == null)
                                        {
                                            cppSetPendingtoFalse();
                                            Log.d("cocos2d_x", "********** INAPP \ubc1b\uc544\uc628 \uc2a4\ucfe0 \ub9ac\uc2a4\ud2b8\uac00 \uc5c6\uc73c\ubbc0\ub85c \uad6c\ub9e4 \uc2e4\ud328");
                                        }
                                        else
                                        {
                                            if(list.size() > 0)
                                            {
                                                // Uses the first detail, which is the requested
                                                // product.
                                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
                                                BillingResult billingFlowResult = mBillingClient.launchBillingFlow(mAct, billingFlowParams);
                                                Log.d("cocos2d_x", "********** INAPP billingResponseCode : " + billingFlowResult.getResponseCode());
                                                // OK means the flow was shown. The outcome arrives
                                                // later through onPurchasesUpdated.
                                                if(billingFlowResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                                {
                                                }
                                                else if(billingFlowResult.getResponseCode() ==  BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                                                {
                                                    // For an already-owned item, owned purchases are
                                                    // queried only so they can be logged. The pending
                                                    // state is cleared without consuming anything. Other
                                                    // non-OK codes fall through with no native call.
                                                    Purchase.PurchasesResult purchasedResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                                                    cppSetPendingtoFalse();
                                                    Log.d("cocos2d_x", "********** INAPP consume purchasedResult : " + purchasedResult);
                                                }
                                            }
                                            else
                                            {
                                                cppSetPendingtoFalse();
                                                Log.d("cocos2d_x", "********** INAPP \ubc1b\uc544\uc628 \uc2a4\ucfe0 \ub9ac\uc2a4\ud2b8\uac00 \uc5c6\uc73c\ubbc0\ub85c \uad6c\ub9e4 \uc2e4\ud328");
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        // Any exception while launching the flow clears the
                                        // pending state so the game is not left waiting.
                                        cppSetPendingtoFalse();
                                        Log.d("cocos2d_x", "********** INAPP \uc5d0\ub7ec \uad6c\ub9e4 \uc2e4\ud398");
                                    }
                                }
                            });
                        }
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            }
        });
    }

    /**
     * Written by the worker thread and read by verifyPurchaseViaServer after its wait ends.
     */
    public boolean g_isIABVerified = false;
    /**
     * The monitor the caller waits on. A new object is made for each verification.
     */
    public Object g_forLoopExit = null;

    /**
     * Returns true only if the worker thread has received a result of "ok" by the time the wait
     * ends. A timeout, an HTTP error or a parse failure returns false.
     */
    public boolean verifyPurchaseViaServer(String signedData, String signature, int productPriceKRW) {

        // The purchase JSON is Base64-encoded here and embedded as purchasedata. The whole request
        // is then Base64-encoded again for the URL.
        String finB64purchaseData = Base64.encode(signedData.getBytes());
        final String finSignature = signature;
        //첫 시작은 false 로 시작한다.
        g_isIABVerified = false;
        // The worker captures this object as lock, so it notifies the same monitor even after the
        // field is set to null below.
        g_forLoopExit = new Object();
        final Object lock = g_forLoopExit;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // Request type 300, for example {"request":300, "gid":"...",
                    // "purchasedata":"<b64>", "token":"<signature>"}.
                    String param = "{\"request\":"+ 300 + ", \"gid\":\""+gameboostGameID_str+"\", \"purchasedata\":\""+finB64purchaseData+"\", \"token\":\""+finSignature+"\"}";
                    Log.d("cocos2d_x", " param :" + param);
                    URL url = new URL(IXRATIX_RECEIPT_VERIFY_URL + Base64.encode(param.getBytes()));
                    connection = (HttpURLConnection)url.openConnection();
                    // These 30 s timeouts are longer than the 10 s wait below. A slow server
                    // therefore makes this method return false while the thread keeps running.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setDefaultUseCaches(false);

                    // getResponseCode sends the request. No body is written, because all the data
                    // is in the URL.
                    int responseCode = connection.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        // Only the first line is read. It is expected to be Base64 that decodes to
                        // JSON with a "result" key.
                        line=br.readLine();
                        br.close();
                        connection.disconnect();

                        String s = new String(Base64.decode(line));
                        JSONObject jObject = new JSONObject(s);
                        String result = jObject.get("result").toString();
                        // Only the exact string "ok" marks the purchase verified.
                        if("ok".equals(result))
                        {
                            g_isIABVerified = true;
                        }
                    }else {
                        g_isIABVerified = false;
                    }
                    } catch (JSONException e) {
                        // A missing "result" key or malformed JSON leaves the result false.
                        g_isIABVerified = false;
                    } catch (Exception e) {
                    } finally {
                        // Runs on every path. disconnect is called again here even after the
                        // success path has already called it.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                // the field may already be cleared after a timeout, so notify the captured lock
                synchronized(lock) {
                    // Wakes the waiting caller before its 10 s timeout runs out.
                    lock.notify();
                }
            }
        }).start();

        // wait releases the monitor while it waits. It returns when notified or after 10000 ms,
        // whichever comes first.
        synchronized(g_forLoopExit) {
            try {
                final int waitMiliSec = 10000;
                g_forLoopExit.wait(waitMiliSec); // waiting for 10 sec
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        g_forLoopExit = null; // release the object
        // Holds whatever the worker had written by the end of the wait. It is false by default,
        // from the reset at the start of the call.
        return g_isIABVerified;
    }

    /**
     * Sends the log and returns at once. The network call runs on its own thread, and its result
     * is never reported to the caller.
     */
    public void sendBillingLog(String signedData, int productPriceKRW) {
        String finB64purchaseData = Base64.encode(signedData.getBytes());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // Request type 310 with the KRW price as a bare number, for example
                    // "productkrw":10000 for jewel4.
                    String param = "{\"request\":"+ 310 + ", \"gid\":\""+gameboostGameID_str+"\", \"purchasedata\":\""+finB64purchaseData+"\", \"productkrw\":"+productPriceKRW+"}";
                    Log.d("cocos2d_x", " param :" + param);
                    URL url = new URL(IXRATIX_RECEIPT_VERIFY_URL + Base64.encode(param.getBytes()));
                    connection = (HttpURLConnection)url.openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setDefaultUseCaches(false);

                    int responseCode = connection.getResponseCode();
                    // The response line is read and thrown away. Non-OK codes and exceptions are
                    // ignored.
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader br=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        br.readLine();
                        br.close();
                        connection.disconnect();
                    }
                } catch (Exception e) {
                } finally {
                    // Runs on every path, so the connection is closed even if reading fails.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

            }
        }).start();
    }
}
