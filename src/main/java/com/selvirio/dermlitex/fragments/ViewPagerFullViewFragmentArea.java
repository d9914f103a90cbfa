/*
 * Shows one image as a pager page. newInstance turns the Image into JSON with Gson and stores it
 * with a patient id and child position as arguments, and onCreate parses them back. onCreateView
 * shows the image's creation date and loads the image unless its URL contains "thumbnail".
 * Archived images are dimmed. A tap opens FullScreenViewActivity with the URL and both numbers.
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ViewPagerFullViewFragmentArea#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ViewPagerFullViewFragmentArea extends Fragment {

    /**
     * Keys for the image JSON, patient id and child position in the arguments bundle.
     */
    static String ARG_PARAM1 = "param1";
    static String ARG_PARAM2 = "param2";
    static String ARG_PARAM3 = "param3";

    TouchImageView ivItem;
    /**
     * Null until onCreate parses it from the arguments.
     */
    public Image image = null;
    /**
     * Both keep -1 when the fragment is created without arguments.
     */
    int patientID = -1;
    int childPosition = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    public ViewPagerFullViewFragmentArea() {
    }

    public static ViewPagerFullViewFragmentArea newInstance(Image image, int patientID, int childPosition) {
        ViewPagerFullViewFragmentArea fragment = new ViewPagerFullViewFragmentArea();
        // The Image is carried as a JSON string in the bundle rather than as an object, and
        // onCreate rebuilds it with Gson.
        Gson gson = new Gson();
        String imageJson = gson.toJson(image);

        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, imageJson);
        args.putInt(ARG_PARAM2, patientID);
        args.putInt(ARG_PARAM3, childPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            String imagejson = getArguments().getString(ARG_PARAM1);
            Gson gson = new Gson();
            image = gson.fromJson(imagejson, Image.class);

            patientID = getArguments().getInt(ARG_PARAM2);
            childPosition = getArguments().getInt(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.pager_item_area, container, false);
        ivItem = (TouchImageView) view.findViewById(R.id.iv_item);
        final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb_item);
        // Each time this page's view is built, the stamp flag on the close-up pager fragment is
        // switched off.
        ViewPagerFullViewFragmentCloseup.isStampOn = false;

        TextView tvDate = (TextView) view.findViewById(R.id.tv_date);
        // created_time is in seconds and converted to milliseconds first. The pattern gives a
        // two-digit day, short month name and year, then 12-hour time with an AM/PM marker.
        String createdTime = AppManager.getInstance().getDate(
                AppManager.getInstance().convertSecondsToMilliSeconds(image.getCreated_time()),
                "dd MMM yyyy | hh:mm aa");

        tvDate.setText(createdTime);

        // Clears the view before loading and caches on disk. RGB_565 uses 2 bytes per pixel
        // instead of 4, EXIF orientation is honored, and the bitmap fades in over 300 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // A URL containing "thumbnail" anywhere is never loaded, so the view stays empty for such
        // images.
        if (image != null && !image.getImage_url().contains("thumbnail")) {
            ImageLoader.getInstance().displayImage(image.getImage_url(), ivItem, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    pb.setVisibility(View.VISIBLE);
                    // The image view is hidden while loading. On failure only the progress bar is
                    // hidden, so the image view stays hidden.
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    pb.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    pb.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);

                    // Archived images are shown half transparent
                    if (image.getIs_archived() == 1) {
                        ivItem.setImageAlpha(128);
                    } else {
                        ivItem.setImageAlpha(255);
                    }
                }
            });
        }

        // The listener is set even when no image was loaded, and it still sends the URL.
        ivItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FullScreenViewActivity.class);
                intent.putExtra("photoUrl", image.getImage_url());
                // Both ids are sent as strings, so a patientID of 42 becomes "42" and the receiver
                // must parse it back.
                intent.putExtra("patientID", patientID + "");
                intent.putExtra("childPosition", childPosition + "");
                startActivity(intent);
            }
        });

        return view;
    }
}
