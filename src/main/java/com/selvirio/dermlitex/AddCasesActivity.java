/*
 * Collects a new skin case on one screen and saves it: a nickname, a body location, when it was
 * first noticed, symptoms, recent-change notes, and an area photo and a close-up photo. addCase
 * builds a CaseModel from the labels and adds Image records for any pending photo paths. It then
 * puts the model at the front of the patient's list in AppManager's case map, writes it to the
 * local database and requests a sync. Results from other screens come back through static fields
 * that onResume reads: comingFrom, isArea, photoPath and photoPathTile for a camera photo, and
 * symptoms with comingFromSymptoms for the symptom list. patientDecrypted and
 * temperoryPatientNewIndexInOurMainDataset are only read and reset here, so the caller must set
 * them before the case is saved.
 */
package com.selvirio.dermlitex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.adapters.DialogAdapter;
import com.selvirio.dermlitex.fragments.SettingsFragment;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AddCasesActivity extends BaseActivity {

    /**
     * Square preview for the area photo. Tapping it opens the camera/gallery chooser for the area
     * slot, and onResume loads a returned area tile into it.
     */
    ImageView ivArea = null;
    ImageView ivCloseup = null;
    /**
     * Static hand-off flag. onCreate fills it from the "ComingFrom" extra, and onResume acts only
     * when it equals "CameraActivity", then clears it so the photo is not applied twice.
     */
    public static String comingFrom = "";
    int CAMERA_PIC_REQUEST = 0;
    /**
     * Request code that onActivityResult matches to recognise a result from the gallery picker.
     */
    final int PICK_IMAGE_REQUEST = 1;
    /**
     * symptoms holds the text returned by the symptoms screen and is cleared once shown. isArea is
     * the string "true" or "false" naming the slot for a returned camera photo; any other value
     * makes onResume ignore the photo.
     */
    public static String symptoms = "", isArea = "";
    /**
     * Full-size path of the latest camera photo. onResume copies it into the area or close-up
     * pending path.
     */
    public static String photoPath = "";
    /**
     * Tile (thumbnail) path of the latest camera photo. This is the image actually displayed in
     * the preview.
     */
    public static String photoPathTile = "";
    /**
     * Server patient id from the "PatientID" extra. It is static, so when the extra is missing or
     * empty it keeps the previous screen's value, starting from -1. A value of 0 makes
     * addImagesToDatabase look the patient up by local id instead.
     */
    public static int patientID = -1;
    /**
     * Pending photo paths for the case being built. Only a non-empty full path makes
     * addNewlyTakenImageToOurDataSet create records, and that method resets the full paths to ""
     * afterwards.
     */
    static String areaImageFilePath ="", closeupImageFilePath="", areaImageFilePathTile = "", closeupImageFilePathTile = "";
    private DisplayImageOptions options;
    /**
     * 1 while the recent-changes switch is on, 0 otherwise; copied into the model's
     * is_recently_change.
     */
    int isCheckedRecentChanges = 0;
    /**
     * Set true by the symptoms screen. onResume consumes it once and resets it, together with
     * EditCaseActivity's flag of the same name.
     */
    public static boolean comingFromSymptoms = false;
    /**
     * Slot that a gallery pick belongs to. It is set by the preview tap handlers and forwarded to
     * GalleryPreviewActivity.isArea.
     */
    boolean isAreaGallery = true;
    Bitmap tilesBtmpArea, tilesBtmpCloseup;
    /**
     * Local patient record for the case. When non-null, its local id links the new case to that
     * patient even before the patient has a server id.
     */
    public static PatientDecrypted patientDecrypted = null;
    /**
     * "dd MMM yyyy" strings shown in the oldest and newest photo labels. They stay null until the
     * first photo arrives.
     */
    String updatedTimePhotoOldest, updatedTimePhotoNewest, updatedTimePhoto;
    /**
     * Photo times in seconds, as returned by getCurrentTime, and saved as the case's oldest and
     * newest photo time. They stay 0 if no photo was taken.
     */
    long oldestPhotoTime, newestPhotoTime;
    /**
     * Map key for a patient created locally that has no server id yet. It is matched against each
     * PatientDecrypted's temporary index and reset to -1 on back.
     */
    public static int temperoryPatientNewIndexInOurMainDataset;

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the symptoms screen: an empty selection leaves the label unchanged. Both
        // flags are cleared so later resumes do not reapply the text.
        if (comingFromSymptoms == true) {
            if (!symptoms.equals("")) {
                TextView tvSymptoms = (TextView) findViewById(R.id.tv_tap_to_select_symptoms);
                tvSymptoms.setText(symptoms);
                symptoms = "";
            }
            comingFromSymptoms = false;
            EditCaseActivity.comingFromSymptoms = false;
        }


        // Returning from the camera: the isArea string picks the slot, and both slots share the
        // same oldest/newest date tracking.
        if (comingFrom.equals("CameraActivity")) {
            if (isArea.equals("true")) {
                if (ivArea != null) {

                    // The tile path is displayed rather than the full image, using the fading,
                    // cached options built in onCreate. The listener callbacks do nothing.
                    ImageLoader.getInstance().displayImage(photoPathTile, ivArea, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }
                    });

                    areaImageFilePath = photoPath;
                    areaImageFilePathTile = photoPathTile;
                    // Marks that a photo exists, which makes the back arrow save the case before
                    // leaving.
                    isPictureTaken = true;

                    // getCurrentTime is in seconds and getDate expects milliseconds, hence the
                    // ×1000L. For example, 1,000 s becomes 1,000,000 ms before formatting.
                    updatedTimePhoto = AppManager.getInstance().getDate(AppManager.getInstance().getCurrentTime()*1000L, "dd MMM yyyy");

                    // The first photo sets oldest and newest to the same moment. A later photo
                    // only moves newest forward, and fills oldest only if it is still missing. For
                    // example, photo 1 at T1 gives oldest=newest=T1; photo 2 at T2 gives oldest=T1
                    // and newest=T2.
                    if (updatedTimePhotoOldest == null && updatedTimePhotoNewest == null) {
                        ((TextView) findViewById(R.id.tv_add_area_or_closeup_oldest)).setText(updatedTimePhoto);
                        ((TextView) findViewById(R.id.tv_add_area_or_closeup_newest)).setText(updatedTimePhoto);

                        updatedTimePhotoOldest = updatedTimePhoto;
                        updatedTimePhotoNewest = updatedTimePhoto;

                        oldestPhotoTime = AppManager.getInstance().getCurrentTime();
                        newestPhotoTime = AppManager.getInstance().getCurrentTime();

                    } else {
                        ((TextView) findViewById(R.id.tv_add_area_or_closeup_newest)).setText(updatedTimePhoto);
                        updatedTimePhotoNewest = updatedTimePhoto;

                        newestPhotoTime = AppManager.getInstance().getCurrentTime();
                        if (updatedTimePhotoOldest == null) {
                            updatedTimePhotoOldest = updatedTimePhoto;
                            ((TextView) findViewById(R.id.tv_add_area_or_closeup_oldest)).setText(updatedTimePhoto);
                            oldestPhotoTime = AppManager.getInstance().getCurrentTime();
                        }
                    }
                }
            } else if (isArea.equals("false")) {
                // Same handling as the area branch, but it fills the close-up pending paths and
                // shares the oldest/newest trackers with the area photo.
                if (ivCloseup != null) {

                    ImageLoader.getInstance().displayImage(photoPathTile, ivCloseup, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }
                    });

                    closeupImageFilePath = photoPath;
                    closeupImageFilePathTile = photoPathTile;
                    isPictureTaken = true;

                    updatedTimePhoto = AppManager.getInstance().getDate(AppManager.getInstance().getCurrentTime()*1000L, "dd MMM yyyy");

                    if (updatedTimePhotoOldest == null && updatedTimePhotoNewest == null) {
                        ((TextView) findViewById(R.id.tv_add_area_or_closeup_oldest)).setText(updatedTimePhoto);
                        ((TextView) findViewById(R.id.tv_add_area_or_closeup_newest)).setText(updatedTimePhoto);

                        updatedTimePhotoOldest = updatedTimePhoto;
                        updatedTimePhotoNewest = updatedTimePhoto;

                        oldestPhotoTime = AppManager.getInstance().getCurrentTime();
                        newestPhotoTime = AppManager.getInstance().getCurrentTime();

                    } else {
                        ((TextView) findViewById(R.id.tv_add_area_or_closeup_newest)).setText(updatedTimePhoto);
                        updatedTimePhotoNewest = updatedTimePhoto;

                        newestPhotoTime = AppManager.getInstance().getCurrentTime();
                        if (updatedTimePhotoOldest == null) {
                            updatedTimePhotoOldest = updatedTimePhoto;
                            ((TextView) findViewById(R.id.tv_add_area_or_closeup_oldest)).setText(updatedTimePhoto);
                            oldestPhotoTime = AppManager.getInstance().getCurrentTime();
                        }
                    }
                }
            }
            // Clearing here stops the next resume, for example after a dialog or the symptoms
            // screen, from processing the same photo again.
            comingFrom = "";
        }
    }

    EditText etRecentChanges;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_case);
        // Portrait only, and the soft keyboard stays hidden when the screen first opens.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ECB045"));
        }

        // Display options: clear the view before loading, cache in memory and on disk, scale
        // exactly to the view, decode as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888),
        // honour EXIF rotation, and fade in over 300 ms.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).cacheOnDisk(true).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();

        if (getIntent() != null && getIntent().hasExtra("PatientID")) {
            String patientIDStr = getIntent().getStringExtra("PatientID");
            // Empty or null ids are skipped. A non-numeric string would make parseInt throw a
            // NumberFormatException.
            if (patientIDStr != null && !patientIDStr.equals(""))
                patientID = Integer.parseInt(patientIDStr);
        }

        if (getIntent() != null && getIntent().hasExtra("ComingFrom")) {
            comingFrom = getIntent().getStringExtra("ComingFrom");
        }

        Button btnDone = (Button) findViewById(R.id.btn_add_case);
        btnDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addCase();
            }
        });

        TextView tvLocation = (TextView) findViewById(R.id.et_location_value);
        tvLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current label text is passed so the dialog can mark it, and so pressing OK
                // without choosing keeps it.
                setUpDialog("location", tvLocation.getText().toString().trim());
            }
        });

        TextView tvFirstNoticed = (TextView) findViewById(R.id.tv_tap_to_select_first_noticed);
        tvFirstNoticed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpDialog("first noticed", tvFirstNoticed.getText().toString().trim());
            }
        });

        final TextView tvSymptoms = (TextView) findViewById(R.id.tv_tap_to_select_symptoms);
        tvSymptoms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddCasesActivity.this, SymptomsActivity.class);
                // The current symptoms text is handed to the symptoms screen through a static
                // field. Its selection returns via the static symptoms field read in onResume.
                SymptomsActivity.previouslySelectedItems = tvSymptoms.getText().toString();
                startActivity(intent);
            }
        });

        etRecentChanges = (EditText) findViewById(R.id.et_recent_changes);
        findViewById(R.id.tv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow saves the case only when at least one photo was taken; otherwise
                // the screen closes without saving anything.
                if (isPictureTaken) {
                    addCase();
                }
                onBackPressed();
            }
        });

        ivArea = (ImageView) findViewById(R.id.iv_add_area);
        ViewTreeObserver vtoArea = ivArea.getViewTreeObserver();
        // Runs once before the first draw, when the measured size is known. It sets the height
        // equal to the width so the preview is square; for example, a width of 540 px gives a
        // height of 540 px. The listener removes itself first, and returning true lets that draw
        // go ahead.
        vtoArea.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ivArea.getViewTreeObserver().removeOnPreDrawListener(this);
                final int finalHeight = ivArea.getMeasuredHeight();
                final int finalWidth = ivArea.getMeasuredWidth();
                ivArea.getLayoutParams().height = finalWidth;
                ivArea.requestLayout();

                System.out.println("Height: " + finalHeight + " Width: " + finalWidth);
                return true;
            }
        });

        ivCloseup = (ImageView) findViewById(R.id.iv_add_case);
        ViewTreeObserver vtoCloseup = ivArea.getViewTreeObserver();
        vtoCloseup.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ivCloseup.getViewTreeObserver().removeOnPreDrawListener(this);
                final int finalHeight = ivCloseup.getMeasuredHeight();
                final int finalWidth = ivCloseup.getMeasuredWidth();
                // Same squaring as the area preview, applied to the close-up view.
                ivCloseup.getLayoutParams().height = finalWidth;
                ivCloseup.requestLayout();

                System.out.println("Height: " + finalHeight + " Width: " + finalWidth);
                return true;
            }
        });

        ivArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slot is recorded before the chooser opens, because the gallery route reports
                // its result later through onActivityResult.
                isAreaGallery = true;
                showImageSelectionDialog(true);
            }
        });

        ivCloseup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isAreaGallery = false;
                showImageSelectionDialog(false);
            }
        });

        SwitchCompat swRecentChanges = (SwitchCompat) findViewById(R.id.sw_recent_changes);
        swRecentChanges.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch opens or closes the notes field and keeps the 0/1 flag that addCase
                // stores.
                if (isChecked) {
                    isCheckedRecentChanges = 1;
                    MainActivity.expand(etRecentChanges);
                } else {
                    isCheckedRecentChanges = 0;
                    MainActivity.collapse(etRecentChanges);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Clears the per-case static links so the next case does not inherit this patient's
        // temporary index or record, then finishes normally.
        AddCasesActivity.temperoryPatientNewIndexInOurMainDataset = -1;
        patientDecrypted = null;
        super.onBackPressed();
    }

    /**
     * Builds the case from the current labels and pending photos, then saves it. The order
     * matters: photos are attached and the model is added to AppManager's map before the database
     * insert. A sync follows, and the screen closes at the end.
     */
    void addCase() {

        String tvNickname = ((TextView) findViewById(R.id.et_area_nickname)).getText().toString();
        String tvLocation = ((TextView) findViewById(R.id.et_location_value)).getText().toString();
        TextView tvSymptoms = (TextView) findViewById(R.id.tv_tap_to_select_symptoms);
        TextView tvFirstNoticed = (TextView) findViewById(R.id.tv_tap_to_select_first_noticed);

        CaseModel caseModel = new CaseModel();
        // Each new case gets a local unique id from AppManager. The server id is set to 0 further
        // down and stays so until sync, and photos are saved under this local id.
        caseModel.setCase_id_case(AppManager.getInstance().getUniqueID("Case"));
        System.out.println("Local_case_id before synching for new case: " + caseModel.getCase_id_case());
        caseModel.setCreated_time_case(AppManager.getInstance().getCurrentTime());

        caseModel.setDoctor_opinion("");

        // "Tap to select" is the placeholder text, so it is stored as an empty value. A real
        // choice is passed unchanged to both the encrypted-field and the plain-field setters.
        if (tvFirstNoticed.getText().toString().equals("Tap to select"))
            caseModel.setFirst_noticed("");
        else {
            caseModel.setFirstNoticedEncrypted(tvFirstNoticed.getText().toString());
            caseModel.setFirst_noticed(tvFirstNoticed.getText().toString());
        }
        caseModel.setIs_archived(0);
        caseModel.setIs_recently_change(isCheckedRecentChanges);

        // The notes text is stored whenever the box is non-empty, even if the switch is off; the
        // switch state is stored separately.
        if(etRecentChanges.getText().toString().equals(""))
        {
            caseModel.setRecent_changes_description("");
            caseModel.setRecent_changes_descriptionEncrypted("");
        }
        else {
            caseModel.setRecent_changes_descriptionEncrypted(etRecentChanges.getText().toString());
            caseModel.setRecent_changes_description(etRecentChanges.getText().toString());
        }
        caseModel.setIs_seen_doctor(0);

        // tvLocation is already the label's text here, so a plain string comparison detects the
        // placeholder.
        if (tvLocation.equals("Tap to select"))
            caseModel.setLocation("");
        else {
            caseModel.setLocationEncrypted(tvLocation);
            caseModel.setLocation(tvLocation);
        }

        if (!tvNickname.equals("")) {
            caseModel.setNicknameEncrypted(tvNickname);
            caseModel.setNickname(tvNickname);
        } else
            caseModel.setNickname("");

        if (tvSymptoms.getText().toString().equals("Tap to select"))
            caseModel.setSymptoms("");
        else {
            caseModel.setSymptomsEncrypted(tvSymptoms.getText().toString());
            caseModel.setSymptoms(tvSymptoms.getText().toString());
        }
        // patientID may be a server id, 0 for a patient not yet synced, or -1 if never set.
        // addImagesToDatabase chooses the map key from this value.
        caseModel.setPatient_id_case(patientID);
        if (patientDecrypted != null) {
            System.out.println("Setting local patient id for new case: " + patientDecrypted.getPatient_id_local());
            caseModel.setPatient_id_local(patientDecrypted.getPatient_id_local());
        }
        caseModel.setDoctor_opinion("");
        caseModel.setDoctorOpinionEncrypted("");
        caseModel.setUpdated_time_case(AppManager.getInstance().getCurrentTime());
        // Both photo times are 0 when no photo was taken during this visit.
        caseModel.setOldest_photo_time(oldestPhotoTime);
        caseModel.setNewest_photo_time(newestPhotoTime);

        if(SettingsFragment.automaticReminders) {
            // The reminder label is expected to read like "7 days". Splitting on " days" leaves
            // "7", which parses to 7; a label without a leading number would throw
            // NumberFormatException.
            String[] splits = SettingsFragment.tvReminderIn.getText().toString().split(" days");
            long reminder = Long.parseLong(splits[0]);
            caseModel.setReminder_time(reminder);

            Calendar fireDate = AppManager.getInstance().getCalendarForReminder(splits[0]);
            Date startDate = new Date(System.currentTimeMillis());
            Date endDate = new Date(fireDate.getTimeInMillis());
            AppManager.getInstance().daysBetween(startDate, endDate);


        } else {
            caseModel.setReminder_time(0L);
        }
        // Flags the case as newly added, with server case id 0 until the sync assigns one.
        caseModel.setIsNewlyAdded(true);

        caseModel.setCase_id(0);

        //add images to the local database and model
        AllCasesActivity.commingFrom = "AddCaseActivity";
        caseModel = addImagesToDatabase(caseModel);

        //add data in local database
        DatabaseManager.getInstance(this).addNewCaseWithEncryptedDataMembers(caseModel);

        // Reads back the local patient id stored for this case; it is only logged.
        String patientIDLocal = DatabaseManager.getInstance(this).getPatientIDLocalForThisNewCase(caseModel.getCase_id_case());
        System.out.println("LocalPatientID in new case from local db: " + patientIDLocal);

        // Turns the sync flag on before requesting the sync.
        AppManager.getInstance().setDoSync(true);
        createSyncRequest();

        onBackPressed();
    }

    /**
     * Attaches the pending photos, then inserts the model at index 0 of its patient's list in
     * AppManager's map and adds one to that patient's case count. The map key is chosen by patient
     * state: server id when known, else the temporary index, else the stored patient_id_case. The
     * returned model is the same object that was passed in.
     */
    public CaseModel addImagesToDatabase(CaseModel model){

        /******** Add images to database and models as well *******/
        System.out.println(("Success in sync data"));

        model = addNewlyTakenImageToOurDataSet(model);
        HashMap<Integer, List<CaseModel>> listDataChildCases = AppManager.getInstance().getListDataChildCases();
        List<PatientDecrypted> patientsListDecrypted = AppManager.getInstance().getPatientsListDecrypted();
        List<CaseModel> casesList = null;

        //New patient
        if(model.getPatient_id_case() == 0){
            int patientID = 0;
            // Entries with a null local id are skipped, and the first match wins because of the
            // break.
            for(int i = 0; i<patientsListDecrypted.size();i++){
                if(patientsListDecrypted.get(i).getPatient_id_local() != null && patientsListDecrypted.get(i).getPatient_id_local().equals(model.getPatient_id_local())){
                    patientID = patientsListDecrypted.get(i).getPatient_id();
                    break;
                }
            }

            if(patientID != 0){
                System.out.println("Patient id is not 0, so we are selecting this id: "+patientID);
                // A server id was found, so the server id keys the list. The count loop has no
                // break, so if two entries share the id the later index is the one bumped; for
                // example, matches at 2 and 5 bump index 5.
                casesList = listDataChildCases.get(patientID);
                int patientIndexInPatientDecryptedListInAppManager = -1;
                for(int i = 0; i<patientsListDecrypted.size();i++){
                    if(patientsListDecrypted.get(i).getPatient_id() == patientID){
                        patientIndexInPatientDecryptedListInAppManager = i;
                    }
                }

                if(patientIndexInPatientDecryptedListInAppManager != -1){
                    int patientCaseCount = patientsListDecrypted.get(patientIndexInPatientDecryptedListInAppManager).getCaseCount();
                    patientsListDecrypted.get(patientIndexInPatientDecryptedListInAppManager).setCaseCount(patientCaseCount+1);
                    System.out.println("For "+patientID+" patientIndexInPatientDecryptedListInAppManager: "+patientIndexInPatientDecryptedListInAppManager);
                }
                // The case is switched to the server id so later lookups key it the same way.
                model.setPatient_id_case(patientID);

            }else{
                System.out.println("Patient id is 0, so we using temperory index: "+AddCasesActivity.temperoryPatientNewIndexInOurMainDataset);
                // No server id yet, so the temporary index keys the list. If it was reset to -1 by
                // a back press, the key is -1.
                casesList = listDataChildCases.get(AddCasesActivity.temperoryPatientNewIndexInOurMainDataset);

                int patientIndexInPatientDecryptedListInAppManager = -1;
                for(int i = 0; i<patientsListDecrypted.size();i++){
                    if(patientsListDecrypted.get(i).getTemperoryPatientNewIndexInOurMainDataset() == AddCasesActivity.temperoryPatientNewIndexInOurMainDataset){
                        patientIndexInPatientDecryptedListInAppManager = i;
                    }
                }

                if(patientIndexInPatientDecryptedListInAppManager != -1){
                    int patientCaseCount = patientsListDecrypted.get(patientIndexInPatientDecryptedListInAppManager).getCaseCount();
                    patientsListDecrypted.get(patientIndexInPatientDecryptedListInAppManager).setCaseCount(patientCaseCount+1);
                    System.out.println("For temperoryNewIndex"+AddCasesActivity.temperoryPatientNewIndexInOurMainDataset+" patientIndexInPatientDecryptedListInAppManager: "+patientIndexInPatientDecryptedListInAppManager);
                }
            }

            // When the patient has no list yet, one is created and registered under the same key
            // used for the lookup, so the inserted case is kept in the map.
            if(casesList == null) {
                casesList = new ArrayList<CaseModel>();
                listDataChildCases.put(patientID != 0 ? patientID : AddCasesActivity.temperoryPatientNewIndexInOurMainDataset, casesList);
            }
            // Index 0 keeps the newest case first.
            casesList.add(0,model);
            return model;
        }

        //oldPatient
        casesList = listDataChildCases.get(model.getPatient_id_case());
        if(casesList == null) {
            casesList = new ArrayList<CaseModel>();
            listDataChildCases.put(model.getPatient_id_case(), casesList);
        }
        casesList.add(0,model);

        int patientIndexInPatientDecryptedListInAppManager = -1;
        for(int i = 0; i<patientsListDecrypted.size();i++){
            if(patientsListDecrypted.get(i).getPatient_id() == model.getPatient_id_case()){
                patientIndexInPatientDecryptedListInAppManager = i;
            }
        }

        // When no patient entry matches, the case is still listed but no count changes.
        if(patientIndexInPatientDecryptedListInAppManager != -1){
            int patientCaseCount = patientsListDecrypted.get(patientIndexInPatientDecryptedListInAppManager).getCaseCount();
            patientsListDecrypted.get(patientIndexInPatientDecryptedListInAppManager).setCaseCount(patientCaseCount+1);
        }

        return model;
    }

    /**
     * Turns pending photo paths into up to four Image records: full and tile for the area photo,
     * and full and tile for the close-up photo. Each record has image and area ids 0 and the
     * model's server case id, which is 0 here. The same path goes into name, url and local path,
     * and is_closeup is 0 for area and 1 for close-up. Each record is saved to the database under
     * the local case id.
     */
    private CaseModel addNewlyTakenImageToOurDataSet(CaseModel model){

        Image imageArea;
        Image imageAreaThumbnail;
        Image imageCloseup;
        Image imageCloseupThumbnail;

        // Only the full path gates this block. A tile path left over without a new full path never
        // creates a record.
        if(!areaImageFilePath.equals("")) {

            imageArea = new Image();
            imageArea.setArea_image_id(0);
            imageArea.setCase_id(model.getCase_id());
            imageArea.setCreated_time(AppManager.getInstance().getCurrentTime());
            imageArea.setImage_id(0);
            imageArea.setImage_name(AddCasesActivity.areaImageFilePath);
            imageArea.setImage_url(AddCasesActivity.areaImageFilePath);
            imageArea.setImageLocalPath(AddCasesActivity.areaImageFilePath);
            imageArea.setIs_archived_image(0);
            imageArea.setIs_closeup(0);
            imageArea.setOrigin_x(3);
            imageArea.setOrigin_y(4);
            imageArea.setUpdated_time(AppManager.getInstance().getCurrentTime());
            // Both records are inserted at index 0, so the tile ends up before the full image. For
            // example, [] becomes [full], then [tile, full].
            model.getAreaImages().add(0, imageArea);
            DatabaseManager.getInstance(this).saveNewImage(imageArea, model.getCase_id_case());

            imageAreaThumbnail = new Image();
            imageAreaThumbnail.setArea_image_id(0);
            imageAreaThumbnail.setCase_id(model.getCase_id());
            imageAreaThumbnail.setCreated_time(AppManager.getInstance().getCurrentTime());
            imageAreaThumbnail.setImage_id(0);
            imageAreaThumbnail.setImage_name(AddCasesActivity.areaImageFilePathTile);
            imageAreaThumbnail.setImage_url(AddCasesActivity.areaImageFilePathTile);
            imageAreaThumbnail.setImageLocalPath(AddCasesActivity.areaImageFilePathTile);
            imageAreaThumbnail.setIs_archived_image(0);
            imageAreaThumbnail.setIs_closeup(0);
            imageAreaThumbnail.setOrigin_x(3);
            imageAreaThumbnail.setOrigin_y(4);
            imageAreaThumbnail.setUpdated_time(AppManager.getInstance().getCurrentTime());
            model.getAreaImages().add(0, imageAreaThumbnail);
            DatabaseManager.getInstance(this).saveNewImage(imageAreaThumbnail, model.getCase_id_case());

            // Only the full path is reset, which stops the next case from reusing this photo.
            AddCasesActivity.areaImageFilePath = "";
        }

        // Same pattern as the area block, with is_closeup set to 1 and the close-up image list.
        if(!AddCasesActivity.closeupImageFilePath.equals("")) {

            imageCloseup = new Image();
            imageCloseup.setArea_image_id(0);
            imageCloseup.setCase_id(model.getCase_id());
            imageCloseup.setCreated_time(AppManager.getInstance().getCurrentTime());
            imageCloseup.setImage_id(0);
            imageCloseup.setImage_name(AddCasesActivity.closeupImageFilePath);
            imageCloseup.setImage_url(AddCasesActivity.closeupImageFilePath);
            imageCloseup.setImageLocalPath(AddCasesActivity.closeupImageFilePath);
            imageCloseup.setIs_archived_image(0);
            imageCloseup.setIs_closeup(1);
            imageCloseup.setOrigin_x(3);
            imageCloseup.setOrigin_y(4);
            imageCloseup.setUpdated_time(AppManager.getInstance().getCurrentTime());
            model.getCloseupImages().add(0, imageCloseup);
            DatabaseManager.getInstance(this).saveNewImage(imageCloseup, model.getCase_id_case());

            imageCloseupThumbnail = new Image();
            imageCloseupThumbnail.setArea_image_id(0);
            imageCloseupThumbnail.setCase_id(model.getCase_id());
            imageCloseupThumbnail.setCreated_time(AppManager.getInstance().getCurrentTime());
            imageCloseupThumbnail.setImage_id(0);
            imageCloseupThumbnail.setImage_name(AddCasesActivity.closeupImageFilePathTile);
            imageCloseupThumbnail.setImage_url(AddCasesActivity.closeupImageFilePathTile);
            imageCloseupThumbnail.setIs_archived_image(0);
            imageCloseupThumbnail.setImageLocalPath(AddCasesActivity.closeupImageFilePathTile);
            imageCloseupThumbnail.setIs_closeup(1);
            imageCloseupThumbnail.setOrigin_x(3);
            imageCloseupThumbnail.setOrigin_y(4);
            imageCloseupThumbnail.setUpdated_time(AppManager.getInstance().getCurrentTime());
            model.getCloseupImages().add(0, imageCloseupThumbnail);
            DatabaseManager.getInstance(this).saveNewImage(imageCloseupThumbnail, model.getCase_id_case());

            AddCasesActivity.closeupImageFilePath = "";
        }

        return model;
    }

    /**
     * Shows the camera/gallery/cancel chooser. The tapped row turns black and the others grey, and
     * imageFrom records the choice. The camera goes through PermissionActivity, with "IsArea" sent
     * as the string "true" or "false", the same form onResume compares. The gallery goes through
     * the storage permission check.
     */
    private void showImageSelectionDialog(final boolean isArea) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_image);

        RelativeLayout rlCamera = (RelativeLayout) dialog.findViewById(R.id.rl_camera);
        RelativeLayout rlGallery = (RelativeLayout) dialog.findViewById(R.id.rl_gallery);
        RelativeLayout rlCancel = (RelativeLayout) dialog.findViewById(R.id.rl_cancel);
        final TextView tvCamera = (TextView) dialog.findViewById(R.id.tv_camera);
        final TextView tvGallery = (TextView) dialog.findViewById(R.id.tv_gallery);
        final TextView tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);

        rlCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tvCamera.setTextColor(Color.parseColor("#000000"));
                tvGallery.setTextColor(Color.parseColor("#B8B6B7"));
                tvCancel.setTextColor(Color.parseColor("#B8B6B7"));
                imageFrom = "Camera";

                Intent intent = new Intent(AddCasesActivity.this, PermissionActivity.class);
                intent.putExtra("IsArea", ""+isArea);
                startActivity(intent);

                dialog.dismiss();
            }
        });

        rlGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvCamera.setTextColor(Color.parseColor("#B8B6B7"));
                tvGallery.setTextColor(Color.parseColor("#000000"));
                tvCancel.setTextColor(Color.parseColor("#B8B6B7"));
                imageFrom = "Gallery";

                getPermissionToWriteOnSDCard();

                dialog.dismiss();
            }
        });

        rlCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvCamera.setTextColor(Color.parseColor("#B8B6B7"));
                tvGallery.setTextColor(Color.parseColor("#B8B6B7"));
                tvCancel.setTextColor(Color.parseColor("#000000"));
                imageFrom = "Cancel";

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    void getPermissionToWriteOnSDCard() {

        // The gallery flag is set before the permission check, so it is already on if a permission
        // dialog appears.
        AppManager.getInstance().setIsGalleryOpened(true);
        List<String> listPermissionsNeeded = new ArrayList<>();

        int storage = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only write storage permission is checked. If it is missing, the system dialog is shown
        // with request code 2, and its answer arrives in onRequestPermissionsResult.
        if (storage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {

            PermissionActivity.isPermissionActivityOnTop = true;
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 2);

        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (Build.VERSION.SDK_INT >= 19) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent,
                    "Select Picture"), PICK_IMAGE_REQUEST);

            PermissionActivity.isPermissionActivityOnTop = false;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Starts as success and becomes false if any entry is denied; the request code is not
        // checked. An empty grantResults array leaves success true.
        boolean success = true;

        for (int i = 0; grantResults.length > i; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                success = false;
            }
        }

        if (success) {
            AppManager.getInstance().setIsGalleryOpened(true);
            // Same picker set-up as getPermissionToWriteOnSDCard, so a grant opens the gallery
            // straight away.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (Build.VERSION.SDK_INT >= 19) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent,
                    "Select Picture"), PICK_IMAGE_REQUEST);

            PermissionActivity.isPermissionActivityOnTop = false;
        } else {
            System.out.println("Permission denial block");

            // After a denial, waits 3000 ms on a Timer thread, then clears both flags on the UI
            // thread. The timer cancels itself on its single run so its thread ends.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    AddCasesActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("Permission denial block, AddCaseActivity");

                            AppManager.getInstance().setIsGalleryOpened(false);
                            PermissionActivity.isPermissionActivityOnTop = false;
                        }
                    });
                }
            }, 3000);

        }
    }

    boolean isPictureTaken = false;
    String imageFrom = "", itemText = "";
    View previousView = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on a successful gallery pick that returned a Uri. A cancelled pick or another
        // request code is ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            try {
                Uri filePath = data.getData();

                // The gallery flag is cleared as soon as a picture comes back, before the image is
                // decoded.
                AppManager.getInstance().setIsGalleryOpened(false);

                try {

                    Bitmap bitmap = AppManager.getInstance().getBitmapFromUri(filePath);

                    if (bitmap != null) {

                        // The decoded bitmap, its Uri and the target slot are handed to
                        // GalleryPreviewActivity through static fields before it starts.
                        GalleryPreviewActivity.bitmap = bitmap;
                        GalleryPreviewActivity.comingFrom = "AddCasesActivity";
                        GalleryPreviewActivity.isArea = isAreaGallery;
                        GalleryPreviewActivity.uri = filePath;

                        Intent intent = new Intent(AddCasesActivity.this, GalleryPreviewActivity.class);
                        startActivity(intent);
                    } else {
                        // A null bitmap means the Uri could not be decoded, so the user is told
                        // and no preview opens.
                        Toast.makeText(AddCasesActivity.this, "Could not open the selected image", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    // Decoding errors are only printed; the screen stays as it was.
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On touch-down outside the focused EditText, the focus is cleared and the keyboard
        // hidden. Raw coordinates and the global visible rect are both screen-relative, so they
        // can be compared directly.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event
                        .getRawY())) {
                    v.clearFocus();

                    System.out.println("Going to clear focus..");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap still reaches whatever was touched.
        return super.dispatchTouchEvent(event);
    }


    /**
     * Shows a single-choice list dialog for "location"; any other type gets the first-noticed
     * periods. The chosen text is written to the matching label only when OK is pressed.
     */
    private void setUpDialog(final String dialogType, final String previousValue) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_location);
        // itemText starts as the current value, so pressing OK without tapping a row keeps it.
        // previousView is reset so a highlight from an earlier dialog is not touched.
        itemText = previousValue;
        previousView = null;
        final List<String> data = new ArrayList<String>();

        if (dialogType.equals("location")) {
            data.add("Abdominal wall");
            data.add("Ankle");
            data.add("Back");
            data.add("Buttock");
            data.add("Chest wall");
            data.add("Elbow");
            data.add("Face");
            data.add("Foot");
            data.add("Forearm");
            data.add("Hand");
            data.add("Knee");
            data.add("Lower leg");
            data.add("Neck");
            data.add("Outer Ear");
            data.add("Penis");
            data.add("Perianal area");
            data.add("Perigenital area");
            data.add("Scalp");
            data.add("Scrotum");
            data.add("Shoulder");
            data.add("Thigh");
            data.add("Upper arm");
            data.add("Vulva");
            data.add("Wrist");

        } else {
            data.add("this week");
            data.add("last week");
            data.add("weeks ago");
            data.add("months ago");
            data.add("within a year");
            data.add("years ago");
            data.add("infancy");
        }

        final ListView lvDialog = (ListView) dialog.findViewById(R.id.lv_location_dialog);
        // The adapter receives the current value so it can mark the row that is already chosen.
        DialogAdapter adapter = new DialogAdapter(AddCasesActivity.this, data, previousValue);

        lvDialog.setAdapter(adapter);

        lvDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only the last tapped row is tracked: it is turned grey before the newly tapped
                // row is turned black.
                if (previousView != null) {
                    TextView tvItem = (TextView) previousView.findViewById(R.id.tv_list_item_dialog);
                    tvItem.setTextColor(Color.parseColor("#B8B6B7"));
                }

                TextView tvItem = (TextView) view.findViewById(R.id.tv_list_item_dialog);
                tvItem.setTextColor(Color.parseColor("#000000"));

                // The text comes from the same list that backs the adapter, so position indexes it
                // directly.
                itemText = data.get(position);
                previousView = view;
            }
        });

        Button btnDoneDialog = (Button) dialog.findViewById(R.id.btn_ok_dialog);
        btnDoneDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing the dialog any way other than OK leaves the label unchanged.
                if (dialogType.equals("location")) {
                    TextView tvLocation = (TextView) findViewById(R.id.et_location_value);
                    tvLocation.setText(itemText);
                } else {
                    TextView tvFirstNoticed = (TextView) findViewById(R.id.tv_tap_to_select_first_noticed);
                    tvFirstNoticed.setText(itemText);
                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }


}
