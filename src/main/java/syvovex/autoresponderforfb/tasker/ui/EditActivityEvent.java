package syvovex.autoresponderforfb.tasker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import syvovex.autoresponderforfb.R;

/**
 * The event plug-in's edit screen: the event "message received" has no settings.
 */
public class EditActivityEvent extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("syvovex.autoresponderforfb.tasker.extra.STRING", "message_received");
                setResult(RESULT_OK, new Intent().putExtra(EditActivity.EXTRA_BUNDLE, bundle)
                        .putExtra(EditActivity.EXTRA_BLURB, getString(R.string.event_info)));
                finish();
            }
        });
    }
}
