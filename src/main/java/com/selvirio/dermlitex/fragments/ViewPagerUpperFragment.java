/*
 * Shows one image page of the upper pager, mirroring the lower page with its own layout and view
 * IDs. newInstance stores the Image as Gson JSON, with the patient ID and child position, in the
 * argument Bundle. onCreate restores them into fields that onCreateView later reads, so that order
 * must hold. The view loads the image through the ImageLoader singleton with a spinner driven by
 * listener callbacks, prints the formatted update time and opens FullScreenViewActivity on tap.
 */
package com.selvirio.dermlitex.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selvirio.dermlitex.FullScreenViewActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.custom_views.TouchImageView;
import com.selvirio.dermlitex.managers.AppManager;

public class ViewPagerUpperFragment extends Fragment{

    static String ARG_PARAM1 = "param1";
    static String ARG_PARAM2 = "param2";
    static String ARG_PARAM3 = "param3";
    /**
     * Only onCreate fills this from the arguments; with no arguments it stays null, and
     * onCreateView then does no loading and sets no date.
     */
    Image image = null;
    int patientID = -1;
    /**
     * Stored as a field because the asynchronous load callback and the tap listener use it after
     * onCreateView returns.
     */
    TouchImageView ivItem;
    int childPosition= -1;
    final int PICK_IMAGE_REQUEST = 1;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The Image is stored as a Gson JSON string in the arguments so the system can recreate the
     * fragment from the same Bundle.
     */
    public static ViewPagerUpperFragment newInstance(Image image, int patientID, int childPosition) {
        ViewPagerUpperFragment fragment = new ViewPagerUpperFragment();
        Gson gson = new Gson();
        String imageJson = gson.toJson(image);
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, imageJson);
        args.putInt(ARG_PARAM2, patientID);
        args.putInt(ARG_PARAM3, childPosition);
        fragment.setArguments(args);
        return fragment;
    }

    public ViewPagerUpperFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            String imagejson = getArguments().getString(ARG_PARAM1);
            Gson gson = new Gson();
            // A missing ARG_PARAM1 gives a null string, and Gson's fromJson returns null for it,
            // so image is left null.
            image = gson.fromJson(imagejson, Image.class);
            // getInt with no default returns 0 for a missing ARG_PARAM2, which overrides the
            // field's -1.
            patientID = getArguments().getInt(ARG_PARAM2);
            // A missing ARG_PARAM3 key leaves childPosition at -1.
            childPosition = getArguments().getInt(ARG_PARAM3, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewpager_item_upper_tile, container, false);
        ivItem = (TouchImageView) view.findViewById(R.id.iv_upper);
        final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb_item);
        TextView tvDate = (TextView) view.findViewById(R.id.tv_date_upper);

        // Resets the view before loading, keeps a disk cache copy, decodes as RGB_565 at 2 bytes
        // per pixel (half of ARGB_8888), respects EXIF rotation and fades in over 300 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        if (image != null) {

            // Thumbnail URLs, meaning any URL containing "thumbnail", are skipped by the loader,
            // so only the date is shown for them.
            if(!image.getImage_url().contains("thumbnail")) {
                ImageLoader.getInstance().displayImage(image.getImage_url(), ivItem, options, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        pb.setVisibility(View.VISIBLE);
                        // The image view is set to GONE during loading. Completion shows it again,
                        // but failure only removes the spinner, so a failed load leaves the view
                        // hidden.
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        pb.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        pb.setVisibility(View.GONE);
                        view.setVisibility(View.VISIBLE);
                        // An archived image (flag 1) gets alpha 128, roughly half transparent, and
                        // any other flag value gets the full 255.
                        if (image.getIs_archived() == 1)
                            ivItem.setImageAlpha(128);
                        else ivItem.setImageAlpha(255);
                    }
                });

            }
            // Seconds are converted to milliseconds, then formatted as day, short month, year, a
            // bar, and hour:minute in 12-hour form with AM or PM.
            String updatedTime =  AppManager.getInstance().getDate(AppManager.getInstance().convertSecondsToMilliSeconds(image.getUpdated_time()), "dd MMM yyyy | hh:mm aa");
            tvDate.setText(updatedTime);

        }

        // The handler reads image at tap time and depends on onCreate having restored it.
        ivItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FullScreenViewActivity.class);
                intent.putExtra("photoUrl", image.getImage_url());
                // Both numbers are turned into strings with "" +, so patientID 7 travels as "7"
                // and an unset position as "-1", and the activity must read them as strings.
                intent.putExtra("patientID", "" + patientID);
                intent.putExtra("childPosition", "" +  childPosition);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
