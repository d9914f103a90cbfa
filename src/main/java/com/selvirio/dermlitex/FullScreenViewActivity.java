/*
 * Shows the full-size area or close-up images of one case in a swipeable pager, opening on the
 * image the caller passed. onCreate reads the photo URL, patient id and case index from the
 * intent, resets currentPage, and getFragments builds one fragment per eligible image from the
 * case list that AppManager returns, moving currentPage to the image whose URL equals photoUrl.
 * The adapter serves those prebuilt fragments, and a page listener keeps currentPage in step with
 * the page the user swipes to. ComingFrom, which this class only reads, and the display
 * activities' showArchivedImages flags decide whether archived images are included.
 */
package com.selvirio.dermlitex;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.custom_views.ExtendedViewPager;
import com.selvirio.dermlitex.fragments.ViewPagerFullViewFragmentFullViewActivity;
import com.selvirio.dermlitex.managers.AppManager;

import java.util.ArrayList;
import java.util.List;

public class FullScreenViewActivity extends BaseActivity {

    /**
     * Static, so it keeps its value across launches. onCreate resets it to 0, and getFragments
     * overwrites it only when photoUrl matches a shown image.
     */
    public static int currentPage = 1;

    /**
     * Index of the case within the list AppManager returns; at -1 getFragments builds no pages.
     * Static, and replaced only when the intent carries childPosition, so a launch without that
     * extra reuses the previous value.
     */
    public static int ChildPosition = -1;

    /**
     * Same rules as ChildPosition: -1 skips building pages, and only a patientID extra replaces
     * it.
     */
    public static int PatientID = -1;

    /**
     * Passed to AppManager to pick the case list; if it contains "archive" in any case, archived
     * images are shown whatever the display activities' flags say.
     */
    public static String ComingFrom = "";

    /**
     * Null until onCreate assigns it, which is why onResume checks before notifying.
     */
    ViewPagerAdapter viewPagerAdapter = null;

    ExtendedViewPager viewPager;

    /**
     * URL of the image to open on; its text also picks the image set, "area" tested before
     * "closeup", case-insensitively. Left empty, neither set matches and the pager has no pages.
     */
    String photoUrl = "";

    @Override
    public void onResume() {
        super.onResume();
        // Because getItemPosition returns POSITION_NONE, this notification makes the pager drop
        // and recreate every page, so the pages pick up changes made to the case data while this
        // screen was paused.
        if (viewPagerAdapter != null)
            viewPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_view);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#000000"));
        }

        if (getIntent() != null) {
            if (getIntent().hasExtra("photoUrl")) {
                photoUrl = getIntent().getStringExtra("photoUrl");
            }
            if (getIntent().hasExtra("patientID")) {
                // The ids arrive as string extras; Integer.parseInt throws NumberFormatException
                // if one is not a decimal integer.
                PatientID = Integer.parseInt(getIntent().getStringExtra("patientID"));
            }
            if (getIntent().hasExtra("childPosition")) {
                ChildPosition = Integer.parseInt(getIntent().getStringExtra("childPosition"));
            }
        }

        viewPager = (ExtendedViewPager) findViewById(R.id.vpPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // Keeps the static currentPage equal to the visible page after each swipe.
                currentPage = position;
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        // Reset before getFragments so that, when no URL equals photoUrl, the pager opens on the
        // first page.
        currentPage = 0;
        viewPagerAdapter = new FullScreenViewActivity.ViewPagerAdapter(getSupportFragmentManager(), getFragments());

        viewPager.setAdapter(viewPagerAdapter);

        viewPager.setCurrentItem(currentPage);
    }

    private List<ViewPagerFullViewFragmentFullViewActivity> getFragments() {
        List<ViewPagerFullViewFragmentFullViewActivity> fList = new ArrayList<>();
        if (PatientID != -1) {

            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);

            // An index at or past the end of the list yields no pages instead of an exception.
            if (ChildPosition != -1 && ChildPosition < casesList.size()) {
                CaseModel caseModel = casesList.get(ChildPosition);
                if (photoUrl.toLowerCase().contains("area")) {
                    List<String> urls = new ArrayList<>();
                    if (!caseModel.getAreaImages().isEmpty()) {
                        // Every branch keeps only URLs without "thumbnail" (case-sensitive) that
                        // contain the set's name (case-insensitive) and are not deleted; only the
                        // branch for a non-archive caller with the flag off also drops archived
                        // images.
                        for (int i = 0; i < caseModel.getAreaImages().size(); i++) {
                            if (ComingFrom.toLowerCase().contains("archive")) {
                                if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail") &&
                                        caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("area") &&
                                        caseModel.getAreaImages().get(i).getIs_deleted() == 0
                                        ) {
                                    // fList and urls grow together, so index j in urls is page j
                                    // of the pager.
                                    ViewPagerFullViewFragmentFullViewActivity pagerItem = ViewPagerFullViewFragmentFullViewActivity.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                                    fList.add(pagerItem);
                                    urls.add(caseModel.getAreaImages().get(i).getImage_url());
                                }
                            } else {

                                if (!AreaImageDisplayActivity.showArchivedImages) {
                                    if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail") &&
                                            caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("area") &&
                                            caseModel.getAreaImages().get(i).getIs_archived() == 0 &&
                                            caseModel.getAreaImages().get(i).getIs_deleted() == 0
                                            ) {
                                        ViewPagerFullViewFragmentFullViewActivity pagerItem = ViewPagerFullViewFragmentFullViewActivity.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                                        fList.add(pagerItem);
                                        urls.add(caseModel.getAreaImages().get(i).getImage_url());
                                    }

                                } else {

                                    if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail") &&
                                            caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("area") &&
                                            caseModel.getAreaImages().get(i).getIs_deleted() == 0
                                            ) {
                                        ViewPagerFullViewFragmentFullViewActivity pagerItem = ViewPagerFullViewFragmentFullViewActivity.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                                        fList.add(pagerItem);
                                        urls.add(caseModel.getAreaImages().get(i).getImage_url());
                                    }
                                }
                            }


                            // This search runs after each image is examined and finishes on the
                            // last URL equal to photoUrl. Example: area URLs A (contains
                            // "thumbnail"), B, C (archived) and D, with photoUrl D, a non-archive
                            // caller and the flag off, give pages B and D and currentPage 1.
                            for (int j = 0; j < urls.size(); j++) {
                                if (urls.get(j).equals(photoUrl)) {
                                    currentPage = j;
                                }
                            }
                        }
                    }
                } else if (photoUrl.toLowerCase().contains("closeup")) {
                    if (!caseModel.getCloseupImages().isEmpty()) {
                        List<String> urls = new ArrayList<>();
                        for (int i = 0; i < caseModel.getCloseupImages().size(); i++) {
                            // Same filtering as the area branch, tested against "closeup" and
                            // CloseupImageDisplayActivity.showArchivedImages.
                            if (ComingFrom.toLowerCase().contains("archive")) {
                                if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") &&
                                        caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup") &&
                                        caseModel.getCloseupImages().get(i).getIs_deleted() == 0
                                        ) {
                                    ViewPagerFullViewFragmentFullViewActivity pagerItem = ViewPagerFullViewFragmentFullViewActivity.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);
                                    fList.add(pagerItem);
                                    urls.add(caseModel.getCloseupImages().get(i).getImage_url());
                                }
                            } else {
                                if (!CloseupImageDisplayActivity.showArchivedImages) {
                                    if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") &&
                                            caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup") &&
                                            caseModel.getCloseupImages().get(i).getIs_archived() == 0 &&
                                            caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                                        ViewPagerFullViewFragmentFullViewActivity pagerItem = ViewPagerFullViewFragmentFullViewActivity.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);
                                        fList.add(pagerItem);
                                        urls.add(caseModel.getCloseupImages().get(i).getImage_url());
                                    }
                                } else {
                                    if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") &&
                                            caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup") &&
                                            caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                                        ViewPagerFullViewFragmentFullViewActivity pagerItem = ViewPagerFullViewFragmentFullViewActivity.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);
                                        fList.add(pagerItem);
                                        urls.add(caseModel.getCloseupImages().get(i).getImage_url());
                                    }
                                }
                            }

                            for (int j = 0; j < urls.size(); j++) {
                                if (urls.get(j).equals(photoUrl)) {
                                    currentPage = j;
                                }
                            }

                        }
                    }
                }

            }
        }
        // Empty when PatientID or ChildPosition is -1, the index is out of range, photoUrl names
        // neither set, or no image passes the filters.
        return fList;
    }

    /**
     * Pages come from a list built up front instead of being created in getItem; getItem and
     * getCount both read whichever list is current.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private List<ViewPagerFullViewFragmentFullViewActivity> fragments;

        public ViewPagerAdapter(FragmentManager fm, List<ViewPagerFullViewFragmentFullViewActivity> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {

            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that every existing page is gone, so each
            // notifyDataSetChanged rebuilds all pages from the list.
            return POSITION_NONE;
        }

        /**
         * Swaps in a new fragment list and refreshes the pager at once.
         */
        public void updateList(List<ViewPagerFullViewFragmentFullViewActivity> fragments) {
            this.fragments = fragments;
            notifyDataSetChanged();
        }
    }

}
