/*
 * Handles one posted messaging notification on a worker thread and decides whether and how to
 * auto-reply to it. It filters the notification by package, user and channel. It then pulls
 * sender, conversation title and text from the extras and uses the "contacts" table, keyed by
 * conversation title, both to drop re-posted notifications and to keep per-conversation counters.
 * Next it walks the "rules" table in priority order until an enabled rule passes every condition
 * and its message pattern, keeping the first "*" rule as a fallback. The chosen reply may be
 * replaced by text from an external source, and a DelayedReplyTask is then posted to the
 * receiver's reply looper under a wake lock. All shared state lives on the NotificationReceiver:
 * settings, tempPrefs, the database handle, pendingReplies and sendTaskerEvent.
 */
package syvovex.autoresponderforfb;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import db.DialogflowTask;

import eb.ReplyAction;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jb.DatabaseHelper;

import ob.TaskerReplyHolder;

import ob.TaskerReplyReceiver;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import qb.BillingUtils;

import qb.DeviceStateUtils;

/**
 * A Runnable wrapping a single notification. run() performs the whole pipeline on the calling
 * thread. It blocks that thread during the Dialogflow v1 request and while waiting up to 25
 * seconds for a broadcast reply, so it must not be run on the main thread.
 */
class NotificationProcessor implements Runnable {
        final NotificationReceiver receiver;
        final StatusBarNotification notification;
        /**
         * Used only for getUser(). Its string form, joined to the package name as package@user, is
         * the key in the package_name_set, disable_package_name and per-rule package_names lists.
         */
        final StatusBarNotification userNotification;

        NotificationProcessor(NotificationReceiver receiver, StatusBarNotification sbn, StatusBarNotification userSbn) {
            this.receiver = receiver;
            notification = sbn;
            userNotification = userSbn;
        }

        @Override
        public void run() {
            // Taken before any filtering, so the functionExecutionTime handed to DelayedReplyTask
            // covers every database step, the rule search and any external reply request.
            final long startTime = System.currentTimeMillis();

            long notificationTimestamp;
            long postTime;
            String incomingMessage;
            CharSequence[] lines;
            boolean isGroup = false;
            // Remote inputs of the reply action
            ArrayList<RemoteInput> replyableActions = new ArrayList<>();
            NotificationCompat.Action wearReplyAction;
            NotificationCompat.Action rawReplyAction;
            String packageName = notification.getPackageName();
            // Concatenating with "" turns the UserHandle into its string form. The same form must
            // be used wherever package@user keys are compared.
            String userId = userNotification.getUser() + "";

            boolean simple = false;
            // The mode decides the package whitelist. "all" and "custom" read the comma list
            // stored under package_name. "all2" (the default) clears it. Any other value is used
            // as the list itself; for example, a mode of "com.example.app" makes that package the
            // only entry.
            String packageNameSimple = receiver.settings.getString("package_name_simple", "all2");
            String selectedPackages = packageNameSimple;
            if (packageNameSimple.equals("all") || packageNameSimple.equals("custom")) {
                selectedPackages = receiver.settings.getString("package_name", "").trim();
            } else if (packageNameSimple.equals("all2")) {
                selectedPackages = "";
            }
            
            receiver.initDatabaseHelper();
            boolean testChat = false;
            boolean versionFound = false;
            // A notification posted by this app itself with id 735799 is handled as a test chat.
            // Its extras tell whether it should impersonate a real package and user.
            if (packageName.toLowerCase().equals(receiver.appContext.getPackageName()) && notification.getId() == 735799) {
                String specificVersion = notification.getNotification().extras.getString("specific_version");
                // specific_version has the form package@user and must contain '@' so that index 1
                // exists. When it is blank, simple is set, which lets the test chat bypass the
                // package filter, the stats set, the disabled-package check and per-rule package
                // lists.
                if (!specificVersion.trim().isEmpty()) {
                    // format: package@user
                    packageName = StringUtils.split(specificVersion, '@')[0];
                    userId = StringUtils.split(specificVersion, '@')[1];
                    versionFound = true;
                } else {
                    simple = true;
                }
                testChat = true;
            }

            // a test chat without a specific version always passes the package filter
            boolean validPackage = simple;
            // A list made only of commas and blanks, such as ", ,", counts as empty. The split
            // loop then finds no entries, and the empty-list branch below applies.
            if (selectedPackages.replace(",", "").trim().isEmpty()) selectedPackages = "";
            // Only the configured side is lowercased and trimmed; packageName is compared as it
            // is. For example, the entry " Com.Example " matches the package "com.example".
            for (String aPackage : StringUtils.split(selectedPackages, ',')) {
                if (aPackage.toLowerCase().trim().equals(packageName)) {
                    validPackage = true;
                    break;
                }
            }

            // With a non-empty list, a package must appear in it, unless validPackage was already
            // set by a plain test chat. With an empty list, a package that hits one of the
            // built-in names or substrings is accepted without the validPackage test. Every other
            // package still needs validPackage and is otherwise dropped here.
            if (!selectedPackages.isEmpty() || !(packageName.equalsIgnoreCase("com.facebook.orca") || packageName.equalsIgnoreCase("com.facebook.mlite") || packageName.equalsIgnoreCase("com.facebook.pages.app") ||
                    packageName.toLowerCase().contains("com.parallel.space") || packageName.toLowerCase().contains("") || packageName.toLowerCase().contains("com.excelliance.multiaccount") || packageName.toLowerCase().contains("com.excean.parallelspace"))) {
                if (!validPackage) {
                    return;
                }
            }
            // On Android O and later, notifications from the packages tested here must come from a
            // channel whose id starts with "messenger" or "business suite", ignoring case. Any
            // other channel is ignored before anything is written to preferences or the database.
            if (packageName.toLowerCase().contains("com.parallel.space") || packageName.toLowerCase().contains("")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!(
                            notification.getNotification().getChannelId().toLowerCase().startsWith("messenger") ||
                                    notification.getNotification().getChannelId().toLowerCase().startsWith("business suite")
                    )) {
                        return;
                    }
                }
            }

            // The set is copied before adding, because a set returned by getStringSet must not be
            // modified in place. Every package@user seen is recorded here, except a plain test
            // chat, so settings can list the accounts that posted messages.
            Set<String> packageNamesSet = new HashSet<>(receiver.settings.getStringSet("package_name_set", new HashSet<String>()));

            if (!packageNamesSet.contains(packageName + "@" + userId) && !(simple && !versionFound)) {
                packageNamesSet.add(packageName + "@" + userId);
                receiver.statsEditor.putStringSet("package_name_set", packageNamesSet);
                receiver.statsEditor.apply();
            }

            Set<String> disabled_packages = receiver.settings.getStringSet("disable_package_name", new HashSet<String>());

            // A package@user listed in disable_package_name stops here, before the reply action is
            // cached or the contact row is touched.
            if (disabled_packages.contains(packageName + "@" + userId) && !(simple && !versionFound)) {
                return;
            }

            // The reply action comes from the notification's actions. If there is none, the action
            // is built from the car extender's unread conversation. It can still be null; the rule
            // path then tries to restore one from pendingReplies.
            rawReplyAction = NotificationReceiver.findReplyAction(notification.getNotification());

            // If no reply action is found directly, check the car extender
            if (rawReplyAction == null) {
                NotificationCompat.CarExtender carExtender = new NotificationCompat.CarExtender(notification.getNotification());
                rawReplyAction = NotificationReceiver.buildCarReplyAction(carExtender.getUnreadConversation());
            }

            // wearReplyAction is the action that is finally used. It starts as the directly found
            // action and may later be swapped for a cached one with its remote inputs.
            wearReplyAction = rawReplyAction;

            Bundle extras = notification.getNotification().extras;
            String incomingSender = extras.getString(NotificationCompat.EXTRA_TITLE);
            CharSequence possibleMessageForSender = extras.getCharSequence(NotificationCompat.EXTRA_TEXT);
            String subText = extras.getString(NotificationCompat.EXTRA_SUB_TEXT);
            lines = extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES);
            String infoText = extras.getString(NotificationCompat.EXTRA_INFO_TEXT);
            String summaryText = extras.getString(NotificationCompat.EXTRA_SUMMARY_TEXT);
            String conversationTitle = extras.getString(NotificationCompat.EXTRA_CONVERSATION_TITLE);
            CharSequence bigText = extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT);
            String tickerText = "";
            if (notification.getNotification().tickerText != null) {
                tickerText = notification.getNotification().tickerText.toString();
            }

            receiver.refreshBilling();

            // Diagnostic dump of every extra used below, each logged under its own tag or as
            // "null". The block has no effect on control flow.
            Log.d("****","||||||||||||||||||||||||||||||||||");
            if (incomingSender == null) {
                Log.d("incoming_sender", "null");
            } else {
                Log.d("incoming_sender", incomingSender);
            }
            if (possibleMessageForSender == null) {
                Log.d("incoming_message", "null");
            } else {
                Log.d("incoming_message", possibleMessageForSender.toString());
            }
            if (subText == null) {
                Log.d("sub_text", "null");
            } else {
                Log.d("sub_text", subText);
            }
            if (lines == null) {
                Log.d("text_lines", "null");
            } else {
                if (lines.length > 0) Log.d("text_lines", lines[lines.length - 1].toString());
                else Log.d("text_lines", "empty");
            }
            if (infoText == null) {
                Log.d("info_text", "null");
            } else {
                Log.d("info_text", infoText);
            }
            if (summaryText == null) {
                Log.d("summary_text", "null");
            } else {
                Log.d("summary_text", summaryText);
            }
            if (conversationTitle == null) {
                Log.d("conversation_title", "null");
            } else {
                Log.d("conversation_title", conversationTitle);
            }

            if (bigText == null) {
                Log.d("", "null");
            } else {
                Log.d("", bigText.toString());
            }
            if (tickerText == null) {
                Log.d("tickerText", "null");
                tickerText = "";
            } else {
                Log.d("tickerText", tickerText);
            }
            Log.d("****","||||||||||||||||||||||||||||||||||");


            // A message is only processed when it has both a title (sender or chat name) and body
            // text. Group summaries or other notifications without them end here without any
            // database write.
            if (incomingSender == null || possibleMessageForSender == null) return;

            // Extract the message and Conversation title (Group title or
            // Person name)
            incomingMessage = possibleMessageForSender.toString();
            try {
                // Each field is cleaned with the receiver's CONTROL_CHARS_PATTERN before any other
                // use. The cleaned title is the database key, the rule-matching subject and the
                // key for the per-conversation entries in tempPrefs, so this step must stay ahead
                // of the contact lookup.
                incomingMessage = NotificationReceiver.CONTROL_CHARS_PATTERN.matcher(incomingMessage.replaceAll("","")).replaceAll("");

                tickerText = NotificationReceiver.CONTROL_CHARS_PATTERN.matcher(tickerText.replaceAll("","")).replaceAll("");
                if (!(conversationTitle == null)) {
                    conversationTitle = NotificationReceiver.CONTROL_CHARS_PATTERN.matcher(conversationTitle.replaceAll("","")).replaceAll(""); // final conversation title
                }
                incomingSender = NotificationReceiver.CONTROL_CHARS_PATTERN.matcher(incomingSender.replaceAll("","")).replaceAll("").replace("","").replace("","").replace("","");

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // For the package tested here, group detection uses the ticker. A ticker equal to the
            // message, or one whose text before the first ':' contains '@', marks a group. The
            // greedy replaceFirst then removes everything up to the last ": "; for example, "Ann:
            // hi: there" becomes "there". The sender title becomes the conversation key.
            if (packageName.equalsIgnoreCase("com.facebook.mlite")) {
                try {
                    if (tickerText.equals(incomingMessage) || tickerText.split(":")[0].contains("@")) {
                        isGroup = true;
                        incomingMessage = incomingMessage.replaceFirst(".*: ", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                conversationTitle = incomingSender;
            } else {
                // For other packages, the presence of EXTRA_CONVERSATION_TITLE alone marks a
                // group, and that title becomes the conversation key.
                if (conversationTitle != null) {
                    isGroup = true;
                } else {
                    conversationTitle = incomingSender; // incoming sender is always the conversation title in case of personal chat
                }
            }



            String finalIncomingSender;
            try {
                // The individual author inside a group comes from the ticker text before its first
                // '@', trimmed; for example, "Bob @ Team: hi" gives "Bob". Otherwise it is the
                // person on the newest MessagingStyle message. Any failure, such as a message
                // without a person or a non-String name, leaves it empty, and that disables the
                // per-member contact checks below.
                if (packageName.equalsIgnoreCase("com.facebook.mlite") && isGroup && tickerText != null
                        && tickerText.split(":")[0].contains("@")) {
                    finalIncomingSender = tickerText.split("@")[0].trim();
                } else {
                    NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification.getNotification());
                    if (style == null) {
                        finalIncomingSender = "";
                    } else {
                        List<NotificationCompat.MessagingStyle.Message> messages = style.getMessages();
                        if (messages == null || messages.isEmpty()) {
                            finalIncomingSender = "";
                        } else {
                            NotificationCompat.MessagingStyle.Message m = messages.get(messages.size() - 1);
                            finalIncomingSender = (String) m.getPerson().getName();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                finalIncomingSender = "";
            }


            // Every notification that carries a reply action caches it, even when no rule matches.
            // A later notification for the same chat without an action can then reuse it. The
            // title is stored with everything through the last "@ " removed; for example, "Bob @
            // Team" is stored as "Team".
            if (rawReplyAction != null) {
                RemoteInput[] remoteInputs = rawReplyAction.getRemoteInputs();
                // Keep the action and its remote inputs so it can be restored later
                replyableActions.addAll(Arrays.asList(remoteInputs));
                ReplyAction r = new ReplyAction();
                r.setConversationTitle(conversationTitle.replaceFirst(".*@ ", ""));
                r.setAction(rawReplyAction);
                r.setRemoteInputs(replyableActions);
                r.setGroup(isGroup);
                receiver.pendingReplies.add(r);
            }

            // For test chats, the group flag comes only from the title prefix checked here, which
            // is removed. This overrides the detection from the extras above.
            if (testChat) {
                if (conversationTitle.startsWith("")) {
                    conversationTitle = conversationTitle.replaceFirst("", "");
                    isGroup = true;
                } else {
                    isGroup = false;
                }
            }
            long lastMessageTime = 0;
            long lastNotificationFirstPostTime = 0;
            // The helper and the writable database are created lazily on the receiver and shared
            // across runs. A closed handle is reopened before the queries below.
            if (receiver.dataHelper == null) {
                receiver.dataHelper = DatabaseHelper.getInstance(receiver.getApplicationContext());
            }
            if (receiver.database == null || !receiver.database.isOpen()) {
                receiver.database = receiver.dataHelper.getWritableDatabase();
            }

            boolean existsInDatabase = false;

            int contactId = 0;
            try {
                String[] columns = {
                        "_id",
                        "last_notification_timestamp",
                        "last_notification_first_post_timestamp"
                };
                String selection = "contact_name = ?";
                String[] selectionArgs = {conversationTitle};

                // The lookup is by conversation title only, so chats with the same display title
                // share one row, its counters and its duplicate-detection timestamps.
                Cursor cursor = receiver.database.query(
                        "contacts",             // The table to query
                        columns,                      // The columns to return
                        selection,                    // The columns for the WHERE clause
                        selectionArgs,                // The values for the WHERE clause
                        null,   // don't group the rows
                        null,     // don't filter by row groups
                        ""
                );
                if (cursor.getCount() > 0) {
                    existsInDatabase = true;

                    cursor.moveToFirst();

                    try {
                        lastMessageTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_notification_timestamp"));
                        lastNotificationFirstPostTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_notification_first_post_timestamp"));

                        try {
                            contactId = (cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            notificationTimestamp = notification.getNotification().when;
            postTime = notification.getPostTime();

            Log.d("NotificationReceiver", "Last notification timestamp: " + lastMessageTime + " Notification timestamp: " + notificationTimestamp + " Last postTime: " + lastNotificationFirstPostTime + " postTime: " + postTime);

            // Duplicate filter. A notification whose "when" is older than the stored one is
            // dropped. One with the same "when" is dropped once it arrives 1.5 s or more after the
            // stored first post. Example: stored when=1000 and first post at 50,000. A re-post at
            // 51,000 passes, since 50,000 > 49,500. A re-post at 52,000 is dropped, since 50,000
            // <= 50,500.
            if (notificationTimestamp < lastMessageTime ||
                    (notificationTimestamp == lastMessageTime && lastNotificationFirstPostTime <= postTime - 1500)) {
                Log.i("NotificationReceiver", "Notification timestamp: return");
                return;
            }
            // The first-post time is only reset when "when" changes. Re-posts of the same message
            // therefore keep measuring from its first appearance.
            if (notificationTimestamp != lastMessageTime) {
                lastNotificationFirstPostTime = notification.getPostTime();
            }

            lastMessageTime = notification.getNotification().when;

            // Both branches commit through a transaction. On an exception the transaction is ended
            // without being marked successful, which rolls it back, and the exception is rethrown
            // out of run(). A new row starts with both counters at 0, so the first message raises
            // received_count to 1.
            if (existsInDatabase) {

                receiver.database.beginTransaction();
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("last_notification_timestamp", lastMessageTime);
                    cv.put("last_notification_first_post_timestamp", lastNotificationFirstPostTime);
                    String selection = "contact_name = ?";
                    String[] selectionArgs = {conversationTitle};
                    receiver.database.update("contacts", cv, selection, selectionArgs);
                    receiver.database.setTransactionSuccessful();
                } catch (Exception e) {
                    receiver.database.endTransaction();
                    throw e;
                }
                receiver.database.endTransaction();
            } else {
                ContentValues cv = new ContentValues();
                cv.put("contact_name", conversationTitle);
                cv.put("is_group", isGroup);
                cv.put("is_test_chat", testChat);
                cv.put("received_count", 0);
                cv.put("reply_count", 0);
                cv.put("last_notification_timestamp", lastMessageTime);
                cv.put("last_notification_first_post_timestamp", lastNotificationFirstPostTime);
                cv.put("cleverbot_cs", "");
                long result;
                receiver.database.beginTransaction();
                try {
                    result = receiver.database.insert("contacts", null, cv);
                    Log.d("Contact added with ID:", Long.toString(result));
                    receiver.database.setTransactionSuccessful();
                } catch (Exception e) {
                    receiver.database.endTransaction();
                    throw e;
                }
                receiver.database.endTransaction();
                contactId = (int) result;
            }

            // The service state is checked only after the timestamps are saved. A message that
            // arrives while the service is disabled is therefore still treated as seen if it is
            // re-posted after the service is enabled.
            receiver.ready = receiver.isServiceEnabled();
            if (!receiver.ready) {
                receiver.sendTaskerEvent(false, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, "", "", "", "", "", "", "", "", "", "");
                return;
            }

            // The id of the last rule that fired in this conversation, or 0 when none is stored.
            // It gates subrules and the repeat prevention below.
            int lastRuleId = receiver.tempPrefs.getInt(conversationTitle + "_rule" , 0);

            Log.i("incoming_sender" , conversationTitle);
            Log.i("incoming_message" , incomingMessage);
            Log.i("isGroup" , String.valueOf(isGroup));
            Log.i("last_rule_id" , String.valueOf(lastRuleId));

            String[] columns = {
                    "received_count",
                    "is_test_chat",
                    "first_message_timestamp",
                    "reply_count"
            };
            String selection = "contact_name = ?";
            String[] selectionArgs = {conversationTitle};

            // This second query relies on the row that was just updated or inserted, so it finds
            // one row. If reading it fails, the defaults below are used.
            Cursor cursor = receiver.database.query(
                    "contacts",             // The table to query
                    columns,                      // The columns to return
                    selection,                    // The columns for the WHERE clause
                    selectionArgs,                // The values for the WHERE clause
                    null,   // don't group the rows
                    null,     // don't filter by row groups
                    ""
            );

            long currentTimestamp = System.currentTimeMillis();

            int count_received = 0;
            int count_reply = 0;
            // If the columns cannot be read, the defaults apply: count_received 0, which still
            // counts as a welcome message, isTestChat true and a first-message time of now.
            long firstMessageTimestamp = currentTimestamp;
            boolean isTestChat = true;
            try {
                cursor.moveToFirst();

                count_received = (cursor.getInt(cursor.getColumnIndexOrThrow("received_count")));
                // The stored count plus one is written back below. It is also the message count
                // used by the "messages" pause and passed into replies.
                count_received++;

                if (!cursor.isNull(cursor.getColumnIndexOrThrow("is_test_chat"))) {
                    isTestChat = (cursor.getInt(cursor.getColumnIndexOrThrow("is_test_chat"))) == 1;
                }

                if (!cursor.isNull(cursor.getColumnIndexOrThrow("first_message_timestamp"))) {
                    firstMessageTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("first_message_timestamp"));
                }

                count_reply = (cursor.getInt(cursor.getColumnIndexOrThrow("reply_count")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean welcome = false;
            if (count_received <= 1) {
                welcome = true; //it's the first received message
            }

            receiver.database.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("received_count", count_received);
                // The test-chat flag is only rewritten while the row is a test row or has no
                // value. A real message on a test row sets it to 0, after which it stays 0. The
                // group flag of a real row is never changed by a test message.
                if (isTestChat) {
                    cv.put("is_test_chat", testChat);
                }
                // first_message_timestamp keeps its stored value once set. last_message_timestamp
                // is the processing time, not the notification's "when".
                cv.put("first_message_timestamp", firstMessageTimestamp);
                cv.put("last_message_timestamp", currentTimestamp);

                if (!(testChat && !(isTestChat))) {
                    cv.put("is_group", isGroup);
                }

                receiver.database.update("contacts", cv, selection, selectionArgs);
                receiver.database.setTransactionSuccessful();

                Log.d("Received count contact" , Integer.toString(count_received));
            } catch (Exception e) {
                receiver.database.endTransaction();
                throw e;
            }
            receiver.database.endTransaction();

            cursor.close();

            // Get rules from database
            int ruleId = 0;
            String label = "";
            String receivedMessage = "";
            String replyMessage = "";
            String multipleReplies = "single";
            int multipleReplyDelay = 0;
            int multipleReplyDelayMax = 0;

            int replyDelay = 0;
            int ruleReplyDelay = -1;

            int replyDelayMax = 0;
            int ruleReplyDelayMax = -1;

            boolean ruleFound = false;
            String patternMatching = "";

            int goToRule = 0;
            int priorityAlert = 0;
            int showAd = 0;

            String[] ruleColumns = {
                    "_id",
                    "label",
                    "received_message",
                    "reply_message",
                    "recipients",
                    "contacts",
                    "ignored_contacts",
                    "reply_delay",
                    "reply_delay_max",
                    "multiple_reply_delay",
                    "multiple_reply_delay_max",
                    "disabled",
                    "pattern_matching",
                    "multiple_replies",
                    "specific_times",
                    "monday",
                    "tuesday",
                    "wednesday",
                    "thursday",
                    "friday",
                    "saturday",
                    "sunday",
                    "pause_type",
                    "show_ad",
                    "pause_value",
                    "subrule_of",
                    "go_to_rule",
                    "req_screen_off",
                    "req_charging",
                    "req_silent",
                    "req_do_not_disturb",
                    "req_car_mode",
                    "prev_rule_timeout",
                    "priority_alert",
                    "probability",
                    "package_names"
            };
            // Subrules (subrule_of > 0) sort before all top-level rules, then everything is
            // ordered by order_id2. A subrule enabled by the previous rule is therefore tried
            // before any ordinary rule.
            String sortOrder =
                    "(CASE WHEN subrule_of > 0 THEN 1 ELSE 0 END) DESC, order_id2";
            Cursor rulesCursor = receiver.database.query(
                    "rules",   // The table to query
                    ruleColumns,             // The array of columns to return (pass null to get all)
                    null,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    sortOrder               // The sort order
            );

            // A rule passes when its recipients value is a substring of this code. For example,
            // "gb" passes only for groups and "cb" only for private chats.
            String recipientType = isGroup ? "gb" : "cb";

            // Four variants of the message for exact and wildcard matching: special characters
            // stripped, punctuation stripped, both stripped, and the last normalized. Each pattern
            // is compared with the variant that strips only what the pattern itself lacks.
            String strippedIncomingMessage = receiver.stripSpecialChars(incomingMessage);
            String strippedPunctuationsIncomingMessage1 = receiver.stripPunctuation(incomingMessage);
            String strippedPunctuationsIncomingMessage2 = receiver.stripPunctuation(strippedIncomingMessage);
            String normalized = receiver.normalizeText(strippedPunctuationsIncomingMessage2);

            String unignoreMessage = receiver.settings.getString("unignore_message", "").trim();
            // Sending the configured unignore text in a private chat, in any case, removes this
            // title from ignored_contacts. A leading comma left by the removal is dropped. The
            // change is saved before the ignore list is read below, so it applies to this message.
            if ((!isGroup) && unignoreMessage.equalsIgnoreCase(incomingMessage) && !incomingMessage.isEmpty()) {
                String ignoredContactsOld = receiver.settings.getString("ignored_contacts", "");
                ignoredContactsOld = ignoredContactsOld.replaceAll("" + Pattern.quote(conversationTitle) + "", "");
                ignoredContactsOld = ignoredContactsOld.startsWith(",") ? ignoredContactsOld.substring(1).trim() : ignoredContactsOld;
                receiver.statsEditor.putString("ignored_contacts", ignoredContactsOld);
                receiver.statsEditor.apply();
            }

            String dontReplyIf = receiver.settings.getString("dont_reply_if", "").trim();

            // The global dont_reply_if pattern is tested against the cleaned message before any
            // rule. A match sends the event and stops without a reply.
            if (!dontReplyIf.isEmpty()) {
                if (receiver.matchesRule(dontReplyIf, incomingMessage)) {
                    receiver.sendTaskerEvent(true, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, "", "", "", "", Integer.toString(count_received), "", "", "", "", "");
                    rulesCursor.close();
                    return;
                }
            }

            // Whether the global specific_contacts list covers this chat. Each LIST_ITEM_PATTERN
            // match is one entry. In a group with a known author, an entry with groups 2 and 3
            // matches when the title fits group 2 and the author fits one of the comma-separated
            // names in group 3. Other entries match through group 1, against the title or, in
            // groups, the author. Each name is used with '*' removed inside a regular expression
            // that must match the whole cleaned name.
            boolean contactsGeneralExists = false;

            String specificContacts = receiver.settings.getString("specific_contacts", "");

            if (!specificContacts.trim().isEmpty()) {
                Matcher m = NotificationReceiver.LIST_ITEM_PATTERN.matcher(specificContacts);
                while (m.find()) {
                    if (isGroup && (m.group(2) != null && m.group(3) != null) && !finalIncomingSender.isEmpty()) {
                        if (Pattern.matches("" + m.group(2).trim().replace("*", "") + "", conversationTitle.replace("", "").replace("", "").replace("", "").trim())) {
                            String[] tempSpec = StringUtils.split(m.group(3), ',');

                            for (String s : tempSpec) {
                                if (Pattern.matches("" + s.trim().replace("*", "") + "", finalIncomingSender.replace("", "").replace("", "").replace("", "").trim())) {
                                    contactsGeneralExists = true;
                                    break;
                                }
                            }
                            if (contactsGeneralExists) break;
                        }
                    } else {
                        if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", conversationTitle.replace("", "").replace("", "").replace("", "").trim())) {
                            contactsGeneralExists = true;
                        }
                        if (isGroup && !finalIncomingSender.isEmpty()) {
                            if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", finalIncomingSender.replace("", "").replace("", "").replace("", "").trim())) {
                                contactsGeneralExists = true;
                            }
                        }
                        if (contactsGeneralExists) break;
                    }
                }
            }


            // Whether the global ignored_contacts list covers this chat, evaluated with the same
            // entry rules as the specific contacts above.
            boolean ignoredContactsExists = false;

            String ignoredContacts = receiver.settings.getString("ignored_contacts", "");

            if (!ignoredContacts.trim().isEmpty()) {
                Matcher m = NotificationReceiver.LIST_ITEM_PATTERN.matcher(ignoredContacts);
                while (m.find()) {
                    if (isGroup && (m.group(2) != null && m.group(3) != null) && !finalIncomingSender.isEmpty()) {
                        if (Pattern.matches("" + m.group(2).trim().replace("*", "") + "", conversationTitle.replace("", "").replace("", "").replace("", "").trim())) {
                            String[] tempSpec = StringUtils.split(m.group(3), ',');

                            for (String s : tempSpec) {
                                if (Pattern.matches("" + s.trim().replace("*", "") + "", finalIncomingSender.replace("", "").replace("", "").replace("", "").trim())) {
                                    ignoredContactsExists = true;
                                    break;
                                }
                            }
                            if (ignoredContactsExists) break;

                        }
                    } else {
                        if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", conversationTitle.replace("", "").replace("", "").replace("", "").trim())) {
                            ignoredContactsExists = true;
                        }
                        if (isGroup && !finalIncomingSender.isEmpty()) {
                            if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", finalIncomingSender.replace("", "").replace("", "").replace("", "").trim())) {
                                ignoredContactsExists = true;
                            }
                        }
                        if (ignoredContactsExists) break;
                    }
                }
            }

            boolean generalRuleExists = false;

            // The loop ends at the first rule that sets ruleFound. A "*" rule in "none" mode does
            // not set it, so the search goes on past it.
            while (rulesCursor.moveToNext() && !ruleFound) {
                boolean enabled = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("disabled")) == 0;

                if (!enabled)
                    continue;

                boolean recipientsSmall = recipientType.contains(rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("recipients")));

                if (!recipientsSmall)
                    continue;

                boolean subruleCondition = true;

                // A subrule is only eligible right after its parent fired. For example, with
                // lastRuleId 7, a rule with subrule_of 7 is considered and one with subrule_of 9
                // is skipped.
                int subruleOf = rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("subrule_of")) ?
                        0 : rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("subrule_of"));

                if (subruleOf != 0 && subruleOf != lastRuleId) {
                    subruleCondition = false;
                }

                if (!subruleCondition)
                    continue;

                receivedMessage = rulesCursor.getString(
                        rulesCursor.getColumnIndexOrThrow("received_message"));
                patternMatching = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("pattern_matching"));
                String reqContacts = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("contacts"));
                String reqIgnoredContacts = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("ignored_contacts"));

                // Each device-state requirement defaults to 0, meaning no requirement, when the
                // column is null. Only the value 1 is enforced below.
                int req_screen_off;
                if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("req_screen_off"))) {
                    req_screen_off = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("req_screen_off"));
                } else {
                    req_screen_off = 0;
                }

                int req_charging;
                if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("req_charging"))) {
                    req_charging = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("req_charging"));
                } else {
                    req_charging = 0;
                }

                int req_silent;
                if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("req_silent"))) {
                    req_silent = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("req_silent"));
                } else {
                    req_silent = 0;
                }

                int req_do_not_disturb;
                if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("req_do_not_disturb"))) {
                    req_do_not_disturb = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("req_do_not_disturb"));
                } else {
                    req_do_not_disturb = 0;
                }

                int req_car_mode;
                if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("req_car_mode"))) {
                    req_car_mode = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("req_car_mode"));
                } else {
                    req_car_mode = 0;
                }

                int prev_rule_timeout;
                if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("prev_rule_timeout"))) {
                    prev_rule_timeout = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("prev_rule_timeout"));
                } else {
                    prev_rule_timeout = 0;
                }

                // A null probability means 1, which skips the random draw entirely.
                double probability;
                if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("probability"))) {
                    probability = rulesCursor.getDouble(rulesCursor.getColumnIndexOrThrow("probability"));
                } else {
                    probability = 1D;
                }

                String individualPackageNames;
                if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("package_names"))) {
                    individualPackageNames = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("package_names")).trim();
                } else {
                    individualPackageNames = "";
                }

                // An empty package_names list accepts every package. A plain test chat bypasses
                // the list. Otherwise the comma-separated, stripped entries must contain this
                // package@user string exactly.
                if (!(individualPackageNames.isEmpty() || ((testChat && !versionFound)) || Arrays.asList(StringUtils.stripAll(StringUtils.split(individualPackageNames, ','))).contains(packageName + "@" + userId))) {
                    continue;
                }

                // Each requirement consults DeviceStateUtils only when its flag is 1. Any failed
                // requirement skips the rule and moves on to the next one.
                if (req_screen_off == 1) {
                    if (!DeviceStateUtils.isScreenOff(receiver.appContext)) {
                        continue;
                    }
                }

                if (req_charging == 1) {
                    if (!DeviceStateUtils.isCharging(receiver.appContext)) {
                        continue;
                    }
                }

                if (req_silent == 1) {
                    if (!DeviceStateUtils.isSilentMode(receiver.appContext)) {
                        continue;
                    }
                }

                if (req_do_not_disturb == 1) {
                    if (!DeviceStateUtils.isDoNotDisturb(receiver.appContext)) {
                        continue;
                    }
                }

                if (req_car_mode == 1) {
                    if (!DeviceStateUtils.isCarMode(receiver.appContext)) {
                        continue;
                    }
                }

                if (prev_rule_timeout != 0) {
                    // A positive prev_rule_timeout, in seconds, makes the rule eligible only
                    // shortly after another rule fired here. With 60 and a last rule time t, it is
                    // eligible until t + 60,000 ms; with no stored time it is skipped.
                    if (!(receiver.tempPrefs.getLong(conversationTitle + "_rule_time", 0) + (prev_rule_timeout * 1000) >= System.currentTimeMillis())) {
                        continue;
                    }
                }

                if (probability != 1D) {
                    // nextDouble() lies in [0, 1), and a draw above the probability skips the
                    // rule. For example, with 0.3 a draw of 0.5 skips it and a draw of 0.2 keeps
                    // it.
                    if (ThreadLocalRandom.current().nextDouble() > probability) {
                        continue;
                    }
                }

                // The global contact lists apply only to rules without their own list. A rule's
                // own contacts or ignored contacts replace the global list for that rule.
                if (!specificContacts.trim().isEmpty() && reqContacts.trim().isEmpty() && !contactsGeneralExists) {
                    continue;
                }

                if (!ignoredContacts.trim().isEmpty() && reqIgnoredContacts.trim().isEmpty() && ignoredContactsExists) {
                    continue;
                }

                // The rule's own contacts use the same entry rules as the global list, but every
                // entry is checked without an early break. The rule is skipped unless at least one
                // entry fits.
                if (!reqContacts.trim().isEmpty()) {
                    boolean found = false;
                    Matcher m = NotificationReceiver.LIST_ITEM_PATTERN.matcher(reqContacts);
                    while (m.find()) {
                        if (isGroup && (m.group(2) != null && m.group(3) != null) && !finalIncomingSender.isEmpty()) {
                            if (Pattern.matches("" + m.group(2).trim().replace("*", "") + "", conversationTitle.replace("", "").replace("", "").replace("", "").trim())) {
                                String[] tempSpec = StringUtils.split(m.group(3), ',');

                                for (String s : tempSpec) {
                                    if (Pattern.matches("" + s.trim().replace("*", "") + "", finalIncomingSender.replace("", "").replace("", "").replace("", "").trim())) {
                                        found = true;
                                    }
                                }
                            }
                        } else {
                            if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", conversationTitle.replace("", "").replace("", "").replace("", "").trim())) {
                                found = true;
                            }
                            if (isGroup && !finalIncomingSender.isEmpty()) {
                                if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", finalIncomingSender.replace("", "").replace("", "").replace("", "").trim())) {
                                    found = true;
                                }
                            }
                        }
                    }
                    if (!found) {
                        continue;
                    }
                }


                // Any fitting entry in the rule's own ignored list skips the rule.
                if (!reqIgnoredContacts.trim().isEmpty()) {
                    boolean found = false;
                    Matcher m = NotificationReceiver.LIST_ITEM_PATTERN.matcher(reqIgnoredContacts);
                    while (m.find()) {

                        if (isGroup && (m.group(2) != null && m.group(3) != null) && !finalIncomingSender.isEmpty()) {
                            if (Pattern.matches("" + m.group(2).trim().replace("*", "") + "", conversationTitle.replace("", "").replace("", "").replace("", "").trim())) {
                                String[] tempSpec = StringUtils.split(m.group(3), ',');

                                for (String s : tempSpec) {
                                    if (Pattern.matches("" + s.trim().replace("*", "") + "", finalIncomingSender.replace("", "").replace("", "").replace("", "").trim())) {
                                        found = true;
                                    }
                                }
                            }
                        } else {
                            if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", conversationTitle.replace("", "").replace("", "").replace("", "").trim())) {
                                found = true;
                            }
                            if (isGroup && !finalIncomingSender.isEmpty()) {
                                if (Pattern.matches("" + m.group(1).trim().replace("*", "") + "", finalIncomingSender.replace("", "").replace("", "").replace("", "").trim())) {
                                    found = true;
                                }
                            }
                        }
                    }
                    if (found) {
                        continue;
                    }
                }

                // Time windows come from today's weekday column, with spaces removed and ':'
                // turned into '.'. Entries are separated by commas and written as start-end. A day
                // without any '-' leaves insideAllowedTime false, so the rule is off that day. A
                // null column or an unparsable number lands in the catch and also skips the rule.
                int specific_times = (rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("specific_times")) == 1) ? 1 : 0;
                String monday = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("monday"));
                String tuesday = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("tuesday"));
                String wednesday = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("wednesday"));
                String thursday = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("thursday"));
                String friday = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("friday"));
                String saturday = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("saturday"));
                String sunday = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("sunday"));
                Calendar currentTimeCal = Calendar.getInstance();
                int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                if (specific_times != 0) {
                    try {
                        String todayRanges = "";
                        boolean insideAllowedTime = false;
                        switch (weekday) {
                            case Calendar.MONDAY:
                                todayRanges = monday.replace(" ", "");
                                break;
                            case Calendar.TUESDAY:
                                todayRanges = tuesday.replace(" ", "");
                                break;
                            case Calendar.WEDNESDAY:
                                todayRanges = wednesday.replace(" ", "");
                                break;
                            case Calendar.THURSDAY:
                                todayRanges = thursday.replace(" ", "");
                                break;
                            case Calendar.FRIDAY:
                                todayRanges = friday.replace(" ", "");
                                break;
                            case Calendar.SATURDAY:
                                todayRanges = saturday.replace(" ", "");
                                break;
                            case Calendar.SUNDAY:
                                todayRanges = sunday.replace(" ", "");
                                break;
                        }
                        todayRanges = todayRanges.replace(":", ".");
                        String[] ranges = StringUtils.stripAll(StringUtils.split(todayRanges, ','));
                        if (todayRanges.contains("-")) {
                            for (String range : ranges) {

                                if (!range.contains("-")) {
                                    continue;
                                }

                                String[] times = StringUtils.stripAll(StringUtils.split(range, '-'));
                                if (times.length > 1) {
                                    String[] first_time = StringUtils.stripAll(StringUtils.split(times[0], '.'));
                                    String[] second_time = StringUtils.stripAll(StringUtils.split(times[1], '.'));
                                    if (first_time.length > 0 && second_time.length > 0) {
                                        Calendar startCal = Calendar.getInstance();
                                        // The hour is parsed after the receiver's three patterns
                                        // are applied. A "pm" start adds 12 unless the hour is 12,
                                        // and "12am" becomes hour 0. For example, "1.30pm" starts
                                        // at 13:30.
                                        int start_hour = Integer.parseInt(NotificationReceiver.M_PATTERN.matcher(NotificationReceiver.P_PATTERN.matcher(NotificationReceiver.A_PATTERN.matcher(first_time[0]).replaceAll("")).replaceAll("")).replaceAll(""));
                                        if (times[0].toLowerCase().contains("pm")) {
                                            startCal.set(Calendar.HOUR_OF_DAY, start_hour + (start_hour == 12 ? 0 : 12));
                                        } else if (times[0].toLowerCase().contains("am") && start_hour == 12) {
                                            startCal.set(Calendar.HOUR_OF_DAY, 0);
                                        } else {
                                            startCal.set(Calendar.HOUR_OF_DAY, start_hour);
                                        }
                                        if (first_time.length > 1) {
                                            startCal.set(Calendar.MINUTE, Integer.parseInt(NotificationReceiver.M_PATTERN.matcher(NotificationReceiver.P_PATTERN.matcher(NotificationReceiver.A_PATTERN.matcher(first_time[1]).replaceAll("")).replaceAll("")).replaceAll("")));
                                        } else {
                                            startCal.set(Calendar.MINUTE, 0);
                                        }

                                        Calendar finishTime = Calendar.getInstance();
                                        int end_hour = Integer.parseInt(NotificationReceiver.M_PATTERN.matcher(NotificationReceiver.P_PATTERN.matcher(NotificationReceiver.A_PATTERN.matcher(second_time[0]).replaceAll("")).replaceAll("")).replaceAll(""));
                                        if (times[1].toLowerCase().contains("pm")) {
                                            finishTime.set(Calendar.HOUR_OF_DAY, end_hour + (end_hour == 12 ? 0 : 12));
                                        } else if (times[1].toLowerCase().contains("am") && end_hour == 12) {
                                            // An end of "12am" becomes hour 24, which Calendar
                                            // rolls over to midnight at the end of today. Both
                                            // ends lie on the same day, so now must be strictly
                                            // after the start and before the end.
                                            finishTime.set(Calendar.HOUR_OF_DAY, 24);
                                        } else {
                                            finishTime.set(Calendar.HOUR_OF_DAY, end_hour);
                                        }
                                        if (second_time.length > 1) {
                                            finishTime.set(Calendar.MINUTE, Integer.parseInt(NotificationReceiver.M_PATTERN.matcher(NotificationReceiver.P_PATTERN.matcher(NotificationReceiver.A_PATTERN.matcher(second_time[1]).replaceAll("")).replaceAll("")).replaceAll("")));
                                        } else {
                                            finishTime.set(Calendar.MINUTE, 0);
                                        }
                                        if (currentTimeCal.after(startCal) && currentTimeCal.before(finishTime)) {
                                            insideAllowedTime = true;
                                        }
                                    }
                                }
                            }

                        }
                        if (!insideAllowedTime) continue;
                    } catch (Exception e) {
                        Log.e("NotificationReceiver", "specific_times failed");
                        continue;
                    }
                }

                // Pause check. A positive pause_value looks up this rule's last execution for this
                // conversation in rule_executed. A "continue" inside the try still runs the
                // finally block, so the cursor is closed. An exception is only printed, and the
                // rule stays eligible.
                Cursor executionsCursor = null;

                String pause_type = "";
                long pause_value = 0;

                try {
                    pause_type = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("pause_type"));
                    pause_value = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("pause_value"));
                    if (pause_value > 0) {
                        String[] columnsExecution = {
                                "message_count",
                                "timestamp",
                        };
                        String selectionExecution = "sender = ? AND rule_id LIKE ?";
                        String[] selectionArgsExecution = {conversationTitle, String.valueOf(rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("_id")))};
                        executionsCursor = receiver.database.query(
                                "rule_executed",   // The table to query
                                columnsExecution,             // The array of columns to return (pass null to get all)
                                selectionExecution,              // The columns for the WHERE clause
                                selectionArgsExecution,          // The values for the WHERE clause
                                null,                   // don't group the rows
                                null,                   // don't filter by row groups
                                ""
                        );
                        if (executionsCursor.moveToFirst()) {
                            // The pause is converted to milliseconds by unit; an unknown unit
                            // leaves it as raw milliseconds. For example, 10 "minutes" gives
                            // 600,000, and the rule is skipped while now minus the last execution
                            // is at most 600,000.
                            long valueInMillis = pause_value;
                            switch (pause_type) {
                                case "days":
                                    valueInMillis *= 24 * 60 * 60 * 1000;
                                    break;
                                case "hours":
                                    valueInMillis *= 60 * 60 * 1000;
                                    break;
                                case "minutes":
                                    valueInMillis *= 60 * 1000;
                                    break;
                                case "seconds":
                                    valueInMillis *= 1000;
                                    break;
                            }
                            if (pause_type.equals("messages")) {
                                // For a "messages" pause, the messages received since the last
                                // execution must exceed pause_value. With a pause of 2 and a
                                // stored message_count of 5, count 7 gives 2 and the rule is
                                // skipped; count 8 gives 3 and the rule is eligible.
                                int messages_since = count_received - executionsCursor.getInt(executionsCursor.getColumnIndexOrThrow("message_count"));
                                if (messages_since <= pause_value) {
                                    continue;
                                }
                            } else {
                                long execution_time = executionsCursor.getLong(executionsCursor.getColumnIndexOrThrow("timestamp"));
                                if ((System.currentTimeMillis() - execution_time) <= valueInMillis) {
                                    continue;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (executionsCursor != null) executionsCursor.close();
                }

                // "none" mode is an exact match. Each comma-separated option is normalized and
                // compared with the lowercased, normalized message variant chosen for that option.
                // The first equal option wins.
                if (patternMatching.equals("none")) {
                    String[] matches = StringUtils.split(receivedMessage, ',');
                    boolean found = false;

                    for (String match : matches) {
                        match = match.trim();
                        if (match.isEmpty()) continue;

                        String patternNorm = receiver.normalizeText(match);
                        String matchText = receiver.matchesSymbolsOnly(match) ? (receiver.hasPunctuation(match) ? incomingMessage : strippedPunctuationsIncomingMessage1) : (receiver.hasPunctuation(match) ? strippedIncomingMessage : strippedPunctuationsIncomingMessage2);

                        matchText = receiver.normalizeText(matchText.toLowerCase());

                        if (patternNorm.equals(matchText)) {
                            found = true;
                            break;
                        }
                    }

                    // When no single option matches and the rule text contains commas, the whole
                    // text is also tried as one option. This lets "yes, please" match the message
                    // "yes, please" even though it was split into "yes" and "please".
                    if (!found && receivedMessage.contains(",")) {
                        String matchTrimmed = receivedMessage.trim();
                        String patternNorm = receiver.normalizeText(matchTrimmed);
                        String matchText = receiver.matchesSymbolsOnly(matchTrimmed) ? (receiver.hasPunctuation(matchTrimmed) ? incomingMessage : strippedPunctuationsIncomingMessage1) : (receiver.hasPunctuation(matchTrimmed) ? strippedIncomingMessage : strippedPunctuationsIncomingMessage2);

                        matchText = receiver.normalizeText(matchText.toLowerCase());

                        if (patternNorm.equals(matchText)) {
                            found = true;
                        }
                    }
                    if (found) {
                        // The winning rule's fields are copied. Delay columns that are blank or
                        // not integers become -1, which later falls back to the global delay
                        // settings.
                        replyMessage = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_message"));
                        ruleId = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("_id"));
                        String tempReplyDelay = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay"));
                        String tempReplyDelayMax = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay_max"));
                        String tempMultiReplyDelay = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay"));
                        String tempMultiReplyDelayMax = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                        multipleReplies = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_replies"));
                        label = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("label"));
                        showAd = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("show_ad"));
                        if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("go_to_rule"))) {
                            goToRule = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("go_to_rule"));
                        } else {
                            goToRule = 0;
                        }
                        if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("priority_alert"))) {
                            priorityAlert = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("priority_alert"));
                        } else {
                            priorityAlert = 0;
                        }
                        if (tempReplyDelay != null && !tempReplyDelay.equals("")) {
                            try {
                                ruleReplyDelay = Integer.parseInt(tempReplyDelay);
                            } catch (Exception e) {
                                ruleReplyDelay = -1;
                            }
                        } else {
                            ruleReplyDelay = -1;
                        }
                        if (tempReplyDelayMax != null && !tempReplyDelayMax.equals("")) {
                            try {
                                ruleReplyDelayMax = Integer.parseInt(tempReplyDelayMax);
                            } catch (Exception e) {
                                ruleReplyDelayMax = -1;
                            }
                        } else {
                            ruleReplyDelayMax = -1;
                        }
                        if (tempMultiReplyDelay != null && !tempMultiReplyDelay.equals("")) {
                            try {
                                multipleReplyDelay = Integer.parseInt(tempMultiReplyDelay);
                            } catch (Exception e) {
                                multipleReplyDelay = -1;
                            }
                        } else {
                            multipleReplyDelay = -1;
                        }
                        if (tempMultiReplyDelayMax != null && !tempMultiReplyDelayMax.equals("")) {
                            try {
                                multipleReplyDelayMax = Integer.parseInt(tempMultiReplyDelayMax);
                            } catch (Exception e) {
                                multipleReplyDelayMax = -1;
                            }
                        } else {
                            multipleReplyDelayMax = -1;
                        }
                        ruleFound = true;
                    }

                    // the first wildcard rule is kept as fallback while more specific rules are searched
                    if (receivedMessage.equals("*") && !generalRuleExists) {
                        replyMessage = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_message"));
                        ruleId = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("_id"));
                        String tempReplyDelay = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay"));
                        String tempReplyDelayMax = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay_max"));
                        String tempMultiReplyDelay = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay"));
                        String tempMultiReplyDelayMax = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                        multipleReplies = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_replies"));
                        label = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("label"));
                        showAd = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("show_ad"));
                        if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("go_to_rule"))) {
                            goToRule = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("go_to_rule"));
                        } else {
                            goToRule = 0;
                        }
                        if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("priority_alert"))) {
                            priorityAlert = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("priority_alert"));
                        } else {
                            priorityAlert = 0;
                        }
                        if (tempReplyDelay != null && !tempReplyDelay.equals("")) {
                            try {
                                ruleReplyDelay = Integer.parseInt(tempReplyDelay);
                            } catch (Exception e) {
                                ruleReplyDelay = -1;
                            }
                        } else {
                            ruleReplyDelay = -1;
                        }

                        if (tempReplyDelayMax != null && !tempReplyDelayMax.equals("")) {
                            try {
                                ruleReplyDelayMax = Integer.parseInt(tempReplyDelayMax);
                            } catch (Exception e) {
                                ruleReplyDelayMax = -1;
                            }
                        } else {
                            ruleReplyDelayMax = -1;
                        }

                        if (tempMultiReplyDelay != null && !tempMultiReplyDelay.equals("")) {
                            try {
                                multipleReplyDelay = Integer.parseInt(tempMultiReplyDelay);
                            } catch (Exception e) {
                                multipleReplyDelay = -1;
                            }
                        } else {
                            multipleReplyDelay = -1;
                        }

                        if (tempMultiReplyDelayMax != null && !tempMultiReplyDelayMax.equals("")) {
                            try {
                                multipleReplyDelayMax = Integer.parseInt(tempMultiReplyDelayMax);
                            } catch (Exception e) {
                                multipleReplyDelayMax = -1;
                            }
                        } else {
                            multipleReplyDelayMax = -1;
                        }

                        generalRuleExists = true;
                    }
                } else {
                    boolean matched = false;

                    if (patternMatching.equals("normal")) {

                        // "normal" mode. Alternatives are separated by "//", and '*' is a
                        // wildcard. Literal parts are quoted and joined with ".*", then matched
                        // against the whole message ignoring case, with '.' also matching line
                        // breaks. For example, "hello*world" matches "hello big world".
                        // splitPreserveAllTokens keeps empty parts, so "*hi" still starts with
                        // ".*".
                        String[] patterns = StringUtils.splitByWholeSeparator(receiver.normalizeText(receivedMessage), "//");

                        patterns = StringUtils.stripAll(patterns);

                        for (String pattern : patterns) {

                            if (pattern.isEmpty()) continue;

                            String[] parts = StringUtils.splitPreserveAllTokens(pattern, '*');

                            for (int i = 0; i < parts.length; i++) {
                                parts[i] = Pattern.quote(parts[i]);
                            }

                            int pos = 0;
                            StringBuilder patternBuilder = new StringBuilder();

                            for (String r : parts) {
                                patternBuilder.append(r);
                                if (pos < parts.length - 1) {
                                    patternBuilder.append(".*");
                                }
                                pos++;
                            }
                            String wildcardPattern = patternBuilder.toString();

                            if (enabled) {
                                try {
                                    String wildcardRegex = "(?s)(?i)" + wildcardPattern;

                                    // The variant is chosen from the whole rule text, not from the
                                    // single alternative being tested. An invalid built pattern is
                                    // swallowed by the empty catch, and the next alternative is
                                    // tried.
                                    String matchText = receiver.matchesSymbolsOnly(receivedMessage) ? (receiver.hasPunctuation(receivedMessage) ? incomingMessage : strippedPunctuationsIncomingMessage1) : (receiver.hasPunctuation(receivedMessage) ? strippedIncomingMessage : strippedPunctuationsIncomingMessage2);

                                    if (Pattern.matches(wildcardRegex, receiver.normalizeText(matchText))) {
                                        matched = true;
                                        break;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } else if (patternMatching.equals("similar")) {

                        // "similar" mode. Each "//" alternative is stripped and normalized like
                        // the message and handed to isSimilar together with the lowercased
                        // normalized message. Any similar alternative matches.
                        String[] patterns = StringUtils.splitByWholeSeparator(receiver.normalizeText(receivedMessage.toLowerCase()), "//");

                        patterns = StringUtils.stripAll(patterns);

                        for (String pattern : patterns) {

                            if (pattern.isEmpty() || !enabled) continue;

                            String patternText = receiver.stripSpecialChars(pattern);
                            patternText = receiver.stripPunctuation(patternText);
                            patternText = receiver.normalizeText(patternText);

                            if (receiver.isSimilar(patternText, normalized.toLowerCase())) {
                                matched = true;
                                break;
                            }
                        }
                    } else if (patternMatching.equals("expert")) {

                        // "expert" mode uses the rule text as a regular expression that must match
                        // the whole cleaned message. An invalid expression skips the rule.
                        if (enabled) {
                            try {
                                matched = Pattern.matches("" + receivedMessage, incomingMessage);
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    } else if (patternMatching.equals("welcome")) {
                        // "welcome" mode ignores the text and matches only while count_received is
                        // at most 1, that is, on the first message recorded for this conversation.
                        matched = welcome;
                    }

                    // An unmatched pattern, or a pattern_matching value that none of the branches
                    // handles, leaves matched false and skips the rule.
                    if (!matched) {
                        continue;
                    }

                    replyMessage = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_message"));
                    ruleId = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("_id"));
                    String tempReplyDelay = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay"));
                    String tempReplyDelayMax = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("reply_delay_max"));
                    String tempMultiReplyDelay = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay"));
                    String tempMultiReplyDelayMax = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                    multipleReplies = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("multiple_replies"));
                    label = rulesCursor.getString(rulesCursor.getColumnIndexOrThrow("label"));
                    showAd = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("show_ad"));
                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("go_to_rule"))) {
                        goToRule = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("go_to_rule"));
                    } else {
                        goToRule = 0;
                    }
                    if (!rulesCursor.isNull(rulesCursor.getColumnIndexOrThrow("priority_alert"))) {
                        priorityAlert = rulesCursor.getInt(rulesCursor.getColumnIndexOrThrow("priority_alert"));
                    } else {
                        priorityAlert = 0;
                    }
                    if (tempReplyDelay != null && !tempReplyDelay.equals("")) {
                        try {
                            ruleReplyDelay = Integer.parseInt(tempReplyDelay);
                        } catch (Exception e) {
                            ruleReplyDelay = -1;
                        }
                    } else {
                        ruleReplyDelay = -1;
                    }

                    if (tempReplyDelayMax != null && !tempReplyDelayMax.equals("")) {
                        try {
                            ruleReplyDelayMax = Integer.parseInt(tempReplyDelayMax);
                        } catch (Exception e) {
                            ruleReplyDelayMax = -1;
                        }
                    } else {
                        ruleReplyDelayMax = -1;
                    }

                    if (tempMultiReplyDelay != null && !tempMultiReplyDelay.equals("")) {
                        try {
                            multipleReplyDelay = Integer.parseInt(tempMultiReplyDelay);
                        } catch (Exception e) {
                            multipleReplyDelay = -1;
                        }
                    } else {
                        multipleReplyDelay = -1;
                    }

                    if (tempMultiReplyDelayMax != null && !tempMultiReplyDelayMax.equals("")) {
                        try {
                            multipleReplyDelayMax = Integer.parseInt(tempMultiReplyDelayMax);
                        } catch (Exception e) {
                            multipleReplyDelayMax = -1;
                        }
                    } else {
                        multipleReplyDelayMax = -1;
                    }
                    ruleFound = true;
                }
            }

            // ruleGeneral is passed to DelayedReplyTask to tell a wildcard fallback reply from a
            // specifically matched one.
            boolean ruleGeneral = false;
            if (!ruleFound && generalRuleExists) {
                ruleFound = true;
                ruleGeneral = true;
                // the loop left the last iterated rule's values; the wildcard rule is "*" in mode "none"
                receivedMessage = "*";
                patternMatching = "none";
            }

            rulesCursor.close();

            // Auto-ignore. In a private chat, a message equal to ignore_message, or a fired rule
            // listed as "#id" in that comma list (spaces removed), appends this title to
            // ignored_contacts if it is not present. For example, "#3, #8" with rule 8 adds ",
            // Title". The ignore list was read before the rule loop, so this message is still
            // answered.
            String ignore_message = receiver.settings.getString("ignore_message", "");
            ignore_message = ignore_message.trim();

            if (!isGroup && ((ignore_message.equalsIgnoreCase(incomingMessage) && !incomingMessage.isEmpty())
                    || (ruleFound && !ignore_message.isEmpty()
                    && Arrays.asList(StringUtils.splitByWholeSeparator(ignore_message.replace(" ", ""), ",")).contains("#" + ruleId)))) {
                String ignoredContactsOld = receiver.settings.getString("ignored_contacts", "");
                Pattern p = Pattern.compile("" + Pattern.quote(conversationTitle) + "");
                Matcher m = p.matcher(ignoredContactsOld);
                if (!m.find()) {
                    String ignoredContactsNew = ignoredContactsOld.trim().isEmpty() ? conversationTitle : ignoredContactsOld + ", " + conversationTitle;
                    receiver.statsEditor.putString("ignored_contacts", ignoredContactsNew);
                    receiver.statsEditor.apply();
                }
            }

            // No rule and no wildcard fallback means the event reports a received but unanswered
            // message and processing ends.
            if (!ruleFound) {
                receiver.sendTaskerEvent(true, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, "", "", "", "", Integer.toString(count_received), "", "", "", "", "");
                return;
            }

            // A rule's own delay wins. Otherwise the global reply_delay is used, and a blank
            // global value leaves 0. The same rule applies to the maximum delay below.
            if (ruleReplyDelay == -1) {
                String delay = receiver.settings.getString("reply_delay", "");
                if (!delay.trim().equals("")) {
                    try {
                        replyDelay = Integer.parseInt(delay);
                    } catch (Exception e) {
                        replyDelay = 0;
                    }
                }
            } else {
                replyDelay = ruleReplyDelay;
            }

            if (ruleReplyDelayMax == -1) {
                String delayMax = receiver.settings.getString("reply_delay_max", "");
                if (!delayMax.trim().equals("")) {
                    try {
                        replyDelayMax = Integer.parseInt(delayMax);
                    } catch (Exception e) {
                        replyDelayMax = 0;
                    }
                }
            } else {
                replyDelayMax = ruleReplyDelayMax;
            }

            // Repeat prevention is in seconds and defaults to "2"; a blank value becomes "0". A
            // non-number leaves timeoutSeconds at 0 while the string is not "0", which never
            // blocks.
            String preventRepeatingRulesTimeout = receiver.settings.getString("prevent_repeating_rules_duration", "2");
            if (preventRepeatingRulesTimeout.trim().equals("")) {
                preventRepeatingRulesTimeout = "0";
            }
            int timeoutSeconds = 0;
            try {
                timeoutSeconds = Integer.parseInt(preventRepeatingRulesTimeout);
            } catch (Exception e) {

            }

            // When enabled, the same rule as last time is blocked inside the timeout, and forever
            // when the timeout is "0". With 2 seconds and rule 5 fired at t, rule 5 is blocked at
            // t + 1 s and allowed at t + 3 s.
            if ((receiver.settings.getBoolean("prevent_repeating_rules", false)) && ((lastRuleId == ruleId && (receiver.tempPrefs.getLong(conversationTitle + "_rule_time", 0) + timeoutSeconds * 1000 > System.currentTimeMillis())) || (lastRuleId == ruleId && preventRepeatingRulesTimeout.equals("0")))) {
                Log.d("prevention", "triggered");
                receiver.sendTaskerEvent(true, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, "", "", "", "", Integer.toString(count_received), "", "", "", "", "");
                return;
            }

            // Without its own action, the notification borrows a cached one whose stripped title
            // and group flag match. The loop does not break, so the last matching entry in
            // pendingReplies is used.
            if (wearReplyAction == null) {
                Log.d("action", "not found, try to restore");
                for (int i = 0; i < receiver.pendingReplies.size(); i++) {
                    ReplyAction pendingReply = (ReplyAction) receiver.pendingReplies.get(i);
                    if (pendingReply.getConversationTitle().equals(conversationTitle.replaceFirst(".*@ ", ""))) {
                        if (pendingReply.isGroup() == isGroup) {
                            wearReplyAction = pendingReply.getAction();
                            replyableActions.clear();
                            replyableActions.addAll(pendingReply.getRemoteInputs());
                            Log.d("action", "not found, restore");
                        }
                    }
                }
            }
            // If no action can be found or restored, there is no way to answer. The message is
            // dropped without a Tasker event.
            if (wearReplyAction == null) {
                return;
            }

            // The hold for this rule and conversation is set below to the end of the previous
            // reply's processing time. Until it passes, new messages for the same rule are dropped
            // without an event.
            boolean holdExpired = receiver.tempPrefs.getLong(conversationTitle + "_rule_" + ruleId + "_hold" , 0) < System.currentTimeMillis();

            if (holdExpired) {

                String tasker_action = "";
                boolean taskerEventSent = false;
                // "gpt3" mode expects at least 11 "<#>"-separated fields, with an optional 12th.
                // Fields 0, 3, 4 and 11 get variables replaced, and all fields go to
                // buildCustomReply. Fewer fields, or a null result, send the event and stop. A
                // successful reply is sent as a single message.
                if (multipleReplies.equals("gpt3")) {
                    String[] messages = StringUtils.splitByWholeSeparatorPreserveAllTokens(replyMessage, "<#>");
                    if (messages.length >= 11) {
                        String recipient = BillingUtils.replaceVariables(receiver.appContext, receiver.settings, receiver.database, incomingMessage, ruleId, receivedMessage, messages[0], patternMatching, conversationTitle, finalIncomingSender, -1L, count_received, count_reply);
                        String recipientNumber = BillingUtils.replaceVariables(receiver.appContext, receiver.settings, receiver.database, incomingMessage, ruleId, receivedMessage, messages[3], patternMatching, conversationTitle, finalIncomingSender, -1L, count_received, count_reply);
                        String recipientId = "";
                        if (messages.length >= 12) {
                            recipientId = BillingUtils.replaceVariables(receiver.appContext, receiver.settings, receiver.database, incomingMessage, ruleId, receivedMessage, messages[11], patternMatching, conversationTitle, finalIncomingSender, -1L, count_received, count_reply);
                        }
                        String body = BillingUtils.replaceVariables(receiver.appContext, receiver.settings, receiver.database, incomingMessage, ruleId, receivedMessage, messages[4], patternMatching, conversationTitle, finalIncomingSender, -1L, count_received, count_reply);
                        replyMessage = BillingUtils.buildCustomReply(receiver.appContext, receiver.analytics, recipient, messages[1], messages[2], recipientNumber, recipientId, body, messages[5], messages[6], messages[7], messages[8], messages[9], messages[10]);
                        multipleReplies = "single";
                    } else {
                        replyMessage = null;
                    }
                    if (replyMessage == null) {
                        receiver.sendTaskerEvent(true, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, "", "", "", "", Integer.toString(count_received), "", "", "", "", "");
                        return;
                    }
                } else if (multipleReplies.equals("dialogflow")) {
                    // Dialogflow v1 mode. The query is the cleaned message cut to 256 characters.
                    // The session id is the cleaned title without '+' cut to 36 characters. Reply
                    // text of the form "x///lang" splits into the value sent with the request and
                    // a URL-encoded language. get() blocks this thread until the request task
                    // finishes.
                    multipleReplies = "all";
                    try {
                        String query = NotificationReceiver.CONTROL_CHARS_PATTERN.matcher(incomingMessage).replaceAll("");
                        query = DeviceStateUtils.truncate(query, 256);

                        String session_id = NotificationReceiver.CONTROL_CHARS_PATTERN.matcher(conversationTitle).replaceAll("").replace("+", "").replaceAll("", "_");
                        session_id = DeviceStateUtils.truncate(session_id, 36);
                        String lang = "";
                        String[] split = StringUtils.splitByWholeSeparator(replyMessage, "///");
                        if (split.length > 1) {
                            replyMessage = split[0].trim();
                            lang = URLEncoder.encode(split[1].trim(), "utf-8");
                        }
                        String dialogflow_url = "https://api.dialogflow.com/v1/query?v=20150910&lang=" + lang + "&query=" + query + "&sessionId=" + session_id;
                        JSONObject response = new DialogflowTask().execute(new String[]{dialogflow_url, replyMessage.trim()}).get();

                        if (response == null) {
                            receiver.sendTaskerEvent(true, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, "", "", "", "", Integer.toString(count_received), "", "", "", "", "");
                            return;
                        } else if (response.has("ar_error")) {
                            Toast.makeText(receiver.appContext, response.getString("ar_error"), Toast.LENGTH_LONG).show();
                            receiver.sendTaskerEvent(true, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, "", "", "", "", Integer.toString(count_received), "", "", "", "", "");
                            return;
                        } else {

                            StringBuilder sb = new StringBuilder();

                            if (!response.getJSONObject("result").getJSONObject("fulfillment").has("messages")) {
                                receiver.sendTaskerEvent(true, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, "", "", "", "", Integer.toString(count_received), "", "", "", "", "");
                                return;
                            }
                            JSONArray messages = response.getJSONObject("result").getJSONObject("fulfillment").getJSONArray("messages");

                            boolean first = true;
                            // Only speech messages of type "0" without a platform are kept, joined
                            // with "<#>". For example, A, a platform entry and B give "A<#>B". An
                            // empty result stops processing.
                            for (int i = 0; i < messages.length(); i++) {
                                JSONObject m = messages.getJSONObject(i);
                                if (m.getString("type").equals("0")) {
                                    if (!m.has("platform")) {
                                        if (!first) sb.append("<#>");
                                        sb.append(m.getString("speech"));
                                        first = false;
                                    }
                                }
                            }
                            replyMessage = sb.toString();
                            if (replyMessage.trim().isEmpty()) {
                                receiver.sendTaskerEvent(true, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, "", "", "", "", Integer.toString(count_received), "", "", "", "", "");
                                return;
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("content_type", "dialogflow_reply");
                            receiver.analytics.logEvent("dialogflow_reply", bundle);
                            try {
                                // A missing result action still sends an event, but the reply goes
                                // ahead with an empty action.
                                tasker_action = response.getJSONObject("result").getString("action");
                            } catch (Exception ignored) {
                                receiver.sendTaskerEvent(true, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, "", "", "", "", Integer.toString(count_received), "", "", "", "", "");
                                ignored.printStackTrace();
                                tasker_action = "";
                            }

                        }
                    } catch (Exception e) {
                        receiver.sendTaskerEvent(true, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, "", "", "", "", Integer.toString(count_received), "", "", "", "", "");
                        e.printStackTrace();
                        return;
                    }
                } else if (multipleReplies.equals("dialogflow2")) {
                    multipleReplies = "all";

                    // Dialogflow v2 returns the reply at index 0 and an action at index 1, or null
                    // on failure, in which case the event is sent and processing stops.
                    String[] replyTemp = BillingUtils.queryDialogflowV2(receiver.appContext, receiver.analytics, incomingMessage, conversationTitle, replyMessage);
                    if (replyTemp == null) {
                        receiver.sendTaskerEvent(true, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, "", "", "", "", Integer.toString(count_received), "", "", "", "", "");
                        return;
                    }
                    replyMessage = replyTemp[0];
                    tasker_action = replyTemp[1];

                } else if (multipleReplies.equals("webhook")) {
                    // The webhook receives the message context and the counters. A null reply
                    // sends the event and stops. Otherwise the mode becomes "all" like the other
                    // external sources.
                    replyMessage = BillingUtils.requestWebhookReply(receiver.appContext, receiver.analytics, packageName, ruleId, incomingMessage, conversationTitle, isGroup, finalIncomingSender, replyMessage, testChat, receiver.settings, receiver.database, receivedMessage, patternMatching, count_received, count_reply);
                    if (replyMessage == null) {
                        receiver.sendTaskerEvent(true, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, "", "", "", "", Integer.toString(count_received), "", "", "", "", "");
                        return;
                    }
                    multipleReplies = "all";

                } else if (multipleReplies.equals("tasker")) {
                    // Broadcast round-trip. The event carries the rule's reply and a random
                    // request id. A receiver listens for the package name + ".TASKER_REPLY." + id,
                    // not exported on Android 13 and later. The thread then waits up to 25
                    // seconds.
                    multipleReplies = "all";

                    // the Tasker event carrying the reply is sent right here
                    taskerEventSent = true;

                    CountDownLatch taskCompletionSignal = new CountDownLatch(1);

                    TaskerReplyHolder replyHolder = new TaskerReplyHolder(ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE));

                    TaskerReplyReceiver taskerReplyReceiver = new TaskerReplyReceiver(taskCompletionSignal, replyHolder);
                    receiver.sendTaskerEvent(true, packageName, "", incomingMessage, conversationTitle, isGroup, finalIncomingSender, false, replyMessage, replyMessage, Integer.toString(ruleId), label, Integer.toString(count_received), "", "", "", "", String.valueOf(replyHolder.getRequestId()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        receiver.registerReceiver(taskerReplyReceiver, new IntentFilter(receiver.getPackageName() + ".TASKER_REPLY." + replyHolder.getRequestId()), Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        receiver.registerReceiver(taskerReplyReceiver, new IntentFilter(receiver.getPackageName() + ".TASKER_REPLY." + replyHolder.getRequestId()));
                    }
                    long timeout = 25;
                    try {
                        taskCompletionSignal.await(timeout, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The receiver is always unregistered after the wait, whether it was answered
                    // or timed out. On a timeout the rule's own reply text is kept.
                    receiver.unregisterReceiver(taskerReplyReceiver);

                    if (taskCompletionSignal.getCount() == 0) {
                        replyMessage = replyHolder.getReply();

                        String go_to_rule_string = replyHolder.getGoToRule();
                        // Only digits are kept from the returned rule target; for example, "rule
                        // #12" becomes 12. A result with no digits leaves goToRule unchanged.
                        go_to_rule_string = go_to_rule_string.replaceAll("[^0-9]", "");
                        if (!go_to_rule_string.isEmpty()) {
                            try {
                                goToRule = Integer.parseInt(go_to_rule_string);
                            } catch (NumberFormatException e) {
                            }
                        }
                    }

                }

                // A maximum of 0, or one below the minimum, collapses to the minimum. For example,
                // delay 5 with max 0 becomes 5..5, and delay 3 with max 8 picks from 3 to 8
                // through nextInt(6) + 3.
                if (multipleReplyDelayMax == 0 || multipleReplyDelay > multipleReplyDelayMax) {
                    multipleReplyDelayMax = multipleReplyDelay;
                }

                if (replyDelayMax == 0 || replyDelay > replyDelayMax) {
                    replyDelayMax = replyDelay;
                }

                int selectedReplyDelay = 0;
                if (replyDelayMax >= replyDelay) {
                    selectedReplyDelay = receiver.random.nextInt(replyDelayMax - replyDelay + 1) + replyDelay;
                }
                // The parts are counted only to estimate timing. Each extra part adds the maximum
                // gap, so "Hi<#>How are you" with a delay of 4 and a gap of 2 gives
                // replyProcessTime 6 seconds.
                String[] messages = StringUtils.stripAll(StringUtils.splitByWholeSeparator(replyMessage, "<#>"));
                long replyProcessTime = selectedReplyDelay + (messages.length - 1) * multipleReplyDelayMax;

                // The incremented totals are only computed here and handed to DelayedReplyTask.
                // Nothing in this method stores them back into settings.
                long groupReplyCount = receiver.settings.getLong("reply_count_group", 0);
                long contactReplyCount = receiver.settings.getLong("reply_count_contact", 0);
                long newGroupReplyCount = isGroup ? groupReplyCount + 1 : groupReplyCount;
                long newContactReplyCount = isGroup ? contactReplyCount : contactReplyCount + 1;
                long totalCount = groupReplyCount + contactReplyCount + 1;

                long totalDayCount = receiver.settings.getLong("reply_count_day", 0) + 1;

                long functionExecutionTime = System.currentTimeMillis() - startTime;

                // On the first reply of a new day, the stored day count and date are reset. Test
                // chats do not trigger the reset.
                if (!DateUtils.isToday(receiver.lastDate) && !testChat) {
                    receiver.statsEditor.putLong("date", System.currentTimeMillis());
                    receiver.statsEditor.putLong("reply_count_day", 0);
                    receiver.lastDate = System.currentTimeMillis();
                    receiver.statsEditor.apply();
                }
                // At 500 or more replies counted for the day, a real chat gets no reply. Instead a
                // high-priority notification with id 500 opens MainActivity with
                // show_purchase_dialog. Test chats and a set replyDisabled bypass this branch.
                if (!testChat && !receiver.replyDisabled && (receiver.settings.getLong("reply_count_day", 0) >= 500)) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(receiver.getApplicationContext(), NotificationReceiver.NOTIFICATION_CHANNEL_ID_ENABLE)
                            .setSmallIcon(R.drawable.autoresponderai_white)
                            .setLargeIcon(BitmapFactory.decodeResource(receiver.appContext.getResources(), R.drawable.launcher))
                            .setContentTitle(receiver.appContext.getResources().getString(R.string.daily_limit_reached))
                            .setContentText(receiver.appContext.getResources().getString(R.string.daily_limit_reached_text))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(receiver.appContext.getResources().getString(R.string.daily_limit_reached_text)))
                            .setColor(ContextCompat.getColor(receiver.getApplicationContext(), R.color.colorAccent))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true);
                    Intent intent = new Intent(receiver.getApplicationContext(), MainActivity.class);
                    intent.putExtra("show_purchase_dialog", true);
                    builder.setContentIntent(PendingIntent.getActivity(receiver.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    NotificationManager notificationManager = (NotificationManager) receiver.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(500, builder.build());
                } else {

                    // The wake lock times out after the whole processing time plus 5 s; for
                    // example, 6 seconds gives 11,000 ms. It is handed to DelayedReplyTask
                    // together with every value it needs.
                    PowerManager powerManager = (PowerManager) receiver.appContext.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoResponder:DelayWakeLock");

                    wakeLock.acquire(1000 * replyProcessTime + 5000);
                    Handler autoReplyHandler = new Handler(receiver.replyLooper);

                    DelayedReplyTask notificationReplyRunnable = new DelayedReplyTask(this, replyMessage, multipleReplies,
                            multipleReplyDelayMax, multipleReplyDelay, incomingMessage, ruleId,
                            receivedMessage, patternMatching, conversationTitle,
                            finalIncomingSender, functionExecutionTime, count_received, count_reply, replyableActions,
                            extras, wearReplyAction, selectedReplyDelay, isGroup, ruleGeneral,
                            showAd, welcome, testChat, packageName, priorityAlert,
                            userId, replyProcessTime, taskerEventSent, tasker_action, label,
                            newContactReplyCount, newGroupReplyCount,
                            totalCount, totalDayCount, contactId, wakeLock, goToRule);
                    // The task runs on the receiver's reply looper after the chosen delay,
                    // converted from seconds to milliseconds.
                    autoReplyHandler.postDelayed(notificationReplyRunnable, 1000 * selectedReplyDelay);
                    if (replyProcessTime != 0) {
                        // The hold is only written when some delay exists. Immediate single
                        // replies therefore never block the next message for the same rule.
                        receiver.tempEditor.putLong(conversationTitle + "_rule_" + ruleId + "_hold" , System.currentTimeMillis() + 1000 * replyProcessTime);
                        receiver.tempEditor.apply();
                    }
                }

            }
        }

    }
