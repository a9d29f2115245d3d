/*
 * Shows one device's messages, filtered by the "imei" extra, in a paged list with pull-to-refresh;
 * a long press deletes a message after confirmation and a tap opens its position on a map.
 * loadData requests the current page from DeviceMessageImple, and the reply arrives through
 * handler, which replaces the adapter's data when page is 1 and appends it when page is greater.
 * The page field is the shared state between the three triggers: refresh and deletion set it to 1,
 * and load-more increments it, always before calling loadData.
 */
package com.garneno.gpsfind.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.DeviceMessage;
import com.garneno.gpsfind.imple.CallbackReslut;
import com.garneno.gpsfind.imple.DeviceMessageImple;
import com.garneno.gpsfind.utils.DatesUtil;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.Logger;
import com.garneno.gpsfind.view.LoadMoreRecyclerView;
import com.garneno.gpsfind.view.MessageAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageOneActivity extends AppCompatActivity implements View.OnClickListener {
    private LoadMoreRecyclerView recyclerViewall;
    private MessageAdapter myItemRecyclerViewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DeviceMessageImple deviceMessageImple;

    /**
     * Holds only the most recently delivered page; handler clears it and replaces it with msg.obj
     * on every successful load, while the adapter keeps the accumulated rows.
     */
    private List<DeviceMessage> list = new ArrayList<>();
    private int mColumnCount = 1;
    /**
     * One-based page number of the latest request; handler reads it to decide between replacing
     * and appending, so it must be set before loadData is called.
     */
    private int page = 1;
    /**
     * Used both in the replyId filter of each request and as an extra passed on to the map screen.
     */
    private String imei = "";

    private View animView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_one);
        findViewById(R.id.back).setOnClickListener(this);
        TextView txtRight = (TextView) findViewById(R.id.txtRight);
        txtRight.setOnClickListener(this);
        txtRight.setBackgroundResource(R.drawable.ic_message_pressed);
        txtRight.setVisibility(View.GONE);
        Intent intent = getIntent();
        imei = intent.getStringExtra("imei");

        // This runs before the adapter and list view exist, so the handler's reply must be
        // processed after onCreate has finished setting them up.
        loadData();

        recyclerViewall = (LoadMoreRecyclerView) findViewById(R.id.listall);
        recyclerViewall.setHasFixedSize(true);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once rather than when the data arrives; resetting page
                // to 1 makes the handler replace the list instead of appending.
                swipeRefreshLayout.setRefreshing(false);
                page = 1;
                loadData();
            }
        });
        myItemRecyclerViewAdapter = new MessageAdapter(list);
        recyclerViewall.setLayoutManager(new LinearLayoutManager(this));

        recyclerViewall.setAdapter(myItemRecyclerViewAdapter);
        myItemRecyclerViewAdapter.notifyDataSetChanged();
        recyclerViewall.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // After a 1000 ms delay the next page is requested, and handler appends it because
                // page is then greater than 1.
                recyclerViewall.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page++;
                        loadData();
                    }
                }, 1000);
            }
        });

        myItemRecyclerViewAdapter.setMyOnItemLongListener(new MessageAdapter.OnItemLongListener() {
            @Override
            public void itemListener(View view, int position) {
                final AlertDialog.Builder normalDialog =
                        new AlertDialog.Builder(MessageOneActivity.this);
                normalDialog.setMessage(getString(R.string.conf_deleted));
                normalDialog.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The row is read from the adapter's full data, not from list,
                                // because list holds only the last page. For example, after pages
                                // 1 and 2 have loaded, a position in the page 2 range may be past
                                // the end of list.
                                DeviceMessage deviceMessage = myItemRecyclerViewAdapter.getMessageAll().get(position);
                                deletedMessageOne(deviceMessage.getId());
                            }
                        });
                normalDialog.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                // 显示
                normalDialog.create().show();
            }
        });

        myItemRecyclerViewAdapter.setMyOnItemListener(new MessageAdapter.OnItemListener() {
            @Override
            public void itemListener(View view, int position) {
                // As in the delete path, the adapter's data is indexed, because it covers every
                // loaded page while list covers only the latest.
                DeviceMessage deviceMessage = myItemRecyclerViewAdapter.getMessageAll().get(position);
                Intent intent = new Intent(MessageOneActivity.this, MapMsgActivity.class);
                intent.putExtra("imei", imei);
                intent.putExtra("lat", deviceMessage.getLat());
                intent.putExtra("lon", deviceMessage.getLon());
                intent.putExtra("title", deviceMessage.getTitle());
                intent.putExtra("gpsname", deviceMessage.getSend_name());
                startActivity(intent);
            }
        });
    }

    private void loadData() {
        final String date = DatesUtil.getPreDateByDate(5);
        deviceMessageImple = DeviceMessageImple.getInstance(this);
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
        // ab'c becomes 'ab''c'. String.valueOf turns a null imei into "null".
        deviceMessageImple.loadDeviceMessage(page, "replyId=" + DatabaseUtils.sqlEscapeString(String.valueOf(imei)), date, handler);
    }

    private void deletedMessageOne(int messageid) {
        deviceMessageImple.deleteMessageOne(messageid, new CallbackReslut() {
            @Override
            public void onCallResultStr(String result) {
                // Only an empty response shows the failure toast; JSON without a true "success"
                // shows nothing, and a parse error is only logged.
                if (ExampleUtil.isEmpty(result)) {
                    ExampleUtil.showToast(getString(R.string.delete_fail), MessageOneActivity.this);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("success")) {
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            ExampleUtil.showToast(getString(R.string.delete_success), MessageOneActivity.this);
                            myItemRecyclerViewAdapter.notifyDataSetChanged();
                            // Reloads from page 1, so handler replaces the list instead of appending.
                            page = 1;
                            loadData();
                        }
                    }
                } catch (Exception e) {
                    Logger.e("deletedMessageOne", e.toString());
                }
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * replies update views on the main thread. Codes: -1 request failed, 0 no data, 1 data with
     * msg.obj holding a List<DeviceMessage>; any other code is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -1:
                    // request failed
                    ExampleUtil.showToast(getString(R.string.data_error), MessageOneActivity.this);
                    break;
                case 0:
                    // no data
                    ExampleUtil.showToast(getString(R.string.not_data), MessageOneActivity.this);
                    break;
                case 1:
                    // data loaded
                    list.clear();
                    list = (List<DeviceMessage>) msg.obj;
                    if (page == 1) {
                        // The adapter gets a copy, so the list.clear() at the start of the next
                        // successful load cannot empty the adapter's rows.
                        myItemRecyclerViewAdapter.setData(new ArrayList<>(list));
                        recyclerViewall.setAdapter(myItemRecyclerViewAdapter);
                        recyclerViewall.setAutoLoadMoreEnable(true);
                        // hasMore(page) tells the list view whether further load-more calls should
                        // happen after this page.
                        recyclerViewall.notifyMoreFinish(deviceMessageImple.hasMore(page));
                    } else if (page > 1) {
                        myItemRecyclerViewAdapter.addDatas(list);
                        recyclerViewall.notifyMoreFinish(deviceMessageImple.hasMore(page));
                    }
                    myItemRecyclerViewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back:
                finish();
                break;
        }
    }
}
