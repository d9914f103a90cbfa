/*
 * Builds a summary list for one patient (the static patientID) and routes taps on its rows to
 * other screens. fillData filters AppManager's per-patient case maps down to that patient and
 * stores the filtered maps back into AppManager. It then counts active and archived cases, asks
 * DatabaseManager for review, reminder and shared counts, and turns them into rows. onViewCreated
 * builds the adapter from those rows, and onResume, the push refresh, pull-to-refresh and the
 * static updateDataList all rebuild the rows and hand them to that same adapter. Static handles
 * let other classes reach the live instance, and onDestroyView clears them only while they still
 * point at this instance.
 */
package com.selvirio.dermlitex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.selvirio.dermlitex.AddCasesActivity;
import com.selvirio.dermlitex.AllCasesActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.HomeItemDataModel;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.adapters.ExpandableListPatientHomeAdapter;
import com.selvirio.dermlitex.database.tasks.PendingReviewsFetchingTask;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatientHomeFragment extends Fragment {

    /**
     * Handle to the live fragment, used by updateDataList; it is set in onViewCreated and cleared
     * in onDestroyView.
     */
    public static PatientHomeFragment context;

    /**
     * Patient whose data fillData summarises; other classes set it before asking for a refresh,
     * and every row click passes it on as the string extra "PatientID".
     */
    public static int patientID;

    /**
     * Stays null until a view is created and again after it is destroyed; the refresh methods
     * check it so they only rebuild when a list is on screen.
     */
    static ExpandableListPatientHomeAdapter listAdapter = null;
    static ExpandableListView expList;

    /**
     * Adapter data with a single group keyed by the empty string, whose children are the summary
     * rows.
     */
    HashMap<String, List<HomeItemDataModel>> listDataChild;
    private SwipeRefreshLayout swipeRefreshLayout;

    public static PatientHomeFragment patientHomeFragment;

    @Override
    public void onResume() {
        super.onResume();

        // Before onViewCreated there is no adapter, so resuming does nothing; the first list is
        // built in onViewCreated instead.
        if(listAdapter!=null){
            List dataList = fillData();
            listDataChild = new HashMap<>();
            listDataChild.put("", dataList);

            listAdapter.setData(listDataChild);
        }
    }

    /**
     * Rebuilds the rows the same way as onResume and does nothing while no adapter exists.
     */
    public void refreshDataListAfterAPushIsReceived(){
        if(listAdapter!=null) {
            if (listAdapter != null) {
                System.out.println("Going to update patient home");
                List dataList = fillData();
                listDataChild = new HashMap<>();
                listDataChild.put("", dataList);

                listAdapter.setData(listDataChild);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        patientHomeFragment = this;

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reruns the rebuild from the current in-memory maps and database counts, then
                // asks HomeActivity to start a sync. The spinner stops at once instead of waiting
                // for the sync, so the rows shown reflect data from before that sync.
                onResume();
                ((HomeActivity)getActivity()).createSyncRequest();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        context = this;
        //5. get expandable listview
        expList = (ExpandableListView)view.findViewById(R.id.lvExp);
        //6. create expandable adapter

        List dataList = fillData();
        listDataChild = new HashMap<>();
        listDataChild.put("", dataList);
        // The adapter is created once per view; later refreshes call setData on it instead of
        // replacing it.
        listAdapter = new ExpandableListPatientHomeAdapter(getContext(), listDataChild);

        expList.setAdapter(listAdapter);

        // listener for child row click
        expList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // Clicks are dispatched by the row's label text, so the labels set in fillData and the
            // strings compared here must match exactly.
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(getContext(), AllCasesActivity.class);

                TextView tvItem = (TextView) v.findViewById(R.id.tv_item_name);

                TextView tvItemCount = v.findViewById(R.id.tv_item_value);

                if (tvItem.getText().toString().equals("All Cases")) {
                    // The count is read back from the row's text. Because "All Cases" is always
                    // shown, a count of "0" is how a patient with no active cases reaches
                    // AddCasesActivity instead of an empty case list.
                    if(tvItemCount.getText().toString().equals("0")) {
                        Intent intentLocal = new Intent(getActivity(), AddCasesActivity.class);
                        intentLocal.putExtra("PatientID", "" + patientID);
                        intentLocal.putExtra("ComingFrom", "PatientHomeFragment");
                        startActivity(intentLocal);
                    }
                    else{
                        intent.putExtra("ComingFrom", "AllCases_Patient");
                        intent.putExtra("PatientID", "" + patientID);

                        // Clears the static action on PendingReviewsFetchingTask before opening
                        // the list; only this branch and the Archive branch do so.
                        PendingReviewsFetchingTask.action = "";
                        startActivity(intent);
                    }
                }
                else if (tvItem.getText().toString().equals("Archive")) {
                    // The data built here has one group, at position 0, so the ArchiveFrom_Patient
                    // tag is the one sent.
                    if(groupPosition==0) {
                        intent.putExtra("ComingFrom", "ArchiveFrom_Patient");
                    }else {
                        intent.putExtra("ComingFrom", "ArchiveTo_Patient");
                    }

                    PendingReviewsFetchingTask.action = "";
                    intent.putExtra("PatientID", "" + patientID);

                    startActivity(intent);
                }
                else if (tvItem.getText().toString().equals("Pending Reviews")) {
                    intent.putExtra("ComingFrom", "PendingReviews_Patient");
                    intent.putExtra("PatientID", "" + patientID);

                    startActivity(intent);
                }
                else if (tvItem.getText().toString().equals("Overdue Reminders")) {
                    intent.putExtra("ComingFrom", "OverdueReminders_Patient");
                    intent.putExtra("PatientID", "" + patientID);

                    startActivity(intent);
                }
                else if (tvItem.getText().toString().equals("Shared Cases")) {
                    intent.putExtra("ComingFrom", "SharedCases_Patient");
                    intent.putExtra("PatientID", "" + patientID);

                    startActivity(intent);
                }
                else if (tvItem.getText().toString().equals("Previously Shared Cases")) {
                    intent.putExtra("ComingFrom", "PreviouslySharedCases_Patient");
                    intent.putExtra("PatientID", "" + patientID);

                    startActivity(intent);
                }

                // Returning false leaves the click unconsumed, so ExpandableListView's own
                // child-click handling still runs.
                return false;
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // If a newer instance has already replaced these handles, they are left alone so its list
        // and adapter are not cut off.
        if (context == this) {
            context = null;
            listAdapter = null;
            expList = null;
        }
        if (patientHomeFragment == this) {
            patientHomeFragment = null;
        }
    }

    /**
     * Rows come in a fixed order: All Cases (always), then Overdue Reminders, Pending Reviews,
     * Shared Cases, Archive and Previously Shared Cases, each only when its count is above zero.
     * Example: 3 active cases, 2 pending reviews and every other count 0 give two rows, All Cases
     * 3 and Pending Reviews 2.
     */
    private List fillData(){
        List dataList = new ArrayList<>();
        HomeItemDataModel hM1= new HomeItemDataModel();
        HomeItemDataModel hM2= new HomeItemDataModel();
        HomeItemDataModel hM3= new HomeItemDataModel();
        HomeItemDataModel hM4= new HomeItemDataModel();
        HomeItemDataModel hM5= new HomeItemDataModel();
        HomeItemDataModel hM6= new HomeItemDataModel();
        int casesSize = 0;
        int casesSizeArchive = 0;

        HashMap<Integer, List<CaseModel>> listDataChildCasesAllCases = AppManager.getInstance().getListDataChildCases();
        HashMap<Integer, List<CaseModel>> listDataChildCases = new HashMap<>();
        if(listDataChildCasesAllCases!=null) {
            for (Map.Entry<Integer, List<CaseModel>> entry : listDataChildCasesAllCases.entrySet()) {
                // Unboxes the Integer key, so keys are compared by value; because map keys are
                // unique, at most one entry is copied.
                if (entry.getKey() == patientID) {
                    listDataChildCases.put(patientID, entry.getValue());
                }
            }
        }
        // Publishes this patient's subset to AppManager as a side effect. When nothing matches, an
        // empty map is stored, replacing whatever was there.
        AppManager.getInstance().setListDataChildCasesPatient(listDataChildCases);

        // Sums over the filtered map, so casesSize is this patient's case count, or 0 when
        // AppManager has no map or no entry for the patient.
        if(listDataChildCasesAllCases!=null) {
            for (Map.Entry<Integer, List<CaseModel>> entry : listDataChildCases.entrySet()) {
                Integer patientIdTmp = entry.getKey();
                List<CaseModel> listCases = entry.getValue();
                casesSize += listCases.size();
            }
        }

        HashMap<Integer, List<CaseModel>> listDataChildCasesArchiveAllCases = AppManager.getInstance().getListDataChildCasesArchive();
        HashMap<Integer, List<CaseModel>> listDataChildCasesArchive = new HashMap<>();
        if(listDataChildCasesArchiveAllCases!=null) {
            for (Map.Entry<Integer, List<CaseModel>> entry : listDataChildCasesArchiveAllCases.entrySet()) {
                if (entry.getKey() == patientID) {
                    listDataChildCasesArchive.put(patientID, entry.getValue());
                }
            }
        }
        AppManager.getInstance().setListDataChildCasesArchivePatient(listDataChildCasesArchive);

        for (Map.Entry<Integer, List<CaseModel>> entry : listDataChildCasesArchive.entrySet()) {
            Integer patientIdTmp = entry.getKey();
            List<CaseModel> listCases = entry.getValue();
            casesSizeArchive += listCases.size();
        }

        // These four counts come from the database, while the two above come from AppManager's
        // in-memory maps, so the two sources can disagree until they are synced.
        int countPendingReviews = DatabaseManager.getInstance(getContext()).getCountAllCasesWhichArePendingForReviewFromUserID(patientID, 0);
        int sharedCasesCountForReviewsFromUserID = DatabaseManager.getInstance(getContext()).getCountAllCasesWhichAreSharedForReviewFromUserID(patientID, 0);
        int previouslySharedCasesCountForReviewsFromUserID = DatabaseManager.getInstance(getContext()).getCountAllCasesWhichArePreviouslySharedForReviewFromUserID(patientID, 0);
        int countOverdueReminders = DatabaseManager.getInstance(getContext()).getCountAllCasesWhichAreOverdueFromUserID(patientID, 0);

        hM1.setItemName("All Cases");
        hM1.setCount(casesSize);
        hM1.setItemToShow(true);
        dataList.add(hM1);

        if(countOverdueReminders>0) {
            hM2.setItemName("Overdue Reminders");
            hM2.setCount(countOverdueReminders);
            hM2.setItemToShow(true);
            dataList.add(hM2);
        }

        if(countPendingReviews>0) {
            hM3.setItemName("Pending Reviews");
            hM3.setCount(countPendingReviews);
            hM3.setItemToShow(true);
            dataList.add(hM3);
        }

        if(sharedCasesCountForReviewsFromUserID>0) {
            hM4.setItemName("Shared Cases");
            hM4.setCount(sharedCasesCountForReviewsFromUserID);
            hM4.setItemToShow(true);
            dataList.add(hM4);
        }

        if(casesSizeArchive>0) {
            hM5.setItemName("Archive");
            hM5.setCount(casesSizeArchive);
            hM5.setItemToShow(true);
            dataList.add(hM5);
        }

        if(previouslySharedCasesCountForReviewsFromUserID>0) {
            hM6.setItemName("Previously Shared Cases");
            hM6.setCount(previouslySharedCasesCountForReviewsFromUserID);
            hM6.setItemToShow(true);
            dataList.add(hM6);
        }

        return dataList;
    }

    /**
     * Static entry point for other classes; it refreshes the live instance if there is one and
     * otherwise does nothing. A newly set patientID takes effect because fillData reads it on
     * every call.
     */
    public static void updateDataList(){
        if (context != null) {
            context.onResume();
        }
    }

}
