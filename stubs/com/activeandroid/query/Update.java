// Stand-in for ActiveAndroid's query.Update, part of the small replacement of the ActiveAndroid ORM
// written for this app over android.database.sqlite: UPDATE table SET ..., finished by Set.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {

    private final Class<? extends Model> mType;

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Set set(String set, Object... args) {
        return new Set(mType, set, args);
    }
}
