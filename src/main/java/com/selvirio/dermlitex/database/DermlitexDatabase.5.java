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
 * Helper whose queries all run on the static db handle and read cursor columns by fixed index, so
 * each index below depends on the table's column order. db must be assigned before any query
 * method runs, because synchronizing on a null db throws NullPointerException.
 */
public class DermlitexDatabase extends SQLiteOpenHelper{

    private static SQLiteDatabase db= null;
    /**
     * The trailing underscore keeps this table name apart from the SQL keyword CASE when it is
     * concatenated into queries.
     */
    public static final String Case = "Case_";
    public static final String Patient = "Patient";
    public static final String User = "User";
    public static final String Image = "Image";
    public static final String ShareCase = "ShareCase";

    /**
     * Returns a two-element list. Index 0 is a map from patient_id to that patient's overdue
     * cases. Index 1 is the list of patients that have at least one overdue case, in patient query
     * order. Callers read the result by position.
     */
    public ArrayList getAllCasesWhichAreOverdueFromUserID(int userID, int isArchived, HashMap<Integer, List<CaseModel>> _listDataChild, List<PatientDecrypted> _listDataHeader){
        ArrayList data = new ArrayList();
        List<CaseModel> casesListDeypted = new ArrayList<>();
        List<Case> casesList = new ArrayList<>();
        List<PatientDecrypted> _listDataHeader1 =  new ArrayList<>();
        HashMap<Integer, List<CaseModel>> _listDataChild1 = new HashMap<>();
        String selectQueryPatient;
        List<Patient> patients = new ArrayList<>();

        // When userID is the logged-in user, load every patient that user owns. Otherwise userID
        // is matched as a patient_id, which yields at most that patient's rows.
        if(userID == AppManager.getInstance().getMyUserID()){
            selectQueryPatient = "SELECT * FROM "+Patient+" where (user_id = "+userID+")";
        }else{
            selectQueryPatient = "SELECT * FROM "+Patient+" where (patient_id = "+userID+")";
        }


        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQueryPatient, null);
            if (cursor.moveToFirst()) {
                do {
                    Patient patient = new Patient();
                    // Column 0 is never read. user_id is not read either, so getUser_id() and
                    // getCaseCount() below return whatever a new Patient holds.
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
                    patients.add(patient);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        for(int i =0;i<patients.size();i++){

            PatientDecrypted patientDecrypted = new PatientDecrypted();
            patientDecrypted.setFirst_name(patients.get(i).getFirst_name());
            patientDecrypted.setLast_name(patients.get(i).getLast_name());
            patientDecrypted.setDate_of_birth(patients.get(i).getDate_of_birth());
            patientDecrypted.setGender(patients.get(i).getGender());
            patientDecrypted.setIs_me(patients.get(i).getIs_me());
            patientDecrypted.setPatient_id(patients.get(i).getPatient_id());
            patientDecrypted.setCreated_time(patients.get(i).getCreated_time());
            patientDecrypted.setUser_id(patients.get(i).getUser_id());
            patientDecrypted.setCaseCount(patients.get(i).getCaseCount());
            patientDecrypted.setUpdated_time(patients.get(i).getUpdated_time());
            patientDecrypted.setIs_archived(patients.get(i).getIs_archived());
            patientDecrypted.setSkin_cancer_history(patients.get(i).getSkin_cancer_history());
            patientDecrypted.setSkin_type_id(patients.get(i).getSkin_type_id());

            // The *Encrypted fields receive the same stored column values as the plain fields
            // above.
            patientDecrypted.setFirstNameEncrypted(patients.get(i).getFirst_name());
            patientDecrypted.setLastNameEncrypted(patients.get(i).getLast_name());
            patientDecrypted.setDateOfBirthEncrypted(patients.get(i).getDate_of_birth());
            patientDecrypted.setGenderEncrypted(patients.get(i).getGender());
            patientDecrypted.setSkinCancerHistoryEncrypted(patients.get(i).getSkin_cancer_history());

            _listDataHeader1.add(patientDecrypted);
        }

        List<PatientDecrypted> headers = new ArrayList<>();
        String selectQueryCases ;

        for (int i = 0; i < _listDataHeader1.size(); i++) {

            // A fresh list per patient keeps both the duplicate check and the overdue filter
            // scoped to one patient.
            casesListDeypted = new ArrayList<>();
            PatientDecrypted patient = _listDataHeader1.get(i);

            // Newest-updated first, so when a case_id repeats, the most recently updated row is
            // the one kept.
            selectQueryCases = "SELECT * FROM "+Case+" where (patient_id = " + patient.getPatient_id() + " ) ORDER BY updated_time DESC";

            synchronized (db) {
                Cursor cursor = db.rawQuery(selectQueryCases, null);
                if (cursor.moveToFirst()) {
                    do {
                        Case case_ = new Case();
                        case_.setCase_id(cursor.getInt(1));
                        case_.setCase_id(cursor.getInt(1));
                        // A case_id already present in this patient's list is skipped.
                        if (!checkIfCaseIsAlreadyAddedInList(case_.getCase_id(), casesListDeypted)) {
                            case_.setCreated_time(cursor.getInt(2));
                            case_.setDoctor_opinion(cursor.getString(3));
                            case_.setFirst_noticed(cursor.getString(4));
                            case_.setIs_archived(cursor.getInt(5));
                            case_.setIs_recently_changed(cursor.getInt(6));
                            case_.setIs_seen_doctor(cursor.getInt(7));
                            case_.setLocation(cursor.getString(8));
                            case_.setNewest_photo_time(cursor.getInt(9));
                            case_.setNickname(cursor.getString(10));
                            case_.setOldest_photo_time(cursor.getInt(11));
                            case_.setPatient_id(cursor.getInt(12));
                            case_.setRecent_changes_description(cursor.getString(13));
                            case_.setReminder_time(cursor.getLong(14));
                            case_.setSymptoms(cursor.getString(15));
                            case_.setUpdated_time(cursor.getInt(16));

                            casesList.add(case_);

                            CaseModel newCase = new CaseModel();
                            newCase.setCase_id(case_.getCase_id());
                            newCase.setCreated_time_case(case_.getCreated_time());
                            // Null or empty text fields are normalised to "". The *Encrypted
                            // setters below get the raw value, which may still be null.
                            if(case_.getFirst_noticed()!=null && !case_.getFirst_noticed().equals("")) {
                                newCase.setFirst_noticed(case_.getFirst_noticed());
                            }else{
                                newCase.setFirst_noticed("");

                            }
                            newCase.setIs_archived(case_.getIs_archived());
                            newCase.setIs_recently_change(case_.getIs_recently_changed());
                            newCase.setIs_seen_doctor(case_.getIs_seen_doctor());

                            if(case_.getLocation()!=null && !case_.getLocation().equals("")) {
                                newCase.setLocation(case_.getLocation());
                            }else{
                                newCase.setLocation("");

                            }

                            newCase.setNewest_photo_time(case_.getNewest_photo_time());

                            if(case_.getNickname()!=null && !case_.getNickname().equals("")) {
                                newCase.setNickname(case_.getNickname());
                            }else{
                                newCase.setNickname("");

                            }
                            newCase.setPatient_id_case(case_.getPatient_id());
                            newCase.setUpdated_time_case(case_.getUpdated_time());
                            newCase.setOldest_photo_time(case_.getOldest_photo_time());
                            newCase.setReminder_time(case_.getReminder_time());
                            if(case_.getSymptoms()!=null && !case_.getSymptoms().equals("")) {
                                newCase.setSymptoms(case_.getSymptoms());
                            }else{
                                newCase.setSymptoms("");
                            }
                            newCase.setDoctorOpinionEncrypted(case_.getDoctor_opinion());
                            newCase.setFirstNoticedEncrypted(case_.getFirst_noticed());
                            newCase.setSymptomsEncrypted(case_.getSymptoms());

                            if(case_.getLocation()!=null && !case_.getLocation().equals("")) {
                                newCase.setLocation(case_.getLocation());
                            }else{
                                newCase.setLocation("");

                            }

                            // share_case_id must be set before the latest chat message lookup,
                            // which reads it back.
                            int shareCaseID = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseID(newCase.getCase_id());
                            newCase.setShare_case_id(shareCaseID);

                            // "Pending" takes priority over "Shared". With no pending users, the
                            // shared-user list is stored even when empty, and the status stays
                            // "Share".
                            List<User> shareCaseUsers = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(newCase.getCase_id(),AppManager.getInstance().getMyUserID(),"pending");

                            newCase.setSharingStatus("Share");

                            if(!shareCaseUsers.isEmpty()){
                                newCase.setSharingStatus("Pending");
                            }else{
                                shareCaseUsers=DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(newCase.getCase_id(),AppManager.getInstance().getMyUserID(),"Shared");
                                if(!shareCaseUsers.isEmpty()){
                                    newCase.setSharingStatus("Shared");
                                }
                            }

                            newCase.setShareCaseUsers(shareCaseUsers);

                            ChatMessageFull chatMessageFull = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getLatestChatMessage(newCase.getShare_case_id(), AppManager.getInstance().getMyUserID());
                            if(chatMessageFull != null) {
                                newCase.setChatMessageUSername(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getUsername(chatMessageFull.getUser_id_sender()));
                            }
                            newCase.setChatMessageFull(chatMessageFull);

                            Image image;
                            List<Image> imagesListArea = new ArrayList<>();
                            List<Image> imagesListCloseup = new ArrayList<>();
                            // Soft-deleted images are excluded.
                            String selectQueryImage = "SELECT * FROM "+Image+" where ( case_id = " + newCase.getCase_id() + " AND is_deleted == 0 )";

                            // Java monitors are reentrant, so locking db again inside the outer
                            // synchronized block on the same thread does not block.
                            synchronized (db) {
                                Cursor cursorImages = db.rawQuery(selectQueryImage, null);
                                if (cursorImages.moveToFirst()) {
                                    do {
                                        image = new Image();
                                        image.setIs_closeup(cursorImages.getInt(1));
                                        image.setArea_image_id(cursorImages.getInt(2));
                                        image.setCase_id(cursorImages.getInt(3));
                                        image.setCreated_time(cursorImages.getInt(4));
                                        image.setImage_id(cursorImages.getInt(5));
                                        image.setImage_name(cursorImages.getString(6));
                                        image.setImage_url(cursorImages.getString(7));
                                        image.setIs_archived_image(cursorImages.getInt(8));
                                        image.setOrigin_x(cursorImages.getInt(9));
                                        image.setOrigin_y(cursorImages.getInt(10));
                                        image.setUpdated_time(cursorImages.getInt(11));

                                        // Only is_closeup 0 counts as an area image. Any other
                                        // value goes to the closeup list.
                                        if( image.getIs_closeup() == 0 ){
                                            imagesListArea.add(image);
                                        } else {
                                            imagesListCloseup.add(image);
                                        }

                                    } while (cursorImages.moveToNext());
                                }
                                cursorImages.close();
                            }

                            newCase.setAreaImages(imagesListArea);
                            newCase.setCloseupImages(imagesListCloseup);

                            // Descending order: by created_time when both images have a nonzero
                            // updated_time, otherwise by image_id.
                            Collections.sort(imagesListArea, new Comparator<Image>() {
                                @Override
                                public int compare(Image img1,  Image img2) {
                                    return img1.getUpdated_time() != 0 && img2.getUpdated_time() != 0 ? Long.valueOf(img2.getCreated_time()).compareTo(Long.valueOf(img1.getCreated_time())) : Integer.valueOf(img2.getImage_id()).compareTo(Integer.valueOf(img1.getImage_id()));
                                }
                            });

                            Collections.sort(imagesListCloseup, new Comparator<Image>() {
                                @Override
                                public int compare(Image img1,  Image img2) {
                                    return img1.getUpdated_time() != 0 && img2.getUpdated_time() != 0 ? Long.valueOf(img2.getCreated_time()).compareTo(Long.valueOf(img1.getCreated_time())) : Integer.valueOf(img2.getImage_id()).compareTo(Integer.valueOf(img1.getImage_id()));
                                }
                            });

                            casesListDeypted.add(newCase);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            List<CaseModel> overdueRemindersList = new ArrayList<>();
            for(int j=0;j<casesListDeypted.size();j++){
                // A reminder_time of 0 means no reminder, and such a case is never overdue.
                if(casesListDeypted.get(j).getReminder_time()!=0){
                    long currentTime = System.currentTimeMillis();
                    // created_time is in seconds. The L suffixes keep the arithmetic in long,
                    // because in int, seconds × 1000 overflows for any value above 2,147,483.
                    // Example: created 1,000,000 s with a reminder of 7 gives 1,000,000,000 + 7 ×
                    // 86,400,000 = 1,604,800,000 ms. The case is overdue only once the clock is
                    // strictly past that.
                    long timeOfCasebeingCreated = casesListDeypted.get(j).getCreated_time_case()*1000L;
                    // reminder time is counted in days from the case's creation
                    if(currentTime > (timeOfCasebeingCreated+((casesListDeypted.get(j).getReminder_time())*1000L*86400L) )){
                        overdueRemindersList.add(casesListDeypted.get(j));
                    }

                }
            }

            // Patients without overdue cases are left out of both the map and the header list.
            if (!overdueRemindersList.isEmpty()) {

                overdueRemindersList = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getSortedListOfCases(overdueRemindersList);
                _listDataChild1.put(patient.getPatient_id(), overdueRemindersList);
                headers.add(patient);
            }


        }

        // Order matters: the map goes first and the headers second.
        data.add(_listDataChild1);
        data.add(headers);
        return data;

    }

    /**
     * Counts cases of userID's patients that have an outgoing share request still awaiting an
     * answer. The result is a number of cases, not a number of share rows.
     */
    public int getCountAllCasesWhichArePendingForReviewFromUserID(int userID,int isArchived){
        List<ShareCase> shareCasesList = new ArrayList<>();
        List<Case> casesList = new ArrayList<>();
        String selectQueryPatient;
        List<Patient> patientList = new ArrayList<>();
        // Same patient selection as in getAllCasesWhichAreOverdueFromUserID.
        if(userID == AppManager.getInstance().getMyUserID()){
            selectQueryPatient = "SELECT * FROM "+Patient+" where (user_id = "+userID+")";
        }else{
            selectQueryPatient = "SELECT * FROM "+Patient+" where (patient_id = "+userID+")";
        }

        Cursor cursor;

        synchronized (db) {
            cursor = db.rawQuery(selectQueryPatient, null);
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
            cursor.close();
        }

        // share requests sent to other users that are still waiting for an answer
        String selectQueryShareCases = "SELECT * FROM "+ShareCase+" where (shared_with_user_id != "+userID+ " AND request_time != " +0+ " AND accept_time = "+0+ " AND cancel_time = "+0+ " AND reject_time = "+0+ " AND stop_reviewing_time = "+0+")";

        synchronized (db) {
            cursor = db.rawQuery(selectQueryShareCases, null);
            if (cursor.moveToFirst()) {
                do {
                    ShareCase shareCase = new ShareCase();
                    shareCase.setAccept_time(cursor.getInt(1));
                    shareCase.setCancel_time(cursor.getInt(2));
                    shareCase.setCase_id(cursor.getInt(3));
                    shareCase.setCreated_time(cursor.getInt(4));
                    // Column 5 is not read.
                    shareCase.setIs_auto_accept_user(cursor.getInt(6));
                    shareCase.setReject_time(cursor.getInt(7));
                    shareCase.setRequest_time(cursor.getInt(8));
                    shareCase.setShare_case_id(cursor.getInt(9));
                    shareCase.setShared_with_user_id(cursor.getInt(10));
                    shareCase.setStop_reviewing_time(cursor.getInt(11));
                    shareCase.setUpdated_time(cursor.getInt(12));

                    shareCasesList.add(shareCase);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Runs one query per patient and share-row pair, so the cost grows with their product.
        for(int i=0;i<patientList.size();i++){
            String selectQueryCases ;
            Patient patient = patientList.get(i);
            for(int j=0;j<shareCasesList.size();j++){

                // Matching on both patient_id and case_id restricts the count to shared cases
                // belonging to the selected patients.
                selectQueryCases = "SELECT * FROM "+Case+" where (patient_id = " + patient.getPatient_id() + " AND case_id = " +shareCasesList.get(j).getCase_id()+ " )";

                synchronized (db) {
                    cursor = db.rawQuery(selectQueryCases, null);
                    if (cursor.moveToFirst()) {
                        do {
                            Case case_ = new Case();
                            case_.setCase_id(cursor.getInt(1));

                            // A case shared with several users matches several share rows. Cases
                            // for which the check returns true are not added again.
                            if (!checkIfCaseIsAlreadyAddedInList2(case_.getCase_id(), casesList)) {
                                case_.setCreated_time(cursor.getInt(2));
                                case_.setDoctor_opinion(cursor.getString(3));
                                case_.setFirst_noticed(cursor.getString(4));
                                case_.setIs_archived(cursor.getInt(5));
                                case_.setIs_recently_changed(cursor.getInt(6));
                                case_.setIs_seen_doctor(cursor.getInt(7));
                                case_.setLocation(cursor.getString(8));
                                case_.setNewest_photo_time(cursor.getInt(9));
                                case_.setNickname(cursor.getString(10));
                                case_.setOldest_photo_time(cursor.getInt(11));
                                case_.setPatient_id(cursor.getInt(12));
                                case_.setRecent_changes_description(cursor.getString(13));
                                case_.setReminder_time(cursor.getLong(14));
                                case_.setSymptoms(cursor.getString(15));
                                case_.setUpdated_time(cursor.getInt(16));

                                casesList.add(case_);

                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }

        }

        return casesList.size();

    }

}
