/*
 * Base for the device tabs. It holds a static device list, the OnLoadData callback set by the
 * owner, and empty lifecycle and refresh methods that subclasses override.
 */
package com.garneno.gpsfind.fragment.tab;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garneno.gpsfind.entity.Device;

import java.util.ArrayList;
import java.util.List;

public class TabFragment extends Fragment implements OnLoadData {

    /**
     * Static, so setData replaces the list for every tab class that uses this field rather than
     * hiding it.
     */
    protected static List<Device> datas = new ArrayList<>();
    public OnLoadData onLoadData;

    public static void setData(List<Device> d) {
        datas = d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Subclasses call onLoadData from their refresh and load-more listeners, so this must be set
     * before the user interacts with the tab.
     */
    public void setOnLoadData(OnLoadData onLoadData) {
        this.onLoadData = onLoadData;
    }

    @Override
    public void onRefresh(int page, Handler handler) {

    }
}
