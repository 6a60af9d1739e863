package syvovex.autoresponderforfb;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * What the Tasker plug-in offers: its actions, its event and the event's variables.
 */
public class Tasker extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasker);
    }
}
