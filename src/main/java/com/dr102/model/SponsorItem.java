package com.dr102.model;

/**
 * A sponsor shown in the sponsor popup: id, image, link and title.
 */
public class SponsorItem {

    /**
     * id and link have setters only. The adapter reads just image and title.
     */
    private String id = "";
    private String image = "";
    private String link = "";
    private String title = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
