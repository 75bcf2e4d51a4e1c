/*
 * Shows the community screen, where four card-and-button pairs each lead somewhere: three open web
 * pages through an ACTION_VIEW intent and the last opens the Contribute activity. onCreate
 * inflates the layout, looks up all eight views into fields, then calls SetOnClickEvents. The
 * lookups must come first because SetOnClickEvents sets a listener on every field.
 */
package com.melreria.tet.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.melreria.tet.R;

public class Community extends AppCompatActivity {

    private MaterialCardView facebook_group_card;
    private MaterialButton facebook_group_button;

    private MaterialCardView forum_card;
    private MaterialButton forum_button;

    private MaterialCardView code_conduct_card;
    private MaterialButton code_conduct_button;

    private MaterialCardView contribute_card;
    private MaterialButton contribute_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The findViewById calls below search this layout, so it has to be set first or they
        // return null.
        setContentView(R.layout.community_main);

        /* Facebook group */
        facebook_group_card = findViewById(R.id.browser);
        facebook_group_button = findViewById(R.id.tracks_button);

        /* Forum */
        forum_card = findViewById(R.id.report);
        forum_button = findViewById(R.id.report_button);

        /* Code of conduct */
        code_conduct_card = findViewById(R.id.feed);
        code_conduct_button = findViewById(R.id.feed_button);

        /* Contribute */
        contribute_card = findViewById(R.id.community);
        contribute_button = findViewById(R.id.community_button);

        // Called only after every field is assigned; a view missing from the layout would leave
        // its field null and throw here.
        SetOnClickEvents();
    }

    /**
     * Each card and its button get the same action, so tapping anywhere on a row behaves the same
     * way.
     */
    private void SetOnClickEvents() {
        /* Facebook group */
        facebook_group_card.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.facebook.com/groups/riders-club/");
            // ACTION_VIEW with a web URI leaves the system to pick a browser or another app that
            // handles the link.
            startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
        });
        facebook_group_button.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.facebook.com/groups/riders-club/");
            startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
        });

        /* Forum */
        forum_card.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://riders-hub.example/forum/index.php");
            startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
        });
        forum_button.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://riders-hub.example/forum/index.php");
            startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
        });

        /* Code of conduct */
        code_conduct_card.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.riders-hub.example/code-conduct/");
            startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
        });
        code_conduct_button.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.riders-hub.example/code-conduct/");
            startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
        });

        /* Contribute */
        contribute_card.setOnClickListener(v -> startActivity(new Intent(this, Contribute.class)));
        contribute_button.setOnClickListener(v -> startActivity(new Intent(this, Contribute.class)));
    }

}
