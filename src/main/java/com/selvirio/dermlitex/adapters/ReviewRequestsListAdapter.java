/*
 * Backs a list of review requests in which each row can be ticked, keeping every request in
 * dataList and the ticked ones in dataListTemp, with each item's isSelected flag kept in step by
 * the methods that change either list. The activity passes a tapped row's view and position to
 * updateToggleButtonCheckedState, which flips that row's toggle, updates the flag and the subset,
 * and sends the selected and total counts back to ReviewRequestsActivity. setData rebuilds the
 * subset from the incoming flags, and removeAcceptedCasesFromOurListAndRefresh later removes the
 * subset from the full list.
 */
package com.selvirio.dermlitex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.FetchReviewResponse;
import com.selvirio.dermlitex.ReviewRequestsActivity;
import com.selvirio.dermlitex.managers.AppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows pending review requests with a toggle per row. Rows switched on are kept in dataListTemp;
 * Select All switches them all on.
 */
public class ReviewRequestsListAdapter extends BaseAdapter {


    ReviewRequestsActivity context;
    List<FetchReviewResponse> dataList, dataListTemp = new ArrayList<>();
    private LayoutInflater inflater = null;



    /**
     * The list passed in is kept rather than copied, so removeAcceptedCasesFromOurListAndRefresh
     * also removes entries from the caller's list.
     */
    public ReviewRequestsListAdapter(ReviewRequestsActivity context, List<FetchReviewResponse> dataList) {
        this.context = context;
        this.dataList = dataList;
        inflater = (LayoutInflater) LayoutInflater.from(this.context);
    }

    public void selectAllCases() {
        // Ticks every row: each item's flag is set and the selection holds them all.
        dataListTemp.clear();
        for (FetchReviewResponse item : dataList) {
            item.setIsSelected(true);
            dataListTemp.add(item);
        }
        notifyDataSetChanged();

    }

    public List<FetchReviewResponse> getDataList() {
        // Only the rows ticked at this moment are returned.
        return dataListTemp;
    }

    public int getReviewRequestCount() {
        return dataList.size();
    }

    /**
     * Adopts the new list and rebuilds the selection from each item's flag: with five items of
     * which two have isSelected true, dataListTemp ends with those two. No count is sent to the
     * activity here.
     */
    public void setData(List<FetchReviewResponse> dataList) {
        this.dataList = dataList;
        dataListTemp.clear();
        for (FetchReviewResponse item : dataList) {
            if (item.isSelected()) {
                dataListTemp.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public void removeAcceptedCasesFromOurListAndRefresh() {
        // Drops the rows collected in dataListTemp, matched by FetchReviewResponse equality, empties
        // the selection, then reports zero selected against the new total.
        dataList.removeAll(dataListTemp);
        dataListTemp.clear();
        notifyDataSetChanged();
        context.updateSelectedRequestsCount(0, dataList.size());
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call instead of reusing convertView, so nothing from a
        // previously shown row carries over.
        View view = inflater.inflate(R.layout.list_item_review_requests, parent, false);

        final TextView tvPatientName = (TextView) view.findViewById(R.id.tv_name);
        final TextView tvCasesCount = (TextView) view.findViewById(R.id.tv_number_cases);
        final TextView tvPatientDOB = (TextView) view.findViewById(R.id.tv_age);
        final TextView tvRequestTime = (TextView) view.findViewById(R.id.tv_date);

        tvPatientName.setText(dataList.get(position).getFirst_name().trim() + " " + dataList.get(position).getLast_name().trim());
        tvCasesCount.setText("(" + dataList.get(position).getNumber_of_cases() + " Cases)");
        tvPatientDOB.setText("*" + dataList.get(position).getDate_of_birth());
        // created_time is in seconds and is converted to milliseconds before formatting as day,
        // short month name, year, then 12-hour time with an AM/PM marker.
        String createdTime = AppManager.getInstance().getDate(AppManager.getInstance().convertSecondsToMilliSeconds(dataList.get(position).getCreated_time()), "dd MMM yyyy | hh:mm aa");
        tvRequestTime.setText(createdTime + "");

        final ToggleButton btnSelect = (ToggleButton) view.findViewById(R.id.iv_check);
        btnSelect.setChecked(dataList.get(position).isSelected());

        return view;
    }


    /**
     * Expects the row view as drawn by getView and that row's position. Example: with 3 of 10 rows
     * ticked, tapping an unticked row sets its flag, grows dataListTemp to 4 and sends (4, 10) to
     * the activity; tapping it again sends (3, 10).
     */
    public void updateToggleButtonCheckedState(View view, int position) {

        final ToggleButton btnSelect = (ToggleButton) view.findViewById(R.id.iv_check);
        btnSelect.setChecked(!btnSelect.isChecked());
        boolean isChecked = btnSelect.isChecked();

        btnSelect.setTag(position);

        if (isChecked) {
            int pos = (int) btnSelect.getTag();
            dataList.get(pos).setIsSelected(true);
            dataListTemp.add(dataList.get(pos));
            context.updateSelectedRequestsCount(dataListTemp.size(), dataList.size());
        } else {
            int pos = (int) btnSelect.getTag();
            dataListTemp.remove(dataList.get(pos));
            dataList.get(pos).setIsSelected(false);
            context.updateSelectedRequestsCount(dataListTemp.size(), dataList.size());

        }
    }
}
