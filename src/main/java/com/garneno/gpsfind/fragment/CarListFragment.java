/*
 * Shows the user's devices in three tabs, all, online and offline, each titled with its device
 * count, and filters the current tab by a typed key. onActivityCreated runs initUI, which finds
 * views in the host activity and wires the back and search buttons. It then runs initDatas, which
 * clears the shared DummyContent lists and asks DummyContent.generyData to fill them. When that
 * load posts message 1 to the handler, the titles get their counts and three tab fragments, built
 * over the all, online and offline lists, are handed to MyViewPagerAdapter. Tabs later reload
 * through the OnLoadData callback that the adapter attaches, which repeats the same load with page
 * reset to 1.
 */
package com.garneno.gpsfind.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.Device;
import com.garneno.gpsfind.fragment.tab.OnLoadData;
import com.garneno.gpsfind.fragment.tab.TabAllFragment;
import com.garneno.gpsfind.fragment.tab.TabFragment;
import com.garneno.gpsfind.fragment.tab.TabOfflineFragment;
import com.garneno.gpsfind.fragment.tab.TabOnlineFragment;
import com.garneno.gpsfind.imple.DeviceImple;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.ui.DiskActivity;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.view.DummyContent;

import java.util.ArrayList;
import java.util.List;

public class CarListFragment extends Fragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private EditText edtImei;

    /**
     * Titles for the three tabs in pager order; loadDevices writes the plain strings and
     * countTitles appends the counts, so every load must pass through loadDevices first.
     */
    private String[] mTabTitles = new String[3];

    private ListView listView;
    private String currImei = "";

    private DeviceImple deviceImple;
    private UserImple userImple;
    private int page = 1;
    private int all = 0, offline = 0, online = 0;
    private int currTabIndex = 0;
    public static View cView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanstate) {
        return inflater.inflate(R.layout.activity_car_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();

        initDatas();
    }


    /**
     * Views are looked up on the activity, not on this fragment's inflated view, so this must run
     * once the activity's layout holds them, which is why onActivityCreated calls it.
     */
    void initUI() {
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tablayout);
        viewPager = (ViewPager) getActivity().findViewById(R.id.tab_viewpager);
        listView = (ListView) getActivity().findViewById(R.id.listview);

        Button btn_commit = (Button) getActivity().findViewById(R.id.btnSearch);
        edtImei = (EditText) getActivity().findViewById(R.id.edtSearch);

        getActivity().findViewById(R.id.txtRight).setVisibility(View.GONE);

        currImei = DiskActivity.currImei;

        getActivity().findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty key only shows a hint toast and leaves the current results untouched.
                if (ExampleUtil.isEmpty(edtImei.getText().toString())) {
                    ExampleUtil.showToast(getString(R.string.search_key), getActivity());
                } else {
                    // The previous matches are dropped and the emptied list pushed to the tabs
                    // before new matches are collected, so old and new results never mix.
                    DummyContent.searchList.clear();
                    TabAllFragment.notifyData(DummyContent.searchList);

                    // Pager positions 0, 1 and 2 match the order of the fragments built in the
                    // handler, so each tab searches its own list; any other position searches
                    // nothing.
                    currTabIndex = viewPager.getCurrentItem();
                    switch (currTabIndex) {
                        case 0:
                            searchKey(edtImei.getText().toString(), DummyContent.all);
                            break;
                        case 1:
                            searchKey(edtImei.getText().toString(), DummyContent.online);
                            break;
                        case 2:
                            searchKey(edtImei.getText().toString(), DummyContent.offline);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Case-sensitive substring match on either the gpsname or the imei value; for key "123" a
     * device whose imei contains "0123" is added. Results always go to TabAllFragment.notifyData
     * whichever tab was searched, and the search box is cleared afterwards.
     */
    private void searchKey(String key, List<Device> list) {
        for (Device device : list) {
            if (device.getGpsname().indexOf(key) != -1 || device.getImei().indexOf(key) != -1) {
                DummyContent.searchList.add(device);
            }
        }
        edtImei.setText("");
        TabAllFragment.notifyData(DummyContent.searchList);
    }

    private void initDatas() {
        deviceImple = DeviceImple.getInstance(getActivity());
        userImple = UserImple.getInstance(getActivity());
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The lists are static and shared, so they are emptied before a fresh load to keep devices
        // from an earlier visit out of the counts.
        DummyContent.all.clear();
        DummyContent.online.clear();
        DummyContent.offline.clear();
        pagerAdapter = new MyViewPagerAdapter(getChildFragmentManager());
        // A limit of 3 keeps every tab's fragment alive while swiping between them.
        viewPager.setOffscreenPageLimit(3);
        // Linked before any adapter is set; the tabs appear once the handler installs the adapter
        // and notifies it.
        tabLayout.setupWithViewPager(viewPager);
        loadDevices(handler);
    }

    /**
     * Resets the titles to their plain strings before every load; countTitles relies on this so
     * counts never stack into something like "(5)(5)". The sort id from userImple must parse as an
     * int, or Integer.parseInt throws.
     */
    private void loadDevices(Handler handler) {
        mTabTitles[0] = getString(R.string.all);
        mTabTitles[1] = getString(R.string.online);
        mTabTitles[2] = getString(R.string.offline);
        DummyContent.generyData(page, Integer.parseInt(userImple.getSortId()), userImple.getMapType(), getActivity(), handler);
    }

    /**
     * Handles the result of the first load; only what == 1 is acted on, after which the titles get
     * their counts and the three tab fragments are created over the shared lists and installed in
     * the pager.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                countTitles();

                TabAllFragment tabAllFragment = TabAllFragment.newInstance(getActivity(), DummyContent.all);
                TabOnlineFragment tabOnlineFragment = TabOnlineFragment.newInstance(getActivity(), DummyContent.online);
                TabOfflineFragment tabOfflineFragment = TabOfflineFragment.newInstance(getActivity(), DummyContent.offline);
                List<Fragment> fragmentList = new ArrayList<>();
                fragmentList.add(tabAllFragment);
                fragmentList.add(tabOnlineFragment);
                fragmentList.add(tabOfflineFragment);

                // setFragment has to come before setAdapter, since getCount reads the list as soon
                // as the pager asks for it.
                pagerAdapter.setFragment(fragmentList);
                viewPager.setAdapter(pagerAdapter);
                pagerAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Appends each list's size to its title, so with 12 devices of which 7 are online the first
     * two titles end in "(12)" and "(7)", and the third ends in the offline list's size.
     */
    private void countTitles() {
        all = DummyContent.all.size();
        offline = DummyContent.offline.size();
        online = DummyContent.online.size();
        mTabTitles[0] = mTabTitles[0] + "(" + all + ")";
        mTabTitles[1] = mTabTitles[1] + "(" + online + ")";
        mTabTitles[2] = mTabTitles[2] + "(" + offline + ")";
    }

    MyViewPagerAdapter pagerAdapter;

    /**
     * Pager adapter over the fragments supplied by setFragment; titles come from mTabTitles by
     * position, so the list must not hold more than three.
     */
    final class MyViewPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> list;

        public void setFragment(List<Fragment> list) {
            this.list = list;
        }

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int i) {
            // Each item is cast to TabFragment, so every fragment in the list must be one; the
            // callback attached here lets the tab ask this fragment to reload.
            Fragment tabFragment = list.get(i);
            ((TabFragment) tabFragment).setOnLoadData(new OnLoadData() {

                @Override
                public void onRefresh(int tabPage, final Handler handler) {
                    // Pull-to-refresh restarts from the first page. loadDevices also rebuilds the
                    // plain titles, so counts do not stack; once the tab has its data the new
                    // counts are appended and the tab titles redrawn.
                    page = 1;
                    loadDevices(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // The tab's own handler sees the message first; then, on what == 1,
                            // the counts are redone and the pager notified so the tab strip
                            // redraws the new titles.
                            handler.handleMessage(msg);
                            if (msg.what == 1) {
                                countTitles();
                                pagerAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

            });
            return tabFragment;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }

    }
}
