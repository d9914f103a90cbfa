/*
 * Holds five read-only lists: share cases, cases, images, patients and users. None is given a
 * starting value, so each stays null unless filled from outside, and any getter can return null.
 */
package com.selvirio.dermlitex.ResponseModels;

import java.util.List;

/**
 * The data part of a sync_sharing_items reply.
 */
public class DataSyncSharingItems {

    List<ShareCase> share_cases;
    List<Case> cases;
    List<Image> images;
    List<Patient> patients;
    List<User> user;

    public List<ShareCase> getShare_cases() {
        return share_cases;
    }

    public List<Case> getCases() {
        return cases;
    }

    public List<Image> getImages() {
        return images;
    }

    public List<Patient> getPatients() {
        return patients;
    }

    public List<User> getUser() {
        return user;
    }
}
