package com.selvirio.dermlitex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.MainActivity;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.Settings;
import com.selvirio.dermlitex.ResponseModels.ShareCase;
import com.selvirio.dermlitex.ResponseModels.SharingRecipientUser;
import com.selvirio.dermlitex.ResponseModels.User;
import com.selvirio.dermlitex.ResponseModels.UserShareStatus;
import com.selvirio.dermlitex.managers.AppManager;
import java.util.List;

public class DermlitexDatabase extends SQLiteOpenHelper {

    //table names of database
    public static final String Image="Image";
    /**
     * These constants share their names with the imported model classes. In an expression the name
     * means the table string; as a type it still means the class.
     */
    public static final String UserShareStatus="UserShareStatus";
    public static final String User="User";
    public static final String ShareCase="ShareCase";
    public static final String Settings="Settings";


    /**
     * Shared by every method. It must be open before any call: write methods would catch the
     * failure and print it, but the reads lock on it and would throw. Reads lock on this object;
     * writes take no lock.
     */
    private static SQLiteDatabase db=null;


    /**************************************Case Table*********************/

    /**
     * Adds a new case or updates the stored one
     */
    public void addNewCase(CaseModel Case) {
        try{
            ContentValues cv=new ContentValues();
            cv.put("case_id", Case.getCase_id());
            cv.put("created_time", Case.getCreated_time_case());
            cv.put("doctor_opinion", Case.getDoctor_opinion());
            cv.put("first_noticed", Case.getFirst_noticed());
            cv.put("is_archived", Case.getIs_archived());
            cv.put("is_recently_change", Case.getIs_recently_change());
            cv.put("is_seen_doctor", Case.getIs_seen_doctor());
            cv.put("location", Case.getLocation());
            cv.put("newest_photo_time", Case.getNewest_photo_time());
            cv.put("nickname", Case.getNickname());
            cv.put("oldest_photo_time", Case.getOldest_photo_time());
            cv.put("patient_id", Case.getPatient_id_case());
            cv.put("recent_changes_description", Case.getRecent_changes_description());
            cv.put("reminder_time", Case.getReminder_time());
            cv.put("symptoms", Case.getSymptoms());
            cv.put("updated_time", Case.getUpdated_time_case());
            cv.put("case_id_string", Case.getCase_id_case());

            // Both lookups give the local _id of the matching row, or -1 when none matches.
            int case_ID = 0;

            // cases not yet synced have no server id and are found by their local id string
            if(Case.getCase_id()!=0) {
                case_ID = CheckIsDataAlreadyInDBorNot("Case_", "case_id", Case.getCase_id());
            }else{
                case_ID = getPrimaryKeyOfNewlyAddedItemInDB("Case_", "case_id_string", Case.getCase_id_case());
            }


            if (case_ID == -1) {
                db.insert("Case_", null, cv);
            } else {
                // The row is updated in place by its local _id. A case first stored by
                // case_id_string keeps the same row once its server case_id is known.
                db.update("Case_", cv, "_id = ?", new String[]{"" + case_ID});
            }

        }catch(Exception ex){
            System.out.println("Exception addNewCase: "+ex.getMessage());
        }

    }

    /**************************************addUserShareStatus*********************/

    public void addUserShareStatus(UserShareStatus uss) {
            try{
                ContentValues cv=new ContentValues();
                cv.put("blocked_user_id",uss.getBlocked_user_id());
                cv.put("created_time",uss.getCreated_time());
                cv.put("is_auto_accept_user", uss.getIs_auto_accept_user());
                cv.put("is_blocked", uss.getIs_blocked());
                cv.put("updated_time", uss.getUpdated_time());
                cv.put("user_id", uss.getUser_id());
                cv.put("user_share_status_id", uss.getUser_share_status_id());
                // Rows are always inserted with no duplicate check, so storing the same status
                // twice gives two rows.
                db.insert(UserShareStatus,null, cv);

            }catch(Exception ex){
                System.out.println("Exception addUserShareStatus: "+ex.getMessage());
                Crashlytics.log("addUserShareStatus Exception"+ex.getStackTrace());

            }


    }

    /**************************************Settings_table*********************/


    public void addSettings(Settings settings) {
        try{
            ContentValues cv=new ContentValues();
            cv.put( "app_version",settings.getApp_version());
            cv.put( "created_time",settings.getCreated_time());
            cv.put( "default_reminder_duration", settings.getDefault_reminder_duration());
            cv.put( "is_accept_share_request_automatically", settings.getIs_accept_share_requests_automatically());
            cv.put( "is_automatic_reminder", settings.getIs_automatic_reminder());
            cv.put( "is_lock_on_exit", settings.getIs_lock_on_exit());
            cv.put( "is_sharing_with_you_allowed", settings.getIs_sharing_with_you_allowed());
            cv.put( "settings_id", settings.getSettings_id());
            cv.put( "updated_time", settings.getUpdated_time());
            cv.put( "user_id", settings.getUser_id());
            // Settings are matched by user_id, so each user has at most one settings row.
            int setting_ID= CheckIsDataAlreadyInDBorNot(Settings,"user_id",settings.getUser_id());
            if (setting_ID == -1) {
                db.insert(this.Settings, null, cv);
            } else {
                db.update(this.Settings, cv, "_id = ?", new String[]{"" + setting_ID});
            }
        }catch(Exception ex){
            System.out.println("Exception addSettings: "+ex.getMessage());
            Crashlytics.log("addSettings Exception"+ex.getStackTrace());
        }


    }

    /**************************************Image Table*********************/

    /**
     * Adds an image or updates the stored one with the same url
     */
    public void addImage(Image img) {
        try{
            ContentValues cv=new ContentValues();
            cv.put("is_closeup",img.getIs_closeup());
            cv.put("area_image_id",img.getArea_image_id());
            cv.put("case_id",img.getCase_id());
            cv.put("created_time", img.getCreated_time());
            cv.put("image_id", img.getImage_id());
            cv.put("image_name", img.getImage_url());
            cv.put("image_url", img.getImage_url());
            cv.put("is_archived", img.getIs_archived());
            cv.put("origin_x", img.getOrigin_x());
            cv.put("origin_y", img.getOrigin_y());
            cv.put("updated_time", img.getUpdated_time());
            cv.put("is_deleted", img.getIs_deleted());
            // Images are matched by image_url, not image_id. Two images with the same url share
            // one row, and the last write wins.
            int imageID = getPrimaryKeyOfNewlyAddedItemInDB(Image, "image_url", img.getImage_url());
            if (imageID == -1) {
                db.insert(this.Image, null, cv);
            } else {
                db.update(this.Image, cv, "_id = ?", new String[]{"" + imageID});
            }
        }catch(Exception ex){
            System.out.println("Exception addImage: "+ex.getMessage());
        }


    }

    /**
     * Image archive
     */
    public void archiveImage(Image img) {
        try{
            ContentValues cv=new ContentValues();

            cv.put("is_archived", 1);
            cv.put("updated_time", AppManager.getInstance().getCurrentTime());
            // Only is_archived and updated_time are written, so the other columns of an existing
            // row are kept. If no row has this url, a new row holding only these two values is
            // inserted.
            int imageID = getPrimaryKeyOfNewlyAddedItemInDB(Image, "image_url", img.getImage_url());
            if (imageID == -1) {
                db.insert(this.Image, null, cv);
            } else {
                db.update(this.Image, cv, "_id = ?", new String[]{"" + imageID});
            }
        }catch(Exception ex){
            System.out.println("Exception archiveImage: "+ex.getMessage());
        }

    }


    /**
     * Image recover
     */
    public void recoverImage(Image img) {
        try{
            ContentValues cv=new ContentValues();

            // Only is_archived and updated_time are written. Lookup and insert behave as in
            // archiveImage.
            cv.put("is_archived", 0);
            cv.put("updated_time", AppManager.getInstance().getCurrentTime());
            int imageID = getPrimaryKeyOfNewlyAddedItemInDB(Image, "image_url", img.getImage_url());
            if (imageID == -1) {
                db.insert(this.Image, null, cv);
            } else {
                db.update(this.Image, cv, "_id = ?", new String[]{"" + imageID});
            }
        }catch(Exception ex){
            System.out.println("Exception archiveImage: "+ex.getMessage());
        }

    }


    /**
     * Stores the server data of an image after syncing
     */
    public void saveImageIdOfNewlyAddedImageAfterSynching(Image img) {
        try{
            ContentValues cv=new ContentValues();
            cv.put("is_closeup",img.getIs_closeup());
            cv.put("area_image_id",img.getArea_image_id());
            cv.put("case_id",img.getCase_id());
            cv.put("created_time", img.getCreated_time());
            cv.put("image_id", img.getImage_id());
            cv.put("image_name", img.getImage_url());
            cv.put("image_url", img.getImage_url());
            cv.put("is_archived", img.getIs_archived());
            cv.put("origin_x", img.getOrigin_x());
            cv.put("origin_y", img.getOrigin_y());
            cv.put("updated_time", img.getUpdated_time());
            cv.put("is_deleted", img.getIs_deleted());

            // Matching by url lets the row created before syncing, with image_id 0, receive its
            // server image_id here instead of gaining a second row.
            int imageID = getPrimaryKeyOfNewlyAddedItemInDB(Image, "image_url", img.getImage_url());
            if(imageID==-1) {
                db.insert(Image,null, cv);
            }else{
                db.update(Image, cv, "_id = ?", new String[] { ""+imageID });
            }

        }catch(Exception ex){
            System.out.println("Excptn saveImageIdOfNewlyAddedImageAfterSynching: "+ex.getMessage());
        }
    }

    /**
     * Adds new image
     */
    public void addNewImage(Image img, String case_id_local) {
        try{
            ContentValues cv=new ContentValues();
            cv.put("is_closeup",img.getIs_closeup());
            cv.put("area_image_id",img.getArea_image_id());
            cv.put("case_id",img.getCase_id());
            cv.put("created_time", img.getCreated_time());
            cv.put("image_id", img.getImage_id());
            cv.put("image_name", img.getImage_url());
            cv.put("image_url", img.getImage_url());
            cv.put("is_archived", img.getIs_archived_image());
            cv.put("origin_x", img.getOrigin_x());
            cv.put("origin_y", img.getOrigin_y());
            cv.put("updated_time", img.getUpdated_time());
            cv.put("image_local_file_path", img.getImageLocalPath());
            cv.put("case_id_string", case_id_local);
            // New images start as not uploaded. updateDropboxVariableAfterUploadingTheImage later
            // sets this flag to 1, matching the row by url.
            cv.put("is_uploaded_on_dropbox",0);
            cv.put("is_deleted", img.getIs_deleted());
            // An image_id of 0 means the image has no server id yet, so a new row is always
            // inserted without checking for an existing one. Calling this twice for the same
            // unsynced image stores it twice.
            if(img.getImage_id()==0) {
                db.insert(Image, null, cv);
            }
            else {
                // Once the server id is known, image_id is the match key here, unlike addImage,
                // which matches by url.
                int imageID = CheckIsDataAlreadyInDBorNot(Image, "image_id", img.getImage_id());
                if (imageID == -1) {
                    db.insert(this.Image, null, cv);
                } else {
                    db.update(this.Image, cv, "_id = ?", new String[]{"" + imageID});
                }
            }
        }catch(Exception ex){
            System.out.println("Exception in addNewImage: "+ex.getMessage());
        }

    }


    /**
     * Marks the image with this url as uploaded to Dropbox
     */
    public void updateDropboxVariableAfterUploadingTheImage(String image_url) {
        try{
            ContentValues cv=new ContentValues();
            cv.put("is_uploaded_on_dropbox",1);

            int imageID = getPrimaryKeyOfNewlyAddedItemInDB(Image, "image_url", image_url);
            // If no row has this url, nothing is written.
            if(imageID!=-1) {
                db.update(Image, cv, "_id = ?", new String[]{String.valueOf(imageID)});
            }
        }catch(Exception ex){
            System.out.println("Exception updateDropboxVariableAfterUploadingTheImage: "+ex.getMessage());
        }

    }

    /**
     * Sets the server case id on all images stored under the local case id
     */

    public void updateCaseIDOfNewlyAddedImage(String case_id, int case_id_server) {
        try{
            ContentValues cv=new ContentValues();
            cv.put("case_id",case_id_server);

            // Every row stored under the local case string is given the server case id. If the
            // list is empty, nothing is written. Each row is updated separately, so a failure
            // partway leaves the earlier rows changed.
            List<Integer> allImages = getPrimaryKeysOfAllNewlyAddedImagesAgainstThisKeyInDB(Image, "case_id_string", case_id);
            for(int i=0;i<allImages.size();i++) {
                int imageID = allImages.get(i);
                db.update(Image, cv, "_id = ?", new String[]{String.valueOf(imageID)});
            }
        }catch(Exception ex){
            System.out.println("Excptn updateCaseIDOfNewlyAddedImage: "+ex.getMessage());
        }

    }

    /**************************************User Table*********************/

    /**
     * Adds new user
     */
    public void addUser(User Case) {
        try{
            ContentValues cv=new ContentValues();
            cv.put("created_time", Case.getCreated_time());
            // The date of birth, first name, gender and last name pass through
            // MainActivity.decryptIt before being stored. Email and username are stored as
            // received.
            cv.put("date_of_birth", MainActivity.decryptIt(Case.getDate_of_birth()));
            cv.put("email", Case.getEmail());
            cv.put("first_name", MainActivity.decryptIt(Case.getFirst_name()));
            cv.put("gender", MainActivity.decryptIt(Case.getGender()));
            cv.put("image_url", Case.getImage_url());
            cv.put("last_name", MainActivity.decryptIt(Case.getLast_name()));
            cv.put("password", Case.getPassword());
            cv.put("updated_time", Case.getUpdated_time());
            cv.put("user_id", Case.getUser_id());
            cv.put("username", Case.getUsername());

            int userID = CheckIsDataAlreadyInDBorNot(User, "user_id", Case.getUser_id());
            // The sync times are set to 0 only when the row is first inserted. An update leaves
            // the stored last_sync_time and last_sync_share_time untouched, so a profile refresh
            // does not reset sync progress.
            if(userID==-1) {
                cv.put("last_sync_time", 0);
                cv.put("last_sync_share_time", 0);
                db.insert(User, null, cv);
            }else{
                db.update(User, cv, "_id = ?", new String[]{String.valueOf(userID)});
            }

        }catch(Exception ex){
            System.out.println("Exception addUser: "+ex.getMessage());
        }

    }
    /**
     * Adds new user with only id and username
     */
    public void addSyncUser(User Case) {
        try{
            ContentValues cv=new ContentValues();
            cv.put("user_id", Case.getUser_id());
            cv.put("username", Case.getUsername());

            int userID = CheckIsDataAlreadyInDBorNot(User, "user_id", Case.getUser_id());
            // As in addUser, sync times are zeroed only on insert. An update writes just user_id
            // and username and keeps the other columns.
            if(userID==-1) {
                cv.put("last_sync_time", 0);
                cv.put("last_sync_share_time", 0);
                db.insert(User, null, cv);
            }else{
                db.update(User, cv, "_id = ?", new String[]{String.valueOf(userID)});
            }

        }catch(Exception ex){
            System.out.println("Exception addUser: "+ex.getMessage());
        }

    }
    /**************************************User Table*********************/

    /**
     * Adds a sharing recipient as a user
     */
    public void addSharingRecipientToOurUsers(SharingRecipientUser su) {
        try{
            ContentValues cv=new ContentValues();
            // Same handling as addUser: the four personal fields pass through decryptIt, and email
            // and username are stored as given.
            cv.put("date_of_birth", MainActivity.decryptIt(su.getDate_of_birth()));
            cv.put("email", su.getEmail());
            cv.put("first_name", MainActivity.decryptIt(su.getFirst_name()));
            cv.put("gender", MainActivity.decryptIt(su.getGender()));
            cv.put("last_name", MainActivity.decryptIt(su.getLast_name()));
            cv.put("user_id", su.getUser_id());
            cv.put("username", su.getUsername());

            int userID = CheckIsDataAlreadyInDBorNot(User, "user_id", su.getUser_id());
            // Rows inserted here get no sync time columns. If addUser or addSyncUser later finds
            // this row, they update it and do not set the sync times either.
            if(userID==-1) {
                db.insert(User, null, cv);
            }else{
                db.update(User, cv, "_id = ?", new String[]{String.valueOf(userID)});
            }

        }catch(Exception ex){
            System.out.println("Exception in addSharingRecipientToOurUsers: "+ex.getMessage());
        }

    }

    /**
     * Updates the last sync time of a user for the given sync call
     */

    public void updateSyncTimeUser(int user_ID, long last_sync_time, String functionName){
        try{
            ContentValues cv=new ContentValues();
            // functionName chooses the column. Only "SYNC" and "SYNC_SHARE_CASE" are recognised,
            // and any other name puts no column into cv.
            if(functionName.equals("SYNC")) {
                cv.put("last_sync_time", last_sync_time);
            }
            else if(functionName.equals("SYNC_SHARE_CASE")) {
                cv.put("last_sync_share_time", last_sync_time);
            }

            // If no row has this user_id, nothing is written.
            int userID = CheckIsDataAlreadyInDBorNot(User, "user_id", user_ID);
            if(userID!=-1) {
                db.update(User, cv, "_id = ?", new String[]{String.valueOf(userID)});
            }
        }catch(Exception ex){
            System.out.println("Exception in updateSyncTimeUser, "+functionName+": "+ex.getMessage());
        }

    }

    /*Chat functions*/



    public ChatMessageFull getLatestChatMessage(int shareCaseID, int myUserID) {
        ChatMessageFull message_full_item=null;
        // Ordering by message_time descending with LIMIT 1 yields the newest message in the share
        // case sent or received by myUserID. The loop runs at most once, and null is returned when
        // there is none.
        String selectQuery = "SELECT * FROM Chat WHERE ((user_id_sender = "+myUserID+" OR user_id_receiver = "+myUserID+") AND share_case_id = "+shareCaseID+") ORDER BY message_time DESC LIMIT 1";

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {

                    message_full_item = new ChatMessageFull();
                    // Columns are read by position starting at 1, so these indexes follow the Chat
                    // table's column order. Adding or reordering a column there shifts every
                    // field.
                    message_full_item.setChat_id(cursor.getInt(1));
                    message_full_item.setCreated_time(cursor.getInt(2));
                    message_full_item.setIs_read(cursor.getInt(3));
                    message_full_item.setMessage(cursor.getString(4));
                    message_full_item.setMessage_time(cursor.getInt(5));
                    message_full_item.setShare_case_id(cursor.getInt(6));
                    message_full_item.setUpdated_time(cursor.getInt(7));
                    message_full_item.setUser_id_receiver(cursor.getInt(8));
                    message_full_item.setUser_id_sender(cursor.getInt(9));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return message_full_item;

    }

    public ChatMessageFull getLatestChatMessageWithThisUser(int shareCaseID, int myUserID, int user_id_2 ) {
        ChatMessageFull message_full_item=null;
        // Both users must each appear as sender or receiver. The newest such message in the share
        // case is returned, or null.
        String selectQuery = "SELECT * FROM Chat WHERE (((user_id_sender = "+myUserID+" OR user_id_receiver = "+myUserID+") AND (user_id_sender = "+user_id_2+" OR user_id_receiver = "+user_id_2+")) AND share_case_id = "+shareCaseID+") ORDER BY message_time DESC LIMIT 1";

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {

                    message_full_item = new ChatMessageFull();
                    message_full_item.setChat_id(cursor.getInt(1));
                    message_full_item.setCreated_time(cursor.getInt(2));
                    message_full_item.setIs_read(cursor.getInt(3));
                    message_full_item.setMessage(cursor.getString(4));
                    message_full_item.setMessage_time(cursor.getInt(5));
                    message_full_item.setShare_case_id(cursor.getInt(6));
                    message_full_item.setUpdated_time(cursor.getInt(7));
                    message_full_item.setUser_id_receiver(cursor.getInt(8));
                    message_full_item.setUser_id_sender(cursor.getInt(9));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return message_full_item;

    }

    public String getUsername(int user_id) {
        String username=null;
        // If several rows share this user_id, the last one read wins. null is returned when there
        // is none.
        String selectQuery = "SELECT username FROM "+User+" WHERE (user_id = "+user_id+")";


        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {

                    username = cursor.getString(0);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return username;

    }

    public String getUserEmail(int user_id) {
        String email=null;
        // Same lookup rule as getUsername: the last matching row wins, and null is returned if
        // none.
        String selectQuery = "SELECT email FROM "+User+" WHERE (user_id = "+user_id+")";


        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {

                    email = cursor.getString(0);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return email;

    }

    public int getUserID(String user_name) {

        // -1 is returned when no user has this name. If several match, the last one read wins.
        int user_id=-1;
        String selectQuery = "SELECT user_id FROM "+User+" WHERE (username = ?)";


        synchronized (db) {
            // a null name matches no row
            if (user_name == null) {
                return user_id;
            }
            Cursor cursor = db.rawQuery(selectQuery, new String[]{user_name});

            if (cursor.moveToFirst()) {
                do {

                    user_id = cursor.getInt(0);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return user_id;

    }

    /*share case functions*/




    public void addShareCase(ShareCase sc) {
        try{
            ContentValues cv=new ContentValues();
            cv.put("accept_time",sc.getAccept_time());
            cv.put("cancel_time",sc.getCancel_time());
            cv.put("case_id",sc.getCase_id());
            cv.put("created_time", sc.getCreated_time());
            cv.put("is_auto_accept_user", sc.getIs_auto_accept_user());
            cv.put("reject_time", sc.getReject_time());
            cv.put("request_time", sc.getRequest_time());
            cv.put("share_case_id", sc.getShare_case_id());
            cv.put("shared_with_user_id", sc.getShared_with_user_id());
            cv.put("stop_reviewing_time", sc.getStop_reviewing_time());
            cv.put("updated_time", sc.getUpdated_time());

            // Share cases are matched by the server share_case_id.
            int shareCaseID = CheckIsDataAlreadyInDBorNot(ShareCase, "share_case_id", sc.getShare_case_id());

            if (shareCaseID == -1) {
                db.insert(ShareCase, null, cv);
            } else {

                db.update(ShareCase, cv, "_id = ?", new String[] { ""+shareCaseID });
            }

        }catch(Exception ex){
            System.out.println("Exception in addShareCase: "+ex.getMessage());
        }


    }

}
