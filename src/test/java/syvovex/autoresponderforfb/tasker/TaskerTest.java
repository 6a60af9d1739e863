/*
 * Drives the Tasker plug-in side through AppHarness. fire runs a plug-in action and returns the
 * bundle handed back to Tasker; post delivers a message to the bound listener, and settle or
 * awaitReplies wait for the replies it sends. setUp registers a receiver that keeps a copy of each
 * REQUEST_QUERY broadcast, which is how the app signals an event. query then plays Tasker's part:
 * it sends QUERY_CONDITION as an ordered broadcast with those extras and reads back the result
 * code and variables. Rule state is read straight from the rules table.
 */
package syvovex.autoresponderforfb.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvovex.autoresponderforfb.AutoReplyTest.FREE_LINK;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jb.DatabaseHelper;
import mb.BroadcastHelper;
import syvovex.autoresponderforfb.AppHarness;
import syvovex.autoresponderforfb.NotificationReceiver;
import syvovex.autoresponderforfb.R;
import syvovex.autoresponderforfb.tasker.ui.EditActivity;

@RunWith(RobolectricTestRunner.class)
public class TaskerTest {

    private AppHarness app;
    /** What Tasker received: the event's REQUEST_QUERY broadcasts. */
    private final List<Intent> requestQueries = new ArrayList<>();

    @Before
    public void setUp() {
        app = new AppHarness();
        app.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requestQueries.add(new Intent(intent));
            }
        }, new IntentFilter("com.twofortyfouram.locale.intent.action.REQUEST_QUERY"), Context.RECEIVER_EXPORTED);
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    /**
     * The listener gets 1200 ms to react; the growth of the reply list is the count, 0 when
     * nothing was sent.
     */
    private int answered(String sender, String message) throws Exception {
        int before = app.replies.size();
        app.post(sender, message);
        app.settle(1200);
        return app.replies.size() - before;
    }

    /**
     * Gives the disabled column as text, "1" or "0" here, or null once the row is gone, which is
     * how deletion is checked.
     */
    private String disabled(int rule) {
        Cursor cursor = DatabaseHelper.getInstance(app.context).getReadableDatabase()
                .rawQuery("SELECT disabled FROM rules WHERE _id = ?", new String[]{String.valueOf(rule)});
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    @Test
    public void pauseUnpauseAndToggleChangeWhatTheListenerDoes() throws Exception {
        app.addRule("*", "here", "none", "single");
        app.bindListener();
        // Pausing creates the "paused" file and starts the service with DISABLE_ACTION, after
        // which the rule answers nothing.
        app.fire("pause");
        assertTrue(app.context.getFileStreamPath("paused").exists());
        Intent told = shadowOf(app.context).getNextStartedService();
        assertEquals(app.context.getPackageName() + ".DISABLE_ACTION", told.getAction());
        assertEquals(0, answered("Ann", "one"));
        // Toggling from paused removes the file and sends ENABLE_ACTION; the next toggle pauses
        // again and unpause resumes, so the replies go 0, 1, 0, 1.
        app.fire("toggle");
        assertFalse(app.context.getFileStreamPath("paused").exists());
        assertEquals(app.context.getPackageName() + ".ENABLE_ACTION", shadowOf(app.context).getNextStartedService().getAction());
        assertEquals(1, answered("Ann", "two"));
        app.fire("toggle");
        assertEquals(0, answered("Ann", "three"));
        app.fire("unpause");
        assertEquals(1, answered("Ann", "four"));
    }

    @Test
    public void ruleActionsChangeTheRules() throws Exception {
        int rule = app.addRule("hi", "first", "none", "single");
        // add_rule reports the new id in %rule_id_action; expecting rule + 1 relies on ids being
        // given out in sequence.
        assertEquals(String.valueOf(rule + 1), app.fire("add_rule", "RECEIVED_MESSAGE", "x", "SEND_MESSAGE", "y",
                "RECIPIENTS", "b", "MULTIPLE_ANSWERS", "single").getString("%rule_id_action"));
        String id = String.valueOf(rule);
        app.fire("disable_rule", "RULE_ID", id);
        assertEquals("1", disabled(rule));
        app.fire("toggle_rule", "RULE_ID", id);
        assertEquals("0", disabled(rule));
        // This toggle sets disabled back to "1", so the enable_rule below has a change to make.
        app.fire("toggle_rule", "RULE_ID", id);
        // a rule id that no longer exists changes nothing and still answers Tasker
        assertNotNull(app.fire("toggle_rule", "RULE_ID", "999"));
        app.fire("enable_rule", "RULE_ID", id);
        assertEquals("0", disabled(rule));
        // The edited rule listens for "HI" yet must answer the posted "hi"; FREE_LINK is appended
        // because no purchase is recorded.
        app.fire("edit_rule", "RULE_ID", id, "RECEIVED_MESSAGE", "HI", "SEND_MESSAGE", "edited", "PATTERN_MATCHING", "none",
                "MULTIPLE_ANSWERS", "single", "RECIPIENTS", "b", "SPECIFIC_CONTACTS", "", "IGNORED_CONTACTS", "");
        app.bindListener();
        app.post("Bea", "hi");
        assertEquals("edited" + FREE_LINK, app.awaitReplies(1, 5000).get(0));
        app.fire("delete_rule", "RULE_ID", id);
        assertNull(disabled(rule));
    }

    @Test
    public void editScreenBuildsTheBundleForTheRuleEditorsRule() throws Exception {
        Activity edit = Robolectric.buildActivity(EditActivity.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
        Spinner actions = edit.findViewById(R.id.action_spinner);
        // Actions are chosen by their index in tasker_actions; toggle_rule without a rule id gets
        // an error and the screen stays open.
        actions.setSelection(Arrays.asList(edit.getResources().getStringArray(R.array.tasker_actions)).indexOf("toggle_rule"));
        edit.findViewById(R.id.save).performClick();
        assertNotNull(((EditText) edit.findViewById(R.id.rule_id)).getError());
        assertFalse(edit.isFinishing());

        actions.setSelection(Arrays.asList(edit.getResources().getStringArray(R.array.tasker_actions)).indexOf("add_rule"));
        edit.findViewById(R.id.save).performClick();
        // For add_rule, save starts the rule editor for a result with data "add_rule" instead of
        // finishing.
        Intent editorIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("add_rule", editorIntent.getStringExtra("data"));

        Activity editor = Robolectric.buildActivity(TaskerAddEditRule.class, editorIntent).setup().get();
        ((EditText) editor.findViewById(R.id.received_message)).setText("Price");
        ((EditText) editor.findViewById(R.id.reply_message)).setText("It costs 5");
        editor.findViewById(R.id.fab).performClick();
        // The result is received under the Turkish locale, where upper-casing "i" gives a dotted
        // capital, and the default is restored after; the bundle keys asserted below must still
        // match.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        shadowOf(edit).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        Locale.setDefault(locale);

        Intent result = shadowOf(edit).getResultIntent();
        assertNotNull(result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        Bundle bundle = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        assertEquals("add_rule", bundle.getString(AppHarness.EXTRA));
        assertEquals("It costs 5", bundle.getString(AppHarness.EXTRA + "_SEND_MESSAGE"));
        assertEquals("Price", bundle.getString(AppHarness.EXTRA + "_RECEIVED_MESSAGE"));
        // Firing the returned bundle adds the rule as Tasker would, and the posted "price" must
        // then match "Price".
        app.fire(bundle);
        app.bindListener();
        app.post("Cal", "price");
        assertEquals("It costs 5" + FREE_LINK, app.awaitReplies(1, 5000).get(0));
    }

    @Test
    public void aPostedMessageFiresTheEventWithItsVariables() throws Exception {
        app.addRule("hello", "Hi %sender%", "none", "single");
        app.bindListener();
        app.post("Dee", "hello");
        app.awaitReplies(1, 5000);
        app.settle(300);
        Intent event = requestQueries.get(requestQueries.size() - 1);
        assertEquals("syvovex.autoresponderforfb.tasker.ui.EditActivityEvent",
                event.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));

        Bundle variables = query(event.getExtras());
        // 16 is the Locale plug-in API's satisfied result, carrying message, sender, expanded
        // reply and sent flag as variables; a query without the event's extras gets 17,
        // unsatisfied.
        assertEquals(16, lastResultCode);
        assertEquals("hello", variables.getString("%message"));
        assertEquals("Dee", variables.getString("%sender"));
        assertEquals("Hi Dee", variables.getString("%reply"));
        assertEquals("1", variables.getString("%reply_sent"));

        query(new Bundle());
        assertEquals(17, lastResultCode);
    }

    private int lastResultCode;

    /**
     * Tasker's QUERY_CONDITION, with the extras the event passed through.
     */
    private Bundle query(Bundle extras) {
        Intent query = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setPackage(app.context.getPackageName()).putExtras(extras);
        final Bundle[] variables = new Bundle[1];
        app.context.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lastResultCode = getResultCode();
                variables[0] = getResultExtras(true).getBundle(BroadcastHelper.EXTRA_VARIABLES);
            }
        }, null, 18, null, null);
        // Idling delivers the ordered broadcast and runs the final receiver before the variables
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return variables[0];
    }

    @Test
    public void taskerReplyModeSendsTaskersAnswerOrItsOwnTextAfterTheTimeout() throws Exception {
        app.addRule("*", "Timeout", "none", "tasker");
        NotificationReceiver listener = app.bindListener();
        app.post("Eli", "what now?");
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for the event broadcast, 50 ms at a time.
        while (requestQueries.isEmpty() && System.currentTimeMillis() < end) {
            app.settle(50);
        }
        Bundle data = BroadcastHelper.Tasker.getData(requestQueries.get(0));
        // The reply action must quote the random_message_id from the event data so that Tasker's
        // text answers that message.
        app.fire("reply", "DIRECT_REPLY", "Tasker says hi", "RANDOM_MESSAGE_ID", data.getString("random_message_id"));
        assertEquals("Tasker says hi" + FREE_LINK, app.awaitReplies(1, 5000).get(0));

        app.post("Fay", "anyone?");
        // Fay's message gets no answer from Tasker, so after the timeout (waited for up to 35 s)
        // the rule's own text is sent as the second reply.
        assertEquals("Timeout" + FREE_LINK, app.awaitReplies(2, 35000).get(1));
        assertNotNull(listener);
    }
}
