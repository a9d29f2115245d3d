/*
 * Only inflates activity_more_bd_map; any behavior comes from the views declared in that layout.
 */
package com.garneno.gpsfind.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garneno.gpsfind.R;

public class MoreBdMapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_bd_map);
    }
}
