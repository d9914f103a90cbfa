package com.selvirio.dermlitex.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.ResponseModels.Case;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.Patient;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.ResponseModels.ShareCase;
import com.selvirio.dermlitex.ResponseModels.User;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the table names and read methods that build patient, case and share data from the local
 * SQLite tables through one shared handle.
 */
public class DermlitexDatabase extends SQLiteOpenHelper {


    /**
     * This one static handle is shared by every query. It must be non-null before any method here
     * runs, because synchronizing on null throws NullPointerException.
     */
    private static SQLiteDatabase db = null;

    //TABLE NAMES
    public static final String User = "User";
    public static final String Patient = "Patient";
    /**
     * The table is named "Case_" because CASE is an SQL keyword. Queries use this literal name.
     */
    public static final String Case = "Case_";
    public static final String Image = "Image";
    public static final String ShareCase = "ShareCase";




    //***************************************************************************
    // CASES which are previously shared for review FROM User ID
    //***************************************************************************
    public ArrayList getAllCasesWhichArePreviouslySharedForReviewFromUserID(int userID, int isArchived, HashMap<Integer, List<CaseModel>> _listDataChild,
                                                                            List<PatientDecrypted> _listDataHeader) {
        List<ShareCase> casesList = new ArrayList<>();

        List<Case> casesNeededList = new ArrayList<>();

        ArrayList al = new ArrayList<>();

        List<PatientDecrypted> _listDataHeaderSortedAndNotSorted = new ArrayList<>();
        HashMap<Integer, List<CaseModel>> _listDataChildSortedAndNotSorted = new HashMap<>();


        List<Patient> patientList = new ArrayList<>();
        // Select All Query
        String selectQuery;
        // For the signed-in user, every patient owned by that user is loaded. For any other id,
        // the value is matched against patient_id instead.
        if (userID == AppManager.getInstance().getMyUserID()) {

            selectQuery = "SELECT * FROM Patient where (user_id = " + userID + ")";
        } else {
            selectQuery = "SELECT * FROM Patient where (patient_id = " + userID + ")";
        }

        // Locking on db serializes cursor use among threads that share the handle.
        synchronized (db) {

            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Patient patient = new Patient();
                    // Columns are read by position, and index 0 is never read. Adding or
                    // reordering Patient columns shifts every index below.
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

                    patientList.add(patient);
                } while (cursor.moveToNext());
            }
            // closing cursor
            cursor.close();
        }

        for (int i = 0; i < patientList.size(); i++) {

            PatientDecrypted patientDecrypted = new PatientDecrypted();

            patientDecrypted.setFirst_name(patientList.get(i).getFirst_name());
            patientDecrypted.setLast_name(patientList.get(i).getLast_name());
            patientDecrypted.setDate_of_birth(patientList.get(i).getDate_of_birth());
            patientDecrypted.setGender(patientList.get(i).getGender());
            patientDecrypted.setIs_me(patientList.get(i).getIs_me());
            patientDecrypted.setPatient_id(patientList.get(i).getPatient_id());
            patientDecrypted.setCreated_time(patientList.get(i).getCreated_time());
            patientDecrypted.setUser_id(patientList.get(i).getUser_id());
            patientDecrypted.setCaseCount(patientList.get(i).getCaseCount());
            patientDecrypted.setUpdated_time(patientList.get(i).getUpdated_time());
            patientDecrypted.setIs_archived(patientList.get(i).getIs_archived());
            patientDecrypted.setSkin_cancer_history(patientList.get(i).getSkin_cancer_history());
            patientDecrypted.setSkin_type_id(patientList.get(i).getSkin_type_id());



            // The *Encrypted fields receive the same values just read from the Patient row,
            // unchanged.
            patientDecrypted.setFirstNameEncrypted(patientList.get(i).getFirst_name());

            patientDecrypted.setLastNameEncrypted(patientList.get(i).getLast_name());


            patientDecrypted.setDateOfBirthEncrypted(patientList.get(i).getDate_of_birth());


            patientDecrypted.setGenderEncrypted(patientList.get(i).getGender());

            patientDecrypted.setSkinCancerHistoryEncrypted(patientList.get(i).getSkin_cancer_history());

            _listDataHeaderSortedAndNotSorted.add(patientDecrypted);

        }


        // Despite its name, this 0 is compared only against the time columns below, where 0 means
        // that step never happened.
        int shared_with_userID = 0;


        // Keeps shares not addressed to userID that were requested and accepted, were never
        // cancelled or rejected, and have a stop-reviewing time. The newest stop comes first. A
        // row with request 100, accept 120, cancel 0, reject 0 and stop 300 passes. The same row
        // with stop 0 is left out.
        final String selectQueryShareCases = "SELECT * FROM ShareCase where (shared_with_user_id != " + userID + " AND request_time != " + shared_with_userID + " AND accept_time != " + shared_with_userID + " AND " +
                "cancel_time = " + shared_with_userID + " AND reject_time = " + shared_with_userID + " AND stop_reviewing_time != " + shared_with_userID + ") ORDER BY stop_reviewing_time DESC";

        synchronized (db) {

            Cursor cursor = db.rawQuery(selectQueryShareCases, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    ShareCase shareCase = new ShareCase();
                    // Index 5 of ShareCase is skipped. These positions must follow the table's
                    // column order.
                    shareCase.setAccept_time(cursor.getInt(1));
                    shareCase.setCancel_time(cursor.getInt(2));
                    shareCase.setCase_id(cursor.getInt(3));
                    shareCase.setCreated_time(cursor.getInt(4));
                    shareCase.setIs_auto_accept_user(cursor.getInt(6));
                    shareCase.setReject_time(cursor.getInt(7));
                    shareCase.setRequest_time(cursor.getInt(8));
                    shareCase.setShare_case_id(cursor.getInt(9));
                    shareCase.setShared_with_user_id(cursor.getInt(10));
                    shareCase.setStop_reviewing_time(cursor.getInt(11));
                    shareCase.setUpdated_time(cursor.getInt(12));

                    casesList.add(shareCase);
                } while (cursor.moveToNext());
            }
            // closing cursor
            cursor.close();
        }

        Case caseModel1 = null;

        List<PatientDecrypted> newListHeader = new ArrayList<>();
        // One Case_ query runs per patient and share pair. For example, 10 patients and 50
        // matching shares make 500 queries, each under the db lock.
        for (int i = 0; i < _listDataHeaderSortedAndNotSorted.size(); i++) {
            List<CaseModel> caseModels = new ArrayList<>();

            PatientDecrypted patientModel = _listDataHeaderSortedAndNotSorted.get(i);

            for (int j = 0; j < casesList.size(); j++) {



                // The row must match both the share's case_id and the current patient, so a shared
                // case appears only under the patient who owns it.
                final String selectQueryCases = "SELECT * FROM Case_ where (case_id = " + casesList.get(j).getCase_id() + " AND patient_id = " + patientModel.getPatient_id() + " )";
                synchronized (db) {

                    Cursor cursor = db.rawQuery(selectQueryCases, null);

                    // looping through all rows and adding to list
                    if (cursor.moveToFirst()) {
                        do {
                            caseModel1 = new Case();
                            caseModel1.setCase_id(cursor.getInt(1));

                            // Several ShareCase rows can point at one case_id. Only the first
                            // match becomes a CaseModel. caseModels is rebuilt per patient, so
                            // duplicates are removed within one patient only.
                            if (checkIfCaseIsAlreadyAddedInList(caseModel1.getCase_id(), caseModels)) {
                                //Already exists!
                            } else {
                                caseModel1.setCreated_time(cursor.getInt(2));
                                caseModel1.setDoctor_opinion(cursor.getString(3));
                                caseModel1.setFirst_noticed(cursor.getString(4));
                                caseModel1.setIs_archived(cursor.getInt(5));
                                caseModel1.setIs_recently_changed(cursor.getInt(6));
                                caseModel1.setIs_seen_doctor(cursor.getInt(7));
                                caseModel1.setLocation(cursor.getString(8));
                                caseModel1.setNewest_photo_time(cursor.getInt(9));
                                caseModel1.setNickname(cursor.getString(10));
                                caseModel1.setOldest_photo_time(cursor.getInt(11));
                                caseModel1.setPatient_id(cursor.getInt(12));
                                caseModel1.setRecent_changes_description(cursor.getString(13));
                                // reminder_time is the only Case_ column read with getLong. The
                                // other times are read as int.
                                caseModel1.setReminder_time(cursor.getLong(14));
                                caseModel1.setSymptoms(cursor.getString(15));
                                caseModel1.setUpdated_time(cursor.getInt(16));

                                casesNeededList.add(caseModel1);

                                CaseModel newCase = new CaseModel();
                                newCase.setCase_id(caseModel1.getCase_id());
                                newCase.setCreated_time_case(caseModel1.getCreated_time());
                                newCase.setDoctor_opinion(caseModel1.getDoctor_opinion());
                                // Null or empty text is stored as "" so the CaseModel's plain
                                // fields never hold null.
                                if (caseModel1.getFirst_noticed() != null && !caseModel1.getFirst_noticed().equals("")) {
                                    newCase.setFirst_noticed(caseModel1.getFirst_noticed());
                                } else {
                                    newCase.setFirst_noticed("");
                                }
                                newCase.setIs_archived(caseModel1.getIs_archived());
                                newCase.setIs_recently_change(caseModel1.getIs_recently_changed());
                                newCase.setIs_seen_doctor(caseModel1.getIs_seen_doctor());
                                if (caseModel1.getLocation() != null && !caseModel1.getLocation().equals("")) {
                                    newCase.setLocation(caseModel1.getLocation());
                                } else {
                                    newCase.setLocation("");
                                }
                                newCase.setNewest_photo_time(caseModel1.getNewest_photo_time());
                                if (caseModel1.getNickname() != null && !caseModel1.getNickname().equals("")) {
                                    newCase.setNickname(caseModel1.getNickname());
                                } else {
                                    newCase.setNickname("");
                                }
                                newCase.setPatient_id_case(caseModel1.getPatient_id());
                                newCase.setUpdated_time_case(caseModel1.getUpdated_time());
                                newCase.setOldest_photo_time(caseModel1.getOldest_photo_time());
                                newCase.setReminder_time(caseModel1.getReminder_time());
                                if (caseModel1.getSymptoms() != null && !caseModel1.getSymptoms().equals("")) {
                                    newCase.setSymptoms(caseModel1.getSymptoms());
                                } else {
                                    newCase.setSymptoms("");
                                }



                                // Unlike the plain fields above, the *Encrypted fields take the
                                // raw values, so they may be null.
                                newCase.setNicknameEncrypted(caseModel1.getNickname());

                                newCase.setDoctorOpinionEncrypted(caseModel1.getDoctor_opinion());

                                newCase.setFirstNoticedEncrypted(caseModel1.getFirst_noticed());


                                newCase.setSymptomsEncrypted(caseModel1.getSymptoms());

                                if (caseModel1.getLocation() != null && !caseModel1.getLocation().equals("")) {
                                    newCase.setLocation(caseModel1.getLocation());

                                } else {
                                    newCase.setLocation("");
                                }






                                //SHARECASE
                                int share_case_id = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseID(newCase.getCase_id());
                                newCase.setShare_case_id(share_case_id);

                                List<User> users = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(newCase.getCase_id(), AppManager.getInstance().getMyUserID(), "pending");
                                newCase.setSharingStatus("Share");

                                // Status precedence is "Pending" if any pending users exist, else
                                // "Shared" if any shared users exist, else "Share". The users list
                                // kept is whichever query decided it, and it may be empty.
                                if (users.isEmpty()) {

                                    users = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(newCase.getCase_id(), AppManager.getInstance().getMyUserID(), "shared");
                                    if (!users.isEmpty()) {
                                        newCase.setSharingStatus("Shared");
                                    }
                                } else {
                                    newCase.setSharingStatus("Pending");
                                }


                                newCase.setShareCaseUsers(users);
                                //SHARECASE END

                                ChatMessageFull chatMessageFull = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getLatestChatMessage(newCase.getShare_case_id(), AppManager.getInstance().getMyUserID());

                                // A sender name is looked up only when a latest message exists.
                                // Otherwise the username is left unset and the message is set to
                                // null.
                                if (chatMessageFull != null) {
                                    String username = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getUsername(chatMessageFull.getUser_id_sender());
                                    newCase.setChatMessageUSername(username);
                                }


                                newCase.setChatMessageFull(chatMessageFull);

                                List<Image> imagesListArea = new ArrayList<>();
                                List<Image> imagesListCloseup = new ArrayList<>();


                                // Only images whose is_deleted is 0 are loaded.
                                final String selectQueryImage = "SELECT * FROM Image where ( case_id = " + newCase.getCase_id() + " AND is_deleted == 0 )";
                                synchronized (db) {
                                    Cursor cursorImg = db.rawQuery(selectQueryImage, null);

                                    // looping through all rows and adding to list
                                    if (cursorImg.moveToFirst()) {
                                        do {
                                            Image image = new Image();
                                            image.setIs_closeup(cursorImg.getInt(1));
                                            image.setArea_image_id(cursorImg.getInt(2));
                                            image.setCase_id(cursorImg.getInt(3));
                                            image.setCreated_time(cursorImg.getInt(4));
                                            image.setImage_id(cursorImg.getInt(5));
                                            image.setImage_name(cursorImg.getString(6));
                                            image.setImage_url(cursorImg.getString(7));
                                            image.setIs_archived_image(cursorImg.getInt(8));
                                            image.setOrigin_x(cursorImg.getInt(9));
                                            image.setOrigin_y(cursorImg.getInt(10));
                                            image.setUpdated_time(cursorImg.getInt(11));

                                            // An is_closeup value of 0 marks an area image. Any
                                            // other value makes it a closeup.
                                            if (image.getIs_closeup() == 0) {
                                                imagesListArea.add(image);
                                            } else {
                                                imagesListCloseup.add(image);
                                            }

                                        } while (cursorImg.moveToNext());
                                    }
                                    // closing cursor
                                    cursorImg.close();
                                }

                                newCase.setAreaImages(imagesListArea);
                                newCase.setCloseupImages(imagesListCloseup);

                                // When both images have a non-zero updated_time, the one with the
                                // later created_time comes first. Otherwise the higher image_id
                                // comes first. For example, updated times 5 and 0 with ids 7 and 3
                                // put id 7 first.
                                Collections.sort(imagesListArea, new Comparator<Image>() {
                                    public int compare(Image s1, Image s2) {

                                        if (s1.getUpdated_time() != 0 && s2.getUpdated_time() != 0) {
                                            return Long.valueOf(s2.getCreated_time()).compareTo(Long.valueOf(s1.getCreated_time()));
                                        } else {
                                            return Integer.valueOf(s2.getImage_id()).compareTo(s1.getImage_id());
                                        }
                                    }
                                });

                                // Same ordering as the area images: created_time descending when
                                // both updated times are non-zero, else image_id descending.
                                Collections.sort(imagesListCloseup, new Comparator<Image>() {
                                    public int compare(Image s1, Image s2) {
                                        if (s1.getUpdated_time() != 0 && s2.getUpdated_time() != 0) {
                                            return Long.valueOf(s2.getCreated_time()).compareTo(Long.valueOf(s1.getCreated_time()));
                                        } else {
                                            return Integer.valueOf(s2.getImage_id()).compareTo(s1.getImage_id());
                                        }
                                    }
                                });


                                caseModels.add(newCase);
                            }

                        } while (cursor.moveToNext());
                    }
                    // closing cursor
                    cursor.close();
                }


            }

            // A patient with no matching cases is dropped from both the header list and the map,
            // so the two always hold the same patients.
            if (!caseModels.isEmpty()) {
                // The list is replaced by the result of getSortedListOfCases, so the map stores
                // that sorted list.
                caseModels = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getSortedListOfCases(caseModels);

                _listDataChildSortedAndNotSorted.put(patientModel.getPatient_id(), caseModels);
                newListHeader.add(patientModel);
            }
        }

        // Callers depend on this order: index 0 is the map from patient_id to its cases, and index
        // 1 is the header list of patients.
        al.add(_listDataChildSortedAndNotSorted);
        al.add(newListHeader);

        return al;
    }



    //***************************************************************************
    // COUNT CASES which are previously shared for review FROM User ID
    //***************************************************************************
    public int getCountAllCasesWhichArePreviouslySharedForReviewFromUserID(int userID, int isArchived) {
        List<ShareCase> casesList = new ArrayList<>();

        List<Case> casesNeededList = new ArrayList<>();



        List<Patient> patientList = new ArrayList<>();
        // Select All Query
        String selectQuery;
        // This uses the same patient choice as the list method, so both methods agree on which
        // patients are included.
        if (userID == AppManager.getInstance().getMyUserID()) {
            selectQuery = "SELECT * FROM Patient where (user_id = " + userID + ")";
        } else {
            selectQuery = "SELECT * FROM Patient where (patient_id = " + userID + ")";
        }

        synchronized (db) {

            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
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

                    patientList.add(patient);
                } while (cursor.moveToNext());
            }
            // closing cursor
            cursor.close();
        }

        // This is the same filter as the list method but without ORDER BY, since only the count is
        // used.
        final String selectQueryShareCases = "SELECT * FROM ShareCase where (shared_with_user_id != " + userID + " AND request_time != 0 AND accept_time != 0 AND " +
                "cancel_time = 0 AND reject_time = 0 AND stop_reviewing_time != 0)";

        synchronized (db) {

            Cursor cursor = db.rawQuery(selectQueryShareCases, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    ShareCase shareCase = new ShareCase();
                    shareCase.setAccept_time(cursor.getInt(1));
                    shareCase.setCancel_time(cursor.getInt(2));
                    shareCase.setCase_id(cursor.getInt(3));
                    shareCase.setCreated_time(cursor.getInt(4));
                    shareCase.setIs_auto_accept_user(cursor.getInt(6));
                    shareCase.setReject_time(cursor.getInt(7));
                    shareCase.setRequest_time(cursor.getInt(8));
                    shareCase.setShare_case_id(cursor.getInt(9));
                    shareCase.setShared_with_user_id(cursor.getInt(10));
                    shareCase.setStop_reviewing_time(cursor.getInt(11));
                    shareCase.setUpdated_time(cursor.getInt(12));

                    casesList.add(shareCase);
                } while (cursor.moveToNext());
            }
            // closing cursor
            cursor.close();
        }

        for (int i = 0; i < patientList.size(); i++) {

            Patient patientModel = patientList.get(i);

            for (int j = 0; j < casesList.size(); j++) {


                final String selectQueryCases = "SELECT * FROM Case_ where (patient_id = " + patientModel.getPatient_id() + " AND case_id = " + casesList.get(j).getCase_id() + " )";
                synchronized (db) {

                    Cursor cursor = db.rawQuery(selectQueryCases, null);

                    // looping through all rows and adding to list
                    if (cursor.moveToFirst()) {
                        do {
                            Case caseModel = new Case();
                            caseModel.setCase_id(cursor.getInt(1));

                            // Unlike the list method, casesNeededList spans all patients here. A
                            // case_id is therefore counted once overall, no matter how many shares
                            // or patients reach it.
                            if (checkIfCaseIsAlreadyAddedInList2(caseModel.getCase_id(), casesNeededList)) {
                                //Already exists!
                            } else {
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

                                casesNeededList.add(caseModel);
                            }

                        } while (cursor.moveToNext());
                    }
                    // closing cursor
                    cursor.close();
                }


            }


        }

        // The result is the number of distinct case_ids found across all selected patients. It is
        // 0 when no patient or no share matches.
        return casesNeededList.size();
    }


}
