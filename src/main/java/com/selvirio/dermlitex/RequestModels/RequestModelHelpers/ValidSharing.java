/*
 * Holds a token, key, user id and username for one request. It has setters only, each storing its
 * value unchecked, with user_id at 0 until set.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

public class ValidSharing {

    String auth_token;
    String api_key;
    int user_id;
    String username;

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
