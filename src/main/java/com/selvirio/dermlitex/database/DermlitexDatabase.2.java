package com.selvirio.dermlitex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.MainActivity;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Patient_;
import com.selvirio.dermlitex.ResponseModels.Case;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.Patient;
import com.selvirio.dermlitex.managers.AppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite store for patients, cases, images and sync bookkeeping. Every row has a local _id
 * that updates and deletes target. Server ids live in patient_id and case_id. Items not yet synced
 * carry their local string id in the *_string columns until the server id arrives.
 */
public class DermlitexDatabase extends SQLiteOpenHelper {

    public static final String Patient = "Patient";
    public static final String Case = "Case_";
    public static final String Image = "Image";
    /**
     * Shared by every instance and used as the lock in the synchronized blocks. While it is null,
     * synchronized(db) throws a NullPointerException. In the try-wrapped methods that exception is
     * swallowed.
     */
    private static SQLiteDatabase db = null;

    public void addPatient(Patient patient) {
        try {
            ContentValues values = new ContentValues();                 // Inserting new record i.e. Patient
            values.put("created_time", patient.getCreated_time());
            // Name, birth date, gender and a non-empty history pass through MainActivity.decryptIt
            // before storage. addNewPatient and updatePatient store their fields unchanged.
            values.put("date_of_birth", MainActivity.decryptIt(patient.getDate_of_birth()));
            values.put("first_name", MainActivity.decryptIt(patient.getFirst_name()));
            values.put("gender", MainActivity.decryptIt(patient.getGender()));
            values.put("is_archived", patient.getIs_archived());
            values.put("is_me", patient.getIs_me());
            values.put("last_name", MainActivity.decryptIt(patient.getLast_name()));
            values.put("patient_id", patient.getPatient_id());
            // If the incoming skin_cancer_history string field is null or empty then insert empty string else insert decrypted string
            if (patient.getSkin_cancer_history() != null && !patient.getSkin_cancer_history().equals("")) {
                values.put("skin_cancer_history", MainActivity.decryptIt(patient.getSkin_cancer_history()));
            } else {
                values.put("skin_cancer_history", "");
            }
            values.put("skin_type_id", patient.getSkin_type_id());
            values.put("updated_time", patient.getUpdated_time());
            values.put("user_id", patient.getUser_id());
            // -1 means no row has this patient_id. Any other value is the row's _id, so a repeated
            // sync updates in place instead of adding a duplicate patient.
            int primary_key_id = CheckIsDataAlreadyInDBorNot("Patient", "patient_id", patient.getPatient_id());
            // Inserting Row
            if(primary_key_id == -1) {
                db.insert("Patient", null, values);
            } else {
                db.update("Patient", values,  "_id = ?" , new String[] { "" + primary_key_id } );
            }
        } catch (Exception E) {
            System.out.println("Exception addPatient: " + E.getMessage());
        }
    }

    public void addNewPatient(Patient_ patient) {
        try {
            ContentValues values = new ContentValues();                 // Inserting new record i.e. Patient
            values.put("created_time", patient.getCreated_time());
            values.put("date_of_birth", patient.getDate_of_birth());
            values.put("first_name", patient.getFirst_name());
            values.put("gender", patient.getGender());
            values.put("is_archived", patient.getIs_archived());
            values.put("is_me", patient.getIs_me());
            values.put("last_name", patient.getLast_name());
            values.put("patient_id", 0);        // insert 0 patient_id i.e. this patient will be updated later when the client will get the patient_id after synching with server
            values.put("skin_cancer_history", patient.getSkin_cancer_history());
            values.put("skin_type_id", patient.getSkin_type_id());
            values.put("updated_time", patient.getUpdated_time());
            values.put("user_id", patient.getUser_id());
            values.put("patient_id_string", patient.getPatient_id());       // insert the temporary local id in the patient_id_string field, so that the patient can later be queried by searching with this key
            // The lookup is by the local string id, so saving the same unsynced patient again
            // updates its row rather than adding a second one.
            int primary_key_id = getPrimaryKeyOfNewlyAddedItemInDB("Patient", "patient_id_string", patient.getPatient_id());
            // Inserting Row
            if(primary_key_id == -1) {
                db.insert("Patient", null, values);
            } else {
                db.update("Patient", values,  "_id = ?" , new String[] { "" + primary_key_id } );
            }
        } catch (Exception E) {
            System.out.println("Exception addNewPatient: " + E.getMessage());
        }
    }

    /**
     * Same upsert by patient_id as addPatient, but the fields are stored as given and
     * patient_id_string is not written.
     */
    public void updatePatient(Patient patient) {
        try {
            ContentValues values = new ContentValues();
            values.put("created_time", patient.getCreated_time());
            values.put("date_of_birth", patient.getDate_of_birth());
            values.put("first_name", patient.getFirst_name());
            values.put("gender", patient.getGender());
            values.put("is_archived", patient.getIs_archived());
            values.put("is_me", patient.getIs_me());
            values.put("last_name", patient.getLast_name());
            values.put("patient_id", patient.getPatient_id());
            values.put("skin_cancer_history", patient.getSkin_cancer_history());
            values.put("skin_type_id", patient.getSkin_type_id());
            values.put("updated_time", patient.getUpdated_time());
            values.put("user_id", patient.getUser_id());
            int primary_key_id = CheckIsDataAlreadyInDBorNot("Patient", "patient_id", patient.getPatient_id());
            // Updating Row
            if(primary_key_id == -1) {
                db.insert("Patient", null, values);
            } else {
                db.update("Patient", values,  "_id = ?" , new String[] { "" + primary_key_id } );
            }
        } catch (Exception E) {
            System.out.println("Exception updatePatient: " + E.getMessage());
        }
    }

    /**
     * One row per deletion, with the id in the column named by category and -1 in the other two.
     * For example, (42, "case_id") stores patient_id -1, case_id 42, image_id -1. getDeletedItems
     * filters on != -1. Any other category stores -1 everywhere, so its rows are never returned.
     */
    public void addDeleteEntry(int deleted_id, String category) {
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", AppManager.getInstance().getMyUserID());
            if(category.equals("patient_id")) {
                values.put("patient_id", deleted_id);
            } else {
                values.put("patient_id", -1);
            }
            if(category.equals("case_id")) {
                values.put("case_id", deleted_id);
            } else {
                values.put("case_id", -1);
            }
            if(category.equals("image_id")) {
                values.put("image_id", deleted_id);
            } else {
                values.put("image_id", -1);
            }

            db.insert("DeletedRecords", null, values);
        } catch (Exception E) {
            System.out.println("Exception addDeleteEntry: " + E.getMessage());
        }
    }

    /**
     * Removes every DeletedRecords row of this user, one _id at a time.
     */
    public void deleteFromDeletedRecords(int user_id) {
        List<Integer> list = getPrimaryKeysOfAllNewlyAddedImagesAgainstThisKeyInDB("DeletedRecords", "user_id", user_id);
        for(int i = 0; i < list.size(); i++) {
            int primary_key_id = list.get(i);
            db.delete("DeletedRecords", "_id = ?" , new String[] { "" + primary_key_id });
        }
    }

    /**
     * category is concatenated into the SQL as a column name, so it must be patient_id, case_id or
     * image_id. The result is an empty list when this user has no such deletions.
     */
    public List<Integer> getDeletedItems(String category) {
        List<Integer> list = new ArrayList<>();
        String selectQuery = "SELECT " + category + " FROM DeletedRecords WHERE (user_id = " + AppManager.getInstance().getMyUserID() + " AND " + category + " != -1)";

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Integer id = cursor.getInt(0);
                    list.add(id);
                } while (cursor.moveToNext());
            }
        }
        Log.d("Showing settings: ", "shown..");
        return list;

    }

    /**
     * Upsert by case_id. Each text field that is null or empty is stored as "", any other value
     * goes through decryptIt. doctor_opinion is stored as given.
     */
    public void addCase(Case e_case) {
        try {
            ContentValues values = new ContentValues();
            values.put("case_id", e_case.getCase_id());
            values.put("created_time", e_case.getCreated_time());
            values.put("doctor_opinion", e_case.getDoctor_opinion());
            if(e_case.getFirst_noticed() != null && !e_case.getFirst_noticed().equals("")) {
                values.put("first_noticed", MainActivity.decryptIt(e_case.getFirst_noticed()));
            } else {
                values.put("first_noticed", "");
            }
            values.put("is_archived", e_case.getIs_archived());
            values.put("is_recently_change", e_case.getIs_recently_changed());
            values.put("is_seen_doctor", e_case.getIs_seen_doctor());
            if(e_case.getLocation() != null && !e_case.getLocation().equals("")) {
                values.put("location", MainActivity.decryptIt(e_case.getLocation()));
            } else {
                values.put("location", "");
            }
            values.put("newest_photo_time", e_case.getNewest_photo_time());
            if(e_case.getNickname() != null && !e_case.getNickname().equals("")) {
                values.put("nickname", MainActivity.decryptIt(e_case.getNickname()));
            } else {
                values.put("nickname", "");
            }
            values.put("oldest_photo_time", e_case.getOldest_photo_time());
            values.put("patient_id", e_case.getPatient_id());
            if(e_case.getRecent_changes_description() != null && !e_case.getRecent_changes_description().equals("")) {
                values.put("recent_changes_description", MainActivity.decryptIt(e_case.getRecent_changes_description()));
            } else {
                values.put("recent_changes_description", "");
            }
            values.put("reminder_time", e_case.getReminder_time());
            if(e_case.getSymptoms() != null && !e_case.getSymptoms().equals("")) {
                values.put("symptoms", MainActivity.decryptIt(e_case.getSymptoms()));
            } else {
                values.put("symptoms", "");
            }
            values.put("updated_time", e_case.getUpdated_time());

            int primary_key_id = CheckIsDataAlreadyInDBorNot("Case_", "case_id", e_case.getCase_id());
            // Inserting Row
            if(primary_key_id == -1) {
                db.insert("Case_", null, values);
            } else {
                db.update("Case_", values,  "_id = ?" , new String[] { "" + primary_key_id } );
            }

        } catch (Exception E) {
            System.out.println("Exception in addcase: " + E.getMessage());
        }
    }

    /**
     * Columns are read by position: 1 is case_id, 2 is image_id, 3 is image_url, and index 0 is
     * not read. Reordering the DropboxDelete columns changes what lands in each field.
     */
    public List<Image> getItemsFromDropboxTableToDelete() {
        List<Image> shareCasesList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM DropboxDelete";

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Image image = new Image();
                    image.setCase_id(cursor.getInt(1));
                    image.setImage_id(cursor.getInt(2));
                    image.setImage_url(cursor.getString(3));
                    shareCasesList.add(image);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return shareCasesList;
        }
    }

    public void deleteItemFromDropboxTableAfterDeletionFromServer(int image_id) {
        String deleteQuery = "DELETE FROM DropboxDelete WHERE image_id = + " + image_id;

        synchronized (db) {
            db.execSQL(deleteQuery);
        }
    }

    /**
     * table must equal the Patient or Case constant, and Case is "Case_", not "Case". Any other
     * value does nothing. The Case branch reads the patient's server id from Patient, so the
     * case's patient must be synced through the Patient branch first. Until then that lookup
     * yields 0 and the case's patient_id is left as it is.
     */
    public void updateItemIDAfterSynchingNewlyAddedItemsWithServer(String table, String local_id, int server_id, long updated_time) {
        try {
            // If the table has been patients
            if (table.equals(Patient)) {
                ContentValues values2 = new ContentValues();
                values2.put("patient_id", server_id);

                int primary_key_id = getPrimaryKeyOfNewlyAddedItemInDB("Patient", "patient_id_string", local_id);
                if (primary_key_id != -1) {
                    db.update("Patient", values2, "_id = ?", new String[]{"" + primary_key_id});
                }
                // A pending case may carry this patient's local id in patient_id_string; give it the server-side patient_id
                ContentValues values3 = new ContentValues();
                values3.put("patient_id", server_id);

                // The lookup returns a single _id, so only one matching case row is updated per
                // call.
                primary_key_id = getPrimaryKeyOfNewlyAddedItemInDB("Case_", "patient_id_string", local_id);
                if (primary_key_id != -1) {
                    System.out.println("Local_patient_id for new case after synching new patient: " + local_id);
                    db.update("Case_", values3, "_id = ?", new String[]{"" + primary_key_id});
                }
            } else if (table.equals(Case)) {
                System.out.println("Local_case_id after syncing for new case: " + local_id);
                String selectQuery = "SELECT patient_id_string FROM Case_ WHERE (case_id_string LIKE ?)";
                String local_patient_id_string = null;
                Cursor cursor;
                synchronized (db) {
                    cursor = db.rawQuery(selectQuery, new String[]{"%" + local_id + "%"});
                    // If several rows match, the loop keeps the value from the last one.
                    if (cursor.moveToFirst()) {
                        do {
                            local_patient_id_string = cursor.getString(0);
                            System.out.println("Local_patient_id for new case: " + local_patient_id_string);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                int patient_id_integer = 0;
                // Look up the server-side patient id of the case's patient from its local patient id, after the patient synching
                if(local_patient_id_string != null) {
                    selectQuery = "SELECT patient_id FROM Patient WHERE (patient_id_string LIKE ?)";
                    synchronized (db) {
                        cursor = db.rawQuery(selectQuery, new String[]{"%" + local_patient_id_string + "%"});
                        if (cursor.moveToFirst()) {
                            do {
                                patient_id_integer = cursor.getInt(0);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                }

                ContentValues values = new ContentValues();
                values.put("case_id", server_id);
                // Update the patient_id_case with the real_patient_id, after synching the patient locally and getting the server side patient_id
                if(patient_id_integer != 0) {
                    values.put("patient_id", patient_id_integer);
                }
                values.put("updated_time", updated_time);

                int primary_key_id = getPrimaryKeyOfNewlyAddedItemInDB("Case_", "case_id_string", local_id);
                if (primary_key_id != -1) {
                    db.update("Case_", values, "_id = ?", new String[]{"" + primary_key_id});
                }

                // Update the image of the newly added case with the new server-side case-id
                ContentValues values2 = new ContentValues();
                values2.put("case_id", server_id);
                values2.put("updated_time", updated_time);

                // Only one image row with this case_id_string is updated per call.
                primary_key_id = getPrimaryKeyOfNewlyAddedItemInDB("Image", "case_id_string", local_id);
                if (primary_key_id != -1) {
                    db.update("Image", values2, "_id = ?", new String[]{"" + primary_key_id});
                }
            }
        } catch (Exception E) {
            System.out.println("Exception in updateItemIDAfterSynchingNewlyAddedItemsWithServer:" + E.getMessage());
        }
    }

    /**
     * Returns the patient_id_string from column 18 of the last matching case, or null when none
     * matches. Column 18 is a position, so it depends on the Case_ column order.
     */
    public String getPatientIDLocalForThisNewCase(String case_id_string) {
        String selectQuery = "SELECT * FROM Case_ WHERE case_id_string LIKE ?";
        String patient_id_string = null;
        System.out.println("Select query: " + selectQuery);
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + case_id_string + "%"});

            if (cursor.moveToFirst()) {
                do {
                    patient_id_string = cursor.getString(18);
                    System.out.println("Local_patient_id for new case: " + patient_id_string);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return patient_id_string;
        }
    }

    /**
     * table only selects where the case_id lookup runs. The update always goes to Case_, so the
     * _id found must belong to a Case_ row.
     */
    public void archiveCase(String table, int existingCaseID, long updatedTime) {
        try {
            ContentValues values = new ContentValues();
            values.put("is_archived", 1);
            values.put("updated_time", updatedTime);

            int primary_key_id = CheckIsDataAlreadyInDBorNot(table, "case_id", existingCaseID);
            // Updating Row
            if(primary_key_id != -1) {
                db.update("Case_", values,  "_id = ?" , new String[] { "" + primary_key_id } );
            }
        } catch (Exception E) {
            System.out.println("Exception in archiveCase: " + E.getMessage());
        }
    }

    /**
     * Mirror of archiveCase, setting is_archived back to 0 and stamping updated_time.
     */
    public void unArchiveCase(String table, int existingCaseID, long updatedTime) {
        try {
            ContentValues values = new ContentValues();
            values.put("is_archived", 0);
            values.put("updated_time", updatedTime);

            int primary_key_id = CheckIsDataAlreadyInDBorNot(table, "case_id", existingCaseID);
            // Updating Row
            if(primary_key_id != -1) {
                db.update("Case_", values,  "_id = ?" , new String[] { "" + primary_key_id } );
            }
        } catch (Exception E) {
            System.out.println("Exception in archiveCase: " + E.getMessage());
        }
    }

    /**
     * True when a Chat row with this chat_id exists, using the same -1 convention as the other
     * lookups.
     */
    public boolean checkIfThisChatMessageAlreadyExists(int chat_id) {
        boolean chat_exists;

        String table = "Chat";
        String field = "chat_id";
        int primary_key_id = CheckIsDataAlreadyInDBorNot(table, field, chat_id);

        // No such chat message id in the database
        if(primary_key_id == -1) {
            chat_exists = false;
        } else {
            chat_exists = true;
        }
        return chat_exists;
    }

    public void deleteEntity(int id, String category) {
        try {
            if(category.equals("Patient")) {
                int primary_key_id = CheckIsDataAlreadyInDBorNot("Case_", "case_id", id);
                if (primary_key_id != -1) {
                    db.delete("Case_", "_id = ?", new String[]{"" + primary_key_id});
                }
            } else {
                int primary_key_id = CheckIsDataAlreadyInDBorNot("Patient", "patient_id", id);
                if (primary_key_id != -1) {
                    db.delete("Patient", "_id = ?", new String[]{"" + primary_key_id});
                }
            }
        } catch (Exception E) {

        }
    }

    /**
     * The encrypted getters are stored as they are, so this path writes the values without calling
     * decryptIt. Both the server case_id and the local case_id_string and patient_id_string are
     * saved, so updateItemIDAfterSynchingNewlyAddedItemsWithServer can find the row later.
     */
    public void addNewCaseWithEncryptedDataMembers(CaseModel caseModel) {
        try {
            ContentValues values = new ContentValues();
            values.put("case_id", caseModel.getCase_id());
            values.put("created_time", caseModel.getCreated_time_case());
            values.put("doctor_opinion", caseModel.getDoctorOpinionEncrypted());
            values.put("first_noticed", caseModel.getFirstNoticedEncrypted());
            values.put("is_archived", caseModel.getIs_archived());
            values.put("is_recently_change", caseModel.getIs_recently_change());
            values.put("is_seen_doctor", caseModel.getIs_seen_doctor());
            values.put("location", caseModel.getLocationEncrypted());
            values.put("newest_photo_time", caseModel.getNewest_photo_time());
            values.put("nickname", caseModel.getNicknameEncrypted());
            values.put("oldest_photo_time", caseModel.getOldest_photo_time());
            values.put("patient_id", caseModel.getPatient_id_case());
            values.put("recent_changes_description", caseModel.getRecent_changes_descriptionEncrypted());
            values.put("reminder_time", caseModel.getReminder_time());
            values.put("symptoms", caseModel.getSymptomsEncrypted());
            values.put("updated_time", caseModel.getUpdated_time_case());
            values.put("patient_id_string", caseModel.getPatient_id_local());
            values.put("case_id_string", caseModel.getCase_id_case());

            int primary_key_id;
            // A case that already has a server case_id is looked up by it, a new one by its case_id_string
            if(caseModel.getCase_id() != 0) {
                primary_key_id = CheckIsDataAlreadyInDBorNot("Case_", "case_id", caseModel.getCase_id());
            } else {
                primary_key_id = getPrimaryKeyOfNewlyAddedItemInDB("Case_", "case_id_string", caseModel.getCase_id_case());
            }
            if(primary_key_id == -1) {
                System.out.println("patient_id_local_case before insertion to db: " + caseModel.getPatient_id_local());
                db.insert("Case_", null, values);
            } else {
                db.update("Case_", values,  "_id = ?" , new String[] { "" + primary_key_id } );
            }
        } catch (Exception E) {
            System.out.println("Exception addNewCase: " + E.getMessage());
        }

        // Runs even when the write above failed. For a case not yet synced, case_id is 0, so this
        // selects every row whose case_id is still 0.
        String selectQueryCases = "SELECT * FROM Case_ where (case_id = " + caseModel.getCase_id() + " )";
        Case e_case = new Case();
        Cursor cursor;
        synchronized (db) {
            cursor = db.rawQuery(selectQueryCases, null);
            if (cursor.moveToFirst()) {
                do {
                    // Columns 1 through 16 are read by position and index 0 is skipped, so this
                    // depends on the Case_ column order. With several matches the fields end up
                    // from the last row.
                    e_case.setCase_id(cursor.getInt(1));
                    e_case.setCreated_time(cursor.getInt(2));
                    e_case.setDoctor_opinion(cursor.getString(3));
                    e_case.setFirst_noticed(cursor.getString(4));
                    e_case.setIs_archived(cursor.getInt(5));
                    e_case.setIs_recently_changed(cursor.getInt(6));
                    e_case.setIs_seen_doctor(cursor.getInt(7));
                    e_case.setLocation(cursor.getString(8));
                    e_case.setNewest_photo_time(cursor.getInt(9));
                    e_case.setNickname(cursor.getString(10));
                    e_case.setOldest_photo_time(cursor.getInt(11));
                    e_case.setPatient_id(cursor.getInt(12));
                    e_case.setRecent_changes_description(cursor.getString(13));
                    e_case.setReminder_time(cursor.getInt(14));
                    e_case.setSymptoms(cursor.getString(15));
                    e_case.setUpdated_time(cursor.getInt(16));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Looks up by the local case id, which matches the case_id_string written above.
        String patient_id_string = getPatientIDLocalForThisNewCase(caseModel.getCase_id_case());

        System.out.println("Printing patientIDNew: " + patient_id_string);
    }
}
