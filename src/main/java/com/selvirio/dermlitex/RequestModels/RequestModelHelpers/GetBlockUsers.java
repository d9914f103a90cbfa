/*
 * Holds a token, a key and a blockeduser_user_id for one request. It is write-only, and the id
 * defaults to 0 if its setter is never called.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

public class GetBlockUsers {

    String auth_token;
    String api_key;
    int blockeduser_user_id;

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public void setBlockeduser_user_id(int blockeduser_user_id) {
        this.blockeduser_user_id = blockeduser_user_id;
    }
}
