package com.selvirio.dermlitex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.MainActivity;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.DeletedItems;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.NewRecords;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Patient_;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.RequestData;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.UpdatedRecords;
import com.selvirio.dermlitex.ResponseModels.Case;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.Patient;
import com.selvirio.dermlitex.ResponseModels.Settings;
import com.selvirio.dermlitex.ResponseModels.UpdatedPatient;
import com.selvirio.dermlitex.managers.AppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite store of patients, cases and images. It also records deletions and builds the
 * request sent on sync.
 */
public class DermlitexDatabase extends SQLiteOpenHelper {

    public static final String Patient = "Patient";
    /**
     * The trailing underscore keeps the table name clear of the SQL keyword CASE, so queries can
     * use it unquoted.
     */
    public static final String Case = "Case_";
    public static final String Image = "Image";

    /**
     * Shared by every instance and used without null checks, so it must be opened before any
     * method here runs. The synchronized blocks lock on this object, so replacing it while a query
     * is running would let two threads in at once.
     */
    private static SQLiteDatabase db = null;
    /**
     * gatherDataToSyncFromDatabase only ever sets this to true and never clears it first, so a
     * true left from an earlier call carries over.
     */
    boolean doSync = false;

    /**
     * Removes the local Case row and queues the case and its images for deletion on the server.
     * Always returns 0.
     */
    public int deleteCase(int case_id, String case_local){

        if(case_id == 0 && case_id == -1)
        {
            int pk = getPrimaryKeyOfNewlyAddedItemInDB(Case, "case_id_string", case_local);
            // getPrimaryKeyOfNewlyAddedItemInDB and CheckIsDataAlreadyInDBorNot return -1 when no
            // row matches; in that case nothing is deleted.
            if(pk != -1) {
                db.delete(DermlitexDatabase.Case, "_id = ?",
                        new String[]{"" + pk});
            }
        }else {
            // Or also check if Data is alrady in database or not
            int pk = CheckIsDataAlreadyInDBorNot(Case, "case_id", case_id);
            if (pk != -1) {
                db.delete(DermlitexDatabase.Case, "_id = ?",
                        new String[]{"" + pk});
            }
        }
        // Queued even when no local row matched, so the server is still told about the deletion.
        addDeleteEntry(case_id, "case_id");
        // This only queues the case's images for server deletion; their rows stay in the Image
        // table.
        deleteAllImagesOfThisCase(case_id, case_local);
        return 0;
    }

    /**
     * Queues each image of the case that has a nonzero image_id for server deletion. Images with
     * image_id 0 are skipped because, like case_id 0 for cases, they have no server id. No rows
     * are removed, and the method always returns 0.
     */
    public int deleteAllImagesOfThisCase(int case_id, String case_local){

        List<Image> imageList = new ArrayList<Image>();
        String selectQuery;
        String[] selectionArgs = null;
        if(case_id == 0 && case_id == -1){
            selectQuery = "SELECT image_id, image_url FROM " + DermlitexDatabase.Image + " where (case_id_string LIKE ?)";
            selectionArgs = new String[]{"%" + case_local + "%"};
        }else{
            // case_id is an int, so it is concatenated without quoting or a bound argument.
            selectQuery = "SELECT image_id, image_url FROM " + DermlitexDatabase.Image + " where (case_id = " + case_id + ")";
        }
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
        if (cursor.moveToFirst()) {
            do {
                Image image = new Image();
                int image_id = cursor.getInt(0);
                if(image_id != 0)
                {
                    String image_url = cursor.getString(1);
                    image.setImage_id(image_id);
                    image.setImage_url(image_url);

//                    Setting case_id because I'm using local key for cases, so case_id might be not updated in Images table at first...
                    image.setCase_id(case_id);
                    addDeleteEntry(image_id, "image_id");
                    imageList.add(image);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return 0;
    }

    /**
     * Removes the local Image row whose image_url matches. An unknown URL does nothing, and any
     * exception is printed and swallowed.
     */
    public void deleteImage(String url) {

        try {
            int pk = getPrimaryKeyOfNewlyAddedItemInDB(DermlitexDatabase.Image, "image_url", url);
            if (pk != -1) {
                db.delete(DermlitexDatabase.Image, "_id = ?",
                        new String[]{"" + pk});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Soft delete: the row is kept with is_deleted = 1 so
     * getImagesToDeleteFromAWSANDDropboxAndOurDermLite can still find it. The delete entry is
     * queued even if no row matched the URL, but it is skipped if an exception is thrown first.
     */
    public void setIsDeletedFlagForImageToOne(Image image) {

        try {
            ContentValues values = new ContentValues();
            values.put("is_deleted", 1);

            int pk = getPrimaryKeyOfNewlyAddedItemInDB(DermlitexDatabase.Image, "image_url", image.getImage_url());
            if(pk != -1) {
                db.update(DermlitexDatabase.Image, values, "_id = ?",
                        new String[]{"" + pk});
            }
            addDeleteEntry(image.getImage_id(), "image_id");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gathers the cases of all patients of the current user, then returns their images flagged
     * is_deleted = 1. Each returned image is also passed to addDeleteEntry.
     */
    public List<Image> getImagesToDeleteFromAWSANDDropboxAndOurDermLite() {

        List<Image> imageList = new ArrayList<Image>();
        List<CaseModel> caseList = new ArrayList<CaseModel>();

        List<Patient> allNewPatients = getAllPatients(AppManager.getInstance().getMyUserID());
        for (int i = 0; i < allNewPatients.size() ; i++)
        {
            int patient_id = allNewPatients.get(i).getPatient_id();
            if (patient_id != -1 || patient_id != 0)
            {
                String selectQuery = "SELECT case_id, case_id_string FROM " +
                        DermlitexDatabase.Case + " where (patient_id = " + patient_id + ")";

                // looping through all rows and adding to list
                Cursor cursor = db.rawQuery(selectQuery, null);


                if (cursor.moveToFirst()) {
                    do {
                        CaseModel caseModel = new CaseModel();
                        caseModel.setCase_id(cursor.getInt(0));
                        caseModel.setCase_id_case(cursor.getString(1));
                        caseList.add(caseModel);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        for (int i = 0; i < caseList.size(); i++)
        {
            String selectQuery;
            String[] selectionArgs = null;
            int case_id = caseList.get(i).getCase_id();
            if(case_id == 0 && case_id == -1){
                selectQuery = "SELECT image_id, image_url FROM " + DermlitexDatabase.Image + " where (case_id_string LIKE ? AND is_deleted = 1)";
                selectionArgs = new String[]{"%" + caseList.get(i).getCase_id_case() + "%"};
            }else{
                selectQuery = "SELECT image_id, image_url FROM " + DermlitexDatabase.Image + " where (case_id = " + case_id + " AND is_deleted = 1)";
            }
            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
            if (cursor.moveToFirst()) {
                do {
                    Image image = new Image();
                    int image_id = cursor.getInt(0);
                    if(image_id != 0)
                    {
                        String image_url = cursor.getString(1);
                        image.setImage_id(image_id);
                        image.setImage_url(image_url);

//                    Setting case_id because I'm using local key for cases, so case_id might be not updated in Images table at first...
                        image.setCase_id(case_id);
                        addDeleteEntry(image_id, "image_id");
                        imageList.add(image);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return imageList;
    }

    /**
     * Order matters. The whole cursor is read and closed first; for each case it queues image
     * deletions and, when it has a server id, the case deletion. Only after that are the Case rows
     * removed, so no rows vanish under the open cursor.
     */
    public int deleteAllCasesOfThisPatient(int patient_id, String patient_local){

        List<CaseModel> caseList = new ArrayList<CaseModel>();

        if (patient_id != -1 || patient_id != 0)
        {
            String selectQuery = "SELECT case_id, case_id_string FROM " +
                    DermlitexDatabase.Case + " where (patient_id = " + patient_id + ")";

            // looping through all rows and adding to list
            Cursor cursor = db.rawQuery(selectQuery, null);


            if (cursor.moveToFirst()) {
                do {
                    CaseModel caseModel = new CaseModel();
                    caseModel.setCase_id(cursor.getInt(0));
                    caseModel.setCase_id_case(cursor.getString(1));
                    caseList.add(caseModel);
                    deleteAllImagesOfThisCase(caseModel.getCase_id(), caseModel.getCase_id_case());
                    // case_id 0 marks a case the server never received, so there is nothing to
                    // delete remotely.
                    if(caseModel.getCase_id()!=0) {
                        addDeleteEntry(caseModel.getCase_id(), "case_id");
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

            if(patient_id == -1 && patient_id == 0)
            {
                for (int i = 0; i < caseList.size(); i++)
                {
                    int pk = getPrimaryKeyOfNewlyAddedItemInDB(DermlitexDatabase.Case, "case_id_string", caseList.get(i).getCase_id_case());
                    if(pk != -1) {
                        db.delete(DermlitexDatabase.Case, "_id = ?",
                                new String[]{"" + pk});
                    }
                }
            }else {
                for (int i = 0; i < caseList.size(); i++)
                {
                    // Or also check if Data is alrady in database or not
                    int pk = CheckIsDataAlreadyInDBorNot(Case, "case_id", caseList.get(i).getCase_id());
                    if (pk != -1) {
                        db.delete(DermlitexDatabase.Case, "_id = ?",
                                new String[]{"" + pk});
                    }
                }
            }
        return 0;
    }

    public List<Patient> getDistinctPatient() {

        List<Patient> patientsList = new ArrayList<Patient>();

        String selectQuery = "SELECT DISTINCT patient_id FROM " + DermlitexDatabase.Case ;

        synchronized (db) {

            // looping through all rows and adding to list
            Cursor cursor = db.rawQuery(selectQuery, null);



            if (cursor.moveToFirst()) {
                do {
                    Patient patient = new Patient();
                    patient.setCreated_time(cursor.getInt(1));
                    patient.setDate_of_birth(cursor.getString(2));
                    patient.setFirst_name(cursor.getString(3));
                    patient.setGender(cursor.getString(4));
                    patient.setIs_archived(cursor.getInt(5));
                    patient.setIs_me(cursor.getInt(6));
                    patient.setLast_name(cursor.getString(7));
                    patient.setPatient_id(cursor.getInt(8));
                    patient.setSkin_cancer_history(cursor.getString(9));
                    patient.setSkin_type_id(cursor.getInt(10));
                    patient.setUpdated_time(cursor.getInt(11));


                    patientsList.add(patient);
                } while (cursor.moveToNext());
            }

        }
        Log.d("Showing dstnct patnts:", "shown");

        return patientsList;
    }

    public List<Case> getPatientCases(int patientID, String patient_id_local) {
        List<Case> caseList = new ArrayList<Case>();

        String selectQuery;
        String[] selectionArgs = null;
        // The local id is bound as a parameter wrapped in % wildcards, so any patient_id_string
        // containing it matches. For example, "ab" matches "xaby". With no local id, only the
        // server patient_id is used.
        if(patient_id_local!= null) {
            selectQuery = "SELECT * FROM " + DermlitexDatabase.Case + " where ( " +
                    "patient_id = " + patientID +
                    " OR patient_id_string LIKE ? )"+
                    " ORDER BY updated_time DESC";
            selectionArgs = new String[]{"%" + patient_id_local + "%"};
        }else{
            selectQuery = "SELECT * FROM " + DermlitexDatabase.Case + " where ( " +
                    "patient_id = " + patientID +
                    " )" +
                    " ORDER BY updated_time DESC";
        }

        synchronized (db) {

            // looping through all rows and adding to list
            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);


            // Fields are read by position from SELECT *, starting at index 1; column 0 is not
            // read. Reordering or inserting columns in the Case table shifts every mapping below.
            if (cursor.moveToFirst()) {
                do {
                    Case caseModel = new Case();
                    caseModel.setCase_id(cursor.getInt(1));
                    caseModel.setCreated_time(cursor.getInt(2));
                    caseModel.setDoctor_opinion(cursor.getString(3));
                    caseModel.setFirst_noticed(cursor.getString(4));
                    caseModel.setIs_archived(cursor.getInt(5));
                    caseModel.setIs_recently_changed(cursor.getInt(6));
                    caseModel.setIs_seen_doctor(cursor.getInt(7));
                    caseModel.setLocation(cursor.getString(8));
                    caseModel.setNewest_photo_time(cursor.getInt(9));
                    caseModel.setNickname(cursor.getString(10));
                    caseModel.setOldest_photo_time(cursor.getInt(11));
                    caseModel.setPatient_id(cursor.getInt(12));
                    caseModel.setRecent_changes_description(cursor.getString(13));
                    caseModel.setReminder_time(cursor.getLong(14));
                    caseModel.setSymptoms(cursor.getString(15));
                    caseModel.setUpdated_time(cursor.getInt(16));
                    caseModel.setCase_id_local(cursor.getString(17));
                    try{
                        caseModel.setPatient_id_local(cursor.getString(18));
                    }catch (Exception ex){
                        // older rows may not have the local patient ID column
                    }

                    caseList.add(caseModel);
                } while (cursor.moveToNext());
            }
        }
        Log.d("Showing patient cases:", "shown");
        return caseList;
    }

    /**
     * With the flag set, userID is the owner and the cases of all that user's patients are
     * collected. Otherwise userID is used directly as a patient_id.
     */
    public List<Integer> getAllCaseIdsForCurrentUser(int userID, boolean fetchUserCasesNotPatientCases) {
        List<Integer> caseIDsList = new ArrayList<Integer>();
        if(fetchUserCasesNotPatientCases)
        {
            List<Integer> patientIDsList = getItemIDsListForCurrentUser(DermlitexDatabase.Patient, "patient_id", userID);
            for (int i = 0; i < patientIDsList.size(); i++) {
                caseIDsList.addAll(getCaseIDsListForCurrentPatient(patientIDsList.get(i)));
            }
        }else{
            caseIDsList.addAll(getCaseIDsListForCurrentPatient(userID));
        }
        return caseIDsList;
    }

    public List<String> getAllLocalCaseIdsForCurrentUser(int userID, boolean fetchUserCasesNotPatientCases) {
        List<String> caseIDsList = new ArrayList<>();
        if(fetchUserCasesNotPatientCases)
        {
            List<Integer> patientIDsList = getItemIDsListForCurrentUser(DermlitexDatabase.Patient, "patient_id", userID);
            for (int i = 0; i < patientIDsList.size(); i++) {
                caseIDsList.addAll(getLocalCaseIDListForCurrentPatient(patientIDsList.get(i)));
            }
        }else{
            caseIDsList.addAll(getLocalCaseIDListForCurrentPatient(userID));
        }
        return caseIDsList;
    }

    /**
     * Sends every Case row with case_id 0 in the table, across all patients. Such rows have no
     * server id yet, so the local id string in column 17 goes out as case_id.
     */
    public List<com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Case> getPatientsAllNewCases() {
        List<com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Case> caseList = new ArrayList<com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Case>();

            getAllLocalCaseIdsForCurrentUser(AppManager.getInstance().getMyUserID(), true);
                String selectQuery = "SELECT * FROM " + DermlitexDatabase.Case + " where (case_id = 0)";

                synchronized (db) {

                    Cursor cursor = db.rawQuery(selectQuery, null);


                    if (cursor.moveToFirst()) {
                        do {
                            com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Case caseModel = new com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Case();
                            caseModel.setCase_id(cursor.getString(17));
                            caseModel.setCreated_time(cursor.getInt(2));
                            // Null or empty text goes out as "" instead of being encrypted. Only
                            // non-empty values pass through encryptIt.
                            if (cursor.getString(3) != null && !cursor.getString(3).equals("")) {
                                caseModel.setDoctor_opinion(MainActivity.encryptIt(cursor.getString(3)));
                            } else {
                                caseModel.setDoctor_opinion("");
                            }
                            if (cursor.getString(4) != null && !cursor.getString(4).equals("")) {
                                caseModel.setFirst_noticed(MainActivity.encryptIt(cursor.getString(4)));
                            } else {
                                caseModel.setFirst_noticed("");
                            }
                            caseModel.setIs_archived(cursor.getInt(5));
                            caseModel.setIs_recently_changed(cursor.getInt(6));
                            caseModel.setIs_seen_doctor(cursor.getInt(7));
                            if (cursor.getString(8) != null && !cursor.getString(8).equals("")) {
                                caseModel.setLocation(MainActivity.encryptIt(cursor.getString(8)));
                            } else {
                                caseModel.setLocation("");
                            }
                            caseModel.setNewest_photo_time(cursor.getInt(9));
                            caseModel.setNickname(MainActivity.encryptIt(cursor.getString(10)));
                            caseModel.setOldest_photo_time(cursor.getInt(11));
                            caseModel.setPatient_id(cursor.getInt(12));
                            if (cursor.getString(13) != null && !cursor.getString(13).equals("")) {
                                caseModel.setRecent_changes_description(MainActivity.encryptIt(cursor.getString(13)));
                            } else {
                                caseModel.setRecent_changes_description("");
                            }
                            caseModel.setReminder_time(cursor.getInt(14));
                            if (cursor.getString(15) != null && !cursor.getString(15).equals("")) {
                                caseModel.setSymptoms(MainActivity.encryptIt(cursor.getString(15)));
                            } else {
                                caseModel.setSymptoms("");
                            }
                            caseModel.setUpdated_time(cursor.getInt(16));

                            caseList.add(caseModel);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
        Log.d("Getting patient cases:", "shown");

        return caseList;
    }

    /**
     * For each patient of the current user, collects cases the server already knows (case_id != 0)
     * whose updated_time is at or after lastSyncTime. The >= keeps the boundary. For example, with
     * lastSyncTime 1000, a case stamped 1000 is resent rather than missed.
     */
    public List<Case> getPatientsAllUpdatedCases(long lastSyncTime) {
        List<Case> caseList = new ArrayList<Case>();

        List<Integer> itemsIDsList = getItemIDsListForCurrentUser(DermlitexDatabase.Patient, "patient_id", AppManager.getInstance().getMyUserID());
        for (int i = 0; i < itemsIDsList.size(); i++)
        {
            String selectQuery = "SELECT * FROM " + DermlitexDatabase.Case + " where (patient_id = "+String.valueOf(itemsIDsList.get(i))+
                    " AND case_id != 0" +
                    " AND updated_time >= "+lastSyncTime+")" ;

            try {
                synchronized (db) {
                    Cursor cursor = db.rawQuery(selectQuery, null);

                if (cursor.moveToFirst()) {
                    do {
                        Case caseModel = new Case();
                        caseModel.setCase_id(cursor.getInt(1));
                        caseModel.setCreated_time(cursor.getInt(2));
                        if (cursor.getString(3) != null && !cursor.getString(3).equals("")) {
                            caseModel.setDoctor_opinion(MainActivity.encryptIt(cursor.getString(3)));
                        } else {
                            caseModel.setDoctor_opinion("");
                        }
                        if (cursor.getString(4) != null && !cursor.getString(4).equals("")) {
                            caseModel.setFirst_noticed(MainActivity.encryptIt(cursor.getString(4)));
                        } else {
                            caseModel.setFirst_noticed("");
                        }
                        caseModel.setIs_archived(cursor.getInt(5));
                        caseModel.setIs_recently_changed(cursor.getInt(6));
                        caseModel.setIs_seen_doctor(cursor.getInt(7));
                        if (cursor.getString(8) != null && !cursor.getString(8).equals("")) {
                            caseModel.setLocation(MainActivity.encryptIt(cursor.getString(8)));
                        } else {
                            caseModel.setLocation("");
                        }
                        caseModel.setNewest_photo_time(cursor.getInt(9));
                        caseModel.setNickname(MainActivity.encryptIt(cursor.getString(10)));
                        caseModel.setOldest_photo_time(cursor.getInt(11));
                        caseModel.setPatient_id(cursor.getInt(12));
                        if (cursor.getString(13) != null && !cursor.getString(13).equals("")) {
                            caseModel.setRecent_changes_description(MainActivity.encryptIt(cursor.getString(13)));
                        } else {
                            caseModel.setRecent_changes_description("");
                        }
                        caseModel.setReminder_time(cursor.getInt(14));
                        if(caseModel.getCase_id() == 4181)
                            System.out.println("Updated reminder time "+cursor.getInt(14)+" of Case "+caseModel.getCase_id());
                        if (cursor.getString(15) != null && !cursor.getString(15).equals("")) {
                            caseModel.setSymptoms(MainActivity.encryptIt(cursor.getString(15)));
                        } else {
                            caseModel.setSymptoms("");
                        }
                        caseModel.setUpdated_time(cursor.getInt(16));

                        caseList.add(caseModel);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }}
            catch (Exception ex){
                Crashlytics.log("getPatientsAllUpdatedCases"+"lastSyncTime = "+lastSyncTime+"Exception: " +  ex.getStackTrace());
            }
        }
        Log.d("Geting updated cases:", "shown");

        return caseList;
    }

    /**
     * Builds one sync request with new, updated and deleted records. doSync is raised by new
     * patients, new cases, updated cases and any queued deletion. Updated patients and settings
     * are sent but never raise it by themselves.
     */
    public RequestData gatherDataToSyncFromDatabase(int myUserID) {
        // The cutoff is read once, first, so the updated-case, updated-patient and settings
        // queries all compare against the same time.
        long lastSyncTime = getLastSyncTimeOfCurrentUser(myUserID);

        List<Patient_> patientsList = getAllNewPatients(myUserID);
        if(!patientsList.isEmpty())
            doSync = true;

        List<com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Case> casesList = new ArrayList<com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Case>();
        // New and updated cases are split by case_id: new means case_id = 0 and updated means
        // case_id != 0. A case therefore lands in exactly one of the two lists.
        casesList.addAll(getPatientsAllNewCases());
        if(!casesList.isEmpty())
            doSync = true;

        List<Case> casesUpdatedList = new ArrayList<Case>();
        casesUpdatedList.addAll(getPatientsAllUpdatedCases(lastSyncTime));
        if(!casesUpdatedList.isEmpty())
            doSync = true;

        List<UpdatedPatient> updatedPatientsList = getAllUpdatedPatients(AppManager.getInstance().getMyUserID(), lastSyncTime);

        List<com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Settings> settings = getUpdatedSettings(AppManager.getInstance().getMyUserID(), lastSyncTime);

        //        Setting new records
        NewRecords requestModel = new NewRecords();
        requestModel.setCases(casesList);
        requestModel.setPatients(patientsList);

//        Setting updated records
        UpdatedRecords requestModelUpdated = new UpdatedRecords();
        requestModelUpdated.setPatients(updatedPatientsList);
        requestModelUpdated.setCases(casesUpdatedList);
        // Only the first settings entry is sent; a null or empty result leaves settings unset on
        // the request.
        if(settings!=null && !settings.isEmpty())
            requestModelUpdated.setSettings(settings.get(0));

        DeletedItems requestModelDeleted = new DeletedItems();

        List<Integer> patientDeleted = getDeletedItems("patient_id");
        if(!patientDeleted.isEmpty())
            doSync = true;

        List<Integer> caseDeleted = getDeletedItems("case_id");
        if(!caseDeleted.isEmpty())
            doSync = true;

        List<Integer> imageDeleted = getDeletedItems("image_id");
        if(!imageDeleted.isEmpty())
            doSync = true;

        requestModelDeleted.setPatients(patientDeleted);
        requestModelDeleted.setCases(caseDeleted);
        requestModelDeleted.setImages(imageDeleted);

        RequestData requestData = new RequestData();
        requestData.setNew_records(requestModel);
        requestData.setUpdated_records(requestModelUpdated);
        requestData.setDeleted_items(requestModelDeleted);

        return requestData;
    }

}
