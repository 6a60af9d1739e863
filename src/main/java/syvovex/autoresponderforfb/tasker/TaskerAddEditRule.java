/*
 * Edits one auto-reply rule on a single form and hands the result to the calling activity as
 * string extras on an activity result; it never writes the rule to the database itself. onCreate
 * binds the views and, when started with data "edit_rule" and an id, loads that row from the rules
 * table into the form. It then wires the listeners, and the floating action button reads every
 * field, encodes the reply according to the active reply mode and finishes with RESULT_OK. The
 * four reply modes (dialogflow, gpt, webhook, tasker) exclude one another: each reshapes the form
 * through its own switch method and sets replyModeLocked, which applyPremiumUi reads when billing
 * reports premium. Extra replies, GPT settings and webhook headers are all packed into one
 * reply_message string with "<#>" and "<##>" separators, and the loader parses those same layouts
 * back.
 */
package syvovex.autoresponderforfb.tasker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import adapters.TagAdapter;

import billing.BillingListener;
import billing.BillingManager;
import billing.PremiumManager;

import jb.DatabaseHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tags.TagItem;

import syvovex.autoresponderforfb.R;
import syvovex.autoresponderforfb.Tasker;

import qb.BillingUtils;
import qb.DeviceStateUtils;

/**
 * Implements BillingListener so the billing code can report setup, errors and purchase changes; of
 * these callbacks only onPurchasesUpdated changes the screen, by unlocking the premium controls.
 */
public class TaskerAddEditRule extends AppCompatActivity implements BillingListener {

    /**
     * Matches one character that is a control, format, private-use or unassigned code point, minus
     * ASCII whitespace, the zero-width joiner and the variation selector that emoji sequences
     * depend on. Without the Unicode flag, Java's \p{Space} means space, tab, newline, vertical
     * tab, form feed and carriage return. The save handler deletes every match from the received
     * message, so a pasted invisible mark is dropped while a line break or a joined emoji
     * survives.
     */
    private static final Pattern controlCharPattern = Pattern.compile(
            "[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}&&[^\\p{Space}\u200D\uFE0F]]" );

    /**
     * Trigger text of the rule. It is disabled and given a placeholder hint while the welcome
     * option is chosen, and the reply-to-all button sets it to "*".
     */
    EditText receivedMessageField;
    /**
     * First reply. In gpt mode it holds the prompt, and while dialogflow is on it holds the client
     * access token instead. Any further replies live in replyFields, never here.
     */
    EditText replyMessageField;
    RadioButton contactsRadio;
    RadioButton groupsRadio;
    RadioButton bothRadio;
    /**
     * Exact matching has no branch of its own on save: when none of the other four matching radios
     * is checked, the rule is stored with pattern_matching "none".
     */
    RadioButton exactMatchRadio;
    RadioButton similarityMatchRadio;
    RadioButton patternMatchingRadio;
    RadioButton patternMatchingExpertRadio;
    RadioButton welcomeMessageRadio;
    /**
     * Holds the five matching radios; its listener in onCreate enables or disables the
     * received-message field depending on whether welcome is chosen.
     */
    RadioGroup patternMatchingRadioGroup;
    Button addReplyButton;
    Button removeReplyButton;
    EditText specificContactsField;
    EditText ignoredContactsField;
    /**
     * Min and max reply delay in free text. A watcher on the min field copies its value into the
     * max field; the save handler strips leading zeros and raises max to min where needed.
     */
    EditText replyDelayMin;
    EditText replyDelayMax;
    EditText multipleReplyDelayMin;
    EditText multipleReplyDelayMax;
    /**
     * Default shared preferences. They supply defaults for new rules and the last GPT key, and
     * they hold the one-time flags of the all and no-reply alerts.
     */
    SharedPreferences prefs;
    FloatingActionButton fab;
    RadioButton multipleRepliesSingleRadio;
    RadioButton multipleRepliesAllRadio;
    RadioButton multipleRepliesRandomRadio;
    /**
     * Parent of the main reply field. Extra reply fields are appended as its children, and tag
     * insertion uses this parent to recognise a focused reply field.
     */
    ViewGroup replyMessageLayout;
    ImageButton noReplyButton;
    ImageButton addTagsButton;
    LinearLayout headerLayout;
    /**
     * Block with URL, basic-auth fields and header rows; it is shown in place of the reply area
     * while webhook mode is on.
     */
    ConstraintLayout webhookSettingsLayout;
    ConstraintLayout gptSettingsLayout;
    EditText webhookUrl;
    EditText webhookAuthUser;
    EditText webhookAuthPassword;
    TextView multipleRepliesText;
    CheckBox specificTimesCheck;
    CheckBox prevRuleTimeoutCheck;
    EditText prevRuleTimeoutSeconds;
    TextInputLayout probabilityLayout;
    CheckBox probabilityCheck;
    EditText probabilityField;
    CheckBox priorityNotificationCheck;
    CheckBox screenOffCheck;
    CheckBox chargingCheck;
    CheckBox silentCheck;
    CheckBox doNotDisturbCheck;
    CheckBox carModeCheck;
    /**
     * Per-day time fields, shown only while specificTimesCheck is checked; their text is saved
     * whether or not the box is checked.
     */
    RelativeLayout timesLayout;
    EditText mondayField;
    EditText tuesdayField;
    EditText wednesdayField;
    EditText thursdayField;
    EditText fridayField;
    EditText saturdayField;
    EditText sundayField;
    Button getPremiumButton;
    CardView premiumCard;
    ConstraintLayout optionsLayout;
    TextView multipleReplyDelayText;
    LinearLayout multipleReplyDelayLayout;
    CheckBox dialogflowCheck;
    CheckBox gptCheck;
    CheckBox webhookCheck;
    CheckBox taskerCheck;
    EditText gptApiKeyField;
    EditText gptModelField;
    EditText gptViolationReplyField;
    EditText gptPrefixReplyField;
    EditText gptMaxTokensField;
    EditText gptTemperatureField;
    EditText gptTopPField;
    EditText gptStopSequencesField;
    EditText gptPresencePenaltyField;
    EditText gptFrequencyPenaltyField;
    EditText gptErrorReplyField;
    TextView replyMessageText;
    ImageView gptInfoIcon;
    ImageView dialogflowInfoIcon;
    ImageView webhookInfoIcon;
    ImageView taskerInfoIcon;
    RelativeLayout dialogflowLanguageLayout;
    CheckBox dialogflowBetaCheck;
    ImageView dialogflowLanguageInfoIcon;
    EditText dialogflowLanguageField;
    /**
     * Pause amount and unit. Spinner positions 0 to 4 stand for seconds, minutes, hours, days and
     * messages, and both the loader and the save handler use that mapping.
     */
    EditText pauseValueField;
    Spinner pauseSpinner;
    /**
     * Shared helper and its writable database; the database serves the rule lookup in onCreate and
     * the tag query in the tag dialog.
     */
    DatabaseHelper dbHelper;
    SQLiteDatabase database;
    Menu menu;
    /**
     * Last min value mirrored into the max reply delay; while max still equals it, the mirroring
     * continues. It stays null until the first copy, and String.equals(null) is false, so a null
     * here never matches.
     */
    String lastReplyDelay;
    String lastMultipleReplyDelay;
    private PremiumManager premiumManager;
    private BillingManager adManager;
    private FirebaseAnalytics analytics;
    private ContextThemeWrapper dialogContext;

    /**
     * Id of the rule being edited. It stays -1 for a new rule and goes back as the "id" extra, so
     * a new rule is reported as "-1".
     */
    private int ruleId = -1;
    /**
     * Holds whichever text the reply field is not showing while dialogflow is toggled. Turning
     * dialogflow on parks the reply here and shows the token; turning it off parks the token and
     * restores the reply.
     */
    String savedReplyText = "";
    String savedDialogflowToken = "";
    /**
     * One flag per element that revealOptions slides in, so each animation plays at most once per
     * screen.
     */
    boolean premiumCardShown = false;
    boolean premiumButtonShown = false;
    boolean optionsShown = false;
    /**
     * Reply fields added below the main one, in display order; the main field is never in this
     * list. Removal always takes the last entry, which keeps the list and the layout children in
     * step.
     */
    List<EditText> replyFields = new ArrayList<>();
    /**
     * One entry per header row as {row layout, key field, value field}. Index 1 and index 2 are
     * cast back to EditText on save and for tag insertion, so the order inside each array must not
     * change.
     */
    List<View[]> webhookHeaderRows = new ArrayList<>();
    boolean proMenuHidden = false;
    /**
     * True once an existing rule is being loaded. It suppresses the first-use dialogs and defaults
     * of the mode switches and skips the reveal-on-typing behaviour.
     */
    boolean editingRule = false;
    /**
     * 0 when no dialogflow rule is loaded, 1 or 2 for the stored variants "dialogflow" and
     * "dialogflow2". Only the loader sets it, and the save handler picks the dialogflow encoding
     * from it, not from the checkbox.
     */
    int dialogflowMode = 0;
    /**
     * True while a reply mode restricts the multiple-replies controls. applyPremiumUi reads it so
     * that unlocking premium does not re-enable controls the active mode has disabled.
     */
    boolean replyModeLocked = false;
    /**
     * Set only by applyPremiumUi. revealOptions and the save handler's scroll targets read it,
     * because the get-premium button is hidden once it is true.
     */
    boolean premiumEnabled = false;

    /**
     * Adds a blank key/value row; the webhook switch, the loader and each row's key watcher use it
     * for the trailing row the user types into.
     */
    private void addEmptyHeaderRow() {
        addHeaderRow(null, null);
    }

    /**
     * Builds one header row in code, appends it to headerLayout and records it in
     * webhookHeaderRows. The value field gets a generated id so the key field can pass focus to it
     * with next or forward, and so tag insertion can match a focused value field by id. Preset
     * texts are set before the key watcher is attached, so restoring saved headers does not spawn
     * extra rows.
     */
    private void addHeaderRow(String key, String value) {
        EditText valueField = new EditText(this);
        valueField.setHint(getResources().getString(R.string.value));
        valueField.setEms(6);
        valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        valueField.setSingleLine(true);
        valueField.setMaxLines(1);
        valueField.setGravity(Gravity.CENTER);
        valueField.setId(View.generateViewId());
        valueField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (value != null) {
            valueField.setText(value);
        }

        final EditText keyField = new EditText(this);
        keyField.setHint(getResources().getString(R.string.key));
        keyField.setEms(6);
        keyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        keyField.setSingleLine(true);
        keyField.setMaxLines(1);
        keyField.setGravity(Gravity.CENTER);
        keyField.setNextFocusDownId(valueField.getId());
        keyField.setNextFocusForwardId(valueField.getId());
        if (key != null) {
            keyField.setText(key);
        }

        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setWeightSum(2.0F);
        // One params object with weight 1 inside a weight sum of 2 is shared by both fields and
        // the row, so key and value each take half the width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        keyField.setLayoutParams(params);
        valueField.setLayoutParams(params);
        rowLayout.setLayoutParams(params);
        rowLayout.addView(keyField, params);
        rowLayout.addView(valueField, params);
        headerLayout.addView(rowLayout, params);
        webhookHeaderRows.add(new View[]{rowLayout, keyField, valueField});

        // Typing into the last key field adds a fresh empty row once
        keyField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removing the watcher before adding the row limits this to one new row per row:
                // typing "Auth" adds a row on the "A" only, and deleting the text never removes
                // rows. Rows whose key stays empty are skipped on save.
                if (s.length() >= 1) {
                    keyField.removeTextChangedListener(this);
                    addEmptyHeaderRow();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Switches the form into or out of dialogflow mode, but only when none of the other three
     * modes is on; otherwise it unchecks the dialogflow box, which vetoes the change. While on,
     * the token replaces the reply text in the same field and the all option is forced. Single,
     * random and add/remove are disabled, and the other mode boxes, the no-reply button and the
     * tag button are hidden, so no second mode can be picked.
     */
    private void setDialogflowEnabled(boolean enabled) {
        if (!webhookCheck.isChecked() && !gptCheck.isChecked() && !taskerCheck.isChecked()) {
            replyModeLocked = enabled;
            multipleRepliesSingleRadio.setEnabled(!enabled);
            multipleRepliesRandomRadio.setEnabled(!enabled);
            removeReplyButton.setEnabled(!enabled);
            addReplyButton.setEnabled(!enabled);
            if (enabled) {
                webhookCheck.setVisibility(View.GONE);
                webhookInfoIcon.setVisibility(View.GONE);
                taskerCheck.setVisibility(View.GONE);
                taskerInfoIcon.setVisibility(View.GONE);
                gptCheck.setVisibility(View.GONE);
                gptInfoIcon.setVisibility(View.GONE);
                noReplyButton.setVisibility(View.GONE);
                addTagsButton.setVisibility(View.GONE);
                // The current reply is saved before the token is written into the field; otherwise
                // the setText below would overwrite it, and switching back would lose the reply.
                savedReplyText = replyMessageField.getText().toString();
                multipleRepliesAllRadio.setChecked(true);
                replyMessageField.setHint("Client access token (Dialogflow)");
                replyMessageText.setText("Dialogflow ES");
                replyMessageField.setText(savedDialogflowToken);
                replyMessageField.requestFocus();
                dialogflowLanguageLayout.setVisibility(View.VISIBLE);
                dialogflowBetaCheck.setVisibility(View.VISIBLE);
            } else {
                webhookCheck.setVisibility(View.VISIBLE);
                webhookInfoIcon.setVisibility(View.VISIBLE);
                taskerCheck.setVisibility(View.VISIBLE);
                taskerInfoIcon.setVisibility(View.VISIBLE);
                gptCheck.setVisibility(View.VISIBLE);
                gptInfoIcon.setVisibility(View.VISIBLE);
                noReplyButton.setVisibility(View.VISIBLE);
                addTagsButton.setVisibility(View.VISIBLE);
                // Mirror of the step above: the token is parked first, then the reply text is
                // restored.
                savedDialogflowToken = replyMessageField.getText().toString();
                replyMessageField.setHint(getResources().getString(R.string.reply_message_hint));
                replyMessageText.setText(getResources().getString(R.string.reply_message));
                replyMessageField.setText(savedReplyText);
                dialogflowLanguageLayout.setVisibility(View.GONE);
                dialogflowBetaCheck.setVisibility(View.GONE);
            }
        } else {
            // When a listener is attached, this uncheck fires it again with false. That call lands
            // in this same else branch and stops there, because the box no longer changes state.
            dialogflowCheck.setChecked(false);
        }
    }

    /**
     * Same guard pattern as the dialogflow switch. Turning gpt on allows only the single option,
     * deletes every extra reply field and shows the settings block. It fills each empty setting
     * with a default, so existing values, including ones just loaded from a saved rule, are kept.
     * Turning gpt off hides the block but leaves the settings text in place.
     */
    private void setGptEnabled(boolean enabled) {
        if (!dialogflowCheck.isChecked() && !webhookCheck.isChecked() && !taskerCheck.isChecked()) {
            replyModeLocked = enabled;
            multipleRepliesAllRadio.setEnabled(!enabled);
            multipleRepliesRandomRadio.setEnabled(!enabled);
            removeReplyButton.setEnabled(!enabled);
            addReplyButton.setEnabled(!enabled);
            if (enabled) {
                // In gpt mode the no-reply button turns into a button that reloads the example
                // prompt; its click handler checks gptCheck to pick the action.
                noReplyButton.setImageResource(R.drawable.ic_import);
                noReplyButton.setContentDescription("Default ChatGPT prompt");
            } else {
                noReplyButton.setImageResource(R.drawable.ic_message_off_outline);
                noReplyButton.setContentDescription(getString(R.string.dont_reply));
            }

            if (enabled) {
                // The policy dialog appears only for new rules, so reopening a saved gpt rule does
                // not show it again.
                if (!editingRule) {
                    new MaterialAlertDialogBuilder(dialogContext).setTitle("OpenAI ChatGPT")
                            .setView(R.layout.gpt_policy_dialog)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                }
                dialogflowCheck.setVisibility(View.GONE);
                dialogflowInfoIcon.setVisibility(View.GONE);
                taskerCheck.setVisibility(View.GONE);
                taskerInfoIcon.setVisibility(View.GONE);
                webhookCheck.setVisibility(View.GONE);
                webhookInfoIcon.setVisibility(View.GONE);
                // Removes the fields from the end, which keeps replyFields and the layout children
                // in step; a gpt rule carries a single prompt.
                while (replyFields.size() > 0) {
                    replyMessageLayout.removeView(replyFields.get(replyFields.size() - 1));
                    replyFields.remove(replyFields.size() - 1);
                }
                multipleRepliesSingleRadio.setChecked(true);
                gptSettingsLayout.setVisibility(View.VISIBLE);
                replyMessageText.setText("ChatGPT prompt");
                if (gptApiKeyField.getText().toString().trim().isEmpty()) {
                    // Prefilled from the last_gpt_key preference, or left empty when that key is
                    // absent.
                    gptApiKeyField.setText(prefs.getString("last_gpt_key", ""));
                }
                if (gptModelField.getText().toString().trim().isEmpty()) {
                    gptModelField.setText("gpt-3.5-turbo");
                }
                if (gptViolationReplyField.getText().toString().trim().isEmpty()) {
                    gptViolationReplyField.setText(getString(R.string.policy_violation_reply_example));
                }
                if (gptMaxTokensField.getText().toString().trim().isEmpty()) {
                    gptMaxTokensField.setText("600");
                }
                if (gptTemperatureField.getText().toString().trim().isEmpty()) {
                    gptTemperatureField.setText("0.9");
                }
                if (gptTopPField.getText().toString().trim().isEmpty()) {
                    gptTopPField.setText("1");
                }
                // The stop-sequence default applies only when the prompt is empty as well, which
                // is the case for a fresh gpt rule. A prompt the user already typed leaves the
                // stop field blank.
                if (gptStopSequencesField.getText().toString().trim().isEmpty()
                        && replyMessageField.getText().toString().trim().isEmpty()) {
                    gptStopSequencesField.setText("1:://2:://3::");
                }
                if (gptPresencePenaltyField.getText().toString().trim().isEmpty()) {
                    gptPresencePenaltyField.setText("0.6");
                }
                if (gptFrequencyPenaltyField.getText().toString().trim().isEmpty()) {
                    gptFrequencyPenaltyField.setText("0");
                }
                if (gptErrorReplyField.getText().toString().trim().isEmpty()) {
                    gptErrorReplyField.setText(getString(R.string.gpt_error_message));
                }
                // Filled last, after the stop-sequence check above has seen the still-empty
                // prompt. Moving this line up would keep the stop-sequence default from ever
                // applying.
                if (replyMessageField.getText().toString().trim().isEmpty()) {
                    replyMessageField.setText(getString(R.string.gpt_prompt_example));
                }
            } else {
                dialogflowCheck.setVisibility(View.VISIBLE);
                dialogflowInfoIcon.setVisibility(View.VISIBLE);
                taskerCheck.setVisibility(View.VISIBLE);
                taskerInfoIcon.setVisibility(View.VISIBLE);
                webhookCheck.setVisibility(View.VISIBLE);
                webhookInfoIcon.setVisibility(View.VISIBLE);
                gptSettingsLayout.setVisibility(View.GONE);
                replyMessageText.setText(getString(R.string.reply_message));
            }
        } else {
            // Same veto as in the dialogflow switch: another mode is on, so the gpt box is
            // unchecked again.
            gptCheck.setChecked(false);
        }
    }

    /**
     * The delay between several replies only matters when all of them are sent. The all radio's
     * listener and the loader therefore drive this visibility.
     */
    private void setMultipleReplyDelayVisible(boolean visible) {
        multipleReplyDelayText.setVisibility(visible ? View.VISIBLE : View.GONE);
        multipleReplyDelayLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing; the billing callbacks call it where they have no work to do.
     */
    private void noOp() {
    }

    /**
     * Shows the contact help text in a dialog and makes web addresses in it tappable. The message
     * TextView is looked up only after show(), because the dialog's views exist only from then on.
     * Both contact info icons open this same dialog.
     */
    private void showContactsInfo() {
        TextView message = new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.contacts))
                .setMessage(getResources().getString(R.string.contact_info) + "\n\nhelpdesk.example/contacts")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show().findViewById(android.R.id.message);
        Linkify.addLinks(message, Linkify.WEB_URLS);
        message.setLinksClickable(true);
    }

    /**
     * Same linkified-message dialog, for the reply delay help; the message ends with a web
     * reference that Linkify turns into a tappable link.
     */
    private void showReplyDelayInfo() {
        TextView message = new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.reply_delay))
                .setMessage(getResources().getString(R.string.reply_delay_info) + "\n\nhelpdesk.example/delay")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show().findViewById(android.R.id.message);
        Linkify.addLinks(message, Linkify.WEB_URLS);
        message.setLinksClickable(true);
    }

    /**
     * Help dialog whose second button opens the Dialogflow ES documentation through an ACTION_VIEW
     * intent; startActivity throws ActivityNotFoundException when no app can handle it.
     */
    private void showDialogflowInfo() {
        new MaterialAlertDialogBuilder(dialogContext).setTitle("Dialogflow ES")
                .setMessage(getResources().getString(R.string.dialogflow_dialog))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setPositiveButton("Dialogflow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://cloud.google.com/dialogflow/es/docs"));
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * Linkified help dialog for exact matching; unlike most of the others, no web reference is
     * appended to its text.
     */
    private void showExactMatchInfo() {
        TextView message = new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.exact_match))
                .setMessage(getResources().getString(R.string.exact_match_dialog))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show().findViewById(android.R.id.message);
        Linkify.addLinks(message, Linkify.WEB_URLS);
        message.setLinksClickable(true);
    }

    /**
     * GPT help dialog, with a second button that opens the OpenAI API documentation in whatever
     * app handles the view intent.
     */
    private void showGptInfo() {
        TextView message = new MaterialAlertDialogBuilder(dialogContext).setTitle("OpenAI ChatGPT")
                .setMessage(getResources().getString(R.string.gpt_info))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OpenAI API", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://platform.openai.com/docs/introduction/overview"));
                        startActivity(intent);
                    }
                }).show().findViewById(android.R.id.message);
        Linkify.addLinks(message, Linkify.WEB_URLS);
        message.setLinksClickable(true);
    }

    /**
     * Shows the pattern help from a layout instead of a message string, so there is no message
     * TextView to linkify.
     */
    private void showPatternMatchingInfo() {
        new MaterialAlertDialogBuilder(dialogContext).setTitle(getResources().getString(R.string.pattern_matching))
                .setView(R.layout.pattern_dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Same layout-based dialog, for expert pattern matching.
     */
    private void showPatternExpertInfo() {
        new MaterialAlertDialogBuilder(dialogContext).setTitle(getResources().getString(R.string.pattern_matching_expert))
                .setView(R.layout.pattern_expert_dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Linkified help dialog for the pause-rule setting.
     */
    private void showPauseRuleInfo() {
        TextView message = new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.pause_rule_for))
                .setMessage(getResources().getString(R.string.pause_rule_for_info) + "\n\nhelpdesk.example/pause-rule-for")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show().findViewById(android.R.id.message);
        Linkify.addLinks(message, Linkify.WEB_URLS);
        message.setLinksClickable(true);
    }

    /**
     * Linkified help dialog for similarity matching.
     */
    private void showSimilarityInfo() {
        TextView message = new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.similarity_match))
                .setMessage(getResources().getString(R.string.similarity_match_dialog) + "\n\nhelpdesk.example/similarity-match")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show().findViewById(android.R.id.message);
        Linkify.addLinks(message, Linkify.WEB_URLS);
        message.setLinksClickable(true);
    }

    /**
     * The tasker info icon opens the Tasker screen instead of a dialog; the application context
     * starts it.
     */
    private void openTaskerActivity() {
        startActivity(new Intent(getApplicationContext(), Tasker.class));
    }

    /**
     * Layout-based help dialog for the webhook mode.
     */
    private void showWebhookInfo() {
        new MaterialAlertDialogBuilder(dialogContext).setTitle(getResources().getString(R.string.webhook))
                .setView(R.layout.webhook_dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Linkified help dialog for the welcome-message option.
     */
    private void showWelcomeMessageInfo() {
        TextView message = new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.welcome_message))
                .setMessage(getResources().getString(R.string.welcome_message_dialog) + "\n\nhelpdesk.example/welcome-message")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show().findViewById(android.R.id.message);
        Linkify.addLinks(message, Linkify.WEB_URLS);
        message.setLinksClickable(true);
    }

    /**
     * Linkified help dialog for the previous-rule timeout.
     */
    private void showPrevRuleTimeoutInfo() {
        TextView message = new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.prev_rule_timeout_checkbox))
                .setMessage(getResources().getString(R.string.prev_rule_timeout_info) + "\n\nhelpdesk.example/rule-timeout")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show().findViewById(android.R.id.message);
        Linkify.addLinks(message, Linkify.WEB_URLS);
        message.setLinksClickable(true);
    }

    /**
     * Linkified help dialog for priority notifications.
     */
    private void showPriorityNotificationInfo() {
        TextView message = new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.priority_notifications))
                .setMessage(getResources().getString(R.string.priority_notification_info) + "\n\nhelpdesk.example/priority-notifications")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show().findViewById(android.R.id.message);
        Linkify.addLinks(message, Linkify.WEB_URLS);
        message.setLinksClickable(true);
    }

    /**
     * Linkified help dialog for the reply probability.
     */
    private void showProbabilityInfo() {
        TextView message = new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.probability))
                .setMessage(getResources().getString(R.string.probability_info) + "\n\nhelpdesk.example/probability")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show().findViewById(android.R.id.message);
        Linkify.addLinks(message, Linkify.WEB_URLS);
        message.setLinksClickable(true);
    }

    /**
     * Slides in the premium card, the get-premium button and the options block the first time it
     * runs; the flags turn later calls into cheap no-ops, which matters because the
     * received-message watcher calls this on every keystroke. The button is left out once premium
     * is on.
     */
    private void revealOptions() {
        if (!premiumCardShown) {
            premiumCard.setVisibility(View.VISIBLE);
            premiumCard.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
            premiumCardShown = true;
        }
        if (!premiumEnabled && !premiumButtonShown) {
            getPremiumButton.setVisibility(View.VISIBLE);
            getPremiumButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
            premiumButtonShown = true;
        }
        if (!optionsShown) {
            optionsLayout.setVisibility(View.VISIBLE);
            optionsLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
            optionsShown = true;
        }
    }

    /**
     * Linkified help dialog for the specific-times setting.
     */
    private void showSpecificTimesInfo() {
        TextView message = new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.specific_times))
                .setMessage(getResources().getString(R.string.specific_times_info) + "\n\nhelpdesk.example/specific-times")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show().findViewById(android.R.id.message);
        Linkify.addLinks(message, Linkify.WEB_URLS);
        message.setLinksClickable(true);
    }

    /**
     * Same guard as the other mode switches, but lighter. Only single and random are disabled; the
     * add and remove buttons stay usable, because a tasker rule keeps the all option and can have
     * several replies.
     */
    private void setTaskerEnabled(boolean enabled) {
        if (!dialogflowCheck.isChecked() && !webhookCheck.isChecked() && !gptCheck.isChecked()) {
            replyModeLocked = enabled;
            multipleRepliesSingleRadio.setEnabled(!enabled);
            multipleRepliesRandomRadio.setEnabled(!enabled);
            if (enabled) {
                // For a new rule with no pause value, this explains the pause once and presets 25
                // at spinner position 0, which the save handler maps to seconds. An edited rule
                // keeps its stored pause.
                if (!editingRule && pauseValueField.getText().toString().trim().isEmpty()) {
                    new MaterialAlertDialogBuilder(dialogContext).setTitle(R.string.tasker_reply)
                            .setMessage(R.string.tasker_pause_value_info)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                    pauseValueField.setText("25");
                    pauseSpinner.setSelection(0);
                }
                dialogflowCheck.setVisibility(View.GONE);
                dialogflowInfoIcon.setVisibility(View.GONE);
                gptCheck.setVisibility(View.GONE);
                gptInfoIcon.setVisibility(View.GONE);
                webhookCheck.setVisibility(View.GONE);
                webhookInfoIcon.setVisibility(View.GONE);
                // Forcing all also shows the between-replies delay, through the all radio's
                // listener.
                multipleRepliesAllRadio.setChecked(true);
                if (replyMessageField.getText().toString().trim().isEmpty()) {
                    // The save handler refuses an empty reply, so a blank field gets "Timeout";
                    // existing text is kept.
                    replyMessageField.setText("Timeout");
                }
            } else {
                dialogflowCheck.setVisibility(View.VISIBLE);
                dialogflowInfoIcon.setVisibility(View.VISIBLE);
                gptCheck.setVisibility(View.VISIBLE);
                gptInfoIcon.setVisibility(View.VISIBLE);
                webhookCheck.setVisibility(View.VISIBLE);
                webhookInfoIcon.setVisibility(View.VISIBLE);
            }
        } else {
            taskerCheck.setChecked(false);
        }
    }

    /**
     * Unlocks the premium controls: it enables and relabels them, hides the get-premium button and
     * sets premiumEnabled. A second call only repeats the same settings. The dialogflow box gets
     * its label here but keeps the disabled state set in onCreate.
     */
    private void applyPremiumUi() {
        replyDelayMin.setEnabled(true);
        replyDelayMin.setHint(getResources().getString(R.string.min));

        replyDelayMax.setEnabled(true);
        replyDelayMax.setHint(getResources().getString(R.string.max));

        patternMatchingRadio.setEnabled(true);
        patternMatchingExpertRadio.setEnabled(true);
        welcomeMessageRadio.setEnabled(true);

        patternMatchingRadio.setText(getResources().getString(R.string.pattern_matching));
        patternMatchingExpertRadio.setText(getResources().getString(R.string.pattern_matching_expert));
        welcomeMessageRadio.setText(getResources().getString(R.string.welcome_message));

        // With no mode active, every multiple-replies control is enabled. With a mode active, only
        // the controls that mode allows come back, matching what its switch disabled. Example: in
        // gpt mode only single is re-enabled, so all and random stay off.
        if (!replyModeLocked) {
            multipleRepliesSingleRadio.setEnabled(true);
            multipleRepliesAllRadio.setEnabled(true);
            multipleRepliesRandomRadio.setEnabled(true);
            addReplyButton.setEnabled(true);
            removeReplyButton.setEnabled(true);
        } else {
            // Webhook and dialogflow allow only all, gpt only single; tasker allows all plus the
            // add and remove buttons.
            if (webhookCheck.isChecked()) {
                multipleRepliesAllRadio.setEnabled(true);
            }

            if (gptCheck.isChecked()) {
                multipleRepliesSingleRadio.setEnabled(true);
            }

            if (dialogflowCheck.isChecked()) {
                multipleRepliesAllRadio.setEnabled(true);
            }

            if (taskerCheck.isChecked()) {
                multipleRepliesAllRadio.setEnabled(true);
                addReplyButton.setEnabled(true);
                removeReplyButton.setEnabled(true);
            }
        }

        multipleRepliesText.setText(getResources().getString(R.string.multiple_replies));

        specificTimesCheck.setEnabled(true);
        specificTimesCheck.setText(getResources().getString(R.string.specific_times_checkbox));

        prevRuleTimeoutCheck.setEnabled(true);
        prevRuleTimeoutCheck.setText(getResources().getString(R.string.prev_rule_timeout_checkbox));

        probabilityCheck.setEnabled(true);
        probabilityCheck.setText(getResources().getString(R.string.probability_checkbox));

        screenOffCheck.setEnabled(true);
        screenOffCheck.setText(getResources().getString(R.string.screen_off_checkbox));

        chargingCheck.setEnabled(true);
        chargingCheck.setText(getResources().getString(R.string.charging_checkbox));

        silentCheck.setEnabled(true);
        silentCheck.setText(getResources().getString(R.string.silent_checkbox));

        doNotDisturbCheck.setEnabled(true);
        doNotDisturbCheck.setText(getResources().getString(R.string.do_not_disturb_checkbox));

        carModeCheck.setEnabled(true);
        carModeCheck.setText(getResources().getString(R.string.car_mode_checkbox));

        getPremiumButton.setVisibility(View.GONE);

        // Only the label changes here; the box's enabled state stays as onCreate set it.
        dialogflowCheck.setText(getResources().getString(R.string.dialogflow));

        taskerCheck.setEnabled(true);
        taskerCheck.setText(getResources().getString(R.string.tasker_reply));

        gptCheck.setEnabled(true);
        gptCheck.setText(getResources().getString(R.string.gpt));

        webhookCheck.setEnabled(true);
        webhookCheck.setText(getResources().getString(R.string.webhook));

        premiumEnabled = true;
    }

    /**
     * Webhook mode hides the whole reply area and its divider and shows the URL, auth and header
     * block instead, because the save handler builds the reply text from those fields. Rows and
     * their text survive when the mode is turned off.
     */
    private void setWebhookEnabled(boolean enabled) {
        if (!dialogflowCheck.isChecked() && !gptCheck.isChecked() && !taskerCheck.isChecked()) {
            replyModeLocked = enabled;
            // These two views are looked up on every call instead of being kept in fields.
            View divider = findViewById(R.id.view8);
            LinearLayout replyMessageWrapper = findViewById(R.id.reply_message_wrapper);
            multipleRepliesSingleRadio.setEnabled(!enabled);
            multipleRepliesRandomRadio.setEnabled(!enabled);
            removeReplyButton.setEnabled(!enabled);
            addReplyButton.setEnabled(!enabled);
            if (enabled) {
                // Guarantees at least one header row to type into; a loaded rule may already have
                // rows, and then no row is added.
                if (webhookHeaderRows.isEmpty()) {
                    addEmptyHeaderRow();
                }
                dialogflowCheck.setVisibility(View.GONE);
                dialogflowInfoIcon.setVisibility(View.GONE);
                taskerCheck.setVisibility(View.GONE);
                taskerInfoIcon.setVisibility(View.GONE);
                gptCheck.setVisibility(View.GONE);
                gptInfoIcon.setVisibility(View.GONE);
                noReplyButton.setVisibility(View.GONE);
                multipleRepliesAllRadio.setChecked(true);
                replyMessageWrapper.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                webhookSettingsLayout.setVisibility(View.VISIBLE);
            } else {
                dialogflowCheck.setVisibility(View.VISIBLE);
                dialogflowInfoIcon.setVisibility(View.VISIBLE);
                taskerCheck.setVisibility(View.VISIBLE);
                taskerInfoIcon.setVisibility(View.VISIBLE);
                gptCheck.setVisibility(View.VISIBLE);
                gptInfoIcon.setVisibility(View.VISIBLE);
                noReplyButton.setVisibility(View.VISIBLE);
                replyMessageWrapper.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                webhookSettingsLayout.setVisibility(View.GONE);
            }
        } else {
            webhookCheck.setChecked(false);
        }
    }

    /**
     * Destroys the billing manager from onDestroy; it is skipped if the manager was never created.
     */
    public void releaseAdManager() {
        if (adManager != null) {
            adManager.destroy();
        }
    }

    /**
     * Delegates to the premium manager, which is created in onCreate; onPurchasesUpdated relies on
     * it.
     */
    public boolean isPremium() {
        return premiumManager.isPremium();
    }

    /**
     * Called from onResume; purchases are queried again only when the manager reports response
     * code 0.
     */
    public void refreshAdsIfNeeded() {
        if (adManager != null && adManager.getBillingClientResponseCode() == 0) {
            adManager.queryPurchases();
        }
    }

    @Override
    public void onBillingError(int responseCode) {
        // Billing errors leave the screen unchanged.
        noOp();
    }

    @Override
    public void onBillingSetupFinished() {
    }

    /**
     * Checks premium again on each purchase update. A non-premium answer changes nothing, so this
     * callback never locks controls again.
     */
    @Override
    public void onPurchasesUpdated() {
        if (isPremium()) {
            applyPremiumUi();
        } else {
            noOp();
        }
    }

    /**
     * Lenient integer parse for the delay comparisons. Empty text, non-digits, or a value beyond
     * int range such as "3000000000" all give 0. Null also gives 0, because Integer.parseInt
     * throws NumberFormatException for it.
     */
    int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Builds the whole form, and its order matters. Views are bound first, the saved rule is
     * loaded next, and the mode checkbox listeners are attached only after loading. The loader
     * therefore calls each mode switch itself after setChecked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rule);
        // Status bar and recents entry take the app's primary colours; the recents entry also gets
        // the app name and launcher icon.
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), iconBitmap, getResources().getColor(R.color.colorPrimary)));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0.0F);
        }

        // Preferences must be ready before any mode switch runs, since the gpt switch reads the
        // last key from them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fab = findViewById(R.id.fab);
        // Themed context passed to every dialog builder and to the inflater clones, so all dialogs
        // share the MaterialAlertDialog style.
        dialogContext = new ContextThemeWrapper(TaskerAddEditRule.this, R.style.MaterialAlertDialog);
        receivedMessageField = findViewById(R.id.received_message);
        replyMessageField = findViewById(R.id.reply_message);

        specificContactsField = findViewById(R.id.specific_contacts);
        ignoredContactsField = findViewById(R.id.ignored_contacts);
        replyDelayMin = findViewById(R.id.reply_delay);
        replyDelayMax = findViewById(R.id.reply_delay_max);

        contactsRadio = findViewById(R.id.contacts);
        groupsRadio = findViewById(R.id.groups);
        bothRadio = findViewById(R.id.both);

        exactMatchRadio = findViewById(R.id.exact_match);
        similarityMatchRadio = findViewById(R.id.similarity_match);
        patternMatchingRadio = findViewById(R.id.pattern_matching);
        patternMatchingExpertRadio = findViewById(R.id.pattern_matching_expert);
        welcomeMessageRadio = findViewById(R.id.welcome_message);

        patternMatchingRadioGroup = findViewById(R.id.pattern_matching_radio_group);

        addReplyButton = findViewById(R.id.add_reply);
        removeReplyButton = findViewById(R.id.remove_reply);
        multipleRepliesSingleRadio = findViewById(R.id.multiple_replies_single);
        multipleRepliesAllRadio = findViewById(R.id.multiple_replies_all);
        multipleRepliesRandomRadio = findViewById(R.id.multiple_replies_random);
        replyMessageLayout = findViewById(R.id.reply_message_layout);
        noReplyButton = findViewById(R.id.no_reply);
        addTagsButton = findViewById(R.id.add_tags);

        headerLayout = findViewById(R.id.header_linearLayout);

        webhookSettingsLayout = findViewById(R.id.webhook_settings_layout);
        gptSettingsLayout = findViewById(R.id.gpt_settings_layout);

        webhookUrl = findViewById(R.id.webhook_url);
        webhookAuthUser = findViewById(R.id.webhook_auth_user);
        webhookAuthPassword = findViewById(R.id.webhook_auth_pw);

        multipleRepliesText = findViewById(R.id.multiple_replies_text);

        specificTimesCheck = findViewById(R.id.specific_times);
        prevRuleTimeoutCheck = findViewById(R.id.prev_rule_timeout);
        prevRuleTimeoutSeconds = findViewById(R.id.prev_rule_timeout_seconds);
        probabilityLayout = findViewById(R.id.probability_layout);
        probabilityCheck = findViewById(R.id.probability_check);
        probabilityField = findViewById(R.id.probability);
        priorityNotificationCheck = findViewById(R.id.priority_notification_checkbox);

        screenOffCheck = findViewById(R.id.screen_off);
        chargingCheck = findViewById(R.id.charging);
        silentCheck = findViewById(R.id.silent);
        doNotDisturbCheck = findViewById(R.id.do_not_disturb);
        carModeCheck = findViewById(R.id.car_mode);

        timesLayout = findViewById(R.id.times);

        mondayField = findViewById(R.id.mo);
        tuesdayField = findViewById(R.id.tu);
        wednesdayField = findViewById(R.id.we);
        thursdayField = findViewById(R.id.th);
        fridayField = findViewById(R.id.fr);
        saturdayField = findViewById(R.id.sa);
        sundayField = findViewById(R.id.su);

        getPremiumButton = findViewById(R.id.get_premium);
        premiumCard = findViewById(R.id.card_view2);
        optionsLayout = findViewById(R.id.optionsLayout);

        multipleReplyDelayText = findViewById(R.id.multiple_reply_delay_text);
        multipleReplyDelayLayout = findViewById(R.id.multiple_reply_delay_layout);
        multipleReplyDelayMin = findViewById(R.id.multiple_reply_delay);
        multipleReplyDelayMax = findViewById(R.id.multiple_reply_delay_max);

        dialogflowCheck = findViewById(R.id.dialogflow);
        gptCheck = findViewById(R.id.gpt);

        gptApiKeyField = findViewById(R.id.gpt_api_key);
        gptModelField = findViewById(R.id.gpt_model);
        gptViolationReplyField = findViewById(R.id.gpt_violation_reply);
        gptPrefixReplyField = findViewById(R.id.gpt_prefix_reply);

        gptMaxTokensField = findViewById(R.id.gpt_max_tokens);
        gptTemperatureField = findViewById(R.id.gpt_temperature);
        gptTopPField = findViewById(R.id.gpt_top_p);
        gptStopSequencesField = findViewById(R.id.gpt_stop_sequences);
        gptPresencePenaltyField = findViewById(R.id.gpt_presence_penalty);
        gptFrequencyPenaltyField = findViewById(R.id.gpt_frequency_penalty);
        gptErrorReplyField = findViewById(R.id.gpt_error_reply);

        webhookCheck = findViewById(R.id.webhook);
        taskerCheck = findViewById(R.id.tasker);
        replyMessageText = findViewById(R.id.reply_message_text);

        dialogflowLanguageLayout = findViewById(R.id.dialogflow_language_layout);
        dialogflowBetaCheck = findViewById(R.id.dialogflow_beta);
        dialogflowLanguageInfoIcon = findViewById(R.id.info_dialogflow_language);
        dialogflowLanguageField = findViewById(R.id.dialogflow_language);

        pauseSpinner = findViewById(R.id.pause_spinner);
        pauseValueField = findViewById(R.id.pause_value);

        // The subrule and go-to-rule controls of the shared layout are hidden on this screen.
        findViewById(R.id.add_subrule).setVisibility(View.GONE);
        findViewById(R.id.go_to_rule_checkbox).setVisibility(View.GONE);

        // setFilters replaces whatever filters the layout declared, so these fields accept text of
        // any length; the save handler parses them leniently.
        replyDelayMin.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        replyDelayMin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});
        replyDelayMax.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        replyDelayMax.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});

        multipleReplyDelayMin.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        multipleReplyDelayMin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});
        multipleReplyDelayMax.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        multipleReplyDelayMax.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});

        prevRuleTimeoutSeconds.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        prevRuleTimeoutSeconds.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});
        probabilityField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        probabilityField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});

        pauseValueField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        pauseValueField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});

        // The dialogflow box starts disabled, and no code in this class enables it again.
        // Dialogflow mode is therefore reached only by loading a stored dialogflow rule.
        dialogflowCheck.setEnabled(false);

        analytics = FirebaseAnalytics.getInstance(this);

        // Each promo button opens another app's store page through DeviceStateUtils and logs an
        // analytics event with its own content type.
        Button whatsapp = findViewById(R.id.whatsapp);
        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceStateUtils.openAppInStore(TaskerAddEditRule.this, "com.example.replier.wa");
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "promo_wa");
                analytics.logEvent("promo_wa2", bundle);
            }
        });

        Button instagram = findViewById(R.id.instagram);
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceStateUtils.openAppInStore(TaskerAddEditRule.this, "com.example.replier.ig");
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "promo_ig");
                analytics.logEvent("promo_ig2", bundle);
            }
        });

        Button telegram = findViewById(R.id.telegram);
        telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceStateUtils.openAppInStore(TaskerAddEditRule.this, "com.example.replier.tg");
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "promo_tg");
                analytics.logEvent("promo_tg2", bundle);
            }
        });

        Button signal = findViewById(R.id.signal);
        signal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceStateUtils.openAppInStore(TaskerAddEditRule.this, "com.example.replier.signal");
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "promo_sgnl");
                analytics.logEvent("promo_sgnl2", bundle);
            }
        });

        Button viber = findViewById(R.id.viber);
        viber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceStateUtils.openAppInStore(TaskerAddEditRule.this, "com.example.replier.viber");
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "promo_vb");
                analytics.logEvent("promo_vb2", bundle);
            }
        });

        getPremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The between-replies delay follows the all radio in both directions; the modes, the
        // loader and the add-reply button all set that radio.
        multipleRepliesAllRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setMultipleReplyDelayVisible(isChecked);
            }
        });

        // The premium manager must exist first, because the billing manager is built with its
        // listener.
        premiumManager = new PremiumManager(TaskerAddEditRule.this);
        adManager = new BillingManager(this, premiumManager.getBillingListener());

        ImageView contactsInfoIcon = findViewById(R.id.info);
        ImageView ignoredContactsInfoIcon = findViewById(R.id.info2);
        ImageView patternInfoIcon = findViewById(R.id.info_pattern);
        ImageView patternExpertInfoIcon = findViewById(R.id.info_pattern_expert);
        ImageView welcomeMessageInfoIcon = findViewById(R.id.info_welcome_message);
        ImageView specificTimesInfoIcon = findViewById(R.id.info_specific_times);
        ImageView prevRuleTimeoutInfoIcon = findViewById(R.id.info_prev_rule_timeout);
        ImageView probabilityInfoIcon = findViewById(R.id.info_probability);
        ImageView priorityNotificationInfoIcon = findViewById(R.id.info_priority_notification);
        ImageView replyDelayInfoIcon = findViewById(R.id.info_delay);
        dialogflowInfoIcon = findViewById(R.id.info_dialogflow);
        gptInfoIcon = findViewById(R.id.info_gpt);
        webhookInfoIcon = findViewById(R.id.info_webhook);
        taskerInfoIcon = findViewById(R.id.info_tasker);
        ImageView pauseForInfoIcon = findViewById(R.id.info_pause_for);
        ImageView exactInfoIcon = findViewById(R.id.info_exact);
        ImageView similarInfoIcon = findViewById(R.id.info_similar);

        // Each info icon opens its help dialog; both contact icons open the same one.
        patternInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPatternMatchingInfo();
            }
        });

        replyDelayInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReplyDelayInfo();
            }
        });

        patternExpertInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPatternExpertInfo();
            }
        });

        welcomeMessageInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWelcomeMessageInfo();
            }
        });


        similarInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSimilarityInfo();
            }
        });


        exactInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExactMatchInfo();
            }
        });

        pauseForInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPauseRuleInfo();
            }
        });

        contactsInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactsInfo();
            }
        });

        ignoredContactsInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactsInfo();
            }
        });

        specificTimesInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpecificTimesInfo();
            }
        });

        prevRuleTimeoutInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevRuleTimeoutInfo();
            }
        });

        probabilityInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProbabilityInfo();
            }
        });

        priorityNotificationInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPriorityNotificationInfo();
            }
        });

        dialogflowInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogflowInfo();
            }
        });

        gptInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGptInfo();
            }
        });

        webhookInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebhookInfo();
            }
        });

        // Unlike the other info icons, this one opens the Tasker screen.
        taskerInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTaskerActivity();
            }
        });

        // Appends a multi-line reply field below the existing ones and focuses it. A second reply
        // makes single meaningless, so the choice moves to all, or to random when all is disabled;
        // the gpt and webhook modes disable this button entirely.
        addReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText replyMessageField = new EditText(TaskerAddEditRule.this);
                replyMessageField.setHint(getResources().getString(R.string.reply_message_hint));
                replyMessageField.setEms(10);
                replyMessageField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                replyMessageField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                replyMessageField.setSingleLine(false);
                replyMessageField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                replyFields.add(replyMessageField);
                // addView with lp replaces these layout params, so the field ends up with the
                // LinearLayout params.
                replyMessageField.setLayoutParams(new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.WRAP_CONTENT
                ));
                replyMessageLayout.addView(replyMessageField, lp);
                replyMessageField.requestFocus();

                // Only a single choice is changed; a choice of all or random stays as it was.
                if (multipleRepliesSingleRadio.isChecked()) {
                    if (multipleRepliesAllRadio.isEnabled()) {
                        multipleRepliesAllRadio.setChecked(true);
                        setMultipleReplyDelayVisible(true);
                    } else if (multipleRepliesRandomRadio.isEnabled()) {
                        multipleRepliesRandomRadio.setChecked(true);
                    }
                }
            }
        });

        // Keeps max at least min while the user types min. Max is overwritten when it is empty,
        // "0", smaller than min, or still equal to the last copied value. Example: min "5" with an
        // empty max gives max "5"; typing on to "50" finds max equal to the last copy and sets it
        // to "50". Had the user typed max "100", a min of "50" would leave it alone.
        multipleReplyDelayMin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String max = multipleReplyDelayMax.getText().toString();

                // The max field has no watcher of its own, so writing into it cannot set off this
                // watcher again.
                if (max.equals(lastMultipleReplyDelay) || max.isEmpty() || max.trim().equals("0") || parseIntOrZero(max) < parseIntOrZero(s.toString())) {
                    multipleReplyDelayMax.setText(s);
                    lastMultipleReplyDelay = multipleReplyDelayMin.getText().toString();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // Same mirroring for the single reply delay, tracked through its own lastReplyDelay.
        replyDelayMin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String max = replyDelayMax.getText().toString();
                if (max.equals(lastReplyDelay) || max.isEmpty() || max.trim().equals("0") || parseIntOrZero(max) < parseIntOrZero(s.toString())) {
                    replyDelayMax.setText(s);
                    lastReplyDelay = replyDelayMin.getText().toString();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // Removes only the newest extra field. The main reply field cannot be removed, and with an
        // empty list the click does nothing.
        removeReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (replyFields.size() > 0) {
                    replyMessageLayout.removeView(replyFields.get(replyFields.size() - 1));
                    replyFields.remove(replyFields.size() - 1);
                }
            }
        });

        // These three checkboxes only show or hide their input; the save handler reads the boxes
        // themselves, so hidden text is still ignored when a box is unchecked.
        specificTimesCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (specificTimesCheck.isChecked()) {
                    timesLayout.setVisibility(View.VISIBLE);
                } else {
                    timesLayout.setVisibility(View.GONE);
                }
            }
        });

        prevRuleTimeoutCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prevRuleTimeoutCheck.isChecked()) {
                    prevRuleTimeoutSeconds.setVisibility(View.VISIBLE);
                } else {
                    prevRuleTimeoutSeconds.setVisibility(View.GONE);
                }
            }
        });

        probabilityCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (probabilityCheck.isChecked()) {
                    probabilityLayout.setVisibility(View.VISIBLE);
                } else {
                    probabilityLayout.setVisibility(View.GONE);
                }
            }
        });

        // Opens the language reference in a Custom Tab with a white toolbar; if launching throws,
        // DeviceStateUtils.openUrl opens the same page instead.
        dialogflowLanguageInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setShowTitle(true);
                    builder.setToolbarColor(Color.parseColor("#FFFFFF"));
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(TaskerAddEditRule.this, Uri.parse("https://cloud.google.com/dialogflow/es/docs/reference/language"));
                } catch (Exception e) {
                    DeviceStateUtils.openUrl(TaskerAddEditRule.this, "https://cloud.google.com/dialogflow/es/docs/reference/language");
                }
            }
        });

        // The singleton helper's writable database is kept for the whole life of the screen.
        dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        database = dbHelper.getWritableDatabase();

        Bundle bundle = getIntent().getExtras();
        // Everything below, including every remaining listener, runs only when the intent carries
        // a non-null data extra. With data "edit_rule", the rule with the extra id is loaded
        // first. Any exception while loading shows the rule-doesn't-exist toast and finishes, but
        // the code still goes on to attach the listeners.
        if (bundle != null && bundle.getString("data") != null) {
            try {
                if (bundle.getString("data").equals("edit_rule")) {
                    // Set before the row is read, so the mode switches called during loading skip
                    // their first-use dialogs and defaults.
                    editingRule = true;
                    getPremiumButton.setVisibility(View.GONE);

                    if (proMenuHidden) {
                        menu.findItem(R.id.action_go_pro).setVisible(false);
                    }

                    // getInt gives 0 when the id extra is missing.
                    ruleId = bundle.getInt("id");
                    String[] projection = {"_id", "received_message", "reply_message",
                            "recipients", "contacts", "ignored_contacts", "reply_delay",
                            "reply_delay_max", "multiple_reply_delay", "multiple_reply_delay_max",
                            "disabled", "pattern_matching", "multiple_replies", "specific_times",
                            "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday",
                            "req_screen_off", "req_charging", "req_silent", "req_do_not_disturb",
                            "req_car_mode", "prev_rule_timeout", "priority_alert", "probability", "pause_type", "pause_value"};
                    // The id is passed as a bound argument, not concatenated into the selection.
                    Cursor cursor = database.query("rules", projection, "_id = ?", new String[]{Integer.toString(ruleId)}, null, null, "order_id2");
                    // With no matching row the cursor is closed and the catch below shows "rule
                    // doesn't exist" and closes the screen.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        throw new IllegalArgumentException("No rule " + ruleId);
                    }

                    // The column names match the projection above; getColumnIndexOrThrow raises
                    // IllegalArgumentException for a missing column, which the catch turns into
                    // the not-found toast.
                    String receivedMessage = cursor.getString(cursor.getColumnIndexOrThrow("received_message"));
                    String replyMessage = cursor.getString(cursor.getColumnIndexOrThrow("reply_message"));
                    String recipients = cursor.getString(cursor.getColumnIndexOrThrow("recipients"));
                    String contacts = cursor.getString(cursor.getColumnIndexOrThrow("contacts"));
                    String ignoredContacts = cursor.getString(cursor.getColumnIndexOrThrow("ignored_contacts"));
                    String replyDelay = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay"));
                    String replyDelayMax = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay_max"));
                    String multipleReplyDelay = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay"));
                    String multipleReplyDelayMax = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                    cursor.getInt(cursor.getColumnIndexOrThrow("disabled"));
                    String patternMatching = cursor.getString(cursor.getColumnIndexOrThrow("pattern_matching"));
                    String multipleReplies = cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies"));
                    // Stored as an integer; only 1 counts as checked.
                    boolean specificTimes = cursor.getInt(cursor.getColumnIndexOrThrow("specific_times")) == 1;
                    String monday = cursor.getString(cursor.getColumnIndexOrThrow("monday"));
                    String tuesday = cursor.getString(cursor.getColumnIndexOrThrow("tuesday"));
                    String wednesday = cursor.getString(cursor.getColumnIndexOrThrow("wednesday"));
                    String thursday = cursor.getString(cursor.getColumnIndexOrThrow("thursday"));
                    String friday = cursor.getString(cursor.getColumnIndexOrThrow("friday"));
                    String saturday = cursor.getString(cursor.getColumnIndexOrThrow("saturday"));
                    String sunday = cursor.getString(cursor.getColumnIndexOrThrow("sunday"));
                    // NULL requirement, timeout and priority columns fall back to 0, which leaves
                    // the matching box unchecked.
                    int reqScreenOff = !cursor.isNull(cursor.getColumnIndexOrThrow("req_screen_off")) ? cursor.getInt(cursor.getColumnIndexOrThrow("req_screen_off")) : 0;
                    int reqCharging = !cursor.isNull(cursor.getColumnIndexOrThrow("req_charging")) ? cursor.getInt(cursor.getColumnIndexOrThrow("req_charging")) : 0;
                    int reqSilent = !cursor.isNull(cursor.getColumnIndexOrThrow("req_silent")) ? cursor.getInt(cursor.getColumnIndexOrThrow("req_silent")) : 0;
                    int reqDoNotDisturb = !cursor.isNull(cursor.getColumnIndexOrThrow("req_do_not_disturb")) ? cursor.getInt(cursor.getColumnIndexOrThrow("req_do_not_disturb")) : 0;
                    int reqCarMode = !cursor.isNull(cursor.getColumnIndexOrThrow("req_car_mode")) ? cursor.getInt(cursor.getColumnIndexOrThrow("req_car_mode")) : 0;
                    int prevRuleTimeout = (!cursor.isNull(cursor.getColumnIndexOrThrow("prev_rule_timeout"))) ? cursor.getInt(cursor.getColumnIndexOrThrow("prev_rule_timeout")) : 0;
                    int priorityAlert = !cursor.isNull(cursor.getColumnIndexOrThrow("priority_alert")) ? cursor.getInt(cursor.getColumnIndexOrThrow("priority_alert")) : 0;
                    // A NULL probability reads as 1.0, which the check below treats the same as no
                    // probability limit.
                    double probability = !cursor.isNull(cursor.getColumnIndexOrThrow("probability")) ? cursor.getDouble(cursor.getColumnIndexOrThrow("probability")) : 1.0;
                    String pauseType = cursor.getString(cursor.getColumnIndexOrThrow("pause_type"));
                    int pauseValue = cursor.getInt(cursor.getColumnIndexOrThrow("pause_value"));
                    cursor.close();

                    if (reqScreenOff == 1) {
                        screenOffCheck.setChecked(true);
                    }

                    if (reqCharging == 1) {
                        chargingCheck.setChecked(true);
                    }

                    if (reqSilent == 1) {
                        silentCheck.setChecked(true);
                    }

                    if (reqDoNotDisturb == 1) {
                        doNotDisturbCheck.setChecked(true);
                    }

                    if (reqCarMode == 1) {
                        carModeCheck.setChecked(true);
                    }

                    // Any non-zero timeout checks the box, fills in the seconds and shows the
                    // field.
                    if (prevRuleTimeout != 0) {
                        prevRuleTimeoutCheck.setChecked(true);
                        prevRuleTimeoutSeconds.setText(String.valueOf(prevRuleTimeout));
                        prevRuleTimeoutSeconds.setVisibility(View.VISIBLE);
                    }

                    // Only a value strictly between 0 and 1 checks the box; exactly 0 or 1 leaves
                    // it unchecked.
                    if (probability < 1.0 && probability > 0.0) {
                        probabilityCheck.setChecked(true);
                        // US symbols fix the decimal point to '.', and 340 fraction digits keep
                        // every digit the double prints. Stripping all non-digits turns 0.25 into
                        // ".25" and then "25", and 0.05 into "05". The save handler puts "0." in
                        // front, so the round trip gives back "0.25" and "0.05".
                        DecimalFormat decimalFormat = new DecimalFormat(".#", new DecimalFormatSymbols(Locale.US));
                        decimalFormat.setMaximumFractionDigits(340);
                        probabilityField.setText(decimalFormat.format(probability).replaceAll("[^0-9]", ""));
                        probabilityLayout.setVisibility(View.VISIBLE);
                    }

                    if(priorityAlert == 1){
                        priorityNotificationCheck.setChecked(true);
                    }

                    // A zero pause value leaves the field blank instead of showing 0.
                    if(pauseValue != 0){
                        pauseValueField.setText(String.valueOf(pauseValue));
                    }

                    // An empty or "seconds" pause type maps to position 0, and unknown values
                    // leave the spinner where it was. A NULL in this column, or in any of the
                    // columns switched on below, makes the string switch throw
                    // NullPointerException, which the catch handles like a missing rule.
                    switch (pauseType) {
                        case "":
                        case "seconds":
                            pauseSpinner.setSelection(0);
                            break;
                        case "minutes":
                            pauseSpinner.setSelection(1);
                            break;
                        case "hours":
                            pauseSpinner.setSelection(2);
                            break;
                        case "days":
                            pauseSpinner.setSelection(3);
                            break;
                        case "messages":
                            pauseSpinner.setSelection(4);
                            break;
                        default:
                            break;
                    }

                    // Recipients are stored as one letter: c for contacts, g for groups, b for
                    // both.
                    switch (recipients) {
                        case "c":
                            this.contactsRadio.setChecked(true);
                            break;
                        case "g":
                            this.groupsRadio.setChecked(true);
                            break;
                        case "b":
                            this.bothRadio.setChecked(true);
                            break;
                        default:
                            break;
                    }

                    // There is no case for "none", so a rule stored with exact matching leaves the
                    // radio group as the layout set it.
                    switch (patternMatching) {
                        case "normal":
                            this.patternMatchingRadio.setChecked(true);
                            break;
                        case "similar":
                            this.similarityMatchRadio.setChecked(true);
                            break;
                        case "expert":
                            this.patternMatchingExpertRadio.setChecked(true);
                            break;
                        case "welcome":
                            // A welcome rule has no trigger text of its own: the field is disabled
                            // and its hint shows the welcome label between percent signs, with
                            // spaces turned into underscores. A label "Welcome message" would give
                            // "%Welcome_message%".
                            this.welcomeMessageRadio.setChecked(true);

                            this.receivedMessageField.setEnabled(false);
                            receivedMessageField.setHint(("%" + getResources()
                                    .getString(R.string.welcome_message) + "%").replace(" ", "_"));
                            break;
                        default:
                            break;
                    }

                    // Besides the three send options, this column names the reply mode. The mode
                    // checkboxes are set before their listeners exist, so each mode's switch is
                    // called by hand here. Webhook and gpt only lock at this point; they are
                    // switched on after their reply text is parsed below.
                    switch (multipleReplies) {
                        case "single":
                            multipleRepliesSingleRadio.setChecked(true);
                            break;
                        case "all":
                            multipleRepliesAllRadio.setChecked(true);
                            setMultipleReplyDelayVisible(true);
                            break;
                        case "random":
                            multipleRepliesRandomRadio.setChecked(true);
                            break;
                        // The first dialogflow variant keeps the token field editable.
                        case "dialogflow":
                            dialogflowCheck.setChecked(true);
                            setDialogflowEnabled(true);
                            replyModeLocked = true;
                            dialogflowMode = 1;
                            break;
                        // The token field is disabled for this variant. A "[beta]" marker in the
                        // stored text checks the beta box and is removed before the token is
                        // shown.
                        case "dialogflow2":
                            dialogflowCheck.setChecked(true);
                            setDialogflowEnabled(true);
                            replyModeLocked = true;
                            dialogflowMode = 2;
                            replyMessageField.setEnabled(false);
                            if (replyMessage.contains("[beta]")) {
                                dialogflowBetaCheck.setChecked(true);
                                replyMessage = replyMessage.replace("[beta]", "");
                            }
                            break;
                        // Locked here so the premium UI keeps their restrictions even if parsing
                        // below fails partway.
                        case "webhook":
                        case "gpt3":
                            replyModeLocked = true;
                            break;
                        // The switch runs with editingRule already true, so it skips its pause
                        // dialog and presets.
                        case "tasker":
                            taskerCheck.setChecked(true);
                            setTaskerEnabled(true);
                            replyModeLocked = true;
                            break;
                        default:
                            break;
                    }

                    // splitByWholeSeparatorPreserveAllTokens keeps empty parts, so a blank prefix
                    // reply still holds its slot and the indexes line up with the order written on
                    // save. That order is: prompt, key, model, violation reply, prefix, max
                    // tokens, temperature, top-p, stop sequences, presence penalty, frequency
                    // penalty, error reply.
                    if (multipleReplies.equals("gpt3")) {
                        String[] gptParts = StringUtils.splitByWholeSeparatorPreserveAllTokens(replyMessage, "<#>");
                        replyMessageField.setText(gptParts[0]);

                        // At least 11 parts are needed to restore gpt mode; the error reply slot
                        // is optional.
                        if (gptParts.length >= 11) {
                            gptApiKeyField.setText(gptParts[1]);
                            gptModelField.setText(gptParts[2]);
                            gptViolationReplyField.setText(gptParts[3]);
                            gptPrefixReplyField.setText(gptParts[4]);
                            gptMaxTokensField.setText(gptParts[5]);
                            gptTemperatureField.setText(gptParts[6]);
                            gptTopPField.setText(gptParts[7]);
                            gptStopSequencesField.setText(gptParts[8]);
                            gptPresencePenaltyField.setText(gptParts[9]);
                            gptFrequencyPenaltyField.setText(gptParts[10]);

                            // A stored error reply wins; without that slot the default error
                            // message is shown.
                            if (gptParts.length >= 12) {
                                gptErrorReplyField.setText(gptParts[11]);
                            } else {
                                gptErrorReplyField.setText(getString(R.string.gpt_error_message));
                            }

                            gptCheck.setChecked(true);
                            // Called after the fields are filled, so its fill-if-empty defaults
                            // keep the stored values and no policy dialog appears.
                            setGptEnabled(true);
                        } else {
                            // With too few parts, only the prompt is shown, gpt mode stays off and
                            // the lock is released, so the send-option controls work as usual.
                            replyModeLocked = false;
                        }
                    } else if (multipleReplies.equals("webhook")) {
                        // Layout written on save: the URL, optionally followed by
                        // <#>user<#>password, then one <##>name[<#>value] segment per header.
                        // Example: "U<#>u<#>p<##>K<#>v" restores URL U, user u, password p and one
                        // header K = v.
                        String[] splitReplyMessage = replyMessage.split("<##>");
                        for (int i = 0; i < splitReplyMessage.length; i++) {
                            // Segment 0 carries URL and auth; every later segment becomes one
                            // header row, and a name without a value gives a row with an empty
                            // value field.
                            String[] currentParts = splitReplyMessage[i].split("<#>");
                            switch (i) {
                                case 0:
                                    webhookUrl.setText(currentParts[0]);
                                    if (currentParts.length > 1) {
                                        webhookAuthUser.setText(currentParts[1]);
                                    }
                                    if (currentParts.length > 2) {
                                        webhookAuthPassword.setText(currentParts[2]);
                                    }
                                    break;
                                default:
                                    if (currentParts.length > 1) {
                                        addHeaderRow(currentParts[0], currentParts[1]);
                                    } else {
                                        addHeaderRow(currentParts[0], null);
                                    }
                                    break;
                            }
                        }

                        // Restoring text did not trigger the restored rows' watchers, so this
                        // blank row gives the user a place to add another header. With no headers,
                        // setWebhookEnabled adds the first blank row instead.
                        if (splitReplyMessage.length > 1) {
                            addEmptyHeaderRow();
                        }

                        // The listener is not attached yet, so setChecked alone would not switch
                        // the form; setWebhookEnabled is called explicitly.
                        webhookCheck.setChecked(true);
                        setWebhookEnabled(true);
                    } else {
                        // Plain, tasker and dialogflow rules store their replies joined by "<#>".
                        // The first reply goes into the main field, and each further one gets a
                        // new field in replyFields, built the same way as by the add button.
                        String[] replyParts = replyMessage.split("<#>");
                        if (multipleReplies.equals("dialogflow2") || multipleReplies.equals("dialogflow")) {
                            // Dialogflow keeps the language after "///" in the first part:
                            // "TOKEN///de" shows TOKEN in the field and de in the language field.
                            // Without "///", the whole part stays the token.
                            String[] languageParts = replyParts[0].split("///");
                            if (languageParts.length > 1) {
                                replyParts[0] = languageParts[0];
                                dialogflowLanguageField.setText(languageParts[1]);
                            }
                        }

                        if (replyParts.length > 0) {
                            replyMessageField.setText(replyParts[0]);
                        }

                        // Starts at 1 because part 0 already went into the main field; a stored
                        // "A<#>B<#>C" yields the main field A plus two extra fields B and C.
                        for (int i = 1; i < replyParts.length; i++) {
                            EditText replyMessageField = new EditText(TaskerAddEditRule.this);
                            replyMessageField.setHint(getResources().getString(
                                    R.string.reply_message_hint));
                            replyMessageField.setEms(10);
                            replyMessageField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                            replyMessageField.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            replyMessageField.setSingleLine(false);
                            replyMessageField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            replyFields.add(replyMessageField);
                            replyMessageField.setLayoutParams(new ActionBar.LayoutParams(
                                    ActionBar.LayoutParams.MATCH_PARENT,
                                    ActionBar.LayoutParams.WRAP_CONTENT));
                            replyMessageField.setText(replyParts[i]);
                            replyMessageLayout.addView(replyMessageField, lp);
                        }
                    }

                    // Written after the mode switches, so none of them can overwrite these values.
                    this.receivedMessageField.setText(receivedMessage);
                    this.specificContactsField.setText(contacts);
                    this.ignoredContactsField.setText(ignoredContacts);
                    // Min is written before max. Its watcher copies the value into max, and the
                    // next line then restores the stored max over that copy.
                    this.replyDelayMin.setText(replyDelay);
                    this.replyDelayMax.setText(replyDelayMax);
                    this.multipleReplyDelayMin.setText(multipleReplyDelay);
                    this.multipleReplyDelayMax.setText(multipleReplyDelayMax);

                    // Times are shown only when the flag is set, but the day fields are filled
                    // either way.
                    if (specificTimes) {
                        specificTimesCheck.setChecked(true);
                        timesLayout.setVisibility(View.VISIBLE);
                    }

                    mondayField.setText(monday);
                    tuesdayField.setText(tuesday);
                    wednesdayField.setText(wednesday);
                    thursdayField.setText(thursday);
                    fridayField.setText(friday);
                    saturdayField.setText(saturday);
                    sundayField.setText(sunday);
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.rule_doesnt_exist), Toast.LENGTH_SHORT).show();
                finish();
            }

            // For a new rule the options stay hidden until the user types a trigger or picks
            // welcome; an edited rule shows them at once.
            if (!editingRule) {
                receivedMessageField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        revealOptions();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                welcomeMessageRadio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        revealOptions();
                    }
                });
            } else {
                // An edited rule shows the card and options without animation; the get-premium
                // button is hidden only if premium is already known.
                premiumCard.setVisibility(View.VISIBLE);
                if (premiumEnabled) {
                    getPremiumButton.setVisibility(View.GONE);
                }
                optionsLayout.setVisibility(View.VISIBLE);
            }

            // New rules start from the user's default contacts, delays and recipients, with
            // recipients falling back to "b" (both). Setting the min delay first mirrors it into
            // max, and the default max then overwrites that copy.
            if (!editingRule) {
                specificContactsField.setText(prefs.getString("default_specific_contacts", ""));
                ignoredContactsField.setText(prefs.getString("default_ignored_contacts", ""));
                replyDelayMin.setText(prefs.getString("default_reply_delay", ""));
                replyDelayMax.setText(prefs.getString("default_reply_delay_max", ""));

                // An unknown stored value leaves all three radios as the layout set them.
                switch (prefs.getString("default_receivers", "b")) {
                    case "b":
                        bothRadio.setChecked(true);
                        break;
                    case "c":
                        contactsRadio.setChecked(true);
                        break;
                    case "g":
                        groupsRadio.setChecked(true);
                        break;
                    default:
                        break;
                }
            }

            // Makes the rule match every message by setting "*" with exact matching.
            Button replyToAllButton = findViewById(R.id.reply_to_all);
            replyToAllButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("InflateParams")
                @Override
                public void onClick(View v) {
                    EditText receivedMessageField = findViewById(R.id.received_message);
                    receivedMessageField.setText("*");
                    exactMatchRadio.setChecked(true);

                    // The explanation appears until the user ticks the skip box and presses OK,
                    // which stores all_alert as true.
                    if (!prefs.getBoolean("all_alert", false)) {
                        // Inflating through a clone bound to dialogContext gives the custom view
                        // the dialog theme.
                        LayoutInflater layoutInflater = getLayoutInflater().cloneInContext(dialogContext);
                        final View view = layoutInflater.inflate(R.layout.checkbox_alert, null);

                        TextView alertMessageLabel = view.findViewById(R.id.alertText);
                        alertMessageLabel.setText(getString(R.string.all_alert_message) + "\n\nhelpdesk.example/all-button");

                        final CheckBox dontShowAgainCheckbox = view.findViewById(R.id.skip);
                        new MaterialAlertDialogBuilder(dialogContext).setView(view).setTitle(getString(R.string.all_alert_title)).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The preference is written only on OK with the box ticked;
                                // dismissing the dialog by cancelling leaves it unset.
                                if (dontShowAgainCheckbox.isChecked()) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TaskerAddEditRule.this).edit();
                                    editor.putBoolean("all_alert", true);
                                    editor.apply();
                                }

                                dialog.cancel();
                            }
                        }).show();

                        Linkify.addLinks(alertMessageLabel, Linkify.WEB_URLS);
                        alertMessageLabel.setLinksClickable(true);
                    }
                }
            });

            // Outside gpt mode, this turns the rule into a no-reply rule whose reply is "###", the
            // same text the save handler puts in place of empty gpt violation and error replies.
            noReplyButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("InflateParams")
                @Override
                public void onClick(View v) {
                    if (!gptCheck.isChecked()) {
                        replyMessageField.setText("###");

                        // Extra reply fields are dropped, since a no-reply rule has a single
                        // reply.
                        while (replyFields.size() > 0) {
                            replyMessageLayout.removeView(replyFields.get(replyFields.size() - 1));
                            replyFields.remove(replyFields.size() - 1);
                        }

                        // Tasker mode keeps all, which its switch forced; any other rule falls
                        // back to single.
                        if (!taskerCheck.isChecked()) {
                            multipleRepliesSingleRadio.setChecked(true);
                        }

                        // Same one-time alert pattern as the reply-to-all button, stored under
                        // dont_reply_alert.
                        if (!prefs.getBoolean("dont_reply_alert", false)) {
                            LayoutInflater layoutInflater = getLayoutInflater().cloneInContext(dialogContext);
                            final View view = layoutInflater.inflate(R.layout.checkbox_alert, null);

                            TextView alertMessageLabel = view.findViewById(R.id.alertText);
                            alertMessageLabel.setText(getString(R.string.dont_reply_alert_message) + " helpdesk.example/dont-reply");

                            final CheckBox dontShowAgainCheckbox = view.findViewById(R.id.skip);
                            new MaterialAlertDialogBuilder(dialogContext).setView(view).setTitle(getString(R.string.dont_reply)).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (dontShowAgainCheckbox.isChecked()) {
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TaskerAddEditRule.this).edit();
                                        editor.putBoolean("dont_reply_alert", true);
                                        editor.apply();
                                    }

                                    dialog.cancel();
                                }
                            }).show();

                            Linkify.addLinks(alertMessageLabel, Linkify.WEB_URLS);
                            alertMessageLabel.setLinksClickable(true);
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "feature_no_reply");
                        analytics.logEvent("feature_no_reply", bundle);
                    } else {
                        // In gpt mode the button only restores the example prompt; nothing is
                        // logged.
                        replyMessageField.setText(getString(R.string.gpt_prompt_example));
                    }
                }
            });

            // Lets the user insert a replacement tag at the cursor.
            addTagsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final AlertDialog dialog = new MaterialAlertDialogBuilder(dialogContext).setView(R.layout.list_view).setTitle(getResources().getString(R.string.answer_replacements)).setCancelable(true).setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DeviceStateUtils.openUrl(TaskerAddEditRule.this, "https://www.helpdesk.example/answer-replacements");
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).create();

                    // Shown before the list view is looked up, because the layout passed to
                    // setView is inflated only on show.
                    dialog.show();

                    ListView listView = dialog.findViewById(R.id.listView);
                    // Starts from the built-in tags, and database tags are added to this same
                    // list.
                    final ArrayList tagList = BillingUtils.getDefaultTags(TaskerAddEditRule.this);

                    String[] columns = {"name"};
                    String table_order_by = "order_id" + " DESC";
                    // Rows come with the highest order_id first, and each one is inserted at index
                    // 0, which reverses them. Rows with order_id 3, 2, 1, read in that order, end
                    // up as 1, 2, 3 at the top, ahead of the built-in tags.
                    Cursor cur = database.query("answer_replacements", columns, null, null, null, null, table_order_by);

                    TagItem item = new TagItem();

                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            do {
                                String name = "%" + cur.getString(cur.getColumnIndexOrThrow("name")) + "%";
                                item = new TagItem();
                                item.setName(name);
                                item.setValue(name);
                                // Label and inserted value are both the name between percent
                                // signs, so a stored name city inserts %city%.
                                tagList.add(0, item);
                            }
                            while (cur.moveToNext());
                        }

                        cur.close();
                    }

                    TagAdapter arrayAdapter = new TagAdapter(getApplicationContext(), 0, tagList);

                    listView.setAdapter(arrayAdapter);
                    listView.setClickable(true);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent, final View view, int position, long id) {
                            // Target by priority: the main reply field; with webhook on and at
                            // least one header row, the first header value field; then the focused
                            // field, if it is an extra reply field or a header value field.
                            EditText replyMessageField = findViewById(R.id.reply_message);

                            // In webhook mode the reply field is hidden, so the default target
                            // moves to the first header value.
                            if(webhookCheck.isChecked() && webhookHeaderRows.size() > 0){
                                replyMessageField = (EditText) webhookHeaderRows.get(0)[2];
                            }

                            View focusedView = getCurrentFocus();
                            // Header value fields sit inside their row layouts, not in the reply
                            // layout, so they are matched by generated id instead. A focused key
                            // field has no matching id and leaves the earlier choice in place.
                            if (focusedView instanceof EditText && focusedView.getParent() == findViewById(R.id.reply_message_layout)) {
                                replyMessageField = (EditText) focusedView;
                            } else if (focusedView instanceof EditText && webhookCheck.isChecked()) {
                                for (View[] currentHeader : webhookHeaderRows) {
                                    if (currentHeader[2].getId() == focusedView.getId()){
                                        replyMessageField = (EditText) focusedView;
                                        break;
                                    }
                                }
                            }

                            String value = ((TagItem) tagList.get(position)).getValue();
                            // Inserts at the selection start, so any selected text stays and the
                            // tag goes in front of it.
                            replyMessageField.getText().insert(replyMessageField.getSelectionStart(), value);
                            dialog.cancel();
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tag_selected");
                            analytics.logEvent("tag_selected", bundle);
                        }
                    });

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tag_chooser");
                    analytics.logEvent("tag_chooser", bundle);
                }
            });

            // Switching to welcome disables the trigger field and shows the placeholder; any other
            // choice re-enables it with the normal hint.
            patternMatchingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (welcomeMessageRadio.isChecked()) {
                        receivedMessageField.setEnabled(false);
                        receivedMessageField.setHint(("%" + getResources().getString(R.string.welcome_message) + "%").replace(" ", "_"));
                        // Clears a field-required error left from a failed save, because a welcome
                        // rule needs no trigger text.
                        receivedMessageField.setError(null);
                    } else {
                        receivedMessageField.setEnabled(true);
                        receivedMessageField.setHint(getResources().getString(R.string.received_message_hint));
                    }
                }
            });

            // Attached only after loading; from here on, checking a mode box runs its switch.
            dialogflowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setDialogflowEnabled(isChecked);
                }
            });

            taskerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setTaskerEnabled(isChecked);
                }
            });

            gptCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setGptEnabled(isChecked);
                }
            });

            webhookCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setWebhookEnabled(isChecked);
                }
            });

            // Reads the form, encodes the rule and returns it to the caller. Invalid gpt or
            // webhook settings end the handler early; a missing trigger or reply only marks the
            // field, and the final check then skips saving.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int validationFlag = 0;
                    String receivedMessage = receivedMessageField.getText().toString().trim();
                    try {
                        // NUL characters are removed first, then every character that
                        // controlCharPattern matches.
                        receivedMessage = controlCharPattern.matcher(receivedMessage.replaceAll("\0", "")).replaceAll("");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    String replyMessage = replyMessageField.getText().toString().trim();
                    String specificContacts = specificContactsField.getText().toString().trim();
                    String ignoredContacts = ignoredContactsField.getText().toString().trim();

                    // The regex strips leading zeros, but the lookahead keeps the last character:
                    // "007" becomes "7", "000" becomes "0", and empty text stays empty.
                    String delayMin = replyDelayMin.getText().toString().replaceFirst("^0+(?!$)", "");
                    String delayMax = replyDelayMax.getText().toString().replaceFirst("^0+(?!$)", "");
                    String multipleDelayMin = multipleReplyDelayMin.getText().toString().replaceFirst("^0+(?!$)", "");
                    String multipleDelayMax = multipleReplyDelayMax.getText().toString().replaceFirst("^0+(?!$)", "");

                    boolean time = specificTimesCheck.isChecked();

                    String monday = mondayField.getText().toString().trim();
                    String tuesday = tuesdayField.getText().toString().trim();
                    String wednesday = wednesdayField.getText().toString().trim();
                    String thursday = thursdayField.getText().toString().trim();
                    String friday = fridayField.getText().toString().trim();
                    String saturday = saturdayField.getText().toString().trim();
                    String sunday = sundayField.getText().toString().trim();

                    boolean reqScreenOff = screenOffCheck.isChecked();
                    boolean reqCharging = chargingCheck.isChecked();
                    boolean reqSilent = silentCheck.isChecked();
                    boolean reqDoNotDisturb = doNotDisturbCheck.isChecked();
                    boolean reqCarMode = carModeCheck.isChecked();

                    boolean reqPrevRuleTimeout = prevRuleTimeoutCheck.isChecked();
                    // Same zero stripping for the timeout seconds, followed by a trim.
                    String prevRuleTimeout = prevRuleTimeoutSeconds.getText().toString().replaceFirst("^0+(?!$)", "").trim();

                    boolean priorityNotification = priorityNotificationCheck.isChecked();
                    boolean reqProbability = probabilityCheck.isChecked();
                    String reqProbabilityText = probabilityField.getText().toString().trim();

                    // Maps the spinner item id back to the stored unit; an id outside 0 to 4 saves
                    // an empty unit.
                    long selectedPauseType = pauseSpinner.getSelectedItemId();
                    String pauseType;
                    if(selectedPauseType == 0){
                        pauseType = "seconds";
                    } else if(selectedPauseType == 1){
                        pauseType = "minutes";
                    } else if(selectedPauseType == 2){
                        pauseType = "hours";
                    } else if(selectedPauseType == 3){
                        pauseType = "days";
                    } else if(selectedPauseType == 4){
                        pauseType = "messages";
                    } else {
                        pauseType = "";
                    }

                    // A pause value that is not a valid int, such as "5m" or a number beyond int
                    // range, is logged and saved as 0.
                    String pauseValueString = pauseValueField.getText().toString();
                    int pauseValue = 0;
                    if(pauseValueString != null && !pauseValueString.isEmpty()){
                        try {
                            pauseValue  = Integer.parseInt(pauseValueString);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // An empty max takes the min, and a min above max raises max. Example: min
                    // "10" with max "5" saves 10 and 10; an empty min with max "5" keeps 5.
                    if (!delayMax.isEmpty()) {
                        if (!delayMin.isEmpty() && parseIntOrZero(delayMin) > parseIntOrZero(delayMax)) {
                            delayMax = delayMin;
                        }
                    } else {
                        delayMax = delayMin;
                    }

                    // Same rule for the delay between replies. && binds tighter than ||, so the
                    // second test is the min-above-max case.
                    if (multipleDelayMax.isEmpty() || !multipleDelayMin.isEmpty() && parseIntOrZero(multipleDelayMin) > parseIntOrZero(multipleDelayMax)) {
                        multipleDelayMax = multipleDelayMin;
                    }

                    // This error does not stop the handler; for welcome rules the text is set
                    // below, and otherwise the empty trigger stops the save at the final check.
                    if (receivedMessage.equals("") && !welcomeMessageRadio.isChecked()) {
                        receivedMessageField.setError(getResources().getString(R.string.field_required));
                        receivedMessageField.requestFocus();
                        validationFlag = 1;
                    }

                    // Anything but contacts or groups is saved as "b".
                    String recipients;
                    if (contactsRadio.isChecked()) {
                        recipients = "c";
                    } else if (groupsRadio.isChecked()) {
                        recipients = "g";
                    } else {
                        bothRadio.isChecked();
                        recipients = "b";
                    }

                    // Encodes matching with the same words the loader switches on; exact matching
                    // falls through to "none".
                    String patternMatching;
                    if (patternMatchingRadio.isChecked()) {
                        patternMatching = "normal";
                    } else if (similarityMatchRadio.isChecked()) {
                        patternMatching = "similar";
                    } else if (patternMatchingExpertRadio.isChecked()) {
                        patternMatching = "expert";
                    } else if (welcomeMessageRadio.isChecked()) {
                        // The placeholder replaces whatever was in the field and matches the hint
                        // shown for welcome rules, so the final non-empty check passes.
                        receivedMessage = ("%" + getResources().getString(R.string.welcome_message) + "%").replace(" ", "_");
                        patternMatching = "welcome";
                    } else {
                        patternMatching = "none";
                    }

                    // The send option may be overridden below by a reply mode.
                    String multipleReplies;
                    if (multipleRepliesAllRadio.isChecked()) {
                        multipleReplies = "all";
                    } else if (multipleRepliesRandomRadio.isChecked()) {
                        multipleReplies = "random";
                    } else {
                        multipleReplies = "single";
                    }

                    // The dialogflow encoding follows dialogflowMode, which only a loaded
                    // dialogflow rule sets. Language and beta flag are appended to the token:
                    // token T, language en, beta checked gives "T///en[beta]", which loading a
                    // dialogflow2 rule splits apart again.
                    if (dialogflowMode > 0) {
                        if (dialogflowMode == 2) {
                            multipleReplies = "dialogflow2";
                        } else if (dialogflowMode == 1) {
                            multipleReplies = "dialogflow";
                        }

                        // The language is not trimmed, and an empty language adds no "///".
                        String dialogflowLanguage = dialogflowLanguageField.getText().toString();
                        if (!dialogflowLanguage.isEmpty()) {
                            replyMessage += "///" + dialogflowLanguage;
                        }

                        if (dialogflowBetaCheck.isChecked()) {
                            replyMessage += "[beta]";
                        }
                    } else if (gptCheck.isChecked()) {
                        String gptApiKey = gptApiKeyField.getText().toString().trim();
                        String gptModel = gptModelField.getText().toString().trim();
                        String gptViolationReply = gptViolationReplyField.getText().toString().trim();
                        // Not trimmed, so leading or trailing spaces in the prefix are kept.
                        String gptPrefixReply = gptPrefixReplyField.getText().toString();
                        String gptMaxTokens = gptMaxTokensField.getText().toString().trim();
                        String gptTemperature = gptTemperatureField.getText().toString().trim();
                        String gptTopP = gptTopPField.getText().toString().trim();
                        String gptStopSequences = gptStopSequencesField.getText().toString().trim();
                        String gptPresencePenalty = gptPresencePenaltyField.getText().toString().trim();
                        String gptFrequencyPenalty = gptFrequencyPenaltyField.getText().toString().trim();
                        String gptErrorReply = gptErrorReplyField.getText().toString().trim();

                        int gptValidationFlag = 0;
                        if (replyMessage.isEmpty()) {
                            replyMessageField.setError(getString(R.string.field_required));
                            gptValidationFlag = 1;
                        }

                        if (gptApiKey.isEmpty()) {
                            gptApiKeyField.setError(getString(R.string.field_required));
                            gptValidationFlag = 1;
                        }

                        if (gptModel.isEmpty()) {
                            gptModelField.setError(getString(R.string.field_required));
                            gptValidationFlag = 1;
                        }

                        // Empty violation and error replies become "###", the text the no-reply
                        // button writes.
                        if (gptViolationReply.isEmpty()) {
                            gptViolationReply = "###";
                        }

                        if (gptErrorReply.isEmpty()) {
                            gptErrorReply = "###";
                        }

                        // On any missing required setting the form scrolls to the top of the
                        // get-premium button, or to the premium card once that button is hidden,
                        // and the save stops.
                        if (gptValidationFlag != 0) {
                            int y;
                            if (!premiumEnabled) {
                                ScrollView scrollView = findViewById(R.id.scrollView1);
                                y = getPremiumButton.getTop();
                                scrollView.smoothScrollTo(0, y);
                            } else {
                                ScrollView scrollView = findViewById(R.id.scrollView1);
                                y = premiumCard.getTop();
                                scrollView.smoothScrollTo(0, y);
                            }
                            return;
                        }

                        // Eleven "<#>" separators, twelve parts, in the order the loader reads
                        // them back. A "<#>" typed inside any setting would shift every later
                        // slot.
                        replyMessage += "<#>" + gptApiKey + "<#>" + gptModel + "<#>" + gptViolationReply + "<#>" + gptPrefixReply + "<#>" + gptMaxTokens + "<#>" + gptTemperature + "<#>" + gptTopP + "<#>" + gptStopSequences + "<#>" + gptPresencePenalty + "<#>" + gptFrequencyPenalty + "<#>" + gptErrorReply;
                        multipleReplies = "gpt3";
                    } else if (webhookCheck.isChecked()) {
                        // Webhook settings replace the reply text entirely.
                        String url = webhookUrl.getText().toString().trim();
                        String authUser = webhookAuthUser.getText().toString().trim();
                        String authPassword = webhookAuthPassword.getText().toString().trim();

                        int y;
                        // An empty or invalid URL marks the field, scrolls like the gpt case and
                        // stops the save.
                        if (url.isEmpty() || !URLUtil.isValidUrl(url)) {
                            webhookUrl.setError(getResources().getString(R.string.url_not_valid));
                            webhookUrl.requestFocus();

                            if (!premiumEnabled) {
                                ScrollView scrollView = findViewById(R.id.scrollView1);
                                y = getPremiumButton.getTop();
                                scrollView.smoothScrollTo(0, y);
                            } else {
                                ScrollView scrollView = findViewById(R.id.scrollView1);
                                y = premiumCard.getTop();
                                scrollView.smoothScrollTo(0, y);
                            }

                            return;
                        }

                        // Auth is stored only when both user and password are set; either one
                        // alone is dropped.
                        if (!authUser.isEmpty() && !authPassword.isEmpty()) {
                            url = url + "<#>" + authUser + "<#>" + authPassword;
                        }

                        // Rows with an empty key are dropped. A key without a value is stored as
                        // the name alone, which the loader restores as a row with an empty value.
                        for (View[] currentHeader : webhookHeaderRows) {
                            String headerName = ((EditText) currentHeader[1]).getText().toString().trim();
                            String headerValue = ((EditText) currentHeader[2]).getText().toString().trim();

                            if (!headerName.isEmpty()) {
                                url = url + "<##>" + headerName;
                                if (!headerValue.isEmpty()) {
                                    url = url + "<#>" + headerValue;
                                }
                            }
                        }

                        // The encoded URL and headers take the place of the reply text; the reply
                        // field is hidden in this mode.
                        replyMessage = url;
                        multipleReplies = "webhook";
                    } else {
                        // Joins the non-empty extra replies behind the main reply. Main "Hi" with
                        // extras "" and "Bye" gives "Hi<#>Bye"; an empty main with extras "A" and
                        // "B" gives "A<#>B".
                        for (int i = 0; i < replyFields.size(); i++) {
                            EditText currentReplyField = replyFields.get(i);
                            String currentReply = currentReplyField.getText().toString().trim();
                            if (!currentReply.equals("")) {
                                if (!replyMessage.equals("")) {
                                    currentReply = replyMessage + "<#>" + currentReply;
                                }

                                replyMessage = currentReply;
                            }
                        }
                    }

                    // Tasker overrides the send option; its replies were joined by the branch
                    // above like a plain rule's.
                    if (taskerCheck.isChecked()) {
                        multipleReplies = "tasker";
                    }

                    // With an empty reply, a focused reply field gets the error directly.
                    if (replyMessage.equals("")) {
                        if (replyMessageField.hasFocus()) {
                            replyMessageField.setError(getResources().getString(R.string.field_required));
                        } else {
                            // Without focus, it scrolls and focuses the reply field, unless the
                            // empty trigger already took focus.
                            if (validationFlag == 0) {
                                int y;
                                ScrollView scrollView = findViewById(R.id.scrollView1);
                                replyMessageField.requestFocus();
                                if (!premiumEnabled) {
                                    y = getPremiumButton.getTop();
                                } else {
                                    y = premiumCard.getTop();
                                }
                                scrollView.smoothScrollTo(0, y);
                            }

                            // Until the rule_added preference is set, the soft keyboard is hidden
                            // too.
                            if (!prefs.getBoolean("rule_added", false)) {
                                try {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    if (imm != null && getCurrentFocus() != null) {
                                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                    }
                                } catch (NullPointerException e) {
                                    // focus may vanish while hiding the keyboard
                                }
                            }
                        }
                    }

                    // Counts "<#>" occurrences, which for plain rules is the number of replies
                    // minus one.
                    Matcher replyCount = Pattern.compile("<#>").matcher(replyMessage);
                    int replyCountInt = 0;
                    while (replyCount.find())
                        replyCountInt++;

                    if (!replyMessage.equals("") && !receivedMessage.equals("")) {
                        // With all checked, a rule is saved only below 25 separators, so up to 25
                        // replies. Webhook mode also checks all, so its auth and header values
                        // count toward this limit; other send options have no limit.
                        if (!multipleRepliesAllRadio.isChecked() || replyCountInt < 25) {
                            // A new rule is sent with id "-1".
                            String idString = Integer.toString(ruleId);

                            Intent result = new Intent();
                            result.putExtra("id", idString);
                            result.putExtra("received_message", receivedMessage);
                            result.putExtra("reply_message", replyMessage);
                            result.putExtra("pattern_matching", patternMatching);
                            // The extra is named multiple_answers, while the column is
                            // multiple_replies; whoever reads this result must use this key.
                            result.putExtra("multiple_answers", multipleReplies);
                            result.putExtra("recipients", recipients);
                            result.putExtra("specific_contacts", specificContacts);
                            result.putExtra("ignored_contacts", ignoredContacts);
                            // Booleans travel as "1" or "0" strings, like every other value in
                            // this intent.
                            result.putExtra("time", time ? "1" : "0");

                            result.putExtra("mo", monday);
                            result.putExtra("tu", tuesday);
                            result.putExtra("we", wednesday);
                            result.putExtra("th", thursday);
                            result.putExtra("fr", friday);
                            result.putExtra("sa", saturday);
                            result.putExtra("su", sunday);

                            result.putExtra("reply_delay", delayMin);
                            result.putExtra("reply_delay_max", delayMax);
                            result.putExtra("multiple_reply_delay", multipleDelayMin);
                            result.putExtra("multiple_reply_delay_max", multipleDelayMax);
                            result.putExtra("pause_type", pauseType);
                            result.putExtra("pause_value", String.valueOf(pauseValue));

                            result.putExtra("req_screen_off", reqScreenOff ? "1" : "0");
                            result.putExtra("req_charging", reqCharging ? "1" : "0");
                            result.putExtra("req_silent", reqSilent ? "1" : "0");
                            result.putExtra("req_do_not_disturb", reqDoNotDisturb ? "1" : "0");
                            result.putExtra("req_car_mode", reqCarMode ? "1" : "0");
                            // Saves the seconds only when the box is checked and the field is
                            // non-empty; every other case gives "0". Example: checked with "030"
                            // saves "30", unchecked with "30" saves "0".
                            result.putExtra("prev_rule_timeout", reqPrevRuleTimeout ? !prevRuleTimeout.isEmpty() ? prevRuleTimeout.equals("0") ? "0" : prevRuleTimeout : "0" : "0");
                            result.putExtra("priority_notification", priorityNotification ? "1" : "0");
                            // The field holds only the digits after the decimal point, so "25"
                            // becomes "0.25". An unchecked box sends an empty string, not a
                            // number.
                            result.putExtra("probability", reqProbability ? "0." + reqProbabilityText : "");

                            // The caller receives the encoded rule; this screen does not touch the
                            // rules table on save.
                            setResult(Activity.RESULT_OK, result);
                            finish();
                        } else {
                            // Too many replies keep the form open with a short snackbar.
                            Snackbar.make(findViewById(R.id.fab), getResources().getString(R.string.too_many), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true without inflating a menu, so the up arrow is the only action handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Releases the billing manager before the framework tears the activity down.
     */
    @Override
    protected void onDestroy() {
        releaseAdManager();
        super.onDestroy();
    }

    /**
     * Up navigation finishes without setting a result, so the caller gets RESULT_CANCELED and
     * nothing is saved.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Drops focus from whatever field holds it when the screen pauses; when nothing is focused, it
     * only passes the call on.
     */
    @Override
    public void onPause() {
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }

        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Rechecks purchases each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshAdsIfNeeded();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
