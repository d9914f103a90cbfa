/*
 * Shows one patient's area images in three switchable views (full, grid and side-by-side tiled),
 * each held by a fragment declared in the layout. onCreate reads the image position, patient and
 * origin from the launching intent and recolors the header for accepted cases. It then gives the
 * same values to all three fragments and starts with the full view shown. Bottom-bar taps hide two
 * fragments, show the third and refresh its adapters. The grid tab exposes a Select/Cancel toggle
 * that turns grid editing on and off, and while editing is on the full and tiled tabs ignore taps.
 */
package com.selvirio.dermlitex;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirio.dermlitex.fragments.FullViewAreaFragment;
import com.selvirio.dermlitex.fragments.GridDisplayAreaFragment;
import com.selvirio.dermlitex.fragments.TiledViewAreaFragment;

public class AreaImageDisplayActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_image_display);
        // The flag is static, so it is shared by every instance and is reset to false each time
        // this screen is created.
        showArchivedImages = false;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // setStatusBarColor exists only from API 21, and the status bar color only takes effect
        // once the window is flagged to draw system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(Color.parseColor("#6BC599"));
        }

        findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        // Extras arrive as strings, and the literal text "null" leaves the field at its -1
        // default. Any other non-numeric text makes Integer.parseInt throw NumberFormatException.
        if (getIntent() != null) {

            if (getIntent().hasExtra("ChildPosition")) {
                String s = getIntent().getStringExtra("ChildPosition");
                if (!s.equals("null"))
                    ChildPosition = Integer.parseInt(s);
            }

            if (getIntent().hasExtra("ImagePositionInImagesList")) {
                String s = getIntent().getStringExtra("ImagePositionInImagesList");
                if (!s.equals("null"))
                    ImagePositionInImagesList = Integer.parseInt(s);
                else
                    ImagePositionInImagesList = -1;
            }

            if (getIntent().hasExtra("PatientID")) {
                String s = getIntent().getStringExtra("PatientID");
                if (!s.equals("null"))
                    PatientID = Integer.parseInt(s);
            }

            if (getIntent().hasExtra("ComingFrom")) {
                String ComingFrom = getIntent().getStringExtra("ComingFrom");
                this.ComingFrom = ComingFrom;
            }

            // ComingFrom defaults to "", so these equals calls are safe when the extra is absent.
            // Only these two exact values switch the status bar and header to pink.
            if (ComingFrom.equals("AcceptedCases") || ComingFrom.equals("AcceptedCases_Archive")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = this.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                    // finally change the color
                    window.setStatusBarColor(Color.parseColor("#EA118E"));
                }
                findViewById(R.id.header).setBackgroundColor(Color.parseColor("#EA118E"));
            }
            // FullScreenViewActivity reads the origin from this static field. The back handler
            // below clears it to "".
            FullScreenViewActivity.ComingFrom = ComingFrom;
        }

        rlEditing = (RelativeLayout) findViewById(R.id.rl_right);
        // The tag stores the toggle state, "Select" or "Cancel". The full and tiled tab handlers
        // read it to decide whether to respond.
        rlEditing.setTag("Select");

        // At start the button is hidden only when both words appear, as in
        // "AcceptedCases_Archive". The grid tab handler hides it if either word appears, so for
        // "AcceptedCases" it disappears after the grid tab is tapped.
        if (ComingFrom.toLowerCase().contains("accepted") && ComingFrom.toLowerCase().contains("archive"))
            findViewById(R.id.rl_right).setVisibility(View.GONE);

        findViewById(R.id.rl_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label text and the tag are always changed together, so the tag alone
                // reliably tells which mode the grid fragment is in.
                if (findViewById(R.id.rl_right).getTag().toString().equals("Cancel")) {
                    TextView tv = (TextView) findViewById(R.id.tv_edit_person);
                    tv.setText("Select");

                    findViewById(R.id.rl_right).setTag("Select");
                    gridDisplayAreaFragment.enableEditing(false);
                }
                else {
                    TextView tv = (TextView) findViewById(R.id.tv_edit_person);
                    tv.setText("Cancel");

                    findViewById(R.id.rl_right).setTag("Cancel");
                    gridDisplayAreaFragment.enableEditing(true);
                }
            }
        });


        findViewById(R.id.tv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Before leaving, a sync request is issued and the shared origin is cleared, so a
                // later FullScreenViewActivity does not see a stale value.
                createSyncRequest();

                FullScreenViewActivity.ComingFrom="";

                onBackPressed();
            }
        });


        fm = getSupportFragmentManager();

        // The fragments come from the layout by id, not created here. The casts fail if the layout
        // declares different fragment classes.
        fullViewFragment = (FullViewAreaFragment) fm.findFragmentById(R.id.fragment_fullview);
        gridDisplayAreaFragment = (GridDisplayAreaFragment) fm.findFragmentById(R.id.fragment_gridview);
        tiledViewAreaFragment = (TiledViewAreaFragment) fm.findFragmentById(R.id.fragment_tiledview);

        // Each commit is asynchronous, so these three transactions are applied on a later
        // main-thread pass rather than immediately.
        fm.beginTransaction().show(fullViewFragment).commit();
        fm.beginTransaction().hide(gridDisplayAreaFragment).commit();
        fm.beginTransaction().hide(tiledViewAreaFragment).commit();

        // The page indices are static, so they are reset here. Without this a new screen would
        // open on the page left by an earlier instance.
        FullViewAreaFragment.currentPage = 0;
        TiledViewAreaFragment.currentPageUpper = 0;
        TiledViewAreaFragment.currentPageLower = 0;

        // All three fragments get identical data up front, so switching tabs later needs only
        // refreshAdapters, not a reload.
        fullViewFragment.setDataAndPopulateViewPager(ChildPosition, ImagePositionInImagesList, PatientID, ComingFrom);
        gridDisplayAreaFragment.setDataAndPopulateViewPager(ChildPosition, ImagePositionInImagesList, PatientID, ComingFrom);
        tiledViewAreaFragment.setDataAndPopulateViewPager(ChildPosition, ImagePositionInImagesList, PatientID, ComingFrom);

        RelativeLayout rlFull = (RelativeLayout) findViewById(R.id.rl_full);
        RelativeLayout rlGrid = (RelativeLayout) findViewById(R.id.rl_grid);
        RelativeLayout rlComparison = (RelativeLayout) findViewById(R.id.rl_comparison);

        rlFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // While the tag is "Cancel" (grid editing on), tapping this tab does nothing; the
                // user must cancel the selection first.
                if (rlEditing.getTag().toString().equals("Select")) {
                    findViewById(R.id.iv_fullscreen).setBackgroundResource(R.drawable.bb_icon_fullscreen_pressed);
                    findViewById(R.id.iv_gridview).setBackgroundResource(R.drawable.bb_icon_grid);
                    findViewById(R.id.iv_compare).setBackgroundResource(R.drawable.bb_icon_sidebyside);

                    fm.beginTransaction().hide(gridDisplayAreaFragment).commit();
                    fm.beginTransaction().hide(tiledViewAreaFragment).commit();
                    fm.beginTransaction().show(fullViewFragment).commit();

                    fullViewFragment.refreshAdapters();

                    findViewById(R.id.rl_right).setVisibility(View.GONE);

                }


            }
        });


        // Unlike the other two tabs, this handler has no tag check, because the edit toggle
        // belongs to the grid view.
        rlGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.iv_fullscreen).setBackgroundResource(R.drawable.bb_icon_fullscreen);
                findViewById(R.id.iv_gridview).setBackgroundResource(R.drawable.bb_icon_grid_pressed);
                findViewById(R.id.iv_compare).setBackgroundResource(R.drawable.bb_icon_sidebyside);

                fm.beginTransaction().hide(fullViewFragment).commit();
                fm.beginTransaction().hide(tiledViewAreaFragment).commit();
                fm.beginTransaction().show(gridDisplayAreaFragment).commit();

                gridDisplayAreaFragment.refreshAdapters();

                // The button is made visible first and then re-hidden for origins containing
                // "accepted" or "archive".
                findViewById(R.id.rl_right).setVisibility(View.VISIBLE);
                if(ComingFrom.toLowerCase().contains("accepted") || ComingFrom.toLowerCase().contains("archive"))
                    findViewById(R.id.rl_right).setVisibility(View.GONE);
            }
        });


        rlComparison.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same guard as the full tab: the tiled view opens only when grid editing is off.
                if (rlEditing.getTag().toString().equals("Select")) {
                    findViewById(R.id.iv_fullscreen).setBackgroundResource(R.drawable.bb_icon_fullscreen);
                    findViewById(R.id.iv_gridview).setBackgroundResource(R.drawable.bb_icon_grid);
                    findViewById(R.id.iv_compare).setBackgroundResource(R.drawable.bb_icon_sidebyside_pressed);

                    fm.beginTransaction().hide(fullViewFragment).commit();
                    fm.beginTransaction().hide(gridDisplayAreaFragment).commit();
                    fm.beginTransaction().show(tiledViewAreaFragment).commit();

                    tiledViewAreaFragment.refreshAdapters();

                    findViewById(R.id.rl_right).setVisibility(View.GONE);

                }
            }
        });


    }




    /**
     * Switches to the full view in code. Unlike the tab handler it skips the Select/Cancel check,
     * fetches the fragment manager again and also calls setCurrentPosition on the full-view
     * fragment.
     */
    public void performFullViewTabAction() {
        findViewById(R.id.iv_fullscreen).setBackgroundResource(R.drawable.bb_icon_fullscreen_pressed);
        findViewById(R.id.iv_gridview).setBackgroundResource(R.drawable.bb_icon_grid);
        findViewById(R.id.iv_compare).setBackgroundResource(R.drawable.bb_icon_sidebyside);

        fm = getSupportFragmentManager();

        fm.beginTransaction().show(fullViewFragment).commit();
        fm.beginTransaction().hide(gridDisplayAreaFragment).commit();
        fm.beginTransaction().hide(tiledViewAreaFragment).commit();

        fullViewFragment.refreshAdapters();
        fullViewFragment.setCurrentPosition();

        findViewById(R.id.rl_right).setVisibility(View.GONE);

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    String cameraBarColor;

    FullViewAreaFragment fullViewFragment;
    GridDisplayAreaFragment gridDisplayAreaFragment;
    TiledViewAreaFragment tiledViewAreaFragment;
    RelativeLayout rlEditing;
    final int PICK_IMAGE_REQUEST = 1;
    FragmentManager fm;

    /**
     * -1 means the value was not supplied. ImagePositionInImagesList is also set to -1 explicitly
     * when its extra is the text "null".
     */
    int position = -1, ChildPosition = -1, ImagePositionInImagesList = -1;
    int PatientID = -1;
    String ComingFrom = "";
    public static boolean showArchivedImages = false;
}
