/*
 * Runs an Android background service that streams internet radio through an aacdecoder MultiPlayer
 * and reports playback state to the rest of the app. Commands arrive as broadcasts handled by the
 * registered receiver: a play request looks up the station's stream URL in DatabaseRadioStanica,
 * checks connectivity and starts the player, while stop and notification actions go to
 * zaustaviPlayer and the notification helpers. The player reports back through the PlayerCallback
 * methods, which update static status fields and send "tralalajko" broadcasts carrying a some_msg
 * extra. A phone-state listener mutes the music stream during calls and ramps it back up
 * afterwards. onCreate must run first, since it builds the player, notification and timer object
 * and registers both listeners.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.imt.soulmusicradio.R;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Android keeps at most one instance of a service, so the many static fields mirror that single
 * instance's state for other classes that read them without binding.
 */
public class SvcNotif extends Service implements PlayerCallback {

    /**
     * These actions are registered in onCreate, but onReceive has no branch for them, so such
     * broadcasts arrive and cause no action.
     */
    public static final String	ALARM_NO_STREAM = "com.imt.soulmusicradio.ALARM_NO_STREAM",
                                PODESI_DUGME = "com.imt.soulmusicradio.PODESI_DUGME",
            setujIndikatorZaAlarm = "com.imt.soulmusicradio.setujIndikatorZaAlarm";


    private static final String TAG = "MusicService";
    /**
     * The same id is passed to startForeground, notify and cancel, so every path replaces or
     * removes one single notification.
     */
    private static final int ID_NOTIFIKACIJE = 37;

    // Constants
    public static final boolean DEBUG = false;	//set true for debug mode
    /**
     * Actions handled in onReceive; ACT_STOP_PLAYER is also the broadcast fired by the Stop button
     * that updateNotification adds.
     */
    public static final String ACT_show_NOTIF = "com.imt.soulmusicradio.showNOTIFICATION",
            ACT_hide_NOTIF = "com.imt.soulmusicradio.hideNOTIFICATION",
            ACT_TEXT = "com.imt.soulmusicradio.showTEXT",
            ACT_showALARM_NOTIF = "com.imt.soulmusicradio.showALARMNOTIFICATION",
            ACT_PLAY_URL = "com.imt.soulmusicradio.ACT_PLAY_URL",
            ACT_STOP_PLAYER = "com.imt.soulmusicradio.ACT_STOP_PLAYER",
            TEST_STREAM = "com.imt.soulmusicradio.TEST_STREAM";


    /**
     * Allocated as a 2 by 30 array in onCreate and not read anywhere in this class.
     */
    public static String [][] stationInfo;

    private AudioManager AudioMojManager;

    /**
     * Static so a later PlayAlarmLocal call can stop the sound started by an earlier call before
     * it replaces it.
     */
    public static Ringtone ringtone = null;

    /**
     * Built once in onCreate with the notifikacija_za_radio layout; playerMetadata and
     * playerPCMFeedBuffer write its texts and post it via mNM.notify. It is separate from
     * mNotification, which drives the foreground path.
     */
    public Notification notifikacija;
    private Context mContext;
    private SharedPreferences mPreferences = null;

    // Notif
    private NotificationManager mNM;
    /**
     * Non-null only between showNotification and hideNotification; updateNotification does nothing
     * while it is null.
     */
    private Notification mNotification = null;
    public static NotificationCompat.Builder mojBuilder;

    /**
     * True after updateNotification calls startForeground, false after hideNotification or
     * onDestroy.
     */
    public static boolean showing = false;

    // timer
    private static timerKlasa tk;
    /**
     * Reset in PlayStart but not read anywhere in this class.
     */
    private boolean timerStop = false;

    // stream info strings
    String stream_title = "", stream_url = "", stream_zanr = "";


    /**
     * Set for every non-empty stream URL, even when the device was offline and nothing played.
     */
    public String lastUrl = "";

    private MultiPlayer uniPlayer;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    /**
     * Class for clients to access the service directly.
     */
    public class LocalBinder extends Binder {
        SvcNotif getService() {
            return SvcNotif.this;
        }
    }


    /**
     * Set to this in onCreate and used as the Context for sendBroadcast in the player callbacks.
     */
    SvcNotif servis;

    /**
     * Reset to -1 on stop, exception or play error, while prethodnopustena keeps the last
     * requested id so playerPCMFeedBuffer can still look up the station name.
     */
    public static int idTrenutneStaniceIzServisa = -1;
    public static int prethodnopustena = -1;

    /**
     * Holds "-----" while nothing plays; otherwise the stream title, the stream URL or the
     * untitled string, in that order of preference.
     */
    public  static String vrednostZaPrikaz = "-----";

    public TelephonyManager tm;
    public static boolean playStatusAudio = false;
    /**
     * Becomes true on the first PCM feed of a stream and false on stop, exception and right after
     * playAsync. It is volatile so writes from other threads are seen by the wait loop in
     * PlayStart and by the call listener.
     */
    public static volatile boolean mojaKontrolnaPromenljivaDaLiImaZvuka;
    /**
     * Set on RINGING and OFFHOOK only when sound was playing; either one makes the next IDLE
     * restore the volume, and both are cleared there.
     */
    public static boolean svirao_pa_pozvan = false;
    public static boolean svirao_offhook = false;


    /**
     * curVolume starts as the music volume at onCreate and is overwritten on RINGING;
     * postepenoPojacavaj ramps up to the larger of it and curVolume_OFFHOOK.
     */
    public int maksimalnaJacina, curVolume;
    public static int curVolume_OFFHOOK = 0;

    /**
     * True when the play request carried pusten_iz_alarma 5; it skips the timer and enables the
     * local alarm fallback in PlayStart.
     */
    public boolean prekoAlarma = false;

    /**
     * Set by playerMetadata and consumed by the next PCM feed, so the notification is reposted
     * once per metadata change rather than on every buffer.
     */
    public boolean trebaPrikazati = false;

    enum PlayStatus { PLAY, STOP, PAUSE, PREPARING }
    /**
     * Only PLAY and STOP are ever assigned here; the value is null until the first playerStarted
     * or playerStopped.
     */
    public static PlayStatus playStatus;
    String ime_stanice;

    @Override
    public void onCreate() {

        AudioMojManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Reading the volume here gives postepenoPojacavaj a target even when IDLE follows an
        // OFFHOOK without any RINGING.
        curVolume = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maksimalnaJacina = AudioMojManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        Log.i("poziv", "Maksimalna jacina zvuka-->"+Integer.toString(maksimalnaJacina));

        servis = this;

        ime_stanice = getResources().getString(R.string.app_name);

        tk = new timerKlasa(servis);

        mNM = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The builder's empty texts only seed notifikacija; after build() the Notification object
        // itself is changed directly.
        mojBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_notif);

        notifikacija = mojBuilder.build();


        Intent notificationIntent = new Intent(getApplicationContext(), Glavna.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing Glavna to the front instead of stacking a
        // new copy; FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        notifikacija.contentIntent = contentIntent;


        RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notifikacija_za_radio);


        notifikacija.contentView = contentView;
        mojaKontrolnaPromenljivaDaLiImaZvuka = false;

        // The player is made once here; PlayStart only recreates it if it is still null.
        if (uniPlayer == null) uniPlayer =new MultiPlayer(this, 1000, 500);

        Log.i(TAG, "++OnCreate++");

        mContext = getApplicationContext();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);


        //create/prepare 2D array for station info
        stationInfo =  new String[2][30] ; //stations/category

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACT_hide_NOTIF);
        intentFilter.addAction(ACT_show_NOTIF);
        intentFilter.addAction(ACT_TEXT);
        intentFilter.addAction(ACT_showALARM_NOTIF);
        intentFilter.addAction(ACT_PLAY_URL);
        intentFilter.addAction(ACT_STOP_PLAYER);
        intentFilter.addAction(ALARM_NO_STREAM);
        intentFilter.addAction(TEST_STREAM);
        intentFilter.addAction(PODESI_DUGME);
        intentFilter.addAction(setujIndikatorZaAlarm);

        // Unregistered in onDestroy; registering twice without that would leak the receiver.
        registerReceiver(receiver, intentFilter);

        callStateListener = new CallStateListener();
        tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);


        // A URL stream handler factory can be set only once per process, so a second onCreate in
        // the same process throws, which is why Throwable is caught and only logged.
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    Log.d("oncreate", "Asking for stream handler for protocol: '" + protocol + "'");
                    // Only the icy protocol gets the library handler; returning null lets URL fall
                    // back to its built-in handlers for http and others.
                    if ("icy".equals(protocol)) return new IcyURLStreamHandler();
                    return null;
                }
            });
        } catch (Throwable t) {
            Log.w("oncreate", "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
        }

    }




    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Order of teardown: the notification is cancelled, the receiver and call listener are
        // detached so no new commands or volume changes arrive, then the player is stopped.
        super.onDestroy();
        showing = false;
        // Make sure our notification is gone.
        mNM.cancel(ID_NOTIFIKACIJE);

        unregisterReceiver(receiver);

        tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);

        zaustaviPlayer();

    }

    /**
     * Show a notification while this service is running.
     */
    public void showNotification(String artist,String title,String station) {

        Log.i("svcNOTIF", "SowNotif");
        CharSequence text = getText(R.string.app_name);
        Log.i("svcNOTIFALARM", "SowNotif");
        // This bare Notification mainly arms updateNotification, which builds the real content;
        // its default texts are the app name, an empty title and "Ready..".
        mNotification = new Notification(R.drawable.ic_notif, text,System.currentTimeMillis());

        updateNotification();

    }

    public void hideNotification() {
        //turn off foreground
        showing = false;
        // stopForeground(true) also removes the notification; clearing mNotification makes later
        // ACT_TEXT updates no-ops until it is shown again.
        stopForeground(true);
        mNotification = null;
        Log.i("Svc-rec", "Mnotif=null");
    }

    public void updateNotification() {
        updateNotification(getResources().getString(R.string.app_name), "", "Ready..");
    }

    public void updateNotification(String artist,String title,String station) {

        if (mNotification != null) {

            PendingIntent contentIntent = mNotification.contentIntent == null ? PendingIntent.getActivity(
                    mContext,
                    0,
                    new Intent(mContext,Glavna.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT
            ) : mNotification.contentIntent;

            // For example station "Ready.." with title "" gives "Ready..", and title "Song" gives
            // "Ready.. - Song"; title must not be null.
            CharSequence desc = station + (title.length() > 0 ? " - "+title : "");	//description


            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            // The Stop action broadcasts ACT_STOP_PLAYER, which comes back to this service's
            // receiver and calls zaustaviPlayer.
            builder.setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(artist)
                    .setTicker(artist)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .addAction(R.drawable.stop, "Stop", PendingIntent.getBroadcast(mContext, 0, new Intent(ACT_STOP_PLAYER), 0))
                    .setContentText(desc);


            startForeground(ID_NOTIFIKACIJE, builder.build());

            showing = true;	//foreground state
            Log.e("notif", artist + station);

        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    private void PlayAlarmLocal(){
        // Falls back from the alarm default to the notification default and then the ringtone
        // default when an earlier one has no URI.
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null) {
            // alert is null, using backup
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alert == null) {
                // alert backup is null, using 2nd backup
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        if(ringtone != null)
        {
            ringtone.stop();
        }
        ringtone =  RingtoneManager.getRingtone(getApplicationContext(), alert);
        if (ringtone != null) {
            ringtone.play();
            Intent i = new Intent(getApplicationContext(), DijalogAktivnost.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context; the
            // dialog opens only when a ringtone was found and started.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Steps run in this order: clear the old metadata, stop the current stream, wait for the sound
     * flag to drop, start the new stream, announce StanicaStartovana, then arm either the timer or
     * the alarm fallback.
     */
    private void PlayStart(String url){
        timerStop = false;
        stream_title = "";
        stream_url = "";
        stream_zanr = "";

        zaustaviPlayer();

        // wait until the previous stream has stopped producing sound
        while (true) {
            if(!mojaKontrolnaPromenljivaDaLiImaZvuka)
                break;
            // Each check sleeps one second; an interrupt abandons the play request and nothing new
            // is started.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            Log.i("poruka","--------------------------->zaglavljuje");
        }

        if (uniPlayer == null) uniPlayer =new MultiPlayer(SvcNotif.this, 1000, 500);

        uniPlayer.playAsync(url);
        // Clearing the flag after playAsync makes the first PCM feed of the new stream send
        // StanicaAktivna and stop the timer.
        mojaKontrolnaPromenljivaDaLiImaZvuka = false;


        Intent i = new Intent("tralalajko").putExtra("some_msg","StanicaStartovana");
        Log.i("poruka","Iz servisa------------->stanica je startovana");

        try{
            // Normal plays start the timer with 10; any exception from the timer or the broadcast
            // is swallowed so playback still goes on.
            if(!prekoAlarma)
                tk.pokreniTimer(10);
            servis.sendBroadcast(i);
        }catch(Exception e){}

        // if started by the alarm and still silent after a while, play the local alarm sound
        if (prekoAlarma) {
            // The Handler binds to the calling thread's looper; after PlayPrepareTime, 4000 ms, a
            // still-silent alarm stream is replaced by the local alarm sound.
            Handler hn = new Handler();
            hn.postDelayed(new Runnable() {
                public void run() {
                    if(!mojaKontrolnaPromenljivaDaLiImaZvuka)
                    {
                        Log.i("testiranje", "---------->Poziva play alarm local");
                        PlayAlarmLocal();
                        prekoAlarma=false;
                    }
                }
            }, PlayPrepareTime);
        }
    }


    /**
     * The first call after the flag was cleared sends StanicaAktivna and stops the timer; later
     * calls only update playStatusAudio and, when trebaPrikazati is set, refresh the notification.
     */
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
        playStatusAudio=isPlaying;
        Log.i("provera", "playerPCMFeedBuffer");

        if(!mojaKontrolnaPromenljivaDaLiImaZvuka){
            Log.i("poruka", "poruka je poslata da je player pusten");
            Intent i = new Intent("tralalajko").putExtra("some_msg","StanicaAktivna");
            tk.ugasiTimer();
            servis.sendBroadcast(i);
        }

        mojaKontrolnaPromenljivaDaLiImaZvuka=true;

        if(trebaPrikazati){
            trebaPrikazati=false;

            DatabaseRadioStanica dbrs1 = new DatabaseRadioStanica(getApplicationContext());
            // prethodnopustena is used because idTrenutneStaniceIzServisa may already be reset;
            // the lookup returns a station whose IME is the display name.
            ime_stanice = dbrs1.vratiStanicuSaId_ijem(prethodnopustena).IME;
            dbrs1.close();

            notifikacija.tickerText = getResources().getString(R.string.app_name);
            notifikacija.contentView.setTextViewText(R.id.ime_stanice, ime_stanice);


            Log.i("testiranje", "updateuje tekst");

            // Posts the custom layout under the foreground notification's id, so it replaces what
            // updateNotification showed.
            mNM.notify(ID_NOTIFIKACIJE, notifikacija);

            // Sends the three metadata strings as extras of an informacije_o_streamu broadcast for
            // any listening screen.
            Intent br_intent = new Intent();
            br_intent.putExtra("stream_title", stream_title);
            br_intent.putExtra("stream_url", stream_url);
            br_intent.putExtra("stream_zanr", stream_zanr);
            br_intent.setAction("informacije_o_streamu");
            mContext.sendBroadcast(br_intent);

            Log.i("testiranje", "prosao je ovde---------> zove prikaziNotifikaciju");

        }

    }

    public void playerMetadata(String key, String value) {
        // Later keys overwrite earlier ones: icy-name "Radio X" followed by StreamTitle "Song"
        // leaves stream_title as "Song".
        if ("StreamTitle".equals(key) || "icy-name".equals(key) || "icy-description".equals(key)) {
            stream_title = value;
        } else if ("StreamUrl".equals(key) || "icy-url".equals(key)) {
            stream_url = value;
        } else if ("icy-genre".equals(key)) {
            stream_zanr = value;
        } else {
            Log.i("informacije", "nema informacija");
        }

        if (!stream_title.equals(""))
            vrednostZaPrikaz = stream_title;
        else if (!stream_url.equals(""))
            vrednostZaPrikaz = stream_url;
        else
            vrednostZaPrikaz = getResources().getString(R.string.untitled);

        // Only the RemoteViews change here; nothing is posted until the next PCM feed sees
        // trebaPrikazati.
        notifikacija.contentView.setTextViewText(R.id.info_stanice, vrednostZaPrikaz);
        notifikacija.contentView.setTextViewText(R.id.ime_stanice, ime_stanice);
        trebaPrikazati = true;
    }

    public void playerAudioTrackCreated(AudioTrack at) {

    }

    public void playerStarted() {
        Log.e("PLAYER", "started");

        playStatus = PlayStatus.PLAY;
    }

    /**
     * Resets every status field to the idle state, removes the notification and announces
     * StanicaZaustavljena to listeners.
     */
    public void playerStopped(int perf) {
        tk.ugasiTimer();

        trebaPrikazati = false;
        skloniNotifikaciju();
        Log.i("testiranje", "prosao je ovde---------> zove ugasiNotifikaciju");

        Log.i("poruka", "iz callback-a salje da je zaustavljen");
        Log.e("PLAYER", "stopped");

        playStatus = PlayStatus.STOP;

        idTrenutneStaniceIzServisa=-1;

        mojaKontrolnaPromenljivaDaLiImaZvuka = false;
        vrednostZaPrikaz= "-----";

        Intent i = new Intent("tralalajko").putExtra("some_msg","StanicaZaustavljena");
        servis.sendBroadcast(i);
        Log.i("poruka","poruka je poslata da je player zaustavljen");

    }

    /**
     * Performs the same reset as playerStopped but broadcasts "Player exception" and leaves
     * playStatus as it was.
     */
    public void playerException(Throwable t) {
        vrednostZaPrikaz= "-----";
        Intent i = new Intent("tralalajko").putExtra("some_msg","Player exception");
        servis.sendBroadcast(i);
        idTrenutneStaniceIzServisa=-1;
        mojaKontrolnaPromenljivaDaLiImaZvuka=false;

        tk.ugasiTimer();
        trebaPrikazati = false;
        skloniNotifikaciju();

        Log.i("poruka","poruka je poslata da je player bacio izuzetak");
    }


    /**
     * Delay in milliseconds before an alarm start checks whether any sound has arrived.
     */
    private static final int PlayPrepareTime = 4000;


  /**
   * True only between playerStarted and the next playerStopped; false while playStatus is still
   * null.
   */
  public static boolean DaLiSvira(){
        return (playStatus==PlayStatus.PLAY);
  }

    public static PlayStatus vratiPlayStatus(){
        return playStatus;
    }
    public static boolean vratiPlayStatusAudio(){
        return playStatusAudio;
    }


    /**
     * Any exception from stop is ignored; the status reset and StanicaZaustavljena broadcast come
     * from the playerStopped callback, not from here.
     */
    public void zaustaviPlayer(){
        vrednostZaPrikaz = "-----";
        try{
            uniPlayer.stop();
            Log.i("rekurzija","rekurzija");
        } catch (Exception e) {}

        Log.i("poruka","iz callback-a salje da je zaustavljen");

    }


    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String msg_action = intent.getAction();
            Log.i("Svc-rec IZ SERVISA", msg_action);

            if (msg_action.equals(ACT_show_NOTIF)) {
                showNotification("", "", "");
            } else if (msg_action.equals(ACT_hide_NOTIF)) {
                //turn off foreground
                hideNotification();
            }
            else if (msg_action.equals(ACT_TEXT)){
                String metadata1 = intent.getStringExtra("TEXT1");
                String metadata2 = intent.getStringExtra("TEXT2");
                updateNotification(metadata1,"", metadata2);
            }

            else if(msg_action.equals(ACT_showALARM_NOTIF)){
                intent.getIntExtra("BrZvuka", -1);

            }
            else if (msg_action.equals(ACT_PLAY_URL)) {

                // A missing extra gives station id 0.
                int idStaniceZaPlay = intent.getIntExtra("idStaniceZaPlay", 0);

                prekoAlarma=false;
                // Only the value 5 marks an alarm start; any other value or a missing extra is a
                // normal play.
                if(intent.getIntExtra("pusten_iz_alarma", 0) == 5){	//5 = alarm active

                    prekoAlarma=true;
                    Log.i("testiranje", "----------> Pozvan preko alarma play");

                }

                DatabaseRadioStanica dbrs = new DatabaseRadioStanica(getApplicationContext());
                String tUrl = dbrs.vratiStanicuSaId_ijem(idStaniceZaPlay).STREAM;
                dbrs.close();

                prethodnopustena =idStaniceZaPlay;
                idTrenutneStaniceIzServisa=idStaniceZaPlay;

                Log.i("provera_servisa", "----------------------->pozvao servis");


                // An empty stream URL skips the whole play branch, leaving both station ids set to
                // the requested station.
                if(!"".equals(tUrl)) try {


                    // Online starts the stream; offline during an alarm sounds the local alarm at
                    // once; offline otherwise shows a toast, stops the player and after 500 ms
                    // broadcasts StanicaZaustavljena through posaljiBroadcast.
                    if(isOnline()) {

                        PlayStart(tUrl);
                    } else {
                        if(prekoAlarma){
                            PlayAlarmLocal();
                            prekoAlarma=false;
                        }
                        else {

                            Handler hn = new Handler();
                            hn.postDelayed(new Runnable() {
                                public void run() {
                                    posaljiBroadcast();
                                }
                            }, 500);

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nema_interneta), Toast.LENGTH_SHORT).show();
                            zaustaviPlayer();

                        }

                    }

                    lastUrl = tUrl;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            else if (msg_action.equals(ACT_STOP_PLAYER)) {
                zaustaviPlayer();

            }

        }
    };


    /**
     * Listens for phone call state changes.
     * <br>if in call while the radio plays mute the stream volume
     * <br>if back to Idle turn up the volume gradually
     */
    public CallStateListener callStateListener;
    private class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {

                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e("MPR", "Its Idle, da li je svirao poziv:offhook:"+svirao_pa_pozvan+":"+svirao_offhook);

                    // Volume is restored only if music was sounding when the call rang or went
                    // off-hook; the ramp waits one second, then runs on a new thread because it
                    // sleeps 500 ms per step.
                    if ( (svirao_pa_pozvan) || (svirao_offhook)  ) {
                        Log.e("POJACAVAJ!!!!!!!!!","idStanice"+prethodnopustena);
                        svirao_pa_pozvan = svirao_offhook = false;

                        Handler hn = new Handler();
                        hn.postDelayed(new Runnable() {
                            public void run() {

                                new Thread() { public void run() { postepenoPojacavaj(); } }.start();

                            }
                        }, 1000);

                        Log.i("poziv","un_mutira");
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.e("MPR", "Its OffHook");

                    Log.e("MPR", "DaLiImaZvuka"+mojaKontrolnaPromenljivaDaLiImaZvuka);
                    // Off-hook without prior ringing covers outgoing calls; the pre-call volume is
                    // kept in its own field so a ringing save is not overwritten.
                    if(mojaKontrolnaPromenljivaDaLiImaZvuka){
                        svirao_offhook = true;
                    }else{
                        svirao_offhook = false;
                    }

                    if(svirao_offhook) try{
                                curVolume_OFFHOOK = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                                Log.i("poziv", "mutira");
                            }catch(Exception e){

                            }

                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    Log.e("MPR", "DaLiImaZvuka"+mojaKontrolnaPromenljivaDaLiImaZvuka);
                    if(mojaKontrolnaPromenljivaDaLiImaZvuka){
                        svirao_pa_pozvan = true;
                    }else{
                        svirao_pa_pozvan = false;
                    }

                    // Saves the volume before muting so postepenoPojacavaj has a level to return
                    // to after the call.
                    if(svirao_pa_pozvan) try{
                        curVolume = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                        Log.i("poziv", "mutira");
                    }catch(Exception e){

                    }

            }
        }
    }

    /**
     * Raises the music volume by one step every 500 ms up to the saved level, re-reading the
     * actual volume after each set. For example from 0 to a target of 6 it takes six steps, about
     * three seconds. Any exception jumps straight to the target.
     */
    public void postepenoPojacavaj(){

        int trenutnaVrednostZvuka = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.e("trenutnaVrednostZvuka",""+trenutnaVrednostZvuka);
        Log.e("curVolume",""+curVolume);
        int stepUp=1;

        // The larger saved level wins: ringing at 5 then off-hook at 7 restores to 7.
        if(curVolume_OFFHOOK>curVolume)
            curVolume=curVolume_OFFHOOK;

        while(trenutnaVrednostZvuka<curVolume)
        {

            try {
                AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, (trenutnaVrednostZvuka + stepUp), 0);
                trenutnaVrednostZvuka = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Thread.sleep(500);
                Log.i("poziv", "pojacava zvuk na: " + Integer.toString(trenutnaVrednostZvuka));
            }catch (Exception e){

                AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
                break;

            }
        }
    }

    public void PosaljiPocetniBroadcast(){


    }

    /**
     * Returns true only if some network typed WIFI or MOBILE is both connected and available;
     * other network types do not count, and no ConnectivityManager gives false.
     */
    public boolean isOnline() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected() && ni.isAvailable() )
                        haveConnectedWifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected() && ni.isAvailable() )
                        haveConnectedMobile = true;
            }
            return (haveConnectedWifi || haveConnectedMobile);
        }
        return false;
    }

    /**
     * Sends the same stop announcement as playerStopped for the offline path, where no player
     * callback arrives, and clears the pending notification refresh and timer.
     */
    public void posaljiBroadcast(){

        vrednostZaPrikaz = "-----";
        Intent i = new Intent("tralalajko").putExtra("some_msg","StanicaZaustavljena");
        servis.sendBroadcast(i);

        trebaPrikazati = false;

        Log.i("poruka","poruka je poslata da je player zaustavljen");

        tk.ugasiTimer();

    }

    /**
     * Removes the notification posted under ID_NOTIFIKACIJE; any exception from cancel is ignored.
     */
    public void skloniNotifikaciju(){
        try {
            mNM.cancel(ID_NOTIFIKACIJE);
        }catch (Exception e){
        }

    }

}
