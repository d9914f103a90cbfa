/*
 * Signs up and signs in a user, builds a case with area and close-up photos for that user's own
 * patient, then opens the app's screens and fragments one after another. Each opened screen is
 * measured and laid out at 480 x 800, checked for the controls named for it, and drawn into a PNG
 * under the build folder's screens directory. Every screen passes through seen(), which adds the
 * class names of fragments that have views to the shared fragmentsShown set. The test ends by
 * comparing that set with the full list of fragment names. The syncs must end before the patient
 * and case lists are read, because the photo screens are opened by the positions of the first case
 * and its first image.
 */
package com.selvirio.dermlitex.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvirio.dermlitex.AddCasesActivity;
import com.selvirio.dermlitex.AddPatientActivity;
import com.selvirio.dermlitex.AllCasesActivity;
import com.selvirio.dermlitex.AreaImageDisplayActivity;
import com.selvirio.dermlitex.ChatActivity;
import com.selvirio.dermlitex.CloseupImageDisplayActivity;
import com.selvirio.dermlitex.EditPatientActivity;
import com.selvirio.dermlitex.FamilyHistoryActivity;
import com.selvirio.dermlitex.FullScreenViewActivity;
import com.selvirio.dermlitex.GalleryPreviewActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.LoginActivity;
import com.selvirio.dermlitex.PermissionActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;
import com.selvirio.dermlitex.ReviewRequestsActivity;
import com.selvirio.dermlitex.SharingRecipientActivity;
import com.selvirio.dermlitex.SkinTypeActivity;
import com.selvirio.dermlitex.fragments.PagerItemFragment;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;

/**
 * Native graphics mode lets the decor view draw real pixels into the Bitmap that shot() saves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    @Test
    public void everyScreenStarts() throws Exception {
        String name = uniqueName("scr");
        LoginActivity login = signUp(name, "secret1", "Sue");
        // The login screen is drawn from a fresh start, separate from the screen that signed up,
        // so its six controls are checked in their first state.
        shot(start(LoginActivity.class), "login", R.id.tv_username, R.id.tv_password, R.id.iv_remember_me,
                R.id.btn_login, R.id.tv_forgot_password, R.id.tv_sign_up);
        HomeActivity home = signIn(login, name, "secret1");
        // The patients list read next is only taken once the sign-in sync has ended.
        waitForSyncEnd();

        // The signed-in user's own patient with one case that has an area and a close-up photo
        PatientDecrypted me = AppManager.getInstance().getPatientsListDecrypted().get(0);
        caseWithPhotos(me);
        // caseWithPhotos writes only to the local database; raising the sync flag and asking for a
        // sync lets the sync give the case a server id, which the assertion below requires to be
        // non-zero.
        AppManager.getInstance().setDoSync(true);
        home.createSyncRequest();
        waitForSyncEnd();
        // The case list is keyed by patient id; get(0) is the only case this user has, the one
        // just built.
        CaseModel shown = AppManager.getInstance().getListDataChildCases().get(me.getPatient_id()).get(0);
        assertTrue(shown.getCase_id() != 0 && !shown.getAreaImages().isEmpty() && !shown.getCloseupImages().isEmpty());
        // extras() takes only strings, so the id is passed as text.
        String patientId = String.valueOf(me.getPatient_id());

        // Home hosts the home, patients, settings, patient home and block list fragments
        click(home, R.id.ll_tabs_patients);
        // settle() runs the posted fragment swap before the tab is drawn.
        settle();
        shot(home, "patients", R.id.et_search, R.id.lv_patients, R.id.iv_add_person, R.id.ll_tabs_home);
        click(home, R.id.ll_tabs_home);
        settle();
        shot(home, "home", R.id.lvExp, R.id.tv_left, R.id.ll_tabs_patients, R.id.ll_tabs_settings);
        // Text is gathered only from shown views, so this fails if the home rows are built but
        // hidden.
        assertTrue(shownText(home.getWindow().getDecorView()).contains("All Cases"));
        click(home, R.id.ll_tabs_settings);
        settle();
        shot(home, "settings", R.id.tv_username_value, R.id.sw_lock_on_exit, R.id.sw_automatic_reminders,
                R.id.tv_reminedr_in_value, R.id.sw_allow_others, R.id.rl_block_list, R.id.tv_login_dropbox);
        // The block list has no tab of its own and is shown by calling the home screen directly.
        home.showSharingBlockListFragment();
        settle();
        shot(home, "block-list");

        open(AllCasesActivity.class, extras("ComingFrom", "AllCases"));
        // ChildPosition and ImagePositionInImagesList of "0" point at the first case and its first
        // image, the ones caseWithPhotos saved.
        AreaImageDisplayActivity area = open(AreaImageDisplayActivity.class, extras("ChildPosition", "0",
                "ImagePositionInImagesList", "0", "PatientID", patientId, "ComingFrom", "AllCases"));
        click(area, R.id.rl_comparison);
        settle();
        // The comparison view is only recorded, not drawn, so the fragments it adds count toward
        // the final set.
        seen(area);
        open(CloseupImageDisplayActivity.class, extras("ChildPosition", "0", "ImagePositionInImagesList", "0",
                "PatientID", patientId, "ComingFrom", "AllCases"));
        // photoUrl is the first area image's key, as caseWithPhotos stored it.
        open(FullScreenViewActivity.class, extras("photoUrl", shown.getAreaImages().get(0).getImage_url(),
                "patientID", patientId, "childPosition", "0"));

        // These static fields are assigned before the screen is started.
        AddCasesActivity.patientDecrypted = me;
        open(AddCasesActivity.class, extras("PatientID", patientId, "ComingFrom", "AllCases"));
        AddPatientActivity addPatient = start(AddPatientActivity.class);
        click(addPatient, R.id.et_skin_type);
        // follow() starts the screen that the tap above asked for.
        follow(addPatient, SkinTypeActivity.class);
        click(addPatient, R.id.et_family_history);
        follow(addPatient, FamilyHistoryActivity.class);
        EditPatientActivity.patientToEdit = me;
        EditPatientActivity.isMe = true;
        open(EditPatientActivity.class, extras("ComingFrom", "PatientsFragment"));
        GalleryPreviewActivity.bitmap = photo(Color.BLUE);
        GalleryPreviewActivity.uri = Uri.parse(shown.getAreaImages().get(0).getImage_url());
        // An empty intent is passed; the bitmap and uri come from the static fields set just
        // above.
        open(GalleryPreviewActivity.class, new Intent());
        open(PermissionActivity.class, extras("ComingFrom", "FullViewAreaFragment", "IsArea", "true"));
        ChatActivity.caseModel = shown;
        ChatActivity.userIDSender = AppManager.getInstance().getMyUserID();
        // Sender and receiver are both the signed-in user, so the chat needs no second account.
        ChatActivity.userIDReciver = AppManager.getInstance().getMyUserID();
        ChatActivity.usernameReceiver = name;
        open(ChatActivity.class, extras("isComingFromAcceptedCases", "false"));
        open(ReviewRequestsActivity.class, new Intent());
        open(SharingRecipientActivity.class, new Intent());

        // A pager page that no screen builds today
        home.getSupportFragmentManager().beginTransaction()
                .add(PagerItemFragment.newInstance(shown.getAreaImages().get(0).getImage_url()), "page").commitNow();
        settle();
        seen(home);
        // TreeSet equality ignores order; any fragment missing from the screens or any extra one
        // fails the test.
        assertEquals(new TreeSet<>(Arrays.asList("FullViewAreaFragment", "FullViewCloseupFragment",
                "GridDisplayAreaFragment", "GridDisplayCloseupFragment", "HomeFragment", "PagerItemFragment",
                "PatientHomeFragment", "PatientsFragment", "SettingsFragment", "SharingBlockListFragment",
                "TiledViewAreaFragment", "TiledViewCloseupFragment", "ViewPagerFullViewFragmentArea",
                "ViewPagerFullViewFragmentCloseup", "ViewPagerFullViewFragmentFullViewActivity",
                "ViewPagerLowerFragment", "ViewPagerUpperFragment")), fragmentsShown);
    }

    /** Names of the fragments whose views were made on the screens opened. */
    private final Set<String> fragmentsShown = new TreeSet<>();

    /**
     * Starts the screen, lets posted work run, records its fragments and draws it under the
     * class's simple name.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        T opened = start(screen, intent);
        settle();
        seen(opened);
        shot(opened, screen.getSimpleName());
        return opened;
    }

    /**
     * Only FragmentActivity has a support fragment manager; other activities add no names.
     */
    private void seen(Activity screen) {
        if (screen instanceof FragmentActivity) {
            collect(((FragmentActivity) screen).getSupportFragmentManager());
        }
    }

    /**
     * Walks the fragment tree depth first; a fragment without a view is skipped along with its
     * children, so only fragments that were actually built are counted.
     */
    private void collect(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment != null && fragment.getView() != null) {
                fragmentsShown.add(fragment.getClass().getSimpleName());
                collect(fragment.getChildFragmentManager());
            }
        }
    }

    private static Intent extras(String... pairs) {
        Intent intent = new Intent();
        // Arguments are read as key, value pairs: extras("A", "1", "B", "2") puts A=1 and B=2. An
        // odd count throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        return intent;
    }

    /**
     * A 64 x 48 bitmap filled with one colour, enough for photo screens to load and draw.
     */
    private static Bitmap photo(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /** A case saved as AddCasesActivity and the photo tabs save one, with a full image and a tile of each kind. */
    private static void caseWithPhotos(PatientDecrypted patient) {
        // The case is saved before its images because saveNewImage needs the case's local id.
        DatabaseManager db = DatabaseManager.getInstance(AppManager.getInstance().getContext());
        long now = AppManager.getInstance().getCurrentTime();
        CaseModel c = new CaseModel();
        c.setCase_id_case(AppManager.getInstance().getUniqueID("Case"));
        c.setPatient_id_case(patient.getPatient_id());
        c.setNicknameEncrypted("Left mole");
        c.setCreated_time_case(now);
        c.setUpdated_time_case(now);
        db.addNewCaseWithEncryptedDataMembers(c);
        // Pass 0 makes the area photo and pass 1 the close-up; the boolean closeup == 0 tells the
        // cache calls which kind, and the int is stored as is_closeup.
        for (int closeup = 0; closeup < 2; closeup++) {
            Bitmap bitmap = photo(closeup == 0 ? Color.rgb(200, 120, 90) : Color.rgb(120, 60, 40));
            String path = AppManager.getInstance().storeBitmapToCacheAndGetPathKey(bitmap, closeup == 0);
            String tile = AppManager.getInstance().generateAndStoreTiledBitmapToCacheAndGetPathKey(path, bitmap, closeup == 0);
            // Each kind gets two Image rows, the full image and its tile, so the case ends with
            // four images; the same key serves as both url and local path.
            for (String url : new String[]{path, tile}) {
                Image image = new Image();
                image.setImage_url(url);
                image.setImageLocalPath(url);
                image.setIs_closeup(closeup);
                image.setCreated_time(now);
                image.setUpdated_time(now);
                db.saveNewImage(image, c.getCase_id_case());
            }
        }
    }

    /**
     * Draws the screen as a 480 x 800 phone shows it into <build dir>/screens/<name>.png, after
     * checking that each of the given controls is shown there with a size.
     */
    private static void shot(Activity screen, String name, int... controls) throws Exception {
        // Measuring with EXACTLY specs and laying out at 480 x 800 gives every view a real size,
        // which laidOut needs before it can pass.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        for (int id : controls) {
            // The failure message names the control by its resource entry name and the shot it
            // belongs to.
            assertTrue(name + ": " + screen.getResources().getResourceEntryName(id) + " not laid out", laidOut(root, id));
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(buildDir(), "screens");
        // mkdirs is harmless when the folder already exists from an earlier shot.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect on the saved file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Searches depth first and succeeds on any view with the id that is shown and has positive
     * width and height; a hidden match does not stop the search.
     */
    private static boolean laidOut(View view, int id) {
        if (view.getId() == id && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (laidOut(((ViewGroup) view).getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A hidden view returns an empty string for its whole subtree; each shown TextView adds its
     * text and a newline.
     */
    private static String shownText(View view) {
        if (!view.isShown()) {
            return "";
        }
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(shownText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The build's folder: the one holding test-classes, where this class was compiled to. */
    private static File buildDir() throws Exception {
        // The class file's location is turned into a File and walked upward; the class file must
        // sit below a folder named test-classes.
        File dir = new File(ScreensTest.class.getResource("ScreensTest.class").toURI());
        while (!dir.getName().equals("test-classes")) {
            dir = dir.getParentFile();
        }
        return dir.getParentFile();
    }
}
