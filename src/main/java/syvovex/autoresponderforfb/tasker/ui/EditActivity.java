package syvovex.autoresponderforfb.tasker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import syvovex.autoresponderforfb.R;
import syvovex.autoresponderforfb.tasker.TaskerAddEditRule;

/**
 * The action plug-in's edit screen, which Tasker opens: one of FireReceiver's actions and its
 * fields. add_rule and edit_rule get the rule from TaskerAddEditRule.
 */
public class EditActivity extends AppCompatActivity {

    static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    static final String VARIABLE_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
    private static final String EXTRA_PREFIX = "syvovex.autoresponderforfb.tasker.extra.STRING";
    private static final int REQUEST_RULE = 1;
    private static final List<String> RULE_ID_ACTIONS = Arrays.asList("toggle_rule", "enable_rule", "disable_rule", "edit_rule", "delete_rule");

    Spinner actionSpinner;
    EditText ruleIdField;
    EditText replyField;
    EditText goToRuleIdField;
    EditText randomMessageIdField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        actionSpinner = findViewById(R.id.action_spinner);
        ruleIdField = findViewById(R.id.rule_id);
        replyField = findViewById(R.id.direct_reply);
        goToRuleIdField = findViewById(R.id.go_to_rule_id);
        randomMessageIdField = findViewById(R.id.random_message_id);

        // Tasker hands back the bundle of an action being edited
        Bundle previous = getIntent().getBundleExtra(EXTRA_BUNDLE);
        if (previous != null && previous.getString(EXTRA_PREFIX) != null) {
            actionSpinner.setSelection(Arrays.asList(getResources().getStringArray(R.array.tasker_actions)).indexOf(previous.getString(EXTRA_PREFIX)));
            ruleIdField.setText(previous.getString(EXTRA_PREFIX + "_RULE_ID"));
            replyField.setText(previous.getString(EXTRA_PREFIX + "_DIRECT_REPLY"));
            goToRuleIdField.setText(previous.getString(EXTRA_PREFIX + "_GO_TO_RULE_ID"));
            randomMessageIdField.setText(previous.getString(EXTRA_PREFIX + "_RANDOM_MESSAGE_ID"));
        }

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    void save() {
        String action = (String) actionSpinner.getSelectedItem();
        String ruleId = ruleIdField.getText().toString().trim();
        if (RULE_ID_ACTIONS.contains(action) && ruleId.isEmpty()) {
            ruleIdField.setError(getString(R.string.field_required));
            return;
        }
        if (action.equals("add_rule") || action.equals("edit_rule")) {
            Intent intent = new Intent(this, TaskerAddEditRule.class).putExtra("data", action);
            if (action.equals("edit_rule")) {
                try {
                    intent.putExtra("id", Integer.parseInt(ruleId));
                } catch (NumberFormatException e) {
                    ruleIdField.setError(getString(R.string.rule_doesnt_exist));
                    return;
                }
            }
            startActivityForResult(intent, REQUEST_RULE);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PREFIX, action);
        if (RULE_ID_ACTIONS.contains(action)) {
            bundle.putString(EXTRA_PREFIX + "_RULE_ID", ruleId);
        }
        if (action.equals("reply")) {
            bundle.putString(EXTRA_PREFIX + "_DIRECT_REPLY", replyField.getText().toString());
            bundle.putString(EXTRA_PREFIX + "_GO_TO_RULE_ID", goToRuleIdField.getText().toString().trim());
            bundle.putString(EXTRA_PREFIX + "_RANDOM_MESSAGE_ID", randomMessageIdField.getText().toString().trim());
        }
        finishWith(bundle, ruleId.isEmpty() ? action : action + " " + ruleId);
    }

    /**
     * The rule editor's result extras become the keys FireReceiver reads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_RULE || resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        String action = (String) actionSpinner.getSelectedItem();
        Bundle rule = data.getExtras();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PREFIX, action);
        for (String key : rule.keySet()) {
            if (key.equals("id")) {
                continue;
            }
            String name = key.equals("reply_message") ? "SEND_MESSAGE" : key.toUpperCase(Locale.ROOT);
            bundle.putString(EXTRA_PREFIX + "_" + name, String.valueOf(rule.get(key)));
        }
        String blurb = action + ": " + rule.getString("received_message");
        if (action.equals("edit_rule")) {
            bundle.putString(EXTRA_PREFIX + "_RULE_ID", ruleIdField.getText().toString().trim());
            blurb = action + " " + ruleIdField.getText().toString().trim() + ": " + rule.getString("received_message");
        }
        finishWith(bundle, blurb);
    }

    private void finishWith(Bundle bundle, String blurb) {
        // Tasker puts its variables in every field, e.g. %random_message_id in a reply
        StringBuilder keys = new StringBuilder();
        for (String key : bundle.keySet()) {
            keys.append(keys.length() > 0 ? " " : "").append(key);
        }
        bundle.putString(VARIABLE_REPLACE_KEYS, keys.toString());
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_BUNDLE, bundle).putExtra(EXTRA_BLURB, blurb));
        finish();
    }
}
