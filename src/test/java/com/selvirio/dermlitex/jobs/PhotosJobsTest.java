/*
 * Tests a case's photos as the user meets them. Covered are the full, grid and comparison tabs,
 * full screen, the close-up stamp, adding from gallery or camera, and archiving, recovering and
 * deleting. caseWithPhotos builds the common start and returns the All Cases screen. It signs up,
 * adds a case "Mole" with a blue area photo and a green close-up from the gallery, and waits for
 * the sync. The host JVM plays gallery and camera by writing one-colour images with ImageIO.
 * colour then reads a shown bitmap back, so each check can tell which photo, or what overlay, is
 * on screen.
 */
package com.selvirio.dermlitex.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.selvirio.dermlitex.*;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HelperDataModels.Image;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A case's photos. Test method names must not contain "area" or "closeup": Robolectric
 * puts them in the cache path, and the app tells area and close-up photos apart by those words.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosJobsTest {

    /**
     * RGB values without alpha. BLUE has red 32, green 64, blue 192; GREEN has red 32, green 192,
     * blue 64. colour tells them apart by the strongest channel.
     */
    private static final int BLUE = 0x2040C0, GREEN = 0x20C040;

    /** The host plays the gallery and the camera app: a one-colour image written to a file. */
    private static File image(File file, int rgb, String format) throws Exception {
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D pen = image.createGraphics();
        // java.awt.Color(int) reads bits 0-23 as RGB with full alpha, so the fill is opaque.
        pen.setColor(new java.awt.Color(rgb));
        pen.fillRect(0, 0, 200, 150);
        // ImageIO picks the writer by the format name: "png" for gallery picks, "jpg" for the
        // camera shot.
        ImageIO.write(image, format, file);
        return file;
    }

    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        settle();
    }

    /** In the open dialog_choose_image: Gallery, pick a photo, Save it in the preview, back to the screen. */
    private static void pickFromGallery(Activity screen, int rgb) throws Exception {
        clickInDialog(R.id.rl_gallery);
        File file = image(File.createTempFile("pick", ".png", screen.getFilesDir()), rgb, "png");
        ShadowActivity shadow = shadowOf(screen);
        // Answers the intent that the Gallery row started, handing back the file's uri as a picker
        // would.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        GalleryPreviewActivity preview = follow(screen, GalleryPreviewActivity.class);
        click(preview, R.id.tv_save);
        // The preview finishes once its save is done; only then is the calling screen brought
        // back.
        waitFor("photo saved", preview::isFinishing);
        backTo(screen);
    }

    private static String textOf(View view) {
        // Each text ends in a newline. Views that are neither TextView nor ViewGroup add nothing,
        // because the loop condition stops at once for them.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            s.append(textOf(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }

    private static View rowWithText(ViewGroup list, String text) {
        // Only attached child views are searched, and the first row containing the text is
        // returned.
        for (int i = 0; i < list.getChildCount(); i++)
            if (textOf(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row " + text + " in " + textOf(list));
    }

    /** A signed-in user whose own patient has a case "Mole" with an area (blue) and a close-up (green) gallery photo. */
    private static AllCasesActivity caseWithPhotos() throws Exception {
        String name = uniqueName("pho");
        HomeActivity home = signIn(signUp(name, "secret1", "Pia"), name, "secret1");
        // Storage permission is granted before any photo step runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ListView patients = (ListView) home.findViewById(R.id.lv_patients);
        // getChildAt(0) below needs a row to exist, so this waits on the adapter having one.
        waitFor("own patient listed", () -> patients.getAdapter().getCount() > 0);
        patients.performItemClick(patients.getChildAt(0), 0, 0);
        AddCasesActivity addCase = follow(home, AddCasesActivity.class);
        type(addCase, R.id.et_area_nickname, "Mole");
        // The area icon followed by a blue pick gives the area photo; the case icon followed by
        // green gives the close-up.
        click(addCase, R.id.iv_add_area);
        pickFromGallery(addCase, BLUE);
        click(addCase, R.id.iv_add_case);
        pickFromGallery(addCase, GREEN);
        click(addCase, R.id.btn_add_case);
        // A nonzero case id shows the server has numbered the case.
        waitFor("case synced", () -> theCase().getCase_id() != 0 && !BaseActivity.isSynchingAlreadyInProcess);
        click(home, R.id.ll_tabs_home);
        ListView homeList = (ListView) home.findViewById(R.id.lvExp);
        View allCases = rowWithText(homeList, "All Cases");
        // getPositionForView turns the found row view back into the adapter position the click
        // expects.
        homeList.performItemClick(allCases, homeList.getPositionForView(allCases), 0);
        return follow(home, AllCasesActivity.class);
    }

    private static CaseModel theCase() {
        // Index 0 is the own patient; the case returned is the first in its "AllCases" list.
        int patientId = AppManager.getInstance().getPatientsListDecrypted().get(0).getPatient_id();
        return AppManager.getInstance().getCurrentDataList("AllCases", patientId).get(0);
    }

    private static <T extends Activity> T openFromRow(AllCasesActivity cases, int thumbnail, Class<T> screen) {
        // The thumbnail id picks the screen: iv_add_area opens the area photos, iv_add_closeup the
        // close-ups.
        rowWithText((ListView) cases.findViewById(R.id.lv_exp), "Mole").findViewById(thumbnail).performClick();
        return follow(cases, screen);
    }

    private static View tab(FragmentActivity screen, int fragmentId) {
        return screen.getSupportFragmentManager().findFragmentById(fragmentId).getView();
    }

    private static boolean visible(FragmentActivity screen, int fragmentId) {
        return screen.getSupportFragmentManager().findFragmentById(fragmentId).isVisible();
    }

    private static ViewPager pager(FragmentActivity screen, int fragmentId, int pagerId) {
        return (ViewPager) tab(screen, fragmentId).findViewById(pagerId);
    }

    /** The image view on a page of the pager, or null while that page has no view. */
    private static ImageView page(ViewPager pager, int index, int imageId) {
        View view = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).getView();
        return view == null ? null : (ImageView) view.findViewById(imageId);
    }

    /** Waits until a page of the pager shows a photo and returns the colour of its centre column: "red", "green" or "blue". */
    private static String shown(ViewPager pager, int index, int imageId) {
        waitFor("photo shown", () -> {
            ImageView view = page(pager, index, imageId);
            // Waits past loading: the page view exists, is visible, and holds a bitmap.
            return view != null && view.getVisibility() == View.VISIBLE && view.getDrawable() instanceof BitmapDrawable;
        });
        return colour(page(pager, index, imageId));
    }

    private static String colour(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Samples the middle column a quarter of the way down.
        int p = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 4);
        // Red wins only if it beats both other channels; otherwise green if it is above blue, else
        // blue. BLUE (32, 64, 192) reads blue, GREEN (32, 192, 64) reads green.
        return Color.red(p) > Color.green(p) && Color.red(p) > Color.blue(p) ? "red" : Color.green(p) > Color.blue(p) ? "green" : "blue";
    }

    /** A finger's tap: down and up on the same spot. */
    private static void tap(View view) {
        // Both events share downTime t, so they form one gesture. The up comes 40 ms later at the
        // same point (20, 20) in view coordinates, with no meta state.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 20, 0));
        settle();
    }

    @Test
    public void viewPhotos() throws Exception {
        AreaImageDisplayActivity area = openFromRow(caseWithPhotos(), R.id.iv_add_area, AreaImageDisplayActivity.class);
        ViewPager full = pager(area, R.id.fragment_fullview, R.id.vpPager);
        // The case holds one area photo, so the pager has one page, showing the blue pick.
        assertEquals(1, full.getAdapter().getCount());
        assertEquals("blue", shown(full, 0, R.id.iv_item));

        click(area, R.id.rl_grid);
        // Each tab button makes its fragment visible and hides the full view.
        assertTrue(visible(area, R.id.fragment_gridview) && !visible(area, R.id.fragment_fullview));
        GridView grid = (GridView) tab(area, R.id.fragment_gridview).findViewById(R.id.gv_content);
        assertTrue(textOf(grid), textOf(grid).contains("1 Area Photos"));
        ImageView tile = (ImageView) grid.getChildAt(0).findViewById(R.id.iv_item);
        // Waits for the tile's bitmap before clicking it.
        waitFor("tile shown", () -> tile.getDrawable() instanceof BitmapDrawable);
        tile.performClick();
        settle();
        assertTrue("the grid's photo opens the full view", visible(area, R.id.fragment_fullview) && !visible(area, R.id.fragment_gridview));

        click(area, R.id.rl_comparison);
        assertTrue(visible(area, R.id.fragment_tiledview) && !visible(area, R.id.fragment_fullview));
        assertEquals("blue", shown(pager(area, R.id.fragment_tiledview, R.id.vpPagerUpper), 0, R.id.iv_upper));
        assertEquals("blue", shown(pager(area, R.id.fragment_tiledview, R.id.vpPagerLower), 0, R.id.iv_lower));
        // A touch gesture on the upper tile, not a click, opens the full-screen view.
        tap(page(pager(area, R.id.fragment_tiledview, R.id.vpPagerUpper), 0, R.id.iv_upper));
        ViewPager big = (ViewPager) follow(area, FullScreenViewActivity.class).findViewById(R.id.vpPager);
        assertEquals("a tile opens its case's photo full screen", "blue", shown(big, 0, R.id.iv_item));
    }

    @Test
    public void fullScreenAndStamp() throws Exception {
        AllCasesActivity cases = caseWithPhotos();
        AreaImageDisplayActivity area = openFromRow(cases, R.id.iv_add_area, AreaImageDisplayActivity.class);
        tab(area, R.id.fragment_fullview).findViewById(R.id.iv_capture).performClick();
        // Adds the green photo as a second area photo.
        pickFromGallery(area, GREEN);
        ViewPager photos = pager(area, R.id.fragment_fullview, R.id.vpPager);
        // New photos come first, so page 1 is the original blue photo.
        photos.setCurrentItem(1);
        shown(photos, 1, R.id.iv_item);
        tap(page(photos, 1, R.id.iv_item));
        FullScreenViewActivity fullScreen = follow(area, FullScreenViewActivity.class);
        ViewPager big = (ViewPager) fullScreen.findViewById(R.id.vpPager);
        assertEquals(2, big.getAdapter().getCount());
        // Full screen gets both photos and opens at the tapped page, index 1.
        assertEquals("opens at the tapped photo", 1, big.getCurrentItem());
        assertEquals("blue", shown(big, 1, R.id.iv_item));
        tap(page(big, 1, R.id.iv_item));
        // A tap on the full-screen photo closes that screen.
        assertTrue(fullScreen.isFinishing());

        CloseupImageDisplayActivity closeup = openFromRow(cases, R.id.iv_add_closeup, CloseupImageDisplayActivity.class);
        ViewPager closeups = pager(closeup, R.id.fragment_fullview_c, R.id.vpPager);
        assertEquals(1, closeups.getAdapter().getCount());
        // The close-up itself is green, yet the sampled pixel reads red while the stamp's mark is
        // on.
        assertEquals("cross-hair drawn", "red", shown(closeups, 0, R.id.iv_item));
        View stamp = ((FragmentStatePagerAdapter) closeups.getAdapter()).getItem(0).getView().findViewById(R.id.iv_dermlite_stemp_button);
        stamp.performClick();
        // Each stamp click toggles the mark: off gives the plain green back, and on again gives
        // red.
        assertEquals("cross-hair taken off", "green", colour(page(closeups, 0, R.id.iv_item)));
        stamp.performClick();
        assertEquals("red", colour(page(closeups, 0, R.id.iv_item)));

        click(closeup, R.id.rl_grid);
        // rl_right enters Select mode, which the trash action needs.
        click(closeup, R.id.rl_right);
        trash(tab(closeup, R.id.fragment_gridview_c), "Archive 1 Photo(s) Permanently");
        click(closeup, R.id.rl_full);
        tab(closeup, R.id.fragment_fullview_c).findViewById(R.id.iv_capture).performClick();
        pickFromGallery(closeup, BLUE);
        // The archived close-up stays out of the pager, so only the new blue one is counted.
        assertEquals("the new photo alone: the archived one stays hidden", 1, closeups.getAdapter().getCount());
    }

    @Test
    public void addPhotoFromGallery() throws Exception {
        AreaImageDisplayActivity area = openFromRow(caseWithPhotos(), R.id.iv_add_area, AreaImageDisplayActivity.class);
        click(area, R.id.rl_grid);
        // The capture icon on the grid tab opens the same choose-image dialog as in the full view.
        tab(area, R.id.fragment_gridview).findViewById(R.id.iv_capture).performClick();
        pickFromGallery(area, GREEN);
        assertTrue(textOf(tab(area, R.id.fragment_gridview)).contains("2 Area Photos"));
        click(area, R.id.rl_full);
        ViewPager photos = pager(area, R.id.fragment_fullview, R.id.vpPager);
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals("green", shown(photos, 0, R.id.iv_item));
        // Counts this case's area rows (is_closeup 0) whose image file exists on disk.
        int stored = 0, caseId = theCase().getCase_id();
        for (Image image : DatabaseManager.getInstance(area).getAllImagesInDatabase())
            if (image.getCase_id() == caseId && image.getIs_closeup() == 0 && new File(Uri.parse(image.getImage_url()).getPath()).exists())
                stored++;
        // Two photos, each stored as a full image and a tile, give 4 rows.
        assertEquals("two photos, each with its tile, in the database and the cache", 4, stored);

        click(area, R.id.rl_comparison);
        // The comparison pager lists both area photos too.
        assertEquals(2, (pager(area, R.id.fragment_tiledview, R.id.vpPagerUpper)).getAdapter().getCount());
    }

    @Test
    public void addPhotoFromCamera() throws Exception {
        AreaImageDisplayActivity area = openFromRow(caseWithPhotos(), R.id.iv_add_area, AreaImageDisplayActivity.class);
        View capture = tab(area, R.id.fragment_fullview).findViewById(R.id.iv_capture);
        capture.performClick();
        clickInDialog(R.id.rl_camera);
        PermissionActivity asking = follow(area, PermissionActivity.class);
        // Robolectric records the permission request on the shadow and also as a started activity
        // with ACTION_REQUEST_PERMISSIONS, which is checked next.
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(asking).getNextStartedActivity().getAction());
        // A denial must toast, close the permission screen and start no camera.
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please Grant Permission(s)", ShadowToast.getTextOfLatestToast());
        assertTrue(asking.isFinishing());
        assertNull("no camera", shadowOf(asking).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        capture.performClick();
        clickInDialog(R.id.rl_camera);
        // With the permission already granted, the permission screen passes straight on to
        // CameraActivity.
        CameraActivity camera = follow(follow(area, PermissionActivity.class), CameraActivity.class);
        Intent shot = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        File shotFile = image(new File(camera.getCacheDir(), "shot.jpg"), GREEN, "jpg");
        // Writes the JPEG bytes to the EXTRA_OUTPUT uri, the place a camera app saves its shot.
        try (java.io.OutputStream out = camera.getContentResolver()
                .openOutputStream((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(java.nio.file.Files.readAllBytes(shotFile.toPath()));
        }
        // The result carries no data; the photo sits at the output uri.
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        backTo(area);
        ViewPager photos = pager(area, R.id.fragment_fullview, R.id.vpPager);
        // The camera photo joins the blue one and comes first.
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals("green", shown(photos, 0, R.id.iv_item));
    }

    /** On the grid in Select mode: ticks the first photo, opens the trash's action sheet and picks the action. */
    private static void trash(View grid, String action) {
        ((GridView) grid.findViewById(R.id.gv_content)).getChildAt(0).findViewById(R.id.iv_select_image).performClick();
        grid.findViewById(R.id.rl_trash).performClick();
        settle();
        // The trash button opens an action sheet as an AlertDialog list.
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter actions = sheet.getListView().getAdapter();
        int i = 0;
        while (i < actions.getCount() && !actions.getItem(i).equals(action)) i++;
        assertTrue("no " + action + " in the action sheet", i < actions.getCount());
        shadowOf(sheet).clickOnItem(i);
        settle();
    }

    private static Image stored(String url) {
        for (Image image : DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getAllImagesInDatabase())
            if (image.getImage_url().equals(url)) return image;
        // Null when no stored row has exactly that url.
        return null;
    }

    private static int alpha(View grid) {
        // The first tile's image alpha: 255 normally, 128 for an archived photo shown faded.
        return ((ImageView) ((GridView) grid.findViewById(R.id.gv_content)).getChildAt(0).findViewById(R.id.iv_item)).getImageAlpha();
    }

    @Test
    public void managePhotos() throws Exception {
        AllCasesActivity cases = caseWithPhotos();
        AreaImageDisplayActivity area = openFromRow(cases, R.id.iv_add_area, AreaImageDisplayActivity.class);
        // The case holds the tile's url, and dropping "_thumbnail" gives the full photo's row. For
        // example, a url ending x_thumbnail.png maps to x.png.
        String url = theCase().getAreaImages().get(0).getImage_url().replace("_thumbnail", "");
        click(area, R.id.rl_grid);
        // Select mode turns the right button into Cancel and shows the bottom bar with the trash.
        click(area, R.id.rl_right);
        assertEquals("Cancel", text(area, R.id.tv_edit_person));
        View grid = tab(area, R.id.fragment_gridview);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.rl_bottom_bar).getVisibility());
        // The dialog count before the trash click shows that with nothing ticked no sheet opens.
        int dialogs = ShadowDialog.getShownDialogs().size();
        grid.findViewById(R.id.rl_trash).performClick();
        settle();
        assertEquals("nothing selected: no action sheet", dialogs, ShadowDialog.getShownDialogs().size());

        trash(grid, "Archive 1 Photo(s) Permanently");
        // Archiving flags the row and hides the photo from the count.
        assertEquals(1, stored(url).getIs_archived_image());
        assertTrue("hidden", textOf(grid).contains("0 Area Photos"));
        // Showing archived photos lists them faded, at 128 of 255 alpha.
        grid.findViewById(R.id.btn_show_hide_archived_images).performClick();
        settle();
        assertTrue(textOf(grid), textOf(grid).contains("Hide 1 Archived Photos"));
        assertEquals("half transparent", 128, alpha(grid));

        // Recovery clears the flag and brings back full alpha.
        trash(grid, "Recover 1 Photo(s) Permanently");
        assertEquals(0, stored(url).getIs_archived_image());
        assertEquals(255, alpha(grid));

        // Delete hides the photo at once but keeps the row, flagged is_deleted 1, until a sync
        // sends it.
        trash(grid, "Delete 1 Photo(s) Permanently");
        assertTrue("gone", textOf(grid).contains("0 Area Photos"));
        assertEquals("queued for deletion", 1, stored(url).getIs_deleted());
        CaseModel before = theCase();
        click(area, R.id.tv_left);
        // The sync rebuilds the case list, so a new CaseModel object, compared by reference, marks
        // it done.
        waitFor("synced", () -> theCase() != before);
        assertTrue("still gone after the sync", theCase().getAreaImages().isEmpty());

        // With no photo left the screen opens the camera after half a second, unless it is left before.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread, such as a delayed camera step after
        // destroy. The list is thread-safe because the handler can run off the test thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            rowWithText((ListView) cases.findViewById(R.id.lv_exp), "Mole").findViewById(R.id.iv_add_area).performClick();
            // Builds the empty area screen from the intent the row click started and takes it up
            // to resumed.
            ActivityController<AreaImageDisplayActivity> empty = Robolectric.buildActivity(AreaImageDisplayActivity.class, shadowOf(cases).getNextStartedActivity()).setup();
            // Leaves the screen before half a second has passed.
            empty.pause().stop().destroy();
            // Sleeps past the 500 ms delay, then settles so any due callback gets to run.
            Thread.sleep(800);
            settle();
            // An empty list prints as "[]", so any crash shows up in the failure message.
            assertEquals("[]", crashes.toString());
            assertNull("no camera", shadowOf(empty.get()).getNextStartedActivity());
        } finally {
            // Restores the previous default handler so later tests aren't affected.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
