/*
 * Shows case images in a grid, loading each from its URL through Universal Image Loader with a
 * spinner, dimming archived ones and printing their updated date. Selection is held twice:
 * listCheckStates runs parallel to the image list, and each Image carries its own checked flag.
 * setCheckStates clears both and runs on construction, setData and any editing-mode change. In
 * editing mode a tap on the image or its checkbox toggles selection. Otherwise a tap stores the
 * position in the full-view fragment's static currentPage and calls the host activity's
 * performFullViewTabAction.
 */
package com.selvirio.dermlitex.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selvirio.dermlitex.AreaImageDisplayActivity;
import com.selvirio.dermlitex.CloseupImageDisplayActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.custom_views.GridViewItem;
import com.selvirio.dermlitex.fragments.FullViewAreaFragment;
import com.selvirio.dermlitex.fragments.FullViewCloseupFragment;
import com.selvirio.dermlitex.managers.AppManager;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends BaseAdapter {
	
	Context context;
	ViewHolder holder;
	Activity CurrentActivity;
	private LayoutInflater inflater=null;
	private DisplayImageOptions options;
	public static Bitmap bitmap;
	List<Image> list;
	
	boolean isArea = false;
	/**
	 * One entry per image in list, same order; kept that size by setCheckStates.
	 */
	List<Boolean> listCheckStates;
 
    public GridAdapter(Activity context,List<Image> activityList, boolean isArea) {
        this.context = context;
        this.CurrentActivity= context;
        this.list = activityList;
        inflater = ( LayoutInflater )context.
        		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Clears the old bitmap before each load, caches on disk, scales exactly, uses RGB_565 (2
        // bytes per pixel), applies EXIF orientation and fades in over 300 ms.
        options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
        
        this.isArea = isArea;
        // Must exist before setCheckStates, which clears and fills it.
        listCheckStates = new ArrayList<Boolean>();
        setCheckStates();
    }
    
    /**
     * Rebuilds states to match the current list: for 5 images it adds five false entries and
     * unchecks all five Image objects.
     */
    public void setCheckStates(){
    	listCheckStates.clear();
    	for (int childPosition = 0; childPosition < list.size(); childPosition++) {
			list.get(childPosition).setIsCheckedInGridDisplay(false);
			listCheckStates.add(false);
		}
    	notifyDataSetChanged();
    }
    
    /**
     * Switching mode either way drops every current selection.
     */
    public void enableEditingMode(boolean isEnabled){
    	isEditingModeEnabled = isEnabled;
    	setCheckStates();
		notifyDataSetChanged();
    }
    
    /**
     * New images start unselected because setCheckStates resizes the states to the new list.
     */
    public void setData(List<Image> activityList){
    	this.list = activityList;
    	setCheckStates();
    	notifyDataSetChanged();
    }
    

    /**
     * Callers read each Image's checked flag from this list to find the selection.
     */
    public List<Image> getAllImages(){
		return list;
	}

	@Override
    public int getCount() {
        return list.size();
    }
 
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Read by getView and both click handlers; changed only through enableEditingMode.
     */
    private boolean isEditingModeEnabled = false;
 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is inflated per call, ignoring convertView, with the layout chosen by isArea.
        View vi = null;
        if(isArea)
        	vi = LayoutInflater.from(context).inflate(R.layout.grid_item_case_view_area, null);
        else
        	vi = LayoutInflater.from(context).inflate(R.layout.grid_item_case_view_closeup, null);
        
        final ViewHolder holder = new ViewHolder();
        holder.ivCase = (GridViewItem)vi.findViewById(R.id.iv_item);
        holder.tvDate = (TextView)vi.findViewById(R.id.tv_date);
        holder.pb = (ProgressBar)vi.findViewById(R.id.pb_case);
        holder.btnCheck = (CheckBox)vi.findViewById(R.id.iv_select_image);
        
        // Guards the lookup so a position beyond the states list leaves the checkbox at its layout
        // default.
        if (position < listCheckStates.size()) {
    		boolean isChecked = listCheckStates.get(position);
    		if (isChecked) {
    			holder.btnCheck.setChecked(isChecked);
    		}else{
    			holder.btnCheck.setChecked(isChecked);
    		}
    		
    	}
        
        final Image image = list.get(position);
        
        // The checkbox is visible only in editing mode; GONE also removes its space.
        if(isEditingModeEnabled)
        	holder.btnCheck.setVisibility(View.VISIBLE);
        else
        	holder.btnCheck.setVisibility(View.GONE);
        
        // Archived images (is_archived == 1) draw at alpha 128 of 255, about half opacity.
        if(image.getIs_archived() == 1){
    		holder.ivCase.setImageAlpha(128);
    	}else{
    		holder.ivCase.setImageAlpha(255);
    	}

        // updated_time is in seconds, so it is converted to milliseconds before being formatted as
        // day, short month and four-digit year.
        String updatedTime = AppManager.getInstance().getDate(AppManager.getInstance().convertSecondsToMilliSeconds(image.getUpdated_time()),"dd MMM yyyy");
        holder.tvDate.setText(updatedTime);
        
        // Spinner shows when loading starts and hides on failure or completion; a failed load
        // leaves the image transparent.
        ImageLoader.getInstance().displayImage(image.getImage_url(), holder.ivCase, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				holder.pb.setVisibility(View.VISIBLE);
				holder.ivCase.setImageResource(android.R.color.transparent);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				 holder.pb.setVisibility(View.GONE);
				 holder.ivCase.setImageResource(android.R.color.transparent);
			}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						holder.pb.setVisibility(View.GONE);
					}
				});
        
				// Both click handlers share this logic, so tapping the checkbox or the image gives
				// the same result.
				holder.btnCheck.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						
						if (isEditingModeEnabled) {
							// The position is captured when the row is bound, and its index is
							// valid because the states list was sized to the image list.
							boolean isChecked = listCheckStates.get(position);
							listCheckStates.set(position, !isChecked);
							image.setIsCheckedInGridDisplay(!isChecked);
							if (isChecked) {
								holder.btnCheck.setChecked(!isChecked);
							}else{
								holder.btnCheck.setChecked(!isChecked);
							}
							System.out.println("Case image is tapped and Image is selected: "+position + " "+!isChecked);
						}else{
							if (isArea) {
								// The static page tells the full-view fragment which image to
								// open; context must be an AreaImageDisplayActivity here, or the
								// cast throws.
								FullViewAreaFragment.currentPage = position;
								((AreaImageDisplayActivity)context).performFullViewTabAction();
							} else {
								// Same hand-off for close-up images; context must be a
								// CloseupImageDisplayActivity.
								FullViewCloseupFragment.currentPage = position;
								((CloseupImageDisplayActivity)context).performFullViewTabAction();
							}
						}
					}
				});
		
				// Tapping the picture toggles selection in editing mode and opens the full view
				// otherwise.
				holder.ivCase.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						
						if (isEditingModeEnabled) {
							boolean isChecked = listCheckStates.get(position);
							listCheckStates.set(position, !isChecked);
							image.setIsCheckedInGridDisplay(!isChecked);
							if (isChecked) {
								holder.btnCheck.setChecked(!isChecked);
							}else{
								holder.btnCheck.setChecked(!isChecked);
							}
							System.out.println("Case image is tapped and Image is selected: "+position + " "+!isChecked);
						}else{
							if (isArea) {
								FullViewAreaFragment.currentPage = position;
								((AreaImageDisplayActivity)context).performFullViewTabAction();
							} else {
								FullViewCloseupFragment.currentPage = position;
								((CloseupImageDisplayActivity)context).performFullViewTabAction();
							}
						}
					}
				});
 
        return vi;
    }
 
    /*********** Create a holder Class to contain inflated xml file elements ***********/
    private class ViewHolder {
    	
    	GridViewItem ivCase;
    	TextView tvDate;
    	ProgressBar pb;
    	CheckBox btnCheck;
         
    }

}
