/*
 * Checks both terms dialogs on a bare Robolectric activity. Pressing back on a shown dialog
 * reports false and records no agreement. Marker files that already exist make openAgreedDialog
 * return false, report true and show nothing.
 */
package com.ixratix.dstorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgreedInfoTest {
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Boolean> answers = new ArrayList<>();

    @Test
    public void backRefusesAndWritesNothing() {
        assertTrue(AgreedUseInfo.openAgreedDialog(act, answers::add));
        pressBack(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(AgreedPersonInfo.openAgreedDialog(act, answers::add));
        pressBack(ShadowAlertDialog.getLatestAlertDialog());

        // One false per dialog, in call order: back counts as refusal, and each callback fires
        // once.
        assertEquals(List.of(false, false), answers);
        assertFalse(AgreedUseInfo.checkAgreed(act));
        assertFalse(AgreedPersonInfo.checkAgreed(act));
    }

    @Test
    public void anExistingMarkerSkipsTheDialog() throws Exception {
        // The markers are empty files, so their presence alone must count as agreement.
        act.openFileOutput("agreed_use.dat", 0).close();
        act.openFileOutput("agreed_person.dat", 0).close();

        assertFalse(AgreedUseInfo.openAgreedDialog(act, answers::add));
        assertFalse(AgreedPersonInfo.openAgreedDialog(act, answers::add));
        assertEquals(List.of(true, true), answers);
        // Null means no alert dialog was shown during this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void pressBack(AlertDialog dialog) {
        // True means the dialog handled back itself, and it must then also be closed.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(dialog.isShowing());
    }
}
