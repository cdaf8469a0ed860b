// Stand-in for the game's native (C++) side, which is not part of this project: a Robolectric
// shadow that implements AgreedPersonInfo's native method, keeps what the game was told and logs it.
package com.ixratix.dstorm;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AgreedPersonInfo.class)
public class ShadowAgreedPersonInfo {
    public static boolean termsAccepted;

    @Implementation
    protected static int cppAccessTermsCompleteOk(boolean tr) {
        termsAccepted = tr;
        Log.i("cocos2d_x native", "terms accepted: " + tr);
        return 0;
    }
}
