package com.selvirio.dermlitex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.selvirio.dermlitex.HelperDataModels.ChatHelperModels.ChatMessageFull;
import com.selvirio.dermlitex.ResponseModels.Case;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.Patient;
import com.selvirio.dermlitex.ResponseModels.Settings;
import com.selvirio.dermlitex.ResponseModels.ShareCase;
import com.selvirio.dermlitex.ResponseModels.User;
import com.selvirio.dermlitex.ResponseModels.UserShareStatus;

import java.util.ArrayList;
import java.util.List;

public class DermlitexDatabase extends SQLiteOpenHelper {

    public static DermlitexDatabase mDermlitexDatabase = null;
    Context context;
    /**
     * Android's CursorAdapter expects a key column named "_id". Every table uses it as its
     * autoincrement key. The lookup queries below spell "_id" literally, so renaming this constant
     * also means changing those SELECT strings.
     */
    public static final String PrimaryKey = "_id";
    /**
     * onUpgrade only prints a line, so raising this number leaves existing tables unchanged.
     * Columns added to the CREATE strings reach only databases created fresh.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "DermliteX.db";
    private static SQLiteDatabase db = null;
    public static boolean dataExistToSync = false;
    boolean doSync = false;

    public static final String User = "User";
    public static final String Patient = "Patient";
    public static final String Image = "Image";
    /**
     * CASE is an SQL keyword, and the trailing underscore lets the table be named without quoting.
     */
    public static final String Case = "Case_";
    public static final String Chat = "Chat";
    public static final String Settings = "Settings";
    public static final String UserShareStatus = "UserShareStatus";
    public static final String ShareCase = "ShareCase";
    public static final String SyncTime = "SyncTime";
    public static final String DeletedRecords = "DeletedRecords";
    public static final String DropboxDelete = "DropboxDelete";
    public static final String SkinType = "SkinType";


    //**********Start**********User table fields
    public static final String user_id_user = "user_id";
    /**
     * Several tables share column names such as created_time and user_id. The separate constants
     * hold identical strings, so only the table named in the query tells them apart.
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
    public static final String last_sync_time = "last_sync_time";
    public static final String last_sync_share_time = "last_sync_share_time";

    //**********Start**********Patient table fields
    public static final String created_time_patient = "created_time";
    public static final String date_of_birth_patient = "date_of_birth";
    public static final String first_name = "first_name";
    public static final String gender = "gender";
    public static final String is_archived_patient = "is_archived";
    public static final String is_me = "is_me";
    public static final String last_name = "last_name";
    public static final String patient_id_patient = "patient_id";
    public static final String skin_cancer_history = "skin_cancer_history";
    public static final String skin_type_id_patient = "skin_type_id";
    public static final String updated_time_patient = "updated_time";
    public static final String user_id_patient = "user_id";
    public static final String patient_id_patient_string = "patient_id_string";

    //**********Start**********Image table fields

    public static final String is_closeup = "is_closeup";
    public static final String area_image_id = "area_image_id";
    public static final String case_id_image = "case_id";
    public static final String created_time_image = "created_time";
    public static final String image_id_image = "image_id";
    public static final String image_name = "image_name";
    public static final String image_url = "image_url";
    public static final String is_archived_image = "is_archived";
    public static final String origin_x = "origin_x";
    public static final String origin_y = "origin_y";
    public static final String updated_time_image = "updated_time";
    public static final String image_id_string = "image_id_string";
    public static final String case_id_string = "case_id_string";
    public static final String image_local_file_path = "image_local_file_path";
    public static final String is_uploaded_on_dropbox = "is_uploaded_on_dropbox";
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
    public static final String reminder_time = "reminder_time";
    public static final String symptoms = "symptoms";
    public static final String updated_time_case = "updated_time";
    public static final String case_id_case_String = "case_id_string";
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
    public static final String is_sharing_stopped = "is_sharing_stopped";
    public static final String reject_time = "reject_time";
    public static final String request_time = "request_time";
    public static final String share_case_id = "share_case_id";
    public static final String shared_with_user_id = "shared_with_user_id";
    public static final String stop_reviewing_time = "stop_reviewing_time";
    public static final String updated_time_share_case = "updated_time";


    //**********Start**********DeletedRecords table fields
    public static final String user_id = "user_id";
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
     * SQLite maps declared types by affinity. BIGINT, SMALLINT and INT become INTEGER, FLOAT
     * becomes REAL, and BOOLEAN becomes NUMERIC. SMALLINT therefore does not limit the range, and
     * any 64-bit value fits.
     */
    private static final String CREATE_User_Table = "create table " + User + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + created_time_user + " BIGINT" + ", " + date_of_birth_user + " TEXT" + ", " + email + " TEXT" + ", " + first_name_user + " TEXT" + ", " + gender_user + " BOOLEAN" + ", " + image_url_user + " TEXT" + ", " + last_name_user + " TEXT" + ", " + password_user + " TEXT" + ", " + updated_time_user + " BIGINT" + ", " + user_id_user + " SMALLINT" + ", " + username_user + " TEXT" + ", " + last_sync_time + " BIGINT" + ", " + last_sync_share_time + " BIGINT" + " );";
    private static final String CREATE_Patients_Table = "create table " + Patient + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + created_time_patient + " BIGINT" + ", " + date_of_birth_patient + " TEXT" + ", " + first_name + " TEXT" + ", " + gender + " TEXT" + ", " + is_archived_patient + " SMALLINT" + ", " + is_me + " BOOLEAN" + ", " + last_name + " TEXT" + ", " + patient_id_patient + " SMALLINT" + ", " + skin_cancer_history + " TEXT" + ", " + skin_type_id_patient + " SMALLINT" + ", " + updated_time_patient + " BIGINT" + ", " + user_id_patient + " SMALLINT" + ", " + patient_id_patient_string + " SMALLINT" + ");";
    private static final String CREATE_Image_Table = "create table " + Image + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + is_closeup + " SMALLINT" + ", " + area_image_id + " SMALLINT" + ", " + case_id_image + " SMALLINT" + ", " + created_time_image + " BIGINT" + ", " + image_id_image + " SMALLINT" + ", " + image_name + " TEXT" + ", " + image_url + " TEXT" + ", " + is_archived_image + " SMALLINT" + ", " + origin_x + " FLOAT" + ", " + origin_y + " FLOAT" + ", " + updated_time_image + " BIGINT" + ", " + image_local_file_path + " TEXT" + ", " + image_id_string + " TEXT" + ", " + case_id_string + " TEXT" + ", " + is_uploaded_on_dropbox + " INT" + ", " + is_deleted_image + " SMALLINT" + ");";
    private static final String CREATE_Case_Table = "create table " + Case + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + case_id_case + " SMALLINT" + ", " + created_time_case + " BIGINT" + ", " + doctor_opinion + " TEXT" + ", " + first_noticed + " TEXT" + ", " + is_archived + " SMALLINT" + ", " + is_recently_change + " SMALLINT" + ", " + is_seen_doctor + " SMALLINT" + ", " + location + " TEXT" + ", " + newest_photo_time + " BIGINT" + ", " + nickname + " TEXT" + ", " + oldest_photo_time + " BIGINT" + ", " + patient_id_case + " SMALLINT" + ", " + recent_changes_description + " TEXT" + ", " + reminder_time + " BIGINT" + ", " + symptoms + " TEXT" + ", " + updated_time_case + " BIGINT" + ", " + case_id_case_String + " TEXT" + ", " + patient_id_local_case + " TEXT" + ");";
    private static final String CREATE_Chat_Table = "create table " + Chat + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + chat_id + " SMALLINT" + ", " + created_time_chat + " BIGINT" + ", " + is_read + " BOOLEAN" + ", " + message + " TEXT" + ", " + message_time + " BIGINT" + ", " + share_case_id_chat + " SMALLINT" + ", " + updated_time_chat + " BIGINT" + ", " + user_id_receiver + " SMALLINT" + ", " + user_id_sender + " SMALLINT" + ");";
    private static final String CREATE_Settings_Table = "create table " + Settings + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + app_version + " TEXT" + ", " + created_time_settings + " BIGINT" + ", " + default_reminder_duration + " SMALLINT" + ", " + is_accept_share_request_automatically + " BOOLEAN" + ", " + is_automatic_reminder + " BOOLEAN" + ", " + is_lock_on_exit + " BOOLEAN" + ", " + is_sharing_with_you_allowed + " BOOLEAN" + ", " + settings_id + " SMALLINT" + ", " + updated_time_settings + " BIGINT" + ", " + user_id_settings + " SMALLINT" + ");";
    private static final String CREATE_User_Share_Status_Table = "create table " + UserShareStatus + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + blocked_user_id + " SMALLINT" + ", " + created_time_user_share + " BIGINT" + ", " + is_auto_accept_user_userShare + " BOOLEAN" + ", " + is_blocked_userShare + " BOOLEAN" + ", " + updated_time_userShare + " BIGINT" + ", " + user_id_userShare + " SMALLINT" + ", " + user_share_status_id + " SMALLINT" + ");";
    private static final String CREATE_ShareCase_Table = "create table " + ShareCase + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + accept_time + " BIGINT" + ", " + cancel_time + " BIGINT" + ", " + case_id_share_case + " SMALLINT" + ", " + created_time_share_case + " BIGINT" + ", " + is_auto_accept_user + " BOOLEAN" + ", " + is_sharing_stopped + " BOOLEAN" + ", " + reject_time + " BIGINT" + ", " + request_time + " BIGINT" + ", " + share_case_id + " SMALLINT" + ", " + shared_with_user_id + " SMALLINT" + ", " + stop_reviewing_time + " BIGINT" + ", " + updated_time_share_case + " BIGINT" + ");";
    private static final String CREATE_Deleted_Records_Table = "create table " + DeletedRecords + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + user_id + " SMALLINT" + ", " + patient_id_deleted_records + " SMALLINT" + ", " + case_id_deleted_records + " SMALLINT" + ", " + image_id_deleted_records + " SMALLINT" + ");";
    private static final String CREATE_SyncTime_Table = "create table " + SyncTime + " (" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + sync_time + " BIGINT" + ", " + sync_time_of_sharing_items + " BIGINT" + ", " + user_id_sync_time + " SMALLINT" + ");";
    private static final String CREATE_SkinType_Table = "create table " + SkinType + "(" + PrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1 ," + skin_description + " TEXT" + ", " + skin_type_id_skin_type + " SMALLINT" + ", " + title + " TEXT" + ");";

    /**
     * This is a lazily created singleton. The first call builds the helper and opens the shared
     * static connection. Later calls return the same instance and ignore the context passed in.
     */
    public static DermlitexDatabase getInstance(Context context) {

        if (mDermlitexDatabase == null) {
            mDermlitexDatabase = new DermlitexDatabase(context);
            // The first getWritableDatabase call creates the file and runs onCreate if it does not
            // exist yet. Every lookup method below depends on the static db set here.
            setWritableDatabase();

        }
        return mDermlitexDatabase;
    }

    public DermlitexDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public int CheckIsDataAlreadyInDBorNot(String TableName, String dbfield, int fieldValue) {
        // TableName and dbfield are pasted into the SQL text, so they must be table and column
        // names such as the constants above. fieldValue is compared with "=", so only exact
        // numeric matches count.
        String selectQuery = "SELECT _id FROM " + TableName + " WHERE " + dbfield + " = " + fieldValue;
        int primaryKey = -1;

        // db is static and stays null until setWritableDatabase has run. Synchronizing on null
        // throws NullPointerException, so getInstance must be called before any lookup. The
        // lookups lock the same connection object, so they run one at a time among themselves.
        synchronized (db) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // The loop overwrites primaryKey on each row, so with several matches the last row's
            // _id is returned. There is no ORDER BY, so SQLite decides which row comes last. With
            // no match the result stays -1, which cannot clash with an AUTOINCREMENT key because
            // those are positive.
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

    public int getPrimaryKeyOfNewlyAddedItemInDB(String TableName, String dbfield, String fieldValue) {
        // The pattern is wrapped in % on both sides, so a row matches when fieldValue appears
        // anywhere in the column. For "ab", both "ab" and "xaby" match.
        String selectQuery = "SELECT _id FROM " + TableName + " WHERE " + dbfield + " LIKE ?";
        int primaryKey = -1;

        synchronized (db) {
            // The value is bound as an argument, so its text is never parsed as SQL. Any % or _
            // inside fieldValue still acts as a LIKE wildcard. A null fieldValue becomes the
            // pattern "%null%" through Java string concatenation. SQLite's LIKE ignores ASCII case
            // by default.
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
     * Returns every matching _id in cursor order, and an empty list when nothing matches.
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

    public List<Integer> getPrimaryKeysOfAllNewlyAddedImagesAgainstThisKeyInDB(String TableName, String dbfield, int fieldValue) {
        // Here the pattern is written straight into the SQL literal. An int prints only digits and
        // an optional minus sign, so it cannot end the quoted string. For 7 the clause is LIKE
        // '%7%', which matches stored values 7, 17, 70 and 107, compared as text.
        String selectQuery = "SELECT _id FROM " + TableName + " WHERE " + dbfield + " LIKE '%" + fieldValue+"%'";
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
     * Runs only when the database file is new. No table declares a reference to another, so the
     * order of these statements does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_Case_Table);
        db.execSQL(CREATE_Chat_Table);
        db.execSQL(CREATE_Deleted_Records_Table);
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
     * mDermlitexDatabase must already be set. getInstance calls this right after assigning it.
     */
    public static void setWritableDatabase() {
        db = mDermlitexDatabase.getWritableDatabase();
    }

    /**
     * Closes the one connection every user of the singleton shares. The static db field still
     * points at the closed object afterwards.
     */
    public void closeDB() {
        if ((db != null) && (db.isOpen())) {
            db.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        System.out.println("OnUpgrade is called in Database!!");
    }

    /**
     * Deletes all rows in every table and rebuilds the empty schema through onCreate on the shared
     * connection. This list must name the same tables as onCreate, or a dropped table would not
     * come back. IF EXISTS lets a table that is already missing pass without error.
     */
    public void dropAllTables() {
        db.execSQL("DROP TABLE IF EXISTS " + Case);
        db.execSQL("DROP TABLE IF EXISTS " + Chat);
        db.execSQL("DROP TABLE IF EXISTS " + DeletedRecords);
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

        // Any exception, including one from the lookup, is caught and only printed. The caller
        // cannot tell whether the message was stored.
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

            // Upsert keyed by chat_id. An existing row keeps its local _id and gets all its
            // columns replaced, while a new chat_id inserts a row.
            int primaryKey = CheckIsDataAlreadyInDBorNot(Chat, chat_id, chatMessageFull.getChat_id());

            if (primaryKey == -1) {
                db.insert(Chat, null, values);
            } else {
                // The key is bound as text. The INTEGER affinity of _id converts it back to a
                // number for the comparison, so "5" matches row 5.
                db.update(Chat, values, PrimaryKey + " = ?", new String[]{primaryKey + ""});
            }

        } catch (Exception e) {
            System.out.println("Exception addChatMessage: " + e.getMessage());
        }
    }

}
