/*
 * Holds the body of a sync request. It carries the session values (key, token, user id, device
 * id), a sync time, an int named for whether the logged-in user exists in the local database, and
 * a RequestData payload.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.RequestData;

public class SyncDataRequestModel {

    String api_key;
    String auth_token;
    /**
     * This is an int, not a boolean, and it stays 0 until its setter runs.
     */
    int is_logged_in_user_exist_in_local_db;
    /**
     * sync_time is a long that defaults to 0 when unset.
     */
    long sync_time;
    String device_udid;
    int user_id;
    /**
     * data is null until setData runs. getData returns that same object, so changes made to it
     * after setting show up here.
     */
    RequestData data;

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public int getIs_logged_in_user_exist_in_local_db() {
        return is_logged_in_user_exist_in_local_db;
    }

    public void setIs_logged_in_user_exist_in_local_db(int is_logged_in_user_exist_in_local_db) {
        this.is_logged_in_user_exist_in_local_db = is_logged_in_user_exist_in_local_db;
    }

    public long getSync_time() {
        return sync_time;
    }

    public void setSync_time(long sync_time) {
        this.sync_time = sync_time;
    }

    public String getDevice_udid() {
        return device_udid;
    }

    public void setDevice_udid(String device_udid) {
        this.device_udid = device_udid;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public RequestData getData() {
        return data;
    }

    public void setData(RequestData data) {
        this.data = data;
    }
}
