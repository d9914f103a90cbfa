/*
 * Holds one image record with accessors for every field, mixing values that describe the image,
 * such as ids, coordinates and times, with local file paths and a grid selection flag. No method
 * derives one field from another, except that two accessor pairs share the is_archived field.
 */
package com.selvirio.dermlitex.ResponseModels;

public class Image {

    int area_image_id;
    String image_url;
    int image_id;
    int case_id;
    long updated_time;
    /**
     * origin_x and origin_y are ints with no bounds enforced here.
     */
    int origin_x;
    int origin_y;
    int is_closeup;
    String image_name;
    long created_time;
    int is_archived;
    /**
     * case_id_local is a String kept beside the int case_id; neither setter updates the other.
     */
    String case_id_local;
    /**
     * Set explicitly to 0, the same value an int field gets by default.
     */
    int is_deleted = 0;

    /**
     * Both local paths start null, so callers must check for null before using them as file paths.
     */
    String imageLocalPath = null;

    /**
     * Not transient, so Java serialization carries this selection flag along with the record
     * fields.
     */
    boolean isCheckedInGridDisplay = false;

    String imageLocalPathThumbnail = null;

    public int getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(int is_deleted) {
        this.is_deleted = is_deleted;
    }

    public String getCase_id_local() {
        return case_id_local;
    }

    public void setCase_id_local(String case_id_local) {
        this.case_id_local = case_id_local;
    }

    public int getIs_archived() {
        return is_archived;
    }

    public void setIs_archived(int is_archived) {
        this.is_archived = is_archived;
    }

    public boolean isCheckedInGridDisplay() {
        return isCheckedInGridDisplay;
    }

    public void setIsCheckedInGridDisplay(boolean isCheckedInGridDisplay) {
        this.isCheckedInGridDisplay = isCheckedInGridDisplay;
    }

    public String getImageLocalPathThumbnail() {
        return imageLocalPathThumbnail;
    }

    public void setImageLocalPathThumbnail(String imageLocalPathThumbnail) {
        this.imageLocalPathThumbnail = imageLocalPathThumbnail;
    }

    public String getImageLocalPath() {
        return imageLocalPath;
    }

    public void setImageLocalPath(String imageLocalPath) {
        this.imageLocalPath = imageLocalPath;
    }

    /**
     * Reads and writes the same is_archived field as getIs_archived and setIs_archived, so a value
     * set through either pair is seen by both.
     */
    public int getIs_archived_image() {
        return is_archived;
    }

    public void setIs_archived_image(int is_archived_image) {
        is_archived = is_archived_image;
    }

    public String getImage_name() {
        return image_name;
    }

    public void setImage_name(String image_name) {
        this.image_name = image_name;
    }

    public int getIs_closeup() {
        return is_closeup;
    }

    public void setIs_closeup(int is_closeup) {
        this.is_closeup = is_closeup;
    }

    public int getOrigin_y() {
        return origin_y;
    }

    public void setOrigin_y(int origin_y) {
        this.origin_y = origin_y;
    }

    public int getImage_id() {
        return image_id;
    }

    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    public int getCase_id() {
        return case_id;
    }

    public void setCase_id(int case_id) {
        this.case_id = case_id;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public long getUpdated_time() {
        return updated_time;
    }

    public void setUpdated_time(long updated_time) {
        this.updated_time = updated_time;
    }

    public int getArea_image_id() {
        return area_image_id;
    }

    public void setArea_image_id(int area_image_id) {
        this.area_image_id = area_image_id;
    }

    public int getOrigin_x() {
        return origin_x;
    }

    public void setOrigin_x(int origin_x) {
        this.origin_x = origin_x;
    }

    public long getCreated_time() {
        return created_time;
    }

    public void setCreated_time(long created_time) {
        this.created_time = created_time;
    }

}
