/*
 * Holds the fields for a request about stopping a review: user id, api key, case id, auth token
 * and an archive switch. It is plain get and set access with no checks.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

public class StopReviewRespondRequest {
    int user_id;
    String api_key;
    /**
     * The case id is an int here, while the request-helper Case stores case_id as a String.
     */
    int case_id;
    String auth_token;
    /**
     * The archive switch is an int that defaults to 0, and any value is stored as given.
     */
    int is_archive_case;

    public int getCase_id() {
        return case_id;
    }

    public void setCase_id(int case_id) {
        this.case_id = case_id;
    }

    public int getIs_archive_case() {
        return is_archive_case;
    }

    public void setIs_archive_case(int is_archive_case) {
        this.is_archive_case = is_archive_case;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }
}
