/*
 * Main screen after login: it polls the server every 10 seconds for the current device and shows
 * its name, online state and battery in the title. Each successful poll also refreshes the static
 * fields currImei, gpsName, device_type, latlngStr and oldLatLng. For log type 1 it shows a
 * four-tab bottom navigation that hides and shows fragments, and it listens for a local broadcast
 * that switches the current device. Any other log type shows only the home fragment. The back key
 * and the home fragment's callback both open the same logout dialog, and onDestroy stops the
 * polling and unregisters both receivers.
 */
package com.garneno.gpsfind.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.Device;
import com.garneno.gpsfind.fragment.CarListFragment;
import com.garneno.gpsfind.fragment.GdMoreFragment;
import com.garneno.gpsfind.fragment.HomeFragment;
import com.garneno.gpsfind.fragment.MoreMonitorFragment;
import com.garneno.gpsfind.fragment.SettingFragment;
import com.garneno.gpsfind.gps.MapType;
import com.garneno.gpsfind.imple.DeviceImple;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.TagAliasOperatorHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 首页
 */
public class DiskActivity extends AppCompatActivity {
    private HomeFragment homeFragment;
    /**
     * Indexes 0 to 3 are home, list, monitor and setting, matching the navigation listener's cases
     * and the values kept in lastfragment.
     */
    private Fragment[] fragments;
    /**
     * Set true in onResume and false in onPause; static, so it is read without an activity
     * reference.
     */
    public static boolean isForeground = false;
    public static final String MESSAGE_RECEIVED_ACTION = "com.garneno.gpsfind.RECEIVE_MESSAGE";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    /**
     * Registered for every log type in initUI and unregistered in onDestroy.
     */
    private MessageReceiver mMessageReceiver = null;
    /**
     * Only created for log type 1, so it stays null otherwise and onDestroy checks for that.
     */
    MySetTitle receiver = null;
    /**
     * Starts as the user's saved sort id, then each successful poll replaces it with the device
     * imei. The settitle broadcast can also replace it.
     */
    public static String currImei = ""; //当前设备号
    public static String gpsName = ""; //当前设备名
    public static String device_type = ""; //当前的设备类型
    public static String oldLatLng = ""; //原始坐标
    public static String latlngStr = ""; //转换后的坐标
    private static boolean isNodw = true;
    /**
     * Index into fragments of the fragment now shown; initFragment resets it to 0 because home is
     * the first one shown.
     */
    private static int lastfragment;//用于记录上个选择的Fragment
    private BottomNavigationView navigation;
    private TextView txtTitle;
    private UserImple logUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disk);
        initUI();
    }

    void initUI() {
        findViewById(R.id.back).setVisibility(View.GONE);
        findViewById(R.id.txtRight).setVisibility(View.GONE);
        txtTitle = findViewById(R.id.title);
        txtTitle.setVisibility(View.VISIBLE);

        logUser = UserImple.getInstance(this);
        currImei = logUser.getSortId();
        // 每10秒刷新一次当前设备
        handlerTime.post(new Runnable() {
            @Override
            public void run() {
                initData();
                handlerTime.postDelayed(this, 10000);
            }
        });
        //注册消息接收
        registerMessageReceiver();

        navigation = findViewById(R.id.navigation);
        navigation.setVisibility(View.GONE);

        // Log type 1 tags push by user id, shows the navigation and listens for device switches.
        // Any other type tags by the current device number and keeps the navigation hidden, so
        // only home is reachable.
        if (logUser.getLogType() == 1) {
            setTags("" + logUser.getUid());//推送
            navigation.setVisibility(View.VISIBLE);
            navigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
            navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
            //开启接收
            receiver = new MySetTitle();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garneno.settitle");
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        } else {
            //设置标签
            setTags(currImei);
        }
        //初始化Fragment
        initFragment();
    }

    /**
     * Declared below initUI, but as a field initializer it is already set when onCreate runs.
     */
    private Handler handlerTime = new Handler();

    private void initData() {
        //开始获取更新定位
        DeviceImple.getInstance(DiskActivity.this).loadDevices("sortID=" + Uri.encode(currImei) + "&pageindex=1&pagesize=1&mapType="
                + logUser.getMapType(), isDialog, handler);
    }

    /**
     * True only until the first successful reply, so only loads before that pass true to
     * loadDevices.
     */
    private boolean isDialog = true;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Only what == 1 is handled; any other result code leaves the title and static fields
            // unchanged.
            if (msg.what == 1) { //更新数据成功
                isDialog = false;
                List list = (List) msg.obj;
                // An empty list also leaves everything as it was.
                if (list.size() > 0) {
                    Device device = (Device) list.get(0);
                    //取出要更新的数据
                    StringBuilder title = new StringBuilder(device.getGpsname() + " ");
                    // Exact, case-sensitive string match: "True" gives online, "False" gives
                    // offline, and any other value gives the nodw text.
                    if (device.getIsOnline().equals("True")) {
                        title.append(getString(R.string.online));
                    } else if (device.getIsOnline().equals("False")) {
                        title.append(getString(R.string.offline));
                    } else {
                        title.append(getString(R.string.nodw));
                    }
                    // Example: name "Car1", online "True", vol 80 gives "Car1 <online>
                    // <battery>:80%".
                    title.append(" " + getString(R.string.battery) + ":" + device.getVol() + "%");
                    txtTitle.setText(title);
                    // From here on the poll queries by the device's imei rather than the sort id.
                    currImei = device.getImei();
                    gpsName = device.getGpsname();
                    //用作图标切换
                    logUser.setIconType(device.getIcotype());
                    device_type = device.getDeviceType();
                    // Both are "lat,lon" strings: latlngStr from the new coordinates, oldLatLng
                    // from the raw ones.
                    latlngStr = device.getNewlat() + "," + device.getNewlon();
                    oldLatLng = device.getLat() + "," + device.getLon();
                }
            }
        }
    };

    /**
     * 初始化 Fragment
     */
    private void initFragment() {
        homeFragment = new HomeFragment();
        CarListFragment carListFragment = new CarListFragment();
        //此处需要针对高德地图作切换
        Fragment moreMonitorFragment;
        // GAODE or GOOGLE map types get GdMoreFragment; every other map type gets
        // MoreMonitorFragment.
        if (logUser.getMapType().equals(MapType.GAODE.toString()) || logUser.getMapType().equals(MapType.GOOGLE.toString())) {
            moreMonitorFragment = new GdMoreFragment();
        } else {
            moreMonitorFragment = new MoreMonitorFragment();
        }

        SettingFragment settingFragment = new SettingFragment();
        fragments = new Fragment[]{homeFragment, carListFragment, moreMonitorFragment, settingFragment};//把Fragment添加到集合
        lastfragment = 0;
        // Only home is added here; the other three are added on first selection in switchFragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, homeFragment).show(homeFragment).commit(); //在Activity中显示页面
        //获取到关闭系统的回调接口
        homeFragment.setOnCallQuitSys(new HomeFragment.CallQuitSys() {
            @Override
            public void onBack() {
                //点击返回退出当前登录
                exitSys();
            }
        });
    }

    /**
     * 点击互换页面
     *
     * @param lastIndex   上一个Fragment 的位置
     * @param currentItem 需要显示的Fragment 位置
     */
    public void switchFragment(int lastIndex, int currentItem) {
        // Both indexes must be 0 to 3 to stay inside fragments.
        FragmentManager m = getSupportFragmentManager();
        FragmentTransaction transaction = m.beginTransaction();
        transaction.hide(fragments[lastIndex]);//隐藏上个Fragment
        // The isAdded check keeps a fragment from being added to the container twice; after the
        // first add it is only hidden or shown.
        if (!fragments[currentItem].isAdded()) {
            transaction.add(R.id.frameLayout, fragments[currentItem]);
        }
        // commitAllowingStateLoss lets this run even after state is saved, such as from a
        // broadcast; the change may then be lost if the activity is recreated.
        transaction.show(fragments[currentItem]).commitAllowingStateLoss();
    }

    /**
     * 设置标签与别名
     *
     * @param tag
     */
    private void setTags(String tag) {
        // Sends a single-tag set built from tag. sequence is incremented before use, so each
        // request carries a new number.
        TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
        tagAliasBean.action = 2;
        TagAliasOperatorHelper.sequence++;
        Set<String> tags = new HashSet<>();
        tags.add(tag);
        tagAliasBean.tags = tags;
        tagAliasBean.isAliasAction = false;
        TagAliasOperatorHelper.getInstance().handleAction(getApplicationContext(), TagAliasOperatorHelper.sequence, tagAliasBean);
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver); //动态注册时，取消注册
        }
        // A null token removes every pending callback, which ends the self-re-posting poll;
        // without it polling would go on after the activity is gone.
        handlerTime.removeCallbacksAndMessages(null);
        if (mMessageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        }
        super.onDestroy();
    }

    //点击 item
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // Reselecting the visible tab does nothing but still returns true, which keeps
                    // it selected; unknown item ids return false.
                    int currentItem = lastfragment;
                    switch (item.getItemId()) {
                        case R.id.navigation_home:
                            if (currentItem != 0) {
                                switchFragment(currentItem, 0);
                                lastfragment = 0;
                            }
                            return true;
                        case R.id.navigation_list:
                            if (currentItem != 1) {
                                switchFragment(currentItem, 1);
                                lastfragment = 1;
                            }
                            return true;
                        case R.id.navigation_monitor:
                            if (currentItem != 2) {
                                switchFragment(currentItem, 2);
                                lastfragment = 2;
                            }
                            return true;
                        case R.id.navigation_setting:
                            if (currentItem != 3) {
                                switchFragment(currentItem, 3);
                                lastfragment = 3;
                            }
                            return true;
                    }
                    return false;
                }
            };

    /**
     * 监听返回键
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // No break: the back key on a non-up action falls through to the default handling
            // below.
            case KeyEvent.KEYCODE_BACK://点击返回键
                if (event.getAction() == KeyEvent.ACTION_UP) { //松手判断
                    //退出当前帐号
                    exitSys();
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    //用于退出操作
    private AlertDialog dialog = null;

    /**
     * OK opens LoginActivity and finishes this activity; Cancel only dismisses. The dialog is kept
     * in a field so the Cancel listener can reach it.
     */
    void exitSys() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DiskActivity.this);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(DiskActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DiskActivity.this.dialog != null) {
                    DiskActivity.this.dialog.dismiss();
                }
            }
        });
        dialog = builder.create();
        dialog.setTitle(getString(R.string.history_tip));
        dialog.setMessage(getString(R.string.conf_quit));
        dialog.show();
    }

    //标题更新
    class MySetTitle extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Switches to the device in the extras, refreshes the title at once, then returns to
            // home and checks the first menu item. If home is already shown, switchFragment hides
            // and shows the same fragment.
            if (intent.getAction().equals("com.garneno.settitle")) {
                currImei = intent.getStringExtra("imei");
                gpsName = intent.getStringExtra("gpsname");
                initData();
                switchFragment(lastfragment, 0);
                lastfragment = 0;
                navigation.getMenu().getItem(0).setChecked(true);
            }
        }
    }

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception while building the toast is swallowed.
            try {
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                    String messge = intent.getStringExtra(KEY_MESSAGE);
                    String extras = intent.getStringExtra(KEY_EXTRAS);
                    StringBuilder showMsg = new StringBuilder();
                    // Example: message "hi", extras "{}" shows "message : hi\nextras : {}\n"; the
                    // extras line is added only when extras is not empty.
                    showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
                    if (!ExampleUtil.isEmpty(extras)) {
                        showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
                    }
                    setCostomMsg(showMsg.toString());
                }
            } catch (Exception e) {
            }
        }

        private void setCostomMsg(String msg) {
            Toast.makeText(DiskActivity.this, msg, Toast.LENGTH_LONG).show();
        }
    }
}
