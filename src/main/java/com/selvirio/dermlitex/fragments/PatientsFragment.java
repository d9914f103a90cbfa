/*
 * Shows the user's patients in a searchable list and sends a tap either to case creation or to the
 * patient home screen. onViewCreated binds PatientsFragmentAdapter to AppManager's patient list
 * and filters it by name on every change to the search box. On a tap, it checks the patient's
 * active and archived cases to pick the destination. onResume acts on the static comingFrom tag
 * and on static results left by AddPatientActivity or EditPatientActivity. For a newly added
 * patient it builds a local record, adds it to the in-memory list and case map, saves it through
 * DatabaseManager and requests a sync; otherwise it refreshes the adapter.
 */
package com.selvirio.dermlitex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirio.dermlitex.AddCasesActivity;
import com.selvirio.dermlitex.AddPatientActivity;
import com.selvirio.dermlitex.EditPatientActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.MainActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.Patient_;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.adapters.PatientsFragmentAdapter;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatientsFragment extends Fragment {

    /**
     * Handle to the most recently created instance, set in onViewCreated.
     */
    public static PatientsFragment patientsFragment;

    /**
     * Reference taken from AppManager in onViewCreated; performSearch always filters this list, so
     * it must be set before the first search.
     */
    public static List<PatientDecrypted> patientsListDecrypted = null;

    public PatientsFragmentAdapter patientsFragmentAdapter = null;
    ListView lvPatients = null;

    View activityView = null;

    /**
     * Tag set by another screen before control returns here; onResume reads it and resets it to ""
     * in each handled branch so the same result is not applied twice.
     */
    public static String comingFrom = "";

    public PatientsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_patients, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both checks are needed: the tag says the user came back from AddPatientActivity, and a
        // non-null patient says that screen produced one. Without a patient the code falls through
        // to the plain refresh.
        if(comingFrom.equals("AddPatientActivity") && AddPatientActivity.patient!=null){
            String patientIDLocal = AppManager.getInstance().getUniqueID("patient");
            PatientDecrypted patientTmp = new PatientDecrypted();
            patientTmp.setPatient_id_local(patientIDLocal);
            patientTmp.setFirst_name(AddPatientActivity.patient.getFirst_name());
            patientTmp.setLast_name(AddPatientActivity.patient.getLast_name());
            patientTmp.setDate_of_birth(AddPatientActivity.patient.getDate_of_birth());
            patientTmp.setGender(AddPatientActivity.patient.getGender());
            patientTmp.setSkin_type_id(AddPatientActivity.patient.getSkin_type_id());
            patientTmp.setSkin_cancer_history(AddPatientActivity.patient.getSkin_cancer_history());

            patientTmp.setUser_id(AppManager.getInstance().getMyUserID());

            patientTmp.setIs_me(0);
            patientTmp.setIs_archived(0);
            // A patient not yet in the database gets a temporary index one below the last list
            // entry's. For example, if the last entry holds -2, the new patient gets -3. The list
            // must be non-empty here, since get(size - 1) on an empty list throws
            // IndexOutOfBoundsException.
            int temperoryPatientIndexBeforeDatabaseInsertion = AppManager.getInstance().getPatientsListDecrypted().get(AppManager.getInstance().getPatientsListDecrypted().size()-1).getTemperoryPatientNewIndexInOurMainDataset();
            temperoryPatientIndexBeforeDatabaseInsertion = temperoryPatientIndexBeforeDatabaseInsertion - 1;
            patientTmp.setTemperoryPatientNewIndexInOurMainDataset(temperoryPatientIndexBeforeDatabaseInsertion);


            AppManager.getInstance().getPatientsListDecrypted().add(patientTmp);
            // Clearing the static result stops the same patient from being added again on the next
            // resume.
            AddPatientActivity.patient = null;
            patientsFragmentAdapter.setData(AppManager.getInstance().getPatientsListDecrypted());
            // to prepare that casesData as well for that patient
            HashMap<Integer, List<CaseModel>> listDataChild = AppManager.getInstance().getListDataChildCases();
            // The empty case list is keyed by the temporary index, not by a patient ID.
            listDataChild.put(temperoryPatientIndexBeforeDatabaseInsertion, new ArrayList<CaseModel>());

            Patient_ patient = new Patient_();
            patient.setPatient_id(patientIDLocal);
            patient.setFirst_name(patientTmp.getFirst_name());
            patient.setLast_name(patientTmp.getLast_name());
            patient.setDate_of_birth(patientTmp.getDate_of_birth());
            patient.setGender(patientTmp.getGender());
            patient.setSkin_type_id(patientTmp.getSkin_type_id());
            // Only the skin cancer history goes through MainActivity.encryptIt; the other fields
            // are copied into Patient_ unchanged.
            patient.setSkin_cancer_history(MainActivity.encryptIt(patientTmp.getSkin_cancer_history()));

            patient.setUser_id(AppManager.getInstance().getMyUserID());

            patient.setIs_me(0);
            // The cast requires the host activity to be HomeActivity; created and updated times
            // both come from its clock.
            patient.setCreated_time(((HomeActivity) getActivity()).getCurrentTime());
            patient.setUpdated_time(((HomeActivity) getActivity()).getCurrentTime());
            patient.setIs_archived(0);

            DatabaseManager.getInstance(getContext()).saveNewPatient(patient);
            // The sync flag and request come after the local save, so the sync runs once the new
            // patient is already stored.
            AppManager.getInstance().setDoSync(true);

            ((HomeActivity)getActivity()).createSyncRequest();

            comingFrom = "";
        }else if(comingFrom.equals("EditPatientActivity") && EditPatientActivity.belowButtonText.equals("Done")){
            comingFrom = "";
        }else if(comingFrom.equals("EditPatientActivity") && EditPatientActivity.belowButtonText.equals("Save Person")){
            // Leaves the list contents as they are and only asks the adapter to redraw them.
            AddPatientActivity.patient = null;
            comingFrom = "";
            AddPatientActivity.patient = null;
            patientsFragmentAdapter.notifyDataSetChanged();
            EditPatientActivity.belowButtonText = "";
            comingFrom = "";
        }
        else if(comingFrom.equals("EditPatientActivity") && EditPatientActivity.belowButtonText.equals("Delete Person")){
            AddPatientActivity.patient = null;
            patientsFragmentAdapter.notifyDataSetChanged();
            EditPatientActivity.belowButtonText = "";
            comingFrom = "";
        }
        else{
            // The default path reloads the adapter from AppManager on the UI thread. Any exception
            // is caught and ignored, including the NullPointerException thrown when getActivity()
            // returns null because the fragment is detached.
            if(patientsFragmentAdapter!=null) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            patientsFragmentAdapter.setData(AppManager.getInstance().getPatientsListDecrypted());
                        }
                    });
                }catch(Exception ex){

                }
            }
        }
    }

    /**
     * Refresh entry point for other classes: it reloads the adapter and then calls invalidateViews
     * so visible rows redraw. It does nothing while no adapter exists.
     */
    public void notifyDataSetChanged(){
        try {
            if (patientsFragmentAdapter != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        patientsFragmentAdapter.setData(AppManager.getInstance().getPatientsListDecrypted());
                        View fragmentView = getView();
                        if (fragmentView != null) {
                            ((ListView)fragmentView.findViewById(R.id.lv_patients)).invalidateViews();
                        }
                    }
                });
            }
        }catch(Exception ex){

        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activityView = view;
        patientsFragment = this;

        lvPatients = view.findViewById(R.id.lv_patients);
        lvPatients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, which may hold filtered search results, so
                // position refers to what is currently shown.
                PatientDecrypted patient = (PatientDecrypted) parent.getItemAtPosition(position);
                ((TextView)activityView.findViewById(R.id.et_search)).setCursorVisible(false);

                /* in case the patient has zero every thing, sending it to on click on + we should avoid showing cases fragment*/

                HashMap<Integer, List<CaseModel>> listDataChildCasesArchiveAllCases = AppManager.getInstance().getListDataChildCasesArchive();
                // Applies the same filtering as PatientHomeFragment.fillData to this patient's
                // archived cases, publishes the subset to AppManager and totals it.
                HashMap<Integer, List<CaseModel>> listDataChildCasesArchive = new HashMap<>();
                if(listDataChildCasesArchiveAllCases!=null) {
                    for (Map.Entry<Integer, List<CaseModel>> entry : listDataChildCasesArchiveAllCases.entrySet()) {
                        if (entry.getKey() == patient.getPatient_id()) {
                            listDataChildCasesArchive.put(patient.getPatient_id(), entry.getValue());
                        }
                    }
                }

                int casesSizeArchive = 0;
                AppManager.getInstance().setListDataChildCasesArchivePatient(listDataChildCasesArchive);
                for (Map.Entry<Integer, List<CaseModel>> entry : listDataChildCasesArchive.entrySet()) {
                    Integer patientIdTmp = entry.getKey();
                    List<CaseModel> listCases = entry.getValue();
                    casesSizeArchive += listCases.size();
                }

                // Goes to AddCasesActivity when the patient has no active-case entry, or an empty
                // one and no archived cases. Otherwise the home summary is shown. Example: 0
                // active and 2 archived cases lead to the home screen, where All Cases shows 0 and
                // Archive shows 2.
                if(((AppManager.getInstance().getListDataChildCases()).get(patient.getPatient_id())==null) || ((((AppManager.getInstance().getListDataChildCases()).get(patient.getPatient_id())).isEmpty()) && casesSizeArchive==0) ){
                    Intent intent = new Intent(getActivity(), AddCasesActivity.class);
                    intent.putExtra("PatientID", "" + patient.getPatient_id());
                    intent.putExtra("ComingFrom", "PatientsFragment");

                    // These static fields are set before startActivity so AddCasesActivity can
                    // read them when it starts.
                    AddCasesActivity.temperoryPatientNewIndexInOurMainDataset = patient.getTemperoryPatientNewIndexInOurMainDataset();
                    AddCasesActivity.patientDecrypted = patient;

                    startActivity(intent);
                }else {
                    // patientID must be set before updateDataList, because fillData reads it while
                    // rebuilding the rows.
                    PatientHomeFragment.patientID = patient.getPatient_id();
                    PatientHomeFragment.updateDataList();
                    HomeActivity.context.showPatientHomeFragment(false);
                }
            }
        });

        patientsListDecrypted = AppManager.getInstance().getPatientsListDecrypted();

        // A null list from AppManager is replaced by an empty local list so the adapter and search
        // always have a list to work on.
        if(patientsListDecrypted==null){
            patientsListDecrypted = new ArrayList<>();
        }
        patientsFragmentAdapter = new PatientsFragmentAdapter(getActivity(), patientsListDecrypted);
        lvPatients.setAdapter(patientsFragmentAdapter);

        ((EditText)view.findViewById(R.id.et_search)).setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                ((EditText)v.findViewById(R.id.et_search)).setEnabled(true);
                ((TextView)activityView.findViewById(R.id.et_search)).setCursorVisible(true);
            }
        });

        EditText etSearch = ((EditText)view.findViewById(R.id.et_search));

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters the full patientsListDecrypted rather than the previous
                // result, so deleting characters widens the matches again.
                String search = ((EditText)view.findViewById(R.id.et_search)).getText().toString();
                performSearch(search);
            }
        });
    }

    private int getCaseCountForEachPatient(int patientID){
        int count = DatabaseManager.getInstance(getContext()).getCaseCount(patientID);

        return count;
    }

    /**
     * Hides the soft keyboard using the focused view's window token, or a new View's token when
     * nothing has focus. It also disables the search box and hides its cursor, so v must contain
     * et_search.
     */
    public void hideKeyboard(View v){
        System.out.println("Hiding keyboard...");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getActivity().getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(getActivity());
        }

        ((TextView)v.findViewById(R.id.et_search)).setCursorVisible(false);
        ((EditText)v.findViewById(R.id.et_search)).setEnabled(false);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * An empty key restores the full list. Otherwise it keeps the patients whose "first last" name
     * contains the key, ignoring case. Example: "n Sm" matches "Ann Smith", because the
     * lower-cased joined name "ann smith" contains "n sm", so a match can span the space between
     * the names.
     */
    void performSearch(String key){
        if(key.equals("")){
            patientsFragmentAdapter.setData(patientsListDecrypted);
            patientsFragmentAdapter.notifyDataSetChanged();
        }
        else {
            List<PatientDecrypted> patientsListDecryptedTmp = new ArrayList<>();

            String username; // combined first and last name
            for (int i = 0; i < patientsListDecrypted.size(); i++) {
                username = patientsListDecrypted.get(i).getFirst_name() + " " + patientsListDecrypted.get(i).getLast_name();

                // case-insensitive match
                if (username.toLowerCase().contains(key.toLowerCase())) {
                    patientsListDecryptedTmp.add(patientsListDecrypted.get(i));
                }
            }
            patientsFragmentAdapter.setData(patientsListDecryptedTmp);
            patientsFragmentAdapter.notifyDataSetChanged();
        }
    }

}
