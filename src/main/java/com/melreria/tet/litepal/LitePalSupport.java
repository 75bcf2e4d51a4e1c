package com.melreria.tet.litepal;

/**
 * Base class of the models: save() inserts a new row or updates the stored one, delete()
 * removes it.
 */
public class LitePalSupport {
    long id;

    public long getId() {
        return id;
    }

    public void save() {
        try {
            if (id > 0) {
                LitePal.db(getClass()).update(getClass().getSimpleName(), LitePal.values(this), "id = ?", new String[]{String.valueOf(id)});
            } else {
                id = LitePal.db(getClass()).insert(getClass().getSimpleName(), null, LitePal.values(this));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void delete() {
        LitePal.db(getClass()).delete(getClass().getSimpleName(), "id = ?", new String[]{String.valueOf(id)});
    }
}
