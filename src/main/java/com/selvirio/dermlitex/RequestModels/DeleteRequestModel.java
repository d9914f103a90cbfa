/*
 * Delete request: a pre-created DataDelete payload plus credentials, user, sync time and device
 * fields, each settable through plain accessors.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.DataDelete;

public class DeleteRequestModel {

    /**
     * Starts as a new DataDelete, so getData returns an object to fill unless null is set.
     */
    DataDelete data = new DataDelete();
    String api_key;
    String auth_token;
    int user_id;
    /**
     * Kept as long; no unit is applied here.
     */
    long sync_time;
    /**
     * Stored as an int flag, not a boolean; the model itself does not limit its values.
     */
    int is_logged_in_user_exist_in_local_db;
    String device_udid,device_type;

    public DataDelete getData() {
        return data;
    }

    public void setData(DataDelete data) {
        this.data = data;
    }

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    /**
     * The accessors are named app_token but read and write the auth_token field.
     */
    public String getApp_token() {
        return auth_token;
    }

    public void setApp_token(String app_token) {
        this.auth_token = app_token;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public long getSync_time() {
        return sync_time;
    }

    public void setSync_time(long sync_time) {
        this.sync_time = sync_time;
    }

    public int getIs_logged_in_user_exist_in_local_db() {
        return is_logged_in_user_exist_in_local_db;
    }

    public void setIs_logged_in_user_exist_in_local_db(int is_logged_in_user_exist_in_local_db) {
        this.is_logged_in_user_exist_in_local_db = is_logged_in_user_exist_in_local_db;
    }

    public String getDevice_udid() {
        return device_udid;
    }

    public void setDevice_udid(String device_udid) {
        this.device_udid = device_udid;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }
}
