// Stand-in for ActiveAndroid's Cache, part of the small replacement of the ActiveAndroid ORM written
// for this app over android.database.sqlite: it holds the open database, the tables and columns of
// the model classes, and the identity cache, which gives one instance per class and Id while the
// process runs.
package com.activeandroid;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Cache {

    /**
     * The database is not encrypted here (see ActiveAndroid.encrypt), so there is no password.
     */
    public static final String PASSWORD = "";

    private static SQLiteOpenHelper helper;
    private static final Map<String, Model> entities = new HashMap<>();
    private static final Map<Class<?>, List<Field>> columnFields = new HashMap<>();

    private Cache() {
    }

    static synchronized void initialize(final Configuration configuration) {
        dispose();
        helper = new SQLiteOpenHelper(configuration.getContext(), configuration.getDatabaseName(), null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                // Deleting a row that others still reference throws SQLiteConstraintException.
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<? extends Model> type : configuration.getModelClasses()) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE " + getTableName(type)
                            + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
                    for (Field field : getColumnFields(type)) {
                        sql.append(", ").append(getColumnDefinition(field));
                    }
                    db.execSQL(sql.append(')').toString());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        helper.getWritableDatabase();
    }

    static synchronized void dispose() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        entities.clear();
    }

    public static synchronized SQLiteDatabase openDatabase() {
        return helper.getWritableDatabase();
    }

    public static String getTableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /**
     * The @Column fields of the class and of its superclasses up to Model.
     */
    static synchronized List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = columnFields.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            columnFields.put(type, fields);
        }
        return fields;
    }

    static String getColumnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    /**
     * Text for strings, REAL for doubles, otherwise INTEGER: int, boolean as 0/1, Date as epoch
     * milliseconds, and a Model as the Id of its row.
     */
    private static String getColumnDefinition(Field field) {
        Class<?> type = field.getType();
        String definition = getColumnName(field);
        if (type == String.class) {
            return definition + " TEXT";
        }
        if (type == double.class || type == Double.class) {
            return definition + " REAL";
        }
        if (Model.class.isAssignableFrom(type)) {
            return definition + " INTEGER REFERENCES " + getTableName(type) + "(Id) ON DELETE "
                    + field.getAnnotation(Column.class).onDelete().name().replace('_', ' ');
        }
        return definition + " INTEGER";
    }

    /**
     * The value bound for a field: a Model is its Id and a Date its epoch milliseconds.
     */
    static Object toSqlValue(Object value) {
        if (value instanceof Model) {
            return ((Model) value).getId();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    /**
     * Runs a SELECT whose rows are those of type's table; the arguments are bound by type (null,
     * numbers, strings).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> query(Class<? extends Model> type, String sql, final Object[] args) {
        Cursor cursor = openDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                    SQLiteQuery query) {
                for (int i = 0; i < args.length; i++) {
                    DatabaseUtils.bindObjectToProgram(query, i + 1, args[i]);
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
        List<T> models = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                models.add((T) Model.fromCursor(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    static synchronized Model getEntity(Class<?> type, long id) {
        return entities.get(type.getName() + "@" + id);
    }

    static synchronized void addEntity(Model model) {
        entities.put(model.getClass().getName() + "@" + model.getId(), model);
    }

    static synchronized void removeEntity(Model model) {
        entities.remove(model.getClass().getName() + "@" + model.getId());
    }
}
