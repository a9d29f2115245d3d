/*
 * Shows the activity_google_history layout and sets up nothing else: onCreate attaches no map,
 * data or click handling.
 */
package com.garneno.gpsfind.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garneno.gpsfind.R;

public class GoogleHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_history);
    }
}
