/*
 * Holds a key, token, user id, password and a list of RespondReviewRequestData entries for one
 * request.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

import com.selvirio.dermlitex.RequestModels.RespondReviewRequestData;

import java.util.ArrayList;
import java.util.List;

public class RespondReviewRequest {

    String api_key;
    String auth_token;
    int user_id;
    String password;
    /**
     * request_data starts as an empty ArrayList, so getRequest_data returns null only if
     * setRequest_data was given null. The returned list is the stored list itself, so entries
     * added to it become part of this request.
     */
    List<RespondReviewRequestData> request_data = new ArrayList<>();

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<RespondReviewRequestData> getRequest_data() {
        return request_data;
    }

    public void setRequest_data(List<RespondReviewRequestData> request_data) {
        this.request_data = request_data;
    }
}
