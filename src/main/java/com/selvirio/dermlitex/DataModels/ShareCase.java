/*
 * Holds one case-share record: int times for request, accept, reject, cancel and stop reviewing,
 * the shared case and user ids, and two boolean flags. Each field is read and overwritten by its
 * own accessor pair with no checks, so nothing here keeps the times or flags consistent with each
 * other; for instance an accept and a reject time may both be set.
 */
package com.selvirio.dermlitex.DataModels;

public class ShareCase {

    /**
     * Each event time starts at 0 on a new object, so 0 is what its getter returns for an event
     * whose setter never ran.
     */
    int accept_time;
    int cancel_time;
    int case_id_share_case;
    int created_time_share_case;
    boolean is_auto_accept_user;
    /**
     * Independent of stop_reviewing_time; setting the flag does not record a time, and setting the
     * time does not raise the flag.
     */
    boolean is_sharing_stopped;
    int reject_time;
    int request_time;
    int share_case_id;
    int shared_with_user_id;
    int stop_reviewing_time;
    int updated_time_share_case;

    public int getAccept_time() {
        return accept_time;
    }

    public void setAccept_time(int accept_time) {
        this.accept_time = accept_time;
    }

    public int getCancel_time() {
        return cancel_time;
    }

    public void setCancel_time(int cancel_time) {
        this.cancel_time = cancel_time;
    }

    public int getCase_id_share_case() {
        return case_id_share_case;
    }

    public void setCase_id_share_case(int case_id_share_case) {
        this.case_id_share_case = case_id_share_case;
    }

    public int getCreated_time_share_case() {
        return created_time_share_case;
    }

    public void setCreated_time_share_case(int created_time_share_case) {
        this.created_time_share_case = created_time_share_case;
    }

    /**
     * Boolean getters are named is_auto_accept_user() and is_sharing_stopped() rather than with a
     * get prefix, unlike their setters' setIs_ form.
     */
    public boolean is_auto_accept_user() {
        return is_auto_accept_user;
    }

    public void setIs_auto_accept_user(boolean is_auto_accept_user) {
        this.is_auto_accept_user = is_auto_accept_user;
    }

    public boolean is_sharing_stopped() {
        return is_sharing_stopped;
    }

    public void setIs_sharing_stopped(boolean is_sharing_stopped) {
        this.is_sharing_stopped = is_sharing_stopped;
    }

    public int getReject_time() {
        return reject_time;
    }

    public void setReject_time(int reject_time) {
        this.reject_time = reject_time;
    }

    public int getRequest_time() {
        return request_time;
    }

    public void setRequest_time(int request_time) {
        this.request_time = request_time;
    }

    public int getShare_case_id() {
        return share_case_id;
    }

    public void setShare_case_id(int share_case_id) {
        this.share_case_id = share_case_id;
    }

    public int getShared_with_user_id() {
        return shared_with_user_id;
    }

    public void setShared_with_user_id(int shared_with_user_id) {
        this.shared_with_user_id = shared_with_user_id;
    }

    public int getStop_reviewing_time() {
        return stop_reviewing_time;
    }

    public void setStop_reviewing_time(int stop_reviewing_time) {
        this.stop_reviewing_time = stop_reviewing_time;
    }

    public int getUpdated_time_share_case() {
        return updated_time_share_case;
    }

    public void setUpdated_time_share_case(int updated_time_share_case) {
        this.updated_time_share_case = updated_time_share_case;
    }
}
