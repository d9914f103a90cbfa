/*
 * Pager adapter that hands out caller-built fragments from a list by position. The count is the
 * list's size.
 */
package com.selvirio.dermlitex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.selvirio.dermlitex.fragments.ViewPagerLowerFragment;

import java.util.List;

/**
 * Pages of the lower pager in the tiled views: one prebuilt fragment per image.
 */
public class ViewPagerLowerAdapter extends FragmentStatePagerAdapter {
    private List<ViewPagerLowerFragment> fragments;

    public ViewPagerLowerAdapter(FragmentManager fm, List<ViewPagerLowerFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    /**
     * getItemPosition is not overridden, so pages keep their positions after notifyDataSetChanged
     * and are not rebuilt.
     */
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
