/*
 * Robolectric tests drive the app through AppHarness and read results back from the system
 * NotificationManager, started activities, toasts, dialogs and preferences. Each test gets a fresh
 * harness in setUp, and tearDown resets the harness's shared state so one test's rules, pause
 * state or listener cannot leak into the next. The tests cover four flows: the listener's
 * foreground notification and first-start welcome, pausing and resuming through Tasker actions and
 * MainActivity's switch, broadcasts updating the open screen, and the daily limit leading to a
 * purchase offer that leaves the app unpaid.
 */
package syvovex.autoresponderforfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import billing.BillingManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private AppHarness app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = new AppHarness();
        notifications = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    /**
     * Runs the main-looper tasks that fall due within the next 300 ms, so the welcome launch is
     * visible to getNextStartedActivity before it is read.
     */
    private void afterWelcomeDelay() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void listenerShowsItsNotificationAndWelcomeOnTheFirstStartOnly() {
        NotificationReceiver listener = app.bindListener();
        // Id 1337 is the listener's notification throughout these tests, both for the waiting text
        // here and for the pause tests below.
        Notification waiting = shadowOf(notifications).getNotification(1337);
        assertEquals(app.context.getString(R.string.waiting_for_new_messages), waiting.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shadowOf(listener).getLastForegroundNotification());
        afterWelcomeDelay();
        Intent welcome = shadowOf(app.context).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), welcome.getComponent().getClassName());

        ActivityController<Welcome> screen = Robolectric.buildActivity(Welcome.class, welcome).setup();
        screen.get().findViewById(R.id.get_started).performClick();
        screen.pause().stop().destroy();
        // The default is true, so a false result proves the Get started click actually stored the
        // key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app.context).getBoolean("isFirstStart", true));
        // A second connect after the welcome was dismissed must not start another welcome, because
        // isFirstStart is now false.
        listener.onListenerConnected();
        afterWelcomeDelay();
        assertNull(shadowOf(app.context).getNextStartedActivity());
    }

    @Test
    public void pausedListenerShowsNoNotificationAndEnableDisableShowAndRemoveIt() {
        // Pausing before the bind makes the listener start paused, so no notification id 1337 is
        // posted until ENABLE_ACTION arrives.
        app.fire("pause");
        app.bindListener();
        assertNull(shadowOf(notifications).getNotification(1337));
        String packageName = app.context.getPackageName();
        // Each startCommand gets its own start id, 1 and then 2.
        app.listener.withIntent(new Intent(packageName + ".ENABLE_ACTION")).startCommand(0, 1);
        assertNotNull(shadowOf(notifications).getNotification(1337));
        app.listener.withIntent(new Intent(packageName + ".DISABLE_ACTION")).startCommand(0, 2);
        assertNull(shadowOf(notifications).getNotification(1337));
    }

    @Test
    public void launcherOpensMainActivityWhoseSwitchPausesAndResumes() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.context.getPackageName());
        List<ResolveInfo> found = app.context.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Setting up the activity triggers a runtime request for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        Switch replying = main.findViewById(R.id.replying_switch);
        TextView status = main.findViewById(R.id.status_text);
        assertTrue(replying.isChecked());
        replying.performClick();
        // The paused state is kept as a file named paused in the app's files directory; the second
        // click deletes it.
        assertTrue(app.context.getFileStreamPath("paused").exists());
        assertEquals(main.getString(R.string.replying_paused), status.getText().toString());
        replying.performClick();
        assertFalse(app.context.getFileStreamPath("paused").exists());

        // Tasker's pause reaches the open screen through the updateui broadcast
        app.fire("pause");
        assertFalse(replying.isChecked());
        // setPackage makes the broadcast explicit. The diamonds extra is a long, 7L, and the label
        // is expected to read free_replies_left formatted with 7.
        Intent freeReplies = new Intent(app.context.getPackageName() + ".UPDATE_FREE_REPLIES")
                .setPackage(app.context.getPackageName()).putExtra("diamonds", 7L);
        app.context.sendBroadcast(freeReplies);
        // Idling delivers the broadcast to the screen's receiver before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.free_replies_left, 7), ((TextView) main.findViewById(R.id.free_replies_text)).getText().toString());
    }

    @Test
    public void dailyLimitNotificationOpensThePurchaseDialogWhichStaysUnpaid() throws Exception {
        // Seeds a reply count of 500 dated now, and commits it synchronously before the listener
        // is bound. The test expects this count to be at the daily limit: no reply is sent, and a
        // notification with id 500 is posted instead.
        PreferenceManager.getDefaultSharedPreferences(app.context).edit()
                .putLong("date", ShadowSystem.currentTimeMillis()).putLong("reply_count_day", 500).commit();
        app.addRule("*", "limit", "none", "single");
        app.bindListener();
        app.post("Ola", "hello");
        app.settle(1200);
        assertEquals(0, app.replies.size());
        Notification limit = shadowOf(notifications).getNotification(500);
        assertNotNull(notifications.getNotificationChannel(limit.getChannelId()));
        // The notification's saved content intent is used to open MainActivity the way a tap
        // would.
        Intent opened = shadowOf(limit.contentIntent).getSavedIntent();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The positive button asks for the purchase. The billing layer reports the item
        // unavailable, so the test expects the premium_not_available toast and isPurchased to stay
        // false.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.premium_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.isPurchased());
    }
}
