/*
 * Sits between the rest of the app and the local database held in myDatabase. Most methods pass
 * their arguments straight through, while a few turn server sync responses into row inserts, id
 * updates and deletes. getInstance must run before anything else, because it creates the single
 * manager and opens the shared database that every instance method uses. A sync response is stored
 * with setSyncDataResponse and then written out by saveDataToDB;
 * setSyncSharingResponseAndSaveToDatabase stores and writes shared-case data in one call.
 * getAllCasesFromDBAndSetToOurDataSetMapInDataBaseManager rebuilds a response from stored rows and
 * fills the in-memory case list and per-patient maps, and clearAllDataSets empties them again.
 */
package com.selvirio.dermlitex.managers;

import android.content.Context;

import com.selvirio.dermlitex.DataModels.Case;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Patient_;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.RequestData;
import com.selvirio.dermlitex.ResponseModels.CaseNewRecord;
import com.selvirio.dermlitex.ResponseModels.Data;
import com.selvirio.dermlitex.ResponseModels.FetchReviewResponseModel;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.OtherDevicesRecords;
import com.selvirio.dermlitex.ResponseModels.Patient;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.ResponseModels.PatientNewRecords;
import com.selvirio.dermlitex.ResponseModels.Settings;
import com.selvirio.dermlitex.ResponseModels.ShareCase;
import com.selvirio.dermlitex.ResponseModels.SharingRecipientUser;
import com.selvirio.dermlitex.ResponseModels.SyncDataResponseModel;
import com.selvirio.dermlitex.ResponseModels.SyncSharingItemsResponseModel;
import com.selvirio.dermlitex.ResponseModels.User;
import com.selvirio.dermlitex.database.DermlitexDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide wrapper reached through getInstance; its instance fields keep cached responses and
 * case groupings between calls.
 */
public class DatabaseManager {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static DatabaseManager dbManager = null;
    /**
     * Replaced by the context passed to each getInstance call, so it always holds the most recent
     * one.
     */
    private static Context contextMain;
    /**
     * Static and package-visible; assigned once, in the same getInstance branch that creates
     * dbManager, so it stays null until that first call.
     */
    static DermlitexDatabase myDatabase = null;
    /**
     * Flat list of every case copied during a rebuild; entries accumulate across rebuilds until
     * clearAllDataSets empties it.
     */
    private List<Case> allCasesList = new ArrayList<>();
    /**
     * Patient id to that patient's cases whose is_archived flag is 0.
     */
    private HashMap <Integer, List<Case>> listDataChild = new HashMap<>();
    /**
     * Patient id to that patient's cases whose is_archived flag is 1.
     */
    private HashMap <Integer, List<Case>> listDataChildCasesArchived = new HashMap<>();
    /**
     * Null until a response is set or built from the database; saveDataToDB writes nothing while
     * it is null.
     */
    private SyncDataResponseModel syncDataResponse;
    /**
     * Starts as an empty model so getFetchReviewResponseModel returns an object before any review
     * response has been saved.
     */
    private FetchReviewResponseModel fetchReviewResponse = new FetchReviewResponseModel();
    /**
     * Starts as an empty model; the accepted-for-review queries pass this object to the database,
     * so their results depend on the last sharing response stored.
     */
    private SyncSharingItemsResponseModel syncSharingResponse = new SyncSharingItemsResponseModel();

    public SyncSharingItemsResponseModel getSyncSharingResponse() {
        return syncSharingResponse;
    }

    /**
     * Keeps the response for the later accepted-for-review queries, then writes its share cases,
     * cases, images, patients and users in that order. getData() and each of its lists must be
     * non-null, since none are checked here and any exception propagates to the caller.
     */
    public void setSyncSharingResponseAndSaveToDatabase(SyncSharingItemsResponseModel syncSharingResponse) {
        this.syncSharingResponse = syncSharingResponse;

        for(int i = 0; i < syncSharingResponse.getData().getShare_cases().size(); i++){

            ShareCase shareCase = syncSharingResponse.getData().getShare_cases().get(i);
            myDatabase.addShareCase(shareCase);
        }

        for(int i = 0; i < syncSharingResponse.getData().getCases().size(); i++){
            myDatabase.addCase(syncSharingResponse.getData().getCases().get(i));
        }

        for(int i = 0; i < syncSharingResponse.getData().getImages().size(); i++){
            Image image = syncSharingResponse.getData().getImages().get(i);
            myDatabase.addImage(image);

            //Save also the tile image...
            Image imageThumbnail = new Image();
            imageThumbnail.setCase_id(image.getCase_id());
            imageThumbnail.setImage_url(AppManager.getInstance().getItsTilePath(image.getImage_url(), image.getIs_closeup() ));
            imageThumbnail.setImage_id(image.getImage_id());
            imageThumbnail.setImage_name(AppManager.getInstance().getItsTilePath(image.getImage_url(), image.getIs_closeup()));
            imageThumbnail.setImageLocalPath(image.getImageLocalPath());
            imageThumbnail.setIs_closeup(image.getIs_closeup());
            imageThumbnail.setIs_archived(image.getIs_archived());
            imageThumbnail.setIs_archived_image(image.getIs_archived_image());
            imageThumbnail.setArea_image_id(image.getArea_image_id());
            imageThumbnail.setCreated_time(image.getCreated_time());
            imageThumbnail.setUpdated_time(image.getUpdated_time());
            imageThumbnail.setIsCheckedInGridDisplay(image.isCheckedInGridDisplay());
            imageThumbnail.setOrigin_y(image.getOrigin_y());
            imageThumbnail.setOrigin_x(image.getOrigin_x());
            imageThumbnail.setIs_deleted(image.getIs_deleted());

            myDatabase.addImage(imageThumbnail);

        }

        for(int i = 0; i < syncSharingResponse.getData().getPatients().size(); i++){
            myDatabase.addPatient(syncSharingResponse.getData().getPatients().get(i));
        }

        for(int i = 0; i < syncSharingResponse.getData().getUser().size(); i++){
            // Only the username and user id are copied into a fresh User before it is stored;
            // other fields of the received user are not passed on.
            User user = new User();
            user.setUsername(syncSharingResponse.getData().getUser().get(i).getUsername());
            user.setUser_id(syncSharingResponse.getData().getUser().get(i).getUser_id());
            myDatabase.addSyncUser(user);
        }
    }

    /**
     * The count and list queries below are thin pass-throughs; the list variants hand the caller's
     * map and header list to the database method along with the user id and archive flag.
     */
    public int getCountAllCasesWhichAreOverdueFromUserID(int userID, int isArchived){
        int count = myDatabase.getCountAllCasesWhichAreOverdueFromUserID(userID, isArchived);
        return count;
    }

    public ArrayList getAllCasesWhichAreOverdueFromUserID(int userID,int isArchived,
                                                          HashMap<Integer, List<CaseModel>> _listDataChild,
                                                          List<PatientDecrypted> _listDataHeader){
        return myDatabase.getAllCasesWhichAreOverdueFromUserID(userID, isArchived,
                _listDataChild,
                _listDataHeader);
    }


    public int getCountAllCasesWhichArePendingForReviewFromUserID(int userID, int isArchived){
        int count = myDatabase.getCountAllCasesWhichArePendingForReviewFromUserID(userID, isArchived);
        return count;
    }

    public ArrayList getAllCasesWhichArePendingForReviewFromUserID(int userID, int isArchived,
                                                                   HashMap<Integer, List<CaseModel>> _listDataChild,
                                                                   List<PatientDecrypted> _listDataHeader){
        return myDatabase.getAllCasesWhichArePendingForReviewFromUserID(userID, isArchived,
                _listDataChild,
                _listDataHeader);
    }

    public int getCountAllCasesWhichAreSharedForReviewFromUserID(int userID, int isArchived){
        int count = myDatabase.getCountAllCasesWhichAreSharedForReviewFromUserID(userID, isArchived);
        return count;
    }

    public ArrayList getAllCasesWhichAreSharedForReviewFromUserID(int userID, int isArchived,
                                                                  HashMap<Integer, List<CaseModel>> _listDataChild,
                                                                  List<PatientDecrypted> _listDataHeader){
        return myDatabase.getAllCasesWhichAreSharedForReviewFromUserID(userID, isArchived,
                _listDataChild,
                _listDataHeader);
    }

    public int getCountAllCasesWhichArePreviouslySharedForReviewFromUserID(int userID, int isArchived){
        int count = myDatabase.getCountAllCasesWhichArePreviouslySharedForReviewFromUserID(userID, isArchived);
        return count;
    }

    public ArrayList getAllCasesWhichArePreviouslySharedForReviewFromUserID(int userID, int isArchived,
                                                                            HashMap<Integer, List<CaseModel>> _listDataChild,
                                                                            List<PatientDecrypted> _listDataHeader){
        return myDatabase.getAllCasesWhichArePreviouslySharedForReviewFromUserID(userID, isArchived,
                _listDataChild,
                _listDataHeader);
    }

    /**
     * Uses the cached sharing response, so before any sharing response has been set it queries
     * with the empty model created at construction or by clearAllDataSets.
     */
    public int getCountAllSharedCasesWhichAreAcceptedForReviewToUserID(int userID, int isArchived){
        int count = myDatabase.getCountAllCasesWhichAreAcceptedForReviewToUserID(userID, isArchived,syncSharingResponse);
        return count;
    }

    /**
     * Also relies on the cached sharing response rather than on anything returned from the
     * database alone.
     */
    public ArrayList getAllSharedCasesWhichAreAcceptedForReviewToUserID(int userID, int isArchived,
                                                                        HashMap<Integer, List<CaseModel>> _listDataChild,
                                                                        List<PatientDecrypted> _listDataHeader){

        return myDatabase.getAllCasesWhichAreAcceptedForReviewToUserID(userID, isArchived,syncSharingResponse);
    }

    public List<User> getShareCaseUsers(int caseId, int userID, String sharingAction){
        return myDatabase.getShareCaseUsers(caseId, userID, sharingAction);
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller alter the cached grouping.
     */
    public HashMap<Integer, List<Case>> getListDataChild() {
        return listDataChild;
    }

    public List<Case> getAllCasesList() {
        return allCasesList;
    }

    /**
     * Live map of archived cases, shared with the caller in the same way.
     */
    public HashMap<Integer, List<Case>> getListDataChildArchive() {
        return listDataChildCasesArchived;
    }

    /**
     * Empties the cached lists and maps in place, so references handed out earlier see them empty.
     * The two response models are replaced with fresh empty ones rather than null, keeping their
     * getters non-null, while the sync response goes back to null.
     */
    public void clearAllDataSets(){
        allCasesList.clear();
        listDataChild.clear();
        listDataChildCasesArchived.clear();

        if(syncDataResponse != null) {
            syncDataResponse = null;
        }

        fetchReviewResponse = new FetchReviewResponseModel();
        syncSharingResponse = new SyncSharingItemsResponseModel();
    }

    public SyncDataResponseModel getSyncDataResponse() {
        return syncDataResponse;
    }

    /**
     * Must be called before saveDataToDB, which reads this field rather than taking a parameter.
     */
    public void setSyncDataResponse(SyncDataResponseModel syncDataResponse) {
        this.syncDataResponse = syncDataResponse;
    }

    /**
     * Looks up by image url whether the upload flag is already set for that image.
     */
    public boolean checkIfImageAlreadyUploadedOnDropbox(String url){
        return myDatabase.checkIfImageAlreadyUploadedOnDropbox(url);
    }

    /**
     * Marks the image with this url as uploaded, the flag that
     * checkIfImageAlreadyUploadedOnDropbox reads.
     */
    public void updateDropboxVariableAfterUploadingTheImage(String url){
        myDatabase.updateDropboxVariableAfterUploadingTheImage(url);
    }

    /**
     * The context is stored on every call, but the database is opened only on the first call, with
     * that first context.
     */
    public static DatabaseManager getInstance(Context context) {
        contextMain = context;
        if (dbManager == null) {
            dbManager = new DatabaseManager();
            myDatabase = DermlitexDatabase.getInstance(context);
        }
        return dbManager;
    }

    public void dropAllTables(){
        myDatabase.dropAllTables();
    }

    /**
     * Shared by the nested retries of saveDataToDB and counts failed attempts of the whole method.
     */
    static int retriesCounter = 0;
    /**
     * Writes the cached sync response in a fixed order: records from other devices, then server
     * ids for rows created on this device, then deletions, then clearing the deleted-records log
     * and stamping the sync time. Each item sits in its own try block so one failing row does not
     * stop the rest. Exceptions outside those blocks, such as a null list from the response, reach
     * the outer handler, which retries the whole method.
     */
    public void saveDataToDB(){

        try{
            // With no response or no data, nothing is written and the sync time is not updated.
            if(syncDataResponse != null && syncDataResponse.getData() != null) {

                // Rows created or changed on other devices; patients are stored before the cases,
                // images and share statuses that refer to them.
                if (syncDataResponse.getData().getOther_devices_records() != null) {
                    for (int i = 0; i< syncDataResponse.getData().getOther_devices_records().getPatients().size(); i++) {
                        try {
                            myDatabase.addPatient(syncDataResponse.getData().getOther_devices_records().getPatients().get(i));
                        }catch (Exception e){}
                    }

                    for (int i = 0; i< syncDataResponse.getData().getOther_devices_records().getCases().size(); i++) {
                        try {
                            myDatabase.addCase(syncDataResponse.getData().getOther_devices_records().getCases().get(i));
                        }catch (Exception e){}
                    }

                    for (int i = 0; i< syncDataResponse.getData().getOther_devices_records().getSettings().size(); i++) {
                        try {
                            myDatabase.addSettings(syncDataResponse.getData().getOther_devices_records().getSettings().get(i));
                        }catch (Exception e){}
                    }

                    for (int i = 0; i< syncDataResponse.getData().getOther_devices_records().getUser().size(); i++) {
                        try {
                            myDatabase.addUser(syncDataResponse.getData().getOther_devices_records().getUser().get(i));
                        }catch (Exception e){}
                    }

                    for (int i = 0; i< syncDataResponse.getData().getOther_devices_records().getUser_share_statuses().size(); i++) {
                        try {
                            myDatabase.addUserShareStatus(syncDataResponse.getData().getOther_devices_records().getUser_share_statuses().get(i));
                        }catch (Exception e){}
                    }

                    for (int i = 0; i< syncDataResponse.getData().getOther_devices_records().getImages().size(); i++) {
                        try {
                            myDatabase.addImage(syncDataResponse.getData().getOther_devices_records().getImages().get(i));

                            Image image = syncDataResponse.getData().getOther_devices_records().getImages().get(i);
                            myDatabase.addImage(image);

                            //Save also the tile image...
                            Image imageThumbnail = new Image();
                            imageThumbnail.setCase_id(image.getCase_id());
                            imageThumbnail.setImage_url(AppManager.getInstance().getItsTilePath(image.getImage_url(), image.getIs_closeup() ));
                            imageThumbnail.setImage_id(image.getImage_id());
                            imageThumbnail.setImage_name(AppManager.getInstance().getItsTilePath(image.getImage_url(), image.getIs_closeup()));
                            imageThumbnail.setImageLocalPath(image.getImageLocalPath());
                            imageThumbnail.setIs_closeup(image.getIs_closeup());
                            imageThumbnail.setIs_archived(image.getIs_archived());
                            imageThumbnail.setIs_archived_image(image.getIs_archived_image());
                            imageThumbnail.setArea_image_id(image.getArea_image_id());
                            imageThumbnail.setCreated_time(image.getCreated_time());
                            imageThumbnail.setUpdated_time(image.getUpdated_time());
                            imageThumbnail.setIsCheckedInGridDisplay(image.isCheckedInGridDisplay());
                            imageThumbnail.setOrigin_y(image.getOrigin_y());
                            imageThumbnail.setOrigin_x(image.getOrigin_x());
                            imageThumbnail.setIs_deleted(image.getIs_deleted());

                            myDatabase.addImage(imageThumbnail);

                        }catch (Exception e){}
                    }
                }


                // Rows first created on this device come back paired with the ids the server
                // assigned to them.
                if(syncDataResponse.getData() != null) {
                    for (int i = 0; i< syncDataResponse.getData().getRequest_records().getNew_records().getCases().size(); i++) {
                        try {
                            CaseNewRecord caseNewRecord = syncDataResponse.getData().getRequest_records().getNew_records().getCases().get(i);
                            // A missing sync time of 0 is replaced with the current time before it
                            // is used.
                            if(caseNewRecord.getSyncTime() == 0){
                                caseNewRecord.setSyncTime(AppManager.getInstance().getCurrentTime());
                            }
                            // The row's updated time is set two below the sync time; with a sync
                            // time of 1000 the row is stamped 998.
                            updateItemIDAfterSynchingNewlyAddedItemsWithServer("Case_", caseNewRecord.getDevice_case_id(), caseNewRecord.getServer_case_id(), caseNewRecord.getSyncTime()-2);
                            // Runs after the case row gets its server id, moving images that still
                            // point at the device case id onto the server id.
                            updateCaseIdsOfNewlyAddedImagesAfterSynching(caseNewRecord.getDevice_case_id(), caseNewRecord.getServer_case_id());
                            // A new case with a reminder (Settings' automatic reminders) gets its
                            // alarm now that it has its server id, which keys the alarm.
                            for (List<CaseModel> cases : AppManager.getInstance().getListDataChildCases().values()) {
                                for (CaseModel newCase : cases) {
                                    if (caseNewRecord.getDevice_case_id().equals(newCase.getCase_id_case()) && newCase.getReminder_time() != 0) {
                                        // The server id is set on the case before setAlarm
                                        // receives it.
                                        newCase.setCase_id(caseNewRecord.getServer_case_id());
                                        AppManager.getInstance().setAlarm(AppManager.getInstance().getCalendarForReminder("" + newCase.getReminder_time()), newCase);
                                    }
                                }
                            }
                        }catch (Exception e){

                        }
                    }
                }

                if(syncDataResponse.getData() != null) {
                    // Patients get the same id remapping and time stamping as cases, without any
                    // image update or alarm.
                    for (int i = 0; i< syncDataResponse.getData().getRequest_records().getNew_records().getPatients().size(); i++) {
                        try {
                            PatientNewRecords patientNewRecords = syncDataResponse.getData().getRequest_records().getNew_records().getPatients().get(i);
                            if(patientNewRecords.getSyncTime() == 0){
                                patientNewRecords.setSyncTime(AppManager.getInstance().getCurrentTime());
                            }
                            updateItemIDAfterSynchingNewlyAddedItemsWithServer("Patient", patientNewRecords.getDevice_patient_id(), patientNewRecords.getServer_patient_id(), patientNewRecords.getSyncTime()-2);
                        }catch (Exception e){

                        }
                    }
                }

                // Ids of patients and cases deleted on other devices, removed here by their
                // numeric id.
                if(syncDataResponse.getData().getOther_deleted_records() != null) {
                    for (int i = 0; i< syncDataResponse.getData().getOther_deleted_records().getPatients().size(); i++) {
                        try {
                            int deletedPatientID = syncDataResponse.getData().getOther_deleted_records().getPatients().get(i);
                            myDatabase.deletePatient(deletedPatientID, "");
                        }catch (Exception e){

                        }
                    }
                }

                if(syncDataResponse.getData().getOther_deleted_records() != null) {
                    for (int i = 0; i< syncDataResponse.getData().getOther_deleted_records().getCases().size(); i++) {
                        try {
                            int deletedCaseID = syncDataResponse.getData().getOther_deleted_records().getCases().get(i);
                            myDatabase.deleteCase(deletedCaseID, "");
                        }catch (Exception e){

                        }
                    }
                }

                // Ids the server reports under this device's own deleted items, removed locally in
                // the same way.
                if(syncDataResponse.getData() != null) {
                    for (int i = 0; i< syncDataResponse.getData().getRequest_records().getDeleted_items().getPatients().size(); i++) {
                        try {
                            int deletedPatientID = syncDataResponse.getData().getRequest_records().getDeleted_items().getPatients().get(i);
                            myDatabase.deletePatient(deletedPatientID, "");
                        }catch (Exception e){

                        }
                    }
                }

                if(syncDataResponse.getData() != null) {
                    for (int i = 0; i< syncDataResponse.getData().getRequest_records().getDeleted_items().getCases().size(); i++) {
                        try {
                            int deletedCaseID = syncDataResponse.getData().getRequest_records().getDeleted_items().getCases().get(i);
                            myDatabase.deleteCase(deletedCaseID, "");
                        }catch (Exception e){

                        }
                    }
                }

                // Runs only after every step above: clears the deleted-records log for the current
                // user and records the current time under the "SYNC" key that
                // getLastSyncTimeOfCurrentUser reads back. Both go through getInstance, which also
                // replaces contextMain with AppManager's context.
                DatabaseManager.getInstance(AppManager.getInstance().getContext()).deleteFromDeletedRecords(AppManager.getInstance().getMyUserID());
                DatabaseManager.getInstance(AppManager.getInstance().getContext()).updateSyncTimeUser(AppManager.getInstance().getMyUserID(), AppManager.getInstance().getCurrentTime(), "SYNC");
            }
        }catch(Exception e){

            // Waits one second and reruns the whole method. Tracing the counter: failures one, two
            // and three raise it to 1, 2 and 3, each below 4, so the method runs again; a fourth
            // failure raises it to 4, which resets it to 0 and ends the retries, giving four
            // attempts in all.
            System.out.println("Exception in saving data to database: " + e.getMessage());
            try {
                Thread.sleep(1000);
                retriesCounter++;
                if(retriesCounter < 4){
                    saveDataToDB();
                }else{
                    retriesCounter = 0;
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Stores each recipient one by one, in list order.
     */
    public void addSharingRecipientsToOurUsers(List<SharingRecipientUser> users){
        for(int i = 0; i < users.size(); i++) {

            myDatabase.addSharingRecipientToOurUsers(users.get(i));
        }
    }

    /**
     * Builds the response from stored rows, reusing the cached response if one exists. Patients,
     * settings and share statuses are replaced outright, but cases and images are appended with
     * addAll, so on a reused response they are added to the earlier ones.
     */
    public SyncDataResponseModel getDataFromDatabase(int userID){

        if(syncDataResponse == null) {
            syncDataResponse = new SyncDataResponseModel();
            // Runs only on a freshly created model, to give it a Data object before it is filled.
            if(syncDataResponse.getData() == null){
                syncDataResponse.setData(new Data());
            }
        }

        // Either path can reach here without other-devices records, so they are created before the
        // lists are filled.
        if(syncDataResponse.getData().getOther_devices_records() == null){
            syncDataResponse.getData().setOther_devices_records(new OtherDevicesRecords());
        }

        syncDataResponse.getData().getOther_devices_records().setPatients(myDatabase.getAllPatients(userID));

        // Cases are gathered per patient, using both the server patient id and the local patient
        // id.
        for(int i = 0; i < syncDataResponse.getData().getOther_devices_records().getPatients().size(); i++){
            int patientID = syncDataResponse.getData().getOther_devices_records().getPatients().get(i).getPatient_id();
            String patientIDLocal = syncDataResponse.getData().getOther_devices_records().getPatients().get(i).getPatient_id_local();
            syncDataResponse.getData().getOther_devices_records().getCases().addAll(myDatabase.getPatientCases(patientID, patientIDLocal));
        }


        // Images are gathered per case using the server case id only.
        for(int i = 0; i < syncDataResponse.getData().getOther_devices_records().getCases().size(); i++){
            int caseID = syncDataResponse.getData().getOther_devices_records().getCases().get(i).getCase_id();
            String caseIDLocal = syncDataResponse.getData().getOther_devices_records().getCases().get(i).getCase_id_local();
            syncDataResponse.getData().getOther_devices_records().getImages().addAll(myDatabase.getAllImages(caseID));
        }

        // Settings and share statuses are loaded by user rather than per patient.
        syncDataResponse.getData().getOther_devices_records().setSettings(myDatabase.getSettings(userID));
        syncDataResponse.getData().getOther_devices_records().setUser_share_statuses(myDatabase.getUserShareStatus(userID));

        return syncDataResponse;
    }

    /**
     * Always loads the settings of AppManager's current user.
     */
    public List<Settings> getSettings(){
        return myDatabase.getSettings(AppManager.getInstance().getMyUserID());
    }

    /**
     * Stores through the same addSettings call that sync uses for settings from other devices.
     */
    public void updateSettings(Settings settings){
        myDatabase.addSettings(settings);
    }

    /**
     * Counts the cases stored for the given patient id.
     */
    public int getCaseCount(int patientID){
       return myDatabase.getCountOfPatientCases(patientID);
    }

    public void deleteCase(int caseID, String caseIDString){
         myDatabase.deleteCase(caseID, caseIDString);
    }

    public void deletePatient(int patientID, String patientIDString){
        myDatabase.deletePatient(patientID, patientIDString);
    }

    public List<Patient> getAllPatients(int userID){
        return myDatabase.getAllPatients(userID);
    }

    /**
     * Replaces the cached review response that getFetchReviewResponseModel returns.
     */
    public void saveFetchReviewResponse(FetchReviewResponseModel response){
        fetchReviewResponse = response;
    }

    public void addNewCaseWithEncryptedDataMembers(CaseModel Case){
        myDatabase.addNewCaseWithEncryptedDataMembers(Case);
    }

    public int getShareCaseID(int caseID){
        return myDatabase.getShareCaseID(caseID);
    }

    public int getShareCaseIDWithThisUser(int caseID, int sharedWithUserID){
        return myDatabase.getShareCaseIDWithThisUser(caseID, sharedWithUserID);
    }

    public int getCaseIDOfThisShareCase(int shareCaseID){
        return myDatabase.getCaseIDOfThisShareCase(shareCaseID);
    }

    /**
     * The case id string is passed with the image so the database can link it to a case that may
     * not yet have a server id.
     */
    public void saveNewImage(Image image, String caseIDString){
        myDatabase.addNewImage(image, caseIDString);
    }

    public void saveNewPatient(Patient_ newPatient){
        myDatabase.addNewPatient(newPatient);
    }

    public void updatePatient(Patient newPatient){
        myDatabase.updatePatient(newPatient);
    }

    /**
     * Recovers each image one by one, in list order.
     */
    public void recoverImages(List<Image> images){
        for(int i = 0; i < images.size(); i++){
            myDatabase.recoverImage(images.get(i));
        }
    }

    /**
     * Sets each image's deleted flag to one through the database.
     */
    public void deleteImages(List<Image> images){
        for(int i = 0; i < images.size(); i++){
            myDatabase.setIsDeletedFlagForImageToOne(images.get(i));
        }
    }

    /**
     * Lists images that are due to be removed from remote storage.
     */
    public List<Image> getImagesToDeleteFromAWSANDDropboxAndOurDermLite(){

        return myDatabase.getImagesToDeleteFromAWSANDDropboxAndOurDermLite();
    }

    /**
     * Archives each image one by one, in list order.
     */
    public void archiveImages(List<Image> images){
        for(int i = 0; i < images.size(); i++){
            myDatabase.archiveImage(images.get(i));
        }
    }

    public void saveImageIdOfNewlyAddedImageAfterSynching(Image image){
        myDatabase.saveImageIdOfNewlyAddedImageAfterSynching(image);
    }

    public void deleteImage(String photoUrl){
        myDatabase.deleteImage(photoUrl);
    }

    public ChatMessageFull getLatestChatMessage(int caseID, int userID){
        return myDatabase.getLatestChatMessage(caseID, userID);
    }

    public ChatMessageFull getLatestChatMessageWithThisUser(int shareCaseID, int myUserID, int secondUserID){
        return myDatabase.getLatestChatMessageWithThisUser(shareCaseID, myUserID, secondUserID);
    }

    public String getUsername(int userID){
        return myDatabase.getUsername(userID);
    }

    public int getUserID(String username){
        return myDatabase.getUserID(username);
    }

    public String getUserEmail(int userID){
        return myDatabase.getUserEmail(userID);
    }

    public int getUserIDOfThisShareCase(int shareCaseID){
        return myDatabase.getUSerIDOfThisShareCase(shareCaseID);
    }

    /**
     * Adds each message in list order; checkIfThisChatMessageAlreadyExists is a separate call and
     * is not consulted here.
     */
    public void  addChatMessage(List<ChatMessageFull> messages){

        for(int i = 0; i <messages.size(); i++){
            myDatabase.addChatMessage(messages.get(i));
        }
    }

    public boolean checkIfThisChatMessageAlreadyExists(int chat_id){
        return  myDatabase.checkIfThisChatMessageAlreadyExists(chat_id);
    }

    public ShareCase getShareCaseWithThisUser(int caseID, int userID){
        return myDatabase.getShareCaseWithThisUser(caseID, userID);
    }

    /**
     * Table and field names are passed straight to the database, as in
     * getPatientIDsListForCurrentUser with "Patient" and "patient_id".
     */
    public List<Integer> getItemIDsListForCurrentUser(String tableName, String fieldName, int userID){
        return myDatabase.getItemIDsListForCurrentUser(tableName, fieldName, userID);
    }

    public FetchReviewResponseModel getFetchReviewResponseModel(){
        return fetchReviewResponse;
    }

    /**
     * Drops the cached response so getDataFromDatabase starts from a fresh model, then groups the
     * loaded cases under each loaded patient. Every patient is compared with every loaded case, so
     * the work grows with patients times cases.
     */
    public List<Case> getAllCasesFromDBAndSetToOurDataSetMapInDataBaseManager(int userID){

        syncDataResponse = null;
        syncDataResponse = getDataFromDatabase(userID);


        for(int i = 0; i < syncDataResponse.getData().getOther_devices_records().getPatients().size(); i++){

            int patientID = syncDataResponse.getData().getOther_devices_records().getPatients().get(i).getPatient_id();

            // Fresh lists per patient; put below replaces any earlier lists for that id, while
            // patients missing from this load keep their old entries until clearAllDataSets.
            List <Case> listTmp = new ArrayList<>();
            List <Case> listTmpArchived = new ArrayList<>();
            for(int j = 0; j < syncDataResponse.getData().getOther_devices_records().getCases().size(); j++){

                int patientIDCase = syncDataResponse.getData().getOther_devices_records().getCases().get(j).getPatient_id();

                // Cases are matched on the server patient id only; a case whose patient id matches
                // no loaded patient is not copied anywhere.
                if(patientID == patientIDCase){

                    Case caseObj = new Case();
                    caseObj.setCase_id_case(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getCase_id());
                    caseObj.setCreated_time_case(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getCreated_time());
                    caseObj.setDoctor_opinion(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getDoctor_opinion());
                    caseObj.setFirst_noticed(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getFirst_noticed());
                    caseObj.setIs_archived(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getIs_archived());
                    caseObj.setIs_recently_change(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getIs_recently_changed());
                    caseObj.setIs_seen_doctor(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getIs_seen_doctor());
                    caseObj.setLocation(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getLocation());
                    caseObj.setNewest_photo_time(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getNewest_photo_time());
                    caseObj.setNickname(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getNickname());
                    caseObj.setOldest_photo_time(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getOldest_photo_time());
                    caseObj.setPatient_id_case(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getPatient_id());
                    caseObj.setRecent_changes_description(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getRecent_changes_description());
                    caseObj.setReminder_time(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getReminder_time());
                    caseObj.setSymptoms(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getSymptoms());
                    caseObj.setCase_id_local(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getCase_id_local());
                    caseObj.setPatient_id_local(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getPatient_id_local());
                    caseObj.setUpdated_time_case(syncDataResponse.getData().getOther_devices_records().getCases().get(j).getUpdated_time());

                    // Every matched case enters the flat list whatever its archive flag.
                    allCasesList.add(caseObj);

                    // For example, patient 5 with cases flagged 0 and 1 ends with one case in
                    // listDataChild and one in the archived map; a flag other than 0 or 1 puts the
                    // case in neither map.
                    if(caseObj.getIs_archived() == 0){
                        listTmp.add(caseObj);
                    }else if(caseObj.getIs_archived() == 1){
                        listTmpArchived.add(caseObj);
                    }
                }
            }

            listDataChild.put(patientID, listTmp);
            listDataChildCasesArchived.put(patientID, listTmpArchived);
        }

        return allCasesList;
    }

    /**
     * Uses the same "Case_" table name that sync passes when remapping case ids.
     */
    public void archiveCase(int caseID, long updatedTime){
        myDatabase.archiveCase("Case_", caseID, updatedTime);
    }

    public void unArchiveCase(int caseID, long updatedTime){
        myDatabase.unArchiveCase("Case_", caseID, updatedTime);
    }

    public void deleteEntity(int id, String category){
        myDatabase.deleteEntity(id, category);
    }

    /**
     * Collects the rows this user's next sync request needs from the database.
     */
    public RequestData gatherDataToSyncFromDatabase(int userId){
        RequestData data = myDatabase.gatherDataToSyncFromDatabase(userId);
        return data;
    }

    /**
     * Sorts the given list in place and returns that same list, so anyone holding the argument
     * sees the new order.
     */
    public List<CaseModel> getSortedListOfCases(List<CaseModel> casesListDecrypted){

        Collections.sort(casesListDecrypted, new Comparator<CaseModel>() {
            @Override
            public int compare(CaseModel case1, CaseModel case2) {

                        // Most recently updated first; falls back to the case id when updated times are equal, so cases missing an updated time come last
                        if (Long.valueOf(case1.getUpdated_time_case()).compareTo(Long.valueOf(case2.getUpdated_time_case())) == 0) {
                            // For example, ids 3 and 7 sort as 7 then 3 when both cases have the
                            // same updated time.
                            return Integer.valueOf(case2.getCase_id()).compareTo(Integer.valueOf(case1.getCase_id()));
                        } else {
                            // For example, updated times 200 and 100 sort as 200 then 100.
                            return Long.valueOf(case2.getUpdated_time_case()).compareTo(Long.valueOf(case1.getUpdated_time_case()));
                        }
            }
        });
        return casesListDecrypted;
    }

    /**
     * tableName selects the table, such as "Case_" or "Patient" in saveDataToDB; the row found by
     * its device id gets the server id and updatedTime.
     */
    public void updateItemIDAfterSynchingNewlyAddedItemsWithServer(String tableName, String existingCaseID, int serverCaseID, long updatedTime){
        myDatabase.updateItemIDAfterSynchingNewlyAddedItemsWithServer(tableName, existingCaseID, serverCaseID, updatedTime);
    }

    /**
     * Looks up the local patient id from the local id of a case that is still new.
     */
    public String getPatientIDLocalForThisNewCase(String localCaseID){
        return myDatabase.getPatientIDLocalForThisNewCase(localCaseID);
    }

    /**
     * Moves images from a case's local id to its server id.
     */
    public void updateCaseIdsOfNewlyAddedImagesAfterSynching(String localCaseId, int serverCaseId){
        myDatabase.updateCaseIDOfNewlyAddedImage(localCaseId, serverCaseId);

    }

    /**
     * apiName keys the timestamp, so each API keeps its own last sync time; saveDataToDB writes
     * under "SYNC".
     */
    public void updateSyncTimeUser(int userID, long syncTime, String apiName){
        myDatabase.updateSyncTimeUser(userID, syncTime, apiName);
    }

    /**
     * Reads the time stored by updateSyncTimeUser for the same user and apiName.
     */
    public long getLastSyncTimeOfCurrentUser(int userID, String apiName){
        return myDatabase.getLastSyncTimeOfCurrentUser(userID, apiName);
    }

    /**
     * Returns the images of this case that the database reports as new.
     */
    public List<Image> getAllNewImages(int caseID){
        return myDatabase.getAllNewImages(caseID);
    }

    public List<Image> getAllNewImagesForDropboxUpload(int caseID){
        return myDatabase.getAllNewImagesForDropboxUpload(caseID);
    }

    public List<com.selvirio.dermlitex.HelperDataModels.Image> getAllImagesInDatabase(){
        return myDatabase.getAllImagesInDatabase();
    }

    /**
     * The flag tells the database whether id is a user id or a patient id.
     */
    public List<Integer> getAllCaseIdsForCurrentUser(int id, boolean itsUserIdNotPatientId){
        return myDatabase.getAllCaseIdsForCurrentUser(id, itsUserIdNotPatientId);
    }

    /**
     * Copies into a new list so a null result from the database becomes an empty list and callers
     * can iterate without a null check.
     */
    public List<Integer> getPatientIDsListForCurrentUser(int userID){
        List<Integer> patientIDs = new ArrayList<>();
        List<Integer> storedIDs = myDatabase.getItemIDsListForCurrentUser("Patient", "patient_id", userID);
        if(storedIDs != null){
            patientIDs.addAll(storedIDs);
        }
        return  patientIDs;
    }

    public int getPatientIDOfGivenCase(int caseId){
        return myDatabase.getPatientIDForGivenCase(caseId);
    }

    /**
     * Called by saveDataToDB after the deletions from the sync response have been applied.
     */
    public void deleteFromDeletedRecords(int userID){
        myDatabase.deleteFromDeletedRecords(userID);
    }
}
