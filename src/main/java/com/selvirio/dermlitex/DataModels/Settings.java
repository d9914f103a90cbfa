/*
 * Holds one set of user settings: a String version, four boolean switches, a default reminder
 * duration and int ids and times, each read and overwritten through its own accessor pair with no
 * checks. A new object has every boolean false, every int 0 and app_version null, so callers that
 * read it before filling it get those defaults.
 */
package com.selvirio.dermlitex.DataModels;

public class Settings {

    String app_version;
    int created_time_settings;
    /**
     * Stored as a bare int with no unit in the code and no range check, so zero and negative
     * values are accepted.
     */
    int default_reminder_duration;
    boolean is_accept_share_request_automatically;
    boolean is_automatic_reminder;
    boolean is_lock_on_exit;
    boolean is_sharing_with_you_allowed;
    /**
     * Its own id, separate from user_id_settings; setting either leaves the other unchanged.
     */
    int settings_id;
    int updated_time_settings;
    int user_id_settings;

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public int getCreated_time_settings() {
        return created_time_settings;
    }

    public void setCreated_time_settings(int created_time_settings) {
        this.created_time_settings = created_time_settings;
    }

    public int getDefault_reminder_duration() {
        return default_reminder_duration;
    }

    public void setDefault_reminder_duration(int default_reminder_duration) {
        this.default_reminder_duration = default_reminder_duration;
    }

    /**
     * The four boolean getters take the field's own name rather than a get prefix, which differs
     * from how their setIs_ setters are named.
     */
    public boolean is_accept_share_request_automatically() {
        return is_accept_share_request_automatically;
    }

    public void setIs_accept_share_request_automatically(boolean is_accept_share_request_automatically) {
        this.is_accept_share_request_automatically = is_accept_share_request_automatically;
    }

    public boolean is_automatic_reminder() {
        return is_automatic_reminder;
    }

    public void setIs_automatic_reminder(boolean is_automatic_reminder) {
        this.is_automatic_reminder = is_automatic_reminder;
    }

    public boolean is_lock_on_exit() {
        return is_lock_on_exit;
    }

    public void setIs_lock_on_exit(boolean is_lock_on_exit) {
        this.is_lock_on_exit = is_lock_on_exit;
    }

    public boolean is_sharing_with_you_allowed() {
        return is_sharing_with_you_allowed;
    }

    public void setIs_sharing_with_you_allowed(boolean is_sharing_with_you_allowed) {
        this.is_sharing_with_you_allowed = is_sharing_with_you_allowed;
    }

    public int getSettings_id() {
        return settings_id;
    }

    public void setSettings_id(int settings_id) {
        this.settings_id = settings_id;
    }

    public int getUpdated_time_settings() {
        return updated_time_settings;
    }

    public void setUpdated_time_settings(int updated_time_settings) {
        this.updated_time_settings = updated_time_settings;
    }

    public int getUser_id_settings() {
        return user_id_settings;
    }

    public void setUser_id_settings(int user_id_settings) {
        this.user_id_settings = user_id_settings;
    }
}
