/*
 * Carries out Tasker/Locale "fire setting" broadcasts for the auto-responder: the string stored
 * under the plug-in bundle's action key picks one job in a single switch. Pause, unpause and
 * toggle change the paused state; reply rebroadcasts a reply text to the matching in-app listener;
 * the rule actions read or write rows of the "rules" SQLite table opened through DatabaseHelper.
 * After the switch, a shared tail announces pause changes to the UI, logs an analytics event and
 * reports the result to the host. The lastRuleId field is set only by add_rule and is read in that
 * tail to fill the %rule_id_action variable.
 */
package syvovex.autoresponderforfb.tasker.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.regex.Pattern;

import jb.DatabaseHelper;

import mb.BroadcastHelper;
import mb.BroadcastHelper.ResultHelper;

import nb.TaskerPluginHelper;
import nb.TaskerBundleValidator;

import qb.BillingUtils;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 */
public final class FireReceiver extends BroadcastReceiver
{
	/**
	 * Removes every character that is not an ASCII digit, so numeric bundle strings become bare
	 * digit runs; for example "1.5 s" becomes "15" and "abc" becomes "".
	 */
	private static final Pattern NON_DIGITS_PATTERN = Pattern.compile("[^0-9]");
	/**
	 * -1 means this instance has inserted no rule; add_rule overwrites it with the insert result,
	 * and the result code prefers it over the bundle's rule id whenever it is not -1.
	 */
	long lastRuleId = -1;
	/**
	 * Assigned from the helper's singleton by each database action before use; this class never
	 * closes it.
	 */
	DatabaseHelper databaseHelper;
	/**
	 * Writable handle reassigned in every rule case; pause, reply and unknown actions leave it
	 * untouched.
	 */
	SQLiteDatabase database;
	/**
	 * Fetched on each accepted broadcast and used once, at the end, to log the trigger event.
	 */
	private FirebaseAnalytics analytics;

	/**
	 * @param context {@inheritDoc}.
	 * @param intent the incoming fire-setting Intent. This should contain the plug-in Bundle
	 *         describing the action to perform.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		/*
		 * Ignore intents other than the fire-setting action.
		 */
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			// Other actions return before analytics or any result code is set.
			return;
		}
		analytics = FirebaseAnalytics.getInstance(context);
		TaskerPluginHelper.checkIntent(intent);

		// Every action argument below, including the action name itself, is read from this bundle
		// by its plug-in key.
		final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		TaskerPluginHelper.checkBundle(bundle);

		// wasPauseUnpause decides whether the UI update broadcast is sent after the switch;
		// isPause is the paused value that broadcast carries and stays false for unpause.
		boolean wasPauseUnpause = false, isPause = false;

		// Only a bundle that passes validation runs an action and gets a result reported; an
		// invalid one ends the method with no further work.
		if (TaskerBundleValidator.isBundleValid(bundle)) {
			final String action = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING");
			// A valid bundle with no action string also returns here, before analytics and result
			// reporting.
			if (action == null) {
				return;
			}
			// An action string that matches no case does nothing here but still reaches the
			// analytics logging and result reporting below.
			switch (action) {
				case "pause":
					BillingUtils.pause(context);
					wasPauseUnpause=true;
					isPause=true;
					break;
				case "unpause":
					BillingUtils.unpause(context);
					wasPauseUnpause=true;
					break;
				case "toggle":
					// The presence of the "paused" file in the app's private files directory is
					// taken as the current state: if it exists the app is unpaused, otherwise it
					// is paused.
					File pauseFile = context.getFileStreamPath("paused");
					if (pauseFile.exists()) {
						BillingUtils.unpause(context);
						wasPauseUnpause = true;
					} else {
						BillingUtils.pause(context);
						wasPauseUnpause = true;
						isPause = true;
					}
					break;
				case "reply":
					String replyMessage = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_DIRECT_REPLY");
					// Missing reply text and rule id become "", so both extras always hold a
					// non-null string.
					if (replyMessage == null) { replyMessage = ""; }
					String goToRuleId = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_GO_TO_RULE_ID");
					if (goToRuleId == null) { goToRuleId = ""; }
					String randomMessageId = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_RANDOM_MESSAGE_ID");
					// Without an id the action name ends in ".TASKER_REPLY.NOT_SET".
					if (randomMessageId == null) { randomMessageId = "NOT_SET"; }
					// The id is part of the action name, so each pending message id gets its own
					// action; for example the id "abc" gives "<package>.TASKER_REPLY.abc".
					Intent sendReplyIntent = new Intent(context.getPackageName() + ".TASKER_REPLY." + randomMessageId);
					sendReplyIntent.putExtra("reply", replyMessage);
					sendReplyIntent.putExtra("go_to_rule_id", goToRuleId);
					// setPackage limits delivery of the broadcast to receivers inside this app.
					sendReplyIntent.setPackage(context.getPackageName());
					context.sendBroadcast(sendReplyIntent);
					break;
				case "toggle_rule":
					databaseHelper = DatabaseHelper.getInstance(context);
					database = databaseHelper.getWritableDatabase();
					String[] columnsToReturn = {
							"_id", "disabled"
					};
					// The rule id is bound as a query argument, not concatenated into the SQL.
					String[] selectionArgsRule = { bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_RULE_ID") };
					Cursor cursorRules = database.query(
							"rules",
							columnsToReturn,
							"_id = ?",
							selectionArgsRule,
							null,
							null,
							"order_id2"
					);
					// If no row has that id the cursor is closed and the rule table is not
					// touched.
					if (!cursorRules.moveToFirst()) {
						cursorRules.close();
						break;
					}
					// Holds the new value, not the current one: a stored 0 (enabled) gives true,
					// so the rule becomes disabled; any non-zero value gives false, so it becomes
					// enabled.
					boolean disabled = cursorRules.getInt(cursorRules.getColumnIndexOrThrow("disabled")) == 0;
					cursorRules.close();
					ContentValues disabledToChange = new ContentValues();
					// The boolean is written to SQLite as the integer 1 or 0.
					disabledToChange.put("disabled", disabled);
					String[] selectionArgs = { bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_RULE_ID") };
					// LIKE compares the id as text; an id with no % or _ characters matches only
					// the row whose id equals it.
					database.update(
							"rules",
							disabledToChange,
							"_id LIKE ?",
							selectionArgs);
					break;
				case "enable_rule":
					databaseHelper = DatabaseHelper.getInstance(context);
					database = databaseHelper.getWritableDatabase();
					ContentValues valuesRuleEnabler = new ContentValues();
					// Unlike toggle_rule, this writes the flag without reading the row first, so
					// running it twice has the same result as running it once.
					valuesRuleEnabler.put("disabled", false);
					String[] selectionArgsRuleEnabler = { bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_RULE_ID") };
					database.update(
							"rules",
							valuesRuleEnabler,
							"_id LIKE ?",
							selectionArgsRuleEnabler);
					break;
				case "disable_rule":
					databaseHelper = DatabaseHelper.getInstance(context);
					database = databaseHelper.getWritableDatabase();
					ContentValues valuesRuleDisabler = new ContentValues();
					valuesRuleDisabler.put("disabled", true);
					String[] selectionArgsRuleDisabler = { bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_RULE_ID") };
					database.update(
							"rules",
							valuesRuleDisabler,
							"_id LIKE ?",
							selectionArgsRuleDisabler);
					break;
				case "edit_rule":
					// Builds a complete set of rule columns from the bundle, normalizing each
					// value the same way add_rule does, and then updates the row with the given
					// id.
					databaseHelper = DatabaseHelper.getInstance(context);
					database = databaseHelper.getWritableDatabase();
					ContentValues valuesRuleEditor = new ContentValues();
					String receivedMessageValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_RECEIVED_MESSAGE");
					String sendMessageValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_SEND_MESSAGE");
					if (receivedMessageValue == null) {
						// A missing message text is stored as the literal "error", not as NULL.
						receivedMessageValue = "error";
					}
					if (sendMessageValue == null) {
						sendMessageValue = "error";
					}
					String matchingModeValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_PATTERN_MATCHING");
					if (matchingModeValue == null) {
						// A missing matching mode counts as "none", which also makes the received
						// message lowercase below.
						matchingModeValue = "none";
					}
					String repliesDelayValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REPLY_DELAY");
					// A missing reply delay stays null and is written as NULL, while the three
					// other delays below default to "".
					if (repliesDelayValue != null) { repliesDelayValue = NON_DIGITS_PATTERN.matcher(repliesDelayValue).replaceAll(""); }
					String repliesDelayMaxValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REPLY_DELAY_MAX");
					if (repliesDelayMaxValue != null) { repliesDelayMaxValue = NON_DIGITS_PATTERN.matcher(repliesDelayMaxValue).replaceAll(""); } else { repliesDelayMaxValue = ""; }
					String multipleRepliesDelayValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_MULTIPLE_REPLY_DELAY");
					if (multipleRepliesDelayValue != null) { multipleRepliesDelayValue = NON_DIGITS_PATTERN.matcher(multipleRepliesDelayValue).replaceAll(""); } else { multipleRepliesDelayValue = ""; }
					String multipleRepliesDelayMaxValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_MULTIPLE_REPLY_DELAY_MAX");
					if (multipleRepliesDelayMaxValue != null) { multipleRepliesDelayMaxValue = NON_DIGITS_PATTERN.matcher(multipleRepliesDelayMaxValue).replaceAll(""); } else { multipleRepliesDelayMaxValue = ""; }
					String noAnswerPauseValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_PAUSE_VALUE");
					// A missing pause value defaults to "0", which is stored as-is, unlike the
					// requirement flags that turn "0" into NULL.
					if (noAnswerPauseValue != null) { noAnswerPauseValue = NON_DIGITS_PATTERN.matcher(noAnswerPauseValue).replaceAll(""); } else { noAnswerPauseValue = "0"; }
					String reqScreenOff = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REQ_SCREEN_OFF");
					// Each requirement flag defaults to "0" when absent; after digit stripping the
					// value "0" means "not required" and is later written as NULL.
					if (reqScreenOff != null) { reqScreenOff = NON_DIGITS_PATTERN.matcher(reqScreenOff).replaceAll(""); } else { reqScreenOff = "0"; }
					String reqCharging = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REQ_CHARGING");
					if (reqCharging != null) { reqCharging = NON_DIGITS_PATTERN.matcher(reqCharging).replaceAll(""); } else { reqCharging = "0"; }
					String reqDND = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REQ_DO_NOT_DISTURB");
					if (reqDND != null) { reqDND = NON_DIGITS_PATTERN.matcher(reqDND).replaceAll(""); } else { reqDND = "0"; }
					String reqSilent = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REQ_SILENT");
					if (reqSilent != null) { reqSilent = NON_DIGITS_PATTERN.matcher(reqSilent).replaceAll(""); } else { reqSilent = "0"; }
					String reqCarMode = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REQ_CAR_MODE");
					if (reqCarMode != null) { reqCarMode = NON_DIGITS_PATTERN.matcher(reqCarMode).replaceAll(""); } else { reqCarMode = "0"; }
					String prevRuleTimeout = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_PREV_RULE_TIMEOUT");
					if (prevRuleTimeout != null) { prevRuleTimeout = NON_DIGITS_PATTERN.matcher(prevRuleTimeout).replaceAll(""); } else { prevRuleTimeout = "0"; }
					String priorityAlert = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_PRIORITY_NOTIFICATION");
					if (priorityAlert != null) { priorityAlert = NON_DIGITS_PATTERN.matcher(priorityAlert).replaceAll(""); } else { priorityAlert = "0"; }
					String probabilityString = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_PROBABILITY");
					// Only digits and dots are kept before parsing, and only values strictly
					// between 0 and 1 are stored. "0.25" gives 0.25; "1", "0" and "50%" (parsed as
					// 50) give NULL; "0.2.5" throws NumberFormatException and also gives NULL.
					if (probabilityString != null && !probabilityString.isEmpty()) {
						try {
							double probability = Double.parseDouble(probabilityString.replaceAll("[^0-9.]", ""));
							if (probability > 0.0 && probability < 1.0) {
								valuesRuleEditor.put("probability", probability);
							} else {
								valuesRuleEditor.putNull("probability");
							}
						} catch (NumberFormatException e) {
							valuesRuleEditor.putNull("probability");
						}
					} else {
						valuesRuleEditor.putNull("probability");
					}
					// The two-character sequence backslash-n becomes a real newline and the text
					// is trimmed. Only the modes "none" and "normal" also lowercase it, so "
					// Hi\nThere" under "normal" is stored as "hi", a newline, then "there".
					valuesRuleEditor.put("received_message", !matchingModeValue.equals("none") && !matchingModeValue.equals("normal") ? receivedMessageValue.replace("\\n", "\n").trim() : receivedMessageValue.replace("\\n", "\n").trim().toLowerCase());
					valuesRuleEditor.put("reply_message", sendMessageValue.trim());
					// These columns copy the bundle strings as they are; a missing key is written
					// as NULL.
					valuesRuleEditor.put("recipients", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_RECIPIENTS"));
					valuesRuleEditor.put("contacts", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_SPECIFIC_CONTACTS"));
					valuesRuleEditor.put("ignored_contacts", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_IGNORED_CONTACTS"));
					valuesRuleEditor.put("reply_delay", repliesDelayValue);
					valuesRuleEditor.put("reply_delay_max", repliesDelayMaxValue);
					valuesRuleEditor.put("multiple_reply_delay", multipleRepliesDelayValue);
					valuesRuleEditor.put("multiple_reply_delay_max", multipleRepliesDelayMaxValue);
					valuesRuleEditor.put("pattern_matching", matchingModeValue);
					valuesRuleEditor.put("multiple_replies", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_MULTIPLE_ANSWERS"));
					valuesRuleEditor.put("specific_times", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_TIME"));
					valuesRuleEditor.put("monday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_MO"));
					valuesRuleEditor.put("tuesday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_TU"));
					valuesRuleEditor.put("wednesday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_WE"));
					valuesRuleEditor.put("thursday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_TH"));
					valuesRuleEditor.put("friday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_FR"));
					valuesRuleEditor.put("saturday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_SA"));
					valuesRuleEditor.put("sunday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_SU"));

					// A digit string other than "0" is stored; exactly "0" becomes NULL. Input
					// that has no digits at all is stripped to "", which is not "0" and so is
					// stored as an empty string.
					if (!reqScreenOff.equals("0")) {
						valuesRuleEditor.put("req_screen_off", reqScreenOff);
					} else {
						valuesRuleEditor.putNull("req_screen_off");
					}

					if (!reqCharging.equals("0")) {
						valuesRuleEditor.put("req_charging", reqCharging);
					} else {
						valuesRuleEditor.putNull("req_charging");
					}

					if (!reqSilent.equals("0")) {
						valuesRuleEditor.put("req_silent", reqSilent);
					} else {
						valuesRuleEditor.putNull("req_silent");
					}

					if (!reqDND.equals("0")) {
						valuesRuleEditor.put("req_do_not_disturb", reqDND);
					} else {
						valuesRuleEditor.putNull("req_do_not_disturb");
					}

					if (!reqCarMode.equals("0")) {
						valuesRuleEditor.put("req_car_mode", reqCarMode);
					} else {
						valuesRuleEditor.putNull("req_car_mode");
					}

					if (!prevRuleTimeout.equals("0")) {
						valuesRuleEditor.put("prev_rule_timeout", prevRuleTimeout);
					} else {
						valuesRuleEditor.putNull("prev_rule_timeout");
					}

					// Any value other than "0" is stored as 1, so for example "5" is stored as 1
					// as well.
					if (!priorityAlert.equals("0")) {
						valuesRuleEditor.put("priority_alert", 1);
					} else {
						valuesRuleEditor.putNull("priority_alert");
					}

					valuesRuleEditor.put("pause_type", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_PAUSE_TYPE"));
					valuesRuleEditor.put("pause_value", noAnswerPauseValue);
					// Updating inside a transaction lets a failure roll the row back. An id that
					// matches no row does not throw; the update simply changes zero rows.
					database.beginTransaction();
					try {
						String[] selectionArgsRuleEditor = { bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_RULE_ID") };
						database.update(
								"rules",
								valuesRuleEditor,
								"_id LIKE ?",
								selectionArgsRuleEditor);
						// Logs the requested id, not the number of rows changed.
						Log.d("Rule updated with ID:", selectionArgsRuleEditor[0]);
						database.setTransactionSuccessful();
					} catch (Exception e) {
						// The transaction is ended without being marked successful, which rolls it
						// back, before the toast is shown and the exception is rethrown. The
						// exception then leaves onReceive and skips the analytics and result
						// reporting.
						database.endTransaction();
						Toast.makeText(context, "Database error! Not enough disk space? Try again to update rule with Tasker please.", Toast.LENGTH_LONG).show();
						throw e;
					}
					// Reached only after setTransactionSuccessful, so this ending commits the
					// update.
					database.endTransaction();
					break;
				case "add_rule":
					// Normalizes the bundle values exactly as edit_rule does, then inserts a new
					// enabled row placed after all existing rules in order_id2 order.
					databaseHelper = DatabaseHelper.getInstance(context);
					database = databaseHelper.getWritableDatabase();
					ContentValues valuesRuleAdder = new ContentValues();
					String receivedMessageAddValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_RECEIVED_MESSAGE");
					String sendMessageAddValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_SEND_MESSAGE");
					if (receivedMessageAddValue == null) {
						receivedMessageAddValue = "error";
					}
					if (sendMessageAddValue == null) {
						sendMessageAddValue = "error";
					}
					String matchingModeToAddValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_PATTERN_MATCHING");
					if (matchingModeToAddValue == null) {
						matchingModeToAddValue = "none";
					}
					String addRepliesDelayValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REPLY_DELAY");
					if (addRepliesDelayValue != null) { addRepliesDelayValue = NON_DIGITS_PATTERN.matcher(addRepliesDelayValue).replaceAll(""); }
					String addRepliesDelayMaxValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REPLY_DELAY_MAX");
					if (addRepliesDelayMaxValue != null) { addRepliesDelayMaxValue = NON_DIGITS_PATTERN.matcher(addRepliesDelayMaxValue).replaceAll(""); } else { addRepliesDelayMaxValue = ""; }
					String addMultipleRepliesDelayValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_MULTIPLE_REPLY_DELAY");
					if (addMultipleRepliesDelayValue != null) { addMultipleRepliesDelayValue = NON_DIGITS_PATTERN.matcher(addMultipleRepliesDelayValue).replaceAll(""); } else { addMultipleRepliesDelayValue = ""; }
					String addMultipleRepliesDelayMaxValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_MULTIPLE_REPLY_DELAY_MAX");
					if (addMultipleRepliesDelayMaxValue != null) { addMultipleRepliesDelayMaxValue = NON_DIGITS_PATTERN.matcher(addMultipleRepliesDelayMaxValue).replaceAll(""); } else { addMultipleRepliesDelayMaxValue = ""; }
					String addNoAnswerPauseValue = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_PAUSE_VALUE");
					if (addNoAnswerPauseValue != null) { addNoAnswerPauseValue = NON_DIGITS_PATTERN.matcher(addNoAnswerPauseValue).replaceAll(""); } else { addNoAnswerPauseValue = "0"; }
					String addReqScreenOff = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REQ_SCREEN_OFF");
					if (addReqScreenOff != null) { addReqScreenOff = NON_DIGITS_PATTERN.matcher(addReqScreenOff).replaceAll(""); } else { addReqScreenOff = "0"; }
					String addReqCharging = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REQ_CHARGING");
					if (addReqCharging != null) { addReqCharging = NON_DIGITS_PATTERN.matcher(addReqCharging).replaceAll(""); } else { addReqCharging = "0"; }
					String addReqDND = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REQ_DO_NOT_DISTURB");
					if (addReqDND != null) { addReqDND = NON_DIGITS_PATTERN.matcher(addReqDND).replaceAll(""); } else { addReqDND = "0"; }
					String addReqSilent = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REQ_SILENT");
					if (addReqSilent != null) { addReqSilent = NON_DIGITS_PATTERN.matcher(addReqSilent).replaceAll(""); } else { addReqSilent = "0"; }
					String addReqCarMode = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_REQ_CAR_MODE");
					if (addReqCarMode != null) { addReqCarMode = NON_DIGITS_PATTERN.matcher(addReqCarMode).replaceAll(""); } else { addReqCarMode = "0"; }
					String addPrevRuleTimeout = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_PREV_RULE_TIMEOUT");
					if (addPrevRuleTimeout != null) { addPrevRuleTimeout = NON_DIGITS_PATTERN.matcher(addPrevRuleTimeout).replaceAll(""); } else { addPrevRuleTimeout = "0"; }
					String addPriorityAlert = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_PRIORITY_NOTIFICATION");
					if (addPriorityAlert != null) { addPriorityAlert = NON_DIGITS_PATTERN.matcher(addPriorityAlert).replaceAll(""); } else { addPriorityAlert = "0"; }
					String rawProbabilityString = bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_PROBABILITY");
					// The try block surrounds the null check here, but each input gets the same
					// stored probability as in edit_rule.
					try {
						if (rawProbabilityString != null && !rawProbabilityString.isEmpty()) {
							double probability = Double.parseDouble(rawProbabilityString.replaceAll("[^0-9.]", ""));
							if (probability > 0.0 && probability < 1.0) {
								valuesRuleAdder.put("probability", probability);
							} else {
								valuesRuleAdder.putNull("probability");
							}
						} else {
							valuesRuleAdder.putNull("probability");
						}
					} catch (NumberFormatException e) {
						valuesRuleAdder.putNull("probability");
					}
					valuesRuleAdder.put("received_message", !matchingModeToAddValue.equals("none") && !matchingModeToAddValue.equals("normal") ? receivedMessageAddValue.replace("\\n", "\n").trim() : receivedMessageAddValue.replace("\\n", "\n").trim().toLowerCase());
					valuesRuleAdder.put("reply_message", sendMessageAddValue.trim());
					valuesRuleAdder.put("recipients", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_RECIPIENTS"));
					valuesRuleAdder.put("contacts", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_SPECIFIC_CONTACTS"));
					valuesRuleAdder.put("ignored_contacts", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_IGNORED_CONTACTS"));
					valuesRuleAdder.put("reply_delay", addRepliesDelayValue);
					valuesRuleAdder.put("reply_delay_max", addRepliesDelayMaxValue);
					valuesRuleAdder.put("multiple_reply_delay", addMultipleRepliesDelayValue);
					valuesRuleAdder.put("multiple_reply_delay_max", addMultipleRepliesDelayMaxValue);
					valuesRuleAdder.put("pattern_matching", matchingModeToAddValue);
					valuesRuleAdder.put("multiple_replies", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_MULTIPLE_ANSWERS"));
					valuesRuleAdder.put("specific_times", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_TIME"));
					valuesRuleAdder.put("monday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_MO"));
					valuesRuleAdder.put("tuesday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_TU"));
					valuesRuleAdder.put("wednesday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_WE"));
					valuesRuleAdder.put("thursday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_TH"));
					valuesRuleAdder.put("friday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_FR"));
					valuesRuleAdder.put("saturday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_SA"));
					valuesRuleAdder.put("sunday", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_SU"));

					if (!addReqScreenOff.equals("0")) {
						valuesRuleAdder.put("req_screen_off", addReqScreenOff);
					} else {
						valuesRuleAdder.putNull("req_screen_off");
					}

					if (!addReqCharging.equals("0")) {
						valuesRuleAdder.put("req_charging", addReqCharging);
					} else {
						valuesRuleAdder.putNull("req_charging");
					}

					if (!addReqSilent.equals("0")) {
						valuesRuleAdder.put("req_silent", addReqSilent);
					} else {
						valuesRuleAdder.putNull("req_silent");
					}

					if (!addReqDND.equals("0")) {
						valuesRuleAdder.put("req_do_not_disturb", addReqDND);
					} else {
						valuesRuleAdder.putNull("req_do_not_disturb");
					}

					if (!addReqCarMode.equals("0")) {
						valuesRuleAdder.put("req_car_mode", addReqCarMode);
					} else {
						valuesRuleAdder.putNull("req_car_mode");
					}

					if (!addPrevRuleTimeout.equals("0")) {
						valuesRuleAdder.put("prev_rule_timeout", addPrevRuleTimeout);
					} else {
						valuesRuleAdder.putNull("prev_rule_timeout");
					}

					if (!addPriorityAlert.equals("0")) {
						valuesRuleAdder.put("priority_alert", 1);
					} else {
						valuesRuleAdder.putNull("priority_alert");
					}

					valuesRuleAdder.put("pause_type", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_PAUSE_TYPE"));
					valuesRuleAdder.put("pause_value", addNoAnswerPauseValue);
					// A newly added rule always starts out enabled.
					valuesRuleAdder.put("disabled", false);
					// Adding 0 makes SQLite compare order_id2 as a number, so stored values "9"
					// and "10" give a maximum of 10 and not the text maximum "9".
					String[] columnsToReturnAddRule = {
							"MAX(order_id2+0) AS max_order_id"
					};
					Cursor cursorAlertTypes = database.query(
							"rules",
							columnsToReturnAddRule,
							null,
							null,
							null,
							null,
							"order_id2"
					);
					// An aggregate query without GROUP BY always returns exactly one row. On an
					// empty table MAX is NULL, and Android's cursor reads that NULL as 0.0, so the
					// first rule gets order 1.0.
					cursorAlertTypes.moveToFirst();
					Double orderId = cursorAlertTypes.getDouble(cursorAlertTypes.getColumnIndexOrThrow("max_order_id"));
					cursorAlertTypes.close();
					Log.d("max_order_id", orderId.toString());
					// The new rule goes one past the current highest position; a maximum of 4
					// gives 5.0.
					valuesRuleAdder.put("order_id2", orderId + 1);
					database.beginTransaction();
					try {
						// insert returns the new row id, or -1 when the insert fails without
						// throwing; in that case lastRuleId stays -1 and the bundle's rule id is
						// reported instead.
						lastRuleId = database.insert(
								"rules",
								null,
								valuesRuleAdder);
						Log.d("Rule added with ID:", Long.toString(lastRuleId));
						database.setTransactionSuccessful();
					} catch (Exception e) {
						// Same rollback, toast and rethrow path as in edit_rule, leaving
						// lastRuleId unchanged.
						database.endTransaction();
						Toast.makeText(context, "Database error! Not enough disk space? Try again to add rule with Tasker please.", Toast.LENGTH_LONG).show();
						throw e;
					}
					database.endTransaction();
					break;
				case "delete_rule":
					databaseHelper = DatabaseHelper.getInstance(context);
					database = databaseHelper.getWritableDatabase();
					// This last case needs no break. The delete uses the same LIKE match as the
					// other rule actions, and an unknown id deletes nothing without an error.
					String[] selectionArgsRuleDeleter = { bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_RULE_ID") };
					database.beginTransaction();
					try {
						database.delete(
								"rules",
								"_id LIKE ?",
								selectionArgsRuleDeleter);
						database.setTransactionSuccessful();
					} catch (Exception e) {
						// The transaction is ended without success, so the delete is rolled back,
						// and the exception leaves onReceive.
						database.endTransaction();
						throw e;
					}
					database.endTransaction();
			}

			// Sent only for pause, unpause and toggle, so the main screen can show the new state
			// carried in the "paused" extra.
			if (wasPauseUnpause) {
				Intent updateMainIntent = new Intent("syvovex.autoresponderforfb.updateui");
				updateMainIntent.setPackage(context.getPackageName());
				updateMainIntent.putExtra("paused", isPause);
				context.sendBroadcast(updateMainIntent);
			}
			// Logged for every valid bundle with a non-null action, including action strings that
			// matched no case.
			Bundle analyticsBundle = new Bundle();
			analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tasker_action_triggered");
			analytics.logEvent("tasker_action_triggered", analyticsBundle);
			Bundle varReplaceBundle = new Bundle();
			// An ordered broadcast can carry a result back to the host, so the code sets RESULT_OK
			// and, when the host's extras show it supports variables, adds %rule_id_action. That
			// holds the new row id after a successful add_rule and otherwise the bundle's rule id,
			// which is null for actions that carry none.
			if (isOrderedBroadcast()) {
				setResultCode(Activity.RESULT_OK);
				final Bundle localeExtraBundles = intent.getExtras();
				if (ResultHelper.supportsVariables(localeExtraBundles)) {
					if (lastRuleId == -1) {
						varReplaceBundle.putString("%rule_id_action", bundle.getString("syvovex.autoresponderforfb.tasker.extra.STRING_RULE_ID"));
					} else {
						varReplaceBundle.putString("%rule_id_action", Long.toString(lastRuleId));
					}
					// getResultExtras(true) creates the result extras bundle if the broadcast has
					// none, so putVariables always gets a non-null target.
					BroadcastHelper.putVariables(getResultExtras(true), varReplaceBundle);
				}
			}
			// Called for ordered and unordered broadcasts alike; varReplaceBundle stays empty
			// unless the variable branch above filled it.
			ResultHelper.sendResult(context, intent, Activity.RESULT_OK, varReplaceBundle);
		}
	}
}
