/*
 * Listens for posted notifications and hands each one to a NotificationProcessor on a background
 * looper. It also supplies the helpers that processing uses: text normalization, wildcard rule
 * matching, similarity checks, reply-action lookup and delayed reply sending. A reply is sent by
 * putting the messenger's RemoteInput results into an Intent and firing the notification's own
 * PendingIntent, after which counters in the default SharedPreferences, SQLite tables and
 * analytics events are updated. onCreate must run first, because it sets up the preferences,
 * billing objects and the two HandlerThreads that the other methods read. Premium state comes from
 * the billing callbacks and gates database initialization and parts of the reply text, while the
 * foreground notification with id 1337 is posted or removed from onListenerConnected and
 * onStartCommand.
 */
package syvovex.autoresponderforfb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import db.DatabaseInitializer;
import db.StringCodec;

import billing.BillingListener;
import billing.BillingManager;
import billing.PurchaseStore;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Pattern;

import jb.DatabaseHelper;

import mb.BroadcastHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;

import qb.BillingUtils;
import util.HashUtils;

import syvovex.autoresponderforfb.tasker.ui.EditActivityEvent;

/**
 * Runs as the system's notification listener and as the billing listener at once; the billing
 * callback decides premium, which the reply path reads later.
 */
public class NotificationReceiver extends NotificationListenerService implements BillingListener  {

    /**
     * Application context captured in onCreate; used for system services, broadcasts and firing
     * the reply PendingIntent.
     */
    Context appContext;

    /**
     * Looper of the reply HandlerThread, set in onCreate.
     */
    Looper replyLooper;
    /**
     * Set to true together with premium in onBillingSetupDone and never reset in this class.
     */
    boolean replyDisabled = false;
    /**
     * False until onBillingSetupDone finds a purchase; controls database setup, the free-reply
     * counter branch and appendPromo.
     */
    private boolean premium = false;

    Random random = new Random();
    Long lastDate;
    /**
     * Default SharedPreferences holding user options and counters; statsEditor edits the same
     * file, so values applied through it are read back here.
     */
    SharedPreferences settings;
    SharedPreferences.Editor statsEditor;
    /**
     * Private "temp" preferences, emptied on every onCreate so nothing in them survives a service
     * restart.
     */
    SharedPreferences tempPrefs;
    SharedPreferences.Editor tempEditor;
    boolean ready;

    private PurchaseStore purchaseStore;
    private BillingManager billingManager;

    FirebaseAnalytics analytics;

    /**
     * Background thread whose looper runs one NotificationProcessor per posted notification.
     */
    private HandlerThread messageThread;
    private Looper messageLooper;
    private HandlerThread replyThread;

    final ArrayList pendingReplies = new ArrayList();
    DatabaseHelper dataHelper;
    SQLiteDatabase database;

    private FirebaseRemoteConfig remoteConfig = null;

    /**
     * Matches one control, format, private-use or unassigned character, except whitespace, the
     * zero-width joiner and U+FE0F, so emoji sequences built with those two survive.
     */
    static final Pattern CONTROL_CHARS_PATTERN = Pattern.compile( "[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}&&[^\\p{Space}\u200d\ufe0f]]");
    /**
     * Matches one comma-delimited item; an item written as name{value} fills group 2 with the name
     * and group 3 with the text up to the first closing brace, and any other item fills only group
     * 1. For example, "a,b{x y},c" yields "a", then "b{x y}" with groups "b" and "x y", then "c".
     */
    static final Pattern LIST_ITEM_PATTERN = Pattern.compile(",*(([^,]+)\\{(.*?)\\}|[^,]+),*");

    /**
     * DOTALL lets ".*" cross line breaks, so punctuation on any line of a multi-line message
     * counts.
     */
    private static final Pattern HAS_PUNCTUATION_PATTERN = Pattern.compile("(?s).*[\\p{P}].*");
    private static final Pattern PUNCTUATION_PATTERN = Pattern.compile("[\\p{P}]");
    private static final Pattern COMBINING_MARKS_PATTERN = Pattern.compile("[\\p{InCombiningDiacriticalMarks}]");
    private static final Pattern MULTI_SPACE_PATTERN = Pattern.compile("\\s{2,}");
    /**
     * Inside a character class Java treats each surrogate pair as one code point, so this removes
     * the five emoji skin-tone modifiers and U+FE0F one by one.
     */
    private static final Pattern SKIN_TONE_PATTERN = Pattern.compile("[\uD83C\uDFFB\uD83C\uDFFC\uD83C\uDFFD\uD83C\uDFFE\uD83C\uDFFF\uFE0F]");

    /**
     * Despite the name, returns true when the string contains at least one character that is not a
     * letter, digit, punctuation, whitespace, currency sign or combining mark, for example a
     * single emoji among plain words.
     */
    final boolean matchesSymbolsOnly(String str) {
        return SYMBOLS_ONLY_PATTERN.matcher(str).matches();
    }

    final boolean hasPunctuation(String text) {
        return HAS_PUNCTUATION_PATTERN.matcher(text).matches();
    }

    /**
     * Matches any character outside letters, digits, punctuation, whitespace, currency signs and
     * combining marks, plus the zero-width joiner and U+FE0F, so emoji and their joiners are
     * removed together.
     */
    private static final Pattern SPECIAL_CHARS_PATTERN = Pattern.compile("[^\\p{L}\\p{N}\\p{P}\\s\\p{Sc}\\p{Mn}\\p{Mc}]|\u200D|\uFE0F");

    final String stripSpecialChars(String text) {
        return SPECIAL_CHARS_PATTERN.matcher(text).replaceAll("").trim();
    }

    /**
     * Removes every Unicode punctuation character, e.g. "Hi, there!" becomes "Hi there".
     */
    final String stripPunctuation(String text) {
        return PUNCTUATION_PATTERN.matcher(text).replaceAll("").trim();
    }

    /**
     * A rule is a list of alternatives separated by "//"; inside one, "*" stands for any text and
     * everything else is literal, and the whole normalized message must match, ignoring case.
     * Example: for rule "hi*there // help" the first part builds \Qhi\E.*\Qthere\E, which matches
     * "Hi you there" but not "Hi there now", and "help*" would be needed to match "help me".
     */
    final boolean matchesRule(String rule, String message) {
        String[] parts = StringUtils.stripAll(StringUtils.splitByWholeSeparator(normalizeText(rule), "//"));
        for (String part : parts) {
            if (!part.isEmpty()) {
                // Preserving empty tokens keeps leading and trailing stars, so "*hi*" gives "",
                // "hi", "" and thus .*hi.* after joining.
                String[] subparts = StringUtils.splitPreserveAllTokens(part, '*');
                for (int i = 0; i < subparts.length; i++) {
                    // Quoting makes regex characters in the rule literal, so a "?" or "." in a
                    // rule only matches itself.
                    subparts[i] = Pattern.quote(subparts[i]);
                }
                StringBuilder keywords = new StringBuilder();
                int currentIndex = 0;
                for (String keyword : subparts) {
                    keywords.append(keyword);
                    if (currentIndex < subparts.length - 1) {
                        keywords.append(".*");
                    }
                    currentIndex++;
                }
                String string = keywords.toString();
                // A pattern that fails to compile or match counts as no match for that
                // alternative, and the loop moves on to the next one.
                try {
                    if (Pattern.matches("(?s)(?i)" + string, normalizeText(message))) {
                        return true;
                    }
                } catch (Exception ignored) {

                }
            }
        }
        // Reached for an empty rule, a rule made only of separators, or when no alternative
        // matches.
        return false;
    }

    /**
     * Returns false when the "enabled" option is off, and in that case also writes it back as true
     * and calls BillingUtils.notifyEnabledChanged. Otherwise the service counts as enabled unless
     * a file named "paused" exists in the app's private files directory.
     */
    final boolean isServiceEnabled() {
        if (!settings.getBoolean("enabled", true)) {
            statsEditor.putBoolean("enabled", true);
            statsEditor.apply();
            BillingUtils.notifyEnabledChanged(appContext);
            return false;
        }
        return !(getFileStreamPath("paused").exists());
    }

    /**
     * The allowed edit distance is the longer length times (1 - score/100), truncated: with a
     * 20-character message and the default score 50 the limit is 10, so the two are similar when
     * at most 10 single-character edits apart. A score of 100 demands identical text. The bounded
     * LevenshteinDistance returns -1 once the limit is exceeded.
     */
    final boolean isSimilar(String message1, String message2) {
        String longerMessage;
        longerMessage = (message1.length() < message2.length()) ? message2 : message1;
        int length = longerMessage.length();
        int confidenceScore = settings.getInt("similarity_confidence_score", 50);
        int distanceThreshold = (int) (length - confidenceScore / 100f * length);
        LevenshteinDistance levenshteinDistance = new LevenshteinDistance(distanceThreshold);
        return levenshteinDistance.apply(message1, message2) != -1;
    }
    /**
     * Single-letter matchers that ignore case.
     */
    static final Pattern A_PATTERN = Pattern.compile("(?i)a");
    static final Pattern P_PATTERN = Pattern.compile("(?i)p");
    static final Pattern M_PATTERN = Pattern.compile("(?i)m");

    private static final Pattern SYMBOLS_ONLY_PATTERN = Pattern.compile("(?s).*[^\\p{L}\\p{N}\\p{P}\\s\\p{Sc}\\p{Mn}\\p{Mc}].*");

    /**
     * Runs at most once per service instance and only after premium is known; the created instance
     * is not kept, so whatever it does happens in its constructor.
     */
    final void initDatabaseHelper() {
        if (!dbInitialized && premium) {
            new DatabaseInitializer(getApplicationContext());
            dbInitialized = true;
        }
    }
    private boolean dbInitialized = false;

    /**
     * Must be called on a thread with a Looper, because the no-argument Handler posts to the
     * calling thread's looper. When waking is allowed and this is not a test, a screen wake lock
     * is taken for up to 10 seconds and the send is delayed by 1000 ms so the device is awake;
     * otherwise it runs at once. The runnable decorates the reply, fires the action's
     * PendingIntent, then records counters, database rows and analytics events.
     */
    final void sendReplyDelayed(final ArrayList allInputs, final Bundle resultsBundle, final String reply, final NotificationCompat.Action sendAction, final int ruleId, final String from, final int resultsId, final boolean isGroup, final boolean replyAll, final String originalLatestMessage, final int replyCount, final int sequence, final boolean isChat, final boolean isTest, final String packageName, final String participant, final int priority, final int id, final boolean isSilent, final String roomName) {
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        int delay = 0;
        PowerManager.WakeLock wakeLock = null;
        if (pm != null && settings.getBoolean("wake_on_reply", true) && !isTest) {
            try {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AutoResponder:wakeOnReply");
                if (wakeLock != null) {
                    wakeLock.acquire(10000 /*10 sec*/);
                }
                // The delay is set even when newWakeLock returns null, as long as no exception was
                // thrown.
                delay = 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final PowerManager.WakeLock finalWakeLock = wakeLock;
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String finalReply = reply;
                try {
                    Log.i("send_reply", finalReply);

                    // reply header
                    final String replyHeader = settings.getString("reply_header", "");
                    if (replyHeader != null && !replyHeader.trim().isEmpty() && !isSilent) {
                        // The second argument is a set of separator characters, so each \r and
                        // each \n splits on its own. A header "Hi\nThere" becomes
                        // "*Hi*\n*There*\n" before the reply, while blank lines stay unwrapped.
                        final String[] parts = StringUtils.splitPreserveAllTokens(replyHeader, "\r\n");
                        StringBuilder sb = new StringBuilder();
                        for (String part : parts) {
                            if (!part.trim().isEmpty()){
                                sb.append("*").append(part.trim()).append("*");
                            } else {
                                sb.append(part);
                            }
                            sb.append("\n");
                        }
                        // Trimming drops the final newline when the reply is empty, and any
                        // leading blank header lines.
                        finalReply = (sb + finalReply).trim();
                    }
                    // reply footer
                    final String replyFooter = settings.getString("reply_footer", "");
                    if (replyFooter != null && !replyFooter.trim().isEmpty() && !isSilent) {
                        // Each footer line gets its own preceding newline, so footer "Bye" turns
                        // reply "Ok" into "Ok\nBye".
                        final String[] parts = StringUtils.splitPreserveAllTokens(replyFooter, "\r\n");
                        StringBuilder sb = new StringBuilder();
                        for (String part : parts) {
                            sb.append("\n");
                            if (!part.trim().isEmpty()) {
                                part = part.trim();
                            }
                            sb.append(part);
                        }
                        finalReply = (finalReply + sb).trim();
                    }

                    // Synced before the free-user check so the premium flag used below matches the
                    // stored state.
                    BillingUtils.syncPremiumState(NotificationReceiver.this, settings, statsEditor, premium);
                    // Free-user handling runs only for the first reply of a sequence, so a rule
                    // sending several messages adds at most one link or spends at most one counted
                    // reply.
                    if (!premium && sequence == 1 && !isTest && !isSilent) {
                        try {
                            if (remoteConfig == null) {
                                remoteConfig = FirebaseRemoteConfig.getInstance();
                                remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
                            }
                            // While the "dmnds" balance is positive, one unit is spent per reply
                            // and the new balance is broadcast to this app only; at zero the
                            // remote-config link is appended instead. For example, a balance of 3
                            // becomes 2 and the reply is left unchanged.
                            long diamonds = settings.getLong("dmnds", 0);
                            if (diamonds > 0) {
                                statsEditor.putLong("dmnds", --diamonds);
                                statsEditor.apply();
                                Intent enableIntent = new Intent(getPackageName() + ".UPDATE_FREE_REPLIES");
                                enableIntent.putExtra("diamonds", diamonds);
                                enableIntent.setPackage(getPackageName());
                                sendBroadcast(enableIntent);
                            } else {
                                finalReply += "\n" + remoteConfig.getString("try_free_url");
                            }
                        } catch (Exception e) {
                            // Any failure, including in remote config, falls back to appending a
                            // fixed store link, so the reply still goes out.
                            e.printStackTrace();
                            finalReply += "\nhttps://play.google.com/store/apps/details?id=syvovex.autoresponderforfb";
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("content_type", "send_reply_try_free");
                        analytics.logEvent("send_reply_try_free", bundle);
                    }

                    // Silent replies skip sending entirely but still reach the bookkeeping below.
                    if (!isSilent) {
                        // Every RemoteInput of the action gets the same text under its own result
                        // key, since the messenger may read any of them.
                        RemoteInput[] remoteInputs = new RemoteInput[allInputs.size()];
                        Intent replyIntent = new Intent();
                        replyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String tempReply = appendPromo(finalReply, isTest);
                        int i = 0;
                        for (Object o : allInputs) {
                            remoteInputs[i] = (RemoteInput) o;
                            resultsBundle.putCharSequence(remoteInputs[i].getResultKey(), tempReply);
                            i++;
                        }
                        // addResultsToIntent stores the results where the messenger's
                        // RemoteInput.getResultsFromIntent finds them; sending the action's
                        // PendingIntent with this fill-in intent delivers the reply.
                        RemoteInput.addResultsToIntent(remoteInputs, replyIntent, resultsBundle);
                        sendAction.actionIntent.send(appContext, 0, replyIntent);
                    }

                    // Counters are plain read-increment-write pairs on the default preferences,
                    // kept only for real, non-silent replies.
                    if (!isTest && !isSilent) {
                        if (isGroup) {
                            statsEditor.putLong("reply_count_group", settings.getLong("reply_count_group", 0) + 1);
                        } else {
                            statsEditor.putLong("reply_count_contact", settings.getLong("reply_count_contact", 0) + 1);
                        }
                        statsEditor.putLong("reply_count_day", settings.getLong("reply_count_day", 0) + 1);
                        statsEditor.apply();
                    }

                    long timestamp = System.currentTimeMillis();
                    
                    // Runs for silent replies too, so a rule that answers with nothing still
                    // records that it fired for this sender; resultsId is stored as the rule id.
                    updateRuleExecuted(from, resultsId, replyCount);

                    if (!isSilent) {
                        updateContactStats(from, timestamp);
                        // The stored reply is the text passed in, without header, footer or
                        // appended links.
                        insertReplyStat(packageName, resultsId, timestamp, from, isGroup, participant, originalLatestMessage, reply, sequence, priority, replyCount, isTest, roomName);
                    }
                    // Exactly one of send_reply_group_all, send_reply_all, send_reply_group or
                    // send_reply is logged per real reply, followed by send_reply_general; test
                    // replies log only send_reply_test.
                    if (!isSilent) {
                        if (!isTest) {
                            if (isChat) {
                                Bundle bundleChat = new Bundle();
                                bundleChat.putString("content_type", "new_contact_reply");
                                analytics.logEvent("new_contact_reply", bundleChat);
                            }
                            // A non-group sender name that begins with "+" is treated as a phone
                            // number with no saved contact name.
                            if (!isGroup && from.startsWith("+")) {
                                Bundle bundleChat = new Bundle();
                                bundleChat.putString("content_type", "unknown_contact_reply");
                                analytics.logEvent("unknown_contact_reply", bundleChat);
                            }
                            if (replyAll) {
                                if (isGroup) {
                                    Bundle sep = new Bundle();
                                    sep.putString("content_type", "send_reply_group_all");
                                    analytics.logEvent("send_reply_group_all", sep);
                                } else {
                                    Bundle bundleChat = new Bundle();
                                    bundleChat.putString("content_type", "send_reply_all");
                                    analytics.logEvent("send_reply_all", bundleChat);
                                }
                            } else {
                                if (isGroup) {
                                    Bundle bundleChat = new Bundle();
                                    bundleChat.putString("content_type", "send_reply_group");
                                    analytics.logEvent("send_reply_group", bundleChat);
                                } else {
                                    Bundle bundleChat = new Bundle();
                                    bundleChat.putString("content_type", "send_reply");
                                    analytics.logEvent("send_reply", bundleChat);
                                }
                            }
                            Bundle bundleChat = new Bundle();
                            bundleChat.putString("content_type", "send_reply_general");
                            analytics.logEvent("send_reply_general", bundleChat);
                        } else {
                            Bundle bundleChat = new Bundle();
                            bundleChat.putString("content_type", "send_reply_test");
                            analytics.logEvent("send_reply_test", bundleChat);
                        }
                    }
                    // A silent, non-test match is logged as send_no_reply.
                    if (isSilent) {
                        if (!isTest) {
                            Bundle bundleChat = new Bundle();
                            bundleChat.putString("content_type", "send_no_reply");
                            analytics.logEvent("send_no_reply", bundleChat);
                        }
                    }
                } catch (PendingIntent.CanceledException e) {
                    // Only a cancelled PendingIntent is caught here, which happens when the
                    // messenger has withdrawn the notification's action.
                    Log.e("NotificationReceiver", "replyToLastNotification error: " + e.getLocalizedMessage());
                } finally {
                    // The wake lock is released in every case, including after early exceptions,
                    // so the screen is not kept on for the full 10 seconds.
                    if (finalWakeLock != null && finalWakeLock.isHeld()) {
                        finalWakeLock.release();
                    }
                }
            }
        };
        handler.postDelayed(runnable, delay);
    }

    /**
     * Returns the text unchanged for non-premium users and for tests. Otherwise it hashes
     * "Ar.ar.ar." plus the stored "rand_val" divided by three, using integer division so 6, 7 and
     * 8 all hash the same. It appends a decoded fixed line only when that hash equals the stored
     * "rand_val_r".
     */
    private String appendPromo(String sandwich, boolean isTest) {
        if (!premium || isTest) {
            return sandwich;
        }
        long rand = settings.getLong("rand_val", 0);
        String randRepl = settings.getString("rand_val_r", "");
        String h = HashUtils.hash("Ar.ar.ar." + rand / 3);
        if (randRepl.equals(h)) {
            sandwich += "\n" + new String(Base64.decode(StringCodec.decode("qxv0B1jLC3bVBMrLCI5HAq=="), Base64.DEFAULT));
        }
        return sandwich;
    }

    /**
     * Only an action whose input accepts free-form text can carry a typed reply; choice-only
     * inputs are skipped.
     */
    private static boolean hasFreeFormInput(NotificationCompat.Action action) {
        if (action.getRemoteInputs() == null) {
            return false;
        }

        RemoteInput[] remoteInputs = action.getRemoteInputs();
        for (RemoteInput remoteInput : remoteInputs) {
            if (remoteInput.getAllowFreeFormInput()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the persistent status notification. On Android O and later it first registers a
     * low-importance channel with lights and sound off, and registering again on each call only
     * refreshes the channel name. Before O the builder ignores the empty channel id.
     */
    private Notification buildForegroundNotification() {
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelName = getResources().getString(R.string.waiting_for_new_messages);
            channelId = NOTIFICATION_CHANNEL_ID_ENABLE;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_ENABLE, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.setSound(null, null);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId)
                .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher))
                .setSmallIcon(R.drawable.autoresponderai_white)
                .setContentTitle(getResources().getString(R.string.hello_im_your_autoresponder))
                .setContentText(getResources().getString(R.string.waiting_for_new_messages))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSound(null)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        Intent intent = new Intent(appContext, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; UPDATE_CURRENT
        // refreshes the extras of an existing matching one.
        builder.setContentIntent(PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // for api < 33
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            builder.setOngoing(true);
        }

        Notification notification = builder.build();
        return notification;
    }

    /**
     * Regular actions are checked first, then those added through the wearable extender, which
     * some messengers expose only there. The first action with a free-form input wins; otherwise
     * the result is null.
     */
    static NotificationCompat.Action findReplyAction(Notification notification) {
        if (notification != null && notification.actions != null) {
            for (int actionIndex = 0; actionIndex < NotificationCompat.getActionCount(notification); actionIndex++) {
                NotificationCompat.Action action = NotificationCompat.getAction(notification, actionIndex);
                if (hasFreeFormInput(action)) {
                    return action;
                }
            }
        }

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);
        for (NotificationCompat.Action action : wearableExtender.getActions()) {
            if (hasFreeFormInput(action)) {
                return action;
            }
        }
        return null;
    }

    /**
     * Wraps an older car-extender conversation's reply PendingIntent and RemoteInput into a
     * standard action, so it can be sent like any other reply action; returns null if either piece
     * is missing.
     */
    static NotificationCompat.Action buildCarReplyAction(NotificationCompat.CarExtender.UnreadConversation conversation) {
        if (conversation == null) {
            return null;
        }
        PendingIntent replyPendingIntent = conversation.getReplyPendingIntent();
        RemoteInput remoteInput = conversation.getRemoteInput();
        if (replyPendingIntent == null || remoteInput == null) {
            return null;
        }

        return new NotificationCompat.Action.Builder(0, "send_reply", replyPendingIntent).addRemoteInput(remoteInput).build();
    }

    /**
     * The order is accents, then runs of whitespace, then skin tones, so "Café  👍🏽" becomes "Cafe
     * 👍". matchesRule applies it to both the rule and the message so they compare on equal terms.
     */
    final String normalizeText(String text) {
        return stripSkinTones(collapseSpaces(normalizeAccents(text)));
    }

    private String normalizeAccents(String text) {
        if (settings.getBoolean("ignore_accents", true)) {
            // NFKD splits accented letters into base letter plus combining mark and also folds
            // compatibility forms such as ligatures, so removing the marks leaves the plain
            // letters.
            text = Normalizer.normalize(text, Normalizer.Form.NFKD);
            text = COMBINING_MARKS_PATTERN.matcher(text).replaceAll("");
            text = text.trim();
        }
        return text;
    }

    private String stripSkinTones(String text) {
        return SKIN_TONE_PATTERN.matcher(text).replaceAll("");
    }

    private String collapseSpaces(String text) {
        // Any run of two or more whitespace characters, newlines included, becomes a single space.
        return MULTI_SPACE_PATTERN.matcher(text).replaceAll(" ");
    }

    /**
     * Channel id for the foreground notification.
     */
    protected static final String NOTIFICATION_CHANNEL_ID_ENABLE = "notification_receiver";
    /**
     * Query broadcast of the automation plug-in protocol, naming EditActivityEvent as the event's
     * editing activity; it is one static object shared by every sendTaskerEvent call.
     */
    protected static final Intent LOCALE_QUERY_INTENT = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
            .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditActivityEvent.class.getName());

    /**
     * Increments the per-contact reply count and sets last_reply_timestamp, setting
     * first_reply_timestamp only when none is stored; for example, a stored count of 4 becomes 5.
     * With no matching row the cursor reads throw, the counts stay 0 and the update changes
     * nothing, because no row is inserted here.
     */
    private void updateContactStats(String contactName, long currentTimestamp) {
        String[] projection = {"reply_count", "first_reply_timestamp"};
        String selection = "contact_name = ?";
        String[] selectionArgs = {contactName};
        Cursor cursor = database.query("contacts", projection, selection, selectionArgs, null, null, "_id");
        int replyCount = 0;
        long firstReplyTimestamp = 0;
        try {
            cursor.moveToFirst();
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("first_reply_timestamp"))) {
                firstReplyTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("first_reply_timestamp"));
            } else {
                firstReplyTimestamp = 0;
            }
            replyCount = cursor.getInt(cursor.getColumnIndexOrThrow("reply_count"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        cursor.close();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("reply_count", ++replyCount);
            if (firstReplyTimestamp == 0) {
                values.put("first_reply_timestamp", currentTimestamp);
            }
            values.put("last_reply_timestamp", currentTimestamp);
            String whereClause = "contact_name = ?";
            String[] whereArgs = {contactName};
            database.update("contacts", values, whereClause, whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes one row per reply. The messenger column joins package and room as "package@room", and
     * group_participant stays null for one-to-one chats.
     */
    private void insertReplyStat(String packageName, int ruleId, long timestamp, String contactName, boolean isGroup, String participant, String originalLatestMessage, String reply, int sequence, int priority, int replyCount, boolean isTest, String roomName) {
        ContentValues statsValues = new ContentValues();
        statsValues.put("messenger_package_name", packageName + "@" + roomName);
        statsValues.put("rule_id", ruleId);
        statsValues.put("timestamp", timestamp);
        statsValues.put("contact_name", contactName);
        statsValues.put("is_group", isGroup);
        statsValues.put("group_participant", isGroup ? participant : null);
        statsValues.put("received_message", originalLatestMessage);
        statsValues.put("reply_message", reply);
        statsValues.put("multiple_reply_number", sequence);
        statsValues.put("priority", priority);
        statsValues.put("received_count", replyCount);
        statsValues.put("is_test_message", isTest);
        // Insert reply stats
        database.beginTransaction();
        try {
            database.insert("reply_stats", null, statsValues);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Updates the row for this sender and rule, or inserts one when the update touched nothing.
     * The rule id is digits only, so LIKE works as plain equality. If the update throws, the
     * transaction is not marked successful and rolls back, update stays 0, and the insert is
     * tried.
     */
    private void updateRuleExecuted(String senderName, int ruleId, int replyCount) {
        String whereClause = "sender = ?" + " AND rule_id LIKE ?";
        String[] whereArgs = { senderName, String.valueOf(ruleId) };
        ContentValues values = new ContentValues();
        values.put("sender", senderName);
        values.put("rule_id", ruleId);
        values.put("message_count", replyCount);
        values.put("timestamp", System.currentTimeMillis());
        int update = 0;
        database.beginTransaction();
        try {
            update = database.update("rule_executed", values, whereClause, whereArgs);
            database.setTransactionSuccessful();
        } catch (Exception ignore) {
        }
        database.endTransaction();
        if (update == 0) {
            // If no rows were updated, insert a new row
            database.beginTransaction();
            try {
                long newUpdate = database.insert("rule_executed", null, values);
                Log.d("New RuleExecuted w/ ID:", Long.toString(newUpdate));
                database.setTransactionSuccessful();
            } catch (Exception ignore) {
            }
            database.endTransaction();
        }
    }

    /**
     * Packs the reply outcome into string extras, with flags as "1" or "0", and broadcasts them
     * through the plug-in query intent. The sender has the bidirectional embedding marks U+202A to
     * U+202C removed. A failed broadcast is only logged, and the "tasker_event_sent" line is
     * logged either way.
     */
    final void sendTaskerEvent(boolean isEnabled, String packageName, String action, String latestMessage,
                               String from, boolean isGroup, String participant, boolean replyPassed, String originalReply,
                               String modifiedReply, String ruleIdStr, String ruleLabel, String receivedCount,
                               String sentContacts, String sentGroups, String sentTotal, String sentPerDay, String randomMessageId) {
        Bundle bundle = new Bundle();
        bundle.putString("bot_enabled", isEnabled ? "1" : "0");
        bundle.putString("messenger_package", packageName);
        bundle.putString("message", latestMessage);
        bundle.putString("sender", from.replace("\u202a", "").replace("\u202b", "").replace("\u202c", ""));
        bundle.putString("is_group", isGroup ? "1" : "0");
        bundle.putString("group_participant", isGroup ? participant: "");
        bundle.putString("reply_sent", replyPassed ? "1" : "0");
        bundle.putString("raw_reply", originalReply);
        bundle.putString("reply", modifiedReply);
        bundle.putString("rule_id", ruleIdStr);
        bundle.putString("rule_label", ruleLabel);
        bundle.putString("received_count_sender", receivedCount);
        bundle.putString("reply_count_contacts", sentContacts);
        bundle.putString("reply_count_groups", sentGroups);
        bundle.putString("reply_count_all", sentTotal);
        bundle.putString("reply_count_day", sentPerDay);
        bundle.putString("action", action);
        bundle.putString("random_message_id", randomMessageId);
        try {
            // No copy is made, so each call modifies and sends the shared static Intent.
            Intent intent = LOCALE_QUERY_INTENT;
            BroadcastHelper.Tasker.prepareIntent(intent);
            BroadcastHelper.Tasker.addData(intent, bundle);
            appContext.sendBroadcast(intent);
        } catch (Exception e) {
            Log.d("NotificationReceiver", "failed tasker_event_sent", e);
        }
        Log.i("NotificationReceiver", "tasker_event_sent");
    }

    @Override
    public void onBillingClientSetupFailed(int responseCode) {
        Log.d("NotificationReceiver", "onBillingClientSetupFailed");
    }

    @Override
    public void onBillingManagerSetupFinished() {
        Log.d("NotificationReceiver", "onBillingManagerSetupFinished");
    }

    /**
     * Premium is only ever raised here, never lowered, and database setup is tried after the check
     * because it needs premium.
     */
    @Override
    public void onBillingSetupDone() {
        if (isPremium()) {
            replyDisabled = true;
            premium = true;
        }
        initDatabaseHelper();
        BillingUtils.syncPremiumState(this, settings, statsEditor, premium);
    }

    public void disposeBilling() {
        if (billingManager != null) {
            billingManager.destroy();
        }
    }

    /**
     * Reads the purchase store created in onCreate, so it must not be called earlier.
     */
    public boolean isPremium() {
        return (purchaseStore.isPremium());
    }

    public void refreshBilling() {
        if (billingManager != null) {
            billingManager.refresh();
        }
    }

    /**
     * Creates shared state in a fixed order, preferences first, then billing, analytics and the
     * two threads, all of which the other methods rely on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("NotificationReceiver", "onCreate called.");
        appContext = getApplicationContext();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Editor on the same default preferences as settings; the counters written through it are
        // read back through settings.
        statsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        tempPrefs = getSharedPreferences("temp", Context.MODE_PRIVATE);
        tempEditor = getSharedPreferences("temp", Context.MODE_PRIVATE).edit();
        lastDate = settings.getLong("date", 0);
        // Wipes the temp preferences at each start.
        tempEditor.clear().apply();
        purchaseStore = new PurchaseStore(this);
        billingManager = new BillingManager(appContext, purchaseStore.getListener());
        analytics = FirebaseAnalytics.getInstance(this);
        // getLooper blocks until the started thread has prepared its looper, so messageLooper is
        // never null afterwards.
        if (messageThread == null) {
            // Create a new HandlerThread
            messageThread = new HandlerThread("MessageHandlerThread");
            messageThread.start();
        }
        messageLooper = messageThread.getLooper();
        if (replyThread == null) {
            // Create a new HandlerThread
            replyThread = new HandlerThread("ReplyHandlerThread");
            replyThread.start();
        }
        replyLooper = replyThread.getLooper();
    }

    /**
     * Removes the foreground notification, stops billing, then ends both threads with quitSafely,
     * which lets messages already due run but drops those still delayed.
     */
    @Override
    public void onDestroy() {
        stopForeground(true);
        // Remove notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(1337);
        }
        disposeBilling();
        super.onDestroy();
        Log.d("NotificationReceiver", "onDestroy called.");
        if (messageThread != null) {
            messageThread.quitSafely();
            messageThread = null;
        }
        if (replyThread != null) {
            replyThread.quitSafely();
            replyThread = null;
        }
        BillingUtils.updateServiceState(appContext);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.d("NotificationReceiver", "Listener connected.");
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "notiflistener_connected");
        analytics.logEvent("notiflistener_connected", bundle);
        // Foreground status is taken only when the service is enabled and not paused; on Android
        // 14 and later startForeground needs an explicit service type, here special use.
        if (isServiceEnabled()) {
            Notification notification = buildForegroundNotification();

            // Get the NotificationManager system service
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Check if the NotificationManager service is available
            if (notificationManager != null) {
                // Post the notification to the system
                notificationManager.notify(1337, notification);
            }

            // Start the service in the foreground with the notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1337, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(1337, notification);
            }
        }
        BillingUtils.updateServiceState(this);

        // show the welcome screen on first start
        Handler handler = new Handler();
        // The welcome check runs 200 ms later on the main looper, where listener callbacks arrive,
        // and opens Welcome as a new task only while "isFirstStart" is still true.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (settings.getBoolean("isFirstStart", true)) {
                    startActivity(new Intent(appContext, Welcome.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        };
        handler.postDelayed(runnable, 200);
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.d("NotificationReceiver", "Listener disconnected.");
    }

    /**
     * Keeps the main thread free by posting all processing to the single message thread, where
     * notifications are handled in arrival order. With multi-user support off, notifications from
     * other device users or work profiles are dropped before that.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification notificationPosted) {
        // Ignore "ongoing" notifications like ringing or music playing
        if (notificationPosted.isOngoing()) return;
        // Check for multi-user support
        if (!settings.getBoolean("multi_user_support", true) && !android.os.Process.myUserHandle().equals(notificationPosted.getUser())) {
            return;
        }
        // Submit a runnable task to the message handler's Looper
            Handler handler = new Handler(messageLooper);
            handler.post(new NotificationProcessor(this, notificationPosted, notificationPosted));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notificationRemoved) {
        super.onNotificationRemoved(notificationRemoved);
    }

    /**
     * A null intent or any action other than the app's own disable and enable actions only
     * refreshes service state. START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("NotificationReceiver", "NotificationListener onStartCommandCalled");
        // If the intent is for disabling the service, stop the service in the foreground and remove the notification
        if (intent != null && intent.getAction() != null && intent.getAction().equals(getPackageName() + ".DISABLE_ACTION")) {
            stopForeground(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Check if the NotificationManager service is available
            if (notificationManager != null) {
                notificationManager.cancel(1337);
            }
            // If the intent is for enabling the service, start the service in the foreground with a notification
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals(getPackageName() + ".ENABLE_ACTION")) {
            Notification notification = buildForegroundNotification();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(1337, notification);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1337, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(1337, notification);
            }
        }
        BillingUtils.updateServiceState(appContext);
        return START_STICKY;
    }
}
