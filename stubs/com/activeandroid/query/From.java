// Stand-in for ActiveAndroid's query.From, part of the small replacement of the ActiveAndroid ORM
// written for this app over android.database.sqlite. It builds
// SELECT columns FROM table [INNER JOIN other ON ...] [WHERE ...] [ORDER BY ...] (or DELETE FROM
// table [WHERE ...]) and runs it with the where() arguments bound by type.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.List;

public final class From {

    private final String mColumns;
    private final Class<? extends Model> mType;
    private final StringBuilder mJoins = new StringBuilder();
    private String mWhere;
    private Object[] mArgs = new Object[0];
    private String mOrderBy;

    /**
     * Null columns make it a DELETE.
     */
    From(String columns, Class<? extends Model> type) {
        mColumns = columns;
        mType = type;
    }

    public From join(Class<? extends Model> table) {
        mJoins.append(" INNER JOIN ").append(Cache.getTableName(table));
        return this;
    }

    public From on(String on) {
        mJoins.append(" ON ").append(on);
        return this;
    }

    public From where(String where, Object... args) {
        mWhere = where;
        mArgs = args;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /**
     * The rows of the from() table, or null after a DELETE.
     */
    public <T extends Model> List<T> execute() {
        if (mColumns == null) {
            Cache.openDatabase().execSQL(toSql(), mArgs);
            return null;
        }
        return Cache.query(mType, toSql(), mArgs);
    }

    /**
     * The first row, or null when there is none.
     */
    public <T extends Model> T executeSingle() {
        List<T> models = Cache.query(mType, toSql() + " LIMIT 1", mArgs);
        return models.isEmpty() ? null : models.get(0);
    }

    private String toSql() {
        return (mColumns == null ? "DELETE" : "SELECT " + mColumns) + " FROM " + Cache.getTableName(mType)
                + mJoins + (mWhere == null ? "" : " WHERE " + mWhere)
                + (mOrderBy == null ? "" : " ORDER BY " + mOrderBy);
    }
}
