/*
 * Holds one track as a stored row: its country, the linesman to contact, where its GPX file lies
 * on the server and when that changed, and where the file lies on the device once fetched. As a
 * LitePalSupport subclass, each instance is written by save() and read back through LitePal
 * queries. The tests store rows with only country, linesman and email set, and Report_Step2 reads
 * these to show the contact for a country.
 */
package com.melreria.tet.models;

import com.melreria.tet.litepal.LitePalSupport;

import java.util.Date;

/**
 * A track synced by TracksAPI; LocalPath and Subscribed are set once its GPX is downloaded.
 */
public class TracksDB extends LitePalSupport {
    private String serverID;
    private String country;
    private String linesmanName;
    private String linesmanEmail;
    private String gpxUrl;
    /**
     * Kept apart from localGPXUpdateDate so that the server's GPX date and the date of the copy on
     * the device can differ.
     */
    private Date gpxUpdateDate;
    private Date localGPXUpdateDate;
    /**
     * A plain number, unlike the two Date fields beside it, so it is compared and stored as a
     * long.
     */
    private long lastModifiedDate;
    private String localPath;
    private boolean subscribed;
    private boolean pendingGPXUpdate;

    public void setServerID(String serverID) { this.serverID = serverID; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public String getLinesmanName() { return linesmanName; }
    public void setLinesmanName(String linesmanName) { this.linesmanName = linesmanName; }

    public String getLinesmanEmail() { return linesmanEmail; }
    public void setLinesmanEmail(String linesmanEmail) { this.linesmanEmail = linesmanEmail; }

    public String getGPXUrl() { return gpxUrl; }
    public void setGPXUrl(String gpxUrl) { this.gpxUrl = gpxUrl; }

    public Date getGPXUpdateDate() { return gpxUpdateDate; }
    public void setGPXUpdateDate(Date gpxUpdateDate) { this.gpxUpdateDate = gpxUpdateDate; }

    public Date getLocalGPXUpdateDate() { return localGPXUpdateDate; }
    public void setLocalGPXUpdateDate(Date localGPXUpdateDate) { this.localGPXUpdateDate = localGPXUpdateDate; }

    public long getLastModifiedDate() { return lastModifiedDate; }
    public void setLastModifiedDate(long lastModifiedDate) { this.lastModifiedDate = lastModifiedDate; }

    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }

    public boolean getSubscribed() { return subscribed; }
    public void setSubscribed(boolean subscribed) { this.subscribed = subscribed; }

    public void setPendingGPXUpdate(boolean pendingGPXUpdate) { this.pendingGPXUpdate = pendingGPXUpdate; }
}
