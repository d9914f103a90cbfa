/*
 * Shows the closeup images of one case in two stacked pagers, upper and lower, and lets the user
 * add a new closeup from the camera or the gallery. After the view exists, the host calls
 * setDataAndPopulateViewPager, which looks up the case in AppManager by PatientID, ComingFrom and
 * ChildPosition and builds one page per matching image in each pager. A camera capture returns
 * through onResume when the static comingFromCamera flag is set, and updateImage then records the
 * image and its thumbnail. A gallery pick goes through a storage permission check, a chooser and
 * GalleryPreviewActivity. Static fields carry state across instances and screens: photo paths,
 * isArea, the camera flag and the last selected page of each pager.
 */
package com.selvirio.dermlitex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

import com.selvirio.dermlitex.ChatActivity;
import com.selvirio.dermlitex.CloseupImageDisplayActivity;
import com.selvirio.dermlitex.EditCaseActivity;
import com.selvirio.dermlitex.GalleryPreviewActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.PermissionActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.adapters.ViewPagerLowerAdapter;
import com.selvirio.dermlitex.adapters.ViewPagerUpperAdapter;
import com.selvirio.dermlitex.custom_views.ExtendedViewPager;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TiledViewCloseupFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TiledViewCloseupFragment extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back, in the order child position,
     * image position, patient ID and origin string.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";

    /**
     * -1 means "not set"; every lookup below is skipped while PatientID or ChildPosition is still
     * -1.
     */
    int ChildPosition = -1, ImagePositionInImagesList = -1, PatientID = -1;
    String ComingFrom = "";

    /**
     * Static, so the last selected page of each pager survives new instances of this fragment and
     * is restored 500 ms after the pagers are populated.
     */
    public static int currentPageUpper = 0, currentPageLower = 0;

    ExtendedViewPager viewPagerUpper, viewPagerLower;
    ImageView ivUpper, ivLower;

    /**
     * Request code for the image chooser. onActivityResult does not compare against it, so any OK
     * result that carries a data URI is handled as a picked image.
     */
    final int PICK_IMAGE_REQUEST = 1;

    ViewPagerUpperAdapter viewPagerAdapterUpper = null;
    ViewPagerLowerAdapter viewPagerAdapterLower = null;

    String imageFrom = "";
    /**
     * Compared against the literal "true": that value files new images as area images with
     * is_closeup 0, and any other value files them as closeups.
     */
    public static String isArea = "";

    /**
     * photoPath is the full image path and photoPathTile the thumbnail path; both must already
     * hold the capture's files when onResume sees comingFromCamera, because updateImage reads
     * these fields.
     */
    public static String photoPath = "", photoPathTile = "";
    /**
     * One-shot flag checked in onResume; it is cleared after use so later resumes do not add the
     * same image again.
     */
    public static boolean comingFromCamera = false;

    private PhotoViewAttacher mAttacher1 = null;
    private PhotoViewAttacher mAttacher2 = null;

    @Override
    public void onResume() {
        super.onResume();

        // updateImage reads photoPath itself for the image fields, so the argument passed here
        // only matches what is stored.
        if (comingFromCamera) {
            updateImage(photoPath);

            comingFromCamera = false;
        }
    }

    /**
     * Rebuilds each pager from fresh AppManager data, but only for a pager whose adapter already
     * exists, i.e. after setDataAndPopulateViewPager has run; before that this call does nothing.
     */
    public void refreshAdapters() {
        if (viewPagerAdapterUpper != null) {
            viewPagerAdapterUpper = null;
            viewPagerAdapterUpper = new ViewPagerUpperAdapter(getChildFragmentManager(), getFragmentsUpper());
            viewPagerUpper.setAdapter(viewPagerAdapterUpper);
        }

        // The lower pager is detached from its old adapter first, so the child fragment manager
        // drops the old pages before the new adapter is attached.
        if (viewPagerAdapterLower != null) {
            viewPagerLower.setAdapter(null);
            viewPagerAdapterLower = new ViewPagerLowerAdapter(getChildFragmentManager(), getFragmentsLower());
            viewPagerLower.setAdapter(viewPagerAdapterLower);
        }
    }

    private void moveToCameraActivity() {
        imageFrom = "Camera";

        Intent i = new Intent(getContext(), PermissionActivity.class);
        i.putExtra("ComingFrom", "TiledViewCloseupFragment");
        i.putExtra("IsArea", "false");
        startActivity(i);
    }

    public TiledViewCloseupFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the four values into the arguments Bundle so they are restored by onCreate even when
     * the system recreates the fragment.
     */
    public static TiledViewCloseupFragment newInstance(int ChildPosition, int ImagePositionInImagesList, int PatientID, String ComingFrom) {
        TiledViewCloseupFragment fragment = new TiledViewCloseupFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, ChildPosition);
        args.putInt(ARG_PARAM2, ImagePositionInImagesList);
        args.putInt(ARG_PARAM3, PatientID);
        args.putString(ARG_PARAM4, ComingFrom);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If no arguments were set, the fields keep their defaults (-1 and ""), and no case is looked
     * up until setDataAndPopulateViewPager supplies real values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            ChildPosition = getArguments().getInt(ARG_PARAM1);
            ImagePositionInImagesList = getArguments().getInt(ARG_PARAM2);
            PatientID = getArguments().getInt(ARG_PARAM3);
            ComingFrom = getArguments().getString(ARG_PARAM4);
        }
    }

    /**
     * The pagers are not populated here; this only inflates the layout and wires the capture
     * button, so setDataAndPopulateViewPager must follow.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_closeup_tiled_view, container, false);

        // Cases reached from "AcceptedCases" are read-only here: the capture button is hidden and
        // never gets a click listener.
        if (ComingFrom != null && ComingFrom.equals("AcceptedCases"))
            view.findViewById(R.id.iv_capture).setVisibility(View.GONE);
        else {
            ImageView ivCapture = (ImageView) view.findViewById(R.id.iv_capture);
            ivCapture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showImageSelectionDialog(true);

                }
            });
        }

        // Swallows clicks on the bottom bar
        view.findViewById(R.id.rl_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        return view;
    }

    /**
     * Must be called after onCreateView, since every view lookup goes through getView(). It
     * overwrites the constructor arguments, then builds both pagers from the same filtered image
     * list, so page i in the upper pager and page i in the lower pager show the same image.
     */
    public void setDataAndPopulateViewPager(int ChildPosition, int ImagePositionInImagesList, int PatientID, String ComingFrom) {
        this.ChildPosition = ChildPosition;
        this.ImagePositionInImagesList = ImagePositionInImagesList;
        this.PatientID = PatientID;
        this.ComingFrom = ComingFrom;

        // The capture button is hidden again here because the origin may have changed since
        // onCreateView inflated the layout.
        if (ComingFrom != null && ComingFrom.equals("AcceptedCases"))
            getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);

        // Each call registers another page change listener on the same pager; the listener only
        // writes the selected index into the static currentPageUpper.
        viewPagerUpper = (ExtendedViewPager) getView().findViewById(R.id.vpPagerUpper);
        viewPagerUpper.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                currentPageUpper = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // getFragmentsUpper may also hide the capture button, when an archived case is opened from
        // an archive screen.
        viewPagerAdapterUpper = new ViewPagerUpperAdapter(getChildFragmentManager(), getFragmentsUpper());
        viewPagerUpper.setAdapter(viewPagerAdapterUpper);

        viewPagerLower = (ExtendedViewPager) getView().findViewById(R.id.vpPagerLower);
        viewPagerLower.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                currentPageLower = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Built from the same data and filter as the upper list, so both adapters report the same
        // page count.
        viewPagerAdapterLower = new ViewPagerLowerAdapter(getChildFragmentManager(), getFragmentsLower());
        viewPagerLower.setAdapter(viewPagerAdapterLower);

        // Now forcefully set the page to load at the selected image
        if (viewPagerUpper != null)
            viewPagerUpper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The static currentPageUpper is read when the runnable fires, 500 ms after
                    // posting, so it restores the last selected page rather than the value at
                    // posting time.
                    viewPagerUpper.setCurrentItem(currentPageUpper);
                }
            }, 500);

        if (viewPagerLower != null)
            viewPagerLower.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Same deferred restore as the upper pager, using currentPageLower.
                    viewPagerLower.setCurrentItem(currentPageLower);
                }
            }, 500);
    }

    /**
     * Builds one upper page per image of the case at ChildPosition that passes the filter. Expects
     * ComingFrom to be non-null once a case is found, because it is lowercased. Returns an empty
     * list if PatientID or ChildPosition is -1 or the index is out of range.
     */
    private List<ViewPagerUpperFragment> getFragmentsUpper() {
        final List<ViewPagerUpperFragment> fList = new ArrayList<ViewPagerUpperFragment>();

        if (PatientID != -1) {
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);

            // The bound check guards against a stale ChildPosition after the AppManager list has
            // shrunk; in that case no pages are built.
            if (ChildPosition != -1 && ChildPosition < casesList.size()) {
                CaseModel caseModel = casesList.get(ChildPosition);

                System.out.println("CaseModel.caseID: " + caseModel.getCase_id());
                System.out.println("PatientID: " + PatientID);
                System.out.println("ComingFrom: " + ComingFrom);

                // An archived case opened from any origin containing "archive" (case-insensitive)
                // cannot receive new images, so the capture button is removed.
                if (ComingFrom.toLowerCase().contains("archive") && caseModel.getIs_archived() == 1)
                    getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);

                // All three branches require a URL without "thumbnail" (case-sensitive),
                // containing "closeup" in any case, and is_deleted 0. Only the middle branch also
                // requires is_archived 0. For example ".../CloseUp/a.jpg" passes, and
                // ".../closeup/a_thumbnail.jpg" is dropped.
                for (int i = 0; i < caseModel.getCloseupImages().size(); i++) {
                    if (ComingFrom.toLowerCase().contains("archive")) {
                        // Archive screens show archived images along with the rest.
                        if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") && caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup") && caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                            ViewPagerUpperFragment pagerItem = ViewPagerUpperFragment.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);

                            fList.add(pagerItem);
                        }
                    } else if (!CloseupImageDisplayActivity.showArchivedImages) {
                        // Outside archive screens, archived images are hidden unless
                        // CloseupImageDisplayActivity.showArchivedImages is set.
                        if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") && caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup") && caseModel.getCloseupImages().get(i).getIs_archived() == 0 && caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                            ViewPagerUpperFragment pagerItem = ViewPagerUpperFragment.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);

                            fList.add(pagerItem);
                        }
                    } else {
                        // showArchivedImages is set, so archived images are kept and only
                        // thumbnails, non-closeup URLs and deleted images are dropped.
                        if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") && caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup") && caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                            ViewPagerUpperFragment pagerItem = ViewPagerUpperFragment.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);

                            fList.add(pagerItem);
                        }
                    }
                }
            }
        }

        return fList;
    }

    /**
     * Mirrors getFragmentsUpper with the same lookup, button hiding and filter, but builds
     * ViewPagerLowerFragment pages, keeping the two pagers index-aligned.
     */
    private List<ViewPagerLowerFragment> getFragmentsLower() {
        final List<ViewPagerLowerFragment> fList = new ArrayList<ViewPagerLowerFragment>();

        if (PatientID != -1) {
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);

            if (ChildPosition != -1 && ChildPosition < casesList.size()) {
                CaseModel caseModel = casesList.get(ChildPosition);

                if (ComingFrom.toLowerCase().contains("archive") && caseModel.getIs_archived() == 1)
                    getView().findViewById(R.id.iv_capture).setVisibility(View.GONE);

                for (int i = 0; i < caseModel.getCloseupImages().size(); i++) {
                    if (ComingFrom.toLowerCase().contains("archive")) {
                        if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") && caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup") && caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                            ViewPagerLowerFragment pagerItem = ViewPagerLowerFragment.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);
                            fList.add(pagerItem);
                        }
                    } else if (!CloseupImageDisplayActivity.showArchivedImages) {
                        if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") && caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup") && caseModel.getCloseupImages().get(i).getIs_archived() == 0 && caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                            ViewPagerLowerFragment pagerItem = ViewPagerLowerFragment.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);
                            fList.add(pagerItem);
                        }
                    } else {
                        if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") && caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup") && caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                            ViewPagerLowerFragment pagerItem = ViewPagerLowerFragment.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);
                            fList.add(pagerItem);
                        }
                    }
                }
            }
        }

        return fList;
    }

    /**
     * Records a freshly captured image for the current case. It flags a sync, builds an Image from
     * the static photoPath, updates the case's photo times, saves the case and the image through
     * DatabaseManager, puts the image at the front of the case's list, then hands off to
     * createImageModelToSyncImage for the thumbnail and the pager refresh.
     */
    public void updateImage(String path) {
        try {
            // With PatientID still -1, nothing happens and the captured image is not recorded.
            if (PatientID != -1) {
                AppManager.getInstance().setDoSync(true);

                List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);

                // The null and range checks here are the only guard; if they fail, setDoSync(true)
                // has already been called.
                if (casesList != null && ChildPosition != -1 && ChildPosition < casesList.size()) {
                    final CaseModel caseModel = casesList.get(ChildPosition);

                    Image imageArea = new Image();

                    imageArea.setArea_image_id(0);
                    imageArea.setCase_id(caseModel.getCase_id());
                    imageArea.setCreated_time(AppManager.getInstance().getCurrentTime());
                    imageArea.setImage_id(0);
                    imageArea.setImage_name(photoPath);
                    imageArea.setImage_url(photoPath);
                    imageArea.setImageLocalPath(photoPath);
                    imageArea.setIs_archived_image(0);
                    // Fixed origin values that every image created in this fragment receives, the
                    // thumbnail included.
                    imageArea.setOrigin_x(3);
                    imageArea.setOrigin_y(4);
                    imageArea.setIs_closeup(1);

                    // Replaces the is_closeup value set just above: "true" files the image as an
                    // area image (0), anything else as a closeup (1).
                    if (isArea.equals("true"))
                        imageArea.setIs_closeup(0);
                    else
                        imageArea.setIs_closeup(1);

                    imageArea.setUpdated_time(AppManager.getInstance().getCurrentTime());

                    caseModel.setNewest_photo_time(AppManager.getInstance().getCurrentTime());

                    // Checked before the new image is added, so the oldest photo time is set only
                    // when this is the case's first image of either kind.
                    if (caseModel.getAreaImages().isEmpty() && caseModel.getCloseupImages().isEmpty())
                        caseModel.setOldest_photo_time(AppManager.getInstance().getCurrentTime());

                    // The case is saved before the image is added to its in-memory lists, so this
                    // write does not include the new image.
                    DatabaseManager.getInstance(getContext()).addNewCaseWithEncryptedDataMembers(caseModel);

                    // Inserting at index 0 keeps the newest image first; the thumbnail added next
                    // goes in front of it, so the full image ends up at index 1.
                    if (isArea.equals("true"))
                        caseModel.getAreaImages().add(0, imageArea);
                    else
                        caseModel.getCloseupImages().add(0, imageArea);

                    // The image is linked to the case by getCase_id_case(), not by the case_id
                    // copied into the Image above.
                    DatabaseManager.getInstance(getContext()).saveNewImage(imageArea, caseModel.getCase_id_case());

                    // Needs both pagers to exist, i.e. setDataAndPopulateViewPager must have run;
                    // otherwise the call fails and the exception is caught below.
                    createImageModelToSyncImage(imageArea, caseModel);
                }
            }
        } catch (Exception e) {
            // Any failure is only printed. Steps already done, such as the database writes or the
            // list insert, stay in place.
            e.printStackTrace();
        }
    }

    /**
     * Adds the thumbnail record, rebuilds both pagers from the updated case, and writes the case
     * back into the AppManager list and into the static caseModel fields of EditCaseActivity and
     * ChatActivity.
     */
    private void createImageModelToSyncImage(final Image image, CaseModel caseModel) {
        Image imageAreaThumbnail = new Image();
        imageAreaThumbnail.setArea_image_id(0);
        imageAreaThumbnail.setCase_id(image.getCase_id());
        imageAreaThumbnail.setCreated_time(AppManager.getInstance().getCurrentTime());
        imageAreaThumbnail.setImage_id(0);
        // The thumbnail takes its name and URL from photoPathTile. Unlike the full image, no local
        // path is set on it.
        imageAreaThumbnail.setImage_name(photoPathTile);
        imageAreaThumbnail.setImage_url(photoPathTile);
        imageAreaThumbnail.setIs_archived_image(0);
        imageAreaThumbnail.setOrigin_x(3);
        imageAreaThumbnail.setOrigin_y(4);

        if (isArea.equals("true"))
            imageAreaThumbnail.setIs_closeup(0);
        else
            imageAreaThumbnail.setIs_closeup(1);

        imageAreaThumbnail.setUpdated_time(AppManager.getInstance().getCurrentTime());

        // Goes to index 0 after the full image, so the case's list now begins thumbnail, full
        // image, older images.
        if (isArea.equals("true"))
            caseModel.getAreaImages().add(0, imageAreaThumbnail);
        else
            caseModel.getCloseupImages().add(0, imageAreaThumbnail);

        DatabaseManager.getInstance(getContext()).saveNewImage(imageAreaThumbnail, caseModel.getCase_id_case());

        final List<ViewPagerUpperFragment> fListUpper = new ArrayList<ViewPagerUpperFragment>();
        final List<ViewPagerLowerFragment> fListLower = new ArrayList<ViewPagerLowerFragment>();

        System.out.println("PhotoPath: " + photoPath);

        // One condition merges the three filter branches of getFragmentsUpper: archived images
        // pass when the origin contains "archive", when showArchivedImages is set, or when the
        // image is not archived. Whether the new thumbnail gets a page depends only on whether its
        // path passes this filter.
        if (!caseModel.getCloseupImages().isEmpty()) {
            for (int i = 0; i < caseModel.getCloseupImages().size(); i++) {
                if (!caseModel.getCloseupImages().get(i).getImage_url().contains("thumbnail") && caseModel.getCloseupImages().get(i).getImage_url().toLowerCase().contains("closeup")
                        && (ComingFrom.toLowerCase().contains("archive") || CloseupImageDisplayActivity.showArchivedImages || caseModel.getCloseupImages().get(i).getIs_archived() == 0)
                        && caseModel.getCloseupImages().get(i).getIs_deleted() == 0) {
                    ViewPagerUpperFragment pagerItemU = ViewPagerUpperFragment.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);
                    fListUpper.add(pagerItemU);

                    ViewPagerLowerFragment pagerItemL = ViewPagerLowerFragment.newInstance(caseModel.getCloseupImages().get(i), PatientID, ChildPosition);
                    fListLower.add(pagerItemL);

                    System.out.println("Closeup image URL " + i + ": " + caseModel.getCloseupImages().get(i).getImage_url());
                }
            }
        }

        // Each pager is detached before its new adapter is set, so pages built for the old list
        // are not reused for the new one.
        viewPagerUpper.setAdapter(null);
        viewPagerAdapterUpper = null;

        viewPagerAdapterUpper = new ViewPagerUpperAdapter(getChildFragmentManager(), fListUpper);
        viewPagerUpper.setAdapter(viewPagerAdapterUpper);

        viewPagerLower.setAdapter(null);
        viewPagerAdapterLower = null;

        viewPagerAdapterLower = new ViewPagerLowerAdapter(getChildFragmentManager(), fListLower);
        viewPagerLower.setAdapter(viewPagerAdapterLower);

        // Looks the list up again from AppManager to store the updated case at the same index;
        // remove then add keeps ChildPosition pointing at this case.
        if (PatientID != -1) {
            List<CaseModel> casesList = AppManager.getInstance().getCurrentDataList(ComingFrom, PatientID);

            if (casesList != null && ChildPosition != -1 && ChildPosition < casesList.size()) {
                caseModel.setNewest_photo_time(AppManager.getInstance().getCurrentTime());

                casesList.remove(ChildPosition);
                casesList.add(ChildPosition, caseModel);

                // Other screens read these static fields, so they see the case with the new images
                // without another lookup.
                EditCaseActivity.caseModel = caseModel;
                ChatActivity.caseModel = caseModel;

                AppManager.getInstance().setDoSync(true);
            }
        }

        // Cleared here because the capture flow is complete; getPermissionToWriteOnSDCard sets
        // this flag when a gallery pick starts.
        AppManager.getInstance().setIsGalleryOpened(false);
    }

    /**
     * Shows a three-row chooser. The tapped row turns black and the other two light grey just
     * before the dialog is dismissed.
     */
    private void showImageSelectionDialog(boolean isArea) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_image);

        RelativeLayout rlHeader = (RelativeLayout) dialog.findViewById(R.id.rl_header);

        rlHeader.setBackgroundColor(Color.parseColor("#187CEF"));

        RelativeLayout rlCamera = (RelativeLayout) dialog.findViewById(R.id.rl_camera);
        RelativeLayout rlGallery = (RelativeLayout) dialog.findViewById(R.id.rl_gallery);
        RelativeLayout rlCancel = (RelativeLayout) dialog.findViewById(R.id.rl_cancel);

        final TextView tvCamera = (TextView) dialog.findViewById(R.id.tv_camera);
        final TextView tvGallery = (TextView) dialog.findViewById(R.id.tv_gallery);
        final TextView tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);

        rlCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvCamera.setTextColor(Color.parseColor("#000000"));
                tvGallery.setTextColor(Color.parseColor("#B8B6B7"));
                tvCancel.setTextColor(Color.parseColor("#B8B6B7"));

                imageFrom = "Camera";

                // The camera path goes through PermissionActivity with this fragment's name as
                // origin and IsArea "false"; the new image arrives later through onResume and the
                // comingFromCamera flag.
                Intent i = new Intent(getContext(), PermissionActivity.class);
                i.putExtra("ComingFrom", "TiledViewCloseupFragment");
                i.putExtra("IsArea", "false");
                startActivity(i);

                dialog.dismiss();
            }
        });

        rlGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvCamera.setTextColor(Color.parseColor("#B8B6B7"));
                tvGallery.setTextColor(Color.parseColor("#000000"));
                tvCancel.setTextColor(Color.parseColor("#B8B6B7"));

                imageFrom = "Gallery";

                // Starts either a storage permission request or the image chooser, depending on
                // whether write access is already granted.
                getPermissionToWriteOnSDCard();

                dialog.dismiss();
            }
        });

        // Cancel only records the choice and closes the dialog; no capture or pick flow starts.
        rlCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvCamera.setTextColor(Color.parseColor("#B8B6B7"));
                tvGallery.setTextColor(Color.parseColor("#B8B6B7"));
                tvCancel.setTextColor(Color.parseColor("#000000"));

                imageFrom = "Cancel";

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Marks the gallery as open, then either asks for WRITE_EXTERNAL_STORAGE (the answer arrives
     * in onRequestPermissionsResult) or, if it is already granted, opens the image chooser
     * directly.
     */
    void getPermissionToWriteOnSDCard() {
        AppManager.getInstance().setIsGalleryOpened(true);

        // Request code for the permission dialog; onRequestPermissionsResult does not check it.
        int PERMISSION_ALL = 2;

        List<String> listPermissionsNeeded = new ArrayList<>();

        int storage = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storage != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // isPermissionActivityOnTop stays true while the system permission dialog is showing and
        // is reset in onRequestPermissionsResult.
        if (!listPermissionsNeeded.isEmpty()) {
            PermissionActivity.isPermissionActivityOnTop = true;
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_ALL);
        } else {
            // Starts as ACTION_PICK on the external image store; the action is then replaced, so
            // ACTION_PICK never reaches the chooser.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // From API 19 (KITKAT) the document picker is used, restricted to openable, on-device
            // content; older versions fall back to ACTION_GET_CONTENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            } else
                intent.setAction(Intent.ACTION_GET_CONTENT);

            intent.setType("image/*");
            // The picked image returns through onActivityResult.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);

            PermissionActivity.isPermissionActivityOnTop = false;
        }
    }

    /**
     * Treats the request as granted only if every entry in grantResults is PERMISSION_GRANTED. An
     * empty array, as when the request is interrupted, leaves success true and opens the chooser.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        boolean success = true;

        for (int i = 0; grantResults.length > i; i++)
            if ((grantResults[i] != PackageManager.PERMISSION_GRANTED))
                success = false;

        // Opens the same chooser that getPermissionToWriteOnSDCard opens when access was already
        // granted.
        if (success) {
            AppManager.getInstance().setIsGalleryOpened(true);

            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            } else
                intent.setAction(Intent.ACTION_GET_CONTENT);

            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);

            PermissionActivity.isPermissionActivityOnTop = false;
        } else {
            System.out.println("Permission denial block");

            // On denial the gallery and permission flags are cleared after a 3000 ms delay rather
            // than at once.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task stops the Timer's background thread after this
                    // single run.
                    timer.cancel();

                    Activity activity = getActivity();
                    // The fragment may have been detached while waiting
                    if (activity == null)
                        return;

                    // The Timer task runs off the main thread, so the flag updates are posted back
                    // to the UI thread of the activity captured just above.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            System.out.println("Permission denial block, TiledViewCloseupFragment");

                            AppManager.getInstance().setIsGalleryOpened(false);

                            PermissionActivity.isPermissionActivityOnTop = false;
                        }
                    });
                }
            }, 3000);
        }
    }

    /**
     * Handles the image chooser result: it decodes the picked URI and passes the bitmap on to
     * GalleryPreviewActivity for preview.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, or results without a URI, are ignored, and the gallery-open flag stays
        // as it was.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            final Uri uri = data.getData();

            // A null bitmap means the URI could not be decoded; the user is told with a toast
            // instead of opening the preview.
            Bitmap bitmap = AppManager.getInstance().getBitmapFromUri(uri);

            if (bitmap != null) {
                // GalleryPreviewActivity receives its input through static fields, set before the
                // activity starts; isArea is false because this screen only adds closeups.
                GalleryPreviewActivity.bitmap = bitmap;
                GalleryPreviewActivity.comingFrom = "TiledViewCloseupFragment";
                GalleryPreviewActivity.isArea = false;
                GalleryPreviewActivity.uri = uri;

                Intent i = new Intent(getContext(), GalleryPreviewActivity.class);
                startActivity(i);
            } else {
                // Shown when getBitmapFromUri returns null; nothing else changes.
                Toast.makeText(getContext(), "Could not open the selected image", Toast.LENGTH_LONG).show();
            }
        }
    }
}
