/*
 * Drives the patient list end to end through the screens: listing and search, adding with date,
 * gender, skin type and family history, editing, deleting with cases, and the form checks. Each
 * test first calls signedIn, which sets the shared home field; rows, openInfo and stored all read
 * that field, so none of them works before it. Results are checked at three levels. These are the
 * list rows built from the adapter, the local database through DatabaseManager, and the server
 * records from serverRecords. The server level is read only after waiting for the sync flag to
 * clear.
 */
package com.selvirio.dermlitex.jobs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selvirio.dermlitex.AddCasesActivity;
import com.selvirio.dermlitex.AddPatientActivity;
import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.EditPatientActivity;
import com.selvirio.dermlitex.FamilyHistoryActivity;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.MainActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.Patient;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.SkinTypeActivity;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PatientsJobsTest {

    /**
     * Home screen of the user signed in by signedIn; null until that runs.
     */
    private HomeActivity home;

    @Test
    public void patientsListAndSearch() {
        signedIn("Meg");
        addPatient("Bob", "Stone");
        // The signed-in user's own record comes first, in bold; added patients follow in normal
        // type.
        assertEquals("[Meg Tester, Bob Stone]", rows().toString());
        assertEquals(Typeface.BOLD, style(rowName(0)));
        assertEquals(Typeface.NORMAL, style(rowName(1)));
        // "bob s" still matches "Bob Stone", so the filter spans first and last name and ignores
        // case.
        type(home, R.id.et_search, "bob s");
        assertEquals("[Bob Stone]", rows().toString());
        ListView list = (ListView) home.findViewById(R.id.lv_patients);
        // After filtering, position 0 is Bob. Picking him hands the patient to AddCasesActivity
        // through its static field.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Bob", AddCasesActivity.patientDecrypted.getFirst_name());
        // An empty query brings back the full list in its old order.
        type(home, R.id.et_search, "");
        assertEquals("[Meg Tester, Bob Stone]", rows().toString());
    }

    @Test
    public void addPatientWithSkinTypeAndFamilyHistory() {
        signedIn("Ada");
        click(home, R.id.iv_add_person);
        AddPatientActivity add = follow(home, AddPatientActivity.class);
        type(add, R.id.et_first_name, "Cleo");
        type(add, R.id.et_last_name, "Marsh");
        click(add, R.id.et_dob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 4 is May; the save later stores "17 May 1990".
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(add, R.id.et_gender);
        Dialog gender = ShadowDialog.getLatestDialog();
        gender.findViewById(R.id.rl_female).performClick();
        gender.findViewById(R.id.btn_ok_gender_dialog).performClick();

        click(add, R.id.et_skin_type);
        SkinTypeActivity skin = follow(add, SkinTypeActivity.class);
        ListView types = (ListView) skin.findViewById(R.id.lv_skin_type);
        assertEquals(6, types.getAdapter().getCount());
        // Index 2 is the third of six entries, shown as "Type III" and stored as skin type id 3.
        types.performItemClick(types.getAdapter().getView(2, null, types), 2, 2);
        backTo(add);
        assertEquals("Type III", text(add, R.id.et_skin_type));
        click(add, R.id.et_skin_type);
        skin = follow(add, SkinTypeActivity.class);
        types = (ListView) skin.findViewById(R.id.lv_skin_type);
        // Drawables are compared by constant state, since separate getDrawable results for one
        // resource share it. Only index 2 may show the selected check mark.
        for (int i = 0; i < 3; i++)
            assertEquals("only Type III is ticked", skin.getDrawable(i == 2 ? R.drawable.btn_checkmark_selected : R.drawable.btn_checkmark).getConstantState(),
                    ((ImageView) types.getAdapter().getView(i, null, types).findViewById(R.id.iv_skin_type)).getDrawable().getConstantState());
        // Leaves with back without a new pick, so Type III must still be shown afterwards.
        skin.onBackPressed();
        backTo(add);

        click(add, R.id.et_family_history);
        FamilyHistoryActivity history = follow(add, FamilyHistoryActivity.class);
        click(history, R.id.rl_me);
        click(history, R.id.rl_parents);
        click(history, R.id.tv_done);
        backTo(add);
        assertEquals("Me, Parent(s)", text(add, R.id.et_family_history));

        click(add, R.id.btn_add_patient);
        assertTrue(add.isFinishing());
        backTo(home);
        assertEquals("[Ada Tester, Cleo Marsh]", rows().toString());
        // A positive id means the server answered the sync. The stored check also waits until the
        // local row carries that id.
        waitFor("the server id of the new patient", () -> patient("Cleo").getPatient_id() > 0
                && !BaseActivity.isSynchingAlreadyInProcess && stored(patient("Cleo").getPatient_id()) != null);
        int cleo = patient("Cleo").getPatient_id();
        Patient row = stored(cleo);
        assertEquals("17 May 1990", row.getDate_of_birth());
        assertEquals("Female", row.getGender());
        assertEquals(3, row.getSkin_type_id());
        // Family history and last name are kept encrypted, locally and on the server; decryptIt
        // gives the plain text back.
        assertEquals("Me, Parent(s)", MainActivity.decryptIt(row.getSkin_cancer_history()));
        assertEquals("Marsh", MainActivity.decryptIt(onServer(cleo).get("last_name").getAsString()));

        // A new editor shows the own family history, not the one picked for Cleo; a save without a
        // new skin type pick keeps Cleo's.
        assertEquals("", text(openInfo(0), R.id.et_family_history));
        EditPatientActivity edit = openInfo(1);
        click(edit, R.id.tv_edit_person);
        type(edit, R.id.et_first_name, "Clea");
        click(edit, R.id.btn_add_patient);
        // Waits for the sync that follows the save before reading the stored skin type.
        waitFor("the edit's sync", () -> !BaseActivity.isSynchingAlreadyInProcess);
        assertEquals(3, stored(cleo).getSkin_type_id());
    }

    @Test
    public void editPatient() {
        signedIn("Eve");
        final PatientDecrypted bob = addPatient("Bob", "Stone");
        EditPatientActivity edit = openInfo(1);
        click(edit, R.id.tv_edit_person);
        type(edit, R.id.et_last_name, "Stoner");
        click(edit, R.id.btn_add_patient);
        assertTrue(edit.isFinishing());
        backTo(home);
        assertEquals("[Eve Tester, Bob Stoner]", rows().toString());
        // The local row changes at once; the server copy is checked only once the sync is over,
        // and in decrypted form.
        assertEquals("Stoner", stored(bob.getPatient_id()).getLast_name());
        waitFor("the edit on the server", () -> !BaseActivity.isSynchingAlreadyInProcess && "Stoner".equals(
                MainActivity.decryptIt(onServer(bob.getPatient_id()).get("last_name").getAsString())));
    }

    @Test
    public void deletePatientWithItsCases() {
        signedIn("Dan");
        final PatientDecrypted bob = addPatient("Bob", "Stone");
        ListView list = (ListView) home.findViewById(R.id.lv_patients);
        // Row 1 is Bob, below the own record; clicking it opens the case form for him.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AddCasesActivity addCase = follow(home, AddCasesActivity.class);
        type(addCase, R.id.et_area_nickname, "Mole");
        click(addCase, R.id.btn_add_case);
        backTo(home);
        // The case must be in both the local database and on the server first, so the delete below
        // is shown to remove a synced case.
        waitFor("the case on the server", () -> DatabaseManager.getInstance(home).getCaseCount(bob.getPatient_id()) == 1
                && !BaseActivity.isSynchingAlreadyInProcess && serverCases(bob.getPatient_id()) == 1);

        EditPatientActivity edit = openInfo(1);
        click(edit, R.id.btn_add_patient);
        assertTrue(latestDialogText(), latestDialogText().contains("Are you sure to delete this patient permanently?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the confirm button's work a chance to finish before checking that the editor
        // closed.
        settle();
        assertTrue(edit.isFinishing());
        backTo(home);
        assertEquals("[Dan Tester]", rows().toString());
        // The patient, its cases and its entry in the in-memory case map leave the device at once;
        // the server copy waits for a sync.
        assertNull(stored(bob.getPatient_id()));
        assertEquals(0, DatabaseManager.getInstance(home).getCaseCount(bob.getPatient_id()));
        assertFalse(AppManager.getInstance().getListDataChildCases().containsKey(bob.getPatient_id()));
        click(home, R.id.ll_tabs_home); // the next sync carries the deletion
        waitFor("the deletion on the server", () -> !BaseActivity.isSynchingAlreadyInProcess
                && onServer(bob.getPatient_id()) == null && serverCases(bob.getPatient_id()) == 0);
    }

    @Test
    public void theCodesChecks() {
        signedIn("Ivy");
        click(home, R.id.iv_add_person);
        AddPatientActivity add = follow(home, AddPatientActivity.class);
        // An empty form fails the first-name check, and the screen stays open.
        click(add, R.id.btn_add_patient);
        assertTrue(latestDialogText().contains("Please Enter a First Name") && !add.isFinishing());

        click(add, R.id.et_family_history);
        FamilyHistoryActivity history = follow(add, FamilyHistoryActivity.class);
        click(history, R.id.rl_none);
        click(history, R.id.rl_me);          // ignored while "None" is checked
        assertEquals(View.GONE, history.findViewById(R.id.iv_check_me).getVisibility());
        click(history, R.id.rl_none);
        click(history, R.id.rl_sibling);
        click(history, R.id.rl_none);        // ignored while another entry is checked
        assertEquals(View.GONE, history.findViewById(R.id.iv_check_none).getVisibility());
        click(history, R.id.tv_done);
        // Trace: None on, Me ignored, None off, Sibling(s) on, None ignored. Done leaves just
        // "Sibling(s)" in the static field read by the add form.
        assertEquals("Sibling(s)", AddPatientActivity.familyHistory);

        // Editing the own record: each failed check shows its message and saves nothing.
        EditPatientActivity edit = openInfo(0);
        click(edit, R.id.tv_edit_person);
        // Parallel arrays: each field is paired with the message its empty value must raise.
        int[] fields = {R.id.et_first_name, R.id.et_dob, R.id.et_gender};
        String[] messages = {"Please Enter a First Name", "Please select Birthday", "Please enter a Gender"};
        for (int i = 0; i < fields.length; i++) {
            TextView field = (TextView) edit.findViewById(fields[i]);
            CharSequence before = field.getText();
            // Blanks one field at a time and restores it after the check, so each save attempt
            // fails only on that field's rule.
            field.setText("");
            click(edit, R.id.btn_add_patient);
            assertTrue(messages[i], latestDialogText().contains(messages[i]) && !edit.isFinishing());
            field.setText(before);
        }
        // Index 0 of the decrypted list is the own record; the failed saves must leave its stored
        // values as they were.
        Patient me = stored(AppManager.getInstance().getPatientsListDecrypted().get(0).getPatient_id());
        assertEquals("Ivy", me.getFirst_name());
        assertEquals("01/02/1980", me.getDate_of_birth());
        assertEquals("Female", me.getGender());
    }

    // ----------------------------------------------------------------------------- steps

    private void signedIn(String firstName) {
        String name = uniqueName("pat");
        home = signIn(signUp(name, "secret1", firstName), name, "secret1");
        // Waits for three things: the own record as the only row, the sync finished, and skin
        // types loaded. Later steps then start from an idle, filled state.
        waitFor("the own record after the first sync", () -> rows().size() == 1 && !BaseActivity.isSynchingAlreadyInProcess
                && AppManager.getInstance().getSkinTypeResponse() != null);
    }

    /** Adds a patient through AddPatientActivity and waits until the sync gave it its server id. */
    private PatientDecrypted addPatient(final String first, String last) {
        click(home, R.id.iv_add_person);
        AddPatientActivity add = follow(home, AddPatientActivity.class);
        type(add, R.id.et_first_name, first);
        type(add, R.id.et_last_name, last);
        ((TextView) add.findViewById(R.id.et_dob)).setText("03 Apr 1975");
        ((TextView) add.findViewById(R.id.et_gender)).setText("Male");
        // Date and gender were written straight into the fields, skipping their dialogs.
        click(add, R.id.btn_add_patient);
        backTo(home);
        // The list is rebuilt with new entries after the sync, so the patient is looked up afresh.
        waitFor("the server id of " + first, () -> patient(first).getPatient_id() > 0 && !BaseActivity.isSynchingAlreadyInProcess);
        return patient(first);
    }

    private EditPatientActivity openInfo(int row) {
        ListView list = (ListView) home.findViewById(R.id.lv_patients);
        // Builds a fresh row view from the adapter and clicks its info icon, which goes to the
        // listener set on that new view.
        list.getAdapter().getView(row, null, list).findViewById(R.id.iv_info).performClick();
        return follow(home, EditPatientActivity.class);
    }

    private List<String> rows() {
        // One entry per adapter row, so the names reflect any search filter in force.
        ListAdapter adapter = ((ListView) home.findViewById(R.id.lv_patients)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(rowName(i).getText().toString());
        }
        return names;
    }

    private TextView rowName(int i) {
        ListView list = (ListView) home.findViewById(R.id.lv_patients);
        // A null convertView makes the adapter build a new row on each call.
        return (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_patient_name);
    }

    private static int style(TextView view) {
        // A null typeface is counted as normal.
        return view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle();
    }

    private static PatientDecrypted patient(String firstName) {
        // The first patient with that exact first name wins; if none matches, an AssertionError is
        // thrown.
        for (PatientDecrypted p : AppManager.getInstance().getPatientsListDecrypted()) {
            if (firstName.equals(p.getFirst_name())) {
                return p;
            }
        }
        throw new AssertionError("no patient " + firstName);
    }

    private Patient stored(int patientId) {
        // Reads only the signed-in user's patients; returns null when the id isn't among them, as
        // after a delete.
        for (Patient p : DatabaseManager.getInstance(home).getAllPatients(AppManager.getInstance().getMyUserID())) {
            if (p.getPatient_id() == patientId) {
                return p;
            }
        }
        return null;
    }

    private static JsonObject onServer(int patientId) {
        List<JsonObject> found = onServer("patients", patientId);
        // The first server record for that patient, or null when the server holds none.
        return found.isEmpty() ? null : found.get(0);
    }

    private static int serverCases(int patientId) {
        return onServer("cases", patientId).size();
    }

    private static List<JsonObject> onServer(String kind, int patientId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : serverRecords(kind)) {
            // Keeps each record of the kind whose patient_id equals the given id, in server order.
            if (e.getAsJsonObject().get("patient_id").getAsInt() == patientId) {
                found.add(e.getAsJsonObject());
            }
        }
        return found;
    }
}
