/*
 * Wraps an android.app.Dialog whose layout, chosen by the subclass, holds a colour area, an icon
 * and a title. The constructor finds those three views once, and the setters change them and
 * return self() so calls can be chained. Subclasses look up their own views through the protected
 * dialog after calling super.
 */
package com.melreria.tet.LovelyDialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melreria.tet.R;

/**
 * Shared part of the dialogs: a coloured top with icon and title, on an android.app.Dialog.
 * The setters return the concrete dialog type so calls can be chained.
 */
public abstract class AbstractLovelyDialog<T extends AbstractLovelyDialog<T>> {

    protected final Dialog dialog;
    private final View colorArea;
    private final ImageView icon;
    private final TextView title;

    protected AbstractLovelyDialog(Context context, int themeResId, int layoutRes) {
        dialog = new Dialog(context, themeResId);
        // Android requires window features to be requested before setContentView, so this call has
        // to come first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        colorArea = dialog.findViewById(R.id.ld_color_area);
        icon = dialog.findViewById(R.id.ld_icon);
        title = dialog.findViewById(R.id.ld_title);
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        // The cast holds because each subclass names itself as T.
        return (T) this;
    }

    public T setTopColor(int color) {
        colorArea.setBackgroundColor(color);
        return self();
    }

    public T setTopTitleColor(int color) {
        title.setTextColor(color);
        return self();
    }

    public T setIcon(int drawable) {
        icon.setImageResource(drawable);
        return self();
    }

    public T setTitle(String text) {
        title.setText(text);
        return self();
    }

    public T setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return self();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
