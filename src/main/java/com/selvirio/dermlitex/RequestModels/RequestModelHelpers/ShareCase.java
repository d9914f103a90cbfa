/*
 * Holds a key, token, user id, device id and a sharing items sync time for one request, set
 * through setters only.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

public class ShareCase {

    String auth_token;
    int user_id;
    String api_key;
    String device_udid;
    /**
     * sharing_items_sync_time is a long and stays 0 when never set.
     */
    long sharing_items_sync_time;

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public void setDevice_udid(String device_udid) {
        this.device_udid = device_udid;
    }

    public void setSharing_items_sync_time(long sharing_items_sync_time) {
        this.sharing_items_sync_time = sharing_items_sync_time;
    }
}
