package syvovex.autoresponderforfb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import billing.BillingManager;
import jb.DatabaseHelper;

/**
 * Plays the other programs the app talks to: Tasker firing the plug-in, Android binding the
 * listener, and a chat app ("messenger") whose notifications carry a reply action.
 */
public class AppHarness {

    public static final String CHAT_PACKAGE = "com.example.chat";
    public static final String EXTRA = "syvovex.autoresponderforfb.tasker.extra.STRING";
    static final String REPLY_ACTION = "com.example.chat.REPLY";
    static final String REPLY_KEY = "reply_text";

    public final Application context = RuntimeEnvironment.getApplication();
    public final List<String> replies = new CopyOnWriteArrayList<>();
    public ServiceController<NotificationReceiver> listener;
    private int notificationId = 1;

    public AppHarness() {
        IntentFilter filter = new IntentFilter(REPLY_ACTION);
        BroadcastReceiver messenger = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                replies.add(results.getCharSequence(REPLY_KEY).toString());
            }
        };
        context.registerReceiver(messenger, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Fires the plug-in's action as Tasker does: an ordered FIRE_SETTING broadcast. Returns the
     * variables the plug-in gave back.
     */
    public Bundle fire(String action, String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA, action);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(EXTRA + "_" + keysAndValues[i], keysAndValues[i + 1]);
        }
        return fire(bundle);
    }

    public Bundle fire(Bundle bundle) {
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setPackage(context.getPackageName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 2);
        final Bundle[] variables = new Bundle[1];
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                Bundle extras = getResultExtras(true);
                variables[0] = extras.getBundle("net.dinglisch.android.tasker.extras.VARIABLES");
            }
        }, null, Activity.RESULT_CANCELED, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return variables[0];
    }

    /**
     * Adds a rule through Tasker's add_rule and returns its id (%rule_id_action).
     */
    public int addRule(String received, String reply, String matching, String mode, String... more) {
        List<String> values = new ArrayList<>(Arrays.asList("SPECIFIC_CONTACTS", "", "IGNORED_CONTACTS", "", "RECEIVED_MESSAGE", received,
                "SEND_MESSAGE", reply, "PATTERN_MATCHING", matching, "MULTIPLE_ANSWERS", mode, "RECIPIENTS", "b"));
        values.addAll(Arrays.asList(more));
        return Integer.parseInt(fire("add_rule", values.toArray(new String[0])).getString("%rule_id_action"));
    }

    /**
     * Android binds the listener service and tells it that it is connected.
     */
    public NotificationReceiver bindListener() {
        listener = Robolectric.buildService(NotificationReceiver.class).create().bind();
        listener.get().onListenerConnected();
        shadowOf(Looper.getMainLooper()).idle();
        return listener.get();
    }

    /**
     * The chat app posts a message notification with a reply action; the listener gets it.
     */
    public void post(String sender, String message) {
        post(sender, message, null);
    }

    public void post(String sender, String message, String groupName) {
        PendingIntent replyIntent = PendingIntent.getBroadcast(context, notificationId,
                new Intent(REPLY_ACTION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder(REPLY_KEY).setLabel("Reply").build()).build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "messenger_chats")
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(sender)
                .setContentText(message)
                .setWhen(System.currentTimeMillis() + notificationId)
                .addAction(action);
        if (groupName != null) {
            builder.setStyle(new NotificationCompat.MessagingStyle(new androidx.core.app.Person.Builder().setName("me").build())
                    .setConversationTitle(groupName).setGroupConversation(true)
                    .addMessage(message, System.currentTimeMillis(), new androidx.core.app.Person.Builder().setName(sender).build()));
        }
        Notification notification = builder.build();
        StatusBarNotification sbn = new StatusBarNotification(CHAT_PACKAGE, CHAT_PACKAGE, notificationId++, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
        listener.get().onNotificationPosted(sbn);
    }

    /**
     * Waits (running the main thread) until the messenger got this many replies.
     */
    public List<String> awaitReplies(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            tick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    /**
     * Robolectric's clock only moves when told: each tick moves it 100 ms (delayed posts on the
     * listener's threads come due) and gives those threads 20 ms.
     */
    private static void tick() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }

    /**
     * Lets the listener's threads finish what they were given.
     */
    public void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    /**
     * Static state outlives Robolectric's per-test application: the database singleton and the
     * billing stand-in's purchase.
     */
    public static void reset() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) instance.get(null);
        if (helper != null) {
            helper.close();
        }
        instance.set(null, null);
        BillingManager.recordPurchase(false);
    }
}
