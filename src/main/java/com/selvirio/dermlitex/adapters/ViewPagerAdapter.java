/*
 * Pager adapter that serves fragments the caller built and creates none itself. The page count is
 * the list's size.
 */
package com.selvirio.dermlitex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.selvirio.dermlitex.fragments.ViewPagerFullViewFragmentArea;

import java.util.List;

/**
 * Pages of FullViewAreaFragment's pager: one prebuilt fragment per area image.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private List<ViewPagerFullViewFragmentArea> fragments;

    public ViewPagerAdapter(FragmentManager fm, List<ViewPagerFullViewFragmentArea> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same instance each time. The list must hold one fragment for every position
        // below getCount.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Because no page ever keeps its position, the pager drops and re-adds every page, including
     * pages whose content did not change.
     */
    @Override
    public int getItemPosition(Object object) {
        // Every notifyDataSetChanged (FullViewAreaFragment.onResume) rebuilds the pages.
        return POSITION_NONE;
    }
}
