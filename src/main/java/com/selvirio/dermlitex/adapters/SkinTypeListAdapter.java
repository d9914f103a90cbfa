/*
 * Binds each DataSkinType's title and description into a recycled row layout, keeping the row's
 * views in a ViewHolder stored as its tag. The selected checkmark marks the match against
 * previousValue, and setData swaps in a new list and redraws.
 */
package com.selvirio.dermlitex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.DataSkinType;

import java.util.List;

/**
 * Lists skin types with title and description. It checks the type whose title is previousValue.
 */
public class SkinTypeListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
/**
 * Holds only the holder of the row bound last; getView reassigns it on each call before using it.
 */
ViewHolder holder;
    List<DataSkinType> skinTypeList;
    Context context;
    /**
     * Compared by calling equalsIgnoreCase on it, so it must not be null when rows are drawn.
     */
    String previousValue;
    Activity CurrentActivity;

    public SkinTypeListAdapter(Activity context, List<DataSkinType> skinTypesList, String previousValue) {
        this.context  = context;
        this.CurrentActivity = context;
        this.previousValue = previousValue;
        skinTypeList = skinTypesList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public void setData(List<DataSkinType> activityList)
    {
        this.skinTypeList = activityList;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return skinTypeList.size();
    }

    @Override
    public Object getItem(int i) {
        return skinTypeList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = LayoutInflater.from(context).inflate(R.layout.list_item_skin_type, null);
            holder = new ViewHolder();
            holder.iv = (ImageView) vi.findViewById(R.id.iv_skin_type);
            holder.tvHeader = (TextView) vi.findViewById(R.id.tv_header);
            holder.tvDescription = (TextView) vi.findViewById(R.id.tv_description);
            // Storing the holder as the tag lets a recycled row skip the findViewById lookups.
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
            // Reset to the plain checkmark first, because a recycled row may still show the
            // selected image from the row it held before.
            holder.iv.setImageResource(R.drawable.btn_checkmark);

        holder.tvHeader.setText(skinTypeList.get(position).getTitle());
        holder.tvDescription.setText(skinTypeList.get(position).getDescription());

        // Case-insensitive comparison of the whole title, so "Type II" does not also check "Type I".
        if (previousValue.equalsIgnoreCase(skinTypeList.get(position).getTitle())) {
            holder.iv.setImageResource(R.drawable.btn_checkmark_selected);
        }

        return vi;
    }

    /**
     * Caches a row's image and two text views.
     */
    private class ViewHolder {

         ImageView iv;
         TextView tvHeader,tvDescription;


    }
}
