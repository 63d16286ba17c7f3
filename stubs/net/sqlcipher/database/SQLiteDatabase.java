// Stand-in for SQLCipher for Android's SQLiteDatabase (net.sqlcipher). SQLCipher needs its own
// native library, which a JVM can't load: loadLibs does nothing, and the app's database
// (com.activeandroid, over android.database.sqlite) stays plain SQLite.
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {

    public static void loadLibs(Context context) {
    }
}
