/*
 * Request wrapper holding one GetBlockUsers in get_users, created up front so the getter returns
 * an object to fill.
 */
package com.selvirio.dermlitex.RequestModels;

import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.GetBlockUsers;

public class FetchBlockedUsersRequest {

    GetBlockUsers get_users = new GetBlockUsers();



    public GetBlockUsers getGet_users() {
        return get_users;
    }

    public void setGet_users(GetBlockUsers get_users) {
        this.get_users = get_users;
    }
}
