// Stand-in for ActiveAndroid's @Column, part of the small replacement of the ActiveAndroid ORM
// written for this app over android.database.sqlite: a field stored in a column of the model's
// table. onDelete is the foreign key action of a field that references another Model.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    String name();

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    /**
     * Written into the SQL with '_' as a space, e.g. SET_NULL gives ON DELETE SET NULL.
     */
    enum ForeignKeyAction {
        SET_NULL, CASCADE, NO_ACTION
    }
}
