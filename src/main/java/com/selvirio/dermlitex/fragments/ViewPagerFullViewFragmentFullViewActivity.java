/*
 * Shows one patient image on a full-screen zoomable pager page with its capture date, stamped with
 * the centred cross-hair overlay when the close-up fragment's static flag is on. It has no toggle
 * of its own: it reads that flag when showing cached bitmaps, when a load fails and when a load
 * completes. Arguments, bitmap caching and the stamping helpers work as in the close-up fragment.
 * Tapping the image hands control back through the host activity's back handling.
 */
package com.selvirio.dermlitex.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.custom_views.TouchImageView;
import com.selvirio.dermlitex.managers.AppManager;

public class ViewPagerFullViewFragmentFullViewActivity extends Fragment {
    /**
     * Key strings for the JSON image and the two ids, written by newInstance and read back in
     * onCreate.
     */
    static String ARG_PARAM1="param1";
    static String ARG_PARAM2="param2";
    static String ARG_PARAM3="param3";
    public Image image=null;
    /**
     * The raw loaded bitmap and, below, its stamped copy are both kept so a recreated view can
     * show the right one without reloading.
     */
    Bitmap loadedImageWithoutStamp;
    Bitmap combinedBtmp;
    int patientID=-1;
    int childPosition=-1;
    TouchImageView ivItem;

    public ViewPagerFullViewFragmentFullViewActivity() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public static ViewPagerFullViewFragmentFullViewActivity newInstance(Image image, int patientID, int childPosition)
    {
        ViewPagerFullViewFragmentFullViewActivity fragment = new ViewPagerFullViewFragmentFullViewActivity();
        Gson gson = new Gson();
        String imageJson=gson.toJson(image);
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
            image=gson.fromJson(imagejson,Image.class);
            patientID=getArguments().getInt(ARG_PARAM2);
            // Unlike the close-up fragment, creating this page leaves the shared stamp flag as it
            // is.
            childPosition=getArguments().getInt(ARG_PARAM3);
        }
    }


    //..........................Implement Stamp Logic....................................
    private Bitmap overlay(Bitmap src, Bitmap watermark) {
        // A null source gives null, and every caller checks for that before showing the result.
        return (src == null)? null : mergeAtCenter(src, watermark, 1);
    }
    private Bitmap mergeAtCenter(Bitmap mBaseBitmap, Bitmap mMergeBitmap,float mScale)
    {
        if(mScale>0)
        {
            // The resized stamp is used here only to find a centred origin; e.g. a base 600 wide
            // and 900 high with a stamp resized to 600x640 gives startX 300-300 = 0 and startY
            // 450-320 = 130.
            Bitmap modBtm = AppManager.getInstance().getResizedBitmap(mMergeBitmap, mBaseBitmap.getWidth(), mBaseBitmap.getWidth()+40);
            int lockWidth = modBtm.getWidth();
            int lockHeight = modBtm.getHeight();
            int totalWidth = mBaseBitmap.getWidth();
            int totalHeight = mBaseBitmap.getHeight();
            int startX = totalWidth / 2 - lockWidth / 2;
            int startY = totalHeight / 2 - lockHeight / 2;
            // mergeBitmaps resizes the stamp again itself and draws it 18 pixels higher, at y =
            // 112 in the example.
            mBaseBitmap = this.mergeBitmaps(mBaseBitmap, mMergeBitmap,mScale, startX, startY);
        }
        return mBaseBitmap;
    }
    private static Bitmap mergeBitmaps(Bitmap mBaseBitmap, Bitmap mMergeBitmap,float mScale, int ml, int mt)
    {
        Bitmap result_bitmap = mBaseBitmap;
        if(mScale>0)
        {
            Bitmap modBtm = AppManager.getInstance().getResizedBitmap(mMergeBitmap, mBaseBitmap.getWidth(), mBaseBitmap.getWidth()+40);
            Bitmap workingBitmap = Bitmap.createBitmap(mBaseBitmap);
            // Drawing goes into a mutable ARGB_8888 copy because Canvas needs a mutable bitmap and
            // the raw bitmap must stay unstamped for when the flag is off.
            result_bitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(result_bitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(modBtm, ml, (mt-18), paint);
        }
        return result_bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_item_fullview, container, false);
        ivItem = (TouchImageView) view.findViewById(R.id.iv_item);
        final ProgressBar pb= (ProgressBar) view.findViewById(R.id.pb_item);
        TextView tvDate=(TextView) view.findViewById(R.id.tv_date);
        String createdTime= AppManager.getInstance().getDate(AppManager.getInstance().convertSecondsToMilliSeconds(this.image.getCreated_time()),"dd MMM yyyy | hh:mm aa");
        tvDate.setText(createdTime);
        // The close-up fragment owns this flag, so its toggle decides which cached bitmap appears
        // here; the stamped copy is built lazily when only the raw bitmap exists.
        if (ViewPagerFullViewFragmentCloseup.isStampOn) {
            if(combinedBtmp!=null){
                ivItem.setImageBitmap(combinedBtmp);
            }else if(loadedImageWithoutStamp!=null){
                Drawable tempImage = ContextCompat.getDrawable(getContext(), R.drawable.bg_cross_hair_overlay);
                Bitmap image = ((BitmapDrawable) tempImage).getBitmap();
                combinedBtmp=overlay(loadedImageWithoutStamp,image);
                if(combinedBtmp!=null)
                    ivItem.setImageBitmap(combinedBtmp);
            }
        }else{
            if(loadedImageWithoutStamp!=null)
                ivItem.setImageBitmap(loadedImageWithoutStamp);
        }
        // Uses RGB_565 decoding with EXIF rotation, disk caching, a view reset before loading and
        // a 300 ms fade-in.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        // A URL containing "thumbnail" starts no load, which leaves only the cached bitmap set
        // above.
        if(image!=null && !image.getImage_url().contains("thumbnail")) {
            ImageLoader.getInstance().displayImage(this.image.getImage_url(), ivItem, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    pb.setVisibility(View.VISIBLE);
                    // The image view stays hidden while loading, and is made visible again when
                    // loading completes or fails.
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    pb.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                    // Falls back to the bitmap cached by an earlier load, chosen by the current
                    // stamp flag.
                    Bitmap held = (ViewPagerFullViewFragmentCloseup.isStampOn && combinedBtmp != null) ? combinedBtmp : loadedImageWithoutStamp;
                    if(held!=null)
                        ivItem.setImageBitmap(held);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    pb.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                    loadedImageWithoutStamp=loadedImage;
                    Drawable tempImage = ContextCompat.getDrawable(ivItem.getContext(), R.drawable.bg_cross_hair_overlay);
                    Bitmap stampBtmp = ((BitmapDrawable) tempImage).getBitmap();
                    // The stamped copy is built on every completed load, even with the flag off,
                    // so it is ready when the flag turns on.
                    combinedBtmp =overlay(loadedImage,stampBtmp);
                    if(ViewPagerFullViewFragmentCloseup.isStampOn){
                        if(combinedBtmp!=null)
                            ivItem.setImageBitmap(combinedBtmp);
                    }else{
                        ivItem.setImageBitmap(loadedImage);
                    }
                    // Archived images are drawn at half opacity (128 of 255); others are set back
                    // to full since the view could hold an earlier alpha.
                    if(image.getIs_archived()==1)
                        ivItem.setImageAlpha(128);
                    else
                        ivItem.setImageAlpha(255);
                }
            });
        }
        ivItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image runs the host activity's back handling instead of opening
                // another screen.
                getActivity().onBackPressed();
            }
        });
        return view;    }
}
