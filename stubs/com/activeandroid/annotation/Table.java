// Stand-in for ActiveAndroid's @Table, part of the small replacement of the ActiveAndroid ORM written
// for this app over android.database.sqlite: the table a Model class is stored in.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    String name();
}
