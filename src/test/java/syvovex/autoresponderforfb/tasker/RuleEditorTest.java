/*
 * Drives the rule editor activity under Robolectric. Each test opens it with a data extra,
 * "add_rule" or "edit_rule", plus a rule id when editing. It then fills the views, presses the
 * save button and reads the result intent the activity finishes with. Tests that need premium
 * record the purchase through the billing stub before opening the editor. The result extras show
 * how each reply mode is packed into reply_message: several replies joined by "<#>", GPT settings
 * as twelve "<#>" fields, and webhooks with "<##>" before the headers.
 */
package syvovex.autoresponderforfb.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import billing.BillingManager;
import syvovex.autoresponderforfb.AppHarness;
import syvovex.autoresponderforfb.R;
import syvovex.autoresponderforfb.Tasker;
import tags.TagItem;

@RunWith(RobolectricTestRunner.class)
public class RuleEditorTest {

    private TaskerAddEditRule editor;

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    /**
     * Opens the editor as the plug-in's edit screen does.
     */
    private void open(String data, Integer id) {
        // The id extra is added only when editing, so a new rule carries none; setup() takes the
        // activity through creation to resumed before any view is touched.
        Intent intent = new Intent().setClassName("syvovex.autoresponderforfb", TaskerAddEditRule.class.getName()).putExtra("data", data);
        if (id != null) {
            intent.putExtra("id", id);
        }
        editor = Robolectric.buildActivity(TaskerAddEditRule.class, intent).setup().get();
    }

    private EditText field(int id) {
        return editor.findViewById(id);
    }

    /**
     * Idling the main looper lets work posted by the checkbox listener run before the test goes
     * on, such as showing the GPT settings dialog.
     */
    private void check(int id) {
        ((CheckBox) editor.findViewById(id)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the result intent only when the activity began finishing; a refused save leaves it
     * open and gives null, which several tests assert.
     */
    private Intent save() {
        editor.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return editor.isFinishing() ? shadowOf(editor).getResultIntent() : null;
    }

    @Test
    public void newRuleIsSavedWithItsExtrasAndPremiumControlsStayLocked() {
        open("add_rule", null);
        // With no recorded purchase, the GPT, pattern-matching and reply-delay controls start
        // disabled.
        assertFalse(editor.findViewById(R.id.gpt).isEnabled());
        assertFalse(editor.findViewById(R.id.pattern_matching).isEnabled());
        assertFalse(editor.findViewById(R.id.reply_delay).isEnabled());
        field(R.id.received_message).setText("Hello");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.get_premium).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.optionsLayout).getVisibility());
        field(R.id.reply_message).setText("Hi!");
        Intent result = save();
        // A new rule is saved with id "-1", and the remaining extras are the values the editor
        // fills in when nothing else was chosen.
        assertEquals("-1", result.getStringExtra("id"));
        assertEquals("Hello", result.getStringExtra("received_message"));
        assertEquals("Hi!", result.getStringExtra("reply_message"));
        assertEquals("none", result.getStringExtra("pattern_matching"));
        assertEquals("single", result.getStringExtra("multiple_answers"));
        assertEquals("b", result.getStringExtra("recipients"));
        assertEquals("seconds", result.getStringExtra("pause_type"));
    }

    @Test
    public void emptyReceivedMessageIsRefused() {
        open("add_rule", null);
        field(R.id.reply_message).setText("Hi!");
        assertNull(save());
        assertNotNull(field(R.id.received_message).getError());
    }

    @Test
    public void premiumUnlocksMultipleRepliesAndTwentySixAreRefused() {
        BillingManager.recordPurchase(true);
        open("add_rule", null);
        assertTrue(editor.findViewById(R.id.gpt).isEnabled());
        assertTrue(editor.findViewById(R.id.add_reply).isEnabled());
        field(R.id.received_message).setText("menu");
        field(R.id.reply_message).setText("soup");
        // Each click appends a field to reply_message_layout, so the first added reply is child 1,
        // after the original field at child 0.
        editor.findViewById(R.id.add_reply).performClick();
        LinearLayout replies = editor.findViewById(R.id.reply_message_layout);
        ((EditText) replies.getChildAt(1)).setText("salad");
        Intent result = save();
        // Two replies are joined with "<#>" and switch multiple_answers to "all".
        assertEquals("soup<#>salad", result.getStringExtra("reply_message"));
        assertEquals("all", result.getStringExtra("multiple_answers"));

        open("add_rule", null);
        field(R.id.received_message).setText("many");
        field(R.id.reply_message).setText("0");
        // Twenty-five added fields plus the first make 26 replies, which the editor refuses, so
        // save gives null.
        for (int i = 1; i <= 25; i++) {
            editor.findViewById(R.id.add_reply).performClick();
            ((EditText) replies(i)).setText(String.valueOf(i));
        }
        assertNull(save());
    }

    private View replies(int index) {
        return ((LinearLayout) editor.findViewById(R.id.reply_message_layout)).getChildAt(index);
    }

    @Test
    public void gptRuleIsStoredInItsTwelveFieldsAndMissingFieldsAreRefused() {
        BillingManager.recordPurchase(true);
        open("add_rule", null);
        field(R.id.received_message).setText("*");
        // Checking GPT opens its settings dialog, whose model field starts as gpt-3.5-turbo;
        // without an API key the save is refused and the error lands on that field.
        check(R.id.gpt);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("gpt-3.5-turbo", field(R.id.gpt_model).getText().toString());
        assertNull(save());
        assertNotNull(field(R.id.gpt_api_key).getError());
        field(R.id.gpt_api_key).setText("sk-1");
        Intent result = save();
        assertEquals("gpt3", result.getStringExtra("multiple_answers"));
        // The whole-separator split keeps empty tokens, so unset settings still count towards the
        // twelve parts; part 1 is the API key and part 5 holds 600.
        String[] parts = StringUtils.splitByWholeSeparatorPreserveAllTokens(result.getStringExtra("reply_message"), "<#>");
        assertEquals(12, parts.length);
        assertEquals("sk-1", parts[1]);
        assertEquals("600", parts[5]);
    }

    @Test
    public void webhookNeedsAValidUrlAndKeepsCredentialsAndHeaders() {
        BillingManager.recordPurchase(true);
        open("add_rule", null);
        field(R.id.received_message).setText("*");
        check(R.id.webhook);
        // A URL that does not parse is refused, with the error set on the URL field.
        field(R.id.webhook_url).setText("not a url");
        assertNull(save());
        assertNotNull(field(R.id.webhook_url).getError());
        field(R.id.webhook_url).setText("https://example.com/hook");
        field(R.id.webhook_auth_user).setText("u");
        field(R.id.webhook_auth_pw).setText("p");
        // The first child of header_linearLayout is a header row whose first EditText is the name
        // and whose second is the value.
        LinearLayout header = (LinearLayout) ((LinearLayout) editor.findViewById(R.id.header_linearLayout)).getChildAt(0);
        ((EditText) header.getChildAt(0)).setText("X-Key");
        ((EditText) header.getChildAt(1)).setText("%sender%");
        Intent result = save();
        assertEquals("webhook", result.getStringExtra("multiple_answers"));
        // The URL, user and password are joined by "<#>", then "<##>" comes before the header name
        // and value, which are joined by "<#>"; the %sender% tag is stored unexpanded.
        assertEquals("https://example.com/hook<#>u<#>p<##>X-Key<#>%sender%", result.getStringExtra("reply_message"));
    }

    @Test
    public void existingRuleIsLoadedAndAMissingOneClosesTheEditor() throws Exception {
        AppHarness app = new AppHarness();
        // addRule takes the received message, reply, pattern matching and multiple-answers mode,
        // then key/value pairs, and gives back the id the editor is opened with.
        int rule = app.addRule("where", "here<#>there", "none", "all", "REPLY_DELAY", "3", "PAUSE_TYPE", "seconds");
        open("edit_rule", rule);
        assertEquals("where", field(R.id.received_message).getText().toString());
        assertEquals("here", field(R.id.reply_message).getText().toString());
        assertEquals("there", ((EditText) replies(1)).getText().toString());
        assertEquals("3", field(R.id.reply_delay).getText().toString());
        Intent result = save();
        // Saving without changes returns the rule's own id and the same joined replies.
        assertEquals(String.valueOf(rule), result.getStringExtra("id"));
        assertEquals("here<#>there", result.getStringExtra("reply_message"));

        // In dialogflow mode the reply field shows only the text before "///", yet saving restores
        // the whole stored value.
        int dialogflow = app.addRule("*", "client-token///en", "none", "dialogflow", "PAUSE_TYPE", "seconds");
        open("edit_rule", dialogflow);
        assertEquals("client-token", field(R.id.reply_message).getText().toString());
        assertEquals("client-token///en", save().getStringExtra("reply_message"));

        // For an id with no rule, the editor shows the rule_doesnt_exist toast and finishes at
        // once.
        open("edit_rule", 999);
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.rule_doesnt_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tagChooserInsertsTheTagAtTheCursor() {
        open("add_rule", null);
        EditText reply = field(R.id.reply_message);
        reply.setText("Hi !");
        reply.requestFocus();
        // The cursor is at index 3, between the space and "!", which is where the tag must be
        // inserted.
        reply.setSelection(3);
        editor.findViewById(R.id.add_tags).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The %sender% item is found by its name, so the test does not depend on the order of the
        // tag list.
        int sender = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("%sender%".equals(((TagItem) list.getAdapter().getItem(i)).getName())) {
                sender = i;
            }
        }
        shadowOf(list).performItemClick(sender);
        assertEquals("Hi %sender%!", reply.getText().toString());
    }

    @Test
    public void eachInfoIconOpensItsDialog() {
        open("add_rule", null);
        int[] icons = {R.id.info, R.id.info2, R.id.info_delay, R.id.info_exact, R.id.info_similar, R.id.info_pattern,
                R.id.info_pattern_expert, R.id.info_welcome_message, R.id.info_specific_times, R.id.info_prev_rule_timeout,
                R.id.info_probability, R.id.info_priority_notification, R.id.info_dialogflow, R.id.info_gpt, R.id.info_webhook,
                R.id.info_pause_for};
        Dialog previous = null;
        for (int icon : icons) {
            editor.findViewById(icon).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Every icon must show a dialog other than the one before it, so an icon that opened
            // nothing new fails.
            assertNotSame(previous, dialog);
            dialog.dismiss();
            previous = dialog;
        }
        // The Tasker info icon starts the Tasker activity instead of showing a dialog.
        editor.findViewById(R.id.info_tasker).performClick();
        assertEquals(Tasker.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }
}
