/*
 * Lists a device's electronic fences and opens map screens to create or edit them. gpsname, latlng
 * and imei come from the launching intent, and the first page of up to 10 fences is loaded through
 * DeviceSafeImple into list. The handler then rebuilds the adapter and click listeners. Tapping a
 * row edits that fence, a long press deletes it after confirmation, and the header button or an
 * empty result opens creation. The editor is GdFenceActivity for GAODE or GOOGLE map types and
 * FenceMapActivity otherwise; a result code of 1 from it triggers a reload.
 */
package com.garneno.gpsfind.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.DeviceSafe;
import com.garneno.gpsfind.gps.MapType;
import com.garneno.gpsfind.imple.CallbackReslut;
import com.garneno.gpsfind.imple.DeviceSafeImple;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 电子围栏
 */
public class FenceActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * These three hold null if the launching intent lacks the extra.
     */
    private String gpsname = "";
    private String latlng = "";
    private UserImple userImple;
    private String imei = "";
    private ListView listView;
    /**
     * Set in initDatas, which onCreate runs before any delete can use it.
     */
    DeviceSafeImple deviceSafeImple;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence);
        findViewById(R.id.back).setOnClickListener(this);
        TextView txtRight = findViewById(R.id.txtRight);
        txtRight.setBackgroundResource(R.drawable.selector_add);
        txtRight.setOnClickListener(this);
        listView = findViewById(R.id.listview);
        Intent intent = getIntent();
        gpsname = intent.getStringExtra("gpsname");
        latlng = intent.getStringExtra("latlng");
        imei = intent.getStringExtra("imei");
        userImple = UserImple.getInstance(this);
        initDatas();
    }

    /**
     * Replaced on each successful load; the adapter and both listeners read this field, so
     * positions always refer to the latest load.
     */
    List<DeviceSafe> list = new ArrayList<>();

    private void initDatas() {
        deviceSafeImple = DeviceSafeImple.getInstance(this);
        // Only page 1 with 10 items is requested, so fences beyond the tenth are not listed.
        String query="pageindex=1&pagesize=10&imei="+imei;
        deviceSafeImple.loadSafes(query, handler);
    }

    // 用于接收异步返回的数据
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: //获取失败
                    ExampleUtil.showToast(getString(R.string.not_data), FenceActivity.this);
                    break;
                case 1:  //获取成功
                    list = (List) msg.obj;
                    // With no fences the list is emptied and the creation screen opens directly.
                    updateUI();
                    // After deleting the last fence, the reload returns an empty list and opens
                    // creation again.
                    if (list.size() == 0) {
                        //跳转到创建
                        onToFenceMap();
                    }
                    break;
                default:
                    ExampleUtil.showToast(getString(R.string.data_error), FenceActivity.this);
                    break;
            }
        }
    };

    private void updateUI() {
        // A new adapter is built on each load, and both listeners are set again.
        MySafeAdapter adapter = new MySafeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //编辑围栏
                DeviceSafe deviceSafe = list.get(position);
                Intent intent;
                // Same map-type choice as in onToFenceMap.
                if (userImple.getMapType().equals(MapType.GAODE.toString())||userImple.getMapType().equals(MapType.GOOGLE.toString())) {
                intent = new Intent(FenceActivity.this, GdFenceActivity.class);
                } else {
                    intent = new Intent(FenceActivity.this, FenceMapActivity.class);
                }
                intent.putExtra("gpsname", gpsname);
                // Editing passes the fence's own coordinates, model, name, id and radius; id and
                // region are sent as strings.
                intent.putExtra("latlng", deviceSafe.getLatlng());
                intent.putExtra("imei", imei);
                intent.putExtra("model", deviceSafe.getTypeID());
                intent.putExtra("safename", deviceSafe.getSafeName());
                intent.putExtra("id", "" + deviceSafe.getId());
                intent.putExtra("region", "" + deviceSafe.getRegion());
                // Request code 1 pairs with the check in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
        //删除
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FenceActivity.this);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // position is final so this listener can read it; the fence is deleted by
                        // its server id together with the device imei.
                        deviceSafeImple.deletedSafe(list.get(position).getId(), imei, new CallbackReslut() {
                            @Override
                            public void onCallResultStr(String result) {
                                Logger.d("删除数据返回：", result);
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // Counts as deleted only when "success" is present and true.
                                    // Any other reply, or one that cannot be parsed, shows the
                                    // failure toast.
                                    if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                        ExampleUtil.showToast(getString(R.string.delete_success), FenceActivity.this);
                                        //重新获取数据进行更新
                                        initDatas();
                                    } else {
                                        ExampleUtil.showToast(getString(R.string.delete_fail), FenceActivity.this);
                                    }
                                } catch (Exception e) {
                                    Logger.e("删除围栏异常", e.toString());
                                    ExampleUtil.showToast(getString(R.string.delete_fail), FenceActivity.this);
                                }
                            }
                        });
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (FenceActivity.this.dialog != null) {
                            FenceActivity.this.dialog.dismiss();
                        }
                    }
                });
                // Stored in the field so the Cancel listener can dismiss it.
                dialog = builder.create();
                dialog.setTitle(getString(R.string.history_tip));
                dialog.setMessage(getString(R.string.conf_deleted));
                dialog.show();
                // Returning true consumes the long press.
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.txtRight:
                onToFenceMap();
                break;
        }
    }

    //进入到创建电子围栏
    private void onToFenceMap(){
        Intent intent;
        if (userImple.getMapType().equals(MapType.GAODE.toString())||userImple.getMapType().equals(MapType.GOOGLE.toString())) {
            intent = new Intent(FenceActivity.this, GdFenceActivity.class);
        } else {
            intent = new Intent(FenceActivity.this, FenceMapActivity.class);
        }
        intent.putExtra("gpsname", gpsname);
        // Creation sends the device's latlng with a default radius of "200" and no id, model or
        // safename extras.
        intent.putExtra("latlng", latlng);
        intent.putExtra("imei", imei);
        intent.putExtra("region", "200");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with result 1 reloads; any other result, including a cancelled screen,
        // keeps the current list.
        if (requestCode == 1 && resultCode == 1) {
            //重新获取数据进行更新
            initDatas();
        }
    }

    //删除确认对话框
    AlertDialog dialog = null;

    /**
     * Reads the activity's list field directly, so counts and rows follow whatever the last load
     * stored.
     */
    class MySafeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHolder holder;
            // A recycled row already carries its holder in its tag, so the child views are not
            // looked up again.
            if (convertView != null) {
                holder = (MyHolder) convertView.getTag();
            } else {
                holder = new MyHolder();
                convertView = LayoutInflater.from(FenceActivity.this).inflate(R.layout.layout_fence_item, null);
                holder.icon = convertView.findViewById(R.id.icon_car);
                holder.tvName = convertView.findViewById(R.id.txtName);
                holder.tvRadius = convertView.findViewById(R.id.txtStatus);
                holder.tvRemk = convertView.findViewById(R.id.remk);
                convertView.setTag(holder);
            }
            //显示图标
            holder.icon.setBackgroundResource(R.drawable.listitem_type_strange_street);
            DeviceSafe deviceSafe = list.get(position);
            //赋值
            holder.tvName.setText(deviceSafe.getSafeName());
            //显示报警半径
            holder.tvRadius.setText(deviceSafe.getRegion() + getString(R.string.mm));
            //显示状态
            if (deviceSafe.getTypeID() == 1) {
                holder.tvRemk.setText(deviceSafe.getLatlng() + "," + getString(R.string.intofence));
            } else {
                holder.tvRemk.setText(deviceSafe.getLatlng() + "," + getString(R.string.outfence));
            }
            return convertView;
        }

        class MyHolder {
            ImageView icon; //图标
            TextView tvName; //名称
            TextView tvRadius; //报警半径
            TextView tvRemk; //附加信息
        }
    }
}
