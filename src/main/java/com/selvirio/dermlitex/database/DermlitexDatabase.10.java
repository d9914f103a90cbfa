package com.selvirio.dermlitex.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.selvirio.dermlitex.MainActivity;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.Settings;
import com.selvirio.dermlitex.ResponseModels.UpdatedPatient;
import com.selvirio.dermlitex.ResponseModels.User;
import com.selvirio.dermlitex.ResponseModels.UserShareStatus;

import java.util.ArrayList;
import java.util.List;

/*
 * Wraps the app's SQLite database.
 */
public class DermlitexDatabase extends SQLiteOpenHelper {

    // Table names
    public static final String User = "User";
    public static final String Settings = "Settings";
    public static final String Image = "Image";
    public static final String UserShareStatus = "UserShareStatus";

    /**
     * Every query below locks on this one shared handle, so reads from different threads run one
     * at a time. It must be assigned before any method runs, because synchronizing on a null
     * reference throws NullPointerException.
     */
    private static SQLiteDatabase db = null;



    /**
     * Returns the user's patients that already carry a non-zero patient_id and changed at or after
     * lastSyncTime. The comparison is inclusive, so a row stamped exactly at lastSyncTime is
     * returned again on the next call. Birth date, names, gender and history pass through
     * MainActivity.encryptIt before leaving this method.
     */
    public List<UpdatedPatient> getAllUpdatedPatients(int userID, long lastSyncTime) {
        List<UpdatedPatient> patientList = new ArrayList<UpdatedPatient>();
        // Select All Query

        String selectQuery = "SELECT  * FROM " + "Patient" + " where (user_id = " + userID + " AND patient_id != 0" + " AND updated_time >= " + lastSyncTime + " )";

        try {
            synchronized (db) {
                Cursor cursor = db.rawQuery(selectQuery, null);

                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        UpdatedPatient obj = new UpdatedPatient();
                        // Columns are read by position starting at 1, so the Patient table's
                        // column order must match these indexes. Adding or reordering columns
                        // shifts every value read here.
                        obj.setCreated_time(cursor.getInt(1));
                        obj.setDate_of_birth(MainActivity.encryptIt(cursor.getString(2)));
                        obj.setFirst_name(MainActivity.encryptIt(cursor.getString(3)));
                        obj.setGender(MainActivity.encryptIt(cursor.getString(4)));
                        obj.setIs_archived(cursor.getInt(5));
                        obj.setIs_me(cursor.getInt(6));
                        obj.setLast_name(MainActivity.encryptIt(cursor.getString(7)));
                        obj.setPatient_id(cursor.getInt(8));
                        // A null or empty history becomes an empty string and is never passed to
                        // encryptIt.
                        if (cursor.getString(9) != null && !cursor.getString(9).equals(""))
                            obj.setSkin_cancer_history(MainActivity.encryptIt(cursor.getString(9)));
                        else
                            obj.setSkin_cancer_history("");
                        obj.setSkin_type_id(cursor.getInt(10));
                        obj.setUpdated_time(cursor.getInt(11));
                        // user_id comes from the argument rather than the row; the where clause
                        // makes them equal.
                        obj.setUser_id(userID);
                        patientList.add(obj);
                    } while (cursor.moveToNext());
                }
            }//synchronized
        } catch (Exception e) {
            // Failures are only logged. The caller still gets the rows read before the error,
            // which may be an empty list.
            Crashlytics.log("getAllUpdatedPatients lastSyncTime = " + lastSyncTime + "Exception: " + e.getStackTrace());

        }
        // return lists
        Log.d("Getting updated patnts:", "shown..");
        return patientList;
    }

    /**
     * There is no try/catch here, unlike the methods that take lastSyncTime, so a query failure
     * reaches the caller.
     */
    public List<Settings> getSettings(int userID) {
        List<Settings> settingsList = new ArrayList<Settings>();
        // Select All Query

        String selectQuery = "SELECT  * FROM " + Settings + " where (user_id = " + userID + ")";

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Settings obj = new Settings();
                    obj.setApp_version(cursor.getInt(1));
                    obj.setCreated_time(cursor.getInt(2));
                    obj.setDefault_reminder_duration(cursor.getInt(3));
                    obj.setIs_accept_share_requests_automatically(cursor.getInt(4));
                    obj.setIs_automatic_reminder(cursor.getInt(5));
                    obj.setIs_lock_on_exit(cursor.getInt(6));
                    obj.setIs_sharing_with_you_allowed(cursor.getInt(7));
                    obj.setSettings_id(cursor.getInt(8));
                    obj.setUpdated_time(cursor.getInt(9));
                    obj.setUser_id(cursor.getInt(10));


                    settingsList.add(obj);
                } while (cursor.moveToNext());
            }
        }
        // return settings
        Log.d("Getting settings: ", "shown..");
        return settingsList;
    }


    /**
     * Uses the same inclusive time filter as getAllUpdatedPatients, applied to Settings. It builds
     * the request-side Settings type, which leaves out created_time (column 2) and user_id (column
     * 10).
     */
    public List<com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Settings> getUpdatedSettings(int userID, long lastSyncTime) {
        List<com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Settings> settingsList = new ArrayList<com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Settings>();
        // Select All Query

        String selectQuery = "SELECT  * FROM " + Settings + " where (user_id = " + userID + " AND updated_time >= " + lastSyncTime + " )";
        try {
            synchronized (db) {
                Cursor cursor = db.rawQuery(selectQuery, null);

                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Settings obj = new com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Settings();
                        obj.setApp_version(cursor.getInt(1));
                        obj.setDefault_reminder_duration(cursor.getInt(3));
                        obj.setIs_accept_share_requests_automatically(cursor.getInt(4));
                        obj.setIs_automatic_reminder(cursor.getInt(5));
                        obj.setIs_lock_on_exit(cursor.getInt(6));
                        obj.setIs_sharing_with_you_allowed(cursor.getInt(7));
                        obj.setSettings_id(cursor.getInt(8));
                        obj.setUpdated_time(cursor.getInt(9));

                        settingsList.add(obj);
                    } while (cursor.moveToNext());
                }
            }//synchronized
        } catch (Exception e) {
            Crashlytics.log("getAllUpdatedPatients  lastSyncTime = " + lastSyncTime + "Exception: " + e.getStackTrace());

        }
        // return settings
        Log.d("Get updatedsettings", "shown");
        return settingsList;
    }

    /**
     * Excludes deleted images and orders the rest newest first by created_time. Columns 13 and 14
     * are not read.
     */
    public List<Image> getAllImages(int caseID) {
        List<Image> bookList = new ArrayList<Image>();
        // Select All Query

        String selectQuery = "SELECT  * FROM " + Image + " where (case_id = " + caseID + " AND is_deleted == 0) ORDER BY created_time DESC";

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Image b = new Image();
                    b.setIs_closeup(cursor.getInt(1));
                    b.setArea_image_id(cursor.getInt(2));
                    b.setCase_id(cursor.getInt(3));
                    b.setCreated_time(cursor.getInt(4));
                    b.setImage_id(cursor.getInt(5));
                    b.setImage_name(cursor.getString(6));
                    b.setImage_url(cursor.getString(7));
                    b.setIs_archived_image(cursor.getInt(8));
                    b.setOrigin_x(cursor.getInt(9));
                    b.setOrigin_y(cursor.getInt(10));
                    b.setUpdated_time(cursor.getInt(11));
                    b.setImageLocalPath(cursor.getString(12));
                    // The is_deleted filter above guarantees this value, so the column is not
                    // read.
                    b.setIs_deleted(0);
                    bookList.add(b);
                } while (cursor.moveToNext());
            }
        }
        // return image list
        Log.d("Showing image: ", "shown..");
        return bookList;
    }

    /**
     * Returns every row, deleted ones included. Unlike the per-case queries, it also reads the
     * local case id (column 13) and is_deleted (column 14).
     */
    public List<com.selvirio.dermlitex.HelperDataModels.Image> getAllImagesInDatabase() {
        List<com.selvirio.dermlitex.HelperDataModels.Image> bookList = new ArrayList<com.selvirio.dermlitex.HelperDataModels.Image>();
        // Select All Query

        String selectQuery = "SELECT  * FROM " + Image + "";
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    com.selvirio.dermlitex.HelperDataModels.Image b = new com.selvirio.dermlitex.HelperDataModels.Image();
                    b.setIs_closeup(cursor.getInt(1));
                    b.setArea_image_id(cursor.getInt(2));
                    b.setCase_id(cursor.getInt(3));
                    b.setCreated_time(cursor.getInt(4));
                    b.setImage_id(cursor.getInt(5));
                    b.setImage_name(cursor.getString(6));
                    b.setImage_url(cursor.getString(7));
                    b.setIs_archived_image(cursor.getInt(8));
                    b.setOrigin_x(cursor.getInt(9));
                    b.setOrigin_y(cursor.getInt(10));
                    b.setUpdated_time(cursor.getInt(11));
                    b.setImageLocalPath(cursor.getString(12));
                    b.setCaser_id_local(cursor.getString(13));
                    b.setIs_deleted(cursor.getInt(14));
                    bookList.add(b);
                } while (cursor.moveToNext());
            }
        }
        // return image list
        Log.d("Getting all images: ", "shown..");
        return bookList;
    }

    /**
     * Picks images whose image_id is still 0. is_deleted is not filtered, so deleted rows are
     * included. Columns 13 and 14 are not read.
     */
    public List<Image> getAllNewImages(int caseID) {
        List<Image> bookList = new ArrayList<Image>();
        // Select All Query

        String selectQuery = "SELECT  * FROM " + Image + " where (case_id = " + caseID + " AND image_id = 0)";
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Image b = new Image();
                    b.setIs_closeup(cursor.getInt(1));
                    b.setArea_image_id(cursor.getInt(2));
                    b.setCase_id(cursor.getInt(3));
                    b.setCreated_time(cursor.getInt(4));
                    b.setImage_id(cursor.getInt(5));
                    b.setImage_name(cursor.getString(6));
                    b.setImage_url(cursor.getString(7));
                    b.setIs_archived_image(cursor.getInt(8));
                    b.setOrigin_x(cursor.getInt(9));
                    b.setOrigin_y(cursor.getInt(10));
                    b.setUpdated_time(cursor.getInt(11));
                    b.setImageLocalPath(cursor.getString(12));
                    bookList.add(b);
                } while (cursor.moveToNext());
            }
        }
        // return image list
        Log.d("Getting allnew images:", "shown");
        return bookList;
    }

    /**
     * case_id LIKE caseID has no wildcard, so it matches only a case_id whose text equals the
     * number; for example, 12 matches 12 but not 112. This query does not look at image_id, so
     * images with or without a server id both qualify.
     */
    public List<Image> getAllNewImagesForDropboxUpload(int caseID) {
        List<Image> bookList = new ArrayList<Image>();
        // Select All Query

        String selectQuery = "SELECT  * FROM " + Image + " where ( case_id LIKE " + caseID + " AND is_uploaded_on_dropbox = 0 AND is_archived = 0 AND is_deleted = 0)";
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Image b = new Image();
                    b.setIs_closeup(cursor.getInt(1));
                    b.setArea_image_id(cursor.getInt(2));
                    b.setCase_id(cursor.getInt(3));
                    b.setCreated_time(cursor.getInt(4));
                    b.setImage_id(cursor.getInt(5));
                    b.setImage_name(cursor.getString(6));
                    b.setImage_url(cursor.getString(7));
                    b.setIs_archived_image(cursor.getInt(8));
                    b.setOrigin_x(cursor.getInt(9));
                    b.setOrigin_y(cursor.getInt(10));
                    b.setUpdated_time(cursor.getInt(11));
                    b.setImageLocalPath(cursor.getString(12));
                    bookList.add(b);
                } while (cursor.moveToNext());
            }
        }
        // return image list
        Log.d("Get allnewimages: ", "dropbox:shown..");
        return bookList;
    }

    /**
     * Complements getAllNewImages: it returns only rows with a non-zero image_id that changed at
     * or after lastSyncTime, inclusive.
     */
    public List<Image> getAllUpdatedImages(int caseID, long lastSyncTime) {
        List<Image> bookList = new ArrayList<Image>();
        // Select All Query

        String selectQuery = "SELECT  * FROM " + Image + " where (case_id = " + caseID + " AND image_id != 0 AND updated_time >= " + lastSyncTime + " )";
        try {
            synchronized (db) {
                Cursor cursor = db.rawQuery(selectQuery, null);

                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        Image b = new Image();
                        b.setIs_closeup(cursor.getInt(1));
                        b.setArea_image_id(cursor.getInt(2));
                        b.setCase_id(cursor.getInt(3));
                        b.setCreated_time(cursor.getInt(4));
                        b.setImage_id(cursor.getInt(5));
                        b.setImage_name(cursor.getString(6));
                        b.setImage_url(cursor.getString(7));
                        b.setIs_archived_image(cursor.getInt(8));
                        b.setOrigin_x(cursor.getInt(9));
                        b.setOrigin_y(cursor.getInt(10));
                        b.setUpdated_time(cursor.getInt(11));
                        b.setImageLocalPath(cursor.getString(12));
                        bookList.add(b);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Crashlytics.log("getAllUpdatedImages  lastSyncTime = " + lastSyncTime + "Exception: " + e.getStackTrace());

        }
        // return image list
        Log.d("Get allupdatedimages", "shown");
        return bookList;
    }

    /**
     * This table is read from column 0, while the others skip their first column. The seven
     * indexes must follow its column order.
     */
    public List<UserShareStatus> getUserShareStatus(int userID) {
        List<UserShareStatus> userSharestatusList = new ArrayList<UserShareStatus>();
        // Select All Query

        String selectQuery = "SELECT  * FROM " + UserShareStatus + " where ( user_id = " + userID + " )";

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    UserShareStatus b = new UserShareStatus();
                    b.setBlocked_user_id(cursor.getInt(0));
                    b.setCreated_time(cursor.getInt(1));
                    b.setIs_auto_accept_user(cursor.getInt(2));
                    b.setIs_blocked(cursor.getInt(3));
                    b.setUpdated_time(cursor.getInt(4));
                    b.setUser_id(cursor.getInt(5));
                    b.setUser_share_status_id(cursor.getInt(6));

                    userSharestatusList.add(b);
                } while (cursor.moveToNext());
            }
        }
        // return share status list
        Log.d("Getting UserShare:", "shown");
        return userSharestatusList;
    }

    /**
     * Values are copied as stored, without encryptIt, including the password.
     */
    public List<User> getUser(int userID) {
        List<User> usersList = new ArrayList<User>();
        // Select All Query

        String selectQuery = "SELECT  * FROM " + User + " where ( user_id = " + userID + " )";

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    User b = new User();
                    b.setCreated_time(cursor.getInt(1));
                    b.setDate_of_birth(cursor.getString(2));
                    b.setEmail(cursor.getString(3));
                    b.setFirst_name(cursor.getString(4));
                    b.setGender(cursor.getString(5));
                    b.setImage_url(cursor.getString(6));
                    b.setLast_name(cursor.getString(7));
                    b.setPassword(cursor.getString(8));
                    b.setUpdated_time(cursor.getInt(9));
                    b.setUser_id(cursor.getInt(10));
                    b.setUsername(cursor.getString(11));

                    usersList.add(b);
                } while (cursor.moveToNext());
            }
        }
        // return user list
        Log.d("Getting User:", "shown");
        return usersList;
    }

    public List<User> getUpdatedUser(int userID, long lastSyncTime) {
        List<User> usersList = new ArrayList<User>();
        // Select All Query

        String selectQuery = "SELECT  * FROM " + User + " where ( user_id = " + userID + " AND updated_time >= " + lastSyncTime + " )";
        try {
            synchronized (db) {
                Cursor cursor = db.rawQuery(selectQuery, null);

                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        User b = new User();
                        b.setCreated_time(cursor.getInt(1));
                        b.setDate_of_birth(cursor.getString(2));
                        b.setEmail(cursor.getString(3));
                        b.setFirst_name(cursor.getString(4));
                        b.setGender(cursor.getString(5));
                        b.setImage_url(cursor.getString(6));
                        b.setLast_name(cursor.getString(7));
                        b.setPassword(cursor.getString(8));
                        b.setUpdated_time(cursor.getInt(9));
                        b.setUser_id(cursor.getInt(10));
                        b.setUsername(cursor.getString(11));
                        usersList.add(b);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Crashlytics.log("getUpdatedUser  lastSyncTime = " + lastSyncTime + "Exception: " + e.getStackTrace());
        }
        // return user list
        Log.d("Geting updated User:", "shown");
        return usersList;
    }

    /**
     * Returns 0 when the user has no row or the query fails. Passed to the "updated_time >=
     * lastSyncTime" filters of the getUpdated and getAllUpdated methods, 0 selects every row whose
     * time is 0 or more.
     */
    public long getLastSyncTimeOfCurrentUser(int userID) {
        long lastSyncTime = 0;
        try {
            String selectQuery = "SELECT last_sync_time FROM " + User + " where ( user_id = " + userID + " )";

            synchronized (db) {
                Cursor cursor = db.rawQuery(selectQuery, null);

                // the last matching row wins
                if (cursor.moveToFirst()) {
                    do {
                        lastSyncTime = cursor.getLong(0);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Crashlytics.log("getLastSyncTimeOfCurrentUser  lastSyncTime = " + lastSyncTime + "Exception: " + e.getStackTrace());
            lastSyncTime = 0;
        }

        return lastSyncTime;
    }

    /**
     * "SYNC" reads last_sync_time and "SYNC_SHARE_CASE" reads last_sync_share_time. Any exception,
     * including the one a null apiName raises on equals, gives 0.
     */
    public long getLastSyncTimeOfCurrentUser(int userID, String apiName) {
        long lastSyncTime = 0;
        try {
            String selectQuery = "";
            if (apiName.equals("SYNC"))
                selectQuery = "SELECT last_sync_time FROM " + User + " where ( user_id = " + userID + " )";
            else if (apiName.equals("SYNC_SHARE_CASE"))
                selectQuery = "SELECT last_sync_share_time FROM " + User + " where ( user_id = " + userID + " )";

            synchronized (db) {
                Cursor cursor = db.rawQuery(selectQuery, null);

                // the last matching row wins
                if (cursor.moveToFirst()) {
                    do {
                        lastSyncTime = cursor.getLong(0);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Crashlytics.log("getLastSyncTimeOfCurrentUser  lastSyncTime = " + lastSyncTime + "Exception: " + e.getStackTrace());
            lastSyncTime = 0;
        }

        return lastSyncTime;
    }

    // Returns the given field of every row in the table that belongs to the user.
    public List<Integer> getItemIDsListForCurrentUser(String tableName, String fieldName, int userID) {
        List<Integer> patientIDs = new ArrayList<Integer>();
        // tableName and fieldName are joined into the SQL text as they are, so they must be real
        // table and column names. The field is read with getInt, so it must hold integers.
        String selectQuery = "SELECT " + fieldName + " FROM " + tableName + " where (user_id = " + userID + " )";
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    patientIDs.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            return patientIDs;
        }
    }

    /**
     * Returns -1 when no case row has this case_id.
     */
    public int getPatientIDForGivenCase(int caseID) {
        int patientID = -1;
        String selectQuery = "SELECT patient_id FROM " + "Case_" + " where ( case_id = " + caseID + " )";
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            // the last matching row wins
            if (cursor.moveToFirst()) {

                do {
                    patientID = cursor.getInt(0);
                } while (cursor.moveToNext());
            }

            return patientID;
        }
    }

    public List<Integer> getCaseIDsListForCurrentPatient(int patientID) {
        List<Integer> caseIDs = new ArrayList<Integer>();
        String selectQuery = "SELECT case_id FROM " + "Case_" + " where (patient_id = " + patientID + " )";
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    caseIDs.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            return caseIDs;
        }
    }

    /**
     * Reads the same rows as getCaseIDsListForCurrentPatient, but takes the case_id_string column
     * as text.
     */
    public List<String> getLocalCaseIDListForCurrentPatient(int patientID) {
        List<String> caseIDs = new ArrayList<String>();
        String selectQuery = "SELECT case_id_string FROM " + "Case_" + " where (patient_id = " + patientID + " )";
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    caseIDs.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            return caseIDs;
        }

    }

    public boolean checkIfImageAlreadyUploadedOnDropbox(String url) {
        boolean isUploaded = false;
        // The url is bound through the ? argument rather than joined into the text, so quotes in
        // it need no escaping.
        String selectQuery = "SELECT is_uploaded_on_dropbox FROM " + Image + " where (image_url = ? )";
        synchronized (db) {
            // a null url matches no row
            if (url == null)
                return isUploaded;
            Cursor cursor = db.rawQuery(selectQuery, new String[]{url});

            // true if any matching row is marked as uploaded
            if (cursor.moveToFirst()) {
                do {
                    // Only the value 1 counts as uploaded; any other value leaves isUploaded
                    // unchanged.
                    if (cursor.getInt(0) == 1)
                        isUploaded = true;
                } while (cursor.moveToNext());
            }
            return isUploaded;
        }
    }

    /**
     * Counts the matching rows with getCount without reading them and closes the cursor before
     * returning. Unlike the other queries, this one does not lock on db.
     */
    public int getCountOfPatientCases(int patientID) {
        String selectQuery = "SELECT * FROM " + "Case_" + " where (patient_id LIKE '%" + patientID + "%')";
        Cursor cursor = db.rawQuery(selectQuery, null);

        int cnt = cursor.getCount();

        cursor.close();

        return cnt;

    }

    /**
     * A patientID of -1 or 0 is looked up by localPatientID instead. A delete entry is recorded
     * only when a row found by its server patient_id was removed.
     */
    public int deletePatient(int patientID, String localPatientID) {
        int id = 0;

        boolean isDeleted = false;
        // patients not yet synced are found by their local id
        if (patientID == -1 || patientID == 0) {
            // -1 means no row matched, so nothing is deleted.
            int primaryKey = getPrimaryKeyOfNewlyAddedItemInDB("Patient", "patient_id_string", localPatientID);
            if (primaryKey != -1) {
                db.delete("Patient", "_id = ?", new String[]{"" + primaryKey});
            }
        } else {
            int primaryKey = CheckIsDataAlreadyInDBorNot("Patient", "patient_id", patientID);
            if (primaryKey != -1) {
                db.delete("Patient", "_id = ?", new String[]{"" + primaryKey});
                isDeleted = true;
            }
        }

        if (isDeleted) {
            addDeleteEntry(patientID, "patient_id");
        }
        // Cases are removed even when no Patient row matched, using both ids.
        deleteAllCasesOfThisPatient(patientID, localPatientID);

        return id;
    }

}
