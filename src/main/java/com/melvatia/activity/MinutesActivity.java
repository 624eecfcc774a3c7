/*
 * Builds a vertical list of minute options from the minutes_array resource, pairs each value with
 * a singular or plural unit label, and hands the list to MinutesAdapter. The back icon closes the
 * screen and returns, with RESULT_OK under the "result" extra, the duration string that was stored
 * in shared preferences when the screen opened.
 */
package com.melvatia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.melvatia.R;
import com.melvatia.adapter.MinutesAdapter;
import com.melvatia.model.MinutesM;

import java.util.ArrayList;
import java.util.List;

public class MinutesActivity extends Activity {

    RecyclerView recyclerView;
    MinutesAdapter minutesAdapter;
    List<MinutesM> minutesMS;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_minutes);
        init();
    }

    public void init() {
        SharedPreferences prefs = getSharedPreferences("MY_TEXT_BACK_DATA", MODE_PRIVATE);
        String mobileNumber = prefs.getString("USER_MOBILE", null);
        // Falls back to "60" when no duration has been stored yet.
        String timeDuration = prefs.getString("TIME_DURATION", "60");
        ImageView ivBack = findViewById(R.id.ivBack);
        recyclerView = findViewById(R.id.recycler_view);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // timeDuration is read once in init(), so a change to the stored preference made
                // while this screen is open is not what gets returned here.
                returnIntent.putExtra("result", timeDuration);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        minutesMS = new ArrayList<>();
        String[] items = getResources().getStringArray(R.array.minutes_array);
        for (int i = 0; i < items.length; i++) {
            String label;
            // Only the first array entry gets the singular label, whatever its value; every later
            // entry is labelled plural.
            if (i == 0) {
                label = "Minute";
            } else {
                label = "Minutes";
            }
            minutesMS.add(new MinutesM(items[i],label));
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        minutesAdapter = new MinutesAdapter(this,minutesMS);
        recyclerView.setAdapter(minutesAdapter);
    }
}
