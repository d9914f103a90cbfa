/*
 * Drives case sharing between two users who sign in one after the other in the same test: sharing
 * through the app, sharing by email with photos attached, accepting or declining a review request,
 * stopping a review from either side, and the block list refusing a share. The static step methods
 * at the end are the building blocks, chained in fixed orders such as sharedCase, then
 * openReviewRequests, then answerDialog, then accept. Most steps end by polling with waitFor,
 * because share, accept and block replies and the sync that follows arrive later on the main
 * looper. State is shared through static fields on BaseActivity, the fragments and AppManager,
 * which is why each test first clears the sync flags.
 */
package com.selvirio.dermlitex.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirio.dermlitex.AddCasesActivity;
import com.selvirio.dermlitex.AllCasesActivity;
import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.EditCaseActivity;
import com.selvirio.dermlitex.GalleryPreviewActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.LoginActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.ReviewRequestsActivity;
import com.selvirio.dermlitex.SharingRecipientActivity;
import com.selvirio.dermlitex.ViewUserActivity;
import com.selvirio.dermlitex.chat.DermLiteApplication;
import com.selvirio.dermlitex.fragments.HomeFragment;
import com.selvirio.dermlitex.fragments.SettingsFragment;
import com.selvirio.dermlitex.fragments.SharingBlockListFragment;
import com.selvirio.dermlitex.managers.AppManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sharing cases for review between two users of the stand-in, signed in one after the other. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

    /**
     * One password for every user, also typed into each confirmation dialog.
     */
    static final String PASSWORD = "secret1";

    /** A sync the previous test left running is not waited for. */
    @Before
    public void noSyncRunning() {
        // Both flags are static and would otherwise carry into this test; a leftover in-process
        // flag would hold up waitForSync.
        BaseActivity.isSynchingAlreadyInProcess = false;
        BaseActivity.shouldMoveToAcceptedCases = false;
    }

    @Test
    public void shareCaseAndPickRecipients() {
        String a = uniqueName("ann"), b = uniqueName("bob");
        // The recipient signs up first so the owner can pick them by username.
        signUp(b, PASSWORD, "Bob");
        signInAs(a, true);
        AllCasesActivity cases = casesWithNew("Mole");
        waitForSync();
        click(cases, R.id.tv_select_all_cases);
        click(cases, R.id.rl_upload);
        // With no case ticked, upload shows a prompt instead of the action sheet; the row's
        // patient image is tapped next to tick the case.
        assertTrue(latestDialogText().contains("Please select some cases to share"));
        caseRow(cases).findViewById(R.id.iv_patient).performClick();
        click(cases, R.id.rl_upload);
        // Index 1 of the action sheet is app sharing; index 0 is email, used in the next test.
        chooseInActionSheet(1, "Share Via App(recommended)");
        shareWith(cases, b, true);
        // The shared case's status reads "Pending" in the synced case list until the recipient
        // answers.
        waitFor("the share in the synced case", () -> "Pending".equals(
                AppManager.getInstance().getListDataChildCases().get(myPatientId()).get(0).getSharingStatus()));
        waitForSync();
        // The list is reopened so the row binds the synced status.
        cases = openCases("AllCases");
        assertEquals("Pending", textIn(caseRow(cases), R.id.tv_sharing_representer));

        click(cases, R.id.tv_select_all_cases);
        caseRow(cases).findViewById(R.id.iv_patient).performClick();
        click(cases, R.id.rl_upload);
        chooseInActionSheet(1, "Share Via App(recommended)");
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_btn_share).performClick();
        SharingRecipientActivity recipients = follow(cases, SharingRecipientActivity.class);
        ListView list = (ListView) recipients.findViewById(R.id.lv_sharing_recipients);
        // The recipients list comes from the server after the first share and must hold exactly
        // the one user shared with.
        waitFor("recipients from the backend", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // getView binds the row directly from the adapter, without any layout pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(b, textIn(row, R.id.tv_recipient_name));
        row.findViewById(R.id.iv_info).performClick();
        // The info tap starts a user screen; that intent is taken and the screen built from it.
        Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ViewUserActivity user = Robolectric.buildActivity(ViewUserActivity.class, info).setup().get();
        assertEquals("Username: " + b, text(user, R.id.tv_username));
        assertEquals("Name: Bob Tester", text(user, R.id.tv_name));
    }

    @Test
    public void shareByEmailAttachesThePhotos() throws Exception {
        signInAs(uniqueName("ann"), true);
        ActivityController<AddCasesActivity> add = openAddCase("Mole");
        // One area photo is added, so exactly one file is attached below.
        pickAreaPhoto(add);
        AllCasesActivity cases = saveCase(add, "Mole");
        click(cases, R.id.tv_select_all_cases);
        caseRow(cases).findViewById(R.id.iv_patient).performClick();
        click(cases, R.id.rl_upload);
        chooseInActionSheet(0, "Share Via Email");
        // Email sharing goes through a chooser that wraps an ACTION_SEND_MULTIPLE intent carrying
        // the photos as EXTRA_STREAM.
        Intent chooser = shadowOf(cases).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> photos = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, photos.size());
        int caseId = AppManager.getInstance().getListDataChildCases().get(myPatientId()).get(0).getCase_id();
        // Attached files are named from the server case id: for case id 12 the name starts with
        // "Case_12_Img_".
        assertTrue(photos.get(0).getLastPathSegment(), photos.get(0).getLastPathSegment().startsWith("Case_" + caseId + "_Img_"));
        assertTrue(new File(photos.get(0).getPath()).exists());
    }

    @Test
    public void reviewRequestAcceptedThenReviewStopped() {
        String a = uniqueName("ann"), b = uniqueName("bob");
        sharedCase(a, b);
        ReviewRequestsActivity requests = openReviewRequests(b);
        click(requests, R.id.tv_accept);
        // Accept with no request ticked only prompts.
        assertTrue(latestDialogText().contains("Please select atleast one Review Request to accept"));
        Dialog answer = answerDialog(requests, "wrong");
        answer.findViewById(R.id.tv_accept).performClick();
        // A wrong password is refused and the dialog stays open, so the correct one is typed into
        // the same dialog.
        assertTrue(latestDialogText().contains("Invalid Password"));
        ((TextView) answer.findViewById(R.id.et_password)).setText(PASSWORD);
        AllCasesActivity accepted = accept(requests, answer);
        assertTrue(textIn(caseRow(accepted), R.id.tv_patient_name).startsWith("Mole"));
        waitForSync();
        // Home lists an "Accepted Cases" row once the reviewer has an accepted case.
        assertTrue(homeRows(HomeActivity.context).contains("Accepted Cases"));

        caseRow(accepted).findViewById(R.id.rl_header).performClick();
        EditCaseActivity edit = follow(accepted, EditCaseActivity.class);
        // The reviewer's shared-with row carries a "Stop Review" action.
        TextView stop = (TextView) sharedWithRow(edit).findViewById(R.id.tv_stop_sharing_reviewing);
        assertEquals("Stop Review", stop.getText().toString());
        stop.performClick();
        assertTrue(latestDialogText().contains("Are you sure to Stop Reviewing Case"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Stopping closes the edit screen and reports success, and both must have happened.
        waitFor("stopped", () -> edit.isFinishing() && latestDialogText().contains("Case reviewing has been stopped successfully"));
        waitForSync();
        assertFalse(homeRows(HomeActivity.context).contains("Accepted Cases"));

        signInAs(a, false);
        // Back with the owner, the case is no longer shared and offers "Share" again.
        assertEquals("Share", textIn(caseRow(openCases("AllCases")), R.id.tv_sharing_representer));
    }

    @Test
    public void reviewRequestIsDeclined() {
        String a = uniqueName("ann"), b = uniqueName("bob");
        sharedCase(a, b);
        ReviewRequestsActivity requests = openReviewRequests(b);
        click(requests, R.id.tv_select_all); // the answer carries, then drops, the rows Select All ticked
        click(requests, R.id.tv_accept);
        Dialog answer = ShadowDialog.getLatestDialog();
        ((TextView) answer.findViewById(R.id.et_password)).setText(PASSWORD);
        answer.findViewById(R.id.tv_decline).performClick();
        // Declining empties the counter to "0 Requests".
        waitFor("declined", () -> text(requests, R.id.tv_counter).equals("0 Requests"));
        // Unlike accepting, declining opens no screen.
        assertNull(shadowOf(requests).getNextStartedActivity());

        signInAs(a, false);
        // The owner's shared-with row records the rejection as its last message.
        assertEquals("has rejected your share request", textIn(sharedWithRow(openEditCase()), R.id.tv_last_message));
    }

    @Test
    public void ownerStopsSharing() {
        String a = uniqueName("ann"), b = uniqueName("bob");
        acceptedCase(a, b);
        signInAs(a, false);
        // After acceptance the owner's row shows the reviewer's username instead of "Pending".
        assertEquals(b, textIn(caseRow(openCases("AllCases")), R.id.tv_sharing_representer));
        // The owner stops sharing with tv_stop_sharing, a different control from the reviewer's
        // tv_stop_sharing_reviewing.
        click(openEditCase(), R.id.tv_stop_sharing);
        Dialog password = ShadowDialog.getLatestDialog();
        ((TextView) password.findViewById(R.id.et_password)).setText(PASSWORD);
        password.findViewById(R.id.tv_btn_share).performClick();
        waitFor("stopped", () -> latestDialogText().contains("Sharing of your case has been stopped."));
        waitForSync();
        assertEquals("Share", textIn(caseRow(openCases("AllCases")), R.id.tv_sharing_representer));

        // The reviewer's Home loses its "Accepted Cases" row once the owner stops sharing.
        assertFalse(homeRows(signInAs(b, false)).contains("Accepted Cases"));
    }

    @Test
    public void blockList() {
        String a = uniqueName("ann"), b = uniqueName("bob");
        signUp(b, PASSWORD, "Bob");
        ListView blocked = openBlockList(signInAs(a, true));
        View screen = SharingBlockListFragment.sharingBlockListFragment.getView();
        screen.findViewById(R.id.iv_add_recipient).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.tv_btn_save).performClick();
        // An empty username closes this dialog, whereas the recipient dialog in shareWith stays
        // open.
        assertFalse("an empty username closes the dialog", add.isShowing());
        screen.findViewById(R.id.iv_add_recipient).performClick();
        add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.et_username)).setText(b);
        add.findViewById(R.id.tv_btn_save).performClick();
        // The block reply arrives later, so the list is polled until it holds the blocked user.
        waitFor("blocked user listed", () -> blocked.getAdapter().getCount() == 1);
        assertEquals(b, textIn(blocked.getAdapter().getView(0, null, blocked), R.id.tv_username));
        screen.findViewById(R.id.tv_btn_back).performClick();
        waitFor("count in Settings", () -> textIn(SettingsFragment.settingsFragment.getView(), R.id.tv_block_list_value).equals("1"));

        signInAs(b, false);
        // The blocked user now tries to share a case with the user who blocked them.
        AllCasesActivity cases = casesWithNew("Mole");
        caseRow(cases).findViewById(R.id.rl_sharing_status).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_btn_share).performClick();
        SharingRecipientActivity recipients = follow(cases, SharingRecipientActivity.class);
        click(recipients, R.id.iv_add_recipient);
        add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.et_username_email)).setText(a);
        add.findViewById(R.id.tv_btn_save).performClick();
        // The server refuses, and the refusal message is waited for.
        waitFor("refusal", () -> latestDialogText().contains("does not accept share requests from you."));

        ListView stillBlocked = openBlockList(signInAs(a, false));
        // After btn_edit, the list is polled until it shows the blocked user, and tapping unblock
        // on that row must empty it.
        SharingBlockListFragment.sharingBlockListFragment.getView().findViewById(R.id.btn_edit).performClick();
        waitFor("blocked user listed", () -> stillBlocked.getAdapter().getCount() == 1);
        stillBlocked.getAdapter().getView(0, null, stillBlocked).findViewById(R.id.tv_unblock).performClick();
        waitFor("unblocked", () -> stillBlocked.getAdapter().getCount() == 0);
    }

    // ------------------------------------------------------------------ steps, also used by ChatJobsTest

    /** Signs up (when asked) and signs in through LoginActivity, then waits for the chat socket and the first sync. */
    static HomeActivity signInAs(String name, boolean signUpFirst) {
        // When signing up first, the screen that signed up is used to sign in; otherwise a new
        // login screen is started.
        HomeActivity home = signIn(signUpFirst ? signUp(name, PASSWORD, "Ann") : start(LoginActivity.class), name, PASSWORD);
        // The chat socket must be connected before the first sync is waited for.
        waitFor("chat socket", () -> ((DermLiteApplication) RuntimeEnvironment.getApplication()).getSocket().connected());
        waitForSync();
        return home;
    }

    static void waitForSync() {
        // Polls until no sync is in progress, then settles so work posted at the end of the sync
        // runs too.
        waitFor("sync", () -> !BaseActivity.isSynchingAlreadyInProcess);
        settle();
    }

    /** A signs up, adds the case "Mole" and shares it with B, who signs up first. */
    static void sharedCase(String a, String b) {
        signUp(b, PASSWORD, "Bob");
        signInAs(a, true);
        AllCasesActivity cases = casesWithNew("Mole");
        // The row's sharing status opens the share dialog that shareWith expects to be showing.
        caseRow(cases).findViewById(R.id.rl_sharing_status).performClick();
        shareWith(cases, b, false);
        waitForSync();
    }

    /** sharedCase, then B accepts it and stays signed in. */
    static void acceptedCase(String a, String b) {
        sharedCase(a, b);
        ReviewRequestsActivity requests = openReviewRequests(b);
        // answerDialog ticks the single request, and accept confirms it with the correct password.
        accept(requests, answerDialog(requests, PASSWORD));
        waitForSync();
    }

    /** The share dialog is open: picks the user by username, confirms with the password. */
    static void shareWith(AllCasesActivity cases, String username, boolean checkEmptyName) {
        // Must be called while the share dialog is the latest dialog; that dialog is kept to read
        // the chosen name later.
        Dialog shareWith = ShadowDialog.getLatestDialog();
        shareWith.findViewById(R.id.rl_btn_share).performClick();
        SharingRecipientActivity recipients = follow(cases, SharingRecipientActivity.class);
        click(recipients, R.id.iv_add_recipient);
        Dialog add = ShadowDialog.getLatestDialog();
        if (checkEmptyName) {
            add.findViewById(R.id.tv_btn_save).performClick();
            assertTrue("an empty username keeps the dialog open", add.isShowing());
        }
        ((TextView) add.findViewById(R.id.et_username_email)).setText(username);
        add.findViewById(R.id.tv_btn_save).performClick();
        // Robolectric does not hand the recipient screen's result back on its own, so once it is
        // finishing its result code and intent are delivered to the list and the list is resumed
        // as on return.
        waitFor("recipient chosen", recipients::isFinishing);
        shadowOf(cases).receiveResult(recipients.getIntent(), shadowOf(recipients).getResultCode(), shadowOf(recipients).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(cases); // back on the list
        // The share dialog now shows the recipient picked on the other screen.
        assertEquals(username, textIn(shareWith.getWindow().getDecorView(), R.id.tv_selected_recipient_name));
        shareWith.findViewById(R.id.tv_btn_next).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        ((TextView) password.findViewById(R.id.et_password)).setText(PASSWORD);
        password.findViewById(R.id.tv_btn_share).performClick();
        waitFor("share reply", () -> latestDialogText().contains("Your case has been shared successfully."));
    }

    /** Signs in as the reviewer and opens "Review Requests" on Home. */
    static ReviewRequestsActivity openReviewRequests(String reviewer) {
        HomeActivity home = signInAs(reviewer, false);
        // The "Review Requests" row only appears once the reviewer's sync has brought the request.
        waitFor("Review Requests on Home", () -> homeRows(home).contains("Review Requests"));
        ExpandableListView rows = (ExpandableListView) HomeFragment.homeFragment.getView().findViewById(R.id.lvExp);
        View row = rowWithText(rows, "Review Requests");
        // The row is clicked at its own list position, as a tap on it would be.
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        ReviewRequestsActivity requests = follow(home, ReviewRequestsActivity.class);
        ListView list = (ListView) requests.findViewById(R.id.lv_cases_list);
        // Exactly one request is expected, so these steps assume a single shared case.
        waitFor("requests", () -> list.getAdapter().getCount() == 1);
        return requests;
    }

    /** Selects the only request and opens the accept / decline dialog with the password typed. */
    static Dialog answerDialog(ReviewRequestsActivity requests, String password) {
        ListView list = (ListView) requests.findViewById(R.id.lv_cases_list);
        // Clicking the first row ticks that request before Accept is tapped.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        click(requests, R.id.tv_accept);
        Dialog answer = ShadowDialog.getLatestDialog();
        ((TextView) answer.findViewById(R.id.et_password)).setText(password);
        return answer;
    }

    /** Accepts in the dialog and follows to the Accepted Cases list it opens. */
    static AllCasesActivity accept(ReviewRequestsActivity requests, Dialog answer) {
        answer.findViewById(R.id.tv_accept).performClick();
        // peek leaves the started intent in place so follow can take it next.
        waitFor("accepted", () -> shadowOf(requests).peekNextStartedActivity() != null);
        AllCasesActivity accepted = follow(requests, AllCasesActivity.class);
        // The accepted list's title shows the count, so "(1)" confirms the case arrived.
        waitFor("accepted cases", () -> text(accepted, R.id.tv_center).equals("Accepted Cases (1)"));
        return accepted;
    }

    /** Settings, then Block List; the list the block list fragment shows. */
    static ListView openBlockList(HomeActivity home) {
        click(home, R.id.ll_tabs_settings);
        // The Settings fragment is reached through its static instance after the tab switch.
        SettingsFragment.settingsFragment.getView().findViewById(R.id.rl_block_list).performClick();
        settle();
        return (ListView) SharingBlockListFragment.sharingBlockListFragment.getView().findViewById(R.id.lv_sharing_recipients);
    }

    /** AddCasesActivity for the signed-in user's own patient, with the nickname typed. */
    static ActivityController<AddCasesActivity> openAddCase(String nickname) {
        // An id of 0 means the own patient is not loaded yet, so it is waited for.
        waitFor("own patient", () -> myPatientId() != 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCasesActivity.class);
        // The patient id is passed as text, as the other screens in these tests pass it.
        intent.putExtra("PatientID", "" + myPatientId());
        intent.putExtra("ComingFrom", "PatientHomeFragment");
        // setup() takes the screen through create, start and resume before the nickname is typed.
        ActivityController<AddCasesActivity> add = Robolectric.buildActivity(AddCasesActivity.class, intent).setup();
        type(add.get(), R.id.et_area_nickname, nickname);
        return add;
    }

    /** Saves the case, waits until the sync has given it a server id and opens All Cases. */
    static AllCasesActivity saveCase(ActivityController<AddCasesActivity> add, String nickname) {
        // The patient id is read before saving so the wait checks the same patient's list.
        int patientId = myPatientId();
        click(add.get(), R.id.btn_add_case);
        waitFor("synced case", () -> {
            List<CaseModel> list = AppManager.getInstance().getListDataChildCases().get(patientId);
            // The list may be null or empty before the sync; a non-zero case id means the server
            // has taken the case, and the nickname check makes sure it is the case just saved.
            return list != null && !list.isEmpty() && list.get(0).getCase_id() != 0 && list.get(0).getNickname().equals(nickname);
        });
        waitForSync();
        return openCases("AllCases");
    }

    static AllCasesActivity casesWithNew(String nickname) {
        return saveCase(openAddCase(nickname), nickname);
    }

    /** An area photo picked from the gallery and saved in GalleryPreviewActivity. */
    static void pickAreaPhoto(ActivityController<AddCasesActivity> add) throws Exception {
        // The storage permission is granted up front so the gallery path runs without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(add.get(), R.id.iv_add_area);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_gallery).performClick();
        // The gallery chooser intent is taken so the picked file can be returned as its result.
        Intent chooser = shadowOf(add.get()).getNextStartedActivity();
        File picked = new File(add.get().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The add screen is paused before the result arrives and resumed after, as when returning
        // from the gallery; the result carries a file Uri to a small PNG.
        add.pause();
        shadowOf(add.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        GalleryPreviewActivity preview = follow(add.get(), GalleryPreviewActivity.class);
        click(preview, R.id.tv_save);
        // The preview screen finishing marks the photo as saved.
        waitFor("photo saved", preview::isFinishing);
        add.resume();
    }

    static int myPatientId() {
        // The first patient flagged as the user themself and owned by the signed-in user; 0 when
        // there is none yet, which callers treat as not loaded.
        return AppManager.getInstance().getPatientsListDecrypted().stream().filter(p -> p.getIs_me() == 1
                && p.getUser_id() == AppManager.getInstance().getMyUserID()).mapToInt(PatientDecrypted::getPatient_id).findFirst().orElse(0);
    }

    /** A case list as HomeFragment's rows open it ("AllCases", "AcceptedCases", "ArchiveFrom"). */
    static AllCasesActivity openCases(String list) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllCasesActivity.class);
        AllCasesActivity screen = start(AllCasesActivity.class, intent.putExtra("ComingFrom", list));
        ExpandableListView rows = (ExpandableListView) screen.findViewById(R.id.lv_exp);
        // Waits until the list has at least one group, so the case rows can be bound.
        waitFor("cases", () -> rows.getExpandableListAdapter().getGroupCount() > 0);
        return screen;
    }

    /** The first of All Cases in EditCaseActivity, opened from its row's header. */
    static EditCaseActivity openEditCase() {
        AllCasesActivity cases = openCases("AllCases");
        caseRow(cases).findViewById(R.id.rl_header).performClick();
        return follow(cases, EditCaseActivity.class);
    }

    static View sharedWithRow(EditCaseActivity edit) {
        ListView list = (ListView) edit.findViewById(R.id.lv_shared_with_others);
        // Exactly one shared-with row is required before it is returned.
        assertEquals(1, list.getAdapter().getCount());
        return list.getAdapter().getView(0, null, list);
    }

    /** The first case row of the list, as the adapter binds it. */
    static View caseRow(AllCasesActivity screen) {
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.lv_exp);
        // Binds the first child of the first group with no recycled view, so the row reflects the
        // adapter's current data.
        return list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
    }

    static String textIn(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the item of the action sheet that is showing. */
    static void chooseInActionSheet(int index, String title) {
        settle();
        // The action sheet is a platform AlertDialog whose list holds the item titles.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The title at the index is checked before the click, so a reordered sheet fails rather
        // than tapping the wrong item.
        assertEquals(title, items.getItemAtPosition(index));
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        settle();
    }

    /** The rows of the Home tab. */
    static String homeRows(HomeActivity home) {
        // The Home tab is selected first so the home fragment's rows are the ones read.
        click(home, R.id.ll_tabs_home);
        settle();
        return textOf(HomeFragment.homeFragment.getView().findViewById(R.id.lvExp));
    }

    static View rowWithText(ViewGroup list, String text) {
        // Only rows that are currently children of the list are searched; when none matches, the
        // error shows all the list's text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textOf(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in " + textOf(list));
    }

    /**
     * Unlike the other helpers, this gathers text from hidden views too: each TextView adds its
     * text and a newline, depth first.
     */
    static String textOf(View view) {
        StringBuilder s = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }
}
