package com.selvirio.dermlitex.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selvirio.dermlitex.*;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.database.DermlitexDatabase;
import com.selvirio.dermlitex.fragments.HomeFragment;
import com.selvirio.dermlitex.fragments.PatientHomeFragment;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.TreeSet;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CasesJobsTest {

    /** The app's statics outlive a test of this class: each test ends once its last sync is over. */
    @After
    public void syncOver() {
        waitFor("sync over", () -> !BaseActivity.isSynchingAlreadyInProcess);
    }

    /** A case with every field and two gallery photos is saved, synced and listed first with its thumbnails. */
    @Test
    public void addCase() throws Exception {
        HomeActivity home = signedIn();
        tapPatient(home, 0);
        AddCasesActivity add = follow(home, AddCasesActivity.class);
        type(add, R.id.et_area_nickname, "Mole");
        pickInDialog(add, R.id.et_location_value, "Forearm");
        pickInDialog(add, R.id.tv_tap_to_select_first_noticed, "last week");
        click(add, R.id.tv_tap_to_select_symptoms);
        SymptomsActivity symptoms = follow(add, SymptomsActivity.class);
        ((ListView) symptoms.findViewById(R.id.lv_symptoms)).performItemClick(null, 0, 0);
        ((ListView) symptoms.findViewById(R.id.lv_symptoms)).performItemClick(null, 2, 2);
        click(symptoms, R.id.tv_done);
        backTo(add);
        assertEquals("Itching, Pain", text(add, R.id.tv_tap_to_select_symptoms));
        click(add, R.id.sw_recent_changes);
        type(add, R.id.et_recent_changes, "Grew fast");
        pickPhoto(add, R.id.iv_add_area, Color.BLUE);
        pickPhoto(add, R.id.iv_add_case, Color.GREEN);
        click(add, R.id.btn_add_case);
        assertTrue(add.isFinishing());

        CaseModel saved = synced(ownPatientId(), "Mole");
        assertEquals(2, saved.getAreaImages().size());
        assertEquals(2, saved.getCloseupImages().size());
        assertEquals("Mole|Forearm|last week|Itching, Pain|1|Grew fast", db("nickname || '|' || location || '|' || first_noticed"
                + " || '|' || symptoms || '|' || is_recently_change || '|' || recent_changes_description", "case_id", saved.getCase_id()));
        assertEquals("Mole", MainActivity.decryptIt(serverCase(saved.getCase_id()).get("nickname").getAsString()));

        View row = caseRow(openAllCasesOfPatient(home), 0, 0);
        assertEquals("Mole (Case " + saved.getCase_id() + ")", caseName(row));
        waitFor("thumbnails", () -> ((ImageView) row.findViewById(R.id.iv_add_area)).getDrawable() != null
                && ((ImageView) row.findViewById(R.id.iv_add_closeup)).getDrawable() != null);
    }

    /** A case row's header opens the case; an edited field reaches the database, the list and the server. */
    @Test
    public void editCase() {
        HomeActivity home = signedIn();
        tapPatient(home, 0);
        int caseId = addCase(home, "Spot").getCase_id();
        AllCasesActivity list = openAllCasesOfPatient(home);
        caseRow(list, 0, 0).findViewById(R.id.rl_header).performClick();
        EditCaseActivity edit = follow(list, EditCaseActivity.class);
        assertEquals("Spot", text(edit, R.id.et_area_nickname));
        type(edit, R.id.et_area_nickname, "Spot 2");
        pickInDialog(edit, R.id.et_location_value, "Back");
        click(edit, R.id.btn_add_case);
        assertTrue(edit.isFinishing());
        backTo(list);

        assertEquals("Spot 2 (Case " + caseId + ")", caseName(caseRow(list, 0, 0)));
        assertEquals("Spot 2|Back", db("nickname || '|' || location", "case_id", caseId));
        waitFor("edit on the server", () -> "Spot 2".equals(MainActivity.decryptIt(serverCase(caseId).get("nickname").getAsString())));
    }

    /** All Cases groups the cases by patient, each header with its count, under a title with the total. */
    @Test
    public void caseLists() {
        HomeActivity home = signedIn();
        tapPatient(home, 0);
        addCase(home, "Alpha");
        AllCasesActivity own = openAllCasesOfPatient(home);
        click(own, R.id.iv_add_case);
        addCase(own, "Alpha2");
        own.onBackPressed();

        click(home, R.id.iv_add_person);
        AddPatientActivity person = follow(home, AddPatientActivity.class);
        type(person, R.id.et_first_name, "Bob");
        type(person, R.id.et_last_name, "Other");
        ((TextView) person.findViewById(R.id.et_dob)).setText("03/04/1990");
        ((TextView) person.findViewById(R.id.et_gender)).setText("Male");
        click(person, R.id.btn_add_patient);
        click(home, R.id.ll_tabs_home);
        waitFor("second patient synced", () -> AppManager.getInstance().getPatientsListDecrypted().size() == 2
                && AppManager.getInstance().getPatientsListDecrypted().get(1).getPatient_id() > 0);
        click(home, R.id.ll_tabs_patients);
        tapPatient(home, 1);
        addCase(home, "Beta");

        click(home, R.id.ll_tabs_home);
        AllCasesActivity all = openCategory(home, HomeFragment.homeFragment.getView(), "All Cases");
        assertEquals("All Cases (3)", text(all, R.id.tv_center));
        ExpandableListView list = (ExpandableListView) all.findViewById(R.id.lv_exp);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder groups = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View header = adapter.getGroupView(g, true, null, list);
            Set<String> cases = new TreeSet<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                cases.add(caseName(caseRow(all, g, c)).split(" ")[0]);
            }
            groups.append(((TextView) header.findViewById(R.id.tv_user_name)).getText()).append(' ')
                    .append(((TextView) header.findViewById(R.id.tv_case_count)).getText()).append(' ').append(cases).append(';');
        }
        assertEquals("Cara Tester (2 Cases) [Alpha, Alpha2];Bob Other (1 Cases) [Beta];", groups.toString());
    }

    /** One case archived from its row, two through Select and the trash: in the database, on the server, under Archive. */
    @Test
    public void archiveCases() {
        HomeActivity home = signedIn();
        int[] ids = threeCases(home);
        AllCasesActivity list = openAllCasesOfPatient(home);
        caseRow(list, 0, 0).findViewById(R.id.iv_delete_case).performClick();
        confirm("Archive");
        assertEquals("All Cases (2)", text(list, R.id.tv_center));
        assertEquals("3|1", db("COUNT(*) || '|' || SUM(is_archived)", "patient_id", ownPatientId()));

        click(list, R.id.tv_select_all_cases);
        caseRow(list, 0, 0).findViewById(R.id.iv_patient).performClick();
        caseRow(list, 0, 1).findViewById(R.id.iv_patient).performClick();
        click(list, R.id.rl_trash);
        confirm("Archive");
        assertEquals("All Cases (0)", text(list, R.id.tv_center));
        assertEquals("3|3", db("COUNT(*) || '|' || SUM(is_archived)", "patient_id", ownPatientId()));

        list.onBackPressed();
        waitFor("archived on the server", () -> "3|3".equals(serverState(ids)));
        assertEquals("Archive (3)", text(openCategory(home, PatientHomeFragment.patientHomeFragment.getView(), "Archive"), R.id.tv_center));
    }

    /** Archived cases recovered, one from its row, one through Select and Recover: in the database, the lists and on the server. */
    @Test
    public void recoverCases() {
        HomeActivity home = signedIn();
        int[] ids = threeCases(home);
        AllCasesActivity archive = archiveAll(home);
        caseRow(archive, 0, 0).findViewById(R.id.iv_recover_case).performClick();
        confirm("Recover");
        click(archive, R.id.tv_select_all_cases);
        caseRow(archive, 0, 0).findViewById(R.id.iv_patient).performClick();
        click(archive, R.id.rl_recover);
        confirm("Recover");
        assertEquals("Archive (1)", text(archive, R.id.tv_center));
        assertEquals("2|1", patientCounts());
        click(archive, R.id.rl_trash);
        assertTrue("the recovered case is no longer selected", latestDialogText().contains("Please select some cases to Delete"));
        assertEquals("3|1", db("COUNT(*) || '|' || SUM(is_archived)", "patient_id", ownPatientId()));

        archive.onBackPressed();
        waitFor("recovered on the server", () -> "3|1".equals(serverState(ids)));
        assertEquals("All Cases (2)", text(openCategory(home, PatientHomeFragment.patientHomeFragment.getView(), "All Cases"), R.id.tv_center));
    }

    /** Archived cases deleted, one from its row, one through Select and the trash: gone from the lists, the database and the server. */
    @Test
    public void deleteCases() {
        HomeActivity home = signedIn();
        int[] ids = threeCases(home);
        AllCasesActivity archive = archiveAll(home);
        caseRow(archive, 0, 0).findViewById(R.id.iv_delete_case).performClick();
        confirm("Delete");
        click(archive, R.id.tv_select_all_cases);
        caseRow(archive, 0, 0).findViewById(R.id.iv_patient).performClick();
        click(archive, R.id.rl_trash);
        confirm("Delete");
        assertEquals("Archive (1)", text(archive, R.id.tv_center));
        assertEquals(1, AppManager.getInstance().getCurrentDataList("ArchiveFrom", ownPatientId()).size());
        assertEquals("0|1", patientCounts());
        assertEquals("1|1", db("COUNT(*) || '|' || SUM(is_archived)", "patient_id", ownPatientId()));

        archive.onBackPressed();
        waitFor("deletions on the server", () -> "1|1".equals(serverState(ids)));
    }

    /** A case and a patient not yet synced are deleted by their own local ids; other unsynced cases stay. */
    @Test
    public void unsyncedDeletionsTakeOnlyTheirOwnCases() {
        signedIn();
        DatabaseManager database = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        for (String id : new String[]{"one", "two", "three"}) {
            CaseModel unsynced = new CaseModel();
            unsynced.setCase_id_case("case_" + id);
            unsynced.setPatient_id_local("patient_" + id);
            database.addNewCaseWithEncryptedDataMembers(unsynced);
        }
        database.deleteCase(0, "case_one");
        database.deletePatient(0, "patient_two");
        assertEquals("case_three", db("group_concat(case_id_string)", "case_id", 0));
    }

    /** The bulk actions with nothing selected: Archive in All Cases, Delete and Recover in the Archive. */
    @Test
    public void bulkActionsNeedASelection() {
        HomeActivity home = signedIn();
        tapPatient(home, 0);
        addCase(home, "Lone");
        AllCasesActivity list = openAllCasesOfPatient(home);
        click(list, R.id.tv_select_all_cases);
        caseRow(list, 0, 0).findViewById(R.id.iv_patient).performClick();
        click(list, R.id.tv_select_all_cases); // Cancel: the next Select shows no tick
        click(list, R.id.tv_select_all_cases);
        assertEquals(list.getDrawable(R.drawable.btn_checkmark).getConstantState(),
                caseRow(list, 0, 0).findViewById(R.id.iv_patient).getBackground().getConstantState());
        click(list, R.id.rl_trash);
        assertTrue(latestDialogText().contains("Please select some cases to Archive"));
        click(list, R.id.tv_select_all_cases);
        list.onBackPressed();

        AllCasesActivity archive = archiveAll(home);
        click(archive, R.id.tv_select_all_cases);
        click(archive, R.id.rl_trash);
        assertTrue(latestDialogText().contains("Please select some cases to Delete"));
        click(archive, R.id.rl_recover);
        assertTrue(latestDialogText().contains("Please select some cases to recover."));
    }

    // ------------------------------------------------------------------ steps

    /** A new signed-in user whose first sync has listed the own patient. */
    private static HomeActivity signedIn() {
        String name = uniqueName("cas");
        HomeActivity home = signIn(signUp(name, "secret1", "Cara"), name, "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ListView patients = (ListView) home.findViewById(R.id.lv_patients);
        waitFor("own patient listed", () -> !BaseActivity.isSynchingAlreadyInProcess && patients.getChildCount() > 0);
        return home;
    }

    private static int ownPatientId() {
        return AppManager.getInstance().getPatientsListDecrypted().get(0).getPatient_id();
    }

    /** The own patient's counts in the patients list: active|archived cases. */
    private static String patientCounts() {
        PatientDecrypted patient = AppManager.getInstance().getPatientsListDecrypted().get(0);
        return patient.getCaseCount() + "|" + patient.getArchivedCasesCount();
    }

    private static void tapPatient(HomeActivity home, int position) {
        settle();
        ListView patients = (ListView) home.findViewById(R.id.lv_patients);
        patients.performItemClick(patients.getChildAt(position), position, position);
    }

    /** Three synced cases of the own patient, oldest first. */
    private static int[] threeCases(HomeActivity home) {
        tapPatient(home, 0);
        int first = addCase(home, "One").getCase_id();
        AllCasesActivity list = openAllCasesOfPatient(home);
        click(list, R.id.iv_add_case);
        int second = addCase(list, "Two").getCase_id();
        click(list, R.id.iv_add_case);
        int third = addCase(list, "Three").getCase_id();
        list.onBackPressed();
        return new int[]{first, second, third};
    }

    /** Archives every case of the own patient from its row, goes back (which syncs) and opens the patient's Archive. */
    private static AllCasesActivity archiveAll(HomeActivity home) {
        AllCasesActivity list = openAllCasesOfPatient(home);
        while (!AppManager.getInstance().getCurrentDataList("AllCases", ownPatientId()).isEmpty()) {
            caseRow(list, 0, 0).findViewById(R.id.iv_delete_case).performClick();
            confirm("Archive");
        }
        list.onBackPressed();
        waitFor("archive synced", () -> !BaseActivity.isSynchingAlreadyInProcess);
        return openCategory(home, PatientHomeFragment.patientHomeFragment.getView(), "Archive");
    }

    /** Fills only the nickname of the AddCasesActivity the screen started, saves it and waits for its server id. */
    private static CaseModel addCase(Activity from, String nickname) {
        AddCasesActivity add = follow(from, AddCasesActivity.class);
        type(add, R.id.et_area_nickname, nickname);
        click(add, R.id.btn_add_case);
        return synced(AddCasesActivity.patientID, nickname);
    }

    /** Waits until the patient's listed case of that nickname has its server id and the sync is over; returns it. */
    private static CaseModel synced(int patientId, String nickname) {
        CaseModel[] found = new CaseModel[1];
        waitFor("server id for " + nickname, () -> {
            for (CaseModel model : AppManager.getInstance().getCurrentDataList("AllCases", patientId)) {
                found[0] = nickname.equals(model.getNickname()) && model.getCase_id() != 0 ? model : found[0];
            }
            return found[0] != null && !BaseActivity.isSynchingAlreadyInProcess;
        });
        return found[0];
    }

    /** Opens a dialog_location list from the view and confirms the item with the given text. */
    private static void pickInDialog(Activity screen, int id, String item) {
        click(screen, id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.lv_location_dialog);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        dialog.findViewById(R.id.btn_ok_dialog).performClick();
        assertEquals(item, text(screen, id));
    }

    /** Taps the photo slot, takes the gallery path with a small PNG written to the cache, and saves it in the preview. */
    private static void pickPhoto(Activity screen, int slot, int color) throws Exception {
        click(screen, slot);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_gallery).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        File file = new File(screen.getCacheDir(), "pick" + color + ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        GalleryPreviewActivity preview = follow(screen, GalleryPreviewActivity.class);
        click(preview, R.id.tv_save);
        waitFor("photo saved", preview::isFinishing);
        backTo(screen);
    }

    /** Presses the positive button of the confirm dialog, checking its label. */
    private static void confirm(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(label, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The own patient's All Cases, reached as the user does: Patients tab, patient row, "All Cases". */
    private static AllCasesActivity openAllCasesOfPatient(HomeActivity home) {
        click(home, R.id.ll_tabs_patients);
        tapPatient(home, 0);
        return openCategory(home, PatientHomeFragment.patientHomeFragment.getView(), "All Cases");
    }

    /** Taps the row with the label in a home list (home or patient home) and opens the case list it asks for. */
    private static AllCasesActivity openCategory(HomeActivity home, View fragment, String label) {
        ListView rows = (ListView) fragment.findViewById(R.id.lvExp);
        int[] at = {-1};
        waitFor("row " + label, () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.tv_item_name);
                at[0] = name != null && name.getText().toString().equals(label) ? i : at[0];
            }
            return at[0] >= 0;
        });
        rows.performItemClick(rows.getChildAt(at[0]), rows.getFirstVisiblePosition() + at[0], 0);
        AllCasesActivity cases = follow(home, AllCasesActivity.class);
        settle();
        return cases;
    }

    /** The view the list's adapter gives for case c of group g. */
    private static View caseRow(AllCasesActivity cases, int g, int c) {
        ExpandableListView list = (ExpandableListView) cases.findViewById(R.id.lv_exp);
        return list.getExpandableListAdapter().getChildView(g, c, false, null, list);
    }

    private static String caseName(View row) {
        return ((TextView) row.findViewById(R.id.tv_patient_name)).getText().toString();
    }

    /** The value of a column expression over the app's Case_ rows where the column equals the value. */
    private static String db(String expression, String column, int value) {
        return DatabaseUtils.stringForQuery(DermlitexDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(),
                "SELECT " + expression + " FROM Case_ WHERE " + column + " = ?", new String[]{"" + value});
    }

    /** The case as the stand-in gives it to a new device of the user, or null. */
    private static JsonObject serverCase(int caseId) {
        for (JsonElement e : serverRecords("cases")) {
            if (e.getAsJsonObject().get("case_id").getAsInt() == caseId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** "how many of the cases the stand-in still has|how many of those are archived". */
    private static String serverState(int[] ids) {
        int known = 0, archived = 0;
        for (int id : ids) {
            JsonObject c = serverCase(id);
            known += c == null ? 0 : 1;
            archived += c == null ? 0 : c.get("is_archived").getAsInt();
        }
        return known + "|" + archived;
    }
}
