/*
 * Shows one patient image as a zoomable pager page with its capture date, optionally covered by a
 * cross-hair stamp drawn centred on it. newInstance packs the Image as JSON plus two ids into the
 * arguments, and onCreate unpacks them. onCreateView first shows any bitmaps kept from an earlier
 * view, then starts the network load and wires both the stamp toggle and the tap that opens the
 * full-screen activity. The raw bitmap and the stamped copy are cached in fields, so toggling only
 * swaps which one is shown, and the stamped copy is built when first needed. The stamp state lives
 * in a static flag shared by every instance and read by the full-view fragment.
 */
package com.selvirio.dermlitex.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class ViewPagerFullViewFragmentCloseup extends Fragment {
    /**
     * Argument keys for the JSON image, the patient id and the child position, written by
     * newInstance and read back in onCreate.
     */
    static String ARG_PARAM1="param1";
    static String ARG_PARAM2="param2";
    static String ARG_PARAM3="param3";
    /**
     * Static, so one value serves every instance of this class and the full-view fragment that
     * reads it; flipping it on one page changes what other pages show the next time they pick a
     * bitmap.
     */
    public static boolean isStampOn = true;
    public Image image=null;
    /**
     * Stays -1 only when the fragment was created without arguments; both ids are passed on as
     * strings when the full-screen activity is opened.
     */
    int patientID=-1;
    int childPosition=-1;
    ImageView ivDermliteStempButton;
    /**
     * Stamped copy built from loadedImageWithoutStamp; keeping both lets the toggle switch either
     * way without reloading or redrawing.
     */
    Bitmap combinedBtmp;
    Bitmap loadedImageWithoutStamp;
    TouchImageView ivItem;

    public ViewPagerFullViewFragmentCloseup() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public static ViewPagerFullViewFragmentCloseup newInstance(Image image, int patientID, int childPosition)
    {
        ViewPagerFullViewFragmentCloseup fragment = new ViewPagerFullViewFragmentCloseup();

        // The Image travels through the Bundle as a JSON string, so it must stay
        // Gson-serialisable, and onCreate rebuilds a separate object from that string.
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
            childPosition=getArguments().getInt(ARG_PARAM3);
            // Because the flag is static, creating any page with arguments turns the stamp back on
            // for all pages.
            isStampOn=true;
        }
    }

    //..........................Implement Stamp Logic....................................
    private Bitmap overlay(Bitmap src, Bitmap watermark) {
        // A null source yields null, which every caller checks before showing it; the scale of 1
        // only needs to be positive for drawing to happen.
        return (src == null)? null : mergeAtCenter(src, watermark, 1);
    }
    private Bitmap mergeAtCenter(Bitmap mBaseBitmap, Bitmap mMergeBitmap,float mScale)
    {
        if(mScale>0)
        {
            Bitmap modBtm = AppManager.getInstance().getResizedBitmap(mMergeBitmap, mBaseBitmap.getWidth(), mBaseBitmap.getWidth()+40);
            int lockWidth = modBtm.getWidth();
            int lockHeight = modBtm.getHeight();
            int totalWidth = mBaseBitmap.getWidth();
            int totalHeight = mBaseBitmap.getHeight();
            // Centres the resized stamp on the base; e.g. a 1000x800 base with a stamp resized to
            // 1000x1040 gives startX 500-500 = 0 and startY 400-520 = -120, so the stamp overflows
            // top and bottom and the canvas clips it.
            int startX = totalWidth / 2 - lockWidth / 2;
            int startY = totalHeight / 2 - lockHeight / 2;
            mBaseBitmap = this.mergeBitmaps(mBaseBitmap, mMergeBitmap,mScale, startX, startY);
        }
        return mBaseBitmap;
    }
    /**
     * With a non-positive scale the base is returned unchanged; otherwise the stamp is resized
     * again here and drawn onto a new copy, leaving the passed-in bitmap as it was.
     */
    private static Bitmap mergeBitmaps(Bitmap mBaseBitmap, Bitmap mMergeBitmap,float mScale, int ml,
                                       int mt)
    {
        Bitmap result_bitmap = mBaseBitmap;
        if(mScale>0)
        {
            Bitmap modBtm = AppManager.getInstance().getResizedBitmap(mMergeBitmap, mBaseBitmap.getWidth(), mBaseBitmap.getWidth()+40);

            Bitmap workingBitmap = Bitmap.createBitmap(mBaseBitmap);
            // Canvas needs a mutable bitmap, and drawing into a copy keeps the loaded bitmap free
            // of the stamp, so turning the stamp off can show it again.
            result_bitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(result_bitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            // The stamp lands 18 pixels above the centred position; in the example above it is
            // drawn at y = -138.
            canvas.drawBitmap(modBtm, ml, (mt-18), paint);
        }
        return result_bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_item_closeup, container, false);
        ivItem = (TouchImageView) view.findViewById(R.id.iv_item);
        final ProgressBar pb= (ProgressBar) view.findViewById(R.id.pb_item);
        TextView tvDate=(TextView) view.findViewById(R.id.tv_date);
        // created_time is in seconds and is converted to milliseconds before being formatted as
        // day, short month and year, followed by 12-hour time with an AM/PM marker.
        String createdTime= AppManager.getInstance().getDate(AppManager.getInstance().convertSecondsToMilliSeconds(this.image.getCreated_time()),"dd MMM yyyy | hh:mm aa");
        tvDate.setText(createdTime);
        ivDermliteStempButton  = (ImageView) view.findViewById(R.id.iv_dermlite_stemp_button);

        // The fields outlive a destroyed view while the fragment is kept, so a recreated view can
        // show the earlier bitmap at once; no load is started below for thumbnail URLs, so there
        // this is the only image shown.
        if(isStampOn){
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
        ivDermliteStempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the stamp off only swaps in the raw bitmap; turning it on reuses the
                // stamped copy or builds it from the raw bitmap. Before any load completes, only
                // the flag changes.
                if(isStampOn){
                    isStampOn=false;
                    if(loadedImageWithoutStamp!=null)
                        ivItem.setImageBitmap(loadedImageWithoutStamp);

                }else{
                    isStampOn=true;
                    if(combinedBtmp!=null)
                    {
                        ivItem.setImageBitmap(combinedBtmp);
                    }else{
                        if(loadedImageWithoutStamp!=null)
                        {
                            Drawable tempImage = ContextCompat.getDrawable(getContext(), R.drawable.bg_cross_hair_overlay);
                            Bitmap image = ((BitmapDrawable) tempImage).getBitmap();
                            combinedBtmp=overlay(loadedImageWithoutStamp,image);
                            if(combinedBtmp!=null)
                                ivItem.setImageBitmap(combinedBtmp);
                        }
                    }
                }

            }
        });
        // Bitmaps are decoded as RGB_565, rotated by their EXIF data, cached on disk and faded in
        // over 300 ms, and the view is cleared before each load.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        // URLs containing "thumbnail" are never loaded here, which leaves only the cached bitmaps
        // set above.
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
                    // On failure the view keeps whatever bitmap an earlier load cached, chosen by
                    // the current stamp state, or nothing if no load ever succeeded.
                    Bitmap held = (isStampOn && combinedBtmp != null) ? combinedBtmp : loadedImageWithoutStamp;
                    if(held!=null)
                        ivItem.setImageBitmap(held);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    pb.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                    // Both versions are stored before one is chosen, so the toggle can later
                    // switch without redrawing.
                    loadedImageWithoutStamp=loadedImage;
                    try {
                        Drawable tempImage = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.bg_cross_hair_overlay, null);
                        Bitmap stampBtmp = ((BitmapDrawable) tempImage).getBitmap();
                        combinedBtmp = overlay(loadedImage, stampBtmp);
                        if(isStampOn){
                            if(combinedBtmp!=null)
                                ivItem.setImageBitmap(combinedBtmp);
                        }else{
                            ivItem.setImageBitmap(loadedImage);
                        }

                        // Archived images are shown at half opacity (128 of 255); others are set
                        // back to full because the view may still carry an earlier alpha.
                        if(image.getIs_archived()==1)
                            ivItem.setImageAlpha(128);
                        else
                            ivItem.setImageAlpha(255);
                    }catch (Exception ex){

                    }
                }
            });
        }
        ivItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All extras, the ids included, are sent as strings, so the receiving activity
                // must read them as strings.
                Intent intent=new Intent(getContext(),FullScreenViewActivity.class);
                intent.putExtra("photoUrl",image.getImage_url());
                intent.putExtra("patientID",patientID+"");
                intent.putExtra("childPosition",childPosition+"");
                startActivity(intent);
            }
        });
        return view;    }
}
