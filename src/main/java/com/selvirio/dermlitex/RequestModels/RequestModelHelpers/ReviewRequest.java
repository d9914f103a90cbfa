/*
 * Holds a review or sharing request. It carries credentials, a user id, a password, two int
 * switches for stopping sharing, and two lists of requested case ids and user ids. The lists start
 * empty, so a caller can add ids through the getters without setting anything first. Nothing here
 * checks that the switches and lists agree with each other.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

import java.util.ArrayList;
import java.util.List;

public class ReviewRequest {
    String api_key;
    String auth_token;
    int user_id;
    /**
     * The password is kept as a plain String and returned unchanged by its getter.
     */
    String password;
    /**
     * These switches are ints with a default of 0, and nothing limits which values they hold.
     */
    int is_stopping_sharing;
    int is_stop_sharing_with_all_users;
    /**
     * Both lists begin as empty ArrayLists. The getters return this same list object, so additions
     * made through them change the request directly. The setters replace the list outright and
     * accept null, and a later getter then returns null.
     */
    List<Integer> requested_case_ids = new ArrayList<>();
    List<Integer> requested_user_ids = new ArrayList<>();

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getIs_stopping_sharing() {
        return is_stopping_sharing;
    }

    public void setIs_stopping_sharing(int is_stopping_sharing) {
        this.is_stopping_sharing = is_stopping_sharing;
    }

    public int getIs_stop_sharing_with_all_users() {
        return is_stop_sharing_with_all_users;
    }

    public void setIs_stop_sharing_with_all_users(int is_stop_sharing_with_all_users) {
        this.is_stop_sharing_with_all_users = is_stop_sharing_with_all_users;
    }

    public List<Integer> getRequested_case_ids() {
        return requested_case_ids;
    }

    public void setRequested_case_ids(List<Integer> requested_case_ids) {
        this.requested_case_ids = requested_case_ids;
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

    public List<Integer> getRequested_user_ids() {
        return requested_user_ids;
    }

    public void setRequested_user_ids(List<Integer> requested_user_ids) {
        this.requested_user_ids = requested_user_ids;
    }

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }
}
