/*
 * Receives the broadcast that carries Tasker's answer and copies its reply and go-to-rule extras
 * into the shared holder. It then releases the latch that a waiting thread blocks on.
 */
package ob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

/**
 * Takes Tasker's reply (FireReceiver's TASKER_REPLY broadcast) and lets the waiting rule go on.
 */
public class TaskerReplyReceiver extends BroadcastReceiver {

    private final CountDownLatch signal;
    private final TaskerReplyHolder holder;

    public TaskerReplyReceiver(CountDownLatch signal, TaskerReplyHolder holder) {
        this.signal = signal;
        this.holder = holder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras become empty strings through the holder's setters. Both values are stored
        // before countDown, so the released thread sees them.
        holder.setReply(intent.getStringExtra("reply"));
        holder.setGoToRule(intent.getStringExtra("go_to_rule_id"));
        signal.countDown();
    }
}
