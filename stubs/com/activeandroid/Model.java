// Stand-in for ActiveAndroid's Model, part of the small replacement of the ActiveAndroid ORM written
// for this app over android.database.sqlite: a row of its class's table, with its @Column fields
// (and those of its superclasses) and an "Id" that stays null until the first save.
package com.activeandroid;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.query.Select;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

public abstract class Model implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row, or updates it by Id once it has one. A Model field is stored as the Id its
     * object has at that moment.
     */
    public void save() {
        List<Field> fields = Cache.getColumnFields(getClass());
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Field field : fields) {
            String separator = columns.length() == 0 ? "" : ", ";
            columns.append(separator).append(Cache.getColumnName(field)).append(mId == null ? "" : " = ?");
            values.append(separator).append('?');
        }
        String table = Cache.getTableName(getClass());
        SQLiteStatement statement = Cache.openDatabase().compileStatement(mId == null
                ? "INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")"
                : "UPDATE " + table + " SET " + columns + " WHERE Id = ?");
        try {
            for (int i = 0; i < fields.size(); i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, Cache.toSqlValue(fields.get(i).get(this)));
            }
            if (mId == null) {
                mId = statement.executeInsert();
            } else {
                statement.bindLong(fields.size() + 1, mId);
                statement.executeUpdateDelete();
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            statement.close();
        }
        Cache.addEntity(this);
    }

    /**
     * Throws SQLiteConstraintException while other rows still reference this one.
     */
    public void delete() {
        Cache.openDatabase().delete(Cache.getTableName(getClass()), "Id = ?", new String[] { mId.toString() });
        Cache.removeEntity(this);
    }

    /**
     * Reads the row again, so it is null once the row is gone.
     */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id = ?", id).executeSingle();
    }

    /**
     * The instance the identity cache holds for the row's class and Id (a new one the first
     * time), refreshed from the cursor's current row.
     */
    static Model fromCursor(Class<? extends Model> type, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        Model model = Cache.getEntity(type, id);
        try {
            if (model == null) {
                model = type.getDeclaredConstructor().newInstance();
                model.mId = id;
                Cache.addEntity(model);
            }
            for (Field field : Cache.getColumnFields(type)) {
                int index = cursor.getColumnIndexOrThrow(Cache.getColumnName(field));
                Class<?> fieldType = field.getType();
                if (cursor.isNull(index)) {
                    if (!fieldType.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (fieldType == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (fieldType == int.class) {
                    field.set(model, cursor.getInt(index));
                } else if (fieldType == double.class || fieldType == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (fieldType == boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else if (fieldType == Date.class) {
                    field.set(model, new Date(cursor.getLong(index)));
                } else if (Model.class.isAssignableFrom(fieldType)) {
                    // A referenced row is taken from the identity cache, or read when not there yet.
                    long refId = cursor.getLong(index);
                    Model ref = Cache.getEntity(fieldType, refId);
                    field.set(model, ref != null ? ref : load(fieldType.asSubclass(Model.class), refId));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return model;
    }

    /**
     * Equal when of the same class with the same Id; an unsaved model equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (mId != null && obj != null && obj.getClass() == getClass()) {
            return mId.equals(((Model) obj).mId);
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : 31 * getClass().getName().hashCode() + mId.hashCode();
    }
}
