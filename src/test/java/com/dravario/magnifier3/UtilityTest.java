/*
 * Checks Utility.displaySimpleDialog on a created MainActivity. The dialog must show the given
 * title in the appcompat title view and the message in the platform message view. The positive
 * button must read OK, and clicking it must dismiss the dialog once the main looper has run its
 * pending work.
 */
package com.dravario.magnifier3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void simpleDialogShowsTitleAndMessageAndOkDismissesIt() {
        // Only create is run, without the launcher intent or permissions; the dialog needs no more
        // of the lifecycle.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        Utility.displaySimpleDialog(activity, "Saved", "The picture is in Pictures.");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saved", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("The picture is in Pictures.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        // Dismissal runs as pending main-looper work, so idling is needed before checking
        // isShowing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
