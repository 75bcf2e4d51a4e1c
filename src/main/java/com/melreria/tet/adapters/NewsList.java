/*
 * Binds NewsDB records to news rows and marks each item as seen when it is first shown. Marking it
 * seen decrements the shared NewsAPI.NewsUpdates counter and saves the record. The row shows the
 * country flag, title, publish date, an article image loaded with Glide, the text with an optional
 * link hint, the category and a link-type icon. Every view whose content depends on the item is
 * reset on each bind, so recycled rows keep nothing from an earlier item.
 */
package com.melreria.tet.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melreria.tet.R;
import com.melreria.tet.models.NewsDB;
import com.melreria.tet.utilities.General;
import com.melreria.tet.workers.NewsAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewsList extends ArrayAdapter<NewsDB> {
    /**
     * Layout actually inflated for rows; the id passed to super is not used for this because
     * getView inflates its own rows.
     */
    private final int mResource;
    /**
     * Kept to read the link hint string when building the news text.
     */
    private final Context callingActivity;

    public NewsList(Context context, int resource, List<NewsDB> items) {
        super(context, R.layout.news_list_item, items);
        callingActivity = context;
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Rows are inflated only when the list has none to recycle.
            row = View.inflate(getContext(), mResource, null);
        }
        NewsDB newsdb = getItem(position);

        //Add NewsDB object to the View
        row.setTag(newsdb);
        //Update the News counter
        if(!newsdb.getSeen()){
            // Only an unseen item lowers the counter, and never below zero; because seen is saved
            // right after, scrolling back to the same item does not count it twice.
            if(NewsAPI.NewsUpdates > 0)
                NewsAPI.NewsUpdates -= 1;
        }
        newsdb.setSeen(true);
        newsdb.save();

        //Set Up the View

        //Set the Country icon flag
        ImageView imgCountryIcon = row.findViewById(R.id.country_icon);
        imgCountryIcon.setImageDrawable(General.CountryFlag(imgCountryIcon.getContext(), newsdb.getCountry()));

        //Set the Title
        TextView txtNewsTitle = row.findViewById(R.id.news_title);
        txtNewsTitle.setText(newsdb.getTitle());

        //News Publish Date
        TextView txtPublishDate = row.findViewById(R.id.news_publish_date);
        //Get date object:
        Date dtDate = newsdb.getPublishDate();
        if (dtDate != null) {
            // Formatted as year-month-day; a missing date clears the text so a recycled row does
            // not keep the previous item's date.
            SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
            txtPublishDate.setText(dateformatJava.format(dtDate));
        } else {
            txtPublishDate.setText("");
        }
        
        // The logo is set first so a row without a photo, or a recycled row, does not show another
        // item's image; Glide replaces it when a photo name exists.
        ImageView imgArticle = row.findViewById(R.id.news_image);
        //Set Default Image
        imgArticle.setImageDrawable(AppCompatResources.getDrawable(imgArticle.getContext(), R.drawable.ic_tet_logo_black_white));

        //now set the Image
        if (newsdb.getPhoto() != null) {
            if (!newsdb.getPhoto().equals("") ) {
                // The stored value is only a file name, appended to a fixed image base path.
                String imageUrl = "https://images.example/news/" + newsdb.getPhoto();
                // DiskCacheStrategy.ALL caches both the original and the resized image, and the
                // logo stays as placeholder while loading.
                RequestBuilder<Drawable> requestBuilder = Glide.with(imgArticle.getContext())
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .placeholder(AppCompatResources.getDrawable(imgArticle.getContext(), R.drawable.ic_tet_logo_black_white));
                requestBuilder.into(imgArticle);

            }
        }

        TextView txtNewsText = row.findViewById(R.id.news_text);
        // Empty text hides the view completely (GONE frees its space).
        if(newsdb.getNewsText().equals("")){
            txtNewsText.setVisibility(View.GONE);
        }else{
            // Recycled rows may have been hidden before
            txtNewsText.setVisibility(View.VISIBLE);
            if(newsdb.getURL() != null) {
                // An empty URL or the literal text "null" counts as no link; otherwise the
                // tap-to-open hint follows the text after a blank line.
                if (newsdb.getURL().equals("") || newsdb.getURL().equals("null")) {
                    txtNewsText.setText(newsdb.getNewsText());
                } else {
                    txtNewsText.setText(newsdb.getNewsText()  + "\n\n" + callingActivity.getString(R.string.news_tap_to_open_link));
                }
            }else {
                txtNewsText.setText(newsdb.getNewsText());
            }

        }


        TextView txtNewsCategory = row.findViewById(R.id.news_category);
        txtNewsCategory.setText(newsdb.getCategory());

        ImageView imgTypeIcon = row.findViewById(R.id.url_type_icon);
        Log.v("URL_TYPE", newsdb.getURLType());
        // Recycled rows may have been hidden before
        imgTypeIcon.setVisibility(View.VISIBLE);
        // Known link types pick an icon; any other value makes it INVISIBLE, which keeps the row
        // layout the same size.
        switch (newsdb.getURLType()) {
            case "Facebook":
                imgTypeIcon.setImageDrawable(AppCompatResources.getDrawable(imgTypeIcon.getContext(), R.drawable.ic_facebook));
                break;
            case "Image":
                imgTypeIcon.setImageDrawable(AppCompatResources.getDrawable(imgTypeIcon.getContext(), R.drawable.ic_image_type));
                break;
            case "Youtube":
                imgTypeIcon.setImageDrawable(AppCompatResources.getDrawable(imgTypeIcon.getContext(), R.drawable.ic_youtube));
                break;
            case "Website":
                imgTypeIcon.setImageDrawable(AppCompatResources.getDrawable(imgTypeIcon.getContext(), R.drawable.ic_website));
                break;
            default:
                imgTypeIcon.setVisibility(View.INVISIBLE);


        }

        return row;
    }

}
