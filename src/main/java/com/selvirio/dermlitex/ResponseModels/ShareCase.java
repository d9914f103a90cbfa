/*
 * Holds one case-sharing record: the ids of the share, of the case and of the user it is shared
 * with, plus a separate long time for each step, namely request, accept, reject, cancel and stop
 * reviewing. Each time is set on its own. The class does not order the times or clear one when
 * another is set, so a record can hold both an accept time and a reject time.
 */
package com.selvirio.dermlitex.ResponseModels;

public class ShareCase {

    /**
     * The times are long and start at 0 until a setter gives them a value.
     */
    long accept_time;
    int case_id;
    long reject_time;
    long updated_time;
    long cancel_time;
    int share_case_id;
    long request_time;
    long created_time;
    long stop_reviewing_time;
    /**
     * is_auto_accept_user is an int, not a boolean.
     */
    int is_auto_accept_user;
    /**
     * shared_with_user_id is an int id kept apart from case_id; neither is checked against the
     * other.
     */
    int shared_with_user_id;

    public int getShared_with_user_id() {
        return shared_with_user_id;
    }

    public void setShared_with_user_id(int shared_with_user_id) {
        this.shared_with_user_id = shared_with_user_id;
    }

    public int getIs_auto_accept_user() {
        return is_auto_accept_user;
    }

    public void setIs_auto_accept_user(int is_auto_accept_user) {
        this.is_auto_accept_user = is_auto_accept_user;
    }

    public long getStop_reviewing_time() {
        return stop_reviewing_time;
    }

    public void setStop_reviewing_time(long stop_reviewing_time) {
        this.stop_reviewing_time = stop_reviewing_time;
    }

    public long getAccept_time() {
        return accept_time;
    }

    public void setAccept_time(long accept_time) {
        this.accept_time = accept_time;
    }

    public int getCase_id() {
        return case_id;
    }

    public void setCase_id(int case_id) {
        this.case_id = case_id;
    }

    public long getReject_time() {
        return reject_time;
    }

    public void setReject_time(long reject_time) {
        this.reject_time = reject_time;
    }

    public long getUpdated_time() {
        return updated_time;
    }

    public void setUpdated_time(long updated_time) {
        this.updated_time = updated_time;
    }

    public long getCancel_time() {
        return cancel_time;
    }

    public void setCancel_time(long cancel_time) {
        this.cancel_time = cancel_time;
    }

    public int getShare_case_id() {
        return share_case_id;
    }

    public void setShare_case_id(int share_case_id) {
        this.share_case_id = share_case_id;
    }

    public long getRequest_time() {
        return request_time;
    }

    public void setRequest_time(long request_time) {
        this.request_time = request_time;
    }

    public long getCreated_time() {
        return created_time;
    }

    public void setCreated_time(long created_time) {
        this.created_time = created_time;
    }
}
