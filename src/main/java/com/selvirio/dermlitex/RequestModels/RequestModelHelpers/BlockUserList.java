/*
 * Carries a key, token, user id, username and a list of user ids to unblock. The fields are
 * write-only here, with no getters.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

import java.util.List;

public class BlockUserList {

    String api_key;
    String auth_token;
    int user_id;
    String username;
    /**
     * The list reference is stored as given, not copied, so later changes by the caller show up in
     * this object.
     */
    List<Integer> unblock_ids;

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUnblock_ids(List<Integer> unblock_ids) {
        this.unblock_ids = unblock_ids;
    }
}
