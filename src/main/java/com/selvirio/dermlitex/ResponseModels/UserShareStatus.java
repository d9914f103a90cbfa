/*
 * Holds one record of a user's sharing status toward another user: ids, block and auto-accept
 * flags, and created and updated times, each with a getter and setter.
 */
package com.selvirio.dermlitex.ResponseModels;

public class UserShareStatus {

    int is_auto_accept_user;
    int user_share_status_id;
    /**
     * updated_time and created_time are ints here, while the other records keep times as long.
     * Copying a long time into them needs a narrowing cast, which drops the high bits of any value
     * above 2,147,483,647.
     */
    int updated_time;
    /**
     * is_blocked and is_auto_accept_user are ints, stored as given.
     */
    int is_blocked;
    int user_id;
    int blocked_user_id;
    int created_time;

    public int getIs_auto_accept_user() {
        return is_auto_accept_user;
    }

    public void setIs_auto_accept_user(int is_auto_accept_user) {
        this.is_auto_accept_user = is_auto_accept_user;
    }

    public int getUser_share_status_id() {
        return user_share_status_id;
    }

    public void setUser_share_status_id(int user_share_status_id) {
        this.user_share_status_id = user_share_status_id;
    }

    public int getUpdated_time() {
        return updated_time;
    }

    public void setUpdated_time(int updated_time) {
        this.updated_time = updated_time;
    }

    public int getIs_blocked() {
        return is_blocked;
    }

    public void setIs_blocked(int is_blocked) {
        this.is_blocked = is_blocked;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getBlocked_user_id() {
        return blocked_user_id;
    }

    public void setBlocked_user_id(int blocked_user_id) {
        this.blocked_user_id = blocked_user_id;
    }

    public int getCreated_time() {
        return created_time;
    }

    public void setCreated_time(int created_time) {
        this.created_time = created_time;
    }
}
