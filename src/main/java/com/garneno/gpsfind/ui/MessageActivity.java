/*
 * Shows the activity_message layout and nothing else; it holds no state, reads no extras and sets
 * no listeners.
 */
package com.garneno.gpsfind.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garneno.gpsfind.R;

public class MessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
    }
}
