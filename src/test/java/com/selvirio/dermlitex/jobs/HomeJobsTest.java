/*
 * Tests the Home tab's category list and a single patient's home page, which show rows of the form
 * "name count". Tapping a row starts AllCasesActivity with a ComingFrom extra naming the list, and
 * for a patient also a PatientID extra. Archiving the only case turns the All Cases row into an
 * Archive row. signedInWithACase signs up a fresh account, adds one case to its own record and
 * waits for the sync. rows reads every category row, and open taps one and returns the case list
 * it started.
 */
package com.selvirio.dermlitex.jobs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirio.dermlitex.AddCasesActivity;
import com.selvirio.dermlitex.AllCasesActivity;
import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.fragments.HomeFragment;
import com.selvirio.dermlitex.fragments.PatientHomeFragment;
import com.selvirio.dermlitex.fragments.PatientsFragment;
import com.selvirio.dermlitex.managers.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Set by signedInWithACase. open uses it to find the started activity, because the fragments
     * live in this activity.
     */
    private HomeActivity home;

    @Test
    public void homeCategoriesWithCountsOpenTheirCaseLists() {
        signedInWithACase("Hal");
        click(home, R.id.ll_tabs_home);
        // Opening the Home tab starts a sync, so the counts are read only once the flag clears.
        waitFor("the sync the Home tab starts", () -> !BaseActivity.isSynchingAlreadyInProcess);
        assertTrue(HomeFragment.homeFragment.isVisible());
        assertEquals("Logout", text(home, R.id.tv_left));
        assertEquals("[All Cases 1]", rows(HomeFragment.homeFragment).toString());

        AllCasesActivity all = open(HomeFragment.homeFragment, 0);
        assertEquals("AllCases", all.getIntent().getStringExtra("ComingFrom"));
        // Archiving the case there moves it to the Archive row; the empty All Cases row goes.
        ExpandableListView cases = (ExpandableListView) all.findViewById(R.id.lv_exp);
        // getChildView builds the first case row directly, so group 0 need not be expanded before
        // tapping its delete icon.
        cases.getExpandableListAdapter().getChildView(0, 0, false, null, cases).findViewById(R.id.iv_delete_case).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        all.onBackPressed();
        backTo(home);
        // Once archived, the empty All Cases row is gone and only the Archive row is left.
        assertEquals("[Archive 1]", rows(HomeFragment.homeFragment).toString());
        AllCasesActivity archive = open(HomeFragment.homeFragment, 0);
        assertEquals("ArchiveFrom", archive.getIntent().getStringExtra("ComingFrom"));
    }

    @Test
    public void patientHomeShowsThePatientsCategoriesAndBackReturns() {
        signedInWithACase("Pia");
        ListView patients = (ListView) home.findViewById(R.id.lv_patients);
        // Position 0 is the own record, the only patient, and tapping it opens that patient's home
        // page.
        patients.performItemClick(patients.getAdapter().getView(0, null, patients), 0, 0);
        settle();
        assertTrue(PatientHomeFragment.patientHomeFragment.isVisible());
        assertFalse(PatientsFragment.patientsFragment.isVisible());
        assertEquals("Back", text(home, R.id.tv_left));
        assertEquals("[All Cases 1]", rows(PatientHomeFragment.patientHomeFragment).toString());
        AllCasesActivity all = open(PatientHomeFragment.patientHomeFragment, 0);
        assertEquals("AllCases_Patient", all.getIntent().getStringExtra("ComingFrom"));
        // The patient ID travels as a string extra.
        assertEquals("" + AppManager.getInstance().getPatientsListDecrypted().get(0).getPatient_id(),
                all.getIntent().getStringExtra("PatientID"));

        click(home, R.id.tv_left);
        settle();
        assertTrue(PatientsFragment.patientsFragment.isVisible());
        assertFalse(PatientHomeFragment.patientHomeFragment.isVisible());
        assertEquals("Logout", text(home, R.id.tv_left));
    }

    // ----------------------------------------------------------------------------- steps

    /** Signs a new user in and adds a case to the own record, which has none, from its row. */
    private void signedInWithACase(String firstName) {
        // A fresh account for each test, signed up and then signed in with the same password.
        String name = uniqueName("home");
        home = signIn(signUp(name, "secret1", firstName), name, "secret1");
        final ListView patients = (ListView) home.findViewById(R.id.lv_patients);
        // Waits until the list holds just the own record and no sync is running.
        waitFor("the own record", () -> patients.getAdapter().getCount() == 1 && !BaseActivity.isSynchingAlreadyInProcess);
        patients.performItemClick(patients.getAdapter().getView(0, null, patients), 0, 0);
        AddCasesActivity add = follow(home, AddCasesActivity.class);
        type(add, R.id.et_area_nickname, "Mole");
        click(add, R.id.btn_add_case);
        backTo(home);
        // The own record is the first and only patient.
        final int me = AppManager.getInstance().getPatientsListDecrypted().get(0).getPatient_id();
        // A positive case ID, read only when no sync is running, is what this test takes as the
        // case being synced.
        waitFor("the case synced", () -> !BaseActivity.isSynchingAlreadyInProcess
                && AppManager.getInstance().getListDataChildCases().get(me).get(0).getCase_id() > 0);
    }

    /** "Name count" of every row of the fragment's category list. */
    private static List<String> rows(android.support.v4.app.Fragment fragment) {
        ExpandableListView list = (ExpandableListView) fragment.getView().findViewById(R.id.lvExp);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        // Walks every child of every group, and group headers are not included. One group with the
        // child "All Cases" and value "1" gives "[All Cases 1]" through toString.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                rows.add(((TextView) row.findViewById(R.id.tv_item_name)).getText() + " "
                        + ((TextView) row.findViewById(R.id.tv_item_value)).getText());
            }
        }
        return rows;
    }

    /** Taps a row of the fragment's first group and starts the case list it asks for. */
    private AllCasesActivity open(android.support.v4.app.Fragment fragment, int child) {
        ExpandableListView list = (ExpandableListView) fragment.getView().findViewById(R.id.lvExp);
        // The group is expanded so that its children have positions in the flat list.
        list.expandGroup(0);
        View row = list.getExpandableListAdapter().getChildView(0, child, false, null, list);
        // Converts the packed group and child position into the flat index performItemClick
        // expects. With the group at flat position 0 and no header views, child 0 is flat position
        // 1.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        list.performItemClick(row, flat, child);
        return follow(home, AllCasesActivity.class);
    }
}
