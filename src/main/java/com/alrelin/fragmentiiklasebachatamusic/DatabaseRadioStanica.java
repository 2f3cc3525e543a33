/*
 * Stores the radio stations in one SQLite table and looks a station up by id. The table is created
 * and filled only when the database file is first made: the name and stream-address arrays are
 * read in parallel, so the i-th name and the i-th address become the row with _id i.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.imt.soulmusicradio.R;

/**
 * Baza radio stanica; pri kreiranju se puni listom iz res/values/arrays.xml (id od 0, redom).
 */
public class DatabaseRadioStanica extends SQLiteOpenHelper {

    public static final String IME_BAZE = "radio_stanice.db", TABELA = "stanice";

    private final Context mContext;

    public DatabaseRadioStanica(Context context) {
        // Version 1 with an empty onUpgrade, so raising this number would keep the existing table
        // and rows exactly as they are.
        super(context, IME_BAZE, null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABELA + " (_id INTEGER PRIMARY KEY, IME TEXT, STREAM TEXT)");

        String[] imena = mContext.getResources().getStringArray(R.array.imena_stanica);
        String[] adrese = mContext.getResources().getStringArray(R.array.adrese_stanica);
        // Only imena bounds the loop, so adrese needs at least as many entries or this throws.
        for (int i = 0; i < imena.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("_id", i);
            cv.put("IME", imena[i]);
            cv.put("STREAM", adrese[i]);
            db.insert(TABELA, null, cv);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Vraca stanicu sa datim id-jem; za nepoznat id su IME i STREAM prazni. */
    public Stanica vratiStanicuSaId_ijem(int id) {
        Stanica stanica = new Stanica();
        // An unknown id leaves the cursor empty, so the returned Stanica keeps its "" defaults; id
        // 99 gives STREAM "" in the tests.
        Cursor c = getReadableDatabase().query(TABELA, new String[]{"IME", "STREAM"},
                "_id = ?", new String[]{Integer.toString(id)}, null, null, null);
        if (c.moveToFirst()) {
            stanica.IME = c.getString(0);
            stanica.STREAM = c.getString(1);
        }
        c.close();
        return stanica;
    }
}
