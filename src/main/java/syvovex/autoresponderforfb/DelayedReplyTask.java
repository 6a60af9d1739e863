package syvovex.autoresponderforfb;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import qb.BillingUtils;

/**
 * Runs on the reply thread once the rule's reply delay is over: sends the rule's reply through
 * the notification's reply action, one message per part in mode "all" (the multiple-reply delay
 * apart), one random part in mode "random" and the whole reply otherwise. A part "###" sends
 * nothing but still counts as the rule's answer.
 */
class DelayedReplyTask implements Runnable {

    private static final String PRIORITY_CHANNEL_ID = "priority_alert";

    private final NotificationReceiver receiver;
    private final String replyMessage;
    private final String multipleReplies;
    private final int multipleReplyDelayMax;
    private final int multipleReplyDelay;
    private final String incomingMessage;
    private final int ruleId;
    private final String receivedMessage;
    private final String patternMatching;
    private final String conversationTitle;
    private final String sender;
    private final long functionExecutionTime;
    private final int receivedCount;
    private final int replyCount;
    private final ArrayList<RemoteInput> remoteInputs;
    private final Bundle extras;
    private final NotificationCompat.Action replyAction;
    private final int selectedReplyDelay;
    private final boolean isGroup;
    private final boolean ruleGeneral;
    private final boolean welcome;
    private final boolean testChat;
    private final String packageName;
    private final int priorityAlert;
    private final String userId;
    private final boolean taskerEventSent;
    private final String taskerAction;
    private final String label;
    private final long contactReplyCount;
    private final long groupReplyCount;
    private final long totalReplyCount;
    private final long dayReplyCount;
    private final int contactId;
    private final PowerManager.WakeLock wakeLock;
    private final int goToRule;

    DelayedReplyTask(NotificationProcessor processor, String replyMessage, String multipleReplies,
                     int multipleReplyDelayMax, int multipleReplyDelay, String incomingMessage, int ruleId,
                     String receivedMessage, String patternMatching, String conversationTitle,
                     String sender, long functionExecutionTime, int receivedCount, int replyCount, ArrayList<RemoteInput> remoteInputs,
                     Bundle extras, NotificationCompat.Action replyAction, int selectedReplyDelay, boolean isGroup, boolean ruleGeneral,
                     int showAd, boolean welcome, boolean testChat, String packageName, int priorityAlert,
                     String userId, long replyProcessTime, boolean taskerEventSent, String taskerAction, String label,
                     long contactReplyCount, long groupReplyCount,
                     long totalReplyCount, long dayReplyCount, int contactId, PowerManager.WakeLock wakeLock, int goToRule) {
        this.receiver = processor.receiver;
        this.replyMessage = replyMessage;
        this.multipleReplies = multipleReplies;
        this.multipleReplyDelayMax = multipleReplyDelayMax;
        this.multipleReplyDelay = multipleReplyDelay;
        this.incomingMessage = incomingMessage;
        this.ruleId = ruleId;
        this.receivedMessage = receivedMessage;
        this.patternMatching = patternMatching;
        this.conversationTitle = conversationTitle;
        this.sender = sender;
        this.functionExecutionTime = functionExecutionTime;
        this.receivedCount = receivedCount;
        this.replyCount = replyCount;
        this.remoteInputs = remoteInputs;
        this.extras = extras;
        this.replyAction = replyAction;
        this.selectedReplyDelay = selectedReplyDelay;
        this.isGroup = isGroup;
        this.ruleGeneral = ruleGeneral;
        this.welcome = welcome;
        this.testChat = testChat;
        this.packageName = packageName;
        this.priorityAlert = priorityAlert;
        this.userId = userId;
        this.taskerEventSent = taskerEventSent;
        this.taskerAction = taskerAction;
        this.label = label;
        this.contactReplyCount = contactReplyCount;
        this.groupReplyCount = groupReplyCount;
        this.totalReplyCount = totalReplyCount;
        this.dayReplyCount = dayReplyCount;
        this.contactId = contactId;
        this.wakeLock = wakeLock;
        this.goToRule = goToRule;
    }

    @Override
    public void run() {
        Log.i("DelayedReplyTask", "rule " + ruleId + " (" + patternMatching + (ruleGeneral ? ", general" : "") + ") after "
                + selectedReplyDelay + " s, processed in " + functionExecutionTime + " ms");
        // The next message from this conversation sees which rule answered (or the rule to go
        // to), and when: sub-rules and timeouts read these.
        receiver.tempEditor.putInt(conversationTitle + "_rule", goToRule != 0 ? goToRule : ruleId);
        receiver.tempEditor.putLong(conversationTitle + "_rule_time", System.currentTimeMillis());
        receiver.tempEditor.apply();

        List<String> messages = new ArrayList<>();
        String[] parts = StringUtils.stripAll(StringUtils.splitByWholeSeparator(replyMessage, "<#>"));
        if (parts == null || parts.length == 0) {
            Log.i("DelayedReplyTask", "nothing to send");
        } else if (multipleReplies.equals("all")) {
            for (String part : parts) {
                messages.add(part);
            }
        } else if (multipleReplies.equals("random")) {
            messages.add(parts[receiver.random.nextInt(parts.length)]);
        } else {
            messages.add(replyMessage.trim());
        }

        final boolean replyAll = multipleReplies.equals("all");
        Handler handler = new Handler(Looper.myLooper());
        StringBuilder sent = new StringBuilder();
        long delay = 0;
        int sentCount = 0;
        for (int i = 0; i < messages.size(); i++) {
            final String message = BillingUtils.replaceVariables(receiver.appContext, receiver.settings, receiver.database,
                    incomingMessage, ruleId, receivedMessage, messages.get(i), patternMatching, conversationTitle, sender,
                    functionExecutionTime, receivedCount, replyCount);
            final boolean isSilent = message.equals("###");
            // the first part actually sent is sequence 1, so the free tier applies to it
            final int sequence = sentCount + 1;
            if (!isSilent) {
                sentCount++;
                sent.append(sent.length() > 0 ? "<#>" : "").append(message);
            }
            if (i > 0) {
                // unset delays are -1: no wait
                int delayMin = Math.max(multipleReplyDelay, 0);
                int delayMax = Math.max(multipleReplyDelayMax, delayMin);
                delay += 1000L * (delayMin + receiver.random.nextInt(delayMax - delayMin + 1));
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    receiver.sendReplyDelayed(remoteInputs, extras, message, replyAction, ruleId, conversationTitle, ruleId,
                            isGroup, replyAll, incomingMessage, receivedCount, sequence, welcome, testChat, packageName,
                            sender, priorityAlert, contactId, isSilent, userId);
                }
            }, delay);
        }

        final String sentReplies = sent.toString();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!taskerEventSent) {
                    receiver.sendTaskerEvent(true, packageName, taskerAction, incomingMessage, conversationTitle, isGroup, sender,
                            !sentReplies.isEmpty(), replyMessage, sentReplies, Integer.toString(ruleId), label,
                            Integer.toString(receivedCount), Long.toString(contactReplyCount), Long.toString(groupReplyCount),
                            Long.toString(totalReplyCount), Long.toString(dayReplyCount), "");
                }
                if (priorityAlert == 1 && !sentReplies.isEmpty()) {
                    notifyPriority(sentReplies);
                }
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }, delay);
    }

    /**
     * A high-priority notification to the user: this conversation got an answer.
     */
    private void notifyPriority(String sentReplies) {
        Context context = receiver.appContext;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(PRIORITY_CHANNEL_ID,
                    context.getString(R.string.priority_notifications), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(context, MainActivity.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PRIORITY_CHANNEL_ID)
                .setSmallIcon(R.drawable.autoresponderai_white)
                .setContentTitle(conversationTitle)
                .setContentText(incomingMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(incomingMessage + "\n\n" + sentReplies.replace("<#>", "\n")))
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(PendingIntent.getActivity(context, contactId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        notificationManager.notify(PRIORITY_CHANNEL_ID, contactId, builder.build());
    }
}
