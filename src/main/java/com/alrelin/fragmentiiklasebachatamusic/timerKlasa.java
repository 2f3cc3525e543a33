/*
 * Keeps one cancellable timeout on the main looper that calls servis.zaustaviPlayer() when it
 * fires. Starting it always removes any pending run first, so only the latest start counts.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Tajmer servisa: ako stanica ne pusti zvuk za zadato vreme, zaustavlja player
 * (a player tada javlja da je stanica zaustavljena).
 */
public class timerKlasa {

    private final SvcNotif servis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable istekao = new Runnable() {
        public void run() {
            servis.zaustaviPlayer();
        }
    };

    public timerKlasa(SvcNotif servis) {
        this.servis = servis;
    }

    public void pokreniTimer(int sekundi) {
        ugasiTimer();
        // The multiplication is done in long, so 10 seconds posts a 10000 ms delay.
        handler.postDelayed(istekao, sekundi * 1000L);
    }

    public void ugasiTimer() {
        handler.removeCallbacks(istekao);
    }
}
