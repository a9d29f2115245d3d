/*
 * Shows a device's command types in a list, builds an input panel for the selected type and sends
 * the entered values to the server. initData loads the types into listCmdType and starts
 * initCmdSync, which loads the commands already stored for the device; once both exist, row 0 is
 * selected through getItem. getItem fills itemMap from the stored or default message and builds
 * edit boxes, checkboxes or radio buttons that write back into itemMap. The OK button sends
 * itemMap's joined values through sendCmd, which on success polls getReslut every 2 s until an
 * answered command appears or the polls run out.
 */
package com.garneno.gpsfind.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.dialog.LoadingDialog;
import com.garneno.gpsfind.entity.Commend;
import com.garneno.gpsfind.imple.CallbackReslut;
import com.garneno.gpsfind.imple.CommendImple;
import com.garneno.gpsfind.imple.CommendTypeImple;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.Logger;
import com.garneno.gpsfind.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommendActivity extends AppCompatActivity implements View.OnClickListener {
    private ListView listView;
    private TextView tvRemk, tvRespone, tvTitle;
    private LinearLayout lay, linMsg1;
    /**
     * One map per command type, filled by initData with the keys cmd, title, remk, tip, value,
     * type_id and msg; list position equals the row position in listView.
     */
    private List<Map<String, Object>> listCmdType = new ArrayList<>();
    /**
     * Commands last loaded by initCmdSync; getItem reads them to prefer a server message over the
     * type's default.
     */
    private List<Commend> commendList = new ArrayList<>();
    /**
     * Row currently painted white as selected, so the next click can restore its background.
     */
    private View highlightedView = null;
    /**
     * Values of the selected command's inputs, keyed msg0, msg1 and so on, or a single "msg" key
     * after a radio click; insertion order is the order sendCmd joins them in.
     */
    private Map<String, String> itemMap = new LinkedHashMap<String, String>();
    /**
     * True when the selected type has tip 1, which makes the OK button ask for confirmation before
     * sending.
     */
    private boolean isDialog = false;
    /**
     * Position in listCmdType of the selected command, read by sendCmd to pick the cmd to send.
     */
    private int itemIndex = 0;
    private String imei = "", device_type = "";
    /**
     * Remaining status polls after a send; reset to 10 whenever polling ends.
     */
    private int pollsLeft = 10;
    /**
     * Carries the 500 ms startup delay and the polling ticks; onDestroy clears it.
     */
    private Handler handlerCmd = new Handler();
    private CommendImple commendImple;
    private UserImple userImple;
    /**
     * Lets only the first non-empty sync auto-select row 0, so later syncs do not move the
     * selection.
     */
    private boolean isFirst = true;
    /**
     * Makes the adapter highlight only the first row it inflates.
     */
    private boolean firstLeft = true;
    /**
     * Radio button shown as chosen, unchecked by hand when another one is clicked.
     */
    RadioButton lastRadio = null;
    LoadingDialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData runs 500 ms after the views are bound, through handlerCmd, so onDestroy also
        // cancels it if the activity closes first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_setting);
        initView();
        handlerCmd.postDelayed(new Runnable() {
            @Override
            public void run() {
                initData();
            }
        }, 500);
    }

    private void initView() {
        listView = findViewById(R.id.listView);
        tvRemk = findViewById(R.id.remk);
        tvRespone = findViewById(R.id.responData);
        tvTitle = findViewById(R.id.cmd_title);
        lay = findViewById(R.id.layout_panel);
        linMsg1 = findViewById(R.id.linMsg1);
        findViewById(R.id.btnOK).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        TextView txtRight = findViewById(R.id.txtRight);
        txtRight.setBackgroundResource(R.drawable.selector_list_bg);
        txtRight.setVisibility(View.GONE);
        Intent it = getIntent();
        // Both extras are read once here and reused for every request; device_type is compared
        // directly below, so the caller must supply it.
        imei = it.getStringExtra("imei");
        device_type = it.getStringExtra("device_type");
        commendImple = CommendImple.getInstance(this);
        // Only ZL900 devices get the right header button, which opens GasCheckActivity from
        // onClick.
        if (device_type.equals("ZL900")) {
            txtRight.setBackgroundResource(R.drawable.setting_setting);
            txtRight.setVisibility(View.VISIBLE);
            txtRight.setOnClickListener(this);
        }
    }

    //同步命令
    private void initCmdSync() {
        // Loads every stored command for this device; the Handler receives what 1 with a List of
        // Commend on success, and what 0 is ignored.
        final String params = "imei=" + imei;
        commendImple.loadCommendAll(params, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        break;
                    case 1:
                        commendList = (List<Commend>) msg.obj;
                        // getItem(0) indexes listCmdType, which initData fills in the same
                        // callback that starts this sync.
                        if (commendList.size() > 0 && isFirst) {
                            isFirst = false;
                            getItem(0);
                        }
                        break;
                }
            }
        });
    }

    private void initData() {
        userImple = UserImple.getInstance(this);
        CommendTypeImple commendTypeImple = CommendTypeImple.getInstance(this);
        String lang = Locale.getDefault().getLanguage();
        // lang sends the device locale's language code, for example "en", along with the device
        // and user identifiers.
        final String params = "imei=" + imei + "&device_type=" + device_type + "&uid=" + userImple.getUid() + "&lang=" + lang;
        commendTypeImple.loadCommType(params, new CallbackReslut() {
            @Override
            public void onCallResultStr(String result) {
                try {
                    if (!ExampleUtil.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("data")) {
                            // The command sync starts only when the response has a data array, so
                            // without command types no row is auto-selected.
                            initCmdSync();
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject itemObj = jsonArray.getJSONObject(i);
                                    Map<String, Object> maps = new HashMap<>();
                                    maps.put("cmd", itemObj.getString("cmd"));
                                    maps.put("title", itemObj.getString("title"));
                                    // The server's content field is shown as the remark under the
                                    // title.
                                    maps.put("remk", itemObj.getString("content"));
                                    if (itemObj.has("tip")) {
                                        maps.put("tip", itemObj.getString("tip"));
                                    } else {
                                        // A missing tip defaults to "0", so such commands send
                                        // without confirmation.
                                        maps.put("tip", "0");
                                    }
                                    if (itemObj.has("value")) {
                                        maps.put("value", itemObj.getJSONArray("value"));
                                    } else {
                                        // A null value later makes addRadio show a data error
                                        // instead of options.
                                        maps.put("value", null);
                                    }
                                    maps.put("type_id", itemObj.getString("type_id"));
                                    // getString throws if cmd, title, content, type_id or msg is
                                    // missing; the catch then logs it, keeps the items already
                                    // added and skips updateUI.
                                    maps.put("msg", itemObj.getString("msg"));
                                    listCmdType.add(maps);
                                }
                            }
                            updateUI();
                        }
                    }
                } catch (JSONException e) {
                    Logger.e("CommendActivity.loadCommType", e.toString());
                }
            }
        });
    }

    private void updateUI() {
        MyAdapter myAdapter = new MyAdapter();
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem rebuilds the panel first; then the old row goes back to line_color and
                // the clicked row turns white.
                getItem(position);
                if (highlightedView != null) {
                    highlightedView.setBackgroundColor(getColor(R.color.line_color));
                }
                view.setBackgroundColor(getColor(R.color.white));
                highlightedView = view;
            }
        });
    }

    private void getItem(int position) {
        // maps is the live entry in listCmdType, so a message copied from the server stays for
        // later selections of this row.
        final Map<String, Object> maps = listCmdType.get(position);
        //从服务器取
        for (int i = 0; i < commendList.size(); i++) {
            // Only commands that are both OK and received count; the cmd names are compared
            // without case, so "dxtc" matches "DXTC".
            if (commendList.get(i).isOK() && commendList.get(i).isRevice()) {
                if (commendList.get(i).getCmd().toUpperCase().equals(maps.get("cmd").toString().toUpperCase())) {
                    // DXTC keeps its default message, and an empty server message is skipped; the
                    // loop breaks at the first usable match.
                    if (!maps.get("cmd").toString().equals("DXTC") && !ExampleUtil.isEmpty(commendList.get(i).getMsg())) {
                        maps.put("msg", commendList.get(i).getMsg());
                        break;
                    }
                }
            }
        }
        int type_id = Integer.parseInt(maps.get("type_id").toString());
        String msg = maps.get("msg").toString();
        // The panel is reset before building, so a type_id other than 0, 1 or 2 leaves it hidden
        // and itemMap empty, and sendCmd then sends empty content.
        itemMap.clear();
        lay.removeAllViews();
        linMsg1.setVisibility(View.GONE);
        int tip = Integer.parseInt(maps.get("tip").toString());
        isDialog = tip == 1;
        itemIndex = position;
        switch (type_id) {
            case 0: //编辑框
                if (!msg.equals(null)) {
                    // Each comma part gets its own key; for example "1,0,ON" gives msg0 "1", msg1
                    // "0" and msg2 "ON", and the LinkedHashMap keeps that order for sending.
                    String[] split = msg.split(",");
                    for (int i = 0; i < split.length; i++) {
                        itemMap.put("msg" + i, split[i]);
                    }
                    addEdit(itemMap);
                }
                break;
            case 1: //checkbox
                if (!msg.equals(null)) {
                    String[] split = msg.split(",");
                    for (int i = 0; i < split.length; i++) {
                        itemMap.put("msg" + i, split[i]);
                    }
                    addCheck(itemMap);
                }
                break;
            case 2: //单选
                if (!msg.equals(null)) {
                    String[] split = msg.split(",");
                    for (int i = 0; i < split.length; i++) {
                        itemMap.put("msg" + i, split[i]);
                    }
                    addRadio(itemMap, maps);
                }
                break;
        }
        tvTitle.setText(maps.get("title").toString());
        tvRemk.setText(maps.get("remk").toString());
    }

    /**
     * Builds one radio button per entry of the type's value array, each entry holding a label t
     * and a value v. The button whose v equals all current itemMap values joined by commas starts
     * checked; for example itemMap {msg0 "1", msg1 "2"} gives "1,2" and checks the entry with v
     * "1,2". Until a button is clicked, itemMap keeps the split message, so OK resends it
     * unchanged. Entries missing t or v are skipped through the ignored JSONException.
     */
    private void addRadio(final Map<String, String> map, final Map<String, Object> params) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 10;
        final RadioGroup radioGroup = new RadioGroup(this);
        Object jsonArr = params.get("value");
        if (jsonArr != null) {
            JSONArray arr = (JSONArray) jsonArr;
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject jobj = arr.getJSONObject(i);
                    String t = jobj.getString("t");
                    final String v = jobj.getString("v");
                    RadioButton rb = new RadioButton(this);
                    rb.setText(t);
                    rb.setTag(v);
                    String s = "";
                    for (String key : map.keySet()) {
                        s += map.get(key) + ",";
                    }
                    if (s.length() > 0) {
                        s = s.substring(0, s.length() - 1);
                        if (s.equals(v)) {
                            rb.setChecked(true);
                            lastRadio = rb;
                        }
                    }
                    rb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click replaces all of itemMap with one "msg" entry holding the
                            // button's v, so sendCmd sends exactly that value.
                            map.clear();
                            String s1 = v.getTag().toString();
                            if (lastRadio != null) {
                                lastRadio.setChecked(false);
                            }
                            lastRadio = (RadioButton) v;
                            lastRadio.setChecked(true);
                            map.put("msg", lastRadio.getTag().toString());
                            Logger.d("OnClick", s1);
                        }
                    });
                    radioGroup.addView(rb);
                    rb.setLayoutParams(lp);
                } catch (JSONException ignored) {
                }
            }
            lay.addView(radioGroup);
            linMsg1.setVisibility(View.VISIBLE);
        } else {
            ExampleUtil.showToast("addRadio:" + getString(R.string.data_error), this);
        }

    }

    /**
     * Adds one checkbox per itemMap entry, all labelled with cmd_switch. A value of "1" or "ON"
     * (any case) starts checked. The tag records the value style: "0" for numeric values "1"/"0",
     * "1" for anything else. On toggle the numeric style writes "1" or "0" and the other writes
     * "ON" or "OFF". For example "on" starts checked with tag "1", and unchecking writes "OFF"
     * under the same key.
     */
    private void addCheck(final Map<String, String> map) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 10;
        for (final String key : map.keySet()) {
            final CheckBox checkBox = new CheckBox(this);
            checkBox.setText(getString(R.string.cmd_switch));
            if (map.get(key).toString().equals("1") || map.get(key).toUpperCase().equals("ON")) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            if (map.get(key).equals("1") || map.get(key).equals("0")) {
                checkBox.setTag("0");
            } else {
                checkBox.setTag("1");
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String tag = (String) checkBox.getTag();
                    String mt = isChecked ? "ON" : "OFF";
                    if (tag.equals("0"))
                        mt = isChecked ? "1" : "0";
                    map.put(key, "" + mt);
                }
            });
            lay.addView(checkBox);
            checkBox.setLayoutParams(lp);
        }
        linMsg1.setVisibility(View.VISIBLE);
    }

    /**
     * Adds one full-width edit box per itemMap entry; each edit is written back under the same
     * key, so the order of values sent stays the order of the message parts.
     */
    private void addEdit(final Map<String, String> map) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 10;
        for (final String key : map.keySet()) {
            EditText editText = new EditText(this);
            editText.setBackgroundResource(R.drawable.bg_input);
            editText.setPadding(5, 15, 5, 15);
            editText.setText(map.get(key));
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    map.put(key, s.toString());
                }
            });
            lay.addView(editText);
            editText.setLayoutParams(lp);
        }
        linMsg1.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOK:
                // With tip 1 the command is sent only after OK in the confirmation dialog; cancel
                // just closes it.
                if (isDialog) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(CommendActivity.this);
                    dialog.setTitle(getString(R.string.history_tip));
                    dialog.setMessage(getString(R.string.yg_msg));
                    dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendCmd(false);
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                } else {
                    sendCmd(false);
                }
                break;
            case R.id.back:
                finish();
                break;
            case R.id.txtRight:
                Intent intent = new Intent(this, GasCheckActivity.class);
                intent.putExtra("imei", imei);
                // GasCheckActivity receives the device imei and the logged-in uid.
                intent.putExtra("uid", UserImple.getInstance(this).getUid());
                startActivity(intent);
                break;
        }
    }

    /**
     * The loading dialog is always shown here; showLoading is only passed on to
     * CommendImple.sendCommend.
     */
    private void sendCmd(boolean showLoading) {
        //提交服务器
        loadingDialog = new LoadingDialog(CommendActivity.this);
        loadingDialog.setMessage(getString(R.string.wait_response), R.mipmap.round_spinner_fade_07);
        loadingDialog.show();
        tvRespone.setText("");
        String sMsg = "";
        // Values are joined in itemMap order with a trailing comma that endTrim removes; for
        // example {msg0 "1", msg1 "OFF"} gives "1,OFF," and then "1,OFF".
        for (Map.Entry<String, String> entry : itemMap.entrySet()) {
            String mapValue = entry.getValue();
            sMsg += mapValue + ",";
        }
        if (!ExampleUtil.isEmpty(sMsg))
            sMsg = StringUtils.endTrim(sMsg, ',');
        final Map<String, Object> maps = listCmdType.get(itemIndex);
        // content is URI-encoded because the joined values can hold commas and user text; remote
        // is sent empty.
        String params = "cmd=" + maps.get("cmd").toString() + "&imei=" + imei + "&content=" + Uri.encode(sMsg) + "&remote=";
        commendImple.sendCommend(params, showLoading, new CallbackReslut() {
            @Override
            public void onCallResultStr(String result) {
                try {
                    if (ExampleUtil.isEmpty(result)) {
                        loadingDialog.dismiss();
                        ExampleUtil.showToast(getString(R.string.not_data), CommendActivity.this);
                    } else {
                        JSONObject jsonObject = new JSONObject(result);
                        // Only an explicit success true starts polling; a missing flag, false or
                        // unparsable JSON closes the dialog with data_res_error.
                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                            // post runs the first tick at once, so the first status check happens
                            // right after the send succeeds.
                            handlerCmd.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Polling stops either here, after 10 ticks, or earlier when
                                    // getReslut sees an answered command. Each tick waits 2 s, so
                                    // with pollsLeft starting at 10 the spinner stays up for about 20
                                    // s at most. pollsLeft is reset to 10 so the next send starts a
                                    // full count again.
                                    if (pollsLeft <= 0) {
                                        //完成
                                        pollsLeft = 10;
                                        // loadingDialog is checked for null because getReslut may
                                        // already have dismissed it.
                                        if (loadingDialog != null)
                                            loadingDialog.dismiss();
                                        handlerCmd.removeCallbacks(this);
                                    } else {
                                        pollsLeft--;
                                        // The runnable passes itself so getReslut can cancel the
                                        // next tick when an answer arrives.
                                        getReslut(maps.get("cmd").toString(), this);
                                        handlerCmd.postDelayed(this, 2 * 1000);
                                    }
                                }
                            });
                        } else {
                            loadingDialog.dismiss();
                            ExampleUtil.showToast(getString(R.string.data_res_error), CommendActivity.this);
                        }
                    }
                } catch (JSONException e) {
                    loadingDialog.dismiss();
                    ExampleUtil.showToast(getString(R.string.data_res_error), CommendActivity.this);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes every pending runnable and message on handlerCmd, stopping both the startup
        // delay and any polling.
        handlerCmd.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Loads this device's stored records for one cmd. The first record that is both OK and
     * received ends polling: it closes the spinner, resets pollsLeft, cancels the pending tick and
     * shows that record's response text. An empty list shows not_data and lets polling continue
     * until the counter runs out.
     */
    private void getReslut(final String cmd, final Runnable run) {
        //获取服务器下发指令
        String params = "imei=" + imei + "&cmd=" + cmd + "&uid=" + userImple.getUid();
        commendImple.loadCommend(params, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        if (msg.obj != null) {
                            // This local list shadows the field; the field is refreshed only
                            // through initCmdSync below.
                            List<Commend> commendList = (List<Commend>) msg.obj;
                            if (commendList.size() > 0) {
                                for (Commend commend : commendList) {
                                    if (commend.isOK() && commend.isRevice()) {
                                        if (loadingDialog != null)
                                            loadingDialog.dismiss();
                                        pollsLeft = 10;
                                        handlerCmd.removeCallbacks(run);
                                        // Refreshes commendList so that selecting this command
                                        // again shows the new message; once isFirst is false, this
                                        // refresh does not reselect row 0.
                                        initCmdSync();
                                        tvRespone.setText(commend.getRespone_msg());
                                        break;
                                    }
                                }
                            } else
                                ExampleUtil.showToast(getString(R.string.not_data), CommendActivity.this);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Supplies one row per entry of listCmdType, showing its title; the ViewHolder is reused
     * through the row's tag on recycled views.
     */
    class MyAdapter extends BaseAdapter {
        ViewHolder holder = null;

        @Override
        public int getCount() {
            // Count and items follow listCmdType directly, so the list shows whatever initData
            // added before updateUI.
            return listCmdType.size();
        }

        @Override
        public Object getItem(int position) {
            return listCmdType.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, matching itemIndex in getItem.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(CommendActivity.this).inflate(R.layout.layout_cmd_item, null);
                holder = new ViewHolder();
                holder.item1 = (TextView) convertView.findViewById(R.id.title);
                // Highlights only the first row ever inflated, matching the automatic selection of
                // row 0. highlightedView is stored so the first click can reset that row's background.
                if (firstLeft) {
                    firstLeft = false;
                    convertView.setBackgroundColor(getColor(R.color.white));
                    highlightedView = convertView;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Map<String, Object> map = listCmdType.get(position);
            holder.item1.setText(map.get("title").toString());
            return convertView;
        }

        /**
         * Caches the title TextView so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView item1;
        }
    }
}
