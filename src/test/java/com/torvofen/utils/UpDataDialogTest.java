/*
 * Robolectric tests for UpDataDialog's update notice. Each test shows the dialog with fixed
 * arguments through show(), takes the shown dialog from ShadowDialog, and then checks one of three
 * things: its text, which buttons are visible in forced or optional mode, or what a click does.
 * Click effects are read from the "appUp" preferences, the activity's started intents and the
 * activity's finishing state.
 */
package com.torvofen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.torvofen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UpDataDialogTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own fresh
     * activity to host the dialog.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The description is passed with a literal backslash-n sequence, the version is "1.2" and the
     * time is epoch milliseconds; the helper returns whichever dialog was shown last.
     */
    private Dialog show(boolean forced) {
        new UpDataDialog(activity).showNoticeDialog("a\\nb", "5MB", forced, "1.2", 12,
                1700000000000L, "http://localhost/app.apk");
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The skip button writes into this preferences file, so reading it shows what a click stored.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("appUp", Activity.MODE_PRIVATE);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionSizeTimeAndMessageAndIgnoresBack() {
        // Fixing the default zone makes the formatted time string the same on every host; the
        // expected time text assumes UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Dialog dialog = show(false);
        assertEquals("版本：1.2  大小：5MB", text(dialog, R.id.app_size_text));
        assertEquals("时间：2023/11/14 22:13:20", text(dialog, R.id.app_time_text));
        // The escaped backslash-n from show() must come out as a real line break.
        assertEquals("a\nb", text(dialog, R.id.app_update_description_text));
        // After a back press the dialog must still be showing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void forcedOffersOnlyExitAndOptionalOffersSkipAndLater() {
        // Both modes are shown on the same activity, and each pass checks the dialog it just
        // showed.
        for (boolean forced : new boolean[] {true, false}) {
            Dialog dialog = show(forced);
            int optional = forced ? View.GONE : View.VISIBLE;
            assertEquals(optional, dialog.findViewById(R.id.dismess_btn).getVisibility());
            assertEquals(optional, dialog.findViewById(R.id.next_btn).getVisibility());
            assertEquals(forced ? View.VISIBLE : View.GONE, dialog.findViewById(R.id.exit_app).getVisibility());
        }
    }

    @Test
    public void skipClosesAndRemembersOnlyThisVersion() {
        Dialog dialog = show(false);
        dialog.findViewById(R.id.dismess_btn).performClick();
        assertFalse(dialog.isShowing());
        // The key is "unShow" followed by the version name, so skipping 1.2 leaves 1.3 unmarked.
        assertTrue(prefs().getBoolean("unShow1.2", false));
        assertFalse(prefs().getBoolean("unShow1.3", false));
    }

    @Test
    public void laterClosesAndStoresNothing() {
        Dialog dialog = show(false);
        dialog.findViewById(R.id.next_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void updateNowOpensTheApkUrlInANewTask() {
        show(false).findViewById(R.id.up_data_app).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost/app.apk", intent.getDataString());
        // The flag is checked as a bitmask because other flags may also be set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void exitFinishesTheActivity() {
        Dialog dialog = show(true);
        dialog.findViewById(R.id.exit_app).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tappingATextViewChangesNothing() {
        Dialog dialog = show(false);
        dialog.findViewById(R.id.app_size_text).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(prefs().getAll().isEmpty());
        // A null result means the tap launched no intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
