/*
 * Drives SvcNotif only through the intents and broadcasts Android would deliver, against real
 * RadioServer streams on localhost. It checks the service's visible effects: status broadcasts,
 * the notification, widget views, toasts, the alarm ringtone and the music volume. Each test
 * inserts its own station row pointing at a fresh server. It then either counts broadcasts already
 * recorded or polls for those the player thread causes later. The service and servers are torn
 * down after every test.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.imt.soulmusicradio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

/** Svaki posao servisa kroz njegove broadcastove, kao sto ih Android isporucuje. */
@RunWith(RobolectricTestRunner.class)
public class SvcNotifTest {

    /** Robolectric ne prosledjuje updateAppWidget(ComponentName, ...) widgetima tog providera. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgeti extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Turns the provider into its bound widget ids and updates each one, so a test that
            // bound id 1 can read the pushed views back through getViewFor(1).
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    Application app;
    ServiceController<SvcNotif> kontroler;
    /**
     * Servers started by radio(), closed in zaustavi so each listening port is released after its
     * test.
     */
    final List<RadioServer> radija = new ArrayList<>();
    /**
     * Every tralalajko or informacije_o_streamu broadcast, in arrival order; broj and stiglo
     * search only this list.
     */
    final List<Intent> primljeno = new ArrayList<>();

    @Before
    public void pokreni() {
        // These SvcNotif statics outlive a single test, so without this reset one test's state
        // would leak into the next.
        SvcNotif.mojaKontrolnaPromenljivaDaLiImaZvuka = false;
        SvcNotif.playStatus = null;
        SvcNotif.ringtone = null;
        app = RuntimeEnvironment.getApplication();
        // Starting Glavna only records the start request, which is checked to target SvcNotif. The
        // controller then creates the service itself, without delivering a start command.
        Robolectric.buildActivity(Glavna.class).setup();
        assertEquals(SvcNotif.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        kontroler = Robolectric.buildService(SvcNotif.class).create();
        mreza(app, true);
        IntentFilter filter = new IntentFilter("tralalajko");
        filter.addAction("informacije_o_streamu");
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                primljeno.add(intent);
            }
        }, filter);
    }

    @After
    public void zaustavi() throws Exception {
        if (kontroler != null) kontroler.destroy();
        for (RadioServer r : radija) r.close();
    }

    /** Stanje mreze uredjaja: WIFI povezan ili ne, MOBILE nikad. */
    static void mreza(Context app, boolean povezana) {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        String[] imena = {"MOBILE", "WIFI"};
        for (int tip : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Both types report available, but only WIFI can be connected, so mreza(app, false)
            // leaves no connected network at all.
            NetworkInfo info = ShadowNetworkInfo.newInstance(null, tip, 0, true, povezana && tip == ConnectivityManager.TYPE_WIFI);
            // imena is indexed by the type constant itself, with TYPE_MOBILE being 0 and TYPE_WIFI
            // 1. The type name is written into the private mTypeName field by reflection.
            ReflectionHelpers.setField(info, "mTypeName", imena[tip]);
            cm.setNetworkInfo(tip, info);
        }
    }

    void stanica(int id, String adresa) {
        // Opening the database runs onCreate first, so the resource stations exist before this row
        // is added. An _id that is already present makes execSQL throw.
        DatabaseRadioStanica db = new DatabaseRadioStanica(app);
        db.getWritableDatabase().execSQL("INSERT INTO stanice (_id, IME, STREAM) VALUES (?, ?, ?)",
                new Object[]{id, "Stanica " + id, adresa});
        db.close();
    }

    String radio(String naslov, boolean saZvukom) throws Exception {
        RadioServer r = new RadioServer(0, saZvukom ? "stubs/radio/ton.wav" : null, "Test radio", "Soul", naslov);
        radija.add(r);
        return "localhost:" + r.port() + "/";
    }

    void posalji(Intent intent) {
        // Broadcasts reach receivers only when the main looper runs, so idling here makes the
        // service's immediate reaction visible to the next assertion.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void pusti(int id) {
        posalji(new Intent(SvcNotif.ACT_PLAY_URL).putExtra("idStaniceZaPlay", id));
    }

    int broj(String poruka) {
        // Counts only what has already arrived, without waiting, so it suits events that must have
        // happened synchronously or must not happen at all.
        int n = 0;
        for (Intent i : primljeno) if (poruka.equals(i.getStringExtra("some_msg"))) n++;
        return n;
    }

    /** Ceka (do 5 s) n-ti broadcast ciji extra kljuc ima datu vrednost. */
    Intent stiglo(String kljuc, String vrednost, int n) throws InterruptedException {
        // Polls every 20 ms for up to 5 s of wall time, idling the main looper each round. n
        // counts from 1, so n = 2 needs two matching broadcasts; null means the time ran out.
        for (long kraj = System.currentTimeMillis() + 5000; System.currentTimeMillis() < kraj; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            int k = 0;
            for (Intent i : primljeno) if (vrednost.equals(i.getStringExtra(kljuc)) && ++k == n) return i;
        }
        return null;
    }

    boolean stiglo(String poruka, int n) throws InterruptedException {
        return stiglo("some_msg", poruka, n) != null;
    }

    static Notification notifikacija(Context app) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(37);
    }

    static String tekst(Context app, RemoteViews views, int id) {
        // The RemoteViews are inflated into a throwaway parent so the text can be read; id must
        // name a TextView or the cast fails.
        View v = views.apply(app, new FrameLayout(app));
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    @Config(shadows = ShadowWidgeti.class)
    public void tapNaWidgetPustaPaZaustavljaStanicu() throws Exception {
        stanica(2, "http://" + radio("Pesma", true));
        ShadowWidgeti widgeti = (ShadowWidgeti) shadowOf(AppWidgetManager.getInstance(app));
        widgeti.bindAppWidgetId(1, new ComponentName(app, WidgetSoundPlayReceiver.class));

        // The explicit intent to WidgetSoundPlayReceiver stands in for a widget tap. BR_ZVUKA 2
        // must start the station inserted above and make the bound widget show play_p.
        posalji(new Intent(app, WidgetSoundPlayReceiver.class).putExtra("BR_ZVUKA", 2));
        assertTrue(stiglo("StanicaAktivna", 1));
        ImageView dugme = widgeti.getViewFor(1).findViewById(R.id.button);
        assertEquals(R.drawable.play_p, shadowOf(dugme.getDrawable()).getCreatedFromResId());

        dugme.performClick();
        assertTrue(stiglo("StanicaZaustavljena", 1));

        // Set to -1 so the last assertion proves the second click stored 2 again, rather than
        // passing on a value left over from the first play.
        SvcNotif.prethodnopustena = -1;
        dugme.performClick();
        assertTrue(stiglo("StanicaAktivna", 2));
        assertEquals(2, SvcNotif.prethodnopustena);
    }

    @Test
    public void pustaStanicuANovaZaustavljaStaru() throws Exception {
        stanica(3, "http://" + radio("Prva", true));
        stanica(4, "http://" + radio("Druga", true));
        // The request must return within a second and StanicaStartovana must already be counted.
        // StanicaAktivna is awaited instead, because it comes later from the player.
        long pocetak = System.currentTimeMillis();
        pusti(3);
        assertTrue(System.currentTimeMillis() - pocetak < 1000);
        assertEquals(1, broj("StanicaStartovana"));
        assertTrue(stiglo("StanicaAktivna", 1));
        assertTrue(SvcNotif.DaLiSvira());

        pusti(4);
        assertEquals(1, broj("StanicaZaustavljena"));
        assertTrue(stiglo("StanicaAktivna", 2));
        assertTrue(SvcNotif.DaLiSvira());
    }

    @Test
    public void stanicaKojeNemaNePustaNista() throws Exception {
        DatabaseRadioStanica db = new DatabaseRadioStanica(app);
        // Station 0 comes from the resource arrays. Id 99 matches no row, so its STREAM is empty,
        // and playing it must send no broadcast and leave nothing playing.
        assertEquals("http://localhost:8000/", db.vratiStanicuSaId_ijem(0).STREAM);
        assertEquals("", db.vratiStanicuSaId_ijem(99).STREAM);
        db.close();
        pusti(99);
        assertTrue(primljeno.isEmpty());
        assertFalse(SvcNotif.DaLiSvira());
    }

    @Test
    public void informacijeOStreamuUNotifikaciji() throws Exception {
        stanica(5, "http://" + radio("Naslov pesme", true));
        pusti(5);
        // Title and genre come from the radio's StreamTitle metadata and icy-genre header.
        // RadioServer sends no icy-url, yet the broadcast must still carry stream_url as an empty
        // string.
        Intent info = stiglo("stream_title", "Naslov pesme", 1);
        assertNotNull(info);
        assertEquals("Soul", info.getStringExtra("stream_zanr"));
        assertEquals("", info.getStringExtra("stream_url"));
        RemoteViews views = notifikacija(app).contentView;
        assertEquals("Stanica 5", tekst(app, views, R.id.ime_stanice));
        assertEquals("Naslov pesme", tekst(app, views, R.id.info_stanice));
    }

    @Test
    public void stopIGasenjeServisaZaustavljajuStanicu() throws Exception {
        stanica(6, "http://" + radio("Pesma", true));
        pusti(6);
        assertTrue(stiglo("StanicaAktivna", 1));
        posalji(new Intent(SvcNotif.ACT_STOP_PLAYER));
        assertTrue(stiglo("StanicaZaustavljena", 1));
        assertFalse(SvcNotif.DaLiSvira());
        assertNull(notifikacija(app));

        pusti(6);
        assertTrue(stiglo("StanicaAktivna", 2));
        // Destroying the service while a station plays must stop it the same way. kontroler is
        // nulled so zaustavi does not destroy it a second time.
        kontroler.destroy();
        kontroler = null;
        assertTrue(stiglo("StanicaZaustavljena", 2));
        assertNull(notifikacija(app));
    }

    @Test
    public void bezInterneta() throws Exception {
        stanica(7, "http://" + radio("Pesma", true));
        mreza(app, false);
        pusti(7);
        // Offline, the nema_interneta toast appears during the request itself. StanicaZaustavljena
        // follows only after the looper clock moves 500 ms, and StanicaStartovana never comes.
        assertEquals(app.getString(R.string.nema_interneta), ShadowToast.getTextOfLatestToast());
        assertEquals(0, broj("StanicaZaustavljena"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, broj("StanicaZaustavljena"));
        assertEquals(0, broj("StanicaStartovana"));
    }

    void alarmMozeDaSvira() {
        // Registers the default alarm URI with Robolectric's ShadowMediaPlayer and gives the ring
        // stream volume 5, so the alarm fallback in these tests has something to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo());
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @Test
    public void alarmBezZvukaPustaLokalniAlarmADugmeGaGasi() throws Exception {
        alarmMozeDaSvira();
        stanica(8, "http://" + radio("Tisina", false));
        // The pusten_iz_alarma extra marks an alarm play. The stream sends no audio, so no
        // ringtone exists at first; within 4 s of looper time the fallback plays and
        // DijalogAktivnost is started.
        posalji(new Intent(SvcNotif.ACT_PLAY_URL).putExtra("idStaniceZaPlay", 8).putExtra("pusten_iz_alarma", 5));
        assertNull(SvcNotif.ringtone);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(SvcNotif.ringtone.isPlaying());
        Intent dijalog = shadowOf(app).getNextStartedActivity();
        assertEquals(DijalogAktivnost.class.getName(), dijalog.getComponent().getClassName());

        ActivityController<DijalogAktivnost> aktivnost = Robolectric.buildActivity(DijalogAktivnost.class, dijalog).setup();
        ((ViewGroup) aktivnost.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(SvcNotif.ringtone.isPlaying());
        assertTrue(aktivnost.get().isFinishing());
    }

    @Test
    public void alarmBezInternetaOdmahPustaLokalniAlarm() throws Exception {
        alarmMozeDaSvira();
        stanica(9, "http://" + radio("Pesma", true));
        mreza(app, false);
        posalji(new Intent(SvcNotif.ACT_PLAY_URL).putExtra("idStaniceZaPlay", 9).putExtra("pusten_iz_alarma", 5));
        assertTrue(SvcNotif.ringtone.isPlaying());
        assertEquals(0, broj("StanicaStartovana"));
    }

    @Test
    public void tihaStanicaSeZaustavljaPosle10s() throws Exception {
        stanica(10, "http://" + radio("Tisina", false));
        pusti(10);
        // Nothing is stopped after 9 s of looper time; the 10th second brings StanicaZaustavljena,
        // so a silent station is dropped after 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(0, broj("StanicaZaustavljena"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(stiglo("StanicaZaustavljena", 1));
    }

    @Test
    public void prviZvukGasiTajmer() throws Exception {
        stanica(11, "http://" + radio("Pesma", true));
        pusti(11);
        assertTrue(stiglo("StanicaAktivna", 1));
        // Here audio arrives, so even 11 s of looper time must not stop the station: the first
        // sound cancels the silence timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, broj("StanicaZaustavljena"));
        assertTrue(SvcNotif.DaLiSvira());
    }

    @Test
    public void nedostupanStreamJavljaGresku() throws Exception {
        // Binding and then closing a ServerSocket gives a port nothing listens on, so the
        // connection is refused. The service must report Player exception and post no
        // notification.
        ServerSocket zatvoren = new ServerSocket(0);
        zatvoren.close();
        stanica(12, "http://localhost:" + zatvoren.getLocalPort() + "/");
        pusti(12);
        assertTrue(stiglo("Player exception", 1));
        assertNull(notifikacija(app));
    }

    @Test
    public void pozivUtisavaPaPostepenoVracaZvuk() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);

        stanica(13, "http://" + radio("Pesma", true));
        pusti(13);
        assertTrue(stiglo("StanicaAktivna", 1));
        // While a station plays, ringing mutes music to 0, and the volume stays at 0 through
        // OFFHOOK and right after IDLE.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // idleFor must return in under a real second, and the volume must then climb back to 4
        // within 5 s of wall time. So the restore follows real time, not only the looper clock.
        long pocetak = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(System.currentTimeMillis() - pocetak < 1000);
        for (long kraj = pocetak + 5000; audio.getStreamVolume(AudioManager.STREAM_MUSIC) < 4 && System.currentTimeMillis() < kraj; ) Thread.sleep(20);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // odlazni poziv posle zaustavljanja ne dira zvuk
        posalji(new Intent(SvcNotif.ACT_STOP_PLAYER));
        assertTrue(stiglo("StanicaZaustavljena", 1));
        // Volume 2, set after the stop, must survive the looper clock moving a second and 600 ms
        // of real time, whichever clock a restore would follow.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(600);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void notifikacijaUPrvomPlanu() {
        // ACT_show_NOTIF alone posts a default Radio / Ready.. notification and sets showing.
        // ACT_TEXT replaces the title and text with TEXT1 and TEXT2. ACT_hide_NOTIF removes the
        // notification and clears the flag.
        posalji(new Intent(SvcNotif.ACT_show_NOTIF));
        Notification n = notifikacija(app);
        assertEquals("Radio", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready..", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(SvcNotif.showing);

        posalji(new Intent(SvcNotif.ACT_TEXT).putExtra("TEXT1", "Izvodjac").putExtra("TEXT2", "Stanica"));
        n = notifikacija(app);
        assertEquals("Izvodjac", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stanica", n.extras.getString(Notification.EXTRA_TEXT));

        posalji(new Intent(SvcNotif.ACT_hide_NOTIF));
        assertNull(notifikacija(app));
        assertFalse(SvcNotif.showing);
    }

    @Test
    public void icyStream() throws Exception {
        stanica(14, "icy://" + radio("Pesma", true));
        pusti(14);
        assertTrue(stiglo("StanicaAktivna", 1));
    }
}
