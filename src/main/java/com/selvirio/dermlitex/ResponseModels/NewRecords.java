/*
 * Holds two lists of per-item results, one for patients and one for cases, each starting as an
 * empty ArrayList.
 */
package com.selvirio.dermlitex.ResponseModels;

import java.util.ArrayList;
import java.util.List;

public class NewRecords {

    List<PatientNewRecords> patients = new ArrayList<>();
    List<CaseNewRecord> cases = new ArrayList<>();

    /**
     * Returns the live list, so adding to it changes this record; the setter keeps the caller's
     * list itself rather than a copy.
     */
    public List<CaseNewRecord> getCases() {
        return cases;
    }

    public void setCases(List<CaseNewRecord> cases) {
        this.cases = cases;
    }

    public List<PatientNewRecords> getPatients() {
        return patients;
    }

    public void setPatients(List<PatientNewRecords> patients) {
        this.patients = patients;
    }
}
