/*
 * Keeps the app's patients, cases, images, chat messages, share records, settings and users in one
 * SQLite file, and turns those rows into the models used for display lists and for the sync
 * request. Most writes follow one pattern: find a row's local _id by a server id or a local id
 * string, then update that row or insert a new one. Records made on the device carry server id 0
 * plus a local string id until updateItemIDAfterSynchingNewlyAddedItemsWithServer copies in the
 * server ids. Deletions wait in DeletedRecords until gatherDataToSyncFromDatabase collects them
 * with the new and changed rows. The review and overdue list builders walk Patient, ShareCase,
 * Case_, Chat and Image and return a two-slot list: first a map from patient id to case models,
 * then the matching patient headers.
 */
package com.selvirio.dermlitex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.crashlytics.android.Crashlytics;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.MainActivity;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.DeletedItems;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.NewRecords;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Patient_;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.RequestData;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.UpdatedRecords;
import com.selvirio.dermlitex.ResponseModels.Case;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.Patient;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.ResponseModels.Settings;
import com.selvirio.dermlitex.ResponseModels.ShareCase;
import com.selvirio.dermlitex.ResponseModels.SharingRecipientUser;
import com.selvirio.dermlitex.ResponseModels.SyncSharingItemsResponseModel;
import com.selvirio.dermlitex.ResponseModels.UpdatedPatient;
import com.selvirio.dermlitex.ResponseModels.User;
import com.selvirio.dermlitex.ResponseModels.UserShareStatus;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Local SQLite store for patients, cases, images and sync bookkeeping. Every row has a local _id
 * that updates and deletes target. Server ids live in patient_id and case_id. Items not yet synced
 * carry their local string id in the *_string columns until the server id arrives.
 * <p>
 * Helper whose queries all run on the static db handle and read cursor columns by fixed index, so
 * each index below depends on the table's column order. db must be assigned before any query
 * method runs, because synchronizing on a null db throws NullPointerException.
 * <p>
 * Local SQLite store of patients, cases and images. It also records deletions and builds the
 * request sent on sync.
 */
public class DermlitexDatabase extends SQLiteOpenHelper {

    /**
     * The single helper, created on the first getInstance call. This class assigns it in only one
     * place, so once it is set every later getInstance call returns the same object and ignores
     * the Context it is given.
     */
    public static DermlitexDatabase mDermlitexDatabase = null;
    Context context;
    /**
     * Name of the autoincrement key column that every table starts with. Updates and deletes in
     * this class reach rows through it with the clause _id = ?. It is always index 0 of a SELECT *
     * cursor, which is why every reader below starts at index 1.
     */
    public static final String PrimaryKey = "_id";
    /**
     * Version passed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade on devices
     * that already have the file. onUpgrade only prints a line, so the existing tables would keep
     * their old columns and their old column order.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * File name inside the app's database directory. SQLiteOpenHelper creates the file on the
     * first getWritableDatabase call and runs onCreate at that moment.
     */
    private static final String DATABASE_NAME = "DermliteX.db";
    /**
     * Shared writable handle, assigned by setWritableDatabase. The query methods lock on this
     * object with synchronized(db), so their cursor loops do not interleave with each other. Many
     * insert, update and delete calls in this class run outside that lock.
     */
    private static SQLiteDatabase db = null;
    public static boolean dataExistToSync = false;
    /**
     * Instance flag that gatherDataToSyncFromDatabase raises when it finds new patients, new
     * cases, updated cases or queued deletions. This class only ever assigns true to it, so it
     * stays true for the life of the helper once raised.
     */
    boolean doSync = false;

    /**
     * Holds the signed-in user and other users met through sharing. The per-user sync progress
     * lives here too, in last_sync_time and last_sync_share_time, rather than in the SyncTime
     * table.
     */
    public static final String User = "User";
    /**
     * Patient rows: server patient_id, or 0 with a local patient_id_string for patients not yet
     * synced.
     */
    public static final String Patient = "Patient";
    /**
     * Image rows, soft-deleted through is_deleted. Writers find a row by image_url, by image_id or
     * by the local case id.
     */
    public static final String Image = "Image";
    /**
     * The name Case_ avoids the SQL keyword CASE, which would need quoting as a bare table name.
     * Queries in this class write both this constant and the literal "Case_".
     */
    public static final String Case = "Case_";
    /**
     * Chat messages keyed by the server chat_id, grouped by share_case_id.
     */
    public static final String Chat = "Chat";
    /**
     * Per-user app settings. addSettings keeps one row per user_id.
     */
    public static final String Settings = "Settings";
    /**
     * Per-user block and auto-accept flags for other users. addUserShareStatus inserts rows
     * without any lookup.
     */
    public static final String UserShareStatus = "UserShareStatus";
    /**
     * One row per share of a case with another user. Its five timestamps define the share state
     * tested by getShareCaseUsers and by the review builders.
     */
    public static final String ShareCase = "ShareCase";
    /**
     * Created by onCreate, while the methods here keep sync times on the User row instead.
     */
    public static final String SyncTime = "SyncTime";
    /**
     * Queue of deletions to report to the server. Each row holds the user id and one real id;
     * addDeleteEntry puts -1 into the two columns that do not apply.
     */
    public static final String DeletedRecords = "DeletedRecords";
    /**
     * Rows of case_id, image_id and image_url read by getItemsFromDropboxTableToDelete and removed
     * one image_id at a time by deleteItemFromDropboxTableAfterDeletionFromServer.
     */
    public static final String DropboxDelete = "DropboxDelete";
    public static final String SkinType = "SkinType";


    //**********Start**********User table fields
    public static final String user_id_user = "user_id";
    /**
     * Several constants in different tables spell the same column name. For example
     * created_time_user, created_time_patient and created_time_image are all "created_time". The
     * table named in each statement decides which column is meant.
     */
    public static final String created_time_user = "created_time";
    public static final String date_of_birth_user = "date_of_birth";
    public static final String email = "email";
    public static final String first_name_user = "first_name";
    public static final String gender_user = "gender";
    public static final String image_url_user = "image_url";
    public static final String last_name_user = "last_name";
    public static final String password_user = "password";
    public static final String updated_time_user = "updated_time";
    public static final String username_user = "username";
    /**
     * Time of the last SYNC call for this user. updateSyncTimeUser writes it and
     * getLastSyncTimeOfCurrentUser reads it. addUser and addSyncUser start it at 0 on insert, so
     * the first sync selects every row with updated_time >= 0.
     */
    public static final String last_sync_time = "last_sync_time";
    /**
     * The same kind of bookkeeping as last_sync_time, but for the SYNC_SHARE_CASE call;
     * updateSyncTimeUser chooses between the two columns by the function name it is given.
     */
    public static final String last_sync_share_time = "last_sync_share_time";

    //**********Start**********Patient table fields
    public static final String created_time_patient = "created_time";
    public static final String date_of_birth_patient = "date_of_birth";
    public static final String first_name = "first_name";
    public static final String gender = "gender";
    public static final String is_archived_patient = "is_archived";
    public static final String is_me = "is_me";
    public static final String last_name = "last_name";
    /**
     * Server patient id. It is 0 while the patient exists only on the device; getAllNewPatients
     * uses that 0 to find unsynced patients, and
     * updateItemIDAfterSynchingNewlyAddedItemsWithServer later replaces it.
     */
    public static final String patient_id_patient = "patient_id";
    public static final String skin_cancer_history = "skin_cancer_history";
    public static final String skin_type_id_patient = "skin_type_id";
    public static final String updated_time_patient = "updated_time";
    public static final String user_id_patient = "user_id";
    /**
     * Local id of a patient created on the device. Lookups on it use LIKE '%id%', and pending
     * cases keep a copy in their own patient_id_string column.
     */
    public static final String patient_id_patient_string = "patient_id_string";

    //**********Start**********Image table fields

    public static final String is_closeup = "is_closeup";
    public static final String area_image_id = "area_image_id";
    /**
     * Server case id of the image's case. Images of an unsynced case carry case_id_string instead
     * until updateCaseIDOfNewlyAddedImage or the sync update writes the server id here.
     */
    public static final String case_id_image = "case_id";
    public static final String created_time_image = "created_time";
    /**
     * Server image id, 0 until the server assigns one. getAllNewImages selects 0 and
     * getAllUpdatedImages selects non-zero values.
     */
    public static final String image_id_image = "image_id";
    public static final String image_name = "image_name";
    /**
     * The URL acts as the lookup key for addImage, archiveImage, recoverImage, deleteImage and the
     * upload flag. Those lookups match with LIKE '%url%'.
     */
    public static final String image_url = "image_url";
    public static final String is_archived_image = "is_archived";
    public static final String origin_x = "origin_x";
    public static final String origin_y = "origin_y";
    public static final String updated_time_image = "updated_time";
    public static final String image_id_string = "image_id_string";
    /**
     * Local id of the image's case, written by addNewImage. Image rows for unsynced cases are
     * found through it.
     */
    public static final String case_id_string = "case_id_string";
    /**
     * Device path of the image file, written only by addNewImage and read back at cursor index 12.
     */
    public static final String image_local_file_path = "image_local_file_path";
    /**
     * 0 when addNewImage stores the row and 1 after updateDropboxVariableAfterUploadingTheImage
     * runs. getAllNewImagesForDropboxUpload returns only rows holding 0.
     */
    public static final String is_uploaded_on_dropbox = "is_uploaded_on_dropbox";
    /**
     * Soft-delete flag. Display queries keep only is_deleted == 0, and
     * getImagesToDeleteFromAWSANDDropboxAndOurDermLite collects rows holding 1.
     */
    public static final String is_deleted_image = "is_deleted";


    //**********Start**********Case table fields
    public static final String case_id_case = "case_id";
    public static final String created_time_case = "created_time";
    public static final String doctor_opinion = "doctor_opinion";
    public static final String first_noticed = "first_noticed";
    public static final String is_archived = "is_archived";
    public static final String is_recently_change = "is_recently_change";
    public static final String is_seen_doctor = "is_seen_doctor";
    public static final String location = "location";
    public static final String newest_photo_time = "newest_photo_time";
    public static final String nickname = "nickname";
    public static final String oldest_photo_time = "oldest_photo_time";
    public static final String patient_id_case = "patient_id";
    public static final String recent_changes_description = "recent_changes_description";
    /**
     * The overdue checks treat this as a number of days added to created_time. A value of 0 means
     * no reminder, and such cases never count as overdue.
     */
    public static final String reminder_time = "reminder_time";
    public static final String symptoms = "symptoms";
    public static final String updated_time_case = "updated_time";
    /**
     * Local id of a case created on the device, matched with LIKE when the server id is still 0.
     */
    public static final String case_id_case_String = "case_id_string";
    /**
     * Local id of the case's patient while that patient is unsynced. The sync update reads it to
     * find the patient's new server id and copy it into the case.
     */
    public static final String patient_id_local_case = "patient_id_string";


    //**********Start**********Chat table fields
    public static final String chat_id = "chat_id";
    public static final String created_time_chat = "created_time";
    public static final String is_read = "is_read";
    public static final String message = "message";
    public static final String message_time = "message_time";
    public static final String share_case_id_chat = "share_case_id";
    public static final String updated_time_chat = "updated_time";
    public static final String user_id_receiver = "user_id_receiver";
    public static final String user_id_sender = "user_id_sender";


    //**********Start**********Settings table fields
    public static final String app_version = "app_version";
    public static final String created_time_settings = "created_time";
    public static final String default_reminder_duration = "default_reminder_duration";
    public static final String is_accept_share_request_automatically = "is_accept_share_request_automatically";
    public static final String is_automatic_reminder = "is_automatic_reminder";
    public static final String is_lock_on_exit = "is_lock_on_exit";
    public static final String is_sharing_with_you_allowed = "is_sharing_with_you_allowed";
    public static final String settings_id = "settings_id";
    public static final String updated_time_settings = "updated_time";
    /**
     * Key of addSettings' lookup, which gives one settings row per user.
     */
    public static final String user_id_settings = "user_id";


    //**********Start**********UserShareStatus table fields
    public static final String blocked_user_id = "blocked_user_id";
    public static final String created_time_user_share = "created_time";
    public static final String is_auto_accept_user_userShare = "is_auto_accept_user";
    public static final String is_blocked_userShare = "is_blocked";
    public static final String updated_time_userShare = "updated_time";
    public static final String user_id_userShare = "user_id";
    public static final String user_share_status_id = "user_share_status_id";


    //**********Start**********ShareCase table fields
    public static final String accept_time = "accept_time";
    public static final String cancel_time = "cancel_time";
    public static final String case_id_share_case = "case_id";
    public static final String created_time_share_case = "created_time";
    public static final String is_auto_accept_user = "is_auto_accept_user";
    /**
     * This column sits at index 6 of a SELECT * over ShareCase, the index every ShareCase reader
     * steps over between is_auto_accept_user (5) and reject_time (7).
     */
    public static final String is_sharing_stopped = "is_sharing_stopped";
    public static final String reject_time = "reject_time";
    public static final String request_time = "request_time";
    public static final String share_case_id = "share_case_id";
    public static final String shared_with_user_id = "shared_with_user_id";
    public static final String stop_reviewing_time = "stop_reviewing_time";
    public static final String updated_time_share_case = "updated_time";


    //**********Start**********DeletedRecords table fields
    public static final String user_id = "user_id";
    /**
     * In DeletedRecords the user_id column scopes the queue. getDeletedItems and
     * deleteFromDeletedRecords both filter on it.
     */
    public static final String patient_id_deleted_records = "patient_id";
    public static final String case_id_deleted_records = "case_id";
    public static final String image_id_deleted_records = "image_id";


    //**********Start**********SyncTime table fields
    public static final String sync_time = "sync_time";
    public static final String sync_time_of_sharing_items = "sync_time_of_sharing_items";
    public static final String user_id_sync_time = "user_id";


    //**********Start**********SkinType table fields
    public static final String skin_description = "skin_description";
    public static final String skin_type_id_skin_type = "skin_type_id";
    public static final String title = "title";

    /**
     * This order fixes the cursor indexes in getUser and getUpdatedUser: 1 created_time through 11
     * username, with the two sync times at 12 and 13. SQLite maps BIGINT, SMALLINT and BOOLEAN to
     * integer or numeric affinity, so a SMALLINT column still holds full 64-bit integers.
     */
    private static final String CREATE_User_Table = "create table " + User + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + created_time_user + " BIGINT" + ", " + date_of_birth_user + " TEXT" + ", " + email + " TEXT" + ", " + first_name_user + " TEXT" + ", " + gender_user + " BOOLEAN" + ", " + image_url_user + " TEXT" + ", " + last_name_user + " TEXT" + ", " + password_user + " TEXT" + ", " + updated_time_user + " BIGINT" + ", " + user_id_user + " SMALLINT" + ", " + username_user + " TEXT" + ", " + last_sync_time + " BIGINT" + ", " + last_sync_share_time + " BIGINT" + " );";
    /**
     * Readers rely on this order: 8 is patient_id, 12 is user_id and 13 is patient_id_string. That
     * last column is declared SMALLINT, and under SQLite's integer affinity a local id that does
     * not look like a number is still stored as text.
     */
    private static final String CREATE_Patients_Table = "create table " + Patient + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + created_time_patient + " BIGINT" + ", " + date_of_birth_patient + " TEXT" + ", " + first_name + " TEXT" + ", " + gender + " TEXT" + ", " + is_archived_patient + " SMALLINT" + ", " + is_me + " BOOLEAN" + ", " + last_name + " TEXT" + ", " + patient_id_patient + " SMALLINT" + ", " + skin_cancer_history + " TEXT" + ", " + skin_type_id_patient + " SMALLINT" + ", " + updated_time_patient + " BIGINT" + ", " + user_id_patient + " SMALLINT" + ", " + patient_id_patient_string + " SMALLINT" + ");";
    /**
     * Readers rely on this order: 1 is_closeup, 3 case_id, 5 image_id, 7 image_url, 11
     * updated_time, 12 image_local_file_path, 14 case_id_string, 16 is_deleted. Adding a column
     * anywhere but the end shifts every one of these indexes.
     */
    private static final String CREATE_Image_Table = "create table " + Image + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + is_closeup + " SMALLINT" + ", " + area_image_id + " SMALLINT" + ", " + case_id_image + " SMALLINT" + ", " + created_time_image + " BIGINT" + ", " + image_id_image + " SMALLINT" + ", " + image_name + " TEXT" + ", " + image_url + " TEXT" + ", " + is_archived_image + " SMALLINT" + ", " + origin_x + " FLOAT" + ", " + origin_y + " FLOAT" + ", " + updated_time_image + " BIGINT" + ", " + image_local_file_path + " TEXT" + ", " + image_id_string + " TEXT" + ", " + case_id_string + " TEXT" + ", " + is_uploaded_on_dropbox + " INT" + ", " + is_deleted_image + " SMALLINT" + ");";
    /**
     * Readers rely on this order: 1 case_id through 16 updated_time for the server fields, then
     * the local ids at 17 case_id_string and 18 patient_id_string. getPatientIDLocalForThisNewCase
     * and getPatientsAllNewCases read those last two by number.
     */
    private static final String CREATE_Case_Table = "create table " + Case + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + case_id_case + " SMALLINT" + ", " + created_time_case + " BIGINT" + ", " + doctor_opinion + " TEXT" + ", " + first_noticed + " TEXT" + ", " + is_archived + " SMALLINT" + ", " + is_recently_change + " SMALLINT" + ", " + is_seen_doctor + " SMALLINT" + ", " + location + " TEXT" + ", " + newest_photo_time + " BIGINT" + ", " + nickname + " TEXT" + ", " + oldest_photo_time + " BIGINT" + ", " + patient_id_case + " SMALLINT" + ", " + recent_changes_description + " TEXT" + ", " + reminder_time + " BIGINT" + ", " + symptoms + " TEXT" + ", " + updated_time_case + " BIGINT" + ", " + case_id_case_String + " TEXT" + ", " + patient_id_local_case + " TEXT" + ");";
    /**
     * Chat readers take indexes 1 chat_id through 9 user_id_sender in this order. message_time at
     * 5 drives the newest-first ordering.
     */
    private static final String CREATE_Chat_Table = "create table " + Chat + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + chat_id + " SMALLINT" + ", " + created_time_chat + " BIGINT" + ", " + is_read + " BOOLEAN" + ", " + message + " TEXT" + ", " + message_time + " BIGINT" + ", " + share_case_id_chat + " SMALLINT" + ", " + updated_time_chat + " BIGINT" + ", " + user_id_receiver + " SMALLINT" + ", " + user_id_sender + " SMALLINT" + ");";
    /**
     * getSettings reads indexes 1 to 10 in this order; getUpdatedSettings skips 2 (created_time)
     * and 10 (user_id).
     */
    private static final String CREATE_Settings_Table = "create table " + Settings + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + app_version + " TEXT" + ", " + created_time_settings + " BIGINT" + ", " + default_reminder_duration + " SMALLINT" + ", " + is_accept_share_request_automatically + " BOOLEAN" + ", " + is_automatic_reminder + " BOOLEAN" + ", " + is_lock_on_exit + " BOOLEAN" + ", " + is_sharing_with_you_allowed + " BOOLEAN" + ", " + settings_id + " SMALLINT" + ", " + updated_time_settings + " BIGINT" + ", " + user_id_settings + " SMALLINT" + ");";
    /**
     * getUserShareStatus reads indexes 1 to 7 in this order.
     */
    private static final String CREATE_User_Share_Status_Table = "create table " + UserShareStatus + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + blocked_user_id + " SMALLINT" + ", " + created_time_user_share + " BIGINT" + ", " + is_auto_accept_user_userShare + " BOOLEAN" + ", " + is_blocked_userShare + " BOOLEAN" + ", " + updated_time_userShare + " BIGINT" + ", " + user_id_userShare + " SMALLINT" + ", " + user_share_status_id + " SMALLINT" + ");";
    /**
     * ShareCase readers use 1 accept_time, 2 cancel_time, 3 case_id, 4 created_time, 5
     * is_auto_accept_user, 7 reject_time, 8 request_time, 9 share_case_id, 10 shared_with_user_id,
     * 11 stop_reviewing_time and 12 updated_time. Index 6 is is_sharing_stopped.
     */
    private static final String CREATE_ShareCase_Table = "create table " + ShareCase + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + accept_time + " BIGINT" + ", " + cancel_time + " BIGINT" + ", " + case_id_share_case + " SMALLINT" + ", " + created_time_share_case + " BIGINT" + ", " + is_auto_accept_user + " BOOLEAN" + ", " + is_sharing_stopped + " BOOLEAN" + ", " + reject_time + " BIGINT" + ", " + request_time + " BIGINT" + ", " + share_case_id + " SMALLINT" + ", " + shared_with_user_id + " SMALLINT" + ", " + stop_reviewing_time + " BIGINT" + ", " + updated_time_share_case + " BIGINT" + ");";
    /**
     * Columns 2 to 4 hold the three id kinds, each -1 when unused, so getDeletedItems can filter
     * with != -1.
     */
    private static final String CREATE_Deleted_Records_Table = "create table " + DeletedRecords + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + user_id + " SMALLINT" + ", " + patient_id_deleted_records + " SMALLINT" + ", " + case_id_deleted_records + " SMALLINT" + ", " + image_id_deleted_records + " SMALLINT" + ");";
    private static final String CREATE_SyncTime_Table = "create table " + SyncTime + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + sync_time + " BIGINT" + ", " + sync_time_of_sharing_items + " BIGINT" + ", " + user_id_sync_time + " SMALLINT" + ");";
    private static final String CREATE_SkinType_Table = "create table " + SkinType + "(" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + skin_description + " TEXT" + ", " + skin_type_id_skin_type + " SMALLINT" + ", " + title + " TEXT" + ");";
    /**
     * Reuses the Image column constants, so the columns are case_id, image_id and image_url at
     * indexes 1 to 3, the positions getItemsFromDropboxTableToDelete reads.
     */
    private static final String CREATE_DropboxDelete_Table = "create table " + DropboxDelete + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + case_id_image + " SMALLINT" + ", " + image_id_image + " SMALLINT" + ", " + image_url + " TEXT" + ");";

    /**
     * Lazily builds the single helper and opens the writable handle straight away, so db is set
     * before any query method runs. Later calls return the same object without touching the
     * Context argument.
     */
    public static DermlitexDatabase getInstance(Context context) {

        if (mDermlitexDatabase == null) {
            mDermlitexDatabase = new DermlitexDatabase(context);
            setWritableDatabase();

        }
        return mDermlitexDatabase;
    }

    /**
     * A null cursor factory gives the default SQLite cursors. No file is opened here; that happens
     * when setWritableDatabase calls getWritableDatabase.
     */
    public DermlitexDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Returns the _id of the row whose dbfield equals fieldValue, or -1 when none matches;
     * insert-or-update callers branch on that -1. Every match is walked and the last row read
     * wins, so if two Patient rows held patient_id 9, only the later one would be updated. Table
     * and column names go straight into the SQL text and must be real identifiers. Example: a Chat
     * row with _id 3 and chat_id 55, looked up with 55, returns 3.
     */
    public int CheckIsDataAlreadyInDBorNot(String TableName, String dbfield, int fieldValue) {
        String selectQuery = "SELECT _id FROM " + TableName + " WHERE " + dbfield + " = " + fieldValue;
        int primaryKey = -1;

        // The cursor is opened, read and closed inside the lock, and the return also happens
        // inside it, so no other synchronized query runs between the read and the close.
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {

                do {
                    // Get the primary key
                    primaryKey = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return primaryKey;
        }
    }

    /**
     * Finds a row by a text key with LIKE '%value%' and returns the last matching _id or -1. The
     * value is a bound argument, so quotes in it are safe, but % and _ inside it still act as
     * wildcards. The pattern matches any value containing fieldValue: "ab1" matches both "ab1" and
     * "xab12", and SQLite's LIKE ignores ASCII case. A null fieldValue becomes the pattern %null%
     * through string concatenation.
     */
    public int getPrimaryKeyOfNewlyAddedItemInDB(String TableName, String dbfield, String fieldValue) {
        String selectQuery = "SELECT _id FROM " + TableName + " WHERE " + dbfield + " LIKE ?";
        int primaryKey = -1;

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + fieldValue + "%"});

            if (cursor.moveToFirst()) {

                do {
                    primaryKey = cursor.getInt(0);

                } while (cursor.moveToNext());
            }
            cursor.close();
            return primaryKey;
        }
    }

    /**
     * Uses the same LIKE '%value%' match as getPrimaryKeyOfNewlyAddedItemInDB, but collects every
     * matching _id in cursor order and returns an empty list when nothing matches.
     * updateCaseIDOfNewlyAddedImage relies on it to reach all images of one local case.
     */
    public List<Integer> getPrimaryKeysOfAllNewlyAddedImagesAgainstThisKeyInDB(String TableName, String dbfield, String fieldValue) {
        String selectQuery = "SELECT _id FROM " + TableName + " WHERE " + dbfield + " LIKE ?";
        List<Integer> primaryKeys = new ArrayList<>();

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + fieldValue + "%"});

            if (cursor.moveToFirst()) {

                do {
                    primaryKeys.add(cursor.getInt(0));

                } while (cursor.moveToNext());
            }
            cursor.close();
            return primaryKeys;
        }
    }

    /**
     * Exact-match int form of the list lookup. deleteFromDeletedRecords uses it to gather every
     * queued row of one user before deleting them one by one.
     */
    public List<Integer> getPrimaryKeysOfAllNewlyAddedImagesAgainstThisKeyInDB(String TableName, String dbfield, int fieldValue) {
        // Here the value is written straight into the SQL text. An int prints only digits and an
        // optional minus sign, so it cannot break the statement. For 7 the clause is = 7, which
        // matches only the stored value 7.
        String selectQuery = "SELECT _id FROM " + TableName + " WHERE " + dbfield + " = " + fieldValue;
        List<Integer> primaryKeys = new ArrayList<>();

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {

                do {
                    primaryKeys.add(cursor.getInt(0));

                } while (cursor.moveToNext());
            }
            cursor.close();
            return primaryKeys;
        }
    }

    /**
     * SQLiteOpenHelper calls this once, when the database file is first created, and it creates
     * all twelve tables. It writes through the parameter, which hides the static db field; during
     * that first open the static db is still null, because setWritableDatabase assigns it only
     * after getWritableDatabase returns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_Case_Table);
        db.execSQL(CREATE_Chat_Table);
        db.execSQL(CREATE_Deleted_Records_Table);
        db.execSQL(CREATE_DropboxDelete_Table);
        db.execSQL(CREATE_Image_Table);
        db.execSQL(CREATE_Patients_Table);
        db.execSQL(CREATE_Settings_Table);
        db.execSQL(CREATE_ShareCase_Table);
        db.execSQL(CREATE_SkinType_Table);
        db.execSQL(CREATE_SyncTime_Table);
        db.execSQL(CREATE_User_Table);
        db.execSQL(CREATE_User_Share_Status_Table);
    }

    /**
     * Needs mDermlitexDatabase to be set, or it throws NullPointerException. getWritableDatabase
     * opens or creates the file and may run onCreate before returning the handle stored in db.
     */
    public static void setWritableDatabase() {
        db = mDermlitexDatabase.getWritableDatabase();
    }

    /**
     * Closes the shared handle but leaves both db and mDermlitexDatabase set. getInstance
     * therefore will not reopen it, and until setWritableDatabase runs again, queries on db throw
     * IllegalStateException because the database is closed.
     */
    public void closeDB() {
        if ((db != null) && (db.isOpen())) {
            db.close();
        }
    }

    /**
     * Only prints a line. A version change keeps the existing tables and data as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        System.out.println("OnUpgrade is called in Database!!");
    }

    /**
     * Wipes every table and recreates them empty by calling onCreate with the static db, so
     * getInstance must have run first. The twelve drops mirror the twelve creates. A table added
     * to onCreate also needs a drop here, or the recreate fails because CREATE TABLE finds the
     * table still present.
     */
    public void dropAllTables() {
        db.execSQL("DROP TABLE IF EXISTS " + Case);
        db.execSQL("DROP TABLE IF EXISTS " + Chat);
        db.execSQL("DROP TABLE IF EXISTS " + DeletedRecords);
        db.execSQL("DROP TABLE IF EXISTS " + DropboxDelete);
        db.execSQL("DROP TABLE IF EXISTS " + Image);
        db.execSQL("DROP TABLE IF EXISTS " + Patient);
        db.execSQL("DROP TABLE IF EXISTS " + Settings);
        db.execSQL("DROP TABLE IF EXISTS " + ShareCase);
        db.execSQL("DROP TABLE IF EXISTS " + SkinType);
        db.execSQL("DROP TABLE IF EXISTS " + SyncTime);
        db.execSQL("DROP TABLE IF EXISTS " + User);
        db.execSQL("DROP TABLE IF EXISTS " + UserShareStatus);
        // Create tables again
        onCreate(db);
    }

       /*****************************************Chat table interactions goes here************************************/

    public void addChatMessage(ChatMessageFull chatMessageFull) {

        // Upserts a chat message keyed by chat_id: CheckIsDataAlreadyInDBorNot finds an existing
        // row's _id and the new values overwrite it, otherwise a row is inserted. Any exception,
        // including one from a null chatMessageFull, is printed and swallowed, so callers get no
        // signal that the write failed.
        try {

            ContentValues values = new ContentValues();

            values.put(chat_id, chatMessageFull.getChat_id());
            values.put(created_time_chat, chatMessageFull.getCreated_time());
            values.put(is_read, chatMessageFull.getIs_read());
            values.put(message, chatMessageFull.getMessage());
            values.put(message_time, chatMessageFull.getMessage_time());
            values.put(share_case_id_chat, chatMessageFull.getShare_case_id());
            values.put(updated_time_chat, chatMessageFull.getUpdated_time());
            values.put(user_id_receiver, chatMessageFull.getUser_id_receiver());
            values.put(user_id_sender, chatMessageFull.getUser_id_sender());

            int primaryKey = CheckIsDataAlreadyInDBorNot(Chat, chat_id, chatMessageFull.getChat_id());

            if (primaryKey == -1) {
                db.insert(Chat, null, values);
            } else {
                db.update(Chat, values, PrimaryKey + " = ?", new String[]{primaryKey + ""});
            }

        } catch (Exception e) {
            System.out.println("Exception addChatMessage: " + e.getMessage());
        }
    }

    /**
     * Stores a patient received from the server, keyed by patient_id. Names, gender and birth date
     * pass through MainActivity.decryptIt before storing. patient_id_string is not in the values,
     * and an update changes only the columns it is given, so a patient first stored by
     * addNewPatient keeps its local id after this call.
     */
    public void addPatient(Patient patient) {
        try {
            ContentValues values = new ContentValues();                 // Inserting new record i.e. Patient
            values.put("created_time", patient.getCreated_time());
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
            // If several rows carry this patient_id, only the last one read is overwritten and the
            // others keep their old values.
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

    /**
     * Stores a patient created on the device, before the server has given it an id. patient_id is
     * forced to 0, the marker that getAllNewPatients looks for, and the model's string id goes
     * into patient_id_string for the LIKE lookups. The fields are stored as given, with no
     * decryptIt call, unlike addPatient.
     */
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
            // Because the lookup is by the local id, calling again with the same Patient_ updates
            // the row in place instead of adding a second unsynced copy.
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
     * Upserts by server patient_id using the model's values as they are, with no decryptIt call.
     * With a patient_id of 0 the lookup matches any unsynced patient row, and the last such row
     * read is the one overwritten. patient_id_string is not written, so an existing local id
     * stays.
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
     * Queues one deletion for the next sync. The row gets the current user's id and deleted_id in
     * the column named by category, with -1 in the other two. Example: addDeleteEntry(42,
     * "case_id") writes patient_id -1, case_id 42, image_id -1, and getDeletedItems("case_id")
     * later returns 42. A category other than the three column names stores -1 in all three, and
     * no query returns that row.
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

            // Each call inserts a new row, so queuing the same id twice sends it twice in the next
            // request.
            db.insert("DeletedRecords", null, values);
        } catch (Exception E) {
            System.out.println("Exception addDeleteEntry: " + E.getMessage());
        }
    }

    /**
     * Clears the whole deletion queue of one user: it gathers every DeletedRecords _id with an
     * exact user_id match and then deletes them one at a time, outside the lock. An empty queue
     * leaves the table untouched.
     */
    public void deleteFromDeletedRecords(int user_id) {
        List<Integer> list = getPrimaryKeysOfAllNewlyAddedImagesAgainstThisKeyInDB("DeletedRecords", "user_id", user_id);
        for(int i = 0; i < list.size(); i++) {
            int primary_key_id = list.get(i);
            db.delete("DeletedRecords", "_id = ?" , new String[] { "" + primary_key_id });
        }
    }

    /**
     * Returns the queued ids of one kind for the current user. category is spliced into the SQL as
     * a column name, so it has to be patient_id, case_id or image_id. Repeated queue rows come
     * back as repeated ids, and the != -1 filter drops the placeholders addDeleteEntry writes into
     * the unused columns.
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
            cursor.close();
        }
        Log.d("Showing settings: ", "shown..");
        return list;

    }

    /**
     * Stores a case received from the server, keyed by case_id. first_noticed, location, nickname,
     * recent_changes_description and symptoms pass through decryptIt when non-empty and become
     * empty text otherwise; doctor_opinion is stored as given. case_id_string and
     * patient_id_string are not in the values, so updating a row created on the device keeps its
     * local ids.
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
     * Returns every DropboxDelete row as an Image holding only case_id, image_id and image_url,
     * read from indexes 1 to 3. An empty table gives an empty list.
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

    /**
     * Removes every DropboxDelete row with this image_id. The + in the built text is SQLite's
     * unary plus, so for 17 the clause reads image_id = + 17 and compares with 17 like a plain
     * equals.
     */
    public void deleteItemFromDropboxTableAfterDeletionFromServer(int image_id) {
        String deleteQuery = "DELETE FROM DropboxDelete WHERE image_id = + " + image_id;

        synchronized (db) {
            db.execSQL(deleteQuery);
        }
    }

    /**
     * Writes server ids into rows created on the device, which are found through their local id
     * strings. For Patient it sets patient_id on the patient and on one pending case that still
     * points at the patient's local id. For Case it sets case_id and updated_time, fills
     * patient_id from the Patient table when that patient already has a server id, and gives one
     * matching image the new case_id. Other table names change nothing, and failures are printed
     * and swallowed.
     */
    public void updateItemIDAfterSynchingNewlyAddedItemsWithServer(String table, String local_id, int server_id, long updated_time) {
        try {
            // If the table has been patients
            if (table.equals(Patient)) {
                ContentValues values2 = new ContentValues();
                values2.put("patient_id", server_id);

                // Only the last patient row whose patient_id_string contains local_id gets the
                // server id.
                int primary_key_id = getPrimaryKeyOfNewlyAddedItemInDB("Patient", "patient_id_string", local_id);
                if (primary_key_id != -1) {
                    db.update("Patient", values2, "_id = ?", new String[]{"" + primary_key_id});
                }
                // A pending case may carry this patient's local id in patient_id_string; give it the server-side patient_id
                ContentValues values3 = new ContentValues();
                values3.put("patient_id", server_id);

                // getPrimaryKeyOfNewlyAddedItemInDB returns a single _id, so when several pending
                // cases reference this patient's local id, only the last one read gets the server
                // patient_id in this step.
                primary_key_id = getPrimaryKeyOfNewlyAddedItemInDB("Case_", "patient_id_string", local_id);
                if (primary_key_id != -1) {
                    System.out.println("Local_patient_id for new case after synching new patient: " + local_id);
                    db.update("Case_", values3, "_id = ?", new String[]{"" + primary_key_id});
                }
            } else if (table.equals(Case)) {
                System.out.println("Local_case_id after syncing for new case: " + local_id);
                // First step of the case branch: read the case's local patient id, so that the
                // next query can find the server id stored on that patient.
                String selectQuery = "SELECT patient_id_string FROM Case_ WHERE (case_id_string LIKE ?)";
                String local_patient_id_string = null;
                Cursor cursor;
                synchronized (db) {
                    cursor = db.rawQuery(selectQuery, new String[]{"%" + local_id + "%"});
                    if (cursor.moveToFirst()) {
                        do {
                            local_patient_id_string = cursor.getString(0);
                            System.out.println("Local_patient_id for new case: " + local_patient_id_string);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                // Stays 0 when the case has no local patient id or the patient still has
                // patient_id 0, and then patient_id is left out of the update. Example: the
                // patient was synced first and now holds 301, so the case receives patient_id 301.
                // If the case is handled before its patient, the Patient row still holds 0 and the
                // case keeps its old patient_id.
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

                // Only one Image row, the last whose case_id_string contains local_id, gets the
                // server case id here; updateCaseIDOfNewlyAddedImage changes every image of the
                // case.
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
     * Reads column 18, patient_id_string, from the case whose case_id_string contains the given
     * text. The last match wins, and null is returned when nothing matches.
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
     * Sets is_archived to 1 and stamps updatedTime on the case with this server id. The _id is
     * looked up in the given table, while the update always writes to Case_. An unknown id changes
     * nothing and inserts nothing. The new updated_time brings the case into
     * getPatientsAllUpdatedCases on the next sync when it is at or after the last sync time.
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
     * Same steps as archiveCase with is_archived set back to 0; its failure message also prints
     * the archiveCase name.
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
     * True when any Chat row holds this chat_id, decided by the -1 result of
     * CheckIsDataAlreadyInDBorNot.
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

    /**
     * Hard-deletes one row by server id: the category "Patient" removes from Patient, and every
     * other value removes from Case_. No DeletedRecords entry is queued and no cases or images
     * under the row are touched, unlike deletePatient and deleteCase. Exceptions are swallowed
     * without any output.
     */
    public void deleteEntity(int id, String category) {
        try {
            if(!category.equals("Patient")) {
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
     * Upserts a case from a CaseModel, filling the text columns from its ...Encrypted getters and
     * recording both local ids, case_id_string and patient_id_string. Failures inside the try are
     * only printed, and the read-back after the try block runs either way.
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

        String selectQueryCases = "SELECT * FROM Case_ where (case_id = " + caseModel.getCase_id() + " )";
        Case e_case = new Case();
        Cursor cursor;
        synchronized (db) {
            cursor = db.rawQuery(selectQueryCases, null);
            if (cursor.moveToFirst()) {
                do {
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

        String patient_id_string = getPatientIDLocalForThisNewCase(caseModel.getCase_id_case());

        System.out.println("Printing patientIDNew: " + patient_id_string);
    }

    /**************************************Case Table*********************/

    /**
     * Adds a new case or updates the stored one
     */
    public void addNewCase(CaseModel Case) {
        // Same upsert rule as addNewCaseWithEncryptedDataMembers, but it stores the plain getters
        // and does not write patient_id_string, so a case stored here keeps no link to an unsynced
        // patient's local id. The parameter named Case hides the Case table constant inside this
        // method, which is why the table name is written as "Case_".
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
                db.update("Case_", cv, "_id = ?", new String[]{"" + case_ID});
            }

        }catch(Exception ex){
            System.out.println("Exception addNewCase: "+ex.getMessage());
        }

    }

    /**************************************addUserShareStatus*********************/

    public void addUserShareStatus(UserShareStatus uss) {
            // Always inserts, with no lookup: storing the same user_share_status_id twice gives
            // two rows, and getUserShareStatus then returns both. A failure is printed and also
            // passed to Crashlytics.log.
            try{
                ContentValues cv=new ContentValues();
                cv.put("blocked_user_id",uss.getBlocked_user_id());
                cv.put("created_time",uss.getCreated_time());
                cv.put("is_auto_accept_user", uss.getIs_auto_accept_user());
                cv.put("is_blocked", uss.getIs_blocked());
                cv.put("updated_time", uss.getUpdated_time());
                cv.put("user_id", uss.getUser_id());
                cv.put("user_share_status_id", uss.getUser_share_status_id());
                db.insert(UserShareStatus,null, cv);

            }catch(Exception ex){
                System.out.println("Exception addUserShareStatus: "+ex.getMessage());
                Crashlytics.log("addUserShareStatus Exception"+ex.getStackTrace());

            }


    }

    /**************************************Settings_table*********************/


    public void addSettings(Settings settings) {
        // Keeps one Settings row per user. The lookup is by user_id rather than settings_id, so
        // settings with a new settings_id for the same user overwrite the existing row.
        // this.Settings reaches the same static table-name constant as the bare Settings in the
        // lookup.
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
        // Upserts an image keyed by its URL with LIKE '%url%', and fills image_name with the URL
        // as well. image_local_file_path, case_id_string and is_uploaded_on_dropbox are not
        // written, so an update keeps what addNewImage stored there, while a fresh insert leaves
        // them NULL.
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
        // Sets is_archived to 1 and updated_time to AppManager's current time on the image found
        // by URL. When no row matches, the insert creates a row that holds only these two columns.
        try{
            ContentValues cv=new ContentValues();

            cv.put("is_archived", 1);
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
     * Image recover
     */
    public void recoverImage(Image img) {
        // Same steps as archiveImage with is_archived set back to 0, including the insert of a
        // two-column row when no URL matches.
        try{
            ContentValues cv=new ContentValues();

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
        // Uses the same values and URL-keyed upsert as addImage. Once img carries the server
        // image_id, the row stops matching getAllNewImages (image_id = 0) and starts matching
        // getAllUpdatedImages (image_id != 0).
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
        // Stores an image taken on the device with its file path, the local case id and
        // is_uploaded_on_dropbox 0, so getAllNewImagesForDropboxUpload returns it. An image_id of
        // 0 always inserts, so calling twice for an unsynced image adds two rows; a non-zero
        // image_id is matched exactly and updated in place. is_archived comes from
        // getIs_archived_image here, while addImage uses getIs_archived.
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
            cv.put("is_uploaded_on_dropbox",0);
            cv.put("is_deleted", img.getIs_deleted());
            if(img.getImage_id()==0) {
                db.insert(Image, null, cv);
            }
            else {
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
        // Marks the one image whose URL contains image_url as uploaded. After that,
        // checkIfImageAlreadyUploadedOnDropbox sees 1 and getAllNewImagesForDropboxUpload stops
        // returning the row. Nothing happens when no row matches.
        try{
            ContentValues cv=new ContentValues();
            cv.put("is_uploaded_on_dropbox",1);

            int imageID = getPrimaryKeyOfNewlyAddedItemInDB(Image, "image_url", image_url);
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
        // Puts the server case id on every image whose case_id_string contains case_id. Example:
        // three images stored under local case "c7" with case_id 0 all get case_id 512, and
        // queries using case_id = 512 then find them. Each row is updated on its own, outside the
        // lock.
        try{
            ContentValues cv=new ContentValues();
            cv.put("case_id",case_id_server);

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
        // Upserts the user keyed by user_id, passing names, gender and birth date through
        // decryptIt. The two sync times are set to 0 only on insert; an update leaves them alone,
        // so refreshing a profile does not reset sync progress. The parameter is named Case but
        // holds a User.
        try{
            ContentValues cv=new ContentValues();
            cv.put("created_time", Case.getCreated_time());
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
        // Minimal upsert with only user_id and username. An existing row keeps all its other
        // columns, and a new row starts both sync times at 0.
        try{
            ContentValues cv=new ContentValues();
            cv.put("user_id", Case.getUser_id());
            cv.put("username", Case.getUsername());

            int userID = CheckIsDataAlreadyInDBorNot(User, "user_id", Case.getUser_id());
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
        // Upserts a user met through sharing, decrypting names, gender and birth date. Unlike
        // addUser, the insert does not set the sync-time columns, so those stay NULL on such rows.
        try{
            ContentValues cv=new ContentValues();
            cv.put("date_of_birth", MainActivity.decryptIt(su.getDate_of_birth()));
            cv.put("email", su.getEmail());
            cv.put("first_name", MainActivity.decryptIt(su.getFirst_name()));
            cv.put("gender", MainActivity.decryptIt(su.getGender()));
            cv.put("last_name", MainActivity.decryptIt(su.getLast_name()));
            cv.put("user_id", su.getUser_id());
            cv.put("username", su.getUsername());

            int userID = CheckIsDataAlreadyInDBorNot(User, "user_id", su.getUser_id());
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
        // Writes the time into last_sync_time for "SYNC" or into last_sync_share_time for
        // "SYNC_SHARE_CASE". Any other functionName leaves the values empty, and
        // SQLiteDatabase.update rejects empty values with IllegalArgumentException, which the
        // catch prints. A user without a row is not inserted.
        try{
            ContentValues cv=new ContentValues();
            if(functionName.equals("SYNC")) {
                cv.put("last_sync_time", last_sync_time);
            }
            else if(functionName.equals("SYNC_SHARE_CASE")) {
                cv.put("last_sync_share_time", last_sync_time);
            }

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
        // Returns the newest message of one share in which the user is sender or receiver, or null
        // when there is none. ORDER BY message_time DESC with LIMIT 1 yields at most one row, so
        // the loop body runs at most once. The ids are concatenated into the SQL as plain ints.
        ChatMessageFull message_full_item=null;
        String selectQuery = "SELECT * FROM Chat WHERE ((user_id_sender = "+myUserID+" OR user_id_receiver = "+myUserID+") AND share_case_id = "+shareCaseID+") ORDER BY message_time DESC LIMIT 1";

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

    /**
     * Narrows getLatestChatMessage to messages where both myUserID and user_id_2 appear as sender
     * or receiver. Example: with users 3 and 8, a message from 3 to 8 or from 8 to 3 matches,
     * while one from 3 to 5 does not. Returns null when no message matches.
     */
    public ChatMessageFull getLatestChatMessageWithThisUser(int shareCaseID, int myUserID, int user_id_2 ) {
        ChatMessageFull message_full_item=null;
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

    /**
     * Looks up a username by user_id. Returns null when there is no row; with duplicate user rows,
     * the last one read wins.
     */
    public String getUsername(int user_id) {
        String username=null;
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

    /**
     * Same lookup as getUsername, returning the email column, or null when the user is unknown.
     */
    public String getUserEmail(int user_id) {
        String email=null;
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

    /**
     * Reverse lookup by exact, bound username. Returns -1 when nothing matches or the name is
     * null. The = comparison uses SQLite's default binary collation, so case and spaces must match
     * exactly.
     */
    public int getUserID(String user_name) {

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
        // Upserts a share by its server share_case_id. is_sharing_stopped is not written, so it
        // stays NULL on insert and unchanged on update.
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

    /**
     * Returns every share row of one case in cursor order, or an empty list when the case has
     * none.
     */
    public List<ShareCase> getShareCases(int caseID) {
        List<ShareCase> shareCasesList = new ArrayList<ShareCase>();
        String selectQuery = "SELECT * FROM " + ShareCase
                + " WHERE case_id = " + caseID;

        synchronized (db) {
            Cursor c = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    // Share columns are read by position from SELECT *, so indexes 1 to 12 must
                    // follow the ShareCase column order. Columns 0 and 6 are not read, and
                    // reordering the table silently shifts every field.
                    ShareCase shareCase = new ShareCase();
                    shareCase.setAccept_time(c.getInt(1));
                    shareCase.setCancel_time(c.getInt(2));
                    shareCase.setCase_id(c.getInt(3));
                    shareCase.setCreated_time(c.getInt(4));
                    shareCase.setIs_auto_accept_user(c.getInt(5));
                    shareCase.setReject_time(c.getInt(7));
                    shareCase.setRequest_time(c.getInt(8));
                    shareCase.setShare_case_id(c.getInt(9));
                    shareCase.setShared_with_user_id(c.getInt(10));
                    shareCase.setStop_reviewing_time(c.getInt(11));
                    shareCase.setUpdated_time(c.getInt(12));
                    shareCasesList.add(shareCase);

                } while (c.moveToNext());
            }
            c.close();
        }
        Log.d("Getting share cases: ", "shown..");
        return shareCasesList;
    }

    /**
     * Returns a ShareCase filled from indexes 1 to 12, skipping 6 (is_sharing_stopped), or null
     * when no row has this share_case_id.
     */
    public ShareCase getShareCaseWithThisUser(int shareCaseID, int userID) {
        ShareCase result = null;
        String selectQuery = "SELECT * FROM " + ShareCase
                + " WHERE ( share_case_id = " + shareCaseID + ")";

        synchronized (db) {
            Cursor c = db.rawQuery(selectQuery, null);

            // looping through all rows, the last one is kept
            if (c.moveToFirst()) {
                do {
                    result = new ShareCase();
                    result.setAccept_time(c.getInt(1));
                    result.setCancel_time(c.getInt(2));
                    result.setCase_id(c.getInt(3));
                    result.setCreated_time(c.getInt(4));
                    result.setIs_auto_accept_user(c.getInt(5));
                    result.setReject_time(c.getInt(7));
                    result.setRequest_time(c.getInt(8));
                    result.setShare_case_id(c.getInt(9));
                    result.setShared_with_user_id(c.getInt(10));
                    result.setStop_reviewing_time(c.getInt(11));
                    result.setUpdated_time(c.getInt(12));

                } while (c.moveToNext());
            }
            c.close();
        }
        Log.d("Getting share cases: ", "shown..");
        return result;
    }

    /**
     * Returns -1 when the case has no share row. When one case has several shares, the last id
     * read is returned; getShareCaseIDWithThisUser narrows the choice by recipient.
     */
    public int getShareCaseID(int caseID) {
        int result = -1;
        String selectQuery = "SELECT share_case_id FROM " + ShareCase
                + " WHERE case_id = " + caseID;

        synchronized (db) {
            Cursor c = db.rawQuery(selectQuery, null);

            // looping through all rows, the last one is kept
            if (c.moveToFirst()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }
            c.close();
        }

        return result;
    }

    /**
     * The share of this case with the user it is shared with; -1 when there is none.
     */
    public int getShareCaseIDWithThisUser(int caseID, int sharedWithUserID) {
        int result = -1;
        synchronized (db) {
            Cursor c = db.rawQuery("SELECT share_case_id FROM " + ShareCase + " WHERE case_id = ? AND shared_with_user_id = ?",
                    new String[]{String.valueOf(caseID), String.valueOf(sharedWithUserID)});
            // moveToLast jumps straight to the last result row, giving the same last-row-wins
            // answer as the loop-based getters; an empty result leaves -1.
            if (c.moveToLast()) {
                result = c.getInt(0);
            }
            c.close();
        }
        return result;
    }

    /**
     * Returns -1 when no share row has this id.
     */
    public int getCaseIDOfThisShareCase(int shareCaseID) {
        int result = -1;
        String selectQuery = "SELECT case_id FROM " + ShareCase
                + " WHERE share_case_id = " + shareCaseID;

        synchronized (db) {
            Cursor c = db.rawQuery(selectQuery, null);

            // looping through all rows, the last one is kept
            if (c.moveToFirst()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }
            c.close();
        }
        return result;
    }

    //get the user id that the sharecase is related to...
    public int getUSerIDOfThisShareCase(int shareCaseID) {
        // Walks three tables: ShareCase gives case_id, Case_ gives patient_id, and Patient gives
        // user_id, each step keeping the last row read. A step that finds nothing passes its -1
        // into the next query, for example patient_id = -1, so the final result stays -1 unless
        // some row actually stores -1.
        int result = -1;
        int case_id = -1;
        int patient_id = -1;
        String selectQuery = "SELECT case_id FROM " + ShareCase
                + " WHERE share_case_id = " + shareCaseID;

        Cursor c = null;
        synchronized (db) {
            c = db.rawQuery(selectQuery, null);

            // looping through all rows, the last one is kept
            if (c.moveToFirst()) {
                do {
                    case_id = c.getInt(0);
                } while (c.moveToNext());
            }
            c.close();
        }

        //get the patient id for the case...
        selectQuery = "SELECT patient_id FROM " + Case
                + " WHERE case_id = " + case_id;

        synchronized (db) {
            c = db.rawQuery(selectQuery, null);

            // looping through all rows, the last one is kept
            if (c.moveToFirst()) {
                do {
                    patient_id = c.getInt(0);
                } while (c.moveToNext());
            }
            c.close();
        }

        //get the user id for the patient...
        selectQuery = "SELECT user_id FROM " + Patient
                + " WHERE patient_id = " + patient_id;

        synchronized (db) {
            c = db.rawQuery(selectQuery, null);

            // looping through all rows, the last one is kept
            if (c.moveToFirst()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }
            c.close();
        }

        return result;
    }

    /**
     * Returns the users on one case's shares that are in the state named by withStatus. Every
     * state requires request_time != 0 and sets each of the other four timestamps to either zero
     * or non-zero. Most states return the recipients; the accepted state returns the case owner
     * instead.
     */
    public List<User> getShareCaseUsers(int caseId, int myUserID, String withStatus){
        List<User> result = new ArrayList<>();
        List<ShareCase> shareCasesList = new ArrayList<>();
        String selectQuery = "";
        int zero = 0;
        // pending: a request to someone else with no accept, cancel, reject or stop yet. Example:
        // request_time 900 and the other four at 0 matches; once accept_time becomes 950, the row
        // falls under shared instead.
        if (withStatus.equalsIgnoreCase("pending")){
            selectQuery = "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id != " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time = " + zero + " AND " +
                    "cancel_time = " + zero + " AND " +
                    "reject_time = " + zero + " AND " +
                    "stop_reviewing_time = " + zero + ")";
        }else if (withStatus.equalsIgnoreCase("shared")){
            // shared: someone else accepted and nothing has ended the share since.
            selectQuery =  "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id != " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time != " + zero + " AND " +
                    "cancel_time = " + zero + " AND " +
                    "reject_time = " + zero + " AND " +
                    "stop_reviewing_time = " + zero + ")";
        }else if(withStatus.equalsIgnoreCase("accepted")){
            // accepted: the only state where shared_with_user_id equals myUserID, a share
            // addressed to this user that the user accepted.
            selectQuery = "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id = " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time != " + zero + " AND " +
                    "cancel_time = " + zero + " AND " +
                    "reject_time = " + zero + " AND " +
                    "stop_reviewing_time = " + zero + ")";
        }else if (withStatus.equalsIgnoreCase("sharingCanceledByMe")){
            // sharingCanceledByMe: an accepted share to someone else that now has
            // stop_reviewing_time set.
            selectQuery = "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id != " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time != " + zero + " AND " +
                    "cancel_time = " + zero + " AND " +
                    "reject_time = " + zero + " AND " +
                    "stop_reviewing_time != " + zero + ")";
        }else if(withStatus.equalsIgnoreCase("sharingCanceledByOther")){
            // sharingCanceledByOther: the same timestamps as sharingCanceledByMe, but on a share
            // addressed to myUserID.
            selectQuery = "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id = " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time != " + zero + " AND " +
                    "cancel_time = " + zero + " AND " +
                    "reject_time = " + zero + " AND " +
                    "stop_reviewing_time != " + zero + ")";
        }else if(withStatus.equalsIgnoreCase("pendingCanceledByMe")){
            // pendingCanceledByMe: cancel_time is set on a request that was never accepted.
            selectQuery = "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id != " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time = " + zero + " AND " +
                    "cancel_time != " + zero + " AND " +
                    "reject_time = " + zero + " AND " +
                    "stop_reviewing_time = " + zero + ")";
        }else if(withStatus.equalsIgnoreCase("pendingCanceledByOther")){
            // pendingCanceledByOther: reject_time is set on a request to someone else that was
            // never accepted.
            selectQuery = "SELECT * FROM "+ ShareCase + " where " +
                    "(case_id = " +caseId + " AND " +
                    "shared_with_user_id != " + myUserID + " AND " +
                    "request_time != " + zero + " AND " +
                    "accept_time = " + zero + " AND " +
                    "cancel_time = " + zero + " AND " +
                    "reject_time != " + zero + " AND " +
                    "stop_reviewing_time = " + zero + ")";
        }

        //get all the share cases
        Cursor c;
        synchronized (db){
            c = db.rawQuery(selectQuery,null);
            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    ShareCase shareCase = new ShareCase();
                    shareCase.setAccept_time(c.getInt(1));
                    shareCase.setCancel_time(c.getInt(2));
                    shareCase.setCase_id(c.getInt(3));
                    shareCase.setCreated_time(c.getInt(4));
                    shareCase.setIs_auto_accept_user(c.getInt(5));
                    shareCase.setReject_time(c.getInt(7));
                    shareCase.setRequest_time(c.getInt(8));
                    shareCase.setShare_case_id(c.getInt(9));
                    shareCase.setShared_with_user_id(c.getInt(10));
                    shareCase.setStop_reviewing_time(c.getInt(11));
                    shareCase.setUpdated_time(c.getInt(12));

                    shareCasesList.add(shareCase);

                } while (c.moveToNext());
            }
            c.close();
        }

        //now we have the all the share cases, next we get their users...
        if (!withStatus.equals("accepted")){
            // For every status except exactly "accepted", each share adds the recipient's User
            // rows from getUser. A recipient without a local User row adds nothing, and a
            // recipient on two shares appears twice. The test above is case-sensitive, unlike the
            // equalsIgnoreCase chain, so "Accepted" builds the accepted query but still takes this
            // branch.
            for (int i=0; i<shareCasesList.size(); i++){
                List<User> tmpList = getUser(shareCasesList.get(i).getShared_with_user_id());
                result.addAll(tmpList);
            }
        }else {
            // In the accepted branch the share is addressed to this user, so the user of interest
            // is the case owner, reached through Case_.patient_id and then Patient.user_id. The
            // result is a User carrying only user_id and username, one per matching share row.
            for (int i=0; i<shareCasesList.size(); i++){
                if (caseId == shareCasesList.get(i).getCase_id()){
                    int patientID = -1;
                    selectQuery = "SELECT patient_id FROM " +
                            Case + " where (case_id = " + shareCasesList.get(i).getCase_id() +
                            ")";
                    synchronized (db){
                        c = db.rawQuery(selectQuery,null);

                        if (c.moveToFirst()) {
                            do {
                                patientID = c.getInt(0);
                            }while (c.moveToNext());
                        }
                        c.close();
                    }
                    if (patientID != -1){
                        int userIDRequested = -1;
                        // usernameRequested starts as empty text, so an owner without a local User
                        // row is still added, with an empty username.
                        String usernameRequested = "";

                        selectQuery  = "SELECT user_id FROM " +
                                Patient + " where (patient_id = " + patientID +
                                ")";
                        synchronized (db){
                            c = db.rawQuery(selectQuery,null);

                            if (c.moveToFirst()) {
                                do {
                                    userIDRequested = c.getInt(0);
                                }while (c.moveToNext());
                            }
                            c.close();
                        }

                        if (userIDRequested != -1){
                            selectQuery = "SELECT username FROM " +
                                    User + " where (user_id = " + userIDRequested +
                                    ")";
                            synchronized (db){
                                c = db.rawQuery(selectQuery,null);

                                if (c.moveToFirst()) {
                                    do {
                                        usernameRequested  = c.getString(0);
                                    }while (c.moveToNext());
                                }
                                c.close();

                                User newAddedUser = new User();
                                newAddedUser.setUser_id(userIDRequested);
                                newAddedUser.setUsername(usernameRequested);

                                result.add(newAddedUser);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts overdue cases. If qID equals the signed-in user's id, all that user's patients are
     * loaded; any other value is matched as a patient_id. Every case of those patients is loaded,
     * and cases with reminder_time 0 are skipped.
     */
    public int getCountAllCasesWhichAreOverdueFromUserID(int qID, int isItMyCases) {

        List<Case> casesList = new ArrayList<>();
        List<Patient> patientList = new ArrayList<>();

        String selectQueryPatient = "";
        //get the patients of the user
        if (qID == AppManager.getInstance().getMyUserID()) {
            selectQueryPatient = "SELECT * FROM " + Patient + " where (user_id = " + qID + ")";
        } else {
            selectQueryPatient = "SELECT * FROM " + Patient + " where (patient_id = " + qID + ")";
        }

        Cursor c;
        synchronized (db) {
            c = db.rawQuery(selectQueryPatient, null);

            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    Patient patient = new Patient();
                    patient.setCreated_time(c.getInt(1));
                    patient.setDate_of_birth(c.getString(2));
                    patient.setFirst_name(c.getString(3));
                    patient.setGender(c.getString(4));
                    patient.setIs_archived(c.getInt(5));
                    patient.setIs_me(c.getInt(6));
                    patient.setLast_name(c.getString(7));
                    patient.setPatient_id(c.getInt(8));
                    patient.setSkin_cancer_history(c.getString(9));
                    patient.setSkin_type_id(c.getInt(10));
                    patient.setUpdated_time(c.getInt(11));

                    patientList.add(patient);

                } while (c.moveToNext());
            }
            c.close();
        }

        //get the cases for each patient
        for (int j = 0; j < patientList.size(); j++) {
            Patient patient = patientList.get(j);
            String selectQueryCases = "SELECT * FROM " + Case + " where (patient_id = " + patient.getPatient_id() + " )";

            synchronized (db) {
                c = db.rawQuery(selectQueryCases, null);
                // looping through all rows and adding to list
                if (c.moveToFirst()) {
                    do {
                        Case case_ = new Case();
                        case_.setCase_id(c.getInt(1));
                        case_.setCreated_time(c.getInt(2));
                        case_.setDoctor_opinion(c.getString(3));
                        case_.setFirst_noticed(c.getString(4));
                        case_.setIs_archived(c.getInt(5));
                        case_.setIs_recently_changed(c.getInt(6));
                        case_.setIs_seen_doctor(c.getInt(7));
                        case_.setLocation(c.getString(8));
                        case_.setNewest_photo_time(c.getInt(9));
                        case_.setNickname(c.getString(10));
                        case_.setOldest_photo_time(c.getInt(11));
                        case_.setPatient_id(c.getInt(12));
                        case_.setRecent_changes_description(c.getString(13));
                        case_.setReminder_time(c.getInt(14));
                        case_.setSymptoms(c.getString(15));
                        case_.setUpdated_time(c.getInt(16));

                        casesList.add(case_);
                    } while (c.moveToNext());
                }
                c.close();
            }
        }

        List<Case> removedNoOverdueCases = new ArrayList<>();
        for (int i = 0; i < casesList.size(); i++) {

            // reminder_time 0 means no reminder, so the case can never become overdue and is
            // passed over.
            if (casesList.get(i).getReminder_time() == 0) {
                continue;
            } else {
                Case sS = casesList.get(i);
                if (sS.getCase_id() == 4181) {
                    System.out.println();
                }

                // created time is in seconds, reminder time in days
                long dueTime = (casesList.get(i).getCreated_time() * 1000L) + ((casesList.get(i).getReminder_time() * 1000L) * (60 * 60 * 24));

                // Example: created_time 1,700,000,000 s and reminder_time 7 give dueTime
                // 1,700,000,000,000 + 604,800,000 = 1,700,604,800,000 ms, and the case counts once
                // the clock passes that moment. The 1000L factors keep the arithmetic in long, so
                // large second counts do not overflow int.
                if (System.currentTimeMillis() > dueTime) {
                    removedNoOverdueCases.add(casesList.get(i));
                }
            }
        }

        return removedNoOverdueCases.size();
    }

    /**
     * Builds the overdue list for display and returns two slots: index 0 is a HashMap from
     * patient_id to that patient's overdue CaseModels, and index 1 lists the patients that have at
     * least one. Patients are chosen as in the overdue count. Each case gets its share id, sharing
     * status, latest chat message and non-deleted images, split into area and closeup lists,
     * before the reminder filter runs.
     */
    public ArrayList getAllCasesWhichAreOverdueFromUserID(int userID, int isArchived, HashMap<Integer, List<CaseModel>> _listDataChild, List<PatientDecrypted> _listDataHeader){
        ArrayList data = new ArrayList();
        List<CaseModel> casesListDeypted = new ArrayList<>();
        List<Case> casesList = new ArrayList<>();
        List<PatientDecrypted> _listDataHeader1 =  new ArrayList<>();
        HashMap<Integer, List<CaseModel>> _listDataChild1 = new HashMap<>();
        String selectQueryPatient;
        List<Patient> patients = new ArrayList<>();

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

            // The same stored strings fill both the plain setters and the ...Encrypted setters; no
            // decryptIt or encryptIt call happens on this path.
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

            casesListDeypted = new ArrayList<>();
            PatientDecrypted patient = _listDataHeader1.get(i);

            // Cases arrive most recently updated first. The duplicate check below compares case_id
            // alone, so rows still at case_id 0 collapse into the first one read for this patient.
            selectQueryCases = "SELECT * FROM "+Case+" where (patient_id = " + patient.getPatient_id() + " ) ORDER BY updated_time DESC";

            synchronized (db) {
                Cursor cursor = db.rawQuery(selectQueryCases, null);
                if (cursor.moveToFirst()) {
                    do {
                        Case case_ = new Case();
                        case_.setCase_id(cursor.getInt(1));
                        case_.setCase_id(cursor.getInt(1));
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

                            // Sharing data comes through DatabaseManager's instance. The status
                            // starts as Share, becomes Pending when the pending user list is
                            // non-empty, and otherwise becomes Shared when the Shared list is
                            // non-empty.
                            int shareCaseID = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseID(newCase.getCase_id());
                            newCase.setShare_case_id(shareCaseID);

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
                            // A null message leaves the username unset; the null is still stored
                            // on the case below.
                            if(chatMessageFull != null) {
                                newCase.setChatMessageUSername(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getUsername(chatMessageFull.getUser_id_sender()));
                            }
                            newCase.setChatMessageFull(chatMessageFull);

                            Image image;
                            List<Image> imagesListArea = new ArrayList<>();
                            List<Image> imagesListCloseup = new ArrayList<>();
                            // is_deleted == 0 leaves out soft-deleted images; SQLite accepts == as
                            // equality. Indexes 1 to 11 follow the Image create order.
                            String selectQueryImage = "SELECT * FROM "+Image+" where ( case_id = " + newCase.getCase_id() + " AND is_deleted == 0 )";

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

                            Collections.sort(imagesListArea, new Comparator<Image>() {
                                @Override
                                public int compare(Image img1,  Image img2) {
                                    // Newest first: when both images have a non-zero updated_time
                                    // they compare by created_time descending, otherwise by
                                    // image_id descending. Example: A (updated 5, created 100) and
                                    // B (updated 7, created 200) sort as B, A; if A's updated_time
                                    // were 0, the pair would compare by image_id instead.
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
            // Overdue filter after the models are built: only cases with a reminder whose due
            // moment lies before now are kept, using 86400 seconds per day as in the count method.
            List<CaseModel> overdueRemindersList = new ArrayList<>();
            for(int j=0;j<casesListDeypted.size();j++){
                if(casesListDeypted.get(j).getReminder_time()!=0){
                    long currentTime = System.currentTimeMillis();
                    long timeOfCasebeingCreated = casesListDeypted.get(j).getCreated_time_case()*1000L;
                    // reminder time is counted in days from the case's creation
                    if(currentTime > (timeOfCasebeingCreated+((casesListDeypted.get(j).getReminder_time())*1000L*86400L) )){
                        overdueRemindersList.add(casesListDeypted.get(j));
                    }

                }
            }

            // A patient with no overdue case gets neither a map entry nor a header, so every
            // patient in slot 1 has a list in slot 0.
            if (!overdueRemindersList.isEmpty()) {

                overdueRemindersList = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getSortedListOfCases(overdueRemindersList);
                _listDataChild1.put(patient.getPatient_id(), overdueRemindersList);
                headers.add(patient);
            }


        }

        data.add(_listDataChild1);
        data.add(headers);
        return data;

    }

    /**
     * Counts distinct cases of the chosen patients that have an open outgoing share request.
     * Patients are chosen as in the overdue count, each patient is paired with every pending share
     * row, and a case must match both patient_id and case_id. checkIfCaseIsAlreadyAddedInList2
     * counts a case once even when several pending shares point at it.
     */
    public int getCountAllCasesWhichArePendingForReviewFromUserID(int userID,int isArchived){
        List<ShareCase> shareCasesList = new ArrayList<>();
        List<Case> casesList = new ArrayList<>();
        String selectQueryPatient;
        List<Patient> patientList = new ArrayList<>();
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
                    // Column 6 is not read.
                    shareCase.setIs_auto_accept_user(cursor.getInt(5));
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

        // The nested loop issues one Case_ query per patient and pending share. Example: 3
        // patients and 4 pending shares run 12 queries.
        for(int i=0;i<patientList.size();i++){
            String selectQueryCases ;
            Patient patient = patientList.get(i);
            for(int j=0;j<shareCasesList.size();j++){

                selectQueryCases = "SELECT * FROM "+Case+" where (patient_id = " + patient.getPatient_id() + " AND case_id = " +shareCasesList.get(j).getCase_id()+ " )";

                synchronized (db) {
                    cursor = db.rawQuery(selectQueryCases, null);
                    if (cursor.moveToFirst()) {
                        do {
                            Case case_ = new Case();
                            case_.setCase_id(cursor.getInt(1));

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

    /**
     * Display form of the pending count, with the same patient and share selection and the same
     * two-slot result. Shares are read newest request first, so cases enter each patient's list in
     * that order before getSortedListOfCases is applied through DatabaseManager.
     */
    public ArrayList getAllCasesWhichArePendingForReviewFromUserID(int userID, int isArchived, HashMap<Integer, List<CaseModel>> _listDataChild, List<PatientDecrypted> _listDataHeader) {
        ArrayList data = new ArrayList();
        List<ShareCase> shareCasesList = new ArrayList<>();
        List<Case> casesList = new ArrayList<>();
        List<PatientDecrypted> _listDataHeader1 = new ArrayList<>();
        HashMap<Integer, List<CaseModel>> _listDataChild1 = new HashMap<>();

        String selectQueryPatient;
        if (userID == AppManager.getInstance().getMyUserID()) {
            selectQueryPatient = "SELECT * FROM " +  Patient + " where (user_id = " + userID + ")";
        } else {
            selectQueryPatient = "SELECT * FROM " +  Patient + " where (patient_id = " + userID + ")";
        }

        List<Patient> patients = new ArrayList<>();

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQueryPatient, null);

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
                    patients.add(patient);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        for (int i = 0; i < patients.size(); i++) {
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
            patientDecrypted.setFirstNameEncrypted(patients.get(i).getFirst_name());
            patientDecrypted.setLastNameEncrypted(patients.get(i).getLast_name());
            patientDecrypted.setDateOfBirthEncrypted(patients.get(i).getDate_of_birth());
            patientDecrypted.setGenderEncrypted(patients.get(i).getGender());
            patientDecrypted.setSkinCancerHistoryEncrypted(patients.get(i).getSkin_cancer_history());
            _listDataHeader1.add(patientDecrypted);
        }

        // Share requests not addressed to this user that are still open (requested, not yet answered or stopped)
        int zero = 0;
        String selectQueryShareCases = "SELECT * FROM " +  ShareCase + " where (shared_with_user_id != " +  userID +
                " AND request_time != " + zero + " AND accept_time = " + zero +" AND cancel_time = " + zero +
                " AND reject_time = " + zero +" AND stop_reviewing_time = " + zero +") ORDER BY request_time DESC";

        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQueryShareCases, null);

            if (cursor.moveToFirst()) {
                do {
                    ShareCase shareCase = new ShareCase();
                    shareCase.setAccept_time(cursor.getInt(1));
                    shareCase.setCancel_time(cursor.getInt(2));
                    shareCase.setCase_id(cursor.getInt(3));
                    shareCase.setCreated_time(cursor.getInt(4));
                    // Column 6 is not read. All indexes depend on the ShareCase table's column
                    // order.
                    shareCase.setIs_auto_accept_user(cursor.getInt(5));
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

        List<CaseModel> casesListDecrypted;
        List<PatientDecrypted> headers = new ArrayList<>();
        // Each patient starts a fresh list, so the duplicate check only works within one patient,
        // and the same case id may still appear under another patient.
        for (int j = 0; j < _listDataHeader1.size(); j++) {
            casesListDecrypted = new ArrayList<>();
            PatientDecrypted patient = _listDataHeader1.get(j);

            for (int k = 0; k < shareCasesList.size(); k++) {
                String selectQueryCases = "SELECT * FROM " +  Case + " where (case_id = " + shareCasesList.get(k).getCase_id() +
                        " AND patient_id = " + patient.getPatient_id() +" )";

                synchronized (db) {
                    Cursor cursor = db.rawQuery(selectQueryCases, null);

                    if (cursor.moveToFirst()) {
                        do {
                            Case case_ = new Case();
                            case_.setCase_id(cursor.getInt(1));
                            if (!checkIfCaseIsAlreadyAddedInList(case_.getCase_id(), casesListDecrypted)) {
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

                                CaseModel caseModel = new CaseModel();
                                caseModel.setCase_id(case_.getCase_id());
                                caseModel.setCreated_time_case(case_.getCreated_time());
                                if (case_.getFirst_noticed() != null && !case_.getFirst_noticed().equals("")) {
                                    caseModel.setFirst_noticed(case_.getFirst_noticed());
                                } else {
                                    caseModel.setFirst_noticed("");
                                }
                                caseModel.setIs_archived(case_.getIs_archived());
                                caseModel.setIs_recently_change(case_.getIs_recently_changed());
                                caseModel.setIs_seen_doctor(case_.getIs_seen_doctor());
                                if (case_.getLocation() != null && !case_.getLocation().equals("")) {
                                    caseModel.setLocation(case_.getLocation());
                                } else {
                                    caseModel.setLocation("");
                                }
                                caseModel.setNewest_photo_time(case_.getNewest_photo_time());

                                if (case_.getNickname() != null && !case_.getNickname().equals("")) {
                                    caseModel.setNickname(case_.getNickname());
                                } else {
                                    caseModel.setNickname("");
                                }
                                caseModel.setPatient_id_case(case_.getPatient_id());
                                caseModel.setUpdated_time_case(case_.getUpdated_time());
                                caseModel.setOldest_photo_time(case_.getOldest_photo_time());
                                caseModel.setReminder_time(case_.getReminder_time());
                                if (case_.getSymptoms() != null && !case_.getSymptoms().equals("")) {
                                    caseModel.setSymptoms(case_.getSymptoms());
                                } else {
                                    caseModel.setSymptoms("");
                                }
                                caseModel.setDoctorOpinionEncrypted(case_.getDoctor_opinion());
                                caseModel.setFirstNoticedEncrypted(case_.getFirst_noticed());
                                caseModel.setSymptomsEncrypted(case_.getSymptoms());
                                if (case_.getLocation() != null && !case_.getLocation().equals("")) {
                                    caseModel.setLocation(case_.getLocation());
                                } else {
                                    caseModel.setLocation("");
                                }
                                caseModel.setShare_case_id(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseID(caseModel.getCase_id()));
                                List<User> usersList = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(caseModel.getCase_id(), AppManager.getInstance().getMyUserID(),"pending");
                                // Same Share, then Pending, then Shared decision as the overdue
                                // list, based on the pending and Shared user lists.
                                caseModel.setSharingStatus("Share");
                                if (!usersList.isEmpty()) {
                                    caseModel.setSharingStatus("Pending");
                                } else {
                                    usersList = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(caseModel.getCase_id(), AppManager.getInstance().getMyUserID(),"Shared");
                                    if (!usersList.isEmpty()) {
                                        caseModel.setSharingStatus("Shared");
                                    }
                                }
                                caseModel.setShareCaseUsers(usersList);
                                ChatMessageFull chat = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getLatestChatMessage(caseModel.getShare_case_id(), AppManager.getInstance().getMyUserID());
                                if (chat != null) {
                                    caseModel.setChatMessageUSername(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getUsername(chat.getUser_id_sender()));
                                }
                                caseModel.setChatMessageFull(chat);

                                List<Image> areaImages = new ArrayList<>();
                                List<Image> closeUpImages = new ArrayList<>();
                                String selectQueryImages = "SELECT * FROM " + Image + " where" + " ( case_id = " + caseModel.getCase_id() + " AND is_deleted == 0 " + ")";

                                synchronized (db) {
                                    Cursor cursor1 = db.rawQuery(selectQueryImages, null);

                                    if (cursor1.moveToFirst()) {
                                        do {
                                            Image image = new Image();
                                            image.setIs_closeup(cursor1.getInt(1));
                                            image.setArea_image_id(cursor1.getInt(2));
                                            image.setCase_id(cursor1.getInt(3));
                                            image.setCreated_time(cursor1.getInt(4));
                                            image.setImage_id(cursor1.getInt(5));
                                            image.setImage_name(cursor1.getString(6));
                                            image.setImage_url(cursor1.getString(7));
                                            image.setIs_archived_image(cursor1.getInt(8));
                                            image.setOrigin_x(cursor1.getInt(9));
                                            image.setOrigin_y(cursor1.getInt(10));
                                            image.setUpdated_time(cursor1.getInt(11));

                                            if (image.getIs_closeup() == 0) {
                                                areaImages.add(image);
                                            }else{
                                                closeUpImages.add(image);
                                            }
                                        } while (cursor1.moveToNext());
                                    }
                                    cursor1.close();
                                }
                                caseModel.setAreaImages(areaImages);
                                // Same ordering as the overdue comparator, written as an early
                                // return: a zero updated_time on either image falls back to
                                // image_id descending.
                                Collections.sort(areaImages, new Comparator<Image>() {
                                    @Override
                                    public int compare(Image img1, Image img2) {
                                        if (img1.getUpdated_time() == 0 || img2.getUpdated_time() == 0) {
                                            return Integer.valueOf(img2.getImage_id()).compareTo(Integer.valueOf(img1.getImage_id()));
                                        }
                                        return Long.valueOf(img2.getCreated_time()).compareTo(Long.valueOf(img1.getCreated_time()));
                                    }
                                });

                                Collections.sort(closeUpImages, new Comparator<Image>() {
                                    @Override
                                    public int compare(Image img1, Image img2) {
                                        if (img1.getUpdated_time() == 0 || img2.getUpdated_time() == 0) {
                                            return Integer.valueOf(img2.getImage_id()).compareTo(Integer.valueOf(img1.getImage_id()));
                                        }
                                        return Long.valueOf(img2.getCreated_time()).compareTo(Long.valueOf(img1.getCreated_time()));
                                    }
                                });
                                caseModel.setCloseupImages(closeUpImages);
                                casesListDecrypted.add(caseModel);
                            }

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }

            if (!casesListDecrypted.isEmpty()) {
                casesListDecrypted = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getSortedListOfCases(casesListDecrypted);
                _listDataChild1.put(patient.getPatient_id(), casesListDecrypted);
                headers.add(patient);
            }
        }

        data.add(_listDataChild1);
        data.add(headers);
        return data;
    }

	/**
	 * Lists the chosen patients' cases with an accepted, still active share to someone other than
	 * userID, newest acceptance first, in the same two-slot result as the other builders. This
	 * builder also copies doctor_opinion into the plain field and passes non-empty symptoms
	 * through decryptIt; the other plain fields keep the stored strings.
	 */
	public ArrayList getAllCasesWhichAreSharedForReviewFromUserID(int userID, int isArchived, HashMap<Integer, List<CaseModel>> _listDataChild, List<PatientDecrypted> _listDataHeader) {
// Prepare all parents , ie Patients
		List<ShareCase> shareCasesList = new ArrayList<ShareCase>();
		List<Case> casesList = new ArrayList<Case>();
		ArrayList data = new ArrayList();
		List<PatientDecrypted> _listDataHeader1 = new ArrayList<>();
		HashMap<Integer, List<CaseModel>> _listDataChild1 = new HashMap<>();
		String selectQuery;
		List<Patient> patients = new ArrayList<Patient>();
		if (userID == AppManager.getInstance().getMyUserID()) {
			selectQuery = "SELECT * FROM " + Patient + " where (user_id = " + userID + ")";
		} else {
			selectQuery = "SELECT * FROM " + Patient + " where (patient_id = " + userID + ")";
		}
		synchronized (db) {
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
					patients.add(patient);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		for (int i = 0; i < patients.size(); i++){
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
			patientDecrypted.setFirstNameEncrypted(patients.get(i).getFirst_name());
			patientDecrypted.setLastNameEncrypted(patients.get(i).getLast_name());
			patientDecrypted.setDateOfBirthEncrypted(patients.get(i).getDate_of_birth());
			patientDecrypted.setGenderEncrypted(patients.get(i).getGender());
			patientDecrypted.setSkinCancerHistoryEncrypted(patients.get(i).getSkin_cancer_history());
			_listDataHeader1.add(patientDecrypted);
		}
		int numberZero = 0;
		// accept_time != 0 with cancel, reject and stop all at 0: an accepted share that nobody
		// has ended.
		String selectQuery1 = "SELECT * FROM " + ShareCase + " where (shared_with_user_id != " + userID +
				" AND request_time != " + numberZero + " AND accept_time != " + numberZero + " AND cancel_time = " + numberZero
				+ " AND reject_time = " + numberZero + " AND stop_reviewing_time = " + numberZero + ") ORDER BY accept_time DESC";
		Cursor cursor;
		synchronized (db) {
			cursor = db.rawQuery(selectQuery1, null);
			if (cursor.moveToFirst()) {
				do {
					ShareCase shareCase = new ShareCase();
					shareCase.setAccept_time(cursor.getInt(1));
					shareCase.setCancel_time(cursor.getInt(2));
					shareCase.setCase_id(cursor.getInt(3));
					shareCase.setCreated_time(cursor.getInt(4));
					// Column 6 is skipped here, so the indexes jump from 5 to 7.
					shareCase.setIs_auto_accept_user(cursor.getInt(5));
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
		List<PatientDecrypted> headers = new ArrayList<>();
		for (int j = 0; j < _listDataHeader1.size(); j++) {
			List<CaseModel> casesListDecrypted = new ArrayList<>();
			PatientDecrypted patient = _listDataHeader1.get(j);
			for (int i = 0; i < shareCasesList.size(); i++) {
				String selectQuery2 = "SELECT * FROM " + Case + " where (case_id = " + shareCasesList.get(i).getCase_id() + " AND patient_id = " + patient.getPatient_id() + " )";
				synchronized (db) {
					cursor = db.rawQuery(selectQuery2, null);
					if (cursor.moveToFirst()) {
						do {
							Case case_ = new Case();
							case_.setCase_id(cursor.getInt(1));
							// skip cases that are already in the list
							if (!checkIfCaseIsAlreadyAddedInList(case_.getCase_id(), casesListDecrypted)) {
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
								newCase.setDoctor_opinion(case_.getDoctor_opinion());
								if (case_.getFirst_noticed() != null && !case_.getFirst_noticed().equals("")) {

									newCase.setFirst_noticed(case_.getFirst_noticed());
								} else {
									newCase.setFirst_noticed("");
								}
								newCase.setIs_archived(case_.getIs_archived());
								newCase.setIs_recently_change(case_.getIs_recently_changed());
								newCase.setIs_seen_doctor(case_.getIs_seen_doctor());
								if (case_.getLocation() != null && !case_.getLocation().equals("")) {
									newCase.setLocation(case_.getLocation());
								} else {
									newCase.setLocation("");
								}
								newCase.setNewest_photo_time(case_.getNewest_photo_time());
								if (case_.getNickname() != null && !case_.getNickname().equals("")) {
									newCase.setNickname(case_.getNickname());
								} else {
									newCase.setNickname("");
								}
								newCase.setPatient_id_case(case_.getPatient_id());
								newCase.setUpdated_time_case(case_.getUpdated_time());
								newCase.setOldest_photo_time(case_.getOldest_photo_time());
								newCase.setReminder_time(case_.getReminder_time());
								if (case_.getSymptoms() != null && !case_.getSymptoms().equals("")) {

									newCase.setSymptoms(MainActivity.decryptIt(case_.getSymptoms()));
								} else {
									newCase.setSymptoms("");
								}
								// set the encrypted values as well
								newCase.setNicknameEncrypted(case_.getNickname());
								newCase.setDoctorOpinionEncrypted(case_.getDoctor_opinion());
								newCase.setFirstNoticedEncrypted(case_.getFirst_noticed());
								newCase.setSymptomsEncrypted(case_.getSymptoms());
								if (case_.getLocation() != null && !case_.getLocation().equals("")) {
									newCase.setLocation(case_.getLocation());
								} else {
									newCase.setLocation("");
								}
								newCase.setShare_case_id(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseID(newCase.getCase_id()));
								// add the users who have we shared case with
								List<User> shareCaseUsers = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(newCase.getCase_id(), AppManager.getInstance().getMyUserID(), "pending");
								newCase.setSharingStatus("Share");
								if (shareCaseUsers.isEmpty()) {
									// The lowercase "shared" here and the "Shared" in the other
									// builders select the same query, since getShareCaseUsers
									// compares with equalsIgnoreCase.
									shareCaseUsers = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(newCase.getCase_id(), AppManager.getInstance().getMyUserID(), "shared");
									if (!shareCaseUsers.isEmpty()) {
										newCase.setSharingStatus("Shared");
									}
								} else {

									newCase.setSharingStatus("Pending");
								}
								newCase.setShareCaseUsers(shareCaseUsers);

								// chat message full
								ChatMessageFull chatMessageFull = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getLatestChatMessage(newCase.getShare_case_id(), AppManager.getInstance().getMyUserID());
								if (chatMessageFull != null) {
									newCase.setChatMessageUSername(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getUsername(chatMessageFull.getUser_id_sender()));
								}
								newCase.setChatMessageFull(chatMessageFull);

								List<Image> imagesListArea = new ArrayList<>();
								List<Image> imagesListCloseup = new ArrayList<>();
								String selectQueryImage = "SELECT * FROM " + Image + " where ( case_id = " + newCase.getCase_id() + " AND is_deleted == 0 )";
								synchronized (db) {
									Cursor cursorImg = db.rawQuery(selectQueryImage, null);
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
											if (image.getIs_closeup() == 0) {
												imagesListArea.add(image);
											} else {
												imagesListCloseup.add(image);
											}
										} while (cursorImg.moveToNext());
									}
									cursorImg.close();
								}
								newCase.setAreaImages(imagesListArea);
								newCase.setCloseupImages(imagesListCloseup);
								// sort the images, newest first
								Collections.sort(imagesListArea, new Comparator<Image>() {
									@Override
									public int compare(Image img1, Image img2) {
										if (img1.getUpdated_time() != 0 && img2.getUpdated_time() != 0) {
											return Long.valueOf(img2.getCreated_time()).compareTo(Long.valueOf(img1.getCreated_time()));
										} else {
											return Integer.valueOf(img2.getImage_id()).compareTo(Integer.valueOf(img1.getImage_id()));
										}
									}
								});
								Collections.sort(imagesListCloseup, new Comparator<Image>() {
									@Override
									public int compare(Image img1, Image img2) {
										if (img1.getUpdated_time() != 0 && img2.getUpdated_time() != 0) {
											return Long.valueOf(img2.getCreated_time()).compareTo(Long.valueOf(img1.getCreated_time()));
										} else {
											return Integer.valueOf(img2.getImage_id()).compareTo(Integer.valueOf(img1.getImage_id()));
										}
									}
								});

								casesListDecrypted.add(newCase);
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				} // sync
			}
			if (!casesListDecrypted.isEmpty()){
			casesListDecrypted = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getSortedListOfCases(casesListDecrypted);
				// lets add this list now in the view list
				_listDataChild1.put(patient.getPatient_id(), casesListDecrypted);
				headers.add(patient);
		}
	}
		data.add(_listDataChild1);
		data.add(headers);
		return data;
}

	// checks if a case with this id is already in the list
	private boolean checkIfCaseIsAlreadyAddedInList(int case_id, List<CaseModel> casesListDecrypted) {
		// Linear scan that stops at the first case_id match; an empty list gives false. Example:
		// ids [4, 9] checked for 9 return true on the second step.
		boolean status = false;
		for (int i = 0; i < casesListDecrypted.size(); i++){
			CaseModel caseModel = casesListDecrypted.get(i);
			if (caseModel.getCase_id() == case_id){
				status = true;
				break;
			}
		}
		return status;
	}

	// checks if a case with this id is already in the list
	private boolean checkIfCaseIsAlreadyAddedInList2(int case_id, List<Case> casesListDecrypted) {
		// The same scan over Case objects, for the count methods that keep Case lists rather than
		// CaseModel lists.
		boolean status = false;
		for (int i = 0; i < casesListDecrypted.size(); i++){
			Case caseModel = casesListDecrypted.get(i);
			if (caseModel.getCase_id() == case_id){
				status = true;
				break;
			}
		}
		return status;
	}

	/**
	 * Count counterpart of getAllCasesWhichAreSharedForReviewFromUserID, with the same share
	 * filter but no ordering. Cases are deduplicated across all patients, so a case reached twice
	 * counts once.
	 */
	public int getCountAllCasesWhichAreSharedForReviewFromUserID(int userID, int isArchived) {
// Prepare all parents , ie Patients
		List<ShareCase> shareCasesList = new ArrayList<ShareCase>();
		List<Case> casesList = new ArrayList<Case>();
		String selectQuery;
		List<Patient> patientList = new ArrayList<Patient>();
		if (userID == AppManager.getInstance().getMyUserID()) {
			selectQuery = "SELECT * FROM " + Patient + " where (user_id = " + userID + ")";
		} else {
			selectQuery = "SELECT * FROM " + Patient + " where (patient_id = " + userID + ")";
		}
		Cursor cursor;
		synchronized (db) {
			cursor = db.rawQuery(selectQuery, null);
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
		int numberZero = 0;
		String selectQuery1 = "SELECT * FROM " + ShareCase + " where (shared_with_user_id != " + userID +
				" AND request_time != " + numberZero + " AND accept_time != " + numberZero + " AND cancel_time = " + numberZero
				+ " AND reject_time = " + numberZero + " AND stop_reviewing_time = " + numberZero + ")";
		synchronized (db) {
			cursor = db.rawQuery(selectQuery1, null);
			if (cursor.moveToFirst()) {
				do {
					ShareCase shareCase = new ShareCase();
					shareCase.setAccept_time(cursor.getInt(1));
					shareCase.setCancel_time(cursor.getInt(2));
					shareCase.setCase_id(cursor.getInt(3));
					shareCase.setCreated_time(cursor.getInt(4));
					shareCase.setIs_auto_accept_user(cursor.getInt(5));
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
		for (int j = 0; j < patientList.size(); j++) {
			Patient patient = patientList.get(j);
			for (int i = 0; i < shareCasesList.size(); i++) {
				String selectQuery2 = "SELECT * FROM " + Case + " where (patient_id = " + patient.getPatient_id()
						+ " AND case_id = " + shareCasesList.get(i).getCase_id() + ")";
				synchronized (db) {
					cursor = db.rawQuery(selectQuery2, null);
					if (cursor.moveToFirst()) {
						do {
							Case case_ = new Case();
							case_.setCase_id(cursor.getInt(1));
							// skip cases that are already in the list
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
				} // sync
			}
		}
		return casesList.size();
	}

    //***************************************************************************
    // CASES which are previously shared for review FROM User ID
    //***************************************************************************
    public ArrayList getAllCasesWhichArePreviouslySharedForReviewFromUserID(int userID, int isArchived, HashMap<Integer, List<CaseModel>> _listDataChild,
                                                                            List<PatientDecrypted> _listDataHeader) {
        // Builds the list of cases whose accepted share to someone else was later stopped,
        // stop_reviewing_time set, with the most recently stopped first. The result has the same
        // two slots as the other builders: a map of patient_id to CaseModels, then the patients
        // that have entries.
        List<ShareCase> casesList = new ArrayList<>();

        List<Case> casesNeededList = new ArrayList<>();

        ArrayList al = new ArrayList<>();

        List<PatientDecrypted> _listDataHeaderSortedAndNotSorted = new ArrayList<>();
        HashMap<Integer, List<CaseModel>> _listDataChildSortedAndNotSorted = new HashMap<>();


        List<Patient> patientList = new ArrayList<>();
        // Select All Query
        String selectQuery;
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



            patientDecrypted.setFirstNameEncrypted(patientList.get(i).getFirst_name());

            patientDecrypted.setLastNameEncrypted(patientList.get(i).getLast_name());


            patientDecrypted.setDateOfBirthEncrypted(patientList.get(i).getDate_of_birth());


            patientDecrypted.setGenderEncrypted(patientList.get(i).getGender());

            patientDecrypted.setSkinCancerHistoryEncrypted(patientList.get(i).getSkin_cancer_history());

            _listDataHeaderSortedAndNotSorted.add(patientDecrypted);

        }


        // shared_with_userID holds 0 and serves as the zero in every comparison of the query
        // below, including request_time != 0 and accept_time != 0.
        int shared_with_userID = 0;


        final String selectQueryShareCases = "SELECT * FROM ShareCase where (shared_with_user_id != " + userID + " AND request_time != " + shared_with_userID + " AND accept_time != " + shared_with_userID + " AND " +
                "cancel_time = " + shared_with_userID + " AND reject_time = " + shared_with_userID + " AND stop_reviewing_time != " + shared_with_userID + ") ORDER BY stop_reviewing_time DESC";

        synchronized (db) {

            Cursor cursor = db.rawQuery(selectQueryShareCases, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    ShareCase shareCase = new ShareCase();
                    // Index 6 of ShareCase is skipped. These positions must follow the table's
                    // column order.
                    shareCase.setAccept_time(cursor.getInt(1));
                    shareCase.setCancel_time(cursor.getInt(2));
                    shareCase.setCase_id(cursor.getInt(3));
                    shareCase.setCreated_time(cursor.getInt(4));
                    shareCase.setIs_auto_accept_user(cursor.getInt(5));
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
        for (int i = 0; i < _listDataHeaderSortedAndNotSorted.size(); i++) {
            List<CaseModel> caseModels = new ArrayList<>();

            PatientDecrypted patientModel = _listDataHeaderSortedAndNotSorted.get(i);

            for (int j = 0; j < casesList.size(); j++) {



                final String selectQueryCases = "SELECT * FROM Case_ where (case_id = " + casesList.get(j).getCase_id() + " AND patient_id = " + patientModel.getPatient_id() + " )";
                synchronized (db) {

                    Cursor cursor = db.rawQuery(selectQueryCases, null);

                    // looping through all rows and adding to list
                    if (cursor.moveToFirst()) {
                        do {
                            caseModel1 = new Case();
                            caseModel1.setCase_id(cursor.getInt(1));

                            // An already listed case_id skips the rest of this row, and the partly
                            // filled Case is dropped.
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
                                caseModel1.setReminder_time(cursor.getLong(14));
                                caseModel1.setSymptoms(cursor.getString(15));
                                caseModel1.setUpdated_time(cursor.getInt(16));

                                casesNeededList.add(caseModel1);

                                CaseModel newCase = new CaseModel();
                                newCase.setCase_id(caseModel1.getCase_id());
                                newCase.setCreated_time_case(caseModel1.getCreated_time());
                                newCase.setDoctor_opinion(caseModel1.getDoctor_opinion());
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

                                if (chatMessageFull != null) {
                                    String username = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getUsername(chatMessageFull.getUser_id_sender());
                                    newCase.setChatMessageUSername(username);
                                }


                                newCase.setChatMessageFull(chatMessageFull);

                                List<Image> imagesListArea = new ArrayList<>();
                                List<Image> imagesListCloseup = new ArrayList<>();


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

                                Collections.sort(imagesListArea, new Comparator<Image>() {
                                    public int compare(Image s1, Image s2) {

                                        if (s1.getUpdated_time() != 0 && s2.getUpdated_time() != 0) {
                                            return Long.valueOf(s2.getCreated_time()).compareTo(Long.valueOf(s1.getCreated_time()));
                                        } else {
                                            // Integer.compareTo receives s1's int, autoboxed,
                                            // which gives the same image_id-descending order as
                                            // the other builders.
                                            return Integer.valueOf(s2.getImage_id()).compareTo(s1.getImage_id());
                                        }
                                    }
                                });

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

            // Only patients with at least one stopped share get a map entry and a header.
            if (!caseModels.isEmpty()) {
                caseModels = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getSortedListOfCases(caseModels);

                _listDataChildSortedAndNotSorted.put(patientModel.getPatient_id(), caseModels);
                newListHeader.add(patientModel);
            }
        }

        al.add(_listDataChildSortedAndNotSorted);
        al.add(newListHeader);

        return al;
    }

    //***************************************************************************
    // COUNT CASES which are previously shared for review FROM User ID
    //***************************************************************************
    public int getCountAllCasesWhichArePreviouslySharedForReviewFromUserID(int userID, int isArchived) {
        // Counts the cases the previously-shared builder would list, with literal 0s in the query
        // and case_id deduplication across all patients.
        List<ShareCase> casesList = new ArrayList<>();

        List<Case> casesNeededList = new ArrayList<>();



        List<Patient> patientList = new ArrayList<>();
        // Select All Query
        String selectQuery;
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
                    shareCase.setIs_auto_accept_user(cursor.getInt(5));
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

        return casesNeededList.size();
    }

    /**
     * Counts cases that other users shared to userID and that userID accepted, with no end
     * timestamp set. No patient filter applies here: any Case_ row with the share's case_id and
     * the requested is_archived value counts, once per case_id.
     */
    public int getCountAllCasesWhichAreAcceptedForReviewToUserID(int userID, int isArchived, SyncSharingItemsResponseModel syncSharingItemsResponseModel) {
        List<ShareCase> shareCasesList = new ArrayList<>();
        List<Case> casesList = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + ShareCase +
                " where (shared_with_user_id = " + userID + " AND request_time != " + 0 +
                " AND accept_time != " + 0 + " AND cancel_time = " + 0 +
                " AND reject_time = " + 0 + " AND stop_reviewing_time = " + 0 + ")";

        Cursor cursor;

        synchronized (db) {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    ShareCase shareCase = new ShareCase();
                    // Columns are read by position from SELECT *, so changing the column order of
                    // the ShareCase table shifts every index here. Indexes 0 and 6 are not read.
                    shareCase.setAccept_time(cursor.getInt(1));
                    shareCase.setCancel_time(cursor.getInt(2));
                    shareCase.setCase_id(cursor.getInt(3));
                    shareCase.setCreated_time(cursor.getInt(4));
                    shareCase.setIs_auto_accept_user(cursor.getInt(5));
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

        for (int i = 0; i < shareCasesList.size(); i++) {

            // is_archived = isArchived splits the result: pass 0 for active cases, 1 for archived
            // ones.
            String selectQueryCases = "SELECT * FROM " + Case +
                    " where (case_id = " + shareCasesList.get(i).getCase_id() + " AND is_archived = " + isArchived + " )"
                    ;


            synchronized (db) {

                cursor = db.rawQuery(selectQueryCases, null);
                if (cursor.moveToFirst()) {
                    do {
                        Case case_ = new Case();
                        case_.setCase_id(cursor.getInt(1));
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


        return casesList.size();
    }

    // Returns a list holding the cases map per patient id and the list of distinct patients
    public ArrayList getAllCasesWhichAreAcceptedForReviewToUserID(int userID, int isArchived, SyncSharingItemsResponseModel syncSharingItemsResponseModel) {
        // Incoming shares are read newest acceptance first. Each accepted case becomes a
        // CaseModel, and the owning patients are loaded afterwards from the cases' patient_id
        // rather than from the user's own patient list.
        List<ShareCase> shareCasesList = new ArrayList<>();
        List<Case> casesList = new ArrayList<>();
        HashMap<Integer, List<CaseModel>> _listDataChild = new HashMap<>();
        List<Patient> patients = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + ShareCase +
                " where (shared_with_user_id = " + userID + " AND request_time != " + 0 +
                " AND accept_time != " + 0 + " AND cancel_time = " + 0 +
                " AND reject_time = " + 0 + " AND stop_reviewing_time = " + 0 + ")"
                + " ORDER BY " + "accept_time" + " DESC";

        Cursor cursor;

        synchronized (db) {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    ShareCase shareCase = new ShareCase();
                    shareCase.setAccept_time(cursor.getInt(1));
                    shareCase.setCancel_time(cursor.getInt(2));
                    shareCase.setCase_id(cursor.getInt(3));
                    shareCase.setCreated_time(cursor.getInt(4));
                    shareCase.setIs_auto_accept_user(cursor.getInt(5));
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
        List<CaseModel> casesListDecrypted = new ArrayList<>();

        for (int i = 0; i < shareCasesList.size(); i++) {

            String selectQueryCases = "SELECT * FROM " + Case +
                    " where (case_id = " + shareCasesList.get(i).getCase_id() + " AND is_archived = " + isArchived + ") "
                    ;


            synchronized (db) {

                cursor = db.rawQuery(selectQueryCases, null);
                if (cursor.moveToFirst()) {
                    do {
                        Case case_ = new Case();
                        case_.setCase_id(cursor.getInt(1));
                        if (!checkIfCaseIsAlreadyAddedInList(case_.getCase_id(), casesListDecrypted)) {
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
                            newCase.setDoctor_opinion(case_.getDoctor_opinion());
                            if (case_.getFirst_noticed() != null && !case_.getFirst_noticed().equals("")) {
                                newCase.setFirst_noticed(case_.getFirst_noticed());
                            }else {
                                newCase.setFirst_noticed("");
                            }

                            newCase.setIs_archived(case_.getIs_archived());
                            newCase.setIs_recently_change(case_.getIs_recently_changed());
                            newCase.setIs_seen_doctor(case_.getIs_seen_doctor());
                            if (case_.getLocation() != null && !case_.getLocation().equals("")) {
                                newCase.setLocation(case_.getLocation());
                            } else {
                                newCase.setLocation("");
                            }

                            newCase.setNewest_photo_time(case_.getNewest_photo_time());
                            if (case_.getNickname() != null && !case_.getNickname().equals("")) {
                                newCase.setNickname(case_.getNickname());
                            }else {
                                newCase.setNickname("");
                            }
                            newCase.setPatient_id_case(case_.getPatient_id());
                            newCase.setUpdated_time_case(case_.getUpdated_time());
                            newCase.setOldest_photo_time(case_.getOldest_photo_time());
                            newCase.setReminder_time(case_.getReminder_time());

                            if (case_.getSymptoms() != null && !case_.getSymptoms().equals("")) {
                                newCase.setSymptoms(case_.getSymptoms());
                            }else {
                                newCase.setSymptoms("");
                            }

                            newCase.setNicknameEncrypted(case_.getNickname());
                            newCase.setDoctorOpinionEncrypted(case_.getDoctor_opinion());
                            newCase.setFirstNoticedEncrypted(case_.getFirst_noticed());
                            newCase.setSymptomsEncrypted(case_.getSymptoms());
                            if (case_.getLocation() != null && !case_.getLocation().equals("")) {
                                newCase.setLocation(case_.getLocation());
                            } else {
                                newCase.setLocation("");
                            }
                            newCase.setShare_case_id(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseID(newCase.getCase_id()));
                            newCase.setSharingStatus("Share");
                            // Here the status uses the accepted list, the owners of cases shared
                            // with this user, so Shared means an owner was found.
                            List<User> shareCaseUsers = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getShareCaseUsers(newCase.getCase_id(), AppManager.getInstance().getMyUserID(), "accepted");
                            if (!shareCaseUsers.isEmpty()) {
                                newCase.setSharingStatus("Shared");
                            }

                            newCase.setShareCaseUsers(shareCaseUsers);
                            ChatMessageFull chatMessageFull = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getLatestChatMessage(newCase.getShare_case_id(), AppManager.getInstance().getMyUserID());
                            if (chatMessageFull != null) {
                                chatMessageFull.setMessage(chatMessageFull.getMessage());
                                newCase.setChatMessageUSername(DatabaseManager.getInstance(AppManager.getInstance().getContext()).getUsername(chatMessageFull.getUser_id_sender()));
                            }
                            newCase.setChatMessageFull(chatMessageFull);

                            List<Image> imagesListArea = new ArrayList<>();
                            List<Image> imagesListCloseup = new ArrayList<>();

                            String selectQueryImage = "SELECT * FROM " + Image +
                                    " where ( case_id = " + newCase.getCase_id() + " AND is_deleted == 0)";
                            synchronized (db) {
                                Cursor cursorImg = db.rawQuery(selectQueryImage, null);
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
                                        if (image.getIs_closeup() == 0) {
                                            imagesListArea.add(image);
                                        }else {
                                            imagesListCloseup.add(image);
                                        }
                                    } while (cursorImg.moveToNext());
                                }
                                cursorImg.close();
                            }

                            newCase.setAreaImages(imagesListArea);
                            newCase.setCloseupImages(imagesListCloseup);

                            Collections.sort(imagesListArea, new Comparator<Image>() {
                                @Override
                                public int compare(Image img1, Image img2) {
                                    if (img1.getUpdated_time() != 0 && img2.getUpdated_time() != 0) {
                                        return Long.valueOf(img2.getCreated_time()).compareTo(Long.valueOf(img1.getCreated_time()));
                                    } else {
                                        return Integer.valueOf(img2.getImage_id()).compareTo(Integer.valueOf(img1.getImage_id()));
                                    }
                                }
                            });

                            Collections.sort(imagesListCloseup, new Comparator<Image>() {
                                @Override
                                public int compare(Image img1, Image img2) {
                                    if (img1.getUpdated_time() != 0 && img2.getUpdated_time() != 0) {
                                        return Long.valueOf(img2.getCreated_time()).compareTo(Long.valueOf(img1.getCreated_time()));
                                    } else {
                                        return Integer.valueOf(img2.getImage_id()).compareTo(Integer.valueOf(img1.getImage_id()));
                                    }
                                }
                            });

                            casesListDecrypted.add(newCase);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        // One patient query per case, so a patient owning two accepted cases is loaded twice.
        // Example: cases 10 and 11 of patient 5 give patients [5, 5]; the loop below puts the same
        // two cases under key 5 twice, and the distinct check adds a single header.
        for (int i = 0; i < casesListDecrypted.size(); i++) {

            String selectQueryPatients = "SELECT * FROM " + Patient +
                    " where (patient_id = " + casesListDecrypted.get(i).getPatient_id_case() + ")";

            synchronized (db) {
                cursor = db.rawQuery(selectQueryPatients, null);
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

                        patients.add(patient);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        List<PatientDecrypted> distinctPatients = new ArrayList<>();
        for (int i = 0; i < patients.size(); i++) {
            List<CaseModel> casesForEachPatient = new ArrayList<>();

            for (int j = 0; j < casesListDecrypted.size(); j++) {

                if (patients.get(i).getPatient_id() == casesListDecrypted.get(j).getPatient_id_case()) {
                    casesForEachPatient.add(casesListDecrypted.get(j));
                }
            }

            if (!casesForEachPatient.isEmpty()) {
                casesForEachPatient = DatabaseManager.getInstance(AppManager.getInstance().getContext()).getSortedListOfCases(casesForEachPatient);
                _listDataChild.put(patients.get(i).getPatient_id(), casesForEachPatient);

                boolean isPatientAlreadyAdded = false;
                for (int k = 0; k < distinctPatients.size(); k++) {
                    if (distinctPatients.get(k).getPatient_id() == patients.get(i).getPatient_id()){
                        isPatientAlreadyAdded = true;
                        break;
                    }

                }

                if (!isPatientAlreadyAdded){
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

                    patientDecrypted.setFirstNameEncrypted(patients.get(i).getFirst_name());
                    patientDecrypted.setLastNameEncrypted(patients.get(i).getLast_name());
                    patientDecrypted.setDateOfBirthEncrypted(patients.get(i).getDate_of_birth());
                    patientDecrypted.setGenderEncrypted(patients.get(i).getGender());
                    patientDecrypted.setSkinCancerHistoryEncrypted(patients.get(i).getSkin_cancer_history());

                    distinctPatients.add(patientDecrypted);

                }

            }
        }
        // Capacity 2 for the map and the header list, the same two-slot shape the other builders
        // return.
        ArrayList data = new ArrayList(2);
        data.add(_listDataChild);
        data.add(distinctPatients);

        return data;
    }

    /**
     * Loads patient rows for display: the signed-in user's id selects all of their patients, and
     * any other id is matched as a patient_id. user_id on each result comes from the argument
     * rather than column 12, and column 13 supplies the local id.
     */
    public List<Patient> getAllPatients(int userID) {
        List<Patient> patientList = new ArrayList<>();

        String selectQueryPatient;

        if (userID == AppManager.getInstance().getMyUserID()) {
            selectQueryPatient = "SELECT * FROM " + Patient + " where (user_id = " + userID + ")";
        } else {
            selectQueryPatient = "SELECT * FROM " + Patient + " where (patient_id = " + userID + ")";
        }
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQueryPatient, null);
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
                    patient.setUser_id(userID);
                    patient.setPatient_id_local(cursor.getString(13));
                    // Adding Patient to list
                    patientList.add(patient);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Log.d("Showing all patients: ", "shown..");

        return patientList;
    }

    /**
     * Collects the user's unsynced patients (patient_id 0) as request models. Text fields pass
     * through MainActivity.encryptIt, skin_cancer_history only when non-empty. The id sent is the
     * local one from column 13, because these rows hold 0 in patient_id.
     */
    public List<Patient_> getAllNewPatients(int userID) {
        List<Patient_> patientList = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + Patient + " where (user_id = " + userID + " AND patient_id = 0)";
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    Patient_ patient = new Patient_();
                    patient.setCreated_time(cursor.getInt(1));
                    patient.setDate_of_birth(MainActivity.encryptIt(cursor.getString(2)));
                    patient.setFirst_name(MainActivity.encryptIt(cursor.getString(3)));
                    patient.setGender(MainActivity.encryptIt(cursor.getString(4)));
                    patient.setIs_archived(cursor.getInt(5));
                    patient.setIs_me(cursor.getInt(6));
                    patient.setLast_name(MainActivity.encryptIt(cursor.getString(7)));
                    if (cursor.getString(9) != null && !cursor.getString(9).equals("")) {
                        patient.setSkin_cancer_history(MainActivity.encryptIt(cursor.getString(9)));
                    }else {
                        patient.setSkin_cancer_history("");
                    }

                    patient.setSkin_type_id(cursor.getInt(10));
                    patient.setUpdated_time(cursor.getInt(11));
                    patient.setUser_id(cursor.getInt(12));
                    patient.setPatient_id(cursor.getString(13));

                    // Adding Patient to list
                    patientList.add(patient);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        Log.d("Getting new patients: ", "shown..");

        return patientList;
    }

    /**
     * Synced patients of the user changed at or after lastSyncTime. The >= keeps a row stamped
     * exactly at the last sync: with lastSyncTime 1000, a row with updated_time 1000 is sent
     * again. Exceptions go to Crashlytics.log, and the rows already added are returned.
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
                        obj.setCreated_time(cursor.getInt(1));
                        obj.setDate_of_birth(MainActivity.encryptIt(cursor.getString(2)));
                        obj.setFirst_name(MainActivity.encryptIt(cursor.getString(3)));
                        obj.setGender(MainActivity.encryptIt(cursor.getString(4)));
                        obj.setIs_archived(cursor.getInt(5));
                        obj.setIs_me(cursor.getInt(6));
                        obj.setLast_name(MainActivity.encryptIt(cursor.getString(7)));
                        obj.setPatient_id(cursor.getInt(8));
                        if (cursor.getString(9) != null && !cursor.getString(9).equals(""))
                            obj.setSkin_cancer_history(MainActivity.encryptIt(cursor.getString(9)));
                        else
                            obj.setSkin_cancer_history("");
                        obj.setSkin_type_id(cursor.getInt(10));
                        obj.setUpdated_time(cursor.getInt(11));
                        obj.setUser_id(userID);
                        patientList.add(obj);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }//synchronized
        } catch (Exception e) {
            Crashlytics.log("getAllUpdatedPatients lastSyncTime = " + lastSyncTime + "Exception: " + e.getStackTrace());

        }
        // return lists
        Log.d("Getting updated patnts:", "shown..");
        return patientList;
    }

    /**
     * Every Settings row of one user, which addSettings keeps to a single row. Indexes 1 to 10
     * follow the Settings create order.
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
            cursor.close();
        }
        // return settings
        Log.d("Getting settings: ", "shown..");
        return settingsList;
    }

    /**
     * Settings rows changed at or after lastSyncTime, as request models. created_time (2) and
     * user_id (10) are not copied, and gatherDataToSyncFromDatabase sends only the first element.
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
                cursor.close();
            }//synchronized
        } catch (Exception e) {
            Crashlytics.log("getAllUpdatedPatients  lastSyncTime = " + lastSyncTime + "Exception: " + e.getStackTrace());

        }
        // return settings
        Log.d("Get updatedsettings", "shown");
        return settingsList;
    }

    /**
     * Non-deleted images of a case, newest created first. is_deleted is set to 0 without reading
     * column 16, because the WHERE clause already requires it.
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
                    b.setIs_deleted(0);
                    bookList.add(b);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // return image list
        Log.d("Showing image: ", "shown..");
        return bookList;
    }

    /**
     * Returns every row, deleted ones included. Unlike the per-case queries, it also reads the
     * local case id (column 14) and is_deleted (column 16).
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
                    b.setCaser_id_local(cursor.getString(14));
                    b.setIs_deleted(cursor.getInt(16));
                    bookList.add(b);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // return image list
        Log.d("Getting all images: ", "shown..");
        return bookList;
    }

    /**
     * Images of a case with image_id 0, which the server has not numbered yet. Archived and
     * soft-deleted rows are included, since only case_id and image_id are filtered.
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
            cursor.close();
        }
        // return image list
        Log.d("Getting allnew images:", "shown");
        return bookList;
    }

    /**
     * Images still waiting for the Dropbox upload: not uploaded, not archived, not deleted. LIKE
     * with a bare number and no wildcards compares the text forms for equality, so case 12 matches
     * case_id 12 but not 120.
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
            cursor.close();
        }
        // return image list
        Log.d("Get allnewimages: ", "dropbox:shown..");
        return bookList;
    }

    /**
     * Synced images (image_id != 0) of one case changed at or after lastSyncTime, with the same >=
     * boundary as the patient query.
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
                cursor.close();
            }
        } catch (Exception e) {
            Crashlytics.log("getAllUpdatedImages  lastSyncTime = " + lastSyncTime + "Exception: " + e.getStackTrace());

        }
        // return image list
        Log.d("Get allupdatedimages", "shown");
        return bookList;
    }

    /**
     * Like the other tables, column 0 (_id) is skipped. The seven indexes must follow its column
     * order.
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
                    b.setBlocked_user_id(cursor.getInt(1));
                    b.setCreated_time(cursor.getInt(2));
                    b.setIs_auto_accept_user(cursor.getInt(3));
                    b.setIs_blocked(cursor.getInt(4));
                    b.setUpdated_time(cursor.getInt(5));
                    b.setUser_id(cursor.getInt(6));
                    b.setUser_share_status_id(cursor.getInt(7));

                    userSharestatusList.add(b);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // return share status list
        Log.d("Getting UserShare:", "shown");
        return userSharestatusList;
    }

    /**
     * All User rows with this user_id, filled from indexes 1 to 11; the two sync times at 12 and
     * 13 are not copied. getShareCaseUsers adds the whole list for each share recipient.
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
            cursor.close();
        }
        // return user list
        Log.d("Getting User:", "shown");
        return usersList;
    }

    /**
     * Same columns as getUser, limited to rows changed at or after lastSyncTime. A failure is
     * logged and the rows already added are returned.
     */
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
                cursor.close();
            }
        } catch (Exception e) {
            Crashlytics.log("getUpdatedUser  lastSyncTime = " + lastSyncTime + "Exception: " + e.getStackTrace());
        }
        // return user list
        Log.d("Geting updated User:", "shown");
        return usersList;
    }

    /**
     * Returns last_sync_time of the user, or 0 when there is no row or the read fails. A 0 makes
     * every updated_time >= query in gatherDataToSyncFromDatabase select all synced rows.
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
                cursor.close();
            }
        } catch (Exception e) {
            Crashlytics.log("getLastSyncTimeOfCurrentUser  lastSyncTime = " + lastSyncTime + "Exception: " + e.getStackTrace());
            lastSyncTime = 0;
        }

        return lastSyncTime;
    }

    /**
     * Chooses the column by apiName: SYNC reads last_sync_time and SYNC_SHARE_CASE reads
     * last_sync_share_time. For any other name the SQL text stays empty. A failure returns 0
     * through the catch.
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
                cursor.close();
            }
        } catch (Exception e) {
            Crashlytics.log("getLastSyncTimeOfCurrentUser  lastSyncTime = " + lastSyncTime + "Exception: " + e.getStackTrace());
            lastSyncTime = 0;
        }

        return lastSyncTime;
    }

    // Returns the given field of every row in the table that belongs to the user.
    public List<Integer> getItemIDsListForCurrentUser(String tableName, String fieldName, int userID) {
        // Called with Patient and patient_id, the list includes a 0 for each unsynced patient of
        // the user.
        List<Integer> patientIDs = new ArrayList<Integer>();
        String selectQuery = "SELECT " + fieldName + " FROM " + tableName + " where (user_id = " + userID + " )";
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    patientIDs.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return patientIDs;
        }
    }

    /**
     * Returns -1 when no case has this id; the last match wins otherwise.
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
            cursor.close();

            return patientID;
        }
    }

    /**
     * Server case ids of one patient. Cases still unsynced add 0 to the list.
     */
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
            cursor.close();
            return caseIDs;
        }
    }

    /**
     * Local case ids of one patient, matched by server patient_id, so the cases of an unsynced
     * patient are reached only by passing 0.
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
            cursor.close();
            return caseIDs;
        }

    }

    /**
     * Uses an exact = on image_url, not the LIKE the writers use, and returns true as soon as any
     * matching row holds 1. A null url returns false before any query runs.
     */
    public boolean checkIfImageAlreadyUploadedOnDropbox(String url) {
        boolean isUploaded = false;
        String selectQuery = "SELECT is_uploaded_on_dropbox FROM " + Image + " where (image_url = ? )";
        synchronized (db) {
            // a null url matches no row
            if (url == null)
                return isUploaded;
            Cursor cursor = db.rawQuery(selectQuery, new String[]{url});

            // true if any matching row is marked as uploaded
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(0) == 1)
                        isUploaded = true;
                } while (cursor.moveToNext());
            }
            cursor.close();
            return isUploaded;
        }
    }

    /**
     * Counts one patient's case rows with Cursor.getCount. This query runs without the
     * synchronized block.
     */
    public int getCountOfPatientCases(int patientID) {
        String selectQuery = "SELECT * FROM " + "Case_" + " where (patient_id = " + patientID + ")";
        Cursor cursor = db.rawQuery(selectQuery, null);

        int cnt = cursor.getCount();

        cursor.close();

        return cnt;

    }

    /**
     * Removes a patient, then its cases. An id of 0 or -1 means unsynced: the row is found by LIKE
     * on the local id and nothing is queued, because isDeleted stays false. A synced patient found
     * by server id is queued through addDeleteEntry. deleteAllCasesOfThisPatient runs on both
     * paths, and the method always returns 0.
     */
    public int deletePatient(int patientID, String localPatientID) {
        int id = 0;

        boolean isDeleted = false;
        // patients not yet synced are found by their local id
        if (patientID == -1 || patientID == 0) {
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
        deleteAllCasesOfThisPatient(patientID, localPatientID);

        return id;
    }

    /**
     * Hard-deletes one case row, by local id when case_id is 0 or -1 and by server id otherwise,
     * then queues the id and walks the case's images. The queue entry is written on both paths, so
     * an unsynced case adds case_id 0, which getDeletedItems returns, or -1, which it filters out.
     * Always returns 0.
     */
    public int deleteCase(int case_id, String case_local){

        if(case_id == 0 || case_id == -1)
        {
            int pk = getPrimaryKeyOfNewlyAddedItemInDB(Case, "case_id_string", case_local);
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
        addDeleteEntry(case_id, "case_id");
        deleteAllImagesOfThisCase(case_id, case_local);
        return 0;
    }

    /**
     * Queues deletions for a case's images without removing the Image rows themselves. Images with
     * image_id 0 are skipped; each of the others gets an image_id entry. When case_id is 0 or -1
     * the local case id is matched with LIKE, otherwise the server case_id is matched. Always
     * returns 0.
     */
    public int deleteAllImagesOfThisCase(int case_id, String case_local){

        List<Image> imageList = new ArrayList<Image>();
        String selectQuery;
        String[] selectionArgs = null;
        if(case_id == 0 || case_id == -1){
            selectQuery = "SELECT image_id, image_url FROM " + DermlitexDatabase.Image + " where (case_id_string LIKE ?)";
            selectionArgs = new String[]{"%" + case_local + "%"};
        }else{
            selectQuery = "SELECT image_id, image_url FROM " + DermlitexDatabase.Image + " where (case_id = " + case_id + ")";
        }
        // Runs without the synchronized block, and the addDeleteEntry inserts happen while this
        // cursor is still open.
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
     * Hard-deletes the one image row whose URL contains url, without queuing a deletion. Failures
     * print a stack trace.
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
     * Soft-deletes the image found by URL, which hides it from every is_deleted == 0 query, and
     * queues its image_id. The queue entry is written even when no row matched the URL.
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
     * is_deleted = 1. Each returned image not yet queued is also passed to addDeleteEntry.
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
            // Cases without a server id reach their images through the local id with LIKE, the
            // others through case_id. Both queries also require is_deleted = 1.
            if(case_id == 0 || case_id == -1){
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
                        // This existence check stops repeated calls from queuing the same image_id
                        // twice.
                        if (CheckIsDataAlreadyInDBorNot(DeletedRecords, "image_id", image_id) == -1) {
                            addDeleteEntry(image_id, "image_id");
                        }
                        imageList.add(image);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return imageList;
    }

    /**
     * Deletes every case of a patient and queues the deletions. A synced patient's cases are found
     * by patient_id; for id 0 or -1 they are found by an exact patient_id_string =, not LIKE. Each
     * case first queues its images, then its own case_id when non-zero, and only then are the
     * collected case rows removed by local or server id. Always returns 0.
     */
    public int deleteAllCasesOfThisPatient(int patient_id, String patient_local){

        List<CaseModel> caseList = new ArrayList<CaseModel>();

        if (patient_id != -1 || patient_id != 0)
        {
            String selectQuery = "SELECT case_id, case_id_string FROM " +
                    DermlitexDatabase.Case + " where (patient_id = " + patient_id + ")";
            String[] selectionArgs = null;
            // patients not yet synced own their cases through the local patient id
            if (patient_id == -1 || patient_id == 0) {
                selectQuery = "SELECT case_id, case_id_string FROM " + DermlitexDatabase.Case + " where (patient_id_string = ?)";
                selectionArgs = new String[]{"" + patient_local};
            }

            // looping through all rows and adding to list
            Cursor cursor = db.rawQuery(selectQuery, selectionArgs);


            // Images are queued before the case row disappears, because deleteAllImagesOfThisCase
            // finds them through the case's ids.
            if (cursor.moveToFirst()) {
                do {
                    CaseModel caseModel = new CaseModel();
                    caseModel.setCase_id(cursor.getInt(0));
                    caseModel.setCase_id_case(cursor.getString(1));
                    caseList.add(caseModel);
                    deleteAllImagesOfThisCase(caseModel.getCase_id(), caseModel.getCase_id_case());
                    if(caseModel.getCase_id()!=0) {
                        addDeleteEntry(caseModel.getCase_id(), "case_id");
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

            // The removal path follows the patient's sync state: local case ids for an unsynced
            // patient, server case ids otherwise.
            if(patient_id == -1 || patient_id == 0)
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

    /**
     * Patients whose server patient_id appears on at least one case. IN with a DISTINCT subquery
     * returns each Patient row once, however many cases point at it.
     */
    public List<Patient> getDistinctPatient() {

        List<Patient> patientsList = new ArrayList<Patient>();

        String selectQuery = "SELECT * FROM " + DermlitexDatabase.Patient + " WHERE patient_id IN (SELECT DISTINCT patient_id FROM " + DermlitexDatabase.Case + ")";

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
            cursor.close();

        }
        Log.d("Showing dstnct patnts:", "shown");

        return patientsList;
    }

    /**
     * Cases of one patient, most recently updated first. With a local id, the OR also catches
     * cases still linked by patient_id_string. This reader also takes the two local columns, 17
     * and 18, that the review builders skip.
     */
    public List<Case> getPatientCases(int patientID, String patient_id_local) {
        List<Case> caseList = new ArrayList<Case>();

        String selectQuery;
        String[] selectionArgs = null;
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
            cursor.close();
        }
        Log.d("Showing patient cases:", "shown");
        return caseList;
    }

    /**
     * With the flag set, collects the case ids of every patient of userID; otherwise userID is
     * used directly as a patient id. Unsynced patients add the cases stored under patient_id 0.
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

    /**
     * Same two modes as getAllCaseIdsForCurrentUser, collecting the local case_id_string values
     * instead.
     */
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
     * Builds request models for every Case_ row with case_id 0, whatever patient it belongs to.
     * The id sent is the local one from column 17. Non-empty text fields pass through encryptIt,
     * and nickname always does, even when empty.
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
     * Synced cases of each of the user's patients changed at or after lastSyncTime, one query per
     * patient id, with text fields passed through encryptIt as in the new-case list. A failure for
     * one patient is logged and the loop moves on to the next.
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
     * Assembles the sync request in three parts: new records (unsynced patients and cases),
     * updated records (synced patients and cases changed since the stored last_sync_time, plus the
     * first changed Settings row) and queued deletions of patients, cases and images. Nothing is
     * written here, so the DeletedRecords queue stays until deleteFromDeletedRecords runs.
     */
    public RequestData gatherDataToSyncFromDatabase(int myUserID) {
        // One lastSyncTime bounds every updated-record query, so all of them share the same
        // boundary; a 0 from a missing user row selects every synced row.
        long lastSyncTime = getLastSyncTimeOfCurrentUser(myUserID);

        List<Patient_> patientsList = getAllNewPatients(myUserID);
        if(!patientsList.isEmpty())
            doSync = true;

        List<com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Case> casesList = new ArrayList<com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Case>();
        casesList.addAll(getPatientsAllNewCases());
        if(!casesList.isEmpty())
            doSync = true;

        // Updated cases come only from patients the user owns, while the new cases above come from
        // every row with case_id 0.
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
        // Only the first changed Settings row is sent. Updated patients and settings never raise
        // doSync; only new patients, new and updated cases and the deletion lists do.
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
