/*
 * Toggles playback when the widget button is tapped: it starts SvcNotif, then reads the static
 * SvcNotif flag to broadcast either a stop or a play action. Each tap rebuilds the widget views,
 * binds the button again to a broadcast back to this receiver with the same station id, and swaps
 * the button image.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.imt.soulmusicradio.R;

public class WidgetSoundPlayReceiver extends BroadcastReceiver {
    int idStanice = 0;

    Context mContext;
    RemoteViews remoteViews ;
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        context.startService(new Intent(context,SvcNotif.class));
        // Falls back to 0 when the intent has no BR_ZVUKA extra.
        idStanice = intent.getIntExtra("BR_ZVUKA",0);
        remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget1);
        // Using the station id as request code keeps one PendingIntent per id; FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one.
        remoteViews.setOnClickPendingIntent(R.id.button, PendingIntent.getBroadcast(context, idStanice,
                new Intent(context, WidgetSoundPlayReceiver.class).putExtra("BR_ZVUKA", idStanice), PendingIntent.FLAG_UPDATE_CURRENT));

        // When the flag is true the tap sends the stop action, otherwise the play action.
        if(SvcNotif.mojaKontrolnaPromenljivaDaLiImaZvuka){
            Intent br_intent = new Intent();
            br_intent.setAction(SvcNotif.ACT_STOP_PLAYER);
            mContext.sendBroadcast(br_intent);
            remoteViews.setImageViewResource(R.id.button,R.drawable.stop);
            AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context,WidgetSoundPlayReceiver.class), remoteViews);


        }else{
            Intent br_intent = new Intent();
            br_intent.setAction(SvcNotif.ACT_PLAY_URL);
            // The play action carries the id under a different key than BR_ZVUKA.
            br_intent.putExtra("idStaniceZaPlay", idStanice);
            context.sendBroadcast(br_intent);
            remoteViews.setImageViewResource(R.id.button,R.drawable.play_p);
            AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context,WidgetSoundPlayReceiver.class), remoteViews);
            Log.i("broad2","ShNOT");
        }

    }

}
