/*
 * Holds one classified ad for the list and detail screens, with plain getters and setters and no
 * checks. Most values are kept as strings, just as parseClassifiedFeed reads them from the JSON,
 * including the read count and the favourite flag; only id is an int. The parser leaves
 * myFavourite and done unset, and sets favourite only when a member is stored.
 */
package net.quanerio.app.classified;

public class ClassifiedItem {

    private int id;
    private String title;
    private String detail;
    private String timeStamp;
    private String image;
    private String read_count;
    private String city_name;
    /**
     * The text "true" or "false" from getFavouriteCheck, or null when no member_id was stored at
     * parse time.
     */
    private String favourite;
    private String classified_id;
    private String myFavourite;
    private String done;
    private String phone;

    public ClassifiedItem() {
    }

    /**
     * Parameters come in a different order from the fields: classified_id, myFavourite and done
     * follow detail, and phone comes last. Callers must match this order, not the field list.
     */
    public ClassifiedItem(int id, String title, String detail, String classified_id, String myFavourite, String done, String timeStamp, String image, String read_count, String city_name, String favourite,String phone) {

        this.id             = id;
        this.title          = title;
        this.detail         = detail;
        this.timeStamp      = timeStamp;
        this.image          = image;
        this.read_count     = read_count;
        this.city_name      = city_name;
        this.favourite      = favourite;
        this.classified_id  = classified_id;
        this.myFavourite    = myFavourite;
        this.done           = done;
        this.phone          = phone;
    }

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

    public String getReadCount() {
        return read_count;
    }

    public void setReadCount(String read_count) {
        this.read_count = read_count;
    }

    public String getCityName() {
        return city_name;
    }

    public void setCityName(String city_name) {
        this.city_name = city_name;
    }

    public void setFavourite(String favourite) {
        this.favourite = favourite;
    }

    public  String getFavourite(){
        return this.favourite;
    }

    /**
     * The parser stores the same "id" string here as in id.
     */
    public void setClassifiedId(String classified_id) {
        this.classified_id = classified_id;
    }

    public String getClassifiedId(){
        return this.classified_id;
    }

    public  void setMyFavourite(String myFavourite){
        this.myFavourite = myFavourite;
    }

    public  String getMyFavourite(){
        return this.myFavourite;
    }

    public  void setDone(String done){
        this.done = done;
    }

    public  String getDone(){
        return this.done;
    }

    public  void setPhone(String phone){
        this.phone = phone;
    }

    public  String getPhone(){
        return phone;
    }
}
