/*
 * Shows an image chosen elsewhere for preview, lets the user swap it for another gallery image,
 * and on save writes it to cache as a full image and a tiled image. A caller must set the static
 * bitmap, uri, isArea and comingFrom before launching, since onCreate reads them at once. onCreate
 * and onActivityResult both scale the shared static bitmap by the same rule. The save task then
 * writes it to cache in the background and copies both path keys into static fields of the screen
 * named by comingFrom before going back.
 */
package com.selvirio.dermlitex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirio.dermlitex.fragments.FullViewAreaFragment;
import com.selvirio.dermlitex.fragments.FullViewCloseupFragment;
import com.selvirio.dermlitex.fragments.GridDisplayAreaFragment;
import com.selvirio.dermlitex.fragments.GridDisplayCloseupFragment;
import com.selvirio.dermlitex.fragments.TiledViewAreaFragment;
import com.selvirio.dermlitex.fragments.TiledViewCloseupFragment;
import com.selvirio.dermlitex.managers.AppManager;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shares its input and output with other screens through static fields, not intent extras, so
 * these values outlive each instance.
 */
public class GalleryPreviewActivity extends BaseActivity {

    /**
     * Read in onCreate with no null check, so a caller must set it first; it is replaced after
     * each resize or new pick.
     */
    public static Bitmap bitmap;
    public static Uri uri;
    /**
     * Picks the green "Area" or the blue "Closeup" look, and is passed to the cache calls and to
     * each target screen as the string "true" or "false".
     */
    public static boolean isArea = false;
    /**
     * Matched exactly in onPostExecute to choose which screen gets the saved paths; any value not
     * matched, including the empty default, goes to AddCasesActivity.
     */
    public static String comingFrom = "";
    /**
     * Both paths are set in the save task's doInBackground, and a null in either one means the
     * save failed.
     */
    public static String capturedImagePath = "";
    public static String capturedImagePathTile = "";
    ImageView ivPreview;
    /**
     * Request code passed to startActivityForResult; onActivityResult does not check it.
     */
    final int PICK_IMAGE_REQUEST = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_preview);
        RelativeLayout rlHeader = (RelativeLayout) findViewById(R.id.header);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Status bar colouring needs API 21, so older devices only get the header text, not the
        // colour.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (isArea) {
                window.setStatusBarColor(Color.parseColor("#5FCA97"));
                rlHeader.setBackgroundColor(Color.parseColor("#5FCA97"));
            } else {
                window.setStatusBarColor(Color.parseColor("#11BFEB"));
                rlHeader.setBackgroundColor(Color.parseColor("#11BFEB"));
            }
        }
        TextView tvHeader = (TextView) findViewById(R.id.tv_header);
        tvHeader.setVisibility(View.VISIBLE);
        if (isArea) {
            tvHeader.setText("Cases | Area");
        } else {
            tvHeader.setText("Cases | Closeup");
        }

        ivPreview = (ImageView) findViewById(R.id.iv_preview_gallery);
        TextView tvSave = (TextView) findViewById(R.id.tv_save);
        TextView tvRetake = (TextView) findViewById(R.id.tv_retake);
        TextView tvLeft = (TextView) findViewById(R.id.tv_left);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);

        // Images whose sides are both at most 1200 are passed at their own size; larger ones are
        // halved on each side, e.g. 2000x1500 becomes 1000x750, and 1200x800 stays 1200x800.
        if (bitmap.getHeight() <= 1200 && bitmap.getWidth() <= 1200)
            bitmap = AppManager.getInstance().getResizedBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), uri);
        else
            bitmap = AppManager.getInstance().getResizedBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, uri);

        // The resize result is shown only when it is not null.
        if (bitmap != null)
            ivPreview.setImageBitmap(bitmap);

        // Saving runs in an AsyncTask so the cache writes stay off the UI thread.
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SavingPictureToCache savePicture = new SavingPictureToCache();
                savePicture.execute();
            }
        });

        // Retake opens the system picker again; the new image arrives in onActivityResult.
        tvRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });

        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the app-wide gallery-opened flag before the picker starts; onActivityResult clears it 3
     * seconds after a picked image comes back.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        AppManager.getInstance().setIsGalleryOpened(true);
        if (Build.VERSION.SDK_INT >= 19) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
        PermissionActivity.isPermissionActivityOnTop = false;
    }

    /**
     * Acts on any OK result that carries a data URI; cancelled picks change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            if (data.getData() != null) {

                // The view is cleared before the old bitmap is recycled, because drawing a
                // recycled bitmap throws.
                if(ivPreview != null){
                    ivPreview.setImageResource(android.R.color.transparent);
                }

                // This local uri hides the static one, so the static uri keeps the first image's
                // value while the resize uses the new one.
                Uri uri = data.getData();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
                bitmap = AppManager.getInstance().getBitmapFromUri(uri);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);

                // Same size rule as onCreate: both sides at most 1200 stay as they are, otherwise
                // each side is halved.
                if (bitmap.getHeight() <= 1200 && bitmap.getWidth() <= 1200)
                    bitmap = AppManager.getInstance().getResizedBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), uri);
                else
                    bitmap = AppManager.getInstance().getResizedBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, uri);

                ivPreview.setImageBitmap(bitmap);

                // The Handler is made on the main thread, so the Runnable posted from the timer
                // thread runs there.
                final Handler mTimerHandler = new Handler();

                // Clear the gallery-opened flag after a short delay
                final Timer mTimer = new Timer();
                // Runs once after 3000 ms on the Timer's own thread, cancels the timer, then posts
                // the flag reset to the main thread.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mTimer.cancel();
                        mTimerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("onActivityResult() GalleryPreview");
                                AppManager.getInstance().setIsGalleryOpened(false);
                            }
                        });
                    }
                }, 3000);
            }
        }
    }

    /**
     * Writes the shared bitmap to cache, then hands the resulting path keys to the calling screen
     * on the main thread.
     */
    private class SavingPictureToCache extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            showProgress(GalleryPreviewActivity.this, "Saving...");
            // Cleared before doInBackground may recycle the bitmap the view is still showing.
            ivPreview.setImageResource(android.R.color.transparent);

        }

        @Override
        protected String doInBackground(String... strings) {

            if (bitmap != null) {
                capturedImagePath = AppManager.getInstance().storeBitmapToCacheAndGetPathKey(bitmap, isArea);
                // The tiled image is made only when the full image was stored; otherwise both
                // paths stay null.
                capturedImagePathTile = capturedImagePath == null ? null : AppManager.getInstance().generateAndStoreTiledBitmapToCacheAndGetPathKey(capturedImagePath, bitmap, isArea);

                // After this the static field still refers to the bitmap, now recycled unless the
                // test screen takes it.
                if (!bitmap.isRecycled() && !comingFrom.equals("TestActivity")) {
                    bitmap.recycle();
                }
            }
            return null;
        }

        /**
         * If either path is null, it goes back without handing anything on, so the caller's fields
         * keep their old values.
         */
        @Override
        protected void onPostExecute(String strings) {
            hideProgress();
            if (capturedImagePath == null || capturedImagePathTile == null) {
                onBackPressed();
                return;
            }

            // Each known caller gets the area flag, both path keys and a came-from-camera marker
            // in its own static fields, then this screen closes so the caller reads them when it
            // resumes.
            if (comingFrom.equals("FullViewAreaFragment")) {
                FullViewAreaFragment.isArea = "" + isArea;
                FullViewAreaFragment.photoPath = capturedImagePath;
                FullViewAreaFragment.photoPathTile = capturedImagePathTile;
                FullViewAreaFragment.comingFromCamera = true;
                onBackPressed();
            } else if (comingFrom.equals("FullViewCloseupFragment")) {
                FullViewCloseupFragment.isArea = "" + isArea;
                FullViewCloseupFragment.photoPath = capturedImagePath;
                FullViewCloseupFragment.photoPathTile = capturedImagePathTile;
                FullViewCloseupFragment.comingFromCamera = true;
                onBackPressed();
            } else if (comingFrom.equals("GridDisplayAreaFragment")) {
                GridDisplayAreaFragment.isArea = "" + isArea;
                GridDisplayAreaFragment.photoPath = capturedImagePath;
                GridDisplayAreaFragment.photoPathTile = capturedImagePathTile;
                GridDisplayAreaFragment.comingFromCamera = true;
                onBackPressed();
            } else if (comingFrom.equals("GridDisplayCloseupFragment")) {
                GridDisplayCloseupFragment.isArea = "" + isArea;
                GridDisplayCloseupFragment.photoPath = capturedImagePath;
                GridDisplayCloseupFragment.photoPathTile = capturedImagePathTile;
                GridDisplayCloseupFragment.comingFromCamera = true;
                onBackPressed();
            } else if (comingFrom.equals("TiledViewAreaFragment")) {
                TiledViewAreaFragment.isArea = "" + isArea;
                TiledViewAreaFragment.photoPath = capturedImagePath;
                TiledViewAreaFragment.photoPathTile = capturedImagePathTile;
                TiledViewAreaFragment.comingFromCamera = true;
                onBackPressed();
            } else if (comingFrom.equals("TiledViewCloseupFragment")) {
                TiledViewCloseupFragment.isArea = "" + isArea;
                TiledViewCloseupFragment.photoPath = capturedImagePath;
                TiledViewCloseupFragment.photoPathTile = capturedImagePathTile;
                TiledViewCloseupFragment.comingFromCamera = true;
                onBackPressed();
            } else if (comingFrom.equals("EditCaseActivty")) {
                // The edit screen is told the image came from "CameraActivity", so it is handled
                // like a camera capture.
                EditCaseActivity.comingFrom = "CameraActivity";
                EditCaseActivity.photoPath = capturedImagePath;
                EditCaseActivity.photoPathTile = capturedImagePathTile;
                EditCaseActivity.isArea = "" + isArea;
                onBackPressed();
            } else if (comingFrom.equals("TestActivity")) {
                TestActivity.commingFromCamera = true;
                TestActivity.photoPath = capturedImagePath;
                TestActivity.photoPathTile = capturedImagePathTile;
                TestActivity.isArea = "" + isArea;
                // Only this branch passes the bitmap on, and it is the one branch where
                // doInBackground skipped the recycle.
                TestActivity.bitmapLarge = bitmap;
                onBackPressed();
            } else {
                AddCasesActivity.comingFrom = "CameraActivity";
                AddCasesActivity.photoPath = capturedImagePath;
                AddCasesActivity.photoPathTile = capturedImagePathTile;
                AddCasesActivity.isArea = "" + isArea;
                onBackPressed();
            }

        }
    }

}
