/*
 * Holds six lists of records from a reply: patients, cases, settings, users, user share statuses
 * and images. Only patients, settings and user_share_statuses have setters. Cases, user and images
 * can change only through the lists their getters return.
 */
package com.selvirio.dermlitex.ResponseModels;

import java.util.ArrayList;
import java.util.List;

/**
 * All lists start empty, so the getters are non-null unless a setter is given null.
 */
public class OtherDevicesRecords {

    List<Patient> patients = new ArrayList<>();
    List<Case> cases = new ArrayList<>();
    List<Settings> settings = new ArrayList<>();
    List<User> user = new ArrayList<>();
    List<UserShareStatus> user_share_statuses = new ArrayList<>();
    List<Image> images = new ArrayList<>();

    public List<Patient> getPatients() {
        return patients;
    }

    /**
     * Setters store the given list itself, so the caller and this object then share one list.
     */
    public void setPatients(List<Patient> patients) {
        this.patients = patients;
    }

    public List<Case> getCases() {
        return cases;
    }

    public List<Settings> getSettings() {
        return settings;
    }

    public void setSettings(List<Settings> settings) {
        this.settings = settings;
    }

    public List<User> getUser() {
        return user;
    }

    public List<UserShareStatus> getUser_share_statuses() {
        return user_share_statuses;
    }

    public void setUser_share_statuses(List<UserShareStatus> user_share_statuses) {
        this.user_share_statuses = user_share_statuses;
    }

    /**
     * images has no setter, so it stays the list created at construction unless the field is
     * replaced from outside.
     */
    public List<Image> getImages() {
        return images;
    }
}
