/*
 * Holds the fields of a login request as plain values, each with a getter and a setter. No setter
 * checks or changes its argument, so a getter returns exactly what was stored, null included.
 */
package com.selvirio.dermlitex.RequestModels;

public class LoginRequestModel {

    /**
     * Unset String fields stay null and nothing here fills them, so each field the request needs
     * has to be set by the caller.
     */
    String api_key;
    String username;
    String password;
    String app_token;
    String device_udid;
    String device_type;

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApp_token() {
        return app_token;
    }

    public void setApp_token(String app_token) {
        this.app_token = app_token;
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
