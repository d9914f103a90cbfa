/*
 * Lets the user tick which relatives have a family history, with a None row that shuts out the
 * others, and publishes the choice as one comma-separated string. Each row's checked state lives
 * in its view tag ("check" or "uncheck") and is mirrored by the visibility of its check image.
 * Before the screen is used, setPreviouslySelectedItems restores ticks from the static
 * previouslySelectedItems string. Every toggle and every back navigation runs makeString, which
 * writes the result into the static familyHistory fields of AddPatientActivity and
 * EditPatientActivity, and onBackPressed then clears previouslySelectedItems.
 */
package com.selvirio.dermlitex;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirio.dermlitex.managers.AppManager;

public class FamilyHistoryActivity extends BaseActivity {
    /**
     * The row layouts take the clicks and carry the checked state in their tags; makeString and
     * setPreviouslySelectedItems read and write those tags, so the tags must be set before either
     * runs.
     */
    RelativeLayout rlMe, rlNone, rlSibling, rlParents, rlGrandParents;
    /**
     * Check marks shown or hidden to match each row's tag; they start hidden.
     */
    ImageView ivNone, ivMe, ivSibling, ivParents, ivGrandParents;

    /**
     * Read by setPreviouslySelectedItems as case-insensitive substrings of the labels makeString
     * writes; emptied after each back navigation, so a later launch starts unticked unless it is
     * set again.
     */
    public static String previouslySelectedItems = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_history);
        AppManager.getInstance().setContext(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ECB045"));
        }

        TextView tvBack = (TextView) findViewById(R.id.tv_left);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Done marks both patient screens with this activity's name in their comingFrom fields
        // before leaving; the Back label leaves without that mark, though both paths still publish
        // the selection through onBackPressed.
        TextView tvDone = (TextView) findViewById(R.id.tv_done);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddPatientActivity.comingFrom = "FamilyHistoryActivity";
                EditPatientActivity.comingFrom = "FamilyHistoryActivity";
                onBackPressed();
            }
        });

        ivNone = (ImageView) findViewById(R.id.iv_check_none);
        ivMe = (ImageView) findViewById(R.id.iv_check_me);
        ivSibling = (ImageView) findViewById(R.id.iv_check_sibling);
        ivParents = (ImageView) findViewById(R.id.iv_check_parents);
        ivGrandParents = (ImageView) findViewById(R.id.iv_check_grand_parents);
        // Hidden until a tag becomes "check", either by a click or by setPreviouslySelectedItems
        // at the end of onCreate.
        ivNone.setVisibility(View.GONE);
        ivMe.setVisibility(View.GONE);
        ivSibling.setVisibility(View.GONE);
        ivParents.setVisibility(View.GONE);
        ivGrandParents.setVisibility(View.GONE);

        rlNone = (RelativeLayout) findViewById(R.id.rl_none);
        rlMe = (RelativeLayout) findViewById(R.id.rl_me);
        rlSibling = (RelativeLayout) findViewById(R.id.rl_sibling);
        rlParents = (RelativeLayout) findViewById(R.id.rl_parents);
        rlGrandParents = (RelativeLayout) findViewById(R.id.rl_grand_parents);
        // Every tag must hold a value before any listener or makeString calls getTag().toString(),
        // so all rows start as "uncheck".
        rlNone.setTag("uncheck");
        rlMe.setTag("uncheck");
        rlSibling.setTag("uncheck");
        rlParents.setTag("uncheck");
        rlGrandParents.setTag("uncheck");

        rlNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // None toggles only while no relative is checked, so clicks can never tick None
                // and a relative together; if a relative is ticked the click does nothing and
                // makeString is not called.
                if (!rlMe.getTag().toString().equals("check") && !rlSibling.getTag().toString().equals("check") &&
                        !rlParents.getTag().toString().equals("check") && !rlGrandParents.getTag().toString().equals("check")) {
                    if (!rlNone.getTag().equals("check")) {
                        rlNone.setTag("check");
                        ivNone.setVisibility(View.VISIBLE);
                    } else {
                        rlNone.setTag("uncheck");
                        ivNone.setVisibility(View.GONE);
                    }
                    makeString();
                }
            }
        });

        rlMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relatives toggle only while None is unchecked; makeString runs even when the
                // click is ignored, which just rewrites the same string.
                if (!rlNone.getTag().toString().equals("check")) {
                    if (!rlMe.getTag().equals("check")) {
                        rlMe.setTag("check");
                        ivMe.setVisibility(View.VISIBLE);
                    } else {
                        rlMe.setTag("uncheck");
                        ivMe.setVisibility(View.GONE);
                    }
                }
                makeString();
            }
        });

        rlSibling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!rlNone.getTag().toString().equals("check")) {
                    if (!rlSibling.getTag().equals("check")) {
                        rlSibling.setTag("check");
                        ivSibling.setVisibility(View.VISIBLE);
                    } else {
                        rlSibling.setTag("uncheck");
                        ivSibling.setVisibility(View.GONE);
                    }
                }
                makeString();
            }
        });

        rlParents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!rlNone.getTag().toString().equals("check")) {
                    if (!rlParents.getTag().equals("check")) {
                        rlParents.setTag("check");
                        ivParents.setVisibility(View.VISIBLE);
                    } else {
                        rlParents.setTag("uncheck");
                        ivParents.setVisibility(View.GONE);
                    }
                }
                makeString();
            }
        });

        rlGrandParents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!rlNone.getTag().toString().equals("check")) {
                    if (!rlGrandParents.getTag().equals("check")) {
                        rlGrandParents.setTag("check");
                        ivGrandParents.setVisibility(View.VISIBLE);
                    } else {
                        rlGrandParents.setTag("uncheck");
                        ivGrandParents.setVisibility(View.GONE);
                    }
                }
                makeString();
            }
        });

        // Runs last because it needs the rows, images and default tags set above; restored ticks
        // are not written back until the next toggle or back press.
        setPreviouslySelectedItems();
    }

    @Override
    public void onBackPressed() {
        // Publishes the current selection before the activity finishes, so leaving by Back, Done
        // or the system back key all deliver the same string.
        makeString();
        super.onBackPressed();
        previouslySelectedItems = "";
    }

    public void setPreviouslySelectedItems() {
        // Each label is matched as a case-insensitive substring, so "me, sibling(s)" ticks Me and
        // Sibling(s). A string holding both None and relatives ticks all of them, since restoring
        // does not apply the click rules.
        if (previouslySelectedItems.toLowerCase().contains("None".toLowerCase())) {
            rlNone.setTag("check");
            ivNone.setVisibility(View.VISIBLE);
        }

        if (previouslySelectedItems.toLowerCase().contains("Me".toLowerCase())) {
            rlMe.setTag("check");
            ivMe.setVisibility(View.VISIBLE);
        }

        if (previouslySelectedItems.toLowerCase().contains("Sibling(s)".toLowerCase())) {
            rlSibling.setTag("check");
            ivSibling.setVisibility(View.VISIBLE);
        }

        if (previouslySelectedItems.toLowerCase().contains("Grand Parent(s)".toLowerCase())) {
            rlGrandParents.setTag("check");
            ivGrandParents.setVisibility(View.VISIBLE);
        }

        // "Parent(s)" is either the first item or follows a separator, so "Grand Parent(s)" does not match
        if (previouslySelectedItems.toLowerCase().startsWith("Parent(s)".toLowerCase())
                || previouslySelectedItems.toLowerCase().contains(", Parent(s)".toLowerCase())) {
            rlParents.setTag("check");
            ivParents.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Joins the labels of the checked rows in the fixed order None, Me, Sibling(s), Parent(s),
     * Grand Parent(s) with ", " and no separator before the first; Me and Grand Parent(s) checked
     * gives "Me, Grand Parent(s)", and nothing checked gives an empty string.
     */
    void makeString() {
        String familyHistory = "";
        if (rlNone.getTag().toString().equals("check")) {
            familyHistory = familyHistory + "None";
        }
        if (rlMe.getTag().toString().equals("check")) {
            if (familyHistory.equals("")) {
                familyHistory = familyHistory + "Me";
            } else {
                familyHistory = familyHistory + ", " + "Me";
            }
        }
        if (rlSibling.getTag().toString().equals("check")) {
            if (familyHistory.equals("")) {
                familyHistory = familyHistory + "Sibling(s)";
            } else {
                familyHistory = familyHistory + ", " + "Sibling(s)";
            }
        }
        if (rlParents.getTag().toString().equals("check")) {
            if (familyHistory.equals("")) {
                familyHistory = familyHistory + "Parent(s)";
            } else {
                familyHistory = familyHistory + ", " + "Parent(s)";
            }
        }

        if (rlGrandParents.getTag().toString().equals("check")) {
            if (familyHistory.equals("")) {
                familyHistory = familyHistory + "Grand Parent(s)";
            } else {
                familyHistory = familyHistory + ", " + "Grand Parent(s)";
            }
        }

        // The same string goes to both patient screens, whichever one launched this activity.
        AddPatientActivity.familyHistory = familyHistory;
        EditPatientActivity.familyHistory = familyHistory;

    }

}
