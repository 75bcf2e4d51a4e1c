/*
 * Collects a WHERE clause with its arguments, an order, an offset and a limit. find turns them
 * into one SELECT on the class's table and maps each row back to an object through LitePal.read.
 */
package com.melreria.tet.litepal;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A query built by LitePal.where / LitePal.order. The first condition is the WHERE clause as the
 * caller wrote it, the rest are its parameters.
 */
public class FluentQuery {
    /**
     * Package-private so that LitePal.where can fill it.
     */
    String[] conditions;
    private String orderBy;
    private int offset = 0;
    private int limit = -1;

    public FluentQuery order(String column) {
        orderBy = column;
        return this;
    }

    public FluentQuery offset(int value) {
        offset = value;
        return this;
    }

    public FluentQuery limit(int value) {
        limit = value;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        StringBuilder sql = new StringBuilder("SELECT * FROM " + modelClass.getSimpleName());
        String[] args = null;
        if (conditions != null && conditions.length > 0) {
            // For where("country = ?", "Spain"), the SQL gets WHERE country = ? and args becomes
            // {"Spain"}.
            sql.append(" WHERE ").append(conditions[0]);
            args = Arrays.copyOfRange(conditions, 1, conditions.length);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        // Both clauses are always written. The default limit of -1 means no upper bound in SQLite,
        // so find returns every matching row.
        sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        List<T> list = new ArrayList<>();
        try (Cursor cursor = LitePal.db(modelClass).rawQuery(sql.toString(), args)) {
            while (cursor.moveToNext()) {
                list.add(LitePal.read(cursor, modelClass));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }
}
