/*
 * Shows one photo as a pager page: newInstance stores the photo path in the arguments under
 * "PhotoUrl", and onViewCreated reads it back. That path is decoded with
 * AllCasesActivity.getBitmapOfCapturedImage, shown in an ImageView made zoomable by
 * PhotoViewAttacher, and the progress bar is then hidden. Tapping the image opens
 * FullScreenViewActivity with the same path under "photoUrl".
 */
package com.selvirio.dermlitex.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selvirio.dermlitex.AllCasesActivity;
import com.selvirio.dermlitex.FullScreenViewActivity;
import com.selvirio.dermlitex.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PagerItemFragment extends Fragment {

    /**
     * Argument key shared by newInstance and onViewCreated.
     */
    static String ARG_PARAM1 = "PhotoUrl";
    /**
     * Starts empty so the check in onViewCreated works when no arguments were set.
     */
    String photoUrl = "";

    PhotoViewAttacher mAttacher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pager_item_area, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView ivPagerItem = view.findViewById(R.id.iv_item);
        mAttacher = new PhotoViewAttacher(ivPagerItem);

        // The listener reads photoUrl when clicked, so it uses the value assigned further down.
        ivPagerItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FullScreenViewActivity.class);
                intent.putExtra("photoUrl", photoUrl);
                startActivity(intent);
            }
        });


        ProgressBar pb = view.findViewById(R.id.pb_item);

        if (getArguments() != null) {
            photoUrl = getArguments().getString(ARG_PARAM1);

        }
        // With an empty path no bitmap is loaded and the progress bar stays visible.
        if (!photoUrl.equals("")) {
            Bitmap bitmap = AllCasesActivity.getBitmapOfCapturedImage(photoUrl);
            ivPagerItem.setImageBitmap(bitmap);
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * Packs the path into the arguments bundle so onViewCreated can read it under ARG_PARAM1.
     */
    public static PagerItemFragment newInstance(String photoUrl) {
        PagerItemFragment fragment = new PagerItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, photoUrl);
        fragment.setArguments(args);
        return fragment;
    }

}
