/*
 * Runs the app once as a printed demo rather than a check. A radio on fixed port 8000 serves
 * ton.wav, and Glavna's start request launches the service. A receiver prints each status or
 * stream-info broadcast. After a simulated widget tap, the station name and title shown in the
 * notification are printed. Nothing is asserted.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.RemoteViews;

import com.imt.soulmusicradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import radio.RadioServer;

/**
 * Pocetni primer (README): pokrece Glavnu, servis i tap na widget za isporucenu stanicu
 * (radio na localhost:8000, naslov iz -Dnaslov), pa ispisuje broadcastove i notifikaciju.
 */
@RunWith(RobolectricTestRunner.class)
public class Primer {

    @Test
    public void pokreni() throws Exception {
        // Port 8000 is the address station 0 has in the resource arrays, and the run fails if that
        // port is already taken.
        try (RadioServer radio = new RadioServer(8000, "stubs/radio/ton.wav", "Radio na localhost", "Razno",
                System.getProperty("naslov", "Prva pesma"))) {
            Application app = RuntimeEnvironment.getApplication();
            SvcNotifTest.mreza(app, true);
            Robolectric.buildActivity(Glavna.class).setup();
            Intent start = shadowOf(app).getNextStartedService();
            System.out.println("Glavna pokrece " + start.getComponent().getShortClassName());
            // Robolectric only records the service Glavna asked for, so that same intent is handed
            // to a controller and delivered with startCommand.
            ServiceController<SvcNotif> servis = Robolectric.buildService(SvcNotif.class, start).create().startCommand(0, 1);

            IntentFilter filter = new IntentFilter("tralalajko");
            filter.addAction("informacije_o_streamu");
            app.registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Which extra is present decides the printed line: some_msg for status
                    // broadcasts, title and genre for stream info.
                    Object poruka = intent.hasExtra("some_msg") ? intent.getStringExtra("some_msg")
                            : intent.getStringExtra("stream_title") + " / " + intent.getStringExtra("stream_zanr");
                    System.out.println("broadcast " + intent.getAction() + ": " + poruka);
                }
            }, filter);

            System.out.println("tap na widget");
            app.sendBroadcast(new Intent(app, WidgetSoundPlayReceiver.class));
            // About three seconds of 20 ms sleeps, idling the main looper between them so work the
            // player thread posted there gets run.
            for (int i = 0; i < 150; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            RemoteViews views = SvcNotifTest.notifikacija(app).contentView;
            System.out.println("notifikacija: " + SvcNotifTest.tekst(app, views, R.id.ime_stanice)
                    + " - " + SvcNotifTest.tekst(app, views, R.id.info_stanice));
            servis.destroy();
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
