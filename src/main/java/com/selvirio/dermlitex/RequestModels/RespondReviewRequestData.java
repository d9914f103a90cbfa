/*
 * Response to review requests: the case IDs involved, the requesting user and three int flags. The
 * accessors are plain, and the setter replaces the list reference rather than copying it.
 */
package com.selvirio.dermlitex.RequestModels;

import java.util.ArrayList;
import java.util.List;

public class RespondReviewRequestData {

    /**
     * Case IDs are kept as strings. The list starts empty, not null, so callers can add to it
     * directly.
     */
    List<String> case_ids = new ArrayList<>();
    /**
     * Requesting user ID plus the block, auto-accept and accepted int flags, all 0 until set.
     */
    int requesting_user_id,
            is_block_this_user,
            is_auto_accept_user,
            is_accepted;

    public List<String> getCase_ids() {
        return case_ids;
    }

    public void setCase_ids(List<String> case_ids) {
        this.case_ids = case_ids;
    }

    public int getRequesting_user_id() {
        return requesting_user_id;
    }

    public void setRequesting_user_id(int requesting_user_id) {
        this.requesting_user_id = requesting_user_id;
    }

    public int getIs_block_this_user() {
        return is_block_this_user;
    }

    public void setIs_block_this_user(int is_block_this_user) {
        this.is_block_this_user = is_block_this_user;
    }

    public int getIs_auto_accept_user() {
        return is_auto_accept_user;
    }

    public void setIs_auto_accept_user(int is_auto_accept_user) {
        this.is_auto_accept_user = is_auto_accept_user;
    }

    public int getIs_accepted() {
        return is_accepted;
    }

    public void setIs_accepted(int is_accepted) {
        this.is_accepted = is_accepted;
    }
}
