package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

/**
 * Body of the logout_user form field: the user who logs out.
 */
public class LogoutUser {

    int user_id;

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}
