/*
 * Takes a photo with the system camera for the screen that asked for it, stores it and hands the
 * result back. onCreate names a fixed file in the external cache and passes a content URI for it
 * to the camera app. onActivityResult reads that same file, shrinks it if needed, and stores the
 * full image and a tile through AppManager. handBack then writes both cache paths and the area
 * flag into static fields of the screen named by "ComingFrom". photoFile is the only state shared
 * between the two callbacks, and the activity finishes after any result.
 */
package com.selvirio.dermlitex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.selvirio.dermlitex.fragments.FullViewAreaFragment;
import com.selvirio.dermlitex.fragments.FullViewCloseupFragment;
import com.selvirio.dermlitex.fragments.GridDisplayAreaFragment;
import com.selvirio.dermlitex.fragments.GridDisplayCloseupFragment;
import com.selvirio.dermlitex.fragments.TiledViewAreaFragment;
import com.selvirio.dermlitex.fragments.TiledViewCloseupFragment;
import com.selvirio.dermlitex.managers.AppManager;

import java.io.File;

/**
 * Started by PermissionActivity with the extras "ComingFrom" and "IsArea" ("true"/"false"). It asks
 * the system camera for a photo into a file, stores the photo and its tile in the cache and hands
 * the paths to the caller's static fields as GalleryPreviewActivity does, then closes. A cancelled
 * capture just closes.
 */
public class CameraActivity extends Activity {

    /**
     * Request code for the capture; onActivityResult handles only results that carry this code.
     */
    final int CAMERA_PIC_REQUEST = 1;
    /**
     * Both stay "" when the extra is missing: an empty comingFrom reaches handBack's default
     * branch, and an empty isArea counts as close-up.
     */
    String comingFrom = "", isArea = "";
    File photoFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getStringExtra("ComingFrom") != null) {
            comingFrom = getIntent().getStringExtra("ComingFrom");
        }
        if (getIntent().getStringExtra("IsArea") != null) {
            isArea = getIntent().getStringExtra("IsArea");
        }
        // A fixed name, so the file is found again if this activity is recreated meanwhile.
        photoFile = new File(getExternalCacheDir(), "camera_photo.jpg");

        // The bundle is null only on first creation, so an activity recreated while the camera is
        // open does not start a second capture and still receives the first one's result.
        if (savedInstanceState == null) {
            // Keeps the re-lock off while the camera app is in front, as for the gallery.
            AppManager.getInstance().setIsGalleryOpened(true);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT set, the camera writes the full-size photo into the file behind
            // this content URI. The authority is the package name plus ".fileprovider".
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
            // Lets the camera app write through the content URI, which it could not do without
            // this grant.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, CAMERA_PIC_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared after a short delay, as the gallery screens do.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppManager.getInstance().setIsGalleryOpened(false);
            }
        }, 3000);

        // A cancelled or failed capture skips storing and the hand-back and only finishes.
        if (requestCode == CAMERA_PIC_REQUEST && resultCode == RESULT_OK) {
            // The file is read through a plain file URI of the same path, not through the
            // FileProvider URI given to the camera.
            Uri uri = Uri.fromFile(photoFile);
            // Read as a gallery pick is.
            Bitmap bitmap = AppManager.getInstance().getBitmapFromUri(uri);
            if (bitmap != null) {
                // Same size rule as GalleryPreviewActivity.
                if (bitmap.getHeight() <= 1200 && bitmap.getWidth() <= 1200)
                    bitmap = AppManager.getInstance().getResizedBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), uri);
                else
                    bitmap = AppManager.getInstance().getResizedBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, uri);

                // Only the exact string "true" means area; "false", "" or anything else stores the
                // photo as a close-up.
                boolean area = isArea.equals("true");
                String photoPath = AppManager.getInstance().storeBitmapToCacheAndGetPathKey(bitmap, area);
                // The tile is made only from a stored full image, so a null path skips it and
                // leaves the tile path null.
                String photoPathTile = photoPath == null ? null : AppManager.getInstance().generateAndStoreTiledBitmapToCacheAndGetPathKey(photoPath, bitmap, area);
                // The caller's fields are written only when both paths exist; otherwise the caller
                // sees no new photo.
                if (photoPathTile != null) {
                    handBack(photoPath, photoPathTile, "" + area);
                }
            }
            // The camera file is removed once the cached copies exist, or once storing fails, so
            // the fixed name is free for the next capture.
            photoFile.delete();
        }
        // Reached on every result, so the caller's screen is shown again whatever happened.
        finish();
    }

    /**
     * Writes the caller's statics exactly as GalleryPreviewActivity's SavingPictureToCache does.
     */
    private void handBack(String photoPath, String photoPathTile, String isArea) {
        // Each fragment name also sets that fragment's comingFromCamera flag. The two activities
        // receive "CameraActivity" in comingFrom instead.
        switch (comingFrom) {
            case "FullViewAreaFragment":
                FullViewAreaFragment.isArea = isArea;
                FullViewAreaFragment.photoPath = photoPath;
                FullViewAreaFragment.photoPathTile = photoPathTile;
                FullViewAreaFragment.comingFromCamera = true;
                break;
            case "FullViewCloseupFragment":
                FullViewCloseupFragment.isArea = isArea;
                FullViewCloseupFragment.photoPath = photoPath;
                FullViewCloseupFragment.photoPathTile = photoPathTile;
                FullViewCloseupFragment.comingFromCamera = true;
                break;
            case "GridDisplayAreaFragment":
                GridDisplayAreaFragment.isArea = isArea;
                GridDisplayAreaFragment.photoPath = photoPath;
                GridDisplayAreaFragment.photoPathTile = photoPathTile;
                GridDisplayAreaFragment.comingFromCamera = true;
                break;
            case "GridDisplayCloseupFragment":
                GridDisplayCloseupFragment.isArea = isArea;
                GridDisplayCloseupFragment.photoPath = photoPath;
                GridDisplayCloseupFragment.photoPathTile = photoPathTile;
                GridDisplayCloseupFragment.comingFromCamera = true;
                break;
            case "TiledViewAreaFragment":
                TiledViewAreaFragment.isArea = isArea;
                TiledViewAreaFragment.photoPath = photoPath;
                TiledViewAreaFragment.photoPathTile = photoPathTile;
                TiledViewAreaFragment.comingFromCamera = true;
                break;
            case "TiledViewCloseupFragment":
                TiledViewCloseupFragment.isArea = isArea;
                TiledViewCloseupFragment.photoPath = photoPath;
                TiledViewCloseupFragment.photoPathTile = photoPathTile;
                TiledViewCloseupFragment.comingFromCamera = true;
                break;
            // This must be the exact tag EditCaseActivity puts in its "ComingFrom" extra, or its
            // photos would fall through to the default branch.
            case "EditCaseActivty":
                // EditCaseActivity.onResume adds the photo when it sees this marker, then restores
                // its own list name.
                EditCaseActivity.comingFrom = "CameraActivity";
                EditCaseActivity.photoPath = photoPath;
                EditCaseActivity.photoPathTile = photoPathTile;
                EditCaseActivity.isArea = isArea;
                break;
            default:
                // Any other value, including "", sends the result to AddCasesActivity with the
                // same marker.
                AddCasesActivity.comingFrom = "CameraActivity";
                AddCasesActivity.photoPath = photoPath;
                AddCasesActivity.photoPathTile = photoPathTile;
                AddCasesActivity.isArea = isArea;
                break;
        }
    }
}
