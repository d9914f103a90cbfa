/*
 * Groups four int ids, one each for case, image, patient and user, with a get/set pair apiece and
 * no validation. All four read 0 on a new object until their setters run, and setting one leaves
 * the others unchanged.
 */
package com.selvirio.dermlitex.DataModels;

public class DeletedRecords {


    int case_id_deleted_records;
    int image_id_deleted_records;
    int patient_id_deleted_records;
    int user_id;

    public int getCase_id_deleted_records() {
        return case_id_deleted_records;
    }

    public void setCase_id_deleted_records(int case_id_deleted_records) {
        this.case_id_deleted_records = case_id_deleted_records;
    }

    public int getImage_id_deleted_records() {
        return image_id_deleted_records;
    }

    public void setImage_id_deleted_records(int image_id_deleted_records) {
        this.image_id_deleted_records = image_id_deleted_records;
    }

    public int getPatient_id_deleted_records() {
        return patient_id_deleted_records;
    }

    public void setPatient_id_deleted_records(int patient_id_deleted_records) {
        this.patient_id_deleted_records = patient_id_deleted_records;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}
