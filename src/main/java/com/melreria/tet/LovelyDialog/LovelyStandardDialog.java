/*
 * Adds a message and three buttons under the shared top. Each button setter goes through
 * setButton, which shows the button and wraps its listener so that any tap closes the dialog
 * first.
 */
package com.melreria.tet.LovelyDialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melreria.tet.R;

/**
 * Dialog with a message and up to three buttons; a button shows once it is set.
 */
public class LovelyStandardDialog extends AbstractLovelyDialog<LovelyStandardDialog> {

    private final TextView message;
    private final Button positive, negative, neutral;

    public LovelyStandardDialog(Context context, int themeResId) {
        super(context, themeResId, R.layout.dialog_standard);
        message = dialog.findViewById(R.id.ld_message);
        positive = dialog.findViewById(R.id.ld_btn_yes);
        negative = dialog.findViewById(R.id.ld_btn_no);
        neutral = dialog.findViewById(R.id.ld_btn_neutral);
    }

    public LovelyStandardDialog setMessage(String text) {
        message.setText(text);
        return this;
    }

    /**
     * Colours all three buttons, including any not yet set.
     */
    public LovelyStandardDialog setButtonsColor(int color) {
        positive.setTextColor(color);
        negative.setTextColor(color);
        neutral.setTextColor(color);
        return this;
    }

    public LovelyStandardDialog setPositiveButton(String text, View.OnClickListener listener) {
        return setButton(positive, text, listener);
    }

    public LovelyStandardDialog setNegativeButton(String text, View.OnClickListener listener) {
        return setButton(negative, text, listener);
    }

    public LovelyStandardDialog setNeutralButton(String text, View.OnClickListener listener) {
        return setButton(neutral, text, listener);
    }

    /**
     * Calling this again for the same button replaces its text and its click listener. The wrapper
     * dismisses the dialog before calling the listener, and a null listener makes the button a
     * plain close button.
     */
    private LovelyStandardDialog setButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onClick(v);
        });
        return this;
    }
}
