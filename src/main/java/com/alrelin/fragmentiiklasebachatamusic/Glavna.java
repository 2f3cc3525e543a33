/*
 * Only asks the system to start SvcNotif on creation, and sets no layout of its own.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Pocetna aktivnost: pokrece servis koji pusta radio.
 */
public class Glavna extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, SvcNotif.class));
    }
}
