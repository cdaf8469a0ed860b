/*
 * Asks for the personal-information terms only from the terms-of-use callback, so the two dialogs
 * come in that order, while billing setup and the service check run right after the first dialog
 * opens, without waiting for an answer.
 */
package com.ixratix.dstorm;

import android.content.Intent;
import android.os.Bundle;

import com.ixratix.dstorm.localpush.TimerService;

import org.cocos2dx.cpp.IAP;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's launcher activity: asks for both terms, sets up billing and keeps the local-push
 * service running.
 */
public class WeakWarrior2 extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AgreedUseInfo.openAgreedDialog(this, new AgreedUseInfo.AgreedCallback() {
            @Override
            public void callbackAgreed(boolean agree) {
                // Refusing the first terms finishes the activity; the second dialog gets a null
                // callback.
                if (agree)
                    AgreedPersonInfo.openAgreedDialog(WeakWarrior2.this, null);
                else
                    finish();
            }
        });

        new IAP().initGoogleIABillingV3(this);

        if (!TimerService.isServiceRun(this))
            startService(new Intent(this, TimerService.class));
    }
}
