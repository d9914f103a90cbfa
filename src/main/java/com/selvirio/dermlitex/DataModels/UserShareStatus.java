/*
 * Holds one share-status record linking a user id to a blocked user id, with two boolean flags, an
 * int id and int times, each read and overwritten through a plain accessor pair with no checks.
 */
package com.selvirio.dermlitex.DataModels;

public class UserShareStatus {

    /**
     * Independent of is_blocked_userShare; setting the id does not set the flag, and setting the
     * flag does not clear the id.
     */
    int blocked_user_id;
    int created_time_user_share;
    boolean is_auto_accept_user_userShare;
    boolean is_blocked_userShare;
    int updated_time_userShare;
    int user_id_userShare;
    int user_share_status_id;

    public int getBlocked_user_id() {
        return blocked_user_id;
    }

    public void setBlocked_user_id(int blocked_user_id) {
        this.blocked_user_id = blocked_user_id;
    }

    public int getCreated_time_user_share() {
        return created_time_user_share;
    }

    public void setCreated_time_user_share(int created_time_user_share) {
        this.created_time_user_share = created_time_user_share;
    }

    /**
     * The two boolean getters use the field name instead of a get prefix, so they do not mirror
     * their setIs_ setters by name.
     */
    public boolean is_auto_accept_user_userShare() {
        return is_auto_accept_user_userShare;
    }

    public void setIs_auto_accept_user_userShare(boolean is_auto_accept_user_userShare) {
        this.is_auto_accept_user_userShare = is_auto_accept_user_userShare;
    }

    public boolean is_blocked_userShare() {
        return is_blocked_userShare;
    }

    public void setIs_blocked_userShare(boolean is_blocked_userShare) {
        this.is_blocked_userShare = is_blocked_userShare;
    }

    public int getUpdated_time_userShare() {
        return updated_time_userShare;
    }

    public void setUpdated_time_userShare(int updated_time_userShare) {
        this.updated_time_userShare = updated_time_userShare;
    }

    public int getUser_id_userShare() {
        return user_id_userShare;
    }

    public void setUser_id_userShare(int user_id_userShare) {
        this.user_id_userShare = user_id_userShare;
    }

    public int getUser_share_status_id() {
        return user_share_status_id;
    }

    public void setUser_share_status_id(int user_share_status_id) {
        this.user_share_status_id = user_share_status_id;
    }
}
