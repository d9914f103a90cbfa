package com.selvirio.dermlitex.ResponseModels;

import java.util.ArrayList;
import java.util.List;

/**
 * Server ids of deleted patients and cases. Both lists start empty.
 */
public class DeletedItems {

    List<Integer> patients = new ArrayList<>();
    List<Integer> cases = new ArrayList<>();

    public List<Integer> getPatients() {
        return patients;
    }

    public List<Integer> getCases() {
        return cases;
    }
}
