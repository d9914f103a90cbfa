/*
 * Shows the area photos of one case in a swipeable pager and lets the user add a new photo from
 * the camera or the gallery. The host passes the case position, patient ID and source screen
 * through newInstance, then calls setDataAndPopulateViewPager, which builds one page per visible
 * area image taken from AppManager's current data list. For the camera path, onResume reads the
 * static comingFromCamera flag and photoPath, which other screens set. It then calls updateImage,
 * which stores the new images, rebuilds the pager and writes the case back to the shared list. For
 * the gallery path, the fragment checks storage permission, opens a picker and hands the decoded
 * bitmap to GalleryPreviewActivity through its static fields.
 */
package com.selvirio.dermlitex.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvirio.dermlitex.AreaImageDisplayActivity;
import com.selvirio.dermlitex.ChatActivity;
import com.selvirio.dermlitex.EditCaseActivity;
import com.selvirio.dermlitex.FullScreenViewActivity;
import com.selvirio.dermlitex.GalleryPreviewActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.PermissionActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.adapters.ViewPagerAdapter;
import com.selvirio.dermlitex.custom_views.ExtendedViewPager;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FullViewAreaFragment extends Fragment {
    /**
     * Argument keys, in order, for ChildPosition, ImagePositionInImagesList, PatientID and
     * ComingFrom; newInstance writes them and onViewCreated reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";

    /**
     * Shared with other screens. isArea is compared with the string "true": a match puts new
     * images in the area list with is_closeup 0, anything else puts them in the close-up list with
     * is_closeup 1. photoPath is the main image path; photoPathTile is the path of the second
     * image saved alongside it.
     */
    public static String isArea = "";
    public static String photoPath = "";
    public static String photoPathTile = "";

    /**
     * Consumed once by onResume and then cleared, so a later resume does not add the same photo a
     * second time.
     */
    public static boolean comingFromCamera = false;
    /**
     * Static, so it is shared by every instance; the page listener writes it and it is reapplied
     * after the adapter is replaced.
     */
    public static int currentPage = 0;

    ExtendedViewPager viewPager;

    final int PICK_IMAGE_REQUEST = 1;
    /**
     * A value of -1 means "not set". getFragments and updateImage skip all work while PatientID or
     * ChildPosition is -1.
     */
    int ChildPosition = -1;
    int ImagePositionInImagesList = -1;
    int PatientID = -1;
    String ComingFrom = "";
    /**
     * Stays null until setDataAndPopulateViewPager runs, so onResume and refreshAdapters do
     * nothing before the pager has first been filled.
     */
    ViewPagerAdapter viewPagerAdapter = null;
    String imageFrom = "";

    @Override
    public void onResume() {
        super.onResume();

        // The camera result is applied before the adapter refresh below, so the new page is part
        // of the rebuilt pager.
        if (comingFromCamera) {
            updateImage(photoPath);
            comingFromCamera = false;
            System.out.print("In on resume FullViewFragment for camera");
        }
        if (viewPagerAdapter != null) {
            viewPagerAdapter.notifyDataSetChanged();
        }
    }

    public void refreshAdapters() {
        if (viewPagerAdapter != null) {
            // Detaching the old adapter before setting a new one with freshly built pages makes
            // the pager drop its existing page fragments instead of reusing stale ones.
            viewPager.setAdapter(null);
            viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), getFragments());
            viewPager.setAdapter(viewPagerAdapter);
        }
    }

    /**
     * Camera capture goes through PermissionActivity, tagged with this fragment as the source and
     * IsArea "true". The result comes back through the static fields read in onResume, not through
     * an activity result.
     */
    private void moveToCameraActivity() {
        imageFrom = "Camera";

        Intent intent = new Intent(getContext(), PermissionActivity.class);
        intent.putExtra("ComingFrom", "FullViewAreaFragment");
        intent.putExtra("IsArea", "true");
        startActivity(intent);
    }

    /**
     * Empty constructor required so the framework can recreate the fragment; the state then comes
     * from the arguments bundle.
     */
    public FullViewAreaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_area_fullview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments only replace the -1 and empty defaults when a bundle was supplied.
        if (getArguments() != null) {
            ChildPosition = getArguments().getInt(ARG_PARAM1);
            ImagePositionInImagesList = getArguments().getInt(ARG_PARAM2);
            PatientID = getArguments().getInt(ARG_PARAM3);
            ComingFrom = getArguments().getString(ARG_PARAM4);
        }

        // Consume clicks on the bottom bar so they don't reach the pager
        getView().findViewById(R.id.rl_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Only the exact source "AcceptedCases" hides the capture button here. Any other source,
        // including null, wires the button to the camera or gallery dialog.
        if ((ComingFrom != null && ComingFrom.equals("AcceptedCases"))) {
            view.findViewById(R.id.iv_capture).setVisibility(View.GONE);
        } else {
            ImageView ivCapture = (ImageView) view.findViewById(R.id.iv_capture);
            ivCapture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageSelectionDialog(true);
                }
            });
        }
    }

    /**
     * Must run after the view exists, because it uses getView(). Its parameters overwrite whatever
     * the arguments set.
     */
    public void setDataAndPopulateViewPager(int ChildPosition, int ImagePositionInImagesList, final int PatientID, final String ComingFrom) {
        this.ChildPosition = ChildPosition;
        this.ImagePositionInImagesList = ImagePositionInImagesList;
        this.PatientID = PatientID;
        this.ComingFrom = ComingFrom;

        if ((ComingFrom != null && ComingFrom.equals("AcceptedCases"))) {
            getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
        }

        viewPager = (ExtendedViewPager) getView().findViewById(R.id.vpPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Building the pages can also hide the capture button, for archive sources or archived
        // cases.
        List<ViewPagerFullViewFragmentArea> fList = getFragments();

        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), fList);
        viewPager.setAdapter(viewPagerAdapter);
        // A limit equal to the page count keeps every page alive, so swiping back does not
        // recreate pages. ViewPager raises a limit of zero to its default of one.
        viewPager.setOffscreenPageLimit(fList.size());

        if (viewPager != null) {
            // Posting defers setCurrentItem until after the pager has taken the new adapter.
            // Because currentPage is shared, it may come from another case; ViewPager clamps it to
            // the last index. For example, page 4 with two pages selects page 1.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(currentPage);
                }
            });
        }

        // No images yet for an editable case: open the camera after a short delay, unless the
        // user has left the screen by then
        if (fList.isEmpty() && !ComingFrom.toLowerCase().contains("archive") && !ComingFrom.toLowerCase().contains("accepted")) {
            // The Activity is captured now, while the fragment is attached. TimerTask runs on a
            // background thread, so the camera launch is moved back onto the UI thread, and the
            // timer cancels itself so its thread ends after the single run.
            final Activity activity = getActivity();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded())
                                moveToCameraActivity();
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Re-applies the shared currentPage after a post, for hosts that switch back to this fragment.
     */
    public void setCurrentPosition() {
        if (viewPager != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(currentPage);
                }
            });
        }
    }

    /**
     * Besides storing the arguments, this writes ChildPosition and PatientID into
     * FullScreenViewActivity's static fields, so creating an instance changes what that activity
     * reads.
     */
    public static FullViewAreaFragment newInstance(int ChildPosition, int ImagePositionInImagesList,
                                                   int PatientID, String ComingFrom) {
        FullViewAreaFragment fragment = new FullViewAreaFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, ChildPosition);
        args.putInt(ARG_PARAM2, ImagePositionInImagesList);
        args.putInt(ARG_PARAM3, PatientID);
        args.putString(ARG_PARAM4, ComingFrom);
        fragment.setArguments(args);
        FullScreenViewActivity.ChildPosition = ChildPosition;
        FullScreenViewActivity.PatientID = PatientID;
        return fragment;
    }

    /**
     * Returns one page per area image of the selected case whose URL contains neither "thumbnail"
     * (case-sensitive) nor "closeup" (any case), and which is not deleted. Archive sources include
     * archived images. Other sources include them only when
     * AreaImageDisplayActivity.showArchivedImages is true. The list is empty when PatientID or
     * ChildPosition is -1 or the position is out of range. Example: a full photo, its "thumbnail"
     * copy and an archived photo, in a normal view with the flag off, give one page.
     */
    private List<ViewPagerFullViewFragmentArea> getFragments() {
        List<ViewPagerFullViewFragmentArea> fList = new ArrayList<ViewPagerFullViewFragmentArea>();

        if (PatientID != -1) {
            List<CaseModel> casesList = null;

            casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);

            if (ChildPosition != -1 && ChildPosition < casesList.size()) {
                CaseModel caseModel = casesList.get(ChildPosition);

                System.out.println("CaseModel.caseID: " + caseModel.getCase_id());
                System.out.println("PatientID: " + PatientID);
                System.out.println("ComingFrom: " + ComingFrom);

                // The archive test uses a substring match, so any source name containing "archive"
                // in any case hides the capture button.
                if (ComingFrom.toLowerCase().contains("archive") || caseModel.getIs_archived() == 1) {
                    getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);
                }
                for (int i = 0; i < caseModel.getAreaImages().size(); ++i) {
                    if (caseModel.getAreaImages().isEmpty())
                        break;

                    // The three branches differ only in how the image's archived flag is treated.
                    if (ComingFrom.toLowerCase().contains("archive")) {
                        if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail")
                                && !caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("closeup")
                                && caseModel.getAreaImages().get(i).getIs_deleted() == 0) {
                            ViewPagerFullViewFragmentArea pagerItem = ViewPagerFullViewFragmentArea.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                            fList.add(pagerItem);
                        }
                    } else if (!AreaImageDisplayActivity.showArchivedImages) {
                        if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail")
                                && !caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("closeup")
                                && caseModel.getAreaImages().get(i).getIs_archived() == 0
                                && caseModel.getAreaImages().get(i).getIs_deleted() == 0) {
                            ViewPagerFullViewFragmentArea pagerItem = ViewPagerFullViewFragmentArea.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                            fList.add(pagerItem);
                        }
                    } else if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail")
                            && !caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("closeup")
                            && caseModel.getAreaImages().get(i).getIs_deleted() == 0) {
                        ViewPagerFullViewFragmentArea pagerItem = ViewPagerFullViewFragmentArea.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                        fList.add(pagerItem);
                    }
                }
            }
        }

        return fList;
    }

    /**
     * Builds a new Image for the photo at path, with ids 0 and the current time as both created
     * and updated time. It stamps the case's newest photo time and saves the case row before
     * inserting the image at index 0, so the list stays newest first. It then saves the image
     * under case_id_case and passes it to createImageModelToSyncImage. Any exception is caught and
     * only printed, so the caller gets no signal and the steps after the failing one are skipped.
     */
    public void updateImage(final String path) {
        try {
            if (PatientID != -1) {
                // Flags that local data changed and needs a sync; it is set again once the case is
                // written back.
                AppManager.getInstance().setDoSync(true);
                List<CaseModel> casesList = null;

                casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);

                if (casesList != null && ChildPosition != -1 && ChildPosition < casesList.size()) {
                    final CaseModel caseModel = casesList.get(ChildPosition);

                    final Image imageArea = new Image();
                    imageArea.setArea_image_id(0);
                    imageArea.setCase_id(caseModel.getCase_id());
                    imageArea.setCreated_time(AppManager.getInstance().getCurrentTime());
                    imageArea.setImage_id(0);// imageId
                    imageArea.setImage_name(path);// imageName
                    imageArea.setImage_url(path);
                    imageArea.setImageLocalPath(path);
                    imageArea.setIs_archived_image(0);
                    imageArea.setOrigin_x(3);//x
                    if (isArea.equals("true"))
                        imageArea.setIs_closeup(0);
                    else
                        imageArea.setIs_closeup(1);
                    imageArea.setOrigin_y(4);//y
                    imageArea.setUpdated_time(AppManager.getInstance().getCurrentTime());

                    caseModel.setNewest_photo_time(AppManager.getInstance().getCurrentTime());

                    // Checked before the new image is added, so this is true only for the case's
                    // first photo. If both lists are empty, oldest and newest photo time become
                    // the same moment.
                    if (caseModel.getAreaImages().isEmpty() && caseModel.getCloseupImages().isEmpty()) {
                        caseModel.setOldest_photo_time(AppManager.getInstance().getCurrentTime());
                    }
                    // The case row is saved with the new timestamps before either image is stored.
                    DatabaseManager.getInstance(getContext()).addNewCaseWithEncryptedDataMembers(caseModel);
                    if (isArea.equals("true"))
                        caseModel.getAreaImages().add(0, imageArea);
                    else
                        caseModel.getCloseupImages().add(0, imageArea);

                    DatabaseManager.getInstance(getContext()).saveNewImage(imageArea, caseModel.getCase_id_case());

                    createImageModelToSyncImage(imageArea, caseModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the companion image from photoPathTile at index 0, in front of the image just added, so
     * the list starts as the tile image, then the new image, then the older ones. The tile image
     * gets the same case id and is_closeup value. The method then rebuilds the pager from the
     * case's area images and writes the case back to the shared list, EditCaseActivity and
     * ChatActivity.
     */
    private void createImageModelToSyncImage(Image image, CaseModel caseModel) {

        final Image imageAreaThumbnail = new Image();
        imageAreaThumbnail.setArea_image_id(0);
        imageAreaThumbnail.setCase_id(image.getCase_id());
        imageAreaThumbnail.setCreated_time(AppManager.getInstance().getCurrentTime());
        imageAreaThumbnail.setImage_id(0);// imageId
        imageAreaThumbnail.setImage_name(photoPathTile);// imageName
        imageAreaThumbnail.setImage_url(photoPathTile);
        imageAreaThumbnail.setIs_archived_image(0);
        imageAreaThumbnail.setOrigin_x(3);//x
        imageAreaThumbnail.setOrigin_y(4);//y
        if (isArea.equals("true"))
            imageAreaThumbnail.setIs_closeup(0);
        else
            imageAreaThumbnail.setIs_closeup(1);
        imageAreaThumbnail.setUpdated_time(AppManager.getInstance().getCurrentTime());

        if (isArea.equals("true"))
            caseModel.getAreaImages().add(0, imageAreaThumbnail);
        else
            caseModel.getCloseupImages().add(0, imageAreaThumbnail);
        DatabaseManager.getInstance(getContext()).saveNewImage(imageAreaThumbnail, caseModel.getCase_id_case());

        List<ViewPagerFullViewFragmentArea> fList = new ArrayList<ViewPagerFullViewFragmentArea>();
        for (int i = 0; i < caseModel.getAreaImages().size(); ++i) {
            if (caseModel.getAreaImages().isEmpty())
                break;

            // One combined test that gives the same result as the three branches in getFragments:
            // an archived image is shown only for an archive source or when showArchivedImages is
            // on. The tile image is normally dropped here by the "thumbnail" test.
            if (!caseModel.getAreaImages().get(i).getImage_url().contains("thumbnail")
                    && !caseModel.getAreaImages().get(i).getImage_url().toLowerCase().contains("closeup")
                    && (ComingFrom.toLowerCase().contains("archive") || AreaImageDisplayActivity.showArchivedImages || caseModel.getAreaImages().get(i).getIs_archived() == 0)
                    && caseModel.getAreaImages().get(i).getIs_deleted() == 0) {
                ViewPagerFullViewFragmentArea pagerItem = ViewPagerFullViewFragmentArea.newInstance(caseModel.getAreaImages().get(i), PatientID, ChildPosition);
                fList.add(pagerItem);
            }
        }
        // Relies on viewPager, which is assigned only in setDataAndPopulateViewPager, so that
        // method must have run first.
        viewPager.setAdapter(null);

        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), fList);
        viewPager.setAdapter(viewPagerAdapter);

        if (PatientID != -1) {
            List<CaseModel> casesList = null;

            casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);

            if (casesList != null && ChildPosition != -1 && ChildPosition < casesList.size()) {
                caseModel.setNewest_photo_time(AppManager.getInstance().getCurrentTime());
                // Removing and re-adding at the same index keeps the list's size and order while
                // placing this exact object at ChildPosition.
                casesList.remove(ChildPosition);
                casesList.add(ChildPosition, caseModel);

                // Publishing the updated case to these static fields lets the edit and chat
                // screens see the new images without reloading.
                EditCaseActivity.caseModel = caseModel;
                ChatActivity.caseModel = caseModel;

                AppManager.getInstance().setDoSync(true);
            }
        }
    }

    /**
     * Each option turns its own label black and the other two grey, records the choice in
     * imageFrom, acts and then dismisses the dialog. The camera option starts the same
     * PermissionActivity flow as moveToCameraActivity. The gallery option goes through the storage
     * permission check first.
     */
    private void showImageSelectionDialog(boolean isArea) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_image);

        RelativeLayout rlHeader = (RelativeLayout) dialog.findViewById(R.id.rl_header);
        rlHeader.setBackgroundColor(Color.parseColor("#6BC599"));

        RelativeLayout rlCamera = (RelativeLayout) dialog.findViewById(R.id.rl_camera);
        RelativeLayout rlGallery = (RelativeLayout) dialog.findViewById(R.id.rl_gallery);
        RelativeLayout rlCancel = (RelativeLayout) dialog.findViewById(R.id.rl_cancel);

        final TextView tvCamera = (TextView) dialog.findViewById(R.id.tv_camera);
        final TextView tvGallery = (TextView) dialog.findViewById(R.id.tv_gallery);
        final TextView tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);

        rlCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvCamera.setTextColor(Color.parseColor("#000000"));
                tvGallery.setTextColor(Color.parseColor("#B8B6B7"));
                tvCancel.setTextColor(Color.parseColor("#B8B6B7"));
                imageFrom = "Camera";

                Intent intent = new Intent(getContext(), PermissionActivity.class);
                intent.putExtra("ComingFrom", "FullViewAreaFragment");
                intent.putExtra("IsArea", "true");
                startActivity(intent);

                dialog.dismiss();
            }
        });

        rlGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvCamera.setTextColor(Color.parseColor("#B8B6B7"));
                tvGallery.setTextColor(Color.parseColor("#000000"));
                tvCancel.setTextColor(Color.parseColor("#B8B6B7"));
                imageFrom = "Gallery";

                getPermissionToWriteOnSDCard();

                dialog.dismiss();
            }
        });

        rlCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvCamera.setTextColor(Color.parseColor("#B8B6B7"));
                tvGallery.setTextColor(Color.parseColor("#B8B6B7"));
                tvCancel.setTextColor(Color.parseColor("#000000"));
                imageFrom = "Cancel";

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    void getPermissionToWriteOnSDCard() {

        // The gallery is marked as opened before either branch, so the flag is already set while a
        // permission request is pending.
        AppManager.getInstance().setIsGalleryOpened(true);

        List<String> listPermissionsNeeded = new ArrayList<>();
        int storage = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }


        // With the permission missing, it is requested with request code 2 and the result arrives
        // in onRequestPermissionsResult. Otherwise the picker opens at once.
        if (!listPermissionsNeeded.isEmpty()) {
            PermissionActivity.isPermissionActivityOnTop = true;
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 2);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // On API 19 and above the action becomes ACTION_OPEN_DOCUMENT with the openable
            // category and local-only files; older versions use ACTION_GET_CONTENT.
            if (Build.VERSION.SDK_INT >= 19) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra("android.intent.extra.LOCAL_ONLY", true);

            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }

            // setType also clears the MediaStore URI given to the constructor, so the chooser
            // matches on action, category and the image MIME type only.
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);

            PermissionActivity.isPermissionActivityOnTop = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Success needs every entry to be granted. An empty result array leaves success true and
        // opens the picker.
        boolean success = true;
        for (int i = 0; grantResults.length > i; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                success = false;
            }
        }
        if (success) {
            AppManager.getInstance().setIsGalleryOpened(true);
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (Build.VERSION.SDK_INT >= 19) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }

            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);

            // Cleared once the picker is launched, matching the direct path in
            // getPermissionToWriteOnSDCard.
            PermissionActivity.isPermissionActivityOnTop = false;
        } else {
            System.out.println("Permission denial block");
            // On denial, both flags are cleared on the UI thread after 3000 ms rather than at
            // once. The Activity is captured first because the task runs later on the timer's
            // thread.
            final Activity activity = getActivity();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("Permission denial block, fullViewFragment");
                            AppManager.getInstance().setIsGalleryOpened(false);

                            PermissionActivity.isPermissionActivityOnTop = false;
                        }
                    });
                }
            }, 3000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with a non-null data URI goes on; anything else returns without touching
        // the gallery flags.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null || data.getData() == null) {
                return;
            } else {
                Uri uri = data.getData();

                // Decoded now, on the calling thread, so the preview receives a ready bitmap.
                Bitmap bitmap = AppManager.getInstance().getBitmapFromUri(uri);

                System.out.println("onActivityResult() fullViewFragment");

                // Clears the gallery and permission flags 3000 ms later, whether or not the bitmap
                // decoded.
                final Activity activity = getActivity();
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("onActivityResult() fullViewFragment");
                                AppManager.getInstance().setIsGalleryOpened(false);

                                PermissionActivity.isPermissionActivityOnTop = false;
                            }
                        });
                    }
                }, 3000);

                if (bitmap != null) {
                    // GalleryPreviewActivity reads its input from these static fields, so all four
                    // must be set before it starts. isArea is always true from this screen.
                    GalleryPreviewActivity.bitmap = bitmap;
                    GalleryPreviewActivity.comingFrom = "FullViewAreaFragment";
                    GalleryPreviewActivity.isArea = true;
                    GalleryPreviewActivity.uri = uri;

                    Intent intent = new Intent(getContext(), GalleryPreviewActivity.class);
                    startActivity(intent);
                } else {
                    // A null bitmap means the URI could not be decoded; only a toast is shown and
                    // no image is added.
                    Toast.makeText(getContext(), "Could not open the selected image", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
