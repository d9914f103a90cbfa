/*
 * Holds one settings record as plain fields with a getter and setter for each: ids, a device
 * identifier, an app version, several int flags and a reminder duration. Nothing here validates or
 * links the fields, so each value reads back exactly as last set, or as 0, 0.0 or null if never
 * set.
 */
package com.selvirio.dermlitex.ResponseModels;

public class Settings {

    int settings_id;
    /**
     * Kept as a double, so versions compare as decimal numbers: 2.10 and 2.1 are the same value,
     * and 2.9 is greater than 2.10.
     */
    double app_version;
    String device_udid;
    /**
     * The is_ flags are ints rather than booleans, and any int may be stored in them.
     */
    int is_lock_on_exit;
    int is_accept_share_requests_automatically;
    /**
     * created_time and updated_time are long here, unlike the int times in UserShareStatus.
     */
    long created_time;
    int is_sharing_with_you_allowed;
    int user_id;
    long updated_time;
    int is_automatic_reminder;
    /**
     * An int whose unit this class does not fix.
     */
    int default_reminder_duration;

    public int getDefault_reminder_duration() {
        return default_reminder_duration;
    }

    public void setDefault_reminder_duration(int default_reminder_duration) {
        this.default_reminder_duration = default_reminder_duration;
    }

    public int getIs_sharing_with_you_allowed() {
        return is_sharing_with_you_allowed;
    }

    public void setIs_sharing_with_you_allowed(int is_sharing_with_you_allowed) {
        this.is_sharing_with_you_allowed = is_sharing_with_you_allowed;
    }

    public double getApp_version() {
        return app_version;
    }

    public void setApp_version(double app_version) {
        this.app_version = app_version;
    }

    public long getCreated_time() {
        return created_time;
    }

    public void setCreated_time(long created_time) {
        this.created_time = created_time;
    }

    public long getUpdated_time() {
        return updated_time;
    }

    public void setUpdated_time(long updated_time) {
        this.updated_time = updated_time;
    }

    public String getDevice_udid() {
        return device_udid;
    }

    public void setDevice_udid(String device_udid) {
        this.device_udid = device_udid;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getIs_accept_share_requests_automatically() {
        return is_accept_share_requests_automatically;
    }

    public void setIs_accept_share_requests_automatically(int is_accept_share_requests_automatically) {
        this.is_accept_share_requests_automatically = is_accept_share_requests_automatically;
    }

    public int getIs_automatic_reminder() {
        return is_automatic_reminder;
    }

    public void setIs_automatic_reminder(int is_automatic_reminder) {
        this.is_automatic_reminder = is_automatic_reminder;
    }

    public int getIs_lock_on_exit() {
        return is_lock_on_exit;
    }

    public void setIs_lock_on_exit(int is_lock_on_exit) {
        this.is_lock_on_exit = is_lock_on_exit;
    }

    public int getSettings_id() {
        return settings_id;
    }

    public void setSettings_id(int settings_id) {
        this.settings_id = settings_id;
    }
}
