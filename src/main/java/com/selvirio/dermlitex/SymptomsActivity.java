package com.selvirio.dermlitex;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Screen for choosing the symptoms of a case from the list in res/values/symptoms.xml. "None"
 * cannot be combined with any other entry. Done hands the result to the screen that opened this
 * one: EditCaseActivity when the "ComingFrom" extra says so, AddCasesActivity otherwise.
 */
public class SymptomsActivity extends BaseActivity {
    ListView lvSymptoms;
    List<String> symptoms;

    /**
     * The caller sets this before opening the screen, in the format makeString produces. Entries
     * are matched whole, and onBackPressed resets it to "" on every exit.
     */
    public static String previouslySelectedItems = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symptoms);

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

        final boolean fromEditCase = getIntent() != null && "EditCaseActivity".equals(getIntent().getStringExtra("ComingFrom"));
        TextView tvDone = (TextView) findViewById(R.id.tv_done);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromEditCase) {
                    EditCaseActivity.symptoms = makeString();
                    EditCaseActivity.comingFromSymptoms = true;
                } else {
                    AddCasesActivity.symptoms = makeString();
                    AddCasesActivity.comingFromSymptoms = true;
                }
                onBackPressed();
            }
        });

        symptoms = Arrays.asList(getResources().getStringArray(R.array.symptoms));
        lvSymptoms = (ListView) findViewById(R.id.lv_symptoms);
        lvSymptoms.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvSymptoms.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, symptoms));
        lvSymptoms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has already toggled the row. A change that would combine "None" with
                // another entry is undone.
                int none = symptoms.indexOf("None");
                boolean otherChecked = false;
                for (int i = 0; i < symptoms.size(); i++) {
                    if (i != none && lvSymptoms.isItemChecked(i)) {
                        otherChecked = true;
                    }
                }
                if (none != -1 && lvSymptoms.isItemChecked(none) && otherChecked) {
                    lvSymptoms.setItemChecked(position, !lvSymptoms.isItemChecked(position));
                }
            }
        });

        setPreviouslySelectedItems();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cleared after super so the next launch starts empty unless the caller sets it again.
        previouslySelectedItems = "";
    }

    public void setPreviouslySelectedItems() {
        List<String> previous = Arrays.asList(previouslySelectedItems.split(", "));
        for (int i = 0; i < symptoms.size(); i++) {
            if (previous.contains(symptoms.get(i))) {
                lvSymptoms.setItemChecked(i, true);
            }
        }
    }

    /**
     * Joins the checked entries in list order with ", ", e.g. "Itching, Pain"; nothing checked
     * gives "".
     */
    String makeString() {
        String result = "";
        for (int i = 0; i < symptoms.size(); i++) {
            if (lvSymptoms.isItemChecked(i)) {
                result = result.equals("") ? symptoms.get(i) : result + ", " + symptoms.get(i);
            }
        }
        return result;
    }
}
