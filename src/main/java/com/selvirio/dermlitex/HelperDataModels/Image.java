/*
 * Holds one image record: server ids and URL, local file paths for the full image and its
 * thumbnail, timestamps, origin coordinates and int status flags. Each accessor reads or writes
 * one field directly, with no checks.
 */
package com.selvirio.dermlitex.HelperDataModels;

public class Image {





    /**
     * area_image_id and image_id are separate ints that start at 0, and neither is set from the
     * other.
     */
    int area_image_id;

      int image_id;
      int  case_id;
      String  image_url;
    String  image_name;
      long  updated_time;
      long  created_time;
    /**
     * The origin coordinates are plain ints with no range check.
     */
    int origin_y;
    int  origin_x;
    /**
     * These flags are ints and accept any value. The is_archived field is reached through two
     * getter and setter pairs.
     */
    int  is_closeup;
    int is_archived;

    public int getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(int is_deleted) {
        this.is_deleted = is_deleted;
    }

    int is_deleted;


    /**
     * These accessors are spelled "Caser" while the field they read and write is case_id_local, so
     * callers must use the Caser names.
     */
    public String getCaser_id_local() {
        return case_id_local;
    }

    public void setCaser_id_local(String caser_id_local) {
        this.case_id_local = caser_id_local;
    }

    String  case_id_local;

    public int getIs_archived() {
        return is_archived;
    }

    public void setIs_archived(int is_archived) {
        this.is_archived = is_archived;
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
     * Both local paths are null until set and are independent of image_url. A null value means
     * that no path has been set.
     */
    String imageLocalPath=null;
    String imageLocalPathThumbnail=  null;

    /**
     * An alias for getIs_archived() and setIs_archived(). Both pairs read and write is_archived,
     * so a change made through either pair shows in both.
     */
    public int getIs_archived_image() {
        return is_archived;
    }

    public void setIs_archived_image(int is_archived_image) {
        this.is_archived = is_archived_image;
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
