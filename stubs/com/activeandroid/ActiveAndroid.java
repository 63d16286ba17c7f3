// Stand-in for ActiveAndroid's entry point, part of the small replacement of the ActiveAndroid ORM
// written for this app over android.database.sqlite. encrypt stands in for the SQLCipher fork's
// encryption: SQLCipher for Android needs its own native library, which a JVM can't load, so it
// does nothing and the database stays plain SQLite.
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    /**
     * Opens the database, creating a table for each model class of the configuration.
     */
    public static void initialize(Configuration configuration) {
        Cache.initialize(configuration);
    }

    public static void dispose() {
        Cache.dispose();
    }

    /**
     * Plain stand-in: the database is not encrypted.
     */
    public static void encrypt(Context context, String databaseName, String password) {
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
