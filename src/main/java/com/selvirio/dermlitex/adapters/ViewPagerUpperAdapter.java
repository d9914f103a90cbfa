/*
 * Pager adapter backed by a caller-supplied fragment list. Position n returns the n-th fragment,
 * and the count is the list size.
 */
package com.selvirio.dermlitex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.selvirio.dermlitex.fragments.ViewPagerUpperFragment;

import java.util.List;

/**
 * Pages of the upper pager in the tiled views: one prebuilt fragment per image.
 */
public class ViewPagerUpperAdapter extends FragmentStatePagerAdapter {
    private List<ViewPagerUpperFragment> fragments;

    public ViewPagerUpperAdapter(FragmentManager fm, List<ViewPagerUpperFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    /**
     * With the default getItemPosition, notifyDataSetChanged leaves existing pages in place rather
     * than recreating them.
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
