// Stand-in for ActiveAndroid's query.Set, part of the small replacement of the ActiveAndroid ORM
// written for this app over android.database.sqlite: runs UPDATE table SET ... [WHERE ...] with the
// set() arguments bound by type. Models already in memory see the change when next read.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Set {

    private final Class<? extends Model> mType;
    private final String mSet;
    private final Object[] mArgs;
    private String mWhere;

    Set(Class<? extends Model> type, String set, Object[] args) {
        mType = type;
        mSet = set;
        mArgs = args;
    }

    public Set where(String where) {
        mWhere = where;
        return this;
    }

    public void execute() {
        Cache.openDatabase().execSQL("UPDATE " + Cache.getTableName(mType) + " SET " + mSet
                + (mWhere == null ? "" : " WHERE " + mWhere), mArgs);
    }
}
