/*
 * Flat payload that describes one uploaded image. UploadImageTask's listener fills every field
 * once the S3 transfer completes and hands the model to SyncImageTask. It combines the Image's
 * case, area, position, archived and close-up values with the API key, auth token, user ID, device
 * serial and current time from Constants and AppManager.
 */
package com.selvirio.dermlitex.RequestModels;

public class ImageUploadingModel {

    String api_key;
    int area_image_id;
    String auth_token;
    int case_id;
    /**
     * Set from AppManager.getCurrentTime together with updated_time, so both hold the completion
     * moment.
     */
    long created_time;
    String device_udid;
    String image_url;
    /**
     * is_archived and is_closeup are int values copied from the Image; the model does not check or
     * limit them.
     */
    int is_archived;
    int is_closeup;
    /**
     * Copied unchanged from the Image's origin_x and origin_y.
     */
    int origin_x;
    int origin_y;
    long updated_time;
    int user_id;

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public int getArea_image_id() {
        return area_image_id;
    }

    public void setArea_image_id(int area_image_id) {
        this.area_image_id = area_image_id;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public int getCase_id() {
        return case_id;
    }

    public void setCase_id(int case_id) {
        this.case_id = case_id;
    }

    public long getCreated_time() {
        return created_time;
    }

    public void setCreated_time(long created_time) {
        this.created_time = created_time;
    }

    public String getDevice_udid() {
        return device_udid;
    }

    public void setDevice_udid(String device_udid) {
        this.device_udid = device_udid;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public int getIs_archived() {
        return is_archived;
    }

    public void setIs_archived(int is_archived) {
        this.is_archived = is_archived;
    }

    public int getIs_closeup() {
        return is_closeup;
    }

    public void setIs_closeup(int is_closeup) {
        this.is_closeup = is_closeup;
    }

    public int getOrigin_x() {
        return origin_x;
    }

    public void setOrigin_x(int origin_x) {
        this.origin_x = origin_x;
    }

    public int getOrigin_y() {
        return origin_y;
    }

    public void setOrigin_y(int origin_y) {
        this.origin_y = origin_y;
    }

    public long getUpdated_time() {
        return updated_time;
    }

    public void setUpdated_time(long updated_time) {
        this.updated_time = updated_time;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}
