/*
 * Shows an expandable list of patients and their cases in one of several modes chosen by the
 * "ComingFrom" intent extra, and lets the user tick cases to archive, recover, delete, mute, set
 * reminders on, or share by email or through a review request. onCreate reads the mode and patient
 * id into static fields and builds an ExpandableListCasesAdapter, either from AppManager's cached
 * patient list and case maps or empty while a PendingReviewsFetchingTask loads it. Later resumes
 * call refreshDataList to rebuild the same mode from AppManager, and the static refreshList
 * accepts fetched results only when their mode matches the current one. Because the adapter,
 * header view, mode and patient id are static, they hold the most recently created instance's
 * values and outlive it. Each case action edits AppManager's maps and patient counters and
 * DatabaseManager, then sets the sync flag and recounts the "(n)" in the title.
 */
package com.selvirio.dermlitex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.ReviewRequest;
import com.selvirio.dermlitex.RequestModels.SendReviewRequest;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.ResponseModels.SendReviewResponseModel;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.adapters.ExpandableListCasesAdapter;
import com.selvirio.dermlitex.database.tasks.PendingReviewsFetchingTask;
import com.selvirio.dermlitex.fragments.PatientHomeFragment;
import com.selvirio.dermlitex.fragments.SettingsFragment;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements ActionSheet.ActionSheetListener so the share sheet opened by showActionSheet reports
 * the chosen button to onOtherButtonClick.
 */
public class AllCasesActivity extends BaseActivity implements ActionSheet.ActionSheetListener {
    /**
     * Points to the most recently created instance; onCreate assigns it and this class never
     * resets it.
     */
    public static AllCasesActivity allCasesActivity;
    /**
     * Title view captured in onCreate so the static refreshList can rewrite the title without an
     * instance reference.
     */
    static TextView tvHeader;
    /**
     * Shared by every instance method and by the static refreshList. onCreate replaces it only in
     * the modes it handles, so in any other mode the adapter left by an earlier instance stays in
     * place.
     */
    static ExpandableListCasesAdapter listAdapter;

    /**
     * Activity context used by the AlertDialog builders and the DatabaseManager calls made inside
     * click listeners.
     */
    static Context context;
    /**
     * Stays -1 until a non-empty "PatientID" extra is parsed. Being static, a later launch without
     * that extra keeps the previous launch's id. It keys every per-patient lookup and the empty
     * placeholder lists built in onCreate.
     */
    static int patientID = -1;
    /**
     * Mode string from the "ComingFrom" extra that selects every branch here. Substring checks on
     * its lower-case form group the modes: "AcceptedCases_Archive" counts as an archive mode but
     * not as an "archivefrom" mode, and "ArchiveFrom_Patient" is an archive mode, an "archivefrom"
     * mode and a patient mode.
     */
    public static String commingFrom = "";
    /**
     * Gate for refreshDataList. It is true between onResume and onPause or onDestroy, so refresh
     * calls made while the screen is hidden do nothing.
     */
    static boolean isActivityIsOnForeground = false;
    ExpandableListView expList;
    /**
     * Snapshot of the adapter's ticked cases. It is read again before each action and once more
     * when a confirmation is accepted, because the selection can change while a dialog is open.
     */
    List<CaseModel> userSelectedCases = null;
    /**
     * Confirmation text and button label for the recover and trash dialogs. Each click handler
     * sets them just before it builds its dialog.
     */
    String message, positiveButtonName;
    /**
     * Its text doubles as the editing state: "Select" means the list is not in editing mode, and
     * "Cancel" means checkboxes and the action bar are showing.
     */
    TextView tvSelectAllCases;
    boolean showSelectCase = false;
    /**
     * True from onCreate until the first onResume, which uses it to skip a refresh right after the
     * list has been built.
     */
    boolean onCreateIsCalled = false;


    /**
     * First sharing step, where the recipient is picked. onActivityResult writes the chosen name
     * into this dialog, so it must still exist when SharingRecipientActivity returns.
     */
    Dialog dialogShareWith;
    /**
     * Second sharing step. It holds the password field that the send methods read after the dialog
     * is dismissed.
     */
    Dialog dialogPassword;
    TextView tv_selected_recipient_name;
    TextView btnShareWithOthers;
    TextView btnShareSecondPopUp;
    EditText etPassword;
    /**
     * Recipient id parsed from the "UserID" result extra. It is sent as the only requested user in
     * both single-case and multi-case requests.
     */
    int requestedUserID;

    /**
     * Renamed copies of cached images made for the email share. They are deleted when the chooser
     * launched with request code 5 returns.
     */
    List<File> emailedImages = new ArrayList<File>();

    @Override
    public void onResume() {
        super.onResume();

        // Set before refreshing, because refreshDataList does nothing while this flag is false.
        isActivityIsOnForeground = true;
        if (listAdapter != null && !onCreateIsCalled) {
            refreshDataList();
        }
        onCreateIsCalled = false;
    }

    @Override
    protected void onPause() {
        // From here until the next resume, refreshDataList leaves the views untouched.
        super.onPause();

        isActivityIsOnForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isActivityIsOnForeground = false;
    }

    public void refreshDataList1() {
    }

    /**
     * Rebuilds the adapter for the current mode from AppManager's maps, which are keyed by patient
     * id. List-wide modes walk every patient, add the size of that patient's case list to the
     * count, and keep only patients whose list has cases. Example: patients 1, 2 and 3 with lists
     * {1: [a, b], 3: []} give a count of 2 and headers [1], so the title reads "All Cases (2)".
     * Nothing happens before an adapter exists or while the screen is in the background.
     */
    public void refreshDataList() {
        if (listAdapter != null && isActivityIsOnForeground) {
            if (commingFrom.equals("AllCases")) {
                List<PatientDecrypted> patientsList = AppManager.getInstance().getPatientsListDecrypted();

                HashMap<Integer, List<CaseModel>> listDataChild = AppManager.getInstance().getListDataChildCases();

                List<PatientDecrypted> patientsListTemp = new ArrayList<PatientDecrypted>();
                int count = 0;
                for (int i = 0; i < patientsList.size(); i++) {

                    if (!patientsList.isEmpty()) {
                        List<CaseModel> caseModelList = listDataChild.get(patientsList.get(i).getPatient_id());
                        if (caseModelList != null) {
                            // A patient whose list is empty adds 0 to the count and is left out of
                            // the headers. A patient with no list at all is skipped.
                            count = count + caseModelList.size();

                            if (!caseModelList.isEmpty()) {
                                patientsListTemp.add(patientsList.get(i));
                            }
                        }
                    }
                }

                TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                // The title count is the number of cases, not patients, and is recomputed from
                // scratch on each refresh.
                screenTitle.setText("All Cases (" + count + ")");

                // Headers keep AppManager's patient order. The case map is passed whole, with
                // entries for every patient.
                listAdapter.setData(patientsListTemp, listDataChild);

            } else if (commingFrom.equals("ArchiveFrom")) {
                List<PatientDecrypted> patientsListArchive = AppManager.getInstance().getPatientsListDecrypted();
                List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
                // Archive mode reads the separate archive map but the same patient list, so a
                // patient with only archived cases still appears here.
                HashMap<Integer, List<CaseModel>> listDataChild = AppManager.getInstance().getListDataChildCasesArchive();

                int count = 0;
                for (int i = 0; i < patientsListArchive.size(); i++) {

                    if (!patientsListArchive.isEmpty()) {
                        List<CaseModel> caseModelList = listDataChild.get(patientsListArchive.get(i).getPatient_id());
                        if (caseModelList != null) {
                            count = count + caseModelList.size();

                            if (!caseModelList.isEmpty()) {
                                patientsList.add(patientsListArchive.get(i));
                            }
                        }
                    }
                }

                TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                screenTitle.setText("Archived (" + count + ")");

                listAdapter.setData(patientsList, listDataChild);

            } else if (commingFrom.equals("PendingReviews")) {
                // These mode-specific maps can be null. In that case the list and title are left
                // exactly as they were.
                if (AppManager.getInstance().getListDataChildCasesPending() != null) {
                    List<PatientDecrypted> patientsList = AppManager.getInstance().getPatientsListDecrypted();
                    List<PatientDecrypted> patientsListTemp = new ArrayList<PatientDecrypted>();
                    int count = 0;
                    for (int i = 0; i < patientsList.size(); i++) {

                        if (!patientsList.isEmpty()) {
                            List<CaseModel> caseModelList = AppManager.getInstance().getListDataChildCasesPending().get(patientsList.get(i).getPatient_id());
                            if (caseModelList != null) {
                                count = count + caseModelList.size();

                                if (!caseModelList.isEmpty()) {
                                    patientsListTemp.add(patientsList.get(i));
                                }
                            }
                        }
                    }

                    TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                    screenTitle.setText("Pending Reviews (" + count + ")");

                    // The map is fetched again from AppManager for setData, so it is the same map
                    // the counting loop read.
                    listAdapter.setData(patientsListTemp, AppManager.getInstance().getListDataChildCasesPending());
                }

            } else if (commingFrom.equals("OverdueReminders")) {
                List<PatientDecrypted> patientsList = AppManager.getInstance().getPatientsListDecrypted();

                if (AppManager.getInstance().getListDataChildCasesOverdue() != null) {

                    List<PatientDecrypted> patientsListTemp = new ArrayList<PatientDecrypted>();
                    int count = 0;
                    for (int i = 0; i < patientsList.size(); i++) {

                        if (!patientsList.isEmpty()) {
                            List<CaseModel> caseModelList = AppManager.getInstance().getListDataChildCasesOverdue().get(patientsList.get(i).getPatient_id());
                            if (caseModelList != null) {
                                count = count + caseModelList.size();

                                if (!caseModelList.isEmpty()) {
                                    patientsListTemp.add(patientsList.get(i));
                                }
                            }
                        }
                    }

                    TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                    screenTitle.setText("Overdue Reminders (" + count + ")");

                    listAdapter.setData(patientsListTemp, AppManager.getInstance().getListDataChildCasesOverdue());
                }

            } else if (commingFrom.equals("SharedCases")) {
                List<PatientDecrypted> patientsList = AppManager.getInstance().getPatientsListDecrypted();

                List<PatientDecrypted> patientsListTemp = new ArrayList<PatientDecrypted>();

                if (AppManager.getInstance().getListDataChildCasesShared() != null) {
                    int count = 0;
                    for (int i = 0; i < patientsList.size(); i++) {

                        if (!patientsList.isEmpty()) {
                            List<CaseModel> caseModelList = AppManager.getInstance().getListDataChildCasesShared().get(patientsList.get(i).getPatient_id());
                            if (caseModelList != null) {
                                count = count + caseModelList.size();

                                if (!caseModelList.isEmpty()) {
                                    patientsListTemp.add(patientsList.get(i));
                                }
                            }
                        }
                    }

                    TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                    screenTitle.setText("Shared Cases (" + count + ")");

                    listAdapter.setData(patientsListTemp, AppManager.getInstance().getListDataChildCasesShared());
                }

            } else if (commingFrom.equals("PreviouslySharedCases")) {
                List<PatientDecrypted> patientsList = AppManager.getInstance().getPatientsListDecrypted();
                List<PatientDecrypted> patientsListTemp = new ArrayList<PatientDecrypted>();

                if (AppManager.getInstance().getListDataChildCasesPreviouslyShared() != null) {
                    int count = 0;
                    for (int i = 0; i < patientsList.size(); i++) {

                        if (!patientsList.isEmpty()) {
                            List<CaseModel> caseModelList = AppManager.getInstance().getListDataChildCasesPreviouslyShared().get(patientsList.get(i).getPatient_id());
                            if (caseModelList != null) {
                                count = count + caseModelList.size();

                                if (!caseModelList.isEmpty()) {
                                    patientsListTemp.add(patientsList.get(i));
                                }
                            }
                        }
                    }

                    TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                    screenTitle.setText("Previously Shared Cases (" + count + ")");

                    listAdapter.setData(patientsListTemp, AppManager.getInstance().getListDataChildCasesPreviouslyShared());
                }

            } else if (commingFrom.equals("AllCases_Patient") || commingFrom.equals("AddCaseActivity")) {
                List<PatientDecrypted> patientsList = AppManager.getInstance().getPatientsListDecrypted();
                HashMap<Integer, List<CaseModel>> listDataChild = AppManager.getInstance().getListDataChildCases();
                int count = 0;
                List<PatientDecrypted> patientsListTemp = new ArrayList<PatientDecrypted>();
                List<CaseModel> caseModelList = listDataChild.get(patientID);

                if (caseModelList != null) {
                    count = count + caseModelList.size();

                    if (!caseModelList.isEmpty()) {
                        for (int i = 0; i < patientsList.size(); i++) {
                            // Every patient entry with a matching id is added. Duplicate ids in
                            // the list would therefore give duplicate headers.
                            if (patientsList.get(i).getPatient_id() == patientID)
                                patientsListTemp.add(patientsList.get(i));
                        }
                    }
                }

                // A fresh map holding only this patient's entry, so the adapter receives no other
                // patients' cases.
                HashMap<Integer, List<CaseModel>> listDataChildNew = new HashMap<Integer, List<CaseModel>>();
                if (!patientsListTemp.isEmpty() && caseModelList != null && !caseModelList.isEmpty()) {
                    listDataChildNew.put(patientID, caseModelList);
                    TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                    screenTitle.setText("All Cases (" + count + ")");

                    listAdapter.setData(patientsListTemp, listDataChildNew);
                }
            } else if (commingFrom.equals("PendingReviews_Patient")) {
                // Checks the general pending map for null, then reads cases from the per-patient
                // pending map.
                if (AppManager.getInstance().getListDataChildCasesPending() != null) {
                    List<PatientDecrypted> patientsList = AppManager.getInstance().getPatientsListDecrypted();
                    HashMap<Integer, List<CaseModel>> listDataChild = AppManager.getInstance().getListDataChildCasesPendingPatient();
                    int count = 0;
                    List<PatientDecrypted> patientsListTemp = new ArrayList<PatientDecrypted>();
                    List<CaseModel> caseModelList = listDataChild.get(patientID);

                    if (caseModelList != null) {
                        count = count + caseModelList.size();

                        if (!caseModelList.isEmpty()) {
                            for (int i = 0; i < patientsList.size(); i++) {
                                if (patientsList.get(i).getPatient_id() == patientID)
                                    patientsListTemp.add(patientsList.get(i));
                            }
                        }
                    }

                    HashMap<Integer, List<CaseModel>> listDataChildNew = new HashMap<Integer, List<CaseModel>>();
                    // The title is set only when a header was found. With no cases the title keeps
                    // whatever count it showed before.
                    if (!patientsListTemp.isEmpty() && caseModelList != null && !caseModelList.isEmpty()) {
                        listDataChildNew.put(patientID, caseModelList);
                        TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                        screenTitle.setText("Pending Reviews (" + count + ")");

                        listAdapter.setData(patientsListTemp, listDataChildNew);
                    }
                }
            } else if (commingFrom.equals("OverdueReminders_Patient")) {
                if (AppManager.getInstance().getListDataChildCasesOverdue() != null) {
                    List<PatientDecrypted> patientsList = AppManager.getInstance().getPatientsListDecrypted();
                    HashMap<Integer, List<CaseModel>> listDataChild = AppManager.getInstance().getListDataChildCasesOverduePatient();
                    int count = 0;
                    List<PatientDecrypted> patientsListTemp = new ArrayList<PatientDecrypted>();
                    List<CaseModel> caseModelList = listDataChild.get(patientID);

                    if (caseModelList != null) {
                        count = count + caseModelList.size();

                        if (!caseModelList.isEmpty()) {
                            for (int i = 0; i < patientsList.size(); i++) {
                                if (patientsList.get(i).getPatient_id() == patientID)
                                    patientsListTemp.add(patientsList.get(i));
                            }
                        }
                    }

                    HashMap<Integer, List<CaseModel>> listDataChildNew = new HashMap<Integer, List<CaseModel>>();
                    if (!patientsListTemp.isEmpty() && caseModelList != null && !caseModelList.isEmpty()) {
                        listDataChildNew.put(patientID, caseModelList);
                        TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                        screenTitle.setText("Overdue Reminders (" + count + ")");

                        listAdapter.setData(patientsListTemp, listDataChildNew);
                    }
                }
            } else if (commingFrom.equals("ArchiveFrom_Patient")) {
                List<PatientDecrypted> patientsListArchive = AppManager.getInstance().getPatientsListDecrypted();
                List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
                if (AppManager.getInstance().getListDataChildCasesArchivePatient() != null) {
                    HashMap<Integer, List<CaseModel>> listDataChild = AppManager.getInstance().getListDataChildCasesArchivePatient();

                    int count = 0;
                    for (int i = 0; i < patientsListArchive.size(); i++) {
                        if (!patientsListArchive.isEmpty()) {
                            List<CaseModel> caseModelList = listDataChild.get(patientsListArchive.get(i).getPatient_id());
                            if (caseModelList != null) {
                                count = count + caseModelList.size();

                                if (!caseModelList.isEmpty()) {
                                    patientsList.add(patientsListArchive.get(i));
                                }
                            }
                        }
                    }

                    TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                    // The count covers every list in the per-patient archive map that belongs to a
                    // listed patient.
                    screenTitle.setText("Archive (" + count + ")");

                    listAdapter.setData(patientsList, listDataChild);
                }
            } else if (commingFrom.equals("SharedCases_Patient")) {
                if (AppManager.getInstance().getListDataChildCasesShared() != null) {
                    List<PatientDecrypted> patientsList = AppManager.getInstance().getPatientsListDecrypted();
                    HashMap<Integer, List<CaseModel>> listDataChild = AppManager.getInstance().getListDataChildCasesSharedPatient();
                    int count = 0;
                    List<PatientDecrypted> patientsListTemp = new ArrayList<PatientDecrypted>();
                    List<CaseModel> caseModelList = listDataChild.get(patientID);

                    if (caseModelList != null) {

                        count = count + caseModelList.size();

                        if (!caseModelList.isEmpty()) {
                            for (int i = 0; i < patientsList.size(); i++) {
                                if (patientsList.get(i).getPatient_id() == patientID)
                                    patientsListTemp.add(patientsList.get(i));
                            }
                        }
                    }

                    HashMap<Integer, List<CaseModel>> listDataChildNew = new HashMap<Integer, List<CaseModel>>();
                    if (!patientsListTemp.isEmpty() && caseModelList != null && !caseModelList.isEmpty()) {
                        listDataChildNew.put(patientID, caseModelList);
                        TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                        screenTitle.setText("Shared Cases (" + count + ")");

                        listAdapter.setData(patientsListTemp, listDataChildNew);
                    }
                }
            } else if (commingFrom.equals("PreviouslySharedCases_Patient")) {
                if (AppManager.getInstance().getListDataChildCasesPreviouslyShared() != null) {
                    List<PatientDecrypted> patientsList = AppManager.getInstance().getPatientsListDecrypted();
                    HashMap<Integer, List<CaseModel>> listDataChild = AppManager.getInstance().getListDataChildCasesPreviouslySharedPatient();
                    int count = 0;
                    List<PatientDecrypted> patientsListTemp = new ArrayList<PatientDecrypted>();
                    List<CaseModel> caseModelList = listDataChild.get(patientID);

                    if (caseModelList != null) {
                        count = count + caseModelList.size();

                        if (!caseModelList.isEmpty()) {
                            for (int i = 0; i < patientsList.size(); i++) {
                                if (patientsList.get(i).getPatient_id() == patientID)
                                    patientsListTemp.add(patientsList.get(i));
                            }
                        }
                    }

                    HashMap<Integer, List<CaseModel>> listDataChildNew = new HashMap<Integer, List<CaseModel>>();
                    if (!patientsListTemp.isEmpty() && caseModelList != null && !caseModelList.isEmpty()) {
                        listDataChildNew.put(patientID, caseModelList);
                        TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                        screenTitle.setText("Previously Shared Cases (" + count + ")");

                        listAdapter.setData(patientsListTemp, listDataChildNew);
                    }
                }
            } else {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Changes the number inside the title's parentheses by one. It runs on the UI thread, so it
     * can be called from any thread. The title must contain "(" followed by an integer and ")", or
     * the split or the parse throws. Example: "Pending Reviews (4)" splits into "Pending Reviews "
     * and "4)", then into "4". That gives "Pending Reviews (5)" when increasing, or "Pending
     * Reviews (3)" when decreasing.
     */
    public void refreshTopCounter(final boolean doIncrease) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                String[] splits1 = screenTitle.getText().toString().split("\\(");
                String[] splits2 = splits1[1].split("\\)");
                int counter = Integer.parseInt(splits2[0]);

                if (doIncrease) {
                    counter++;
                } else {
                    // A count of 0 is never decreased, so the title cannot show a negative number.
                    if (counter > 0) counter--;
                }
                // The text before "(" is kept exactly, including its trailing space.
                screenTitle.setText(splits1[0] + "(" + counter + ")");
            }
        });
    }

    /**
     * Replaces the title's count with the number of cases the adapter still holds, keeping the
     * text before "(". The actions below call it after removing cases. If the title has no "(",
     * the whole title is kept and the count is appended to it.
     */
    public void refreshTopCounterWhenInEditingMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
                String[] splits1 = screenTitle.getText().toString().split("\\(");
                int countOfRemainingCaseInList = listAdapter.getCountAllCases();

                screenTitle.setText(splits1[0] + "(" + countOfRemainingCaseInList + ")");
            }
        });
    }

    /**
     * Offers the two share routes. Index 0 is email and index 1 is in-app sharing, matching the
     * order of the titles passed to setOtherButtonTitles.
     */
    public void showActionSheet() {

        String shareViaEmail = "Share Via Email";
        String shareViaApp = "Share Via App(recommended)";
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("Cancel")
                .setOtherButtonTitles(shareViaEmail, shareViaApp)
                .setCancelableOnTouchOutside(true)
                .setListener(this).show();
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        boolean imagesExist = false;

        userSelectedCases = listAdapter.getSelectedCases();
        if (index == 0) {
            // ACTION_SEND_MULTIPLE lets one message carry the whole list of image URIs.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            // The recipient is an empty address, so the user fills it in inside the mail app.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "DermLite X");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            Environment.getExternalStorageDirectory();

            ArrayList<Uri> uris = new ArrayList<Uri>();
            if (!userSelectedCases.isEmpty()) {
                for (int i = 0; i < userSelectedCases.size(); i++) {
                    if (!userSelectedCases.get(i).getAreaImages().isEmpty()) {
                        for (int j = 0; j < userSelectedCases.get(i).getAreaImages().size(); j++) {
                            // Thumbnail URLs are skipped so that full-size images are sent.
                            // imagesExist becomes true on the first full-size URL even if that
                            // file is not in the cache.
                            if (!userSelectedCases.get(i).getAreaImages().get(j).getImage_url().contains("_thumbnail")) {
                                imagesExist = true;
                                // AppManager maps the image URL to its cached file. The code that
                                // follows handles a null result or a file that is missing or
                                // unreadable by moving on to the next image.
                                File pathToMyAttachedFile = AppManager.getInstance().getFileFromCache(userSelectedCases.get(i).getAreaImages().get(j).getImage_url());

                                // The extension comes from the URL: ".png" anywhere in it gives
                                // .png, and anything else gives .jpeg.
                                String extension;
                                if (userSelectedCases.get(i).getAreaImages().get(j).getImage_url().contains(".png"))
                                    extension = ".png";
                                else
                                    extension = ".jpeg";

                                if (pathToMyAttachedFile != null && pathToMyAttachedFile.exists() && pathToMyAttachedFile.canRead()) {
                                    // The copy is named from the case and image ids and placed
                                    // next to the cached file. For example, case 12, image 40 from
                                    // a .png URL becomes Case_12_Img_40.png in the cache file's
                                    // folder.
                                    File newPath = new File(pathToMyAttachedFile.getParent() + "/Case_" + userSelectedCases.get(i).getAreaImages().get(j).getCase_id() + "_Img_" + userSelectedCases.get(i).getAreaImages().get(j).getImage_id() + extension);

                                    AppManager.getInstance().copyFile(pathToMyAttachedFile, newPath);

                                    if (newPath != null && newPath.exists()) {
                                        // Uri.fromFile gives a file-scheme URI pointing at the
                                        // renamed copy.
                                        Uri uri = Uri.fromFile(newPath);
                                        uris.add(uri);
                                        emailedImages.add(newPath);
                                        // Stops after the first image that was copied, so each
                                        // case contributes at most one area image.
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (!userSelectedCases.get(i).getCloseupImages().isEmpty()) {
                        // Same pass for close-up images: at most one copy per case, named the same
                        // way and tracked for deletion.
                        for (int j = 0; j < userSelectedCases.get(i).getCloseupImages().size(); j++) {
                            if (!userSelectedCases.get(i).getCloseupImages().get(j).getImage_url().contains("_thumbnail")) {
                                imagesExist = true;
                                File pathToMyAttachedFile = AppManager.getInstance().getFileFromCache(userSelectedCases.get(i).getCloseupImages().get(j).getImage_url());

                                String extension;
                                if (userSelectedCases.get(i).getCloseupImages().get(j).getImage_url().contains(".png"))
                                    extension = ".png";
                                else
                                    extension = ".jpeg";

                                if (pathToMyAttachedFile != null && pathToMyAttachedFile.exists() && pathToMyAttachedFile.canRead()) {
                                    File newPath = new File(pathToMyAttachedFile.getParent() + "/Case_" + userSelectedCases.get(i).getCloseupImages().get(j).getCase_id() + "_Img_" + userSelectedCases.get(i).getCloseupImages().get(j).getImage_id() + extension);

                                    AppManager.getInstance().copyFile(pathToMyAttachedFile, newPath);

                                    if (newPath != null && newPath.exists()) {
                                        Uri uri = Uri.fromFile(newPath);
                                        uris.add(uri);
                                        emailedImages.add(newPath);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Both conditions must hold: a full-size URL was seen and at least one copy was made.
            // Otherwise the user is told to open the case to download its images first.
            if (!uris.isEmpty() && imagesExist) {
                emailIntent.setType("image/*");
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // Set before leaving for the mail app. onActivityResult clears it three seconds
                // after the user returns.
                AppManager.getInstance().setIsEmailOpened(true);
                // Request code 5 is how onActivityResult recognises this return and deletes the
                // copies listed in emailedImages.
                startActivityForResult(Intent.createChooser(emailIntent, "Pick an Email provider"), 5);
                // Ticks are cleared only once the chooser has been launched. If no image could be
                // attached, they stay so the user can try again.
                listAdapter.clearCheckboxes();
            } else {
                showMessage(this, "Please download the images by visiting the case details and then share via email.");
            }
        }

        if (index == 1) {
            if (!userSelectedCases.isEmpty()) {
                // The in-app route requires a selection; with none, the sheet simply closes.
                shareCaseForMultipleCases();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_cases);
        // Published to the static fields that the static refreshList and the dialog listeners
        // read.
        allCasesActivity = this;
        context = AllCasesActivity.this;
        onCreateIsCalled = true;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Setting the status bar colour needs API 21 or later; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            int color;
            color = Color.parseColor("#ECB045");
            window.setStatusBarColor(color);
        }

        tvHeader = ((TextView) findViewById(R.id.tv_center));
        findViewById(R.id.tv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Making the bottom bar clickable stops taps on its empty areas from reaching the views
        // underneath.
        findViewById(R.id.rl_bottom_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.rl_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userSelectedCases = listAdapter.getSelectedCases();

                // The share sheet opens only when at least one case is ticked; otherwise the user
                // is prompted to select some.
                if (!userSelectedCases.isEmpty()) {
                    showActionSheet();
                } else {
                    showMessage(AllCasesActivity.this, "Please select some cases to share");
                }
            }
        });

        // Muting does nothing in any archive mode. After confirmation, AppManager clears the
        // selected cases' reminders, the adapter shows a reminder interval of 0, and the sync flag
        // is set so the change is uploaded.
        findViewById(R.id.rl_reminder_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                userSelectedCases = listAdapter.getSelectedCases();
                if (!commingFrom.toLowerCase().contains("archive")) {
                    if (!userSelectedCases.isEmpty()) {
                        new AlertDialog.Builder(context)
                                .setTitle("Mute Case(s)")
                                .setMessage("Are you sure you want to mute selected cases?")
                                        // Specifying a listener allows you to take an action before dismissing the dialog.
                                        // The dialog is automatically dismissed when a dialog button is clicked.
                                .setPositiveButton("Mute", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A null fire date together with false removes reminders.
                                        // The reminder button's handler makes the same call with a
                                        // date and true to add them.
                                        AppManager.getInstance().addOrRemoveSelectedCasesReminders(null, userSelectedCases, false);
                                        listAdapter.updateReminderTimes(0);
                                        AppManager.getInstance().setDoSync(true);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        new AlertDialog.Builder(context)
                                .setTitle("Message")
                                .setMessage("Please select some Cases to Mute Reminders")
                                        // Specifying a listener allows you to take an action before dismissing the dialog.
                                        // The dialog is automatically dismissed when a dialog button is clicked.
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            }
        });
        // Works only outside archive modes and only while SettingsFragment's reminder view exists,
        // because the day count is read from that view's text.
        findViewById(R.id.rl_reminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!commingFrom.toLowerCase().contains("archive") && SettingsFragment.tvReminderIn != null) {
                    // The first space-separated word is the day count. "7 days" yields "7", which
                    // is shown as "Reminder in 7 days?" and parsed to 7 on confirmation; a
                    // non-numeric first word makes parseInt throw.
                    final String[] splits = SettingsFragment.tvReminderIn.getText().toString().split(" ");

                    userSelectedCases = listAdapter.getSelectedCases();
                    if (!userSelectedCases.isEmpty()) {
                        new AlertDialog.Builder(context)
                                .setTitle("Reminder in " + splits[0] + " days?")
                                .setMessage("The default reminder delay can be changed in Settings")
                                .setPositiveButton("Remind Me", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The selection is read again so that cases unticked while
                                        // the dialog was open are not changed.
                                        userSelectedCases = listAdapter.getSelectedCases();
                                        if (!userSelectedCases.isEmpty()) {
                                            // AppManager turns the day string into the fire date,
                                            // and the adapter then displays the same interval in
                                            // days.
                                            Calendar fireDate = AppManager.getInstance().getCalendarForReminder(splits[0]);
                                            AppManager.getInstance().addOrRemoveSelectedCasesReminders(fireDate, userSelectedCases, true);

                                            int reminderInterval = Integer.parseInt(splits[0]);
                                            listAdapter.updateReminderTimes(reminderInterval);
                                            AppManager.getInstance().setDoSync(true);
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        String dialogHeader = "Message";
                        String dialogMessage = "Please select some Cases to Change Reminders";
                        new AlertDialog.Builder(context)
                                .setTitle(dialogHeader)
                                .setMessage(dialogMessage)
                                        // Specifying a listener allows you to take an action before dismissing the dialog.
                                        // The dialog is automatically dismissed when a dialog button is clicked.
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            }
        });

        // The recover button is visible only in "archivefrom" modes, where onCreate hides it
        // otherwise, so the archive check inside normally holds.
        findViewById(R.id.rl_recover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only archive modes set the text. In other modes message and positiveButtonName
                // keep the values they were last given.
                if (commingFrom.toLowerCase().contains("archive")) {
                    message = "Are you sure you want to recover selected case(s)?";
                    positiveButtonName = "Recover";
                }

                userSelectedCases = listAdapter.getSelectedCases();
                if (!userSelectedCases.isEmpty()) {
                    new AlertDialog.Builder(AllCasesActivity.this)
                            .setTitle("Confirm")
                            .setMessage(message)
                                    // Specifying a listener allows you to take an action before dismissing the dialog.
                                    // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton(positiveButtonName, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    userSelectedCases = listAdapter.getSelectedCases();
                                    if (!userSelectedCases.isEmpty()) {

                                        if (commingFrom.toLowerCase().contains("archive")) {
                                            for (int i = 0; i < userSelectedCases.size(); i++) {
                                                // Each recovered case is removed from its patient's
                                                // archive list, given a fresh update time and added
                                                // to the active list. It is then unarchived in the
                                                // database, and the patient's archived count drops
                                                // by one (never below 0) while its case count rises
                                                // by one.
                                                CaseModel caseM = userSelectedCases.get(i);

                                                ((List) AppManager.getInstance().getListDataChildCasesArchive().get(userSelectedCases.get(i).getPatient_id_case())).remove(userSelectedCases.get(i));

                                                userSelectedCases.get(i).setUpdated_time_case(AppManager.getInstance().getCurrentTime());
                                                ((List) AppManager.getInstance().getListDataChildCases().get(userSelectedCases.get(i).getPatient_id_case())).add(userSelectedCases.get(i));


                                                // The database stamp comes from a separate
                                                // getCurrentTime call made after the in-memory
                                                // stamp.
                                                DatabaseManager.getInstance(context).unArchiveCase(userSelectedCases.get(i).getCase_id(), AppManager.getInstance().getCurrentTime());

                                                if (caseM != null) {

                                                    // A linear scan over all patients; every entry whose
                                                    // id matches is updated.
                                                    for (int j = 0; j < AppManager.getInstance().getPatientsListDecrypted().size(); j++) {
                                                        if (AppManager.getInstance().getPatientsListDecrypted().get(j).getPatient_id() == caseM.getPatient_id_case()) {
                                                            int archivedCasesCount = AppManager.getInstance().getPatientsListDecrypted().get(j).getArchivedCasesCount();
                                                            archivedCasesCount--;
                                                            if (archivedCasesCount < 0)
                                                                archivedCasesCount = 0;
                                                            AppManager.getInstance().getPatientsListDecrypted().get(j).setArchivedCasesCount(archivedCasesCount);
                                                            AppManager.getInstance().getPatientsListDecrypted().get(j).setCaseCount(AppManager.getInstance().getPatientsListDecrypted().get(j).getCaseCount() + 1);
                                                        }
                                                    }
                                                }
                                            }

                                            // The adapter drops the ticked rows first, so the
                                            // title recount that follows sees only the rows that
                                            // remain.
                                            listAdapter.removeSelectedCasesAndUpdateList();
                                            AppManager.getInstance().setDoSync(true);
                                            refreshTopCounterWhenInEditingMode();
                                            // PatientHomeFragment's static reference, when set, is
                                            // asked to reload so that its per-patient counts
                                            // match.
                                            if (PatientHomeFragment.context != null)
                                                PatientHomeFragment.context.refreshDataListAfterAPushIsReceived();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    if (commingFrom.toLowerCase().contains("archive"))
                        showMessage(AllCasesActivity.this, "Please select some cases to recover.");
                }
            }
        });

        // The same button archives cases outside archive modes and permanently deletes them in
        // archive modes. The dialog text is chosen accordingly before the dialog is built.
        findViewById(R.id.rl_trash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!commingFrom.toLowerCase().contains("archive")) {
                    message = "Are you sure you want to archive selected case(s)?";
                    positiveButtonName = "Archive";
                } else {
                    message = "Are you sure you want to delete selected case(s)?";
                    positiveButtonName = "Delete";
                }

                userSelectedCases = listAdapter.getSelectedCases();
                if (!userSelectedCases.isEmpty()) {
                    new AlertDialog.Builder(AllCasesActivity.this)
                            .setTitle("Confirm")
                            .setMessage(message)
                                    // Specifying a listener allows you to take an action before dismissing the dialog.
                                    // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton(positiveButtonName, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    userSelectedCases = listAdapter.getSelectedCases();
                                    if (!userSelectedCases.isEmpty()) {
                                        if (commingFrom.toLowerCase().contains("archive")) {
                                            for (int i = 0; i < userSelectedCases.size(); i++) {
                                                // Delete: removes the case from its patient's
                                                // archive list, deletes it from the database using
                                                // both of its ids, and lowers the patient's archived
                                                // count, never below 0.
                                                CaseModel caseM = userSelectedCases.get(i);
                                                ((List) AppManager.getInstance().getListDataChildCasesArchive().get(userSelectedCases.get(i).getPatient_id_case())).remove(userSelectedCases.get(i));
                                                DatabaseManager.getInstance(context).deleteCase(userSelectedCases.get(i).getCase_id(), userSelectedCases.get(i).getCase_id_case());

                                                if (caseM != null) {
                                                    for (int j = 0; j < AppManager.getInstance().getPatientsListDecrypted().size(); j++) {
                                                        if (AppManager.getInstance().getPatientsListDecrypted().get(j).getPatient_id() == caseM.getPatient_id_case()) {
                                                            int archivedCasesCount = AppManager.getInstance().getPatientsListDecrypted().get(j).getArchivedCasesCount();
                                                            archivedCasesCount--;
                                                            if (archivedCasesCount < 0)
                                                                archivedCasesCount = 0;
                                                            AppManager.getInstance().getPatientsListDecrypted().get(j).setArchivedCasesCount(archivedCasesCount);
                                                        }
                                                    }
                                                }
                                            }

                                            listAdapter.removeSelectedCasesAndUpdateList();
                                            AppManager.getInstance().setDoSync(true);
                                            refreshTopCounterWhenInEditingMode();
                                        } else {
                                            // Archive: moves each case from the active list to the
                                            // front of its patient's archive list, matching the
                                            // newest-first order onCreate sorts archives into. The
                                            // case is marked archived with a fresh update time,
                                            // the patient's case count drops by one (never below
                                            // 0), and the database is updated last.
                                            for (int i = 0; i < userSelectedCases.size(); i++) {
                                                ((List) AppManager.getInstance().getListDataChildCases().get(userSelectedCases.get(i).getPatient_id_case())).remove(userSelectedCases.get(i));
                                                CaseModel caseM = userSelectedCases.get(i);
                                                caseM.setIs_archived(1);
                                                userSelectedCases.get(i).setUpdated_time_case(AppManager.getInstance().getCurrentTime());
                                                ((List) AppManager.getInstance().getListDataChildCasesArchive().get(caseM.getPatient_id_case())).add(0, userSelectedCases.get(i));

                                                if (caseM != null) {
                                                    for (int j = 0; j < AppManager.getInstance().getPatientsListDecrypted().size(); j++) {
                                                        if (AppManager.getInstance().getPatientsListDecrypted().get(j).getPatient_id() == caseM.getPatient_id_case()) {
                                                            int caseCount = AppManager.getInstance().getPatientsListDecrypted().get(j).getCaseCount();
                                                            caseCount--;
                                                            if (caseCount < 0)
                                                                caseCount = 0;
                                                            AppManager.getInstance().getPatientsListDecrypted().get(j).setCaseCount(caseCount);
                                                        }
                                                    }
                                                }

                                                DatabaseManager.getInstance(context).archiveCase(userSelectedCases.get(i).getCase_id(), AppManager.getInstance().getCurrentTime());
                                            }

                                            // Rows are removed from the adapter only after every
                                            // case has been moved, then the title is recounted.
                                            listAdapter.removeSelectedCasesAndUpdateList();
                                            AppManager.getInstance().setDoSync(true);
                                            refreshTopCounterWhenInEditingMode();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    // With nothing selected the message matches the button's current meaning:
                    // delete in archive modes, archive elsewhere.
                    if (commingFrom.toLowerCase().contains("archive"))
                        showMessage(AllCasesActivity.this, "Please select some cases to Delete");
                    else
                        showMessage(AllCasesActivity.this, "Please select some cases to Archive");
                }
            }
        });
        expList = (ExpandableListView) findViewById(R.id.lv_exp);

        tvSelectAllCases = (TextView) findViewById(R.id.tv_select_all_cases);
        tvSelectAllCases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Entering editing mode shows checkboxes and the action bar; leaving it hides the
                // bar. Either way the camera bar is shown in every mode whose name contains
                // "patient" and hidden in all others.
                if (tvSelectAllCases.getText().toString().equals("Select")) {
                    tvSelectAllCases.setText("Cancel");
                    listAdapter.editList(true);
                    findViewById(R.id.rl_bottom_bar).setVisibility(View.VISIBLE);
                    if (commingFrom.toLowerCase().contains("patient")) {
                        findViewById(R.id.rl_bottom_camera_bar).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.rl_bottom_camera_bar).setVisibility(View.GONE);
                    }
                } else {
                    tvSelectAllCases.setText("Select");
                    listAdapter.editList(false);
                    findViewById(R.id.rl_bottom_bar).setVisibility(View.GONE);
                    if (commingFrom.toLowerCase().contains("patient")) {
                        findViewById(R.id.rl_bottom_camera_bar).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.rl_bottom_camera_bar).setVisibility(View.GONE);
                    }
                }
            }
        });

        // PatientID arrives as a string. A blank value leaves patientID unchanged, and a
        // non-numeric one makes parseInt throw.
        if (getIntent() != null) {
            if (getIntent().hasExtra("PatientID")) {
                String patientIDStr = getIntent().getStringExtra("PatientID");
                if (patientIDStr != null && !patientIDStr.equals(""))
                    patientID = Integer.parseInt(patientIDStr);
            }
        }
        // Without a "ComingFrom" extra, the static mode left by the previous launch stays in
        // force.
        if (getIntent() != null) {
            if (getIntent().hasExtra("ComingFrom"))
                commingFrom = getIntent().getStringExtra("ComingFrom");
        }

        // Turns on the adapter's all-cases flag for the all-cases list and for every archive mode.
        // onBackPressed and refreshList clear it again.
        if (commingFrom.equals("AllCases") || commingFrom.toLowerCase().contains("archive")) {
            ExpandableListCasesAdapter.isAllCasesScreen = true;
            findViewById(R.id.rl_bottom_camera_bar).setVisibility(View.GONE);
        }

        // The bottom bar's weight sum is 5 where the recover button stays visible ("archivefrom"
        // modes, including "ArchiveFrom_Patient") and 4 where it is hidden.
        // "AcceptedCases_Archive" therefore gets 4.
        if (commingFrom.toLowerCase().contains("archivefrom")) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.ll_bottom_bar);
            layout.setWeightSum(5);
        } else {
            LinearLayout layout = (LinearLayout) findViewById(R.id.ll_bottom_bar);
            layout.setWeightSum(4);
            findViewById(R.id.rl_recover).setVisibility(View.GONE);
        }

        findViewById(R.id.iv_add_case).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The patient is handed to AddCasesActivity through that class's static field
                // rather than through the intent.
                AddCasesActivity.patientID = patientID;
                Intent intent = new Intent(AllCasesActivity.this, AddCasesActivity.class);
                startActivity(intent);
            }
        });

        // preparing list data
        expList = (ExpandableListView) findViewById(R.id.lv_exp);

        // All cases: the same filtering and counting as refreshDataList, except that here the
        // adapter is created and attached to the list view.
        if (commingFrom.equals("AllCases")) {
            List<PatientDecrypted> patientsList = AppManager.getInstance().getPatientsListDecrypted();
            HashMap<Integer, List<CaseModel>> listDataChild = AppManager.getInstance().getListDataChildCases();
            List<PatientDecrypted> patientsListTemp = new ArrayList<PatientDecrypted>();
            int count = 0;
            for (int i = 0; i < patientsList.size(); i++) {

                if (!patientsList.isEmpty()) {
                    List<CaseModel> caseModelList = listDataChild.get(patientsList.get(i).getPatient_id());
                    if (caseModelList != null) {
                        count = count + caseModelList.size();

                        if (!caseModelList.isEmpty()) {
                            patientsListTemp.add(patientsList.get(i));
                        }
                    }
                }
            }

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("All Cases (" + count + ")");

            listAdapter = new ExpandableListCasesAdapter(this, patientsListTemp, listDataChild, commingFrom);
            expList.setAdapter(listAdapter);

        } else if (commingFrom.equals("ArchiveFrom")) {
            List<PatientDecrypted> patientsListArchive = AppManager.getInstance().getPatientsListDecrypted();
            List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
            HashMap<Integer, List<CaseModel>> listDataChild = AppManager.getInstance().getListDataChildCasesArchive();

            Iterator<Map.Entry<Integer, List<CaseModel>>> iterator = listDataChild.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, List<CaseModel>> entry = iterator.next();
                List<CaseModel> caseModels = entry.getValue();

                Collections.sort(caseModels, new Comparator<CaseModel>() {
                    @Override
                    public int compare(CaseModel cm1, CaseModel cm2) {
                        // A time of 0 on either side switches the comparison to case ids, so cases
                        // without a time are ordered by id instead.
                        if (cm1.getUpdated_time_case() != 0 && cm2.getUpdated_time_case() != 0) {
                            return Long.valueOf(cm2.getUpdated_time_case()).compareTo(Long.valueOf(cm1.getUpdated_time_case()));
                        } else {
                            return Integer.valueOf(cm2.getCase_id()).compareTo(Integer.valueOf(cm1.getCase_id()));
                        }
                    }
                });
            }

            int count = 0;
            for (int i = 0; i < patientsListArchive.size(); i++) {

                if (!patientsListArchive.isEmpty()) {
                    List<CaseModel> caseModelList = listDataChild.get(patientsListArchive.get(i).getPatient_id());
                    if (caseModelList != null) {
                        count = count + caseModelList.size();

                        if (!caseModelList.isEmpty()) {
                            patientsList.add(patientsListArchive.get(i));
                        }
                    }
                }
            }

            // One representative case per patient, taken only from lists that are non-null and
            // non-empty.
            List<CaseModel> listOfCases = new ArrayList<CaseModel>();
            Iterator<Map.Entry<Integer, List<CaseModel>>> iterator2 = listDataChild.entrySet().iterator();
            while (iterator2.hasNext()) {
                Map.Entry<Integer, List<CaseModel>> entry = iterator2.next();
                List<CaseModel> caseModels = entry.getValue();
                if (caseModels != null && !caseModels.isEmpty())
                    listOfCases.add(caseModels.get(0));
            }

            Collections.sort(listOfCases, new Comparator<CaseModel>() {
                @Override
                public int compare(CaseModel cm1, CaseModel cm2) {
                    if (cm1.getUpdated_time_case() != 0 && cm2.getUpdated_time_case() != 0) {
                        return Long.valueOf(cm2.getUpdated_time_case()).compareTo(Long.valueOf(cm1.getUpdated_time_case()));
                    } else {
                        return Integer.valueOf(cm2.getCase_id()).compareTo(Integer.valueOf(cm1.getCase_id()));
                    }
                }
            });

            List<PatientDecrypted> patientDecryptedList = new ArrayList<PatientDecrypted>();
            for (int i = 0; i < listOfCases.size(); i++) {

                // This local patientID shadows the static field inside the loop.
                int patientID = listOfCases.get(i).getPatient_id_case();

                // Maps each representative case back to its patient. The first match wins, and
                // cases whose patient is not in the filtered list are dropped.
                for (int j = 0; j < patientsList.size(); j++) {
                    if (patientID == patientsList.get(j).getPatient_id()) {
                        patientDecryptedList.add(patientsList.get(j));
                        break;
                    }
                }
            }

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("Archived (" + count + ")");

            // The headers come from the sorted representatives rather than AppManager's order; the
            // case map is passed whole.
            listAdapter = new ExpandableListCasesAdapter(this, patientDecryptedList, listDataChild, commingFrom);
            expList.setAdapter(listAdapter);

        } else if (commingFrom.equals("PatientsFragment")) {

            for (int i = 0; i < AppManager.getInstance().getPatientsListDecrypted().size(); i++) {
                PatientDecrypted patient = AppManager.getInstance().getPatientsListDecrypted().get(i);
                if (patient.getPatient_id() == patientID) {
                    List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
                    patientsList.add(patient);
                    List<CaseModel> listDataChild = AppManager.getInstance().getListDataChildCases().get(patientID);
                    HashMap<Integer, List<CaseModel>> listDataChildTemp = new HashMap<Integer, List<CaseModel>>();
                    listDataChildTemp.put(patientID, listDataChild);

                    listAdapter = new ExpandableListCasesAdapter(this, patientsList, listDataChildTemp, commingFrom);
                    expList.setAdapter(listAdapter);
                    break;
                }
            }
        } else if (commingFrom.equals("PendingReviews")) {
            // Starts with an empty adapter, holding one empty list keyed by patientID, and a title
            // without a count. It then runs PendingReviewsFetchingTask for the signed-in user.
            // refreshList fills the list and adds the count when it is called with the same mode.
            List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
            List<CaseModel> listDataChild = new ArrayList<CaseModel>();
            HashMap<Integer, List<CaseModel>> listDataChildTemp = new HashMap<Integer, List<CaseModel>>();
            listDataChildTemp.put(patientID, listDataChild);

            listAdapter = new ExpandableListCasesAdapter(this, patientsList, listDataChildTemp, commingFrom);
            expList.setAdapter(listAdapter);

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("Pending Reviews");

            PendingReviewsFetchingTask task = new PendingReviewsFetchingTask(AppManager.getInstance().getMyUserID(), 0, "PendingReviews", this);
            task.execute();

        } else if (commingFrom.equals("OverdueReminders")) {
            // Same empty-then-fetch pattern, for overdue reminders of the signed-in user.
            List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
            List<CaseModel> listDataChild = new ArrayList<CaseModel>();
            HashMap<Integer, List<CaseModel>> listDataChildTemp = new HashMap<Integer, List<CaseModel>>();
            listDataChildTemp.put(patientID, listDataChild);


            listAdapter = new ExpandableListCasesAdapter(this, patientsList, listDataChildTemp, commingFrom);
            expList.setAdapter(listAdapter);

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("Overdue Reminders");

            PendingReviewsFetchingTask task = new PendingReviewsFetchingTask(AppManager.getInstance().getMyUserID(), 0, "OverdueReminders", this);
            task.execute();

        } else if (commingFrom.equals("SharedCases")) {
            // Same empty-then-fetch pattern, for shared cases of the signed-in user.
            List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
            List<CaseModel> listDataChild = new ArrayList<CaseModel>();
            HashMap<Integer, List<CaseModel>> listDataChildTemp = new HashMap<Integer, List<CaseModel>>();
            listDataChildTemp.put(patientID, listDataChild);


            listAdapter = new ExpandableListCasesAdapter(this, patientsList, listDataChildTemp, commingFrom);
            expList.setAdapter(listAdapter);

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("Shared Cases");

            PendingReviewsFetchingTask task = new PendingReviewsFetchingTask(AppManager.getInstance().getMyUserID(), 0, "SharedCases", this);
            task.execute();

        } else if (commingFrom.equals("PreviouslySharedCases")) {
            // Same empty-then-fetch pattern, for previously shared cases of the signed-in user.
            List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
            List<CaseModel> listDataChild = new ArrayList<CaseModel>();
            HashMap<Integer, List<CaseModel>> listDataChildTemp = new HashMap<Integer, List<CaseModel>>();
            listDataChildTemp.put(patientID, listDataChild);


            listAdapter = new ExpandableListCasesAdapter(this, patientsList, listDataChildTemp, commingFrom);
            expList.setAdapter(listAdapter);

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("Previously Shared Cases");

            PendingReviewsFetchingTask task = new PendingReviewsFetchingTask(AppManager.getInstance().getMyUserID(), 0, "PreviouslySharedCases", this);
            task.execute();

        } else if (commingFrom.equals("AcceptedCases")) {
            tvSelectAllCases.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Window window = getWindow();

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                int color;
                color = Color.parseColor("#EA118E");
                window.setStatusBarColor(color);
            }

            findViewById(R.id.header).setBackgroundColor(Color.parseColor("#EA118E"));

            List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
            List<CaseModel> listDataChild = new ArrayList<CaseModel>();
            HashMap<Integer, List<CaseModel>> listDataChildTemp = new HashMap<Integer, List<CaseModel>>();
            listDataChildTemp.put(patientID, listDataChild);


            listAdapter = new ExpandableListCasesAdapter(this, patientsList, listDataChildTemp, commingFrom);
            expList.setAdapter(listAdapter);

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("Accepted Cases");

            System.out.println("shouldMoveToAcceptedCases in AllCasesActivity: " + shouldMoveToAcceptedCases);

            if (!shouldMoveToAcceptedCases) {
                PendingReviewsFetchingTask task = new PendingReviewsFetchingTask(AppManager.getInstance().getMyUserID(), 0, "AcceptedCases", this);
                task.execute();
            }
        } else if (commingFrom.equals("AllCases_Patient")) {
            List<PatientDecrypted> patientsList = AppManager.getInstance().getPatientsListDecrypted();
            HashMap<Integer, List<CaseModel>> listDataChild = AppManager.getInstance().getListDataChildCasesPatient();
            int count = 0;
            List<PatientDecrypted> patientsListTemp = new ArrayList<PatientDecrypted>();

            if (patientsList == null)
                patientsList = new ArrayList<PatientDecrypted>();

            for (int i = 0; i < patientsList.size(); i++) {

                if (!patientsList.isEmpty()) {
                    List<CaseModel> caseModelList = listDataChild.get(patientsList.get(i).getPatient_id());
                    if (caseModelList != null) {
                        count = count + caseModelList.size();

                        if (!caseModelList.isEmpty()) {
                            patientsListTemp.add(patientsList.get(i));
                        }
                    }
                }
            }

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("All Cases (" + count + ")");

            listAdapter = new ExpandableListCasesAdapter(this, patientsListTemp, listDataChild, commingFrom);
            expList.setAdapter(listAdapter);
        } else if (commingFrom.equals("PendingReviews_Patient")) {

            List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
            List<CaseModel> listDataChild = new ArrayList<CaseModel>();
            HashMap<Integer, List<CaseModel>> listDataChildTemp = new HashMap<Integer, List<CaseModel>>();
            listDataChildTemp.put(patientID, listDataChild);


            listAdapter = new ExpandableListCasesAdapter(this, patientsList, listDataChildTemp, commingFrom);
            expList.setAdapter(listAdapter);

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("Pending Reviews");

            // Patient modes give the task patientID instead of the signed-in user's id.
            PendingReviewsFetchingTask task = new PendingReviewsFetchingTask(patientID, 0, "PendingReviews_Patient", this);
            task.execute();
        } else if (commingFrom.equals("OverdueReminders_Patient")) {

            List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
            List<CaseModel> listDataChild = new ArrayList<CaseModel>();
            HashMap<Integer, List<CaseModel>> listDataChildTemp = new HashMap<Integer, List<CaseModel>>();
            listDataChildTemp.put(patientID, listDataChild);


            listAdapter = new ExpandableListCasesAdapter(this, patientsList, listDataChildTemp, commingFrom);
            expList.setAdapter(listAdapter);

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("Overdue Reminders");

            PendingReviewsFetchingTask task = new PendingReviewsFetchingTask(patientID, 0, "OverdueReminders_Patient", this);
            task.execute();
        } else if (commingFrom.equals("ArchiveFrom_Patient")) {

            List<PatientDecrypted> patientsListArchive = AppManager.getInstance().getPatientsListDecrypted();
            List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
            HashMap<Integer, List<CaseModel>> listDataChild = AppManager.getInstance().getListDataChildCasesArchivePatient();

            Iterator<Map.Entry<Integer, List<CaseModel>>> iterator = listDataChild.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, List<CaseModel>> entry = iterator.next();
                List<CaseModel> caseModels = entry.getValue();

                Collections.sort(caseModels, new Comparator<CaseModel>() {
                    @Override
                    public int compare(CaseModel cm1, CaseModel cm2) {
                        if (cm1.getUpdated_time_case() != 0 && cm2.getUpdated_time_case() != 0) {
                            return Long.valueOf(cm2.getUpdated_time_case()).compareTo(Long.valueOf(cm1.getUpdated_time_case()));
                        } else {
                            return Integer.valueOf(cm2.getCase_id()).compareTo(Integer.valueOf(cm1.getCase_id()));
                        }
                    }
                });
            }

            int count = 0;
            for (int i = 0; i < patientsListArchive.size(); i++) {

                if (!patientsListArchive.isEmpty()) {
                    List<CaseModel> caseModelList = listDataChild.get(patientsListArchive.get(i).getPatient_id());
                    if (caseModelList != null) {
                        if (!caseModelList.isEmpty())
                            count = count + caseModelList.size();

                        patientsList.add(patientsListArchive.get(i));
                    }
                }
            }

            // The adapter is built before the title is set, the reverse of the other counted
            // modes; the outcome is the same.
            listAdapter = new ExpandableListCasesAdapter(this, patientsList, listDataChild, commingFrom);
            expList.setAdapter(listAdapter);

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("Archive (" + count + ")");

        } else if (commingFrom.equals("SharedCases_Patient")) {
            List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
            List<CaseModel> listDataChild = new ArrayList<CaseModel>();
            HashMap<Integer, List<CaseModel>> listDataChildTemp = new HashMap<Integer, List<CaseModel>>();
            listDataChildTemp.put(patientID, listDataChild);


            listAdapter = new ExpandableListCasesAdapter(this, patientsList, listDataChildTemp, commingFrom);
            expList.setAdapter(listAdapter);

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("Shared Cases");

            PendingReviewsFetchingTask task = new PendingReviewsFetchingTask(patientID, 0, "SharedCases_Patient", this);
            task.execute();

        } else if (commingFrom.equals("PreviouslySharedCases_Patient")) {
            List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
            List<CaseModel> listDataChild = new ArrayList<CaseModel>();
            HashMap<Integer, List<CaseModel>> listDataChildTemp = new HashMap<Integer, List<CaseModel>>();
            listDataChildTemp.put(patientID, listDataChild);

            listAdapter = new ExpandableListCasesAdapter(this, patientsList, listDataChildTemp, commingFrom);
            expList.setAdapter(listAdapter);

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("Previously Shared Cases");

            PendingReviewsFetchingTask task = new PendingReviewsFetchingTask(patientID, 0, "PreviouslySharedCases_Patient", this);
            task.execute();
        } else if (commingFrom.equals("AcceptedCases_Archive")) {
            tvSelectAllCases.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Window window = getWindow();

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                int color;
                color = Color.parseColor("#EA118E");
                window.setStatusBarColor(color);
            }

            findViewById(R.id.header).setBackgroundColor(Color.parseColor("#EA118E"));

            List<PatientDecrypted> patientsList = new ArrayList<PatientDecrypted>();
            List<CaseModel> listDataChild = new ArrayList<CaseModel>();
            HashMap<Integer, List<CaseModel>> listDataChildTemp = new HashMap<Integer, List<CaseModel>>();
            listDataChildTemp.put(patientID, listDataChild);


            listAdapter = new ExpandableListCasesAdapter(this, patientsList, listDataChildTemp, commingFrom);
            expList.setAdapter(listAdapter);

            TextView screenTitle = ((TextView) findViewById(R.id.tv_center));
            screenTitle.setText("Archived Cases");

            PendingReviewsFetchingTask task = new PendingReviewsFetchingTask(AppManager.getInstance().getMyUserID(), 1, "AcceptedCases_Archive", this);
            task.execute();
        }
        // Returning false leaves child clicks unhandled here, so the list view's default handling
        // still runs.
        expList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return false;
            }
        });
        // Runs last, so it decides the camera bar's initial state: shown only in patient modes
        // that are not archive modes.
        if (commingFrom.toLowerCase().contains("patient") && !commingFrom.toLowerCase().contains("archive")) {
            findViewById(R.id.rl_bottom_camera_bar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_bottom_camera_bar).setVisibility(View.GONE);
        }
    }

    /**
     * Starts sharing one case through a dialog that back presses and outside taps cannot close.
     * The recipient is picked in SharingRecipientActivity (request 1), and Next continues to the
     * password dialog only once onActivityResult has written a recipient name. The case id and
     * list positions are carried through to sendReviewRequest.
     */
    public void shareCase(final int caseID, final int childPosition, final int groupPosition) {
        dialogShareWith = new Dialog(this);
        dialogShareWith.setCancelable(false);
        // The no-title feature has to be requested before setContentView; requesting it afterwards
        // makes the dialog throw.
        dialogShareWith.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogShareWith.setContentView(R.layout.case_screen_dialog_box);

        TextView btnCancel = (TextView) dialogShareWith.findViewById(R.id.tv_btn_cancel_1);
        RelativeLayout rlBtnShareWith = (RelativeLayout) dialogShareWith.findViewById(R.id.rl_btn_share);
        TextView btnNext = (TextView) dialogShareWith.findViewById(R.id.tv_btn_next);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialogShareWith.dismiss();
            }
        });

        rlBtnShareWith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AllCasesActivity.this, SharingRecipientActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tv_selected_recipient_name = (TextView) dialogShareWith.findViewById(R.id.tv_selected_recipient_name);
                // An empty name means no recipient has been chosen yet, so the tap does nothing.
                if (!tv_selected_recipient_name.getText().toString().isEmpty()) {
                    dialogShareWith.dismiss();
                    secondDialog(caseID, childPosition, groupPosition);
                }
            }
        });
        dialogShareWith.show();
    }

    /**
     * Password step for one case. Share closes the dialog and sends the request. etPassword is
     * kept in a field because sendReviewRequest reads it after the dialog has closed.
     */
    public void secondDialog(final int caseID, final int childPosition, final int groupPosition) {
        dialogPassword = new Dialog(this);
        dialogPassword.setCancelable(false);
        dialogPassword.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogPassword.setContentView(R.layout.password_request_dialogbox);

        TextView btnCancelSecondPopUp = (TextView) dialogPassword.findViewById(R.id.tv_btn_cancel_3);
        btnShareSecondPopUp = (TextView) dialogPassword.findViewById(R.id.tv_btn_share);
        etPassword = (EditText) dialogPassword.findViewById(R.id.et_password);

        btnCancelSecondPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialogPassword.dismiss();
            }
        });

        btnShareSecondPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPassword.dismiss();

                // The positions are passed on unchanged so that only that one row is marked as
                // shared on success.
                sendReviewRequest(caseID, childPosition, groupPosition);
            }
        });
        dialogPassword.show();
    }

    /**
     * Multi-case counterpart of shareCase. The same two dialogs lead to
     * sendReviewRequestForMultipleCases, which reads the cases from the userSelectedCases copy
     * made here.
     */
    public void shareCaseForMultipleCases() {
        // The list's selection is cleared when the list is rebuilt on return from
        // SharingRecipientActivity, so the cases ticked now are kept for the request.
        userSelectedCases = new ArrayList<>(listAdapter.getSelectedCases());
        dialogShareWith = new Dialog(this);
        dialogShareWith.setCancelable(false);
        dialogShareWith.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogShareWith.setContentView(R.layout.case_screen_dialog_box);

        TextView btnCancel = (TextView) dialogShareWith.findViewById(R.id.tv_btn_cancel_1);
        RelativeLayout rlBtnShareWith = (RelativeLayout) dialogShareWith.findViewById(R.id.rl_btn_share);
        TextView btnNext = (TextView) dialogShareWith.findViewById(R.id.tv_btn_next);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogShareWith.dismiss();
            }
        });

        rlBtnShareWith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AllCasesActivity.this, SharingRecipientActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tv_selected_recipient_name = (TextView) dialogShareWith.findViewById(R.id.tv_selected_recipient_name);
                if (!tv_selected_recipient_name.getText().toString().isEmpty()) {
                    dialogShareWith.dismiss();
                    // No positions are passed here; the send method works from userSelectedCases.
                    secondDialogForMultipleCases();
                }
            }
        });
        dialogShareWith.show();
    }

    /**
     * Password step for several cases. Share closes the dialog and sends one request that covers
     * every kept case.
     */
    public void secondDialogForMultipleCases() {
        dialogPassword = new Dialog(this);
        dialogPassword.setCancelable(false);
        dialogPassword.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogPassword.setContentView(R.layout.password_request_dialogbox);

        TextView btnCancelSecondPopUp = (TextView) dialogPassword.findViewById(R.id.tv_btn_cancel_3);
        btnShareSecondPopUp = (TextView) dialogPassword.findViewById(R.id.tv_btn_share);
        etPassword = (EditText) dialogPassword.findViewById(R.id.et_password);

        btnCancelSecondPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPassword.dismiss();
            }
        });

        btnShareSecondPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPassword.dismiss();

                sendReviewRequestForMultipleCases();
            }
        });
        dialogPassword.show();
    }

    /**
     * Builds one review request for every case in userSelectedCases and the single recipient in
     * requestedUserID. The typed password is passed through AppManager's MD5_Hash, the auth token
     * fills both auth_token and api_key, and stop-sharing is 0. A success code of 1 updates the
     * adapter's share status, sets the sync flag and starts a sync. Any other code shows the
     * server's message, and HTTP or transport failures show a toast.
     */
    void sendReviewRequestForMultipleCases() {
        SendReviewRequest sendReviewRequest = new SendReviewRequest();
        ReviewRequest reviewRequest = new ReviewRequest();

        reviewRequest.setAuth_token(AppManager.getInstance().getAuthToken());
        reviewRequest.setUser_id(AppManager.getInstance().getMyUserID());
        reviewRequest.setApi_key(AppManager.getInstance().getAuthToken());
        reviewRequest.setIs_stop_sharing_with_all_users(0);

        for (int i = 0; i < userSelectedCases.size(); i++) {
            // An empty selection sends an empty list of case ids.
            reviewRequest.getRequested_case_ids().add(userSelectedCases.get(i).getCase_id());
        }

        reviewRequest.getRequested_user_ids().add(requestedUserID);
        String md5Password = AppManager.getInstance().MD5_Hash(etPassword.getText().toString());
        reviewRequest.setPassword(md5Password);

        sendReviewRequest.setReview_request(reviewRequest);

        // The progress indicator is shown before the connectivity check, so both the online and
        // offline paths hide it again.
        showProgress(this, "Loading...");

        if (isConnectedToInternet) {

            RequestUtils.sendReviewRequest(sendReviewRequest, AllCasesActivity.this,
                    new RequestUtils.onSendReviewRequestCallback() {
                        @Override
                        public void onSendReviewRequestSuccess(SendReviewResponseModel loginRegisterResponse) {
                            hideProgress();

                            // Only the value 1 counts as success; the server's message is shown
                            // for every other value.
                            if (loginRegisterResponse.getSuccess() == 1) {
                                listAdapter.shareCaseStatus();
                                showMessage(AllCasesActivity.this, "Your case has been shared successfully.");
                                AppManager.getInstance().setDoSync(true);
                                createSyncRequest();
                            } else {
                                showMessage(AllCasesActivity.this, loginRegisterResponse.getMessage());
                            }
                        }

                        @Override
                        public void onSendReviewRequestFailed(Response response) {
                            hideProgress();

                            // An HTTP failure shows the response's reason phrase, while a Retrofit
                            // error shows its exception message.
                            Toast toast = Toast.makeText(AllCasesActivity.this, response.getReason(), Toast.LENGTH_LONG);
                            toast.show();
                        }

                        @Override
                        public void onSendReviewRequestFailed(RetrofitError error) {
                            hideProgress();

                            Toast toast = Toast.makeText(AllCasesActivity.this, error.getMessage(), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
        } else {
            hideProgress();

            showMessage(this, "Please check your inernet connection and try again");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {
            for (int i = 0; i < emailedImages.size(); i++) {
                if (emailedImages.get(i) != null && emailedImages.get(i).exists()) {
                    // Only files that still exist are deleted. The list itself is not emptied.
                    emailedImages.get(i).delete();
                }
            }

            // The Handler is created here on the main thread, so the Timer's background thread
            // posts the flag change back to the main thread.
            final Handler mTimerHandler = new Handler();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends the Timer's thread after this single run.
                    timer.cancel();
                    mTimerHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            AppManager.getInstance().setIsEmailOpened(false);
                            System.out.println("After email");
                        }

                    });
                }
            }, 3000);

        } else if (resultCode == 1) {

            // Fails silently if the share dialog or the extras are missing, or if UserID is not
            // numeric; the previous recipient then stays in place.
            try {
                tv_selected_recipient_name = (TextView) dialogShareWith.findViewById(R.id.tv_selected_recipient_name);
                tv_selected_recipient_name.setVisibility(View.VISIBLE);

                String name = data.getStringExtra("MESSAGE");
                // UserID comes back as a string and is parsed into the int sent in the request.
                requestedUserID = Integer.parseInt(data.getStringExtra("UserID"));
                tv_selected_recipient_name.setText(name);
            } catch(Exception ex){

            }

        }
    }

    /**
     * Single-case counterpart of sendReviewRequestForMultipleCases. It sends the same request
     * fields with only caseID, and on success the adapter updates just the row at groupPosition
     * and childPosition.
     */
    void sendReviewRequest(final int caseID, final int childPosition, final int groupPosition) {
        SendReviewRequest sendReviewRequest = new SendReviewRequest();
        ReviewRequest reviewRequest = new ReviewRequest();

        reviewRequest.setAuth_token(AppManager.getInstance().getAuthToken());
        reviewRequest.setUser_id(AppManager.getInstance().getMyUserID());
        reviewRequest.setApi_key(AppManager.getInstance().getAuthToken());
        reviewRequest.setIs_stop_sharing_with_all_users(0);

        reviewRequest.getRequested_case_ids().add(caseID);
        reviewRequest.getRequested_user_ids().add(requestedUserID);
        String md5Password = AppManager.getInstance().MD5_Hash(etPassword.getText().toString());
        reviewRequest.setPassword(md5Password);

        sendReviewRequest.setReview_request(reviewRequest);

        showProgress(this, "Loading...");

        if (isConnectedToInternet) {

            RequestUtils.sendReviewRequest(sendReviewRequest, AllCasesActivity.this,
                    new RequestUtils.onSendReviewRequestCallback() {
                        @Override
                        public void onSendReviewRequestSuccess(SendReviewResponseModel loginRegisterResponse) {
                            hideProgress();

                            if (loginRegisterResponse.getSuccess() == 1) {
                                // The row is located by its list positions, which are the ones
                                // captured when the share started.
                                listAdapter.shareCaseStatus(caseID, childPosition, groupPosition);
                                System.out.println();
                                showMessage(AllCasesActivity.this, "Your case has been shared successfully.");
                                AppManager.getInstance().setDoSync(true);
                                createSyncRequest();
                            } else {
                                showMessage(AllCasesActivity.this, loginRegisterResponse.getMessage());
                            }
                        }

                        @Override
                        public void onSendReviewRequestFailed(Response response) {
                            hideProgress();

                            Toast toast = Toast.makeText(AllCasesActivity.this, response.getReason(), Toast.LENGTH_LONG);
                            toast.show();
                        }

                        @Override
                        public void onSendReviewRequestFailed(RetrofitError error) {
                            hideProgress();

                            Toast toast = Toast.makeText(AllCasesActivity.this, error.getMessage(), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
        } else {
            hideProgress();

            showMessage(this, "Please check your inernet connection and try again");
        }
    }

    /**
     * Entry point for fetched lists. A call for any mode other than the current commingFrom is
     * ignored, so results for a screen the user has left do not overwrite this one. The count sums
     * every list in the map across all patients. The title is picked by substring, so "_Patient"
     * variants get the same title as their list-wide mode.
     */
    public static void refreshList(HashMap<Integer, List<CaseModel>> _listDataChild, List<PatientDecrypted> _listDataHeader, String comingFrom) {

        if (comingFrom.equals(commingFrom)) {

            int count = 0;
            // Raw iterator over the map entries. Null lists are skipped in the count, and empty
            // lists add 0.
            Iterator it = _listDataChild.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                System.out.println(pair.getKey() + " = " + pair.getValue());
                List<CaseModel> caseModelList = (List<CaseModel>) pair.getValue();
                if (caseModelList != null)
                    count = count + caseModelList.size();
            }

            if (comingFrom.contains("PendingReviews")) {
                tvHeader.setText("Pending Reviews (" + count + ")");
            } else if (comingFrom.contains("OverdueReminders")) {
                tvHeader.setText("Overdue Reminders (" + count + ")");
            } else if (comingFrom.contains("SharedCases") && !comingFrom.contains("PreviouslySharedCases")) {
                tvHeader.setText("Shared Cases (" + count + ")");
            } else if (comingFrom.contains("PreviouslySharedCases")) {
                tvHeader.setText("Previously Shared Cases (" + count + ")");
            } else if (comingFrom.equalsIgnoreCase("AcceptedCases")) {
                tvHeader.setText("Accepted Cases (" + count + ")");
            } else if (comingFrom.equalsIgnoreCase("AcceptedCases_Archive")) {
                tvHeader.setText("Archived Cases (" + count + ")");
            }

            // Modes matched by no branch keep their title but still receive the new data.
            listAdapter.setData(_listDataHeader, _listDataChild);
            // Cleared after every accepted load, turning off the all-cases flag that onCreate sets
            // for all-cases and archive modes.
            ExpandableListCasesAdapter.isAllCasesScreen = false;
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        ExpandableListCasesAdapter.isAllCasesScreen = false;
        createSyncRequest();
    }

    /**
     * Decodes a photo file downscaled and turned upright. EXIF orientations 6, 3 and 8 are the
     * rotate-90, 180 and 270 values and are turned by those angles; any other value gets an
     * identity matrix. If reading the EXIF data or building the bitmap fails, the unrotated decode
     * is returned, and that is null when the file cannot be decoded.
     */
    public static Bitmap getBitmapOfCapturedImage(String photoPath) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 8 keeps one pixel in eight along each side, so a 4000 by 3000 photo decodes
        // to 500 by 375.
        options.inSampleSize = 8;

        Bitmap myBitmap = BitmapFactory.decodeFile(photoPath, options);

        // Rotate the bitmap according to its EXIF orientation.
        try {

            ExifInterface ei = new ExifInterface(photoPath);

            // Photos without an orientation tag default to normal, which leaves the bitmap
            // unrotated.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            Log.d("EXIF", "Exif: " + orientation);

            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix.postRotate(270);
            }
            // With the identity matrix this still creates a new bitmap of the same size. Filtering
            // smooths the pixels when the bitmap is rotated.
            myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true); // rotating bitmap
        } catch (Exception e) {
            System.err.println("Error in rotating the image: " + e.getMessage());
        }

        return myBitmap;
    }

    @Override
    public void showMessage(Context context, String message) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
        }
    }
}
