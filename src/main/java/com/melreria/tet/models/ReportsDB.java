/*
 * Holds one unsent report: the fields that get posted, plus the photo's local file and the address
 * it gets once uploaded. As a LitePalSupport subclass, each instance becomes a row when save() is
 * called and is read back through LitePal queries.
 */
package com.melreria.tet.models;

import com.melreria.tet.litepal.LitePalSupport;

/**
 * A report that could not be sent, kept by Report_Submit for a later retry.
 */
public class ReportsDB extends LitePalSupport {
    private String country;
    private String problemType;
    private String description;
    private String location;
    private String email;
    /**
     * Local file of the attached photo; the tests store "none" here when a report has no photo.
     */
    private String photoPath;
    private String photoURL;

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public String getProblemType() { return problemType; }
    public void setProblemType(String problemType) { this.problemType = problemType; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getPhotoPath() { return photoPath; }
    public void setPhotoPath(String photoPath) { this.photoPath = photoPath; }

    public String getPhotoURL() { return photoURL; }
    public void setPhotoURL(String photoURL) { this.photoURL = photoURL; }
}
