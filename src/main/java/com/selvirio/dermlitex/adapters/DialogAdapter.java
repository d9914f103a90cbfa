/*
 * Backs a dialog's list of string choices, drawing each item in one text row and marking the
 * earlier choice in bold black. getView reuses rows through a holder stored in the view's tag, and
 * setData swaps the whole list and redraws.
 */
package com.selvirio.dermlitex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvirio.dermlitex.R;

import java.util.List;

public class DialogAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    Context context;
    List<String> list;
    /**
     * Reassigned on every getView call, so it only ever points at the row currently being drawn.
     */
    DialogAdapter.ViewHolder holder;
    Activity CurrentActivity;
    /**
     * Compared case-insensitively with each item, and every matching item is highlighted,
     * duplicates included. It must not be null, since getView calls equalsIgnoreCase on it.
     */
    String previouslySelectedItem;

    public DialogAdapter(Activity context, List<String> activityList, String previouslySelectedItem) {
        this.context = context;
        CurrentActivity = context;
        this.previouslySelectedItem = previouslySelectedItem;
        list = activityList;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list reference and asks the list view to redraw; the old list is no longer
     * read.
     */
    public void setData(List<String> activityList) {
        list = activityList;
        notifyDataSetChanged();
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
        // The position doubles as the id, so ids do not follow an item across setData.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            // Inflated with no parent, so the root layout parameters of the row layout are not
            // applied.
            vi = LayoutInflater.from(context).inflate(R.layout.list_item_dialog, null);
            holder = new DialogAdapter.ViewHolder();
            holder.tvItemName = (TextView) vi.findViewById(R.id.tv_list_item_dialog);
            // The row's original typeface and colors are saved once, so a recycled row that was
            // highlighted can be restored.
            holder.defaultTypeface = holder.tvItemName.getTypeface();
            holder.defaultColors = holder.tvItemName.getTextColors();
            vi.setTag(holder);
        } else {
            holder = (DialogAdapter.ViewHolder) vi.getTag();
        }


        holder.tvItemName.setText(list.get(position));

        // Highlight the item that was selected before
        if (previouslySelectedItem.equalsIgnoreCase(list.get(position))) {

            holder.tvItemName.setTypeface(null, Typeface.BOLD);
            holder.tvItemName.setTextColor(Color.parseColor("#000000"));
        } else {
            // Restores the saved look; without this, a reused row that once held the selected item
            // would stay bold and black.
            holder.tvItemName.setTypeface(holder.defaultTypeface);
            holder.tvItemName.setTextColor(holder.defaultColors);
        }

        return vi;
    }

    private class ViewHolder {
        TextView tvItemName;
        Typeface defaultTypeface;
        ColorStateList defaultColors;
    }
}
