/*
 * Shows a set of closeup images in one of three views (full page, grid, side-by-side tiles), each
 * held in a fragment declared in the activity's layout. onCreate reads the child position, image
 * position, patient ID and origin from the launching intent, resets the fragments' static page
 * counters, passes the same four values to every fragment and shows only the full view. The bottom
 * tab bar swaps which fragment is visible and refreshes its adapters. The right header button
 * toggles the grid's selection mode through the "Select"/"Cancel" tag on rlEditing, which the full
 * and comparison tabs check before switching. Static fields here and in other classes carry the
 * origin and stamp state between screens.
 */
package com.selvirio.dermlitex;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirio.dermlitex.fragments.FullViewCloseupFragment;
import com.selvirio.dermlitex.fragments.GridDisplayCloseupFragment;
import com.selvirio.dermlitex.fragments.TiledViewCloseupFragment;
import com.selvirio.dermlitex.fragments.ViewPagerFullViewFragmentCloseup;

/**
 * createSyncRequest, called by the back button, is inherited through BaseActivity.
 */
public class CloseupImageDisplayActivity extends BaseActivity {

    int position = -1;

    /**
     * Public and static, so it outlives this instance; onCreate sets it back to false so a value
     * left from an earlier visit does not carry over.
     */
    public static boolean showArchivedImages = false;

    /**
     * Each stays -1 when its extra is absent or holds the literal string "null"; ComingFrom stays
     * empty when no origin extra is given.
     */
    int ChildPosition = -1;
    int ImagePositionInImagesList = -1;
    int PatientID = -1;
    String ComingFrom = "";

    /**
     * Kept as a field so the tab listeners can reuse it after onCreate returns.
     */
    FragmentManager fm;


    FullViewCloseupFragment fullViewFragment;
    GridDisplayCloseupFragment gridDisplayCloseupFragment;
    TiledViewCloseupFragment tiledViewCloseupFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closeup_image_display);
        // Reset before anything else reads it, for the reason given on the field.
        showArchivedImages = false;


        // Locks the screen to portrait and keeps the soft keyboard hidden when the window opens.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // setStatusBarColor exists only from API 21, and the system-bar-backgrounds flag is
        // required for the colour to take effect.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();

            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(Color.parseColor("#187CEF"));
        }

        // The empty listener makes the header clickable, so taps on it are consumed by the header
        // and do not reach views beneath it.
        findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        if (getIntent() != null) {

            // The extra arrives as a string and is parsed here: "3" gives ChildPosition 3, "null"
            // leaves -1, and any other non-numeric text makes Integer.parseInt throw
            // NumberFormatException.
            if (getIntent().hasExtra("ChildPosition")) {
                String pos = getIntent().getStringExtra("ChildPosition");
                if (!pos.equals("null"))
                    ChildPosition = Integer.parseInt(pos);
            }
            if (getIntent().hasExtra("ImagePositionInImagesList")) {

                String pos = getIntent().getStringExtra("ImagePositionInImagesList");
                if (!pos.equals("null"))
                    ImagePositionInImagesList = Integer.parseInt(pos);
                else ImagePositionInImagesList = -1;
            }
            if (getIntent().hasExtra("PatientID")) {
                String pos = getIntent().getStringExtra("PatientID");
                if (!pos.equals("null"))
                    PatientID = Integer.parseInt(pos);
            }
            if (getIntent().hasExtra("ComingFrom")) {

                String pos = getIntent().getStringExtra("ComingFrom");
                ComingFrom = pos;
            }

            // Exact match only; for these two origins the pink colour replaces the blue status bar
            // set above and also recolours the header.
            if (ComingFrom.equals("AcceptedCases") ||
                    ComingFrom.equals("AcceptedCases_Archive")) {
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    Window window = this.getWindow();

                    // let the window draw the status bar background
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                    // finally change the color
                    window.setStatusBarColor(Color.parseColor("#EA118E"));
                }
                findViewById(R.id.header).setBackgroundColor(Color.parseColor("#EA118E"));
            }

            // Copied into a static so FullScreenViewActivity can read the origin without an intent
            // extra.
            FullScreenViewActivity.ComingFrom = ComingFrom;
        }
        rlEditing = (RelativeLayout) findViewById(R.id.rl_right);
        // The tag is the selection-mode flag: "Select" means normal browsing, "Cancel" means the
        // grid is in selection mode.
        rlEditing.setTag("Select");

        findViewById(R.id.rl_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the mode. With the tag at "Select", a tap sets the tag and label to
                // "Cancel" and turns grid editing on; a second tap reverses both changes.
                if (findViewById(R.id.rl_right).getTag().toString().equals("Cancel")) {
                    ((TextView) findViewById(R.id.tv_edit_person)).setText("Select");
                    findViewById(R.id.rl_right).setTag("Select");

                    gridDisplayCloseupFragment.enableEditing(false);
                } else {
                    ((TextView) findViewById(R.id.tv_edit_person)).setText("Cancel");
                    findViewById(R.id.rl_right).setTag("Cancel");

                    gridDisplayCloseupFragment.enableEditing(true);
                }
            }
        });

        findViewById(R.id.tv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sync request goes out first, then the statics shared with the full-screen
                // viewer are cleared, so the next screen starts with no origin and the stamp off.
                createSyncRequest();

                FullScreenViewActivity.ComingFrom = "";
                ViewPagerFullViewFragmentCloseup.isStampOn = false;


                onBackPressed();
            }
        });


        fm = getSupportFragmentManager();
        fullViewFragment = (FullViewCloseupFragment) fm.findFragmentById(R.id.fragment_fullview_c);
        gridDisplayCloseupFragment = (GridDisplayCloseupFragment) fm.findFragmentById(R.id.fragment_gridview_c);
        tiledViewCloseupFragment = (TiledViewCloseupFragment) fm.findFragmentById(R.id.fragment_tiledview_c);


        // Each show or hide is committed as its own transaction; at start only the full view is
        // visible.
        fm.beginTransaction().show(fullViewFragment).commit();
        fm.beginTransaction().hide(gridDisplayCloseupFragment).commit();
        fm.beginTransaction().hide(tiledViewCloseupFragment).commit();

        // The counters are static and shared across instances, so they are zeroed before
        // populating; otherwise the fragments would open at the page left by an earlier visit.
        FullViewCloseupFragment.currentPage = 0;
        TiledViewCloseupFragment.currentPageUpper = 0;
        TiledViewCloseupFragment.currentPageLower = 0;
        fullViewFragment.setDataAndPopulateViewPager(ChildPosition, ImagePositionInImagesList, PatientID, ComingFrom);
        gridDisplayCloseupFragment.setDataAndPopulateViewPager(ChildPosition, ImagePositionInImagesList, PatientID, ComingFrom);
        tiledViewCloseupFragment.setDataAndPopulateViewPager(ChildPosition, ImagePositionInImagesList, PatientID, ComingFrom);

        RelativeLayout rlFull = (RelativeLayout) findViewById(R.id.rl_full);
        RelativeLayout rlGrid = (RelativeLayout) findViewById(R.id.rl_grid);
        RelativeLayout rlComparison = (RelativeLayout) findViewById(R.id.rl_comparison);

        //perform image edit fullview action
        rlFull.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignored while the grid is in selection mode, so the user cannot leave the grid
                // until selection is cancelled.
                if (rlEditing.getTag().toString().equals("Select")) {

                    findViewById(R.id.iv_fullscreen).setBackgroundResource(R.drawable.bb_icon_fullscreen_pressed);
                    findViewById(R.id.iv_gridview).setBackgroundResource(R.drawable.bb_icon_grid);
                    findViewById(R.id.iv_compare).setBackgroundResource(R.drawable.bb_icon_sidebyside);


                    fm.beginTransaction().show(fullViewFragment).commit();
                    fm.beginTransaction().hide(gridDisplayCloseupFragment).commit();
                    fm.beginTransaction().hide(tiledViewCloseupFragment).commit();
                    // Refreshes the newly shown fragment's adapters. The right button is hidden
                    // because selection applies only to the grid.
                    fullViewFragment.refreshAdapters();

                    findViewById(R.id.rl_right).setVisibility(View.GONE);

                }
            }
        });

        //perform image edit gridview action
        rlGrid.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the other tabs, this one has no tag check and runs in either mode.
                findViewById(R.id.iv_fullscreen).setBackgroundResource(R.drawable.bb_icon_fullscreen);
                findViewById(R.id.iv_gridview).setBackgroundResource(R.drawable.bb_icon_grid_pressed);
                findViewById(R.id.iv_compare).setBackgroundResource(R.drawable.bb_icon_sidebyside);

                fm.beginTransaction().hide(fullViewFragment).commit();
                fm.beginTransaction().show(gridDisplayCloseupFragment).commit();
                fm.beginTransaction().hide(tiledViewCloseupFragment).commit();
                gridDisplayCloseupFragment.refreshAdapters();

                findViewById(R.id.rl_right).setVisibility(View.VISIBLE);

                // Case-insensitive substring test, broader than the exact match above:
                // "AcceptedCases_Archive" becomes "acceptedcases_archive", which matches, so the
                // select button is hidden again.
                if (ComingFrom.toLowerCase().contains("accepted") || ComingFrom.toLowerCase().contains("archive")) {
                    findViewById(R.id.rl_right).setVisibility(View.GONE);
                }

            }
        });

        //perform image edit comparison action
        rlComparison.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same selection-mode guard as the full tab.
                if (rlEditing.getTag().toString().equals("Select")) {
                    findViewById(R.id.iv_fullscreen).setBackgroundResource(R.drawable.bb_icon_fullscreen);
                    findViewById(R.id.iv_gridview).setBackgroundResource(R.drawable.bb_icon_grid);
                    findViewById(R.id.iv_compare).setBackgroundResource(R.drawable.bb_icon_sidebyside_pressed);


                    fm.beginTransaction().hide(fullViewFragment).commit();
                    fm.beginTransaction().hide(gridDisplayCloseupFragment).commit();
                    fm.beginTransaction().show(tiledViewCloseupFragment).commit();
                    // Hides the select button before refreshing the tiled fragment's adapters.
                    findViewById(R.id.rl_right).setVisibility(View.GONE);

                    tiledViewCloseupFragment.refreshAdapters();
                }
            }
        });


    }

    /**
     * Performs the same switch as the full tab, then calls setCurrentPosition on the full fragment
     * after its adapters are refreshed.
     */
    public void performFullViewTabAction() {
        if (rlEditing.getTag().toString().equals("Select")) {

            findViewById(R.id.iv_fullscreen).setBackgroundResource(R.drawable.bb_icon_fullscreen_pressed);
            findViewById(R.id.iv_gridview).setBackgroundResource(R.drawable.bb_icon_grid);
            findViewById(R.id.iv_compare).setBackgroundResource(R.drawable.bb_icon_sidebyside);

            getSupportFragmentManager().beginTransaction();
            fm = getSupportFragmentManager();
            fm.beginTransaction().show(fullViewFragment).commit();
            fm.beginTransaction().hide(gridDisplayCloseupFragment).commit();
            fm.beginTransaction().hide(tiledViewCloseupFragment).commit();
            fullViewFragment.refreshAdapters();
            fullViewFragment.setCurrentPosition();

            findViewById(R.id.rl_right).setVisibility(View.GONE);

        }
    }

    /**
     * Only delegates to the default behaviour; the header's back button calls this after its own
     * cleanup.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only passes the result on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assigned in onCreate before any listener that reads its tag is set.
     */
    RelativeLayout rlEditing;
}
