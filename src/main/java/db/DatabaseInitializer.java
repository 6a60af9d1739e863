package db;

import android.content.Context;

import jb.DatabaseHelper;

/**
 * Opens (and on the first start creates) the app's database.
 */
public class DatabaseInitializer {

    public DatabaseInitializer(Context context) {
        DatabaseHelper.getInstance(context).getWritableDatabase();
    }
}
