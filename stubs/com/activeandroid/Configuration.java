// Stand-in for ActiveAndroid's Configuration, part of the small replacement of the ActiveAndroid
// ORM written for this app over android.database.sqlite: the database file and the model classes
// that get a table.
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Configuration {

    private final Context context;
    private final List<Class<? extends Model>> modelClasses;

    private Configuration(Context context, List<Class<? extends Model>> modelClasses) {
        this.context = context;
        this.modelClasses = modelClasses;
    }

    Context getContext() {
        return context;
    }

    List<Class<? extends Model>> getModelClasses() {
        return modelClasses;
    }

    /**
     * ActiveAndroid's default name, the app's manifest names no other.
     */
    public String getDatabaseName() {
        return "Application.db";
    }

    public static class Builder {

        private final Context context;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... classes) {
            modelClasses.addAll(Arrays.asList(classes));
            return this;
        }

        public Configuration create() {
            return new Configuration(context, modelClasses);
        }
    }
}
