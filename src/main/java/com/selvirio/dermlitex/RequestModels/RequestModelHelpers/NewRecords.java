/*
 * Groups new cases and new Patient_ records into two lists. Both stay null until their setters
 * run.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

import java.util.List;

public class NewRecords {

    List<Case> cases;
    List<Patient_> patients;

    public void setCases(List<Case> cases) {
        this.cases = cases;
    }

    public void setPatients(List<Patient_> patients) {
        this.patients = patients;
    }
}
