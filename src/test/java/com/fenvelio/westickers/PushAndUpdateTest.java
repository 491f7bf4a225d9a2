/*
 * Tests push handling in PushNotificationService, dotted version comparison in Version, and the
 * update check and update dialog of StickerPackListActivity. The push tests build a RemoteMessage
 * from a raw Bundle and read what the shadow NotificationManager received. isUpdateAvailable is
 * private, so it is reached by reflection on an activity that is built but not set up. The dialog
 * test resets the static Constants.showUpdateDialog flag before the call and expects the dialog to
 * clear it.
 */
package com.fenvelio.westickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.fenvelio.model.Update;
import com.fenvelio.utils.Constants;
import com.fenvelio.utils.NotificationUtils;
import com.fenvelio.utils.Version;
import com.fenvelio.westickers.service.PushNotificationService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class PushAndUpdateTest {

    /**
     * The shadow of this manager records every notification that is posted, which lets the tests
     * look one up by its id.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheStore() {
        Bundle data = new Bundle();
        // Keys in the form RemoteMessage reads its notification part from, so this message carries
        // a notification body.
        data.putString("gcm.n.body", "New pack: Cats");
        data.putString("gcm.notification.e", "1");
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class).create().get();

        service.onMessageReceived(new RemoteMessage(data));

        // The service posts under id 1000.
        Notification notification = shadowOf(notifications()).getNotification(1000);
        assertEquals(NotificationUtils.ANDROID_CHANNEL_ID, notification.getChannelId());
        assertEquals("WeStickers", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New pack: Cats", notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent, unwrapped from its PendingIntent, opens the store list.
        assertEquals(StickerPackListActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dataOnlyMessageIsDropped() {
        Bundle data = new Bundle();
        // With no notification keys, the message has no notification part, and nothing is posted.
        data.putString("pack", "cats");
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class).create().get();

        service.onMessageReceived(new RemoteMessage(data));

        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void versionsCompareByEachNumber() {
        // Parts compare as numbers one by one: 31 < 32; 0.0.32 < 0.1 because the second parts are
        // 0 and 1; 100 > 99, which a text comparison would get wrong; and 1.0 equals 1, so missing
        // parts count as zero.
        assertTrue(new Version("0.0.31").compareTo(new Version("0.0.32")) < 0);
        assertTrue(new Version("0.0.32").compareTo(new Version("0.1")) < 0);
        assertTrue(new Version("0.0.100").compareTo(new Version("0.0.99")) > 0);
        assertEquals(0, new Version("1.0").compareTo(new Version("1")));
    }

    @Test
    public void updateIsOfferedByCodeFirstThenByName() throws Exception {
        StickerPackListActivity activity = Robolectric.buildActivity(StickerPackListActivity.class).get();
        // The method is private, hence the reflective lookup.
        Method isUpdateAvailable = StickerPackListActivity.class.getDeclaredMethod("isUpdateAvailable", Update.class, Update.class);
        isUpdateAvailable.setAccessible(true);
        // The installed app is version name 0.0.31 with version code 31.
        Update installed = new Update("0.0.31", 31);
        URL store = new URL("https://play.google.com/store/apps/details?id=com.fenvelio.westickers");

        // A store code of 30 is below 31, so the higher name 0.0.40 is ignored: when a code is
        // given it decides.
        assertFalse((Boolean) isUpdateAvailable.invoke(activity, installed, new Update("0.0.40", "30", store)));
        assertTrue((Boolean) isUpdateAvailable.invoke(activity, installed, new Update("0.0.31", "32", store)));
        assertTrue((Boolean) isUpdateAvailable.invoke(activity, installed, new Update("0.0.32", "", store)));
        assertFalse((Boolean) isUpdateAvailable.invoke(activity, installed, new Update("0.0.31", "", store)));
        assertFalse((Boolean) isUpdateAvailable.invoke(activity, installed, new Update("0.0.0.0", "", store)));
    }

    @Test
    public void updateDialogShowsTheMessageAndBothButtons() {
        StickerPackListActivity activity = Robolectric.buildActivity(StickerPackListActivity.class).get();
        // The dialog is shown only while this static flag is true, and the call clears it, so it
        // is not offered again.
        Constants.showUpdateDialog = true;

        StickerPackListActivity.updateAppDialog(activity, "New Version Available.");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(Constants.showUpdateDialog);
        assertEquals("New Version Available.", ((TextView) dialog.findViewById(R.id.txtDialogMessage)).getText().toString());
        assertTrue(dialog.findViewById(R.id.btnUpdateNow).isShown());
        // Continue dismisses the dialog without doing anything else.
        dialog.findViewById(R.id.btnContinue).performClick();
        assertFalse(dialog.isShowing());
    }
}
