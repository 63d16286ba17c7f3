// Stand-in for ActiveAndroid's query.Select, part of the small replacement of the ActiveAndroid ORM
// written for this app over android.database.sqlite: SELECT columns FROM ...; without columns it
// selects every column of the from() table.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Select {

    private final String mColumns;

    public Select() {
        mColumns = null;
    }

    public Select(String columns) {
        mColumns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(mColumns != null ? mColumns : Cache.getTableName(table) + ".*", table);
    }
}
