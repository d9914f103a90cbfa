/*
 * Shows the skin type list already loaded into AppManager and returns the chosen row through
 * static fields rather than an Intent result. A tap marks the row, stores its position in
 * skintypeIndex and sets comingFrom on both the add-patient and edit-patient screens. It then
 * leaves through onBackPressed, which also clears previousValue.
 */
package com.selvirio.dermlitex;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirio.dermlitex.adapters.SkinTypeListAdapter;
import com.selvirio.dermlitex.managers.AppManager;

public class SkinTypeActivity extends BaseActivity {
    /**
     * Row position of the last pick; it stays -1 until a row is tapped and is not reset when this
     * screen closes.
     */
    public static int skintypeIndex = -1;

    /**
     * Passed to the adapter with the list data on creation, and set to the empty string whenever
     * this screen is left through onBackPressed.
     */
    public static String previousValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_type);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ECB045"));
        }

        ListView lvSkinType = (ListView) findViewById(R.id.lv_skin_type);
        // AppManager's skin type response must already be loaded; a null response makes this line
        // throw.
        SkinTypeListAdapter skinTypeListAdapter = new SkinTypeListAdapter(this, AppManager.getInstance().getSkinTypeResponse().getData(), SkinTypeActivity.previousValue);
        lvSkinType.setAdapter(skinTypeListAdapter);

        lvSkinType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView imageView = (ImageView) view.findViewById(R.id.iv_skin_type);
                imageView.setImageResource(R.drawable.btn_checkmark_selected);
                skintypeIndex = position;
                AddPatientActivity.comingFrom = "SkinTypeActivity";
                EditPatientActivity.comingFrom = "SkinTypeActivity";
                // Leaving through onBackPressed rather than finish also clears previousValue.
                onBackPressed();
            }
        });

        adjustHeader();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        previousValue = "";
    }

    public void adjustHeader()
    {
        TextView tvLeft = (TextView)findViewById(R.id.tv_left);
        tvLeft.setText("Back");
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView tvCenter = (TextView)findViewById(R.id.tv_center);
        tvCenter.setText("Skin Type");
        try {
            ImageView ivPlus = (ImageView) findViewById(R.id.iv_add_person);
            ivPlus.setVisibility(View.GONE);
        }
        catch (Exception e)
        {

        }

    }
}
