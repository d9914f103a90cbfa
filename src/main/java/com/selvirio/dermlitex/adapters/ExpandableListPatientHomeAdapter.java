/*
 * Feeds an ExpandableListView with patient-home counters from a map of HomeItemDataModel lists.
 * The map is looked up with a single group header, the empty string. Each child row gets an icon,
 * name and count chosen by matching the item name. setData swaps only the map, and getGroupView
 * keeps the lone group expanded each time it is drawn.
 */
package com.selvirio.dermlitex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirio.dermlitex.HelperDataModels.HomeItemDataModel;
import com.selvirio.dermlitex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpandableListPatientHomeAdapter extends BaseExpandableListAdapter {

	private Context _context;
	/**
	 * Holds exactly one entry, "", so the list has one group, and only the map list under "" is
	 * shown.
	 */
	private List<String> _listDataHeader; // header titles
	// child items keyed by header title
	private HashMap<String, List<HomeItemDataModel>> _listDataChild;

	/**
	 * Unlike the home adapter, no "Review" header is ever added, whatever the map size.
	 */
	public ExpandableListPatientHomeAdapter(Context context,
			HashMap<String, List<HomeItemDataModel>> listChildData) {
		this._context = context;
		this._listDataChild = listChildData;
		_listDataHeader = new ArrayList<String>();
		_listDataHeader.add("");

	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Needs a list under "" in the map; a missing entry makes the chained get throw on null.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.get(childPosititon);
	}
	
	/**
	 * Replaces only the map; the header list stays as built in the constructor, and
	 * notifyDataSetChanged redraws rows from the new "" list.
	 */
	public void setData(HashMap<String, List<HomeItemDataModel>> listChildData){
		this._listDataChild = listChildData;
		notifyDataSetChanged();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are child positions within the single group.
		return childPosition;
	}

	class ViewHolder {
		public TextView tvItem;
		public ImageView ivItem;
		public TextView tvValue;
	};

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final HomeItemDataModel child = (HomeItemDataModel) getChild(
				groupPosition, childPosition);

		// A fresh holder per bind, not kept as a tag on the view.
		ViewHolder viewHolder = new ViewHolder();

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_item_home, null);
		}
		View vi = convertView;

		viewHolder.ivItem = (ImageView) vi.findViewById(R.id.iv_item);
		viewHolder.tvItem = (TextView) vi.findViewById(R.id.tv_item_name);
		viewHolder.tvValue = (TextView) vi.findViewById(R.id.tv_item_value);
		// Grey is restored first so a recycled row does not keep red from a previous item.
		viewHolder.tvValue.setTextColor(Color.parseColor("#FF696969"));

		// Case-insensitive name matching; there is no "Previously Shared Cases" branch here, so
		// such a row, like any unmatched name, keeps whatever a recycled view last showed.
		if (child.getItemName().equalsIgnoreCase("All Cases")) {

			viewHolder.ivItem.setImageResource(R.drawable.icon_cases);
			viewHolder.tvItem.setText(child.getItemName());
			viewHolder.tvValue.setText("" + child.getCount());

		} else if (child.getItemName().equalsIgnoreCase("Overdue Reminders")) {

			viewHolder.ivItem.setImageResource(R.drawable.bb_icon_clock_settings);
			viewHolder.tvItem.setText(child.getItemName());
			viewHolder.tvValue.setText("" + child.getCount());
			viewHolder.tvValue.setTextColor(Color.parseColor("#FFF92302"));

		} else if (child.getItemName().equalsIgnoreCase("Shared Cases")) {

			viewHolder.ivItem.setImageResource(R.drawable.icon_sharing);
			viewHolder.tvItem.setText(child.getItemName());
			viewHolder.tvValue.setText("" + child.getCount());
			viewHolder.tvValue.setTextColor(Color.parseColor("#FFF92302"));

		} else if (child.getItemName().equalsIgnoreCase("Pending Reviews")) {

			viewHolder.ivItem.setImageResource(R.drawable.icon_sharing);
			viewHolder.tvItem.setText(child.getItemName());
			viewHolder.tvValue.setText("" + child.getCount());

		} else if (child.getItemName().equalsIgnoreCase("Archive")) {

			viewHolder.ivItem.setImageResource(R.drawable.icon_archive_case);
			viewHolder.tvItem.setText(child.getItemName());
			viewHolder.tvValue.setText("" + child.getCount());

		} else if (child.getItemName().equalsIgnoreCase("Accepted Cases")) {

			viewHolder.ivItem.setImageResource(R.drawable.icon_cases);
			viewHolder.tvItem.setText(child.getItemName());
			viewHolder.tvValue.setText("" + child.getCount());

		} else if (child.getItemName().equalsIgnoreCase("Review Requests")) {

			viewHolder.ivItem.setImageResource(R.drawable.icon_cases);
			viewHolder.tvItem.setText(child.getItemName());
			viewHolder.tvValue.setText("" + child.getCount());
			viewHolder.tvValue.setTextColor(Color.parseColor("#FFF92302"));

		}

		// Returns the filled view, recycled or newly inflated.
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Size of the map list under the empty-string key for group 0.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// Always 1.
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);

		LayoutInflater infalInflater = (LayoutInflater) this._context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = null;

		// Only position 0 exists, so the blank header is the one drawn.
		if (groupPosition == 0) {
			view = infalInflater.inflate(R.layout.blank_header, null);
		} else {
			view = infalInflater.inflate(R.layout.list_header_expandable, null);
		}

		if (groupPosition == 0 || groupPosition == 1) {
			if (groupPosition == 0) {
				ExpandableListView eLV = (ExpandableListView) parent;
				eLV.expandGroup(groupPosition);
			}
		}

		// Expanding during draw keeps the single group open; parent must be an ExpandableListView.
		ExpandableListView mExpandableListView = (ExpandableListView) parent;
		mExpandableListView.expandGroup(groupPosition);

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
