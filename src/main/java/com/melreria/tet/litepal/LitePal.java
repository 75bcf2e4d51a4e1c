/*
 * Holds one SQLiteOpenHelper per application context and the set of model classes whose tables
 * were already made since the last initialize. FluentQuery and LitePalSupport reach the database
 * only through db(), which creates a class's table on first use; columns, values and read map
 * fields to columns and back by reflection. initialize must run before any query, as the
 * activities do in onCreate.
 */
package com.melreria.tet.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Small SQLite store in place of the LitePal library. Each model class gets its own table,
 * named after the class, with one column per non-static field plus the "id" primary key.
 * Booleans are stored as 1/0 and dates as their time in ms.
 */
public class LitePal {
    private static Context appContext;
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> tables = new HashSet<>();

    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext();
        // Repeated calls from the same application return here, so activities may call initialize
        // in every onCreate.
        if (app == appContext) return;
        // A new application (e.g. a new Robolectric test) gets its own database.
        if (helper != null) helper.close();
        appContext = app;
        // onCreate and onUpgrade do nothing because tables are created lazily in db().
        helper = new SQLiteOpenHelper(app, "tet.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Clearing the set makes db() issue CREATE TABLE IF NOT EXISTS again against the new
        // database.
        tables.clear();
    }

    public static FluentQuery where(String... conditions) {
        FluentQuery query = new FluentQuery();
        query.conditions = conditions;
        return query;
    }

    public static FluentQuery order(String column) {
        return new FluentQuery().order(column);
    }

    public static <T> T find(Class<T> modelClass, long id) {
        // Returns null when no row has that id.
        List<T> list = where("id = ?", String.valueOf(id)).limit(1).find(modelClass);
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new FluentQuery().find(modelClass);
    }

    /** The database, with the table of the class created when first needed. */
    static synchronized SQLiteDatabase db(Class<?> modelClass) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // add returns true only the first time a class is seen, so the CREATE statement runs once
        // per class per initialize. Because of IF NOT EXISTS, a table that already exists keeps
        // the columns it was made with.
        if (tables.add(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + modelClass.getSimpleName()
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(modelClass)) {
                // Only String maps to TEXT; booleans, longs and Dates go to INTEGER, which matches
                // how values stores them.
                sql.append(", ").append(field.getName())
                        .append(field.getType() == String.class ? " TEXT" : " INTEGER");
            }
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }

    static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            // getDeclaredFields lists only the class's own fields, so the inherited id is not a
            // column here; db() adds it by hand, and read sets it separately.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static ContentValues values(Object model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columns(model.getClass())) {
            Object value = field.get(model);
            String name = field.getName();
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Date) {
                values.put(name, ((Date) value).getTime());
            } else if (value instanceof Long) {
                values.put(name, (Long) value);
            } else {
                // Any other non-null value, such as a String, is stored as its toString text.
                values.put(name, value.toString());
            }
        }
        return values;
    }

    static <T> T read(Cursor cursor, Class<T> modelClass) throws ReflectiveOperationException {
        // The model needs a no-argument constructor and must extend LitePalSupport for the id cast
        // below.
        T model = modelClass.getDeclaredConstructor().newInstance();
        ((LitePalSupport) model).id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        for (Field field : columns(modelClass)) {
            int i = cursor.getColumnIndexOrThrow(field.getName());
            Class<?> type = field.getType();
            if (cursor.isNull(i)) {
                // A NULL column leaves a primitive field at its default, false or 0.
                if (!type.isPrimitive()) field.set(model, null);
            } else if (type == boolean.class) {
                field.setBoolean(model, cursor.getLong(i) != 0);
            } else if (type == long.class) {
                field.setLong(model, cursor.getLong(i));
            } else if (type == Date.class) {
                field.set(model, new Date(cursor.getLong(i)));
            } else {
                field.set(model, cursor.getString(i));
            }
        }
        return model;
    }
}
