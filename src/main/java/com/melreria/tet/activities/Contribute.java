/*
 * Shows the contribute screen, whose two buttons each open a fixed web page through an ACTION_VIEW
 * intent. onCreate inflates the layout and assigns both button fields before SetOnClickEvents sets
 * listeners on them.
 */
package com.melreria.tet.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.melreria.tet.R;

public class Contribute extends AppCompatActivity {

    private MaterialButton fueltank_button_text;
    private MaterialButton BuyMerch_button_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contribute_main);

        fueltank_button_text = findViewById(R.id.fueltank_button_text);
        BuyMerch_button_text = findViewById(R.id.BuyMerch_button_text);


        // Runs after the lookups because it dereferences both fields.
        SetOnClickEvents();
    }

    private void SetOnClickEvents() {
        fueltank_button_text.setOnClickListener(v -> {
            Uri url = Uri.parse("https://www.riders-hub.example/support-us/");
            startActivity( new Intent( Intent.ACTION_VIEW, url ) );
        });

        BuyMerch_button_text.setOnClickListener(v -> {
            Uri url = Uri.parse("https://github.com/example-user/project");
            startActivity( new Intent( Intent.ACTION_VIEW, url ) );
        });
    }

}
