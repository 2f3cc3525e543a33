/*
 * Fills the window with a single Stop button; tapping it stops the ringtone kept in SvcNotif's
 * static field, which this activity shares with the service, and then finishes the activity.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Dijalog alarma: jedno dugme gasi zvuk alarma koji pusta SvcNotif i zatvara dijalog.
 */
public class DijalogAktivnost extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button dugme = new Button(this);
        dugme.setText("Stop");
        dugme.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SvcNotif.ringtone.stop();
                finish();
            }
        });
        setContentView(dugme);
    }
}
