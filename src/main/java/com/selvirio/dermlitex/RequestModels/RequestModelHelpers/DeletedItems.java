/*
 * Holds three integer id lists, for patients, cases and images. Each stays null until set, and
 * each setter keeps the caller's list rather than a copy.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

import java.util.List;

public class DeletedItems {

    List<Integer> patients;
    List<Integer> cases;
    List<Integer> images;

    public void setPatients(List<Integer> patients) {
        this.patients = patients;
    }

    public void setCases(List<Integer> cases) {
        this.cases = cases;
    }

    public void setImages(List<Integer> images) {
        this.images = images;
    }
}
