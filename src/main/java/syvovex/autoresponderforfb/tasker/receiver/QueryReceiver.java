package syvovex.autoresponderforfb.tasker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mb.BroadcastHelper;

/**
 * Answers Tasker's query for the event: satisfied, with the event's fields as Tasker variables,
 * when the query carries the data of an event that the listener sent.
 */
public final class QueryReceiver extends BroadcastReceiver {

    static final int RESULT_CONDITION_SATISFIED = 16;
    static final int RESULT_CONDITION_UNSATISFIED = 17;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
            return;
        }
        Bundle data = BroadcastHelper.Tasker.getData(intent);
        if (data == null || !data.containsKey("message")) {
            setResultCode(RESULT_CONDITION_UNSATISFIED);
            return;
        }
        Bundle variables = new Bundle();
        for (String key : data.keySet()) {
            if (data.get(key) instanceof String) {
                variables.putString("%" + key, data.getString(key));
            }
        }
        BroadcastHelper.putVariables(getResultExtras(true), variables);
        setResultCode(RESULT_CONDITION_SATISFIED);
    }
}
