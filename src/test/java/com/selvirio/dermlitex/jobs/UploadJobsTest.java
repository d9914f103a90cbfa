/*
 * Follows a gallery photo through a saved case to its uploads: an encrypted object under the
 * backend's dermlitex-enc path, an image record on the server, and a file in a local Dropbox
 * folder. It then follows the photo's deletion from the grid. Both tests first call
 * caseWithPhotosUploaded, which fills home, areaPhoto and lostPhoto. Uploads run in
 * TransferService starts that the app requests, so every wait that depends on them goes through
 * waitForUploads, which runs those services on each poll. decrypt, bucketObject and dropboxFile
 * read the stored copies back so their bytes can be compared with the cached photo.
 */
package com.selvirio.dermlitex.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.dropbox.client2.android.AuthActivity;
import com.nostra13.universalimageloader.utils.AESConstants;
import com.selvirio.dermlitex.AddCasesActivity;
import com.selvirio.dermlitex.AllCasesActivity;
import com.selvirio.dermlitex.AreaImageDisplayActivity;
import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.GalleryPreviewActivity;
import com.selvirio.dermlitex.HelperDataModels.Image;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.LoginActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.database.DermlitexDatabase;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    /**
     * The one password used by the account each test signs up.
     */
    private static final String PASSWORD = "secret1";

    /**
     * Kept so that the tests can pause and resume the signed-in home screen and click its tabs.
     */
    private ActivityController<HomeActivity> home;
    /** Path keys of the area photo (uploaded) and of the close-up photo (its cached files lost). */
    private String areaPhoto, lostPhoto;

    /**
     * Uses the context held by AppManager, so the static helpers need no activity reference.
     */
    private static DatabaseManager db() {
        return DatabaseManager.getInstance(AppManager.getInstance().getContext());
    }

    /**
     * Scans every image row for an exact URL match. A null result means the row is gone, which is
     * how the dropped close-up and the deleted photo are checked.
     */
    private static Image row(String url) {
        for (Image image : db().getAllImagesInDatabase()) {
            if (image.getImage_url().equals(url)) return image;
        }
        return null;
    }

    /** The host's part: Robolectric runs no service by itself, so each TransferService start the app asked for is run here. */
    private static void runTransferServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each pending start is taken off the queue and run once, with create and then
        // startCommand. The loop ends only when the queue is empty, so starts queued during a run
        // are also handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(TransferService.class, intent).create().startCommand(0, 1);
        }
    }

    private static void waitForUploads(String what, final Callable<Boolean> done) {
        waitFor(what, () -> {
            runTransferServices();
            // The condition only counts once no sync is marked as running.
            return !BaseActivity.isSynchingAlreadyInProcess && done.call();
        });
    }

    /** Plays the gallery: the dialog_choose_image dialog is showing; a small PNG file is picked and saved in the preview. */
    private static String pickPhoto(ActivityController<AddCasesActivity> addCase, int rgb) throws Exception {
        // Tapping the gallery option fires a picker intent. Its result is a file Uri for a 40×30
        // PNG written into the app's files directory.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_gallery).performClick();
        Intent chooser = shadowOf(addCase.get()).getNextStartedActivity();
        BufferedImage png = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // Every pixel gets the same colour, and the two calls use different colours so the two
        // photos differ.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) png.setRGB(x, y, rgb);
        File file = File.createTempFile("pick", ".png", RuntimeEnvironment.getApplication().getFilesDir());
        ImageIO.write(png, "png", file);
        shadowOf(addCase.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        final GalleryPreviewActivity preview = follow(addCase.get(), GalleryPreviewActivity.class);
        click(preview, R.id.tv_save);
        // After the preview finishes, AddCasesActivity is paused and resumed, and only then is the
        // path key read from the static photoPath.
        waitFor("photo saved", () -> preview.isFinishing());
        addCase.pause().resume();
        return AddCasesActivity.photoPath;
    }

    /**
     * A new user links Dropbox and turns its uploads on in Settings, then adds a case to the own
     * patient with an area photo and a close-up photo from the gallery; the close-up's cached files
     * are gone before the case is saved. Returns once the sync and the uploads after it are done.
     */
    private void caseWithPhotosUploaded() throws Exception {
        String name = uniqueName("upl");
        signUp(name, PASSWORD, "Uma");
        home = signInHome(start(LoginActivity.class), name, PASSWORD);
        // The first sync is over once the doSync flag clears, and transfer services run while
        // waiting.
        waitForUploads("first sync", () -> !AppManager.getInstance().getIsDoSync());

        click(home.get(), R.id.ll_tabs_settings);
        click(home.get(), R.id.rl_login_dropbox);
        // The Dropbox login starts an activity from the application. Home is paused while
        // AuthActivity runs with that intent and then resumed, after which it must read Logout
        // dropbox.
        Intent auth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        home.pause();
        Robolectric.buildActivity(AuthActivity.class, auth).setup();
        home.resume();
        assertEquals("Logout dropbox", text(home.get(), R.id.tv_login_dropbox));
        ((SwitchCompat) home.get().findViewById(R.id.sw_allow_dropbox_uploads)).performClick();
        // The uploads switch has just been turned on, and the sync that follows is awaited.
        waitForUploads("sync", () -> !AppManager.getInstance().getIsDoSync());

        // The storage permission is granted before any photo is picked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(home.get(), R.id.ll_tabs_patients);
        final ListView patients = (ListView) home.get().findViewById(R.id.lv_patients);
        waitFor("own patient listed", () -> patients.getAdapter() != null && patients.getAdapter().getCount() > 0);
        // Tapping the first row, the user's own patient, starts AddCasesActivity, which is built
        // from that intent.
        patients.performItemClick(patients.getChildAt(0), 0, 0);
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        ActivityController<AddCasesActivity> addCase = Robolectric.buildActivity(AddCasesActivity.class, next).setup();
        type(addCase.get(), R.id.et_area_nickname, "Mole");
        // iv_add_area followed by a pick gives the area photo, and iv_add_case followed by a pick
        // gives the close-up.
        click(addCase.get(), R.id.iv_add_area);
        areaPhoto = pickPhoto(addCase, 0x2040C0);
        click(addCase.get(), R.id.iv_add_case);
        lostPhoto = pickPhoto(addCase, 0x20C040);
        // The close-up's cached file and its tile, whose path is set by the latest pick, are
        // deleted before saving. Both deletes must succeed, which shows the files existed.
        assertTrue(AppManager.getInstance().getBitmapFromCache(lostPhoto).delete());
        assertTrue(AppManager.getInstance().getBitmapFromCache(AddCasesActivity.photoPathTile).delete());

        click(addCase.get(), R.id.btn_add_case);
        // The uploads are done when the lost close-up's row is gone and the area photo is marked
        // as uploaded to Dropbox.
        waitForUploads("uploads", () -> row(lostPhoto) == null && db().checkIfImageAlreadyUploadedOnDropbox(areaPhoto));
    }

    private static byte[] decrypt(byte[] stored) throws Exception {
        // The key is the SHA-256 digest of cryptoPass in UTF-8, which is 32 bytes. The first 16
        // stored bytes are the IV, and the rest is PKCS5-padded ciphertext.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(AESConstants.cryptoPass.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(stored, 0, 16));
        return cipher.doFinal(stored, 16, stored.length - 16);
    }

    private static byte[] bucketObject(String key) throws Exception {
        // Reads the whole object from the backend URL in 8 KB chunks until end of stream. The
        // try-with-resources statement closes the stream.
        try (InputStream in = new URL(System.getProperty("dermlitex.backend") + "/dermlitex-enc/" + key).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static File dropboxFile(Image image) {
        // The expected name is built from the case's patient id, the case id and the image id. For
        // example, patient 3, case 7 and image 12 give PID_3_Case_7_Img_12.jpeg in
        // dermlitex.dropbox.dir.
        int patient = db().getPatientIDOfGivenCase(image.getCase_id());
        return new File(System.getProperty("dermlitex.dropbox.dir"),
                "PID_" + patient + "_Case_" + image.getCase_id() + "_Img_" + image.getImage_id() + ".jpeg");
    }

    private static View rowWithText(ListView list, String text) {
        // Only children that are currently laid out are searched. If no child contains the text,
        // the method fails and reports the list's whole text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textOf(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + textOf(list));
    }

    private static String textOf(View view) {
        // Collects depth-first the text of every TextView under the view, one per line. Views that
        // are neither text views nor groups add nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(textOf(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void newPhotosGoToS3TheServerAndDropbox() throws Exception {
        caseWithPhotosUploaded();
        Image area = row(areaPhoto);
        assertTrue("server image id", area.getImage_id() > 0 && area.getImage_id() != 100);
        assertNull("lost close-up dropped", row(lostPhoto));
        // Exactly one image is registered on the server, the area photo, because the lost close-up
        // was never registered.
        JsonArray registered = serverRecords("images");
        assertEquals(1, registered.size());
        assertEquals(area.getImage_id(), registered.get(0).getAsJsonObject().get("image_id").getAsInt());
        byte[] photo = Files.readAllBytes(AppManager.getInstance().getBitmapFromCache(areaPhoto).toPath());
        // The bucket key is the last path segment of the photo's path key. Both the decrypted
        // bucket object and the Dropbox file must match the cached bytes.
        String key = areaPhoto.substring(areaPhoto.lastIndexOf('/') + 1);
        assertArrayEquals(photo, decrypt(bucketObject(key)));
        assertArrayEquals(photo, Files.readAllBytes(dropboxFile(area).toPath()));

        // Another sync: the photo, which has its server id now, is not uploaded again.
        AppManager.getInstance().setDoSync(true);
        // Clicking the home tab with the flag set starts another sync. No new service start and an
        // unchanged image id show the photo was not uploaded again.
        click(home.get(), R.id.ll_tabs_home);
        waitForSyncEnd(); // the upload pass this sync started has run too
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(area.getImage_id(), row(areaPhoto).getImage_id());
    }

    @Test
    public void photoDeletedInTheGridLeavesDropboxAndTheServer() throws Exception {
        caseWithPhotosUploaded();
        // The Dropbox path is taken now, because dropboxFile needs the image row, which the
        // deletion removes.
        final File dropbox = dropboxFile(row(areaPhoto));
        assertTrue(dropbox.exists());

        click(home.get(), R.id.ll_tabs_home);
        // Navigates from the Home list's All Cases row to the Mole case's area icon, then to the
        // photo viewer, where rl_grid and rl_right are clicked before the first grid photo is
        // selected.
        ListView homeList = (ListView) home.get().findViewById(R.id.lvExp);
        View allCases = rowWithText(homeList, "All Cases");
        homeList.performItemClick(allCases, homeList.getPositionForView(allCases), 0);
        AllCasesActivity cases = follow(home.get(), AllCasesActivity.class);
        rowWithText((ListView) cases.findViewById(R.id.lv_exp), "Mole").findViewById(R.id.iv_add_area).performClick();
        AreaImageDisplayActivity photos = follow(cases, AreaImageDisplayActivity.class);
        click(photos, R.id.rl_grid);
        click(photos, R.id.rl_right);
        View grid = photos.getSupportFragmentManager().findFragmentById(R.id.fragment_gridview).getView();
        ((GridView) grid.findViewById(R.id.gv_content)).getChildAt(0).findViewById(R.id.iv_select_image).performClick();
        // The trash button opens a list dialog whose item 1 is the permanent deletion of the one
        // selected photo.
        grid.findViewById(R.id.rl_trash).performClick();
        settle();
        ListView sheet = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Delete 1 Photo(s) Permanently", sheet.getAdapter().getItem(1));
        shadowOf(sheet).performItemClick(1);
        // Deletion removes both the Dropbox file and the image row, and leaves no Dropbox deletion
        // pending.
        waitFor("photo removed", () -> !dropbox.exists() && row(areaPhoto) == null);
        assertEquals("no Dropbox deletion left waiting", 0, DermlitexDatabase.getInstance(photos).getItemsFromDropboxTableToDelete().size());

        // The server keeps the image record until the next sync, which starts when the viewer is
        // left through tv_left.
        assertEquals(1, serverRecords("images").size());
        click(photos, R.id.tv_left); // backing out of the viewer syncs
        waitForSyncEnd();
        assertEquals(0, serverRecords("images").size());
    }
}
