// Stand-in for the game's native (C++) side, which is not part of this project: a Robolectric
// shadow that implements IAP's native methods, keeps what the game was told and logs it.
package org.cocos2dx.cpp;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(IAP.class)
public class ShadowIAP {
    private static final String TAG = "cocos2d_x native";

    public static String[] prices;
    public static final List<Integer> itemsGiven = new ArrayList<>();
    public static int pendingCleared;
    public static boolean adRemoved;

    public static void reset() {
        prices = null;
        itemsGiven.clear();
        pendingCleared = 0;
        adRemoved = false;
    }

    @Implementation
    protected static void cppSetPendingtoFalse() {
        pendingCleared++;
        Log.i(TAG, "purchase no longer pending");
    }

    @Implementation
    protected static void cppProcessForIABItem(int itemIndexinproductIDs) {
        itemsGiven.add(itemIndexinproductIDs);
        Log.i(TAG, "item given: " + itemIndexinproductIDs);
    }

    @Implementation
    protected static void cppPriceSet(String productIDprice1, String productIDprice2, String productIDprice3, String productIDprice4, String productIDprice5, String productIDprice6, String productIDprice7) {
        prices = new String[]{productIDprice1, productIDprice2, productIDprice3, productIDprice4, productIDprice5, productIDprice6, productIDprice7};
        Log.i(TAG, "prices: " + Arrays.toString(prices));
    }

    @Implementation
    protected static void cppSetRemoveAd() {
        adRemoved = true;
        Log.i(TAG, "ads removed");
    }
}
