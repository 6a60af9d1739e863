package syvovex.autoresponderforfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jb.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {

    public static final String FREE_LINK = "\nhttps://play.google.com/store/apps/details?id=syvovex.autoresponderforfb";

    private AppHarness app;

    @Before
    public void setUp() {
        app = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance(app.context).getWritableDatabase();
    }

    /**
     * Posts the message and returns what the chat app got back; silence is waited for.
     */
    private List<String> answer(String sender, String message, int expected) throws Exception {
        int before = app.replies.size();
        app.post(sender, message);
        if (expected == 0) {
            app.settle(1200);
        } else {
            app.awaitReplies(before + expected, 5000);
            app.settle(300);
        }
        return app.replies.subList(before, app.replies.size());
    }

    @Test
    public void exactRuleAnswersThroughTheReplyActionAndRecordsIt() throws Exception {
        int rule = app.addRule("hello", "Hi there", "none", "single");
        app.bindListener();
        assertEquals(Arrays.asList("Hi there" + FREE_LINK), answer("Alice", "Hello!", 1));
        assertEquals(0, answer("Alice", "Goodbye", 0).size());

        Cursor contact = db().rawQuery("SELECT received_count, reply_count, is_group FROM contacts WHERE contact_name = ?", new String[]{"Alice"});
        assertTrue(contact.moveToFirst());
        assertEquals(2, contact.getInt(0));
        assertEquals(1, contact.getInt(1));
        assertEquals(0, contact.getInt(2));
        contact.close();
        Cursor stat = db().rawQuery("SELECT messenger_package_name, rule_id, contact_name, received_message, reply_message, "
                + "multiple_reply_number, received_count, is_group, priority FROM reply_stats", null);
        assertEquals(1, stat.getCount());
        stat.moveToFirst();
        assertTrue(stat.getString(0).startsWith(AppHarness.CHAT_PACKAGE + "@"));
        assertEquals(rule, stat.getInt(1));
        assertEquals("Alice", stat.getString(2));
        assertEquals("Hello!", stat.getString(3));
        assertEquals("Hi there", stat.getString(4));
        assertEquals(1, stat.getInt(5));
        assertEquals(1, stat.getInt(6));
        assertEquals(0, stat.getInt(7));
        assertEquals(0, stat.getInt(8));
        stat.close();
    }

    @Test
    public void matchModesAnswerTheirExampleOnly() throws Exception {
        app.addRule("hello*//*price*", "pattern", "normal", "single");
        app.addRule("how are you doing", "similar", "similar", "single");
        app.addRule("(?i)order \\d+", "expert", "expert", "single");
        app.bindListener();
        // normal rules are stored lower-case and match without case
        assertEquals("pattern" + FREE_LINK, answer("Ann", "Hello world", 1).get(0));
        assertEquals("pattern" + FREE_LINK, answer("Ann", "What is the PRICE?", 1).get(0));
        assertEquals("similar" + FREE_LINK, answer("Ann", "How are you doin", 1).get(0));
        assertEquals("expert" + FREE_LINK, answer("Ann", "Order 42", 1).get(0));
        assertEquals(0, answer("Ann", "say hello", 0).size());
        assertEquals(0, answer("Ann", "Order forty", 0).size());
    }

    @Test
    public void welcomeRuleAnswersTheFirstMessageOnly() throws Exception {
        app.addRule("%Welcome_message%", "Welcome!", "welcome", "single");
        app.bindListener();
        assertEquals("Welcome!" + FREE_LINK, answer("Bob", "hi", 1).get(0));
        assertEquals(0, answer("Bob", "hi again", 0).size());
    }

    @Test
    public void replyModesSendAllInOrderOneAtRandomOrNothing() throws Exception {
        app.addRule("all", "one<#>two<#>three", "none", "all");
        app.addRule("random", "red<#>green", "none", "random");
        int silent = app.addRule("quiet", "###", "none", "single");
        app.addRule("hours", "###<#>Open 9 to 5", "none", "all");
        app.bindListener();
        assertEquals(Arrays.asList("one" + FREE_LINK, "two", "three"), answer("Cid", "all", 3));
        assertEquals(Arrays.asList("Open 9 to 5" + FREE_LINK), answer("Cid", "hours", 1));
        String random = answer("Cid", "random", 1).get(0);
        assertTrue(random, random.equals("red" + FREE_LINK) || random.equals("green" + FREE_LINK));
        assertEquals(0, answer("Cid", "quiet", 0).size());
        Cursor executed = db().rawQuery("SELECT rule_id FROM rule_executed WHERE sender = ? AND rule_id = ?",
                new String[]{"Cid", String.valueOf(silent)});
        assertEquals(1, executed.getCount());
        executed.close();
    }

    @Test
    public void variablesHeaderAndFooterAreApplied() throws Exception {
        ContentValues replacement = new ContentValues();
        replacement.put("name", "shop");
        replacement.put("replacement", "Corner Shop");
        replacement.put("order_id", 1);
        db().insert("answer_replacements", null, replacement);
        PreferenceManager.getDefaultSharedPreferences(app.context).edit()
                .putString("reply_header", "Away").putString("reply_footer", "Bye").commit();
        app.addRule("*", "%sender% wrote %message% to %shop% (%rule_received_message%)", "none", "single");
        // the wildcard rule answers with its own values, not those of the later rule read after it
        app.addRule("zzz", "no", "expert", "single");
        app.bindListener();
        assertEquals("*Away*\nDan wrote where? to Corner Shop (*)\nBye" + FREE_LINK, answer("Dan", "where?", 1).get(0));
    }

    @Test
    public void subRuleAnswersOnlyAfterItsParent() throws Exception {
        int parent = app.addRule("order", "Which size?", "none", "single");
        int child = app.addRule("large", "Large it is", "none", "single");
        ContentValues values = new ContentValues();
        values.put("subrule_of", parent);
        db().update("rules", values, "_id = ?", new String[]{String.valueOf(child)});
        app.bindListener();
        assertEquals(0, answer("Eve", "large", 0).size());
        assertEquals("Which size?" + FREE_LINK, answer("Eve", "order", 1).get(0));
        assertEquals("Large it is" + FREE_LINK, answer("Eve", "large", 1).get(0));
    }

    @Test
    public void recipientsDecideBetweenContactsAndGroups() throws Exception {
        app.addRule("hi", "group hello", "none", "single", "RECIPIENTS", "g");
        app.addRule("hi", "contact hello", "none", "single", "RECIPIENTS", "c");
        app.bindListener();
        assertEquals("contact hello" + FREE_LINK, answer("Fay", "hi", 1).get(0));
        app.post("Gus", "hi", "Team");
        assertEquals("group hello" + FREE_LINK, app.awaitReplies(2, 5000).get(1));
    }

    @Test
    public void specificTimesAreReadAsTheHoursWritten() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String now = hour + "-" + (hour + 1);
        String later = (hour + 2) % 24 + "-" + ((hour + 2) % 24 + 1);
        app.addRule("later", "not now", "none", "single", "TIME", "1", "MO", later, "TU", later, "WE", later,
                "TH", later, "FR", later, "SA", later, "SU", later);
        app.addRule("now", "open", "none", "single", "TIME", "1", "MO", now, "TU", now, "WE", now,
                "TH", now, "FR", now, "SA", now, "SU", now);
        app.bindListener();
        assertEquals(0, answer("Hal", "later", 0).size());
        assertEquals("open" + FREE_LINK, answer("Hal", "now", 1).get(0));
    }

    @Test
    public void pausedRuleAndPausedAppSendNothing() throws Exception {
        app.addRule("ping", "pong", "none", "single", "PAUSE_TYPE", "minutes", "PAUSE_VALUE", "5");
        app.bindListener();
        assertEquals("pong" + FREE_LINK, answer("Ivy", "ping", 1).get(0));
        // the rule pauses for 5 minutes for this sender
        assertEquals(0, answer("Ivy", "ping", 0).size());
        assertEquals("pong" + FREE_LINK, answer("Joe", "ping", 1).get(0));
        // the "paused" file stops all replies
        app.context.openFileOutput("paused", Context.MODE_PRIVATE).close();
        assertEquals(0, answer("Kim", "ping", 0).size());
    }

    @Test
    public void packageAndChannelFiltersDropOtherNotifications() throws Exception {
        app.addRule("*", "caught", "none", "single");
        PreferenceManager.getDefaultSharedPreferences(app.context).edit()
                .putString("package_name_simple", "custom").putString("package_name", "com.other.app").commit();
        app.bindListener();
        assertEquals(0, answer("Lea", "hello", 0).size());
    }

    @Test
    public void priorityRuleAlertsTheUser() throws Exception {
        app.addRule("urgent", "On it", "none", "single", "PRIORITY_NOTIFICATION", "1");
        app.bindListener();
        assertEquals("On it" + FREE_LINK, answer("Ned", "urgent", 1).get(0));
        NotificationManager manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean alerted = false;
        for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
            alerted |= "Ned".equals(notification.extras.getString(android.app.Notification.EXTRA_TITLE));
        }
        assertTrue(alerted);
    }

    @Test
    public void deviceStatesContactListsAndDelaysAreHonoured() throws Exception {
        app.addRule("charge", "charging", "none", "single", "REQ_CHARGING", "1");
        app.addRule("hey", "not for Zed", "none", "single", "IGNORED_CONTACTS", "Zed");
        app.addRule("later", "after a while", "none", "single", "REPLY_DELAY", "3");
        app.bindListener();
        assertEquals(0, answer("Pia", "charge", 0).size());
        BatteryManager battery = (BatteryManager) app.context.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIsCharging(true);
        assertEquals("charging" + FREE_LINK, answer("Pia", "charge", 1).get(0));
        assertEquals(0, answer("Zed", "hey", 0).size());
        assertEquals("not for Zed" + FREE_LINK, answer("Pia", "hey", 1).get(0));

        app.post("Pia", "later");
        app.settle(100);
        assertEquals(2, app.replies.size());
        assertEquals("after a while" + FREE_LINK, app.awaitReplies(3, 5000).get(2));
    }
}
