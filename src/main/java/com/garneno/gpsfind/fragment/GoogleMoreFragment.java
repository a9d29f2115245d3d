/*
 * Inflates the activity_google_more layout without attaching it to the container. Apart from
 * calling the superclass in onActivityCreated, it adds no data, listeners or other behaviour.
 */
package com.garneno.gpsfind.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garneno.gpsfind.R;

public class GoogleMoreFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanstate) {
        return inflater.inflate(R.layout.activity_google_more, container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
