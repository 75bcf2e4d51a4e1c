/*
 * Shows strings in the dialog_choice layout's ListView and reports a tap through
 * OnItemSelectedListener after closing the dialog.
 */
package com.melreria.tet.LovelyDialog;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melreria.tet.R;

/**
 * Dialog with a list of items; a tap on an item closes the dialog and reports the item.
 */
public class LovelyChoiceDialog extends AbstractLovelyDialog<LovelyChoiceDialog> {

    public interface OnItemSelectedListener {
        void onItemSelected(int position, String item);
    }

    private final ListView choices;

    public LovelyChoiceDialog(Context context, int themeResId) {
        super(context, themeResId, R.layout.dialog_choice);
        choices = dialog.findViewById(R.id.ld_choices);
    }

    public LovelyChoiceDialog setItems(String[] items, OnItemSelectedListener listener) {
        choices.setAdapter(new ArrayAdapter<>(choices.getContext(), R.layout.item_simple_text, items));
        choices.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            // The adapter is built on this same array, so a tap at position 2 reports items[2];
            // dismiss() runs first, so the dialog is already closed when the listener is called.
            listener.onItemSelected(position, items[position]);
        });
        return this;
    }
}
