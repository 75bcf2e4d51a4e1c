/*
 * A news row kept by LitePal in a table named NewsDB. Each field below is a column of the same
 * name, and save(), delete() and getId() come from LitePalSupport.
 */
package com.melreria.tet.models;

import com.melreria.tet.litepal.LitePalSupport;

import java.util.Date;

/**
 * A news entry fetched by NewsAPI and listed by Feed.
 */
public class NewsDB extends LitePalSupport {
    /**
     * Only a setter exists for this field; the value is stored as TEXT.
     */
    private String serverID;
    /**
     * Stored as INTEGER through the Long branch of LitePal.values and read back with setLong.
     */
    private long lastModifiedDate;
    /**
     * Kept as milliseconds in an INTEGER column; a null date is stored as NULL and read back as
     * null.
     */
    private Date publishDate;
    /**
     * Both booleans are stored as 1 or 0, and a NULL column reads back as false.
     */
    private boolean enabled;
    private boolean seen;
    private String title;
    private String country;
    private String url;
    private String category;
    private String urlType;
    private String photo;
    private String newsText;

    public void setServerID(String serverID) { this.serverID = serverID; }

    public long getLastModifiedDate() { return lastModifiedDate; }
    public void setLastModifiedDate(long lastModifiedDate) { this.lastModifiedDate = lastModifiedDate; }

    public Date getPublishDate() { return publishDate; }
    public void setPublishDate(Date publishDate) { this.publishDate = publishDate; }

    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean getSeen() { return seen; }
    public void setSeen(boolean seen) { this.seen = seen; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public String getURL() { return url; }
    public void setURL(String url) { this.url = url; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getURLType() { return urlType; }
    public void setURLType(String urlType) { this.urlType = urlType; }

    public String getPhoto() { return photo; }
    public void setPhoto(String photo) { this.photo = photo; }

    public String getNewsText() { return newsText; }
    public void setNewsText(String newsText) { this.newsText = newsText; }
}
