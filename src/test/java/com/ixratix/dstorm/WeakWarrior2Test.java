/*
 * Launches the game through the package's launcher intent and drives the two terms dialogs.
 * Accepting both records both agreements, tells the native side the terms were accepted and starts
 * TimerService. Cancelling the first dialog finishes the activity without recording agreement.
 */
package com.ixratix.dstorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.ixratix.dstorm.localpush.TimerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WeakWarrior2Test {

    @Before
    public void emptyStore() {
        // BillingClient's store and the shadow's flag are static and outlive a test, so both are
        // reset first.
        BillingClient.clearStore();
        ShadowAgreedPersonInfo.termsAccepted = false;
    }

    private WeakWarrior2 launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixratix.dstorm");
        // Fails if the manifest's launcher entry names any other activity.
        assertEquals(WeakWarrior2.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(WeakWarrior2.class, launcher).setup().get();
    }

    @Test
    public void agreeingToBothTermsStartsTheGame() {
        WeakWarrior2 game = launch();
        AlertDialog useDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.agree_title), shadowOf(useDialog).getTitle());
        useDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Button listeners run through the main looper, so it is idled before the next dialog is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog personDialog = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog proves that the first answer opened the second one.
        assertNotSame(useDialog, personDialog);
        assertEquals(game.getString(R.string.agreeperon_title), shadowOf(personDialog).getTitle());
        personDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AgreedUseInfo.checkAgreed(game));
        assertTrue(AgreedPersonInfo.checkAgreed(game));
        // Set by ShadowAgreedPersonInfo in place of the native call.
        assertTrue(ShadowAgreedPersonInfo.termsAccepted);
        assertEquals(TimerService.class.getName(), shadowOf(game).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusingTheTermsOfUseFinishesTheGame() {
        WeakWarrior2 game = launch();
        // Cancelling has to count as refusal, since the activity is expected to finish.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(game.isFinishing());
        assertFalse(AgreedUseInfo.checkAgreed(game));
    }
}
