/*
 * Checks the notification prompt that LoginActivity shows at start in three states: notifications
 * disabled for the app, the app's channel at IMPORTANCE_NONE, and everything enabled. The dialog
 * is a CommomDialog. Its confirm button opens the app details settings page, and its cancel button
 * just closes it.
 */
package com.jalnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.jalnoza.YFCater.R;
import com.jalnoza.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The first start without notifications asks once to turn them on. */
public class NotificationDialogTest extends AppTestBase {

    /**
     * Robolectric's NotificationManager for the test application, whose shadow lets a test switch
     * notifications off.
     */
    private final NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Test
    public void notificationsOffAsksOnceAndConfirmOpensSettings() {
        shadowOf(manager).setNotificationsEnabled(false);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("还没有开启通知权限,点击确定开启", ((TextView) dialog.findViewById(R.id.content)).getText().toString());

        dialog.findViewById(R.id.submit).performClick();
        assertFalse(dialog.isShowing());
        // Confirm leads to the app details page for this package, where notifications can be
        // turned on.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.jalnoza.YFCater", settings.getDataString());

        // Once the prompt has been shown, a second launch in the same test shows no dialog.
        ShadowDialog.reset();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void channelAtImportanceNoneAsksAndCancelCloses() {
        // Creates channel 666, the id YFCaterApp uses, at IMPORTANCE_NONE.
        manager.createNotificationChannel(new NotificationChannel("666", "YFCater", NotificationManager.IMPORTANCE_NONE));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel starts no Activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notificationsOnNoDialog() {
        // With the default enabled state, no dialog appears.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
