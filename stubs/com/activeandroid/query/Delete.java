// Stand-in for ActiveAndroid's query.Delete, part of the small replacement of the ActiveAndroid ORM
// written for this app over android.database.sqlite: DELETE FROM ..., run by From.execute().
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(null, table);
    }
}
