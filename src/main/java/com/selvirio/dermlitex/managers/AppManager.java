package com.selvirio.dermlitex.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.MainActivity;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.ResponseModels.SkinTypeResponseModel;
import com.selvirio.dermlitex.Utils.AppPreferenceManager;
import com.selvirio.dermlitex.broadcast_receivers.AlarmReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * App-wide singleton: the session of the signed-in user, the in-memory patient list and case maps
 * the screens show, the image and Dropbox managers, and small helpers for time, hashing, alarms and
 * the image cache.
 */
public class AppManager {

    /**
     * Created lazily by getInstance and never reset, so the session and the data outlive any one
     * activity.
     */
    private static AppManager appManager = null;

    /**
     * Null until setContext runs. clearData, the alarm methods and the cache helpers dereference
     * it.
     */
    private Context context;
    /**
     * 0 until setMyUserID runs. Tasks pass it to their database queries to limit them to this
     * user.
     */
    private int myUserID;
    private String authToken;
    private String currentUserName;
    private String currentUserCode;
    private String serialNo;
    private boolean isLoggedIn = false;
    private boolean doSync = false;
    private boolean isGalleryOpened = false;
    private boolean isEmailOpened = false;
    private boolean isDropboxActivityOpened = false;
    private boolean isSameUserLogedinToOurApp = false;
    private SkinTypeResponseModel skinTypeResponse;
    private DropboxManager dropboxManager;
    private ImageUploadingAndDeletionManager imageUploadingAndDeletionManager;

    /**
     * Patients and their cases keyed by patient id. CasesDataConversionTask fills the patient list
     * and the active and archived maps from the database; the other maps hold the lists last loaded
     * for a category screen, and the "Patient" maps those of one patient.
     */
    private final List<PatientDecrypted> patientsListDecrypted = new ArrayList<>();
    /**
     * The list and these two maps are final and are only cleared and refilled in place, so a
     * reference taken once stays current. The maps below are instead replaced whole by their
     * setters and by clearData, so a reference held across such a call keeps the old map.
     */
    private final HashMap<Integer, List<CaseModel>> listDataChildCases = new HashMap<>();
    private final HashMap<Integer, List<CaseModel>> listDataChildCasesArchive = new HashMap<>();
    private HashMap<Integer, List<CaseModel>> listDataChildCasesPending = new HashMap<>();
    private HashMap<Integer, List<CaseModel>> listDataChildCasesOverdue = new HashMap<>();
    private HashMap<Integer, List<CaseModel>> listDataChildCasesShared = new HashMap<>();
    private HashMap<Integer, List<CaseModel>> listDataChildCasesPreviouslyShared = new HashMap<>();
    private HashMap<Integer, List<CaseModel>> listDataChildCasesAccepted = new HashMap<>();
    private HashMap<Integer, List<CaseModel>> listDataChildCasesAcceptedArchive = new HashMap<>();
    private HashMap<Integer, List<CaseModel>> listDataChildCasesPatient = new HashMap<>();
    private HashMap<Integer, List<CaseModel>> listDataChildCasesArchivePatient = new HashMap<>();
    private HashMap<Integer, List<CaseModel>> listDataChildCasesPendingPatient = new HashMap<>();
    private HashMap<Integer, List<CaseModel>> listDataChildCasesOverduePatient = new HashMap<>();
    private HashMap<Integer, List<CaseModel>> listDataChildCasesSharedPatient = new HashMap<>();
    private HashMap<Integer, List<CaseModel>> listDataChildCasesPreviouslySharedPatient = new HashMap<>();

    /**
     * Creates the instance on first use and returns that same instance on every later call.
     */
    public static AppManager getInstance() {
        if (appManager == null) {
            appManager = new AppManager();
        }
        return appManager;
    }

    /*********************************** Session ***********************************/

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getMyUserID() {
        return myUserID;
    }

    public void setMyUserID(int myUserID) {
        this.myUserID = myUserID;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getCurrentUserName() {
        return currentUserName;
    }

    public void setCurrentUserName(String currentUserName) {
        this.currentUserName = currentUserName;
    }

    /** The MD5 of the password typed at sign-in. */
    public String getCurrentUserCode() {
        return currentUserCode;
    }

    public void setCurrentUserCode(String currentUserCode) {
        this.currentUserCode = currentUserCode;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /** The push token MyFirebaseInstanceIDService stores; null until it has run. */
    public String getApp_token() {
        // Read from preferences on each call rather than cached in a field, so a token stored
        // later is seen at once.
        return AppPreferenceManager.getString("app_token", null);
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void setIsLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public boolean getIsDoSync() {
        return doSync;
    }

    public void setDoSync(boolean doSync) {
        this.doSync = doSync;
    }

    public boolean isGalleryOpened() {
        return isGalleryOpened;
    }

    public void setIsGalleryOpened(boolean isGalleryOpened) {
        this.isGalleryOpened = isGalleryOpened;
    }

    public boolean isEmailOpened() {
        return isEmailOpened;
    }

    public void setIsEmailOpened(boolean isEmailOpened) {
        this.isEmailOpened = isEmailOpened;
    }

    public boolean isDropboxActivityOpened() {
        return isDropboxActivityOpened;
    }

    public void setIsDropboxActivityOpened(boolean isDropboxActivityOpened) {
        this.isDropboxActivityOpened = isDropboxActivityOpened;
    }

    public boolean isSameUserLogedinToOurApp() {
        return isSameUserLogedinToOurApp;
    }

    public void setIsSameUserLogedinToOurApp(boolean isSameUserLogedinToOurApp) {
        this.isSameUserLogedinToOurApp = isSameUserLogedinToOurApp;
    }

    public SkinTypeResponseModel getSkinTypeResponse() {
        return skinTypeResponse;
    }

    public void setSkinTypeResponse(SkinTypeResponseModel skinTypeResponse) {
        this.skinTypeResponse = skinTypeResponse;
    }

    /**
     * Drops the previous user's patients, cases and cached server responses. Called on sign-in.
     */
    public void clearData() {
        // Final collections are cleared in place so adapters bound to them empty too; the others
        // are replaced by new maps. DatabaseManager's data sets are cleared last, and that step
        // needs context to be set.
        patientsListDecrypted.clear();
        listDataChildCases.clear();
        listDataChildCasesArchive.clear();
        listDataChildCasesPending = new HashMap<>();
        listDataChildCasesOverdue = new HashMap<>();
        listDataChildCasesShared = new HashMap<>();
        listDataChildCasesPreviouslyShared = new HashMap<>();
        listDataChildCasesAccepted = new HashMap<>();
        listDataChildCasesAcceptedArchive = new HashMap<>();
        listDataChildCasesPatient = new HashMap<>();
        listDataChildCasesArchivePatient = new HashMap<>();
        listDataChildCasesPendingPatient = new HashMap<>();
        listDataChildCasesOverduePatient = new HashMap<>();
        listDataChildCasesSharedPatient = new HashMap<>();
        listDataChildCasesPreviouslySharedPatient = new HashMap<>();
        DatabaseManager.getInstance(context).clearAllDataSets();
    }

    /*********************************** Managers ***********************************/

    public DropboxManager getDropboxManagerInstance(Context context) {
        // The context argument is used only when the manager is first created. Later calls return
        // that instance and ignore the argument.
        if (dropboxManager == null) {
            dropboxManager = new DropboxManager(context);
        }
        return dropboxManager;
    }

    /**
     * An AsyncTask runs only once and every caller executes the task it gets, so both tasks are
     * replaced with new ones on each call.
     */
    public synchronized ImageUploadingAndDeletionManager getImageUploadingAndDeletionManagerInstance() {
        // Synchronized so two threads cannot both create a manager or interleave the
        // re-initialisation of its two tasks.
        if (imageUploadingAndDeletionManager == null) {
            imageUploadingAndDeletionManager = new ImageUploadingAndDeletionManager();
        }
        imageUploadingAndDeletionManager.intializeUploadAllNewImagesOneByOneTask();
        imageUploadingAndDeletionManager.initializeDeleteImageFromAWSAndDropboxTask();
        return imageUploadingAndDeletionManager;
    }

    /*********************************** Patients and cases ***********************************/

    public List<PatientDecrypted> getPatientsListDecrypted() {
        return patientsListDecrypted;
    }

    /**
     * The case list of one patient on the screen that comingFrom names (an AllCasesActivity
     * ComingFrom value). Any other value, "" included, means all active cases. Never null.
     */
    public List<CaseModel> getCurrentDataList(String comingFrom, int patientID) {
        // The order of the tests matters. AcceptedCases_Archive contains both AcceptedCases and
        // Archive, so it is checked first, and the contains(AcceptedCases) test must come before
        // contains(Archive). Any other value containing Archive selects the archive map.
        // comingFrom must not be null.
        HashMap<Integer, List<CaseModel>> map;
        if (comingFrom.equals("AcceptedCases_Archive")) {
            map = listDataChildCasesAcceptedArchive;
        } else if (comingFrom.contains("AcceptedCases")) {
            map = listDataChildCasesAccepted;
        } else if (comingFrom.contains("Archive")) {
            map = listDataChildCasesArchive;
        } else if (comingFrom.equals("PendingReviews")) {
            map = listDataChildCasesPending;
        } else if (comingFrom.equals("PendingReviews_Patient")) {
            map = listDataChildCasesPendingPatient;
        } else if (comingFrom.equals("OverdueReminders")) {
            map = listDataChildCasesOverdue;
        } else if (comingFrom.equals("OverdueReminders_Patient")) {
            map = listDataChildCasesOverduePatient;
        } else if (comingFrom.equals("PreviouslySharedCases")) {
            map = listDataChildCasesPreviouslyShared;
        } else if (comingFrom.equals("PreviouslySharedCases_Patient")) {
            map = listDataChildCasesPreviouslySharedPatient;
        } else if (comingFrom.equals("SharedCases")) {
            map = listDataChildCasesShared;
        } else if (comingFrom.equals("SharedCases_Patient")) {
            map = listDataChildCasesSharedPatient;
        } else {
            map = listDataChildCases;
        }

        // A patient with no entry gets a fresh empty list that is not put into the map, so adding
        // to it changes nothing the screens read.
        List<CaseModel> cases = map.get(patientID);
        if (cases == null) {
            cases = new ArrayList<>();
        }
        return cases;
    }

    public HashMap<Integer, List<CaseModel>> getListDataChildCases() {
        return listDataChildCases;
    }

    public HashMap<Integer, List<CaseModel>> getListDataChildCasesArchive() {
        return listDataChildCasesArchive;
    }

    public HashMap<Integer, List<CaseModel>> getListDataChildCasesPending() {
        return listDataChildCasesPending;
    }

    public void setListDataChildCasesPending(HashMap<Integer, List<CaseModel>> listDataChildCasesPending) {
        this.listDataChildCasesPending = listDataChildCasesPending;
    }

    public HashMap<Integer, List<CaseModel>> getListDataChildCasesOverdue() {
        return listDataChildCasesOverdue;
    }

    public void setListDataChildCasesOverdue(HashMap<Integer, List<CaseModel>> listDataChildCasesOverdue) {
        this.listDataChildCasesOverdue = listDataChildCasesOverdue;
    }

    public HashMap<Integer, List<CaseModel>> getListDataChildCasesShared() {
        return listDataChildCasesShared;
    }

    public void setListDataChildCasesShared(HashMap<Integer, List<CaseModel>> listDataChildCasesShared) {
        this.listDataChildCasesShared = listDataChildCasesShared;
    }

    public HashMap<Integer, List<CaseModel>> getListDataChildCasesPreviouslyShared() {
        return listDataChildCasesPreviouslyShared;
    }

    public void setListDataChildCasesPreviouslyShared(HashMap<Integer, List<CaseModel>> listDataChildCasesPreviouslyShared) {
        this.listDataChildCasesPreviouslyShared = listDataChildCasesPreviouslyShared;
    }

    public HashMap<Integer, List<CaseModel>> getListDataChildCasesAccepted() {
        return listDataChildCasesAccepted;
    }

    public void setListDataChildCasesAccepted(HashMap<Integer, List<CaseModel>> listDataChildCasesAccepted) {
        this.listDataChildCasesAccepted = listDataChildCasesAccepted;
    }

    public void setListDataChildCasesAcceptedArchive(HashMap<Integer, List<CaseModel>> listDataChildCasesAcceptedArchive) {
        this.listDataChildCasesAcceptedArchive = listDataChildCasesAcceptedArchive;
    }

    public HashMap<Integer, List<CaseModel>> getListDataChildCasesPatient() {
        return listDataChildCasesPatient;
    }

    public void setListDataChildCasesPatient(HashMap<Integer, List<CaseModel>> listDataChildCasesPatient) {
        this.listDataChildCasesPatient = listDataChildCasesPatient;
    }

    public HashMap<Integer, List<CaseModel>> getListDataChildCasesArchivePatient() {
        return listDataChildCasesArchivePatient;
    }

    public void setListDataChildCasesArchivePatient(HashMap<Integer, List<CaseModel>> listDataChildCasesArchivePatient) {
        this.listDataChildCasesArchivePatient = listDataChildCasesArchivePatient;
    }

    public HashMap<Integer, List<CaseModel>> getListDataChildCasesPendingPatient() {
        return listDataChildCasesPendingPatient;
    }

    public void setListDataChildCasesPendingPatient(HashMap<Integer, List<CaseModel>> listDataChildCasesPendingPatient) {
        this.listDataChildCasesPendingPatient = listDataChildCasesPendingPatient;
    }

    public HashMap<Integer, List<CaseModel>> getListDataChildCasesOverduePatient() {
        return listDataChildCasesOverduePatient;
    }

    public void setListDataChildCasesOverduePatient(HashMap<Integer, List<CaseModel>> listDataChildCasesOverduePatient) {
        this.listDataChildCasesOverduePatient = listDataChildCasesOverduePatient;
    }

    public HashMap<Integer, List<CaseModel>> getListDataChildCasesSharedPatient() {
        return listDataChildCasesSharedPatient;
    }

    public void setListDataChildCasesSharedPatient(HashMap<Integer, List<CaseModel>> listDataChildCasesSharedPatient) {
        this.listDataChildCasesSharedPatient = listDataChildCasesSharedPatient;
    }

    public HashMap<Integer, List<CaseModel>> getListDataChildCasesPreviouslySharedPatient() {
        return listDataChildCasesPreviouslySharedPatient;
    }

    public void setListDataChildCasesPreviouslySharedPatient(HashMap<Integer, List<CaseModel>> listDataChildCasesPreviouslySharedPatient) {
        this.listDataChildCasesPreviouslySharedPatient = listDataChildCasesPreviouslySharedPatient;
    }

    /*********************************** Helpers ***********************************/

    /** Lowercase hex MD5 of the UTF-8 text. */
    public String MD5_Hash(String text) {
        // Each byte is masked to 0 to 255 and printed as two hex digits, which gives 32
        // characters; for example, byte -1 becomes ff. Checked exceptions from the digest or
        // encoding lookup are rethrown unchecked.
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A local id for a record the server has not numbered yet, e.g. "Case_<uuid>". */
    public String getUniqueID(String prefix) {
        // Example: prefix Case gives Case_ followed by a random 36-character UUID, so ids made on
        // different devices do not collide in practice.
        return prefix + "_" + UUID.randomUUID().toString();
    }

    /** Now, in Unix seconds. */
    public long getCurrentTime() {
        // Integer division drops the milliseconds: 1,999 ms gives 1 s.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * The inverse of getCurrentTime's scaling; for example, 90 seconds gives 90,000 ms.
     */
    public long convertSecondsToMilliSeconds(long seconds) {
        return seconds * 1000L;
    }

    public String getDate(long milliSeconds, String dateFormat) {
        // A new SimpleDateFormat is made on each call, since instances are not thread-safe. The
        // default locale sets the month and day names.
        return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date(milliSeconds));
    }

    /**
     * Calendar days from startDate to endDate in local time: 0 on the same day, negative when
     * endDate is on an earlier day.
     */
    public long daysBetween(Date startDate, Date endDate) {
        long dayLength = 24L * 60 * 60 * 1000;
        TimeZone timeZone = TimeZone.getDefault();
        // Adding the zone offset before dividing turns each instant into a local day number, so
        // the result counts midnights crossed rather than 24-hour spans. Example: 23:30 to 00:30
        // the next local day gives 1, while 00:30 to 23:30 on the same day gives 0.
        long startDay = (startDate.getTime() + timeZone.getOffset(startDate.getTime())) / dayLength;
        long endDay = (endDate.getTime() + timeZone.getOffset(endDate.getTime())) / dayLength;
        return endDay - startDay;
    }

    /** Now plus the given number of days, e.g. "7". */
    public Calendar getCalendarForReminder(String days) {
        Calendar calendar = Calendar.getInstance();
        // The text is trimmed and parsed, so " 7 " works. A non-number throws
        // NumberFormatException, and a negative count moves the date back.
        calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(days.trim()));
        return calendar;
    }

    public void setAlarm(Calendar fireDate, CaseModel caseModel) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device. The case's PendingIntent is
        // the same on each call, so setting it again replaces that case's earlier alarm instead of
        // adding a second one.
        alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate.getTimeInMillis(), getReminderPendingIntent(caseModel.getCase_id()));
    }

    /**
     * Sets every case's reminder alarm to fireDate, or with add false cancels them (fireDate unused).
     */
    public void addOrRemoveSelectedCasesReminders(Calendar fireDate, List<CaseModel> cases, boolean add) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < cases.size(); i++) {
            if (add) {
                setAlarm(fireDate, cases.get(i));
            } else {
                // cancel removes any alarm whose intent matches the rebuilt one, so the case id
                // alone is enough to find it.
                alarmManager.cancel(getReminderPendingIntent(cases.get(i).getCase_id()));
            }
        }
    }

    /**
     * The same PendingIntent services/RemindersTask builds for a case (data, action, request code
     * and flags), so either side can replace or cancel the other's alarm.
     */
    private PendingIntent getReminderPendingIntent(int caseID) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // A distinct data URI and action per case id keep one case's intent from matching
        // another's under Intent.filterEquals, which would merge their alarms. Every case with id
        // 0 builds the same intent, so those cases share one alarm slot.
        intent.setData(Uri.parse("custom://" + caseID));
        intent.setAction(String.valueOf(caseID));
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same case and updates its
        // extras instead of creating a second one.
        return PendingIntent.getBroadcast(context, caseID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public DisplayMetrics getScreenSize(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /*********************************** Image cache ***********************************/

    /*
     * Photos are kept as files in the app's cache directory. Their "path key" is the file's
     * file:// URI, which the image loader displays, which is stored as the image's URL, and whose
     * last segment becomes the uploaded object's name. A key names an area or a close-up photo
     * ("<uuid>_area.jpg", "<uuid>_closeup.jpg"), and its tile has "_thumbnail" before the extension.
     * A file is found again by that last segment, so a server URL ending in the same name finds it.
     */

    public String storeBitmapToCacheAndGetPathKey(Bitmap bitmap, boolean isArea) {
        // The random UUID gives each photo its own file, so storing a photo never overwrites an
        // earlier one.
        String fileName = UUID.randomUUID().toString() + (isArea ? "_area" : "_closeup") + ".jpg";
        return storeBitmapToCache(bitmap, fileName);
    }

    /** Stores a square thumbnail of the photo under the tile name of pathKey. */
    public String generateAndStoreTiledBitmapToCacheAndGetPathKey(String pathKey, Bitmap bitmap, boolean isArea) {
        // extractThumbnail scales and centre-crops to 300 by 300, so a non-square photo loses its
        // edges in the tile.
        Bitmap tile = ThumbnailUtils.extractThumbnail(bitmap, 300, 300);
        // getItsTilePath inserts _thumbnail the same way whatever its second argument is.
        String tileKey = getItsTilePath(pathKey, isArea ? 0 : 1);
        // Only the last segment is passed on, so the tile lands next to the photo: abc_area.jpg
        // gets abc_area_thumbnail.jpg in the cache directory.
        return storeBitmapToCache(tile, tileKey.substring(tileKey.lastIndexOf('/') + 1));
    }

    private String storeBitmapToCache(Bitmap bitmap, String fileName) {
        // An existing file with the same name is overwritten.
        File file = new File(context.getCacheDir(), fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Written as JPEG at quality 90. When compress returns false it is treated like an IO
            // error, so the partly written file is deleted and null is returned.
            boolean stored = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            if (!stored) {
                throw new IOException("Bitmap not written");
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return null;
        }
        return Uri.fromFile(file).toString();
    }

    /** The cached file of an image URL or path key, or null when it is not in the cache. */
    public File getBitmapFromCache(String pathKey) {
        // A key with no slash is used whole, because lastIndexOf gives -1 and substring then
        // starts at 0.
        File file = new File(context.getCacheDir(), pathKey.substring(pathKey.lastIndexOf('/') + 1));
        return file.exists() ? file : null;
    }

    /** Like getBitmapFromCache, also looking in the image loader's disk cache for downloads. */
    public File getFileFromCache(String imageUrl) {
        File file = getBitmapFromCache(imageUrl);
        if (file == null) {
            // The image loader's disk cache is keyed by the full URL, unlike the lookup above,
            // which uses only the file name.
            file = ImageLoader.getInstance().getDiskCache().get(imageUrl);
        }
        return file;
    }

    /** The tile URL of an image URL (isCloseup 0 area, 1 close-up): "_thumbnail" before the extension. */
    public String getItsTilePath(String imageUrl, int isCloseup) {
        // Example: .../abc_area.jpg becomes .../abc_area_thumbnail.jpg. When there is no dot, or
        // the last dot comes before the last slash as in dir.v2/img, _thumbnail is appended at the
        // end.
        int dot = imageUrl.lastIndexOf('.');
        if (dot <= imageUrl.lastIndexOf('/')) {
            return imageUrl + "_thumbnail";
        }
        return imageUrl.substring(0, dot) + "_thumbnail" + imageUrl.substring(dot);
    }

    public String getLargeImagePathOfThisTile(String tileUrl) {
        // Removes every occurrence of _thumbnail, not only the one getItsTilePath added.
        return tileUrl.replace("_thumbnail", "");
    }

    /** The picked image, or null when it cannot be read. */
    public Bitmap getBitmapFromUri(Uri uri) {
        try {
            // decodeStream returns null for data it cannot decode, and this method passes that on.
            // Open or read failures are caught and also give null.
            InputStream in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Scales the bitmap to the given size and turns it upright as the picked file's EXIF says. */
    public Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight, Uri uri) {
        Matrix matrix = new Matrix();
        // The scale factors are set per axis, so the aspect ratio can change. Example: scaling
        // 4000 by 3000 to 1000 by 750 scales both axes by 0.25.
        matrix.postScale((float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
        // android.media.ExifInterface accepts an InputStream only from API 24, so older devices
        // skip rotation and get the scaled image as decoded.
        if (uri != null && Build.VERSION.SDK_INT >= 24) {
            try {
                InputStream in = context.getContentResolver().openInputStream(uri);
                int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                in.close();
                // Rotation is applied after scaling, so for 90 and 270 the result has its width
                // and height swapped: a 1000 by 750 target comes out 750 by 1000.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }
            } catch (Exception e) {
                // An unreadable EXIF block leaves the scale-only matrix in place.
                e.printStackTrace();
            }
        }
        // filter true smooths the scaled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return getResizedBitmap(bitmap, newWidth, newHeight, null);
    }

    public void copyFile(File source, File destination) {
        try {
            InputStream in = new FileInputStream(source);
            OutputStream out;
            try {
                // If the destination cannot be opened, the source is closed before the error is
                // passed on; after that, copy closes both streams. Errors are printed and
                // swallowed, and the method returns normally either way.
                out = new FileOutputStream(destination);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the file at sourcePath encrypted to encryptedPath: a random 16-byte IV, then the bytes
     * under MainActivity.getCipher (the scheme of MainActivity.encryptIt, without
     * Base64).
     */
    public void encryptImage(String sourcePath, String encryptedPath) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = MainActivity.getCipher(Cipher.ENCRYPT_MODE, iv);

            OutputStream out = new FileOutputStream(encryptedPath);
            InputStream in;
            try {
                // The IV is written unencrypted first, so a reader takes the first 16 bytes as the
                // IV and decrypts the rest. If writing the IV or opening the source fails, the
                // output is closed before the error reaches the outer catch.
                out.write(iv);
                in = new FileInputStream(sourcePath);
            } catch (IOException e) {
                out.close();
                throw e;
            }
            // copy closes the CipherOutputStream, which finishes the cipher and writes its last
            // block. Without that close, the tail of the image would be lost.
            copy(in, new CipherOutputStream(out, cipher));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Copies in to out and closes both. */
    private void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads in 8 KiB chunks. read returns -1 only at the end of the stream, and a short
            // read writes just the bytes read.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Closed in finally, so a failed read or write still releases both streams.
            in.close();
            out.close();
        }
    }
}
