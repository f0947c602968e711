/*
 * A plain bean with getters and setters and no logic or checks. The id is an int that starts at 0,
 * and the four text fields are null until set. Nothing here parses timeStamp or image, so they
 * hold whatever text a caller gives them.
 */
package net.quanerio.app.UsefulInformaitons;

/**
 * Holds one useful-information entry for the list and the detail screen.
 */
public class UsefulInformationItem {

    private int id;
    private String title;
    private String detail;
    private String timeStamp;
    private String image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
