package com.melreria.tet.LovelyDialog;

import android.content.Context;

import com.melreria.tet.R;

/**
 * Dialog with an indeterminate progress bar under the coloured top.
 */
public class LovelyProgressDialog extends AbstractLovelyDialog<LovelyProgressDialog> {

    public LovelyProgressDialog(Context context) {
        super(context, 0, R.layout.dialog_progress);
    }
}
