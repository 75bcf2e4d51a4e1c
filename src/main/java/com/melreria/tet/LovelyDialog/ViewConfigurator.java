/*
 * Callback contract for code that adjusts a view of type T.
 */
package com.melreria.tet.LovelyDialog;

import android.view.View;

public interface ViewConfigurator<T extends View> {
    void configureView(T view);
}
