/*
 * Shows the home screen as an expandable list of counted case categories, with group "" for the
 * user's own cases and group "Review" for cases shared with the user for review. fillData and
 * fillDataReview build each row from AppManager's in-memory case maps and DatabaseManager counts,
 * and add a row only when its count is above zero. onViewCreated, onResume,
 * refreshDataListAfterAPushIsReceived and the fetch-review success callback all rebuild the same
 * two-group map and hand it to the adapter. The adapter, the list view and the current instance
 * live in static fields, and onDestroyView clears them. Tapping a row opens an activity chosen by
 * the row's label text.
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

import com.selvirio.dermlitex.AllCasesActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.HomeItemDataModel;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.RequestModels.FetchReviewRequestModel;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.FetchReviewRequest;
import com.selvirio.dermlitex.ResponseModels.FetchReviewResponseModel;
import com.selvirio.dermlitex.ReviewRequestsActivity;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.adapters.ExpandableListHomeAdapter;
import com.selvirio.dermlitex.constants.Constants;
import com.selvirio.dermlitex.database.tasks.PendingReviewsFetchingTask;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeFragment extends Fragment {

    /**
     * Maps a group label to its rows. Each rebuild assigns a fresh map rather than editing the one
     * the adapter already holds.
     */
    HashMap<String, List<HomeItemDataModel>> listDataChild;
    /**
     * Points at the instance whose view is currently live. onViewCreated sets it and onDestroyView
     * clears it.
     */
    public static HomeFragment homeFragment;


    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null before the first onViewCreated and after onDestroyView, so there is
        // no list to update. On first display onViewCreated has already built the rows, so this
        // rebuild queries the counts a second time.
        if (listAdapter != null) {
            List<HomeItemDataModel> dataList = fillData();
            List<HomeItemDataModel> dataListReview = fillDataReview();
            listDataChild = new HashMap<String, List<HomeItemDataModel>>();
            listDataChild.put("", dataList);
            // The "Review" key is left out of the map entirely when no review row has a positive
            // count.
            if (!dataListReview.isEmpty()) {
                listDataChild.put("Review", dataListReview);
            }
            listAdapter.setData(listDataChild);
        }
    }

    /**
     * Runs the same rebuild as onResume so fresh counts can be shown without a lifecycle event. It
     * does nothing while no view exists.
     */
    public void refreshDataListAfterAPushIsReceived() {
        if (listAdapter != null) {
            List<HomeItemDataModel> dataList = fillData();
            List<HomeItemDataModel> dataListReview = fillDataReview();
            listDataChild = new HashMap<String, List<HomeItemDataModel>>();
            listDataChild.put("", dataList);
            if (!dataListReview.isEmpty()) {
                listDataChild.put("Review", dataListReview);
            }
            listAdapter.setData(listDataChild);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the current instance clears the statics. Otherwise an older instance destroyed
        // after a newer one's onViewCreated would null out the newer, live adapter and list.
        if (homeFragment == this) {
            homeFragment = null;
            listAdapter = null;
            expList = null;
        }
    }

    /**
     * Static, so updateDataList can reach it without an instance. It keeps the adapter created by
     * the most recent onViewCreated until that view is destroyed.
     */
    static ExpandableListHomeAdapter listAdapter = null;


    /**
     * Static like listAdapter; it is set in onViewCreated and cleared together with it in
     * onDestroyView.
     */
    static ExpandableListView expList;


    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this instance as the live one before the adapter is built.
        homeFragment = this;
        List<HomeItemDataModel> dataList = fillData();
        List<HomeItemDataModel> dataListReview = fillDataReview();

        expList = view.findViewById(R.id.lvExp);


        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh first rebuilds from local data through onResume, then flags a sync and
        // asks HomeActivity to start it. The spinner is stopped at once rather than when the sync
        // finishes. The cast means the fragment must be hosted by HomeActivity.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                onResume();
                AppManager.getInstance().setDoSync(true);
                ((HomeActivity) getActivity()).createSyncRequest();
                swipeRefreshLayout.setRefreshing(false);

            }
        });

        listDataChild = new HashMap<String, List<HomeItemDataModel>>();
        listDataChild.put("", dataList);
        if (!dataListReview.isEmpty()) {
            listDataChild.put("Review", dataListReview);
        }

        listAdapter = new ExpandableListHomeAdapter(getContext(), listDataChild);
        expList.setAdapter(listAdapter);

        expList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // Most rows open AllCasesActivity, and the "ComingFrom" extra tells it which list
                // to show. Only "Review Requests" builds its own intent for
                // ReviewRequestsActivity.
                Intent intent = new Intent(getContext(), AllCasesActivity.class);
                TextView tvItem = v.findViewById(R.id.tv_item_name);
                // Rows are dispatched by their displayed text, so these strings must match the
                // item names set in fillData and fillDataReview exactly. "Archive" exists in both
                // groups, which is why groupPosition decides that case.
                if (tvItem.getText().toString().equals("All Cases")) {
                    intent.putExtra("ComingFrom", "AllCases");
                    // Resets the static action field of PendingReviewsFetchingTask to empty before
                    // opening all cases. The other rows leave it unchanged.
                    PendingReviewsFetchingTask.action = "";
                    startActivity(intent);
                } else if (tvItem.getText().toString().equals("Archive")) {
                    // group 0 holds the user's own cases, the other group the cases accepted for review
                    if (groupPosition == 0) {
                        intent.putExtra("ComingFrom", "ArchiveFrom");
                    } else {
                        intent.putExtra("ComingFrom", "AcceptedCases_Archive");
                    }
                    startActivity(intent);
                } else if (tvItem.getText().toString().equals("Pending Reviews")) {
                    intent.putExtra("ComingFrom", "PendingReviews");
                    startActivity(intent);
                } else if (tvItem.getText().toString().equals("Overdue Reminders")) {
                    intent.putExtra("ComingFrom", "OverdueReminders");
                    startActivity(intent);

                } else if (tvItem.getText().toString().equals("Shared Cases")) {
                    intent.putExtra("ComingFrom", "SharedCases");
                    startActivity(intent);
                } else if (tvItem.getText().toString().equals("Accepted Cases")) {
                    intent.putExtra("ComingFrom", "AcceptedCases");
                    startActivity(intent);

                } else if (tvItem.getText().toString().equals("Review Requests")) {
                    Intent intent1 = new Intent(getContext(), ReviewRequestsActivity.class);
                    intent1.putExtra("ComingFrom", "ReviewRequestActivity");
                    getContext().startActivity(intent1);
                } else if (tvItem.getText().toString().equals("Previously Shared Cases")) {
                    intent.putExtra("ComingFrom", "PreviouslySharedCases");
                    // Passes the current user's ID as a string; for example, ID 42 becomes "42".
                    intent.putExtra("PatientID", AppManager.getInstance().getMyUserID() + "");
                    startActivity(intent);
                }
                // Returning false reports the click as not consumed to ExpandableListView.
                return false;
            }
        });
    }

    /**
     * Builds the own-case rows in a fixed order: All Cases, Overdue Reminders, Pending Reviews,
     * Shared Cases, Archive, Previously Shared Cases. Any category with a zero count is skipped.
     * For example, 3 cases, 0 overdue and 2 pending give just two rows, "All Cases" (3) and
     * "Pending Reviews" (2).
     */
    private List<HomeItemDataModel> fillData() {
        List<HomeItemDataModel> dataList = new ArrayList<HomeItemDataModel>();


        HomeItemDataModel hM1 = new HomeItemDataModel();
        HomeItemDataModel hM2 = new HomeItemDataModel();
        HomeItemDataModel hM3 = new HomeItemDataModel();
        HomeItemDataModel hM4 = new HomeItemDataModel();
        HomeItemDataModel hM5 = new HomeItemDataModel();
        HomeItemDataModel hM6 = new HomeItemDataModel();

        // The count is the sum of list sizes over every key, and a null map leaves it at 0. For
        // example, {1:[a,b], 2:[c]} gives 3.
        HashMap<Integer, List<CaseModel>> listDataChildCases = AppManager.getInstance().getListDataChildCases();
        int casesSize = 0;
        int casesSizeArchive = 0;
        if (listDataChildCases != null) {
            for (Map.Entry<Integer, List<CaseModel>> entry : listDataChildCases.entrySet()) {
                int key = entry.getKey();
                List<CaseModel> listCases = entry.getValue();
                casesSize += listCases.size();
            }
        }

        HashMap<Integer, List<CaseModel>> listDataChildCasesArchive = AppManager.getInstance().getListDataChildCasesArchive();

        if (listDataChildCasesArchive != null) {
            for (Map.Entry<Integer, List<CaseModel>> entry : listDataChildCasesArchive.entrySet()) {
                int key = entry.getKey();
                List<CaseModel> listCases = entry.getValue();
                casesSizeArchive += listCases.size();
            }
        }

        // Four database counts for the current user, each called with 0 as the second argument.
        int countPendingReviews = DatabaseManager.getInstance(getContext()).getCountAllCasesWhichArePendingForReviewFromUserID(AppManager.getInstance().getMyUserID(), 0);
        int sharedCasesCountForReviewsFromUserID = DatabaseManager.getInstance(getContext()).getCountAllCasesWhichAreSharedForReviewFromUserID(AppManager.getInstance().getMyUserID(), 0);
        int previouslySharedCasesCountForReviewsFromUserID = DatabaseManager.getInstance(getContext()).getCountAllCasesWhichArePreviouslySharedForReviewFromUserID(AppManager.getInstance().getMyUserID(), 0);
        int countOverdueReminders = DatabaseManager.getInstance(getContext()).getCountAllCasesWhichAreOverdueFromUserID(AppManager.getInstance().getMyUserID(), 0);

        // As a side effect of every rebuild, pushes the overdue count to HomeActivity's counter,
        // including zero. The static reference is checked because it may be null.
        if (HomeActivity.context != null) {
            HomeActivity.context.updateCounter(countOverdueReminders);
        }


        if (casesSize > 0) {
            hM1.setItemName("All Cases");
            hM1.setCount(casesSize);
            hM1.setItemToShow(true);
            dataList.add(hM1);
        }

        if (countOverdueReminders > 0) {
            hM2.setItemName("Overdue Reminders");
            hM2.setCount(countOverdueReminders);
            hM2.setItemToShow(true);
            dataList.add(hM2);
        }

        if (countPendingReviews > 0) {
            hM3.setItemName("Pending Reviews");
            hM3.setCount(countPendingReviews);
            hM3.setItemToShow(true);
            dataList.add(hM3);
        }


        if (sharedCasesCountForReviewsFromUserID > 0) {
            hM4.setItemName("Shared Cases");
            hM4.setCount(sharedCasesCountForReviewsFromUserID);
            hM4.setItemToShow(true);
            dataList.add(hM4);

        }

        if (casesSizeArchive > 0) {
            hM5.setItemName("Archive");
            hM5.setCount(casesSizeArchive);
            hM5.setItemToShow(true);
            dataList.add(hM5);
        }

        if (previouslySharedCasesCountForReviewsFromUserID > 0) {
            hM6.setItemName("Previously Shared Cases");
            hM6.setCount(previouslySharedCasesCountForReviewsFromUserID);
            hM6.setItemToShow(true);
            dataList.add(hM6);
        }


        return dataList;
    }

    /**
     * Builds the review rows in order: Accepted Cases, Review Requests, Archive. Each is added
     * only when its count is positive.
     */
    private List<HomeItemDataModel> fillDataReview() {
        List<HomeItemDataModel> dataList = new ArrayList<>();

        int acceptedCasesCountForReviewsToUserID = DatabaseManager.getInstance(getContext()).getCountAllSharedCasesWhichAreAcceptedForReviewToUserID(AppManager.getInstance().getMyUserID(), 0);

        HomeItemDataModel hM1 = new HomeItemDataModel();
        if (acceptedCasesCountForReviewsToUserID > 0) {
            hM1.setItemName("Accepted Cases");
            hM1.setCount(acceptedCasesCountForReviewsToUserID);
            hM1.setItemToShow(true);
            dataList.add(hM1);
        }


        // The Review Requests count comes from the fetch-review response saved in the database.
        // The row appears only when success is 1 and the request list is non-empty.
        FetchReviewResponseModel responseModel = DatabaseManager.getInstance(getContext()).getFetchReviewResponseModel();

        if (responseModel.getSuccess() == 1 && responseModel.getRequest().size() > 0) {
            HomeItemDataModel hM2 = new HomeItemDataModel();
            hM2.setItemName("Review Requests");
            hM2.setCount(responseModel.getRequest().size());
            hM2.setItemToShow(true);
            dataList.add(hM2);
        }

        // Runs the same query as the Accepted Cases count but with 1 as the second argument, and
        // shows the result as "Archive" in the review group.
        int acceptedCasesCountForReviewsToUserIDArchived = DatabaseManager.getInstance(getContext()).getCountAllSharedCasesWhichAreAcceptedForReviewToUserID(AppManager.getInstance().getMyUserID(), 1);

        HomeItemDataModel hM3 = new HomeItemDataModel();
        if (acceptedCasesCountForReviewsToUserIDArchived > 0) {
            hM3.setItemName("Archive");
            hM3.setCount(acceptedCasesCountForReviewsToUserIDArchived);
            hM3.setItemToShow(true);
            dataList.add(hM3);
        }

        return dataList;
    }

    /**
     * Sends the API key, auth token and current user ID through RequestUtils.fetchReviewRequest.
     * On success it stores the response and rebuilds the list if a view is live. Both failure
     * paths instead store a newly constructed empty model.
     */
    void createFetchReviewRequestsRequest() {
        FetchReviewRequestModel model = new FetchReviewRequestModel();
        FetchReviewRequest request = new FetchReviewRequest();
        request.setApi_key(Constants.apiKey);
        request.setAuth_token(Constants.auth_token);

        request.setUser_id(AppManager.getInstance().getMyUserID());
        model.setRequests(request);

        RequestUtils.fetchReviewRequest(model, getActivity(), new RequestUtils.onFetchReviewRequestCallback() {
            @Override
            public void onFetchReviewRequestSuccess(FetchReviewResponseModel fetchReviewResponse) {

                // The response is saved before the rebuild because fillDataReview reads the Review
                // Requests count back from DatabaseManager.
                DatabaseManager.getInstance(getActivity()).saveFetchReviewResponse(fetchReviewResponse);

                if (listAdapter != null) {
                    List<HomeItemDataModel> dataList = fillData();
                    List<HomeItemDataModel> dataListReview = fillDataReview();
                    listDataChild = new HashMap<String, List<HomeItemDataModel>>();
                    listDataChild.put("", dataList);
                    if (!dataListReview.isEmpty()) {
                        listDataChild.put("Review", dataListReview);
                    }
                    listAdapter.setData(listDataChild);
                }
                System.out.println();
            }

            @Override
            public void onFetchReviewRequestFailed(Response response) {

                // On failure, a freshly constructed model replaces the previously saved response.
                // The list is not rebuilt here.
                FetchReviewResponseModel fetchReviewResponse = new FetchReviewResponseModel();
                DatabaseManager.getInstance(getActivity()).saveFetchReviewResponse(fetchReviewResponse);

                System.out.println();
            }

            @Override
            public void onFetchReviewRequestFailed(RetrofitError error) {
                FetchReviewResponseModel fetchReviewResponse = new FetchReviewResponseModel();
                DatabaseManager.getInstance(getActivity()).saveFetchReviewResponse(fetchReviewResponse);

                System.out.println();
            }
        });
    }

    /**
     * Only tells the adapter to redraw the data it already holds; it does not recompute any
     * counts. It is static so callers need no instance.
     */
    public static void updateDataList() {

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }
}
