/*
 * Screen for controlling an air purifier, identified by the IMEI passed in the launching intent,
 * through on/off switches, timer-length menus and a start/end schedule popup. Each user action
 * goes through sendCmd, which shows a loading dialog and submits the command via CommendImple. On
 * a success reply it starts a self-rescheduling Runnable on handlerCmd that calls getReslut until
 * a matching command comes back OK and received, or until pollsLeft runs out. initCmdSync loads
 * stored commands at start-up and after each confirmed command, copying the saved WOPEN times into
 * start and end to seed the schedule popup. pollsLeft, loadingDialog, cmd, start and end are
 * fields shared by these callbacks.
 */
package com.garneno.gpsfind.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.dialog.LoadingDialog;
import com.garneno.gpsfind.entity.Commend;
import com.garneno.gpsfind.imple.CallbackReslut;
import com.garneno.gpsfind.imple.CommendImple;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.utils.DatesUtil;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.view.ButtomPopWindow;
import com.garneno.gpsfind.view.SwitchButton;
import com.garneno.gpsfind.view.date.JudgeDate;
import com.garneno.gpsfind.view.date.ScreenInfo;
import com.garneno.gpsfind.view.date.WheelMain;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 空气净化器设置
 */
public class GasCheckActivity extends AppCompatActivity implements View.OnClickListener, SwitchButton.OnCheckedChangeListener {
    private String imei = "";
    private CommendImple commendImple;
    private UserImple userImple;
    private Handler handlerCmd = new Handler();
    /**
     * Poll budget for one command: each poll decrements it, and polls run 2000 ms apart, so 10
     * gives about 20 seconds. It is reset to 10 whenever polling stops, whether by confirmation or
     * by exhaustion.
     */
    private int pollsLeft = 10; //20秒
    LoadingDialog loadingDialog = null;
    private PopupWindow popupWindow = null;
    private ButtomPopWindow buttomPopWindow = null;
    /**
     * Timer command picked by the last tap on the laycy or layflz row; updateParam's item listener
     * reads it when sending.
     */
    private String cmd = "";
    /**
     * Time-of-day parts such as "14:00:00", taken from a stored WOPEN sendTime or from a confirmed
     * schedule; null until either source sets them.
     */
    private String start = null, end = null;
    private boolean isclickBtn3=false;
    private WheelMain wheelMain;
    /**
     * Hour-precision pattern: showDateMenu parses the picker text with it and appends minutes and
     * seconds itself.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH");

    private SwitchButton button1, button2, button3;
    private LinearLayout lay1, lay2, lay3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gas_check);
        TextView title = (TextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText("空气净化器设置");
        final ImageView loadGasBg=(ImageView)findViewById(R.id.loadGasBg);
        Glide.with(this).load(R.mipmap.aircleaner).diskCacheStrategy(DiskCacheStrategy.ALL).into(loadGasBg);
        View view = findViewById(R.id.txtRight);
        view.setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(this);
        button1 = (SwitchButton) findViewById(R.id.switch_button1);
        button2 = (SwitchButton) findViewById(R.id.switch_button2);
        button3 = (SwitchButton) findViewById(R.id.switch_button3);

        lay1 = findViewById(R.id.laycy);
        lay2 = findViewById(R.id.layflz);
        lay3 = findViewById(R.id.layYy);
        // A missing extra leaves imei null, and string concatenation then puts the literal
        // "imei=null" into every request.
        imei = getIntent().getStringExtra("imei");
        commendImple = CommendImple.getInstance(this);
        userImple = UserImple.getInstance(this);
        button1.setOnCheckedChangeListener(this);
        button2.setOnCheckedChangeListener(this);
        button3.setOnCheckedChangeListener(this);
        lay1.setOnClickListener(this);
        lay2.setOnClickListener(this);
        lay3.setOnClickListener(this);
        // Runs last so the saved WOPEN times can arrive before the user opens the schedule popup.
        initCmdSync();
    }

    private void initCmdSync() {
        String params = "imei=" + imei;
        commendImple.loadCommendAll(params, true, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only what == 1 carries a command list in obj; 0 and other codes change nothing.
                switch (msg.what) {
                    case 0:
                        break;
                    case 1:
                        List<Commend> commendList = (List<Commend>) msg.obj;
                        for (int i = 0; i < commendList.size(); i++) {
                            Commend comd = commendList.get(i);
                            // Only commands that are both OK and received count, and only WOPEN
                            // updates fields; later WOPEN entries in the list overwrite earlier
                            // ones.
                            if (comd.isOK() && comd.isRevice()) {
                                if (comd.getCmd().equals("WMS")) {

                                } else if (comd.getCmd().equals("WAOPEN")) {

                                } else if (comd.getCmd().equals("WOPEN")) {
                                    if (comd.getSendTime() != null && comd.getSendTime().length() > 0) {
                                        // A sendTime of "14:00:00,14:30:59" splits into start
                                        // "14:00:00" and end "14:30:59", the same comma form the
                                        // OK button sends.
                                        if (comd.getSendTime().indexOf(",") != -1) {
                                            String[] timeStr = comd.getSendTime().split("\\,");
                                            start = timeStr[0];
                                            end = timeStr[1];
                                        }
                                    }
                                } else if (comd.getCmd().equals("WCYTIMER")) {

                                } else if (comd.getCmd().equals("WFLZTIMER")) {

                                }
                            }
                        }
                        break;
                }
            }
        });
    }


    /**
     * Shows a drop-down list of timer lengths under the tapped row. Choosing one sends the current
     * cmd with the minute count as content.
     */
    private void updateParam(View anchor) {
        final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // Loop values 0, 10, 20, 30, 40, 50, 60 give seven rows; "m" is the displayed label and
        // "tag" the bare number sent.
        for (int i = 0; i <= 60; i = i + 10) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("m", i + "分钟");
            map.put("tag", i + "");
            list.add(map);
        }
        View view = LinearLayout.inflate(this, R.layout.layout_cy_flz, null);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, list, R.layout.layout_cy_flz_item, new String[]{"m", "tag"}, new int[]{R.id.tv1, R.id.tvtag});
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Map<String, String> item = list.get(i);
                // cmd was set in onClick just before this popup opened, so the row that was tapped
                // decides between WCYTIMER and WFLZTIMER.
                sendCmd(cmd, item.get("tag"), "", true);
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(400);
        // A background drawable plus outside-touchable and focusable lets a touch outside the
        // popup, or the back key, close it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        int xPos = 80;
        // Opens 80 px to the right of, and directly below, the tapped row, with a fixed height of
        // 400 px.
        popupWindow.showAsDropDown(anchor, xPos, 0, Gravity.NO_GRAVITY);
    }


    private void showButtomRightPopMenu() {
        // The popup is built once and reused, so the default times are fixed when it is first
        // shown; later changes to start or end do not reach it.
        if (buttomPopWindow == null) {
            Date startDate = null, endDate = null;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String s1 = sdf.format(System.currentTimeMillis()); //开始时间
                startDate = sdf.parse(s1);
                // 1000 * 1800 ms is 30 minutes, so the default span runs from now to half an hour
                // later. Formatting and parsing again drops the milliseconds.
                String s2 = sdf.format(System.currentTimeMillis() + 1000 * 1800); //结束时间
                endDate = sdf.parse(s2);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // When stored times exist, they replace the defaults on today's date, e.g. today's
            // date followed by " 14:00:00". A parse failure keeps whichever default was not
            // replaced.
            if (start != null && end != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String s1 = sdf.format(System.currentTimeMillis()) + " " + start; //开始时间
                String s2 = sdf.format(System.currentTimeMillis()) + " " + end; //结束时间
                SimpleDateFormat sdf_1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    startDate = sdf_1.parse(s1);
                    endDate = sdf_1.parse(s2);
                } catch (Exception e) {
                }
            }

            // This activity is the click listener passed in; onClick handles the btnCancel, btnOK,
            // edtStartDate and edtEndDate ids.
            buttomPopWindow = new ButtomPopWindow(this, this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, startDate, endDate);

            buttomPopWindow.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        buttomPopWindow.dismiss();
                    }
                }
            });
            buttomPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    buttomPopWindow.dismiss();
                }
            });
        }
        buttomPopWindow.setFocusable(true);
        // lay3 only supplies the window token; the popup sits at the bottom of the screen at full
        // width.
        buttomPopWindow.showAtLocation(lay3, Gravity.BOTTOM, 0, 0);
        buttomPopWindow.update();
    }

    /**
     * Opens a wheel date-time picker seeded from the field's text and writes back the chosen hour
     * with fixed minutes and seconds.
     */
    private void showDateMenu(final EditText edt) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.timepicker, null);
        ScreenInfo screenInfo = new ScreenInfo(this);
        wheelMain = new WheelMain(dialogView, true);
        wheelMain.screenheight = screenInfo.getHeight();
        String time = edt.getText().toString();
        Calendar currentCalendar = Calendar.getInstance();
        // Text matching the hour pattern seeds the wheel; otherwise the wheel starts at the
        // current time.
        if (JudgeDate.isDate(time, "yyyy-MM-dd HH")) {
            try {
                currentCalendar.setTime(dateFormat.parse(time));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        int year = currentCalendar.get(Calendar.YEAR);
        int month = currentCalendar.get(Calendar.MONTH);
        int day = currentCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = currentCalendar.get(Calendar.MINUTE);
        wheelMain.initDateTimePicker(year, month, day, hour, minute);
        new AlertDialog.Builder(this).setTitle(getString(R.string.select_time)).setView(dialogView).setPositiveButton(
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // If the wheel's text does not parse with the hour pattern, the
                            // exception is swallowed and the field keeps its old value.
                            Date date = dateFormat.parse(wheelMain.getTime());
                            String dateStr = dateFormat.format(date) + ":00:00";
                            if (edt.getId() == R.id.edtEndDate) {
                                // The end field gets ":30:59" rather than ":00:00", so picking
                                // hour 14 for both fields yields "… 14:00:00" to "… 14:30:59".
                                dateStr = dateFormat.format(date) + ":30:59";
                            }
                            edt.setText(dateStr);
                        } catch (ParseException e) {
                        }
                    }
                }
        ).setNegativeButton(
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
        ).show();
    }

    /**
     * Submits a command and, on a success reply, polls for its confirmation. An empty reply,
     * success false or unparsable JSON closes the dialog and shows an error toast instead.
     */
    private void sendCmd(final String cmd, String content, String time, boolean showLoading) {
        // A new dialog replaces the field each call; the poll loop and getReslut dismiss whichever
        // dialog the field holds at that moment.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.wait_response), R.mipmap.round_spinner_fade_07);
        loadingDialog.show();
        // For example, sendCmd("WOPEN", "ON", "14:00:00,14:30:59", true) sends
        // "cmd=WOPEN&imei=…&content=ON&remote=&sendTime=14:00:00,14:30:59".
        String params = "cmd=" + cmd + "&imei=" + imei + "&content=" + content + "&remote=&sendTime=" + time;
        commendImple.sendCommend(params, showLoading, new CallbackReslut() {

            @Override
            public void onCallResultStr(String msg) {
                try {
                    if (ExampleUtil.isEmpty(msg)) {
                        loadingDialog.dismiss();
                        ExampleUtil.showToast(getString(R.string.not_data), GasCheckActivity.this);
                    } else {
                        JSONObject jobj = new JSONObject(msg);
                        if (jobj.has("success") && jobj.getBoolean("success")) {
                            // The first run is posted without delay. Each later run reschedules
                            // itself 2000 ms after its poll, until the budget ends or getReslut
                            // removes it.
                            handlerCmd.post(new Runnable() {

                                @Override
                                public void run() {
                                    // The budget is used up with no confirmation: reset it for the
                                    // next command and close the dialog, with no message to the
                                    // user.
                                    if (pollsLeft <= 0) {
                                        pollsLeft = 10;
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                        }
                                        // Removing any pending copy of this Runnable ends the
                                        // chain, because this branch does not post it again.
                                        handlerCmd.removeCallbacks(this);
                                    } else {
                                        pollsLeft--;
                                        // The Runnable passes itself so the result handler can
                                        // call removeCallbacks on exactly this chain when the
                                        // command is confirmed.
                                        getReslut(cmd, this);
                                        handlerCmd.postDelayed(this, 2000);
                                    }
                                }
                            });
                        } else {
                            loadingDialog.dismiss();
                            ExampleUtil.showToast(getString(R.string.data_res_error), GasCheckActivity.this);
                        }
                    }

                } catch (JSONException e) {
                    loadingDialog.dismiss();
                    ExampleUtil.showToast(getString(R.string.data_res_error), GasCheckActivity.this);
                }

            }
        });
    }


    @Override
    protected void onDestroy() {
        // Drops pending polls so none of them fires getReslut or touches dialogs after the
        // activity is gone.
        handlerCmd.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Asks for the stored state of one command for this device and user. The first entry found OK
     * and received ends polling, refreshes the stored times and shows a success toast.
     */
    private void getReslut(final String cmd, final Runnable run) {
        String params = "imei=" + imei + "&cmd=" + cmd + "&uid=" + userImple.getUid();

        commendImple.loadCommend(params, false, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {

                    case 1:
                        // A null obj or a what other than 1 leaves polling running until the
                        // budget ends.
                        if (msg.obj != null) {
                            List<Commend> listCmd = (List<Commend>) msg.obj;
                            if (listCmd.size() > 0) {
                                for (Commend commend : listCmd) {
                                    if (commend.isOK() && commend.isRevice()) {
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                        }
                                        pollsLeft = 10;
                                        handlerCmd.removeCallbacks(run);
                                        // Reloads all commands so start and end reflect what the
                                        // device has accepted.
                                        initCmdSync();
                                        ExampleUtil.showToast(getString(R.string.openstor_suc), GasCheckActivity.this);
                                        // Breaks out of the for loop only, so one confirmation
                                        // gives one toast and one refresh.
                                        break;
                                    }
                                }
                            } else {
                                // An empty list shows a toast on every poll, but polling keeps
                                // going.
                                ExampleUtil.showToast(getString(R.string.not_data), GasCheckActivity.this);
                            }
                        }
                        break;
                }
            }

        });

    }


    @Override
    public void onClick(View v) {
        // The activity is the click listener for the back button, the two timer rows, the schedule
        // row and the popup's buttons and date fields.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.laycy:
                cmd = "WCYTIMER";
                updateParam(v);
                break;
            case R.id.layflz:
                cmd = "WFLZTIMER";
                updateParam(v);
                break;
            case R.id.layYy:
                showButtomRightPopMenu();
                break;
            case R.id.btnCancel:
                buttomPopWindow.dismiss();
                break;
            case R.id.btnOK:
                // Both strings use the "yyyy-MM-dd HH:mm:ss" form the date fields are filled with;
                // an empty field shows data_error and keeps the popup open.
                String[] st = buttomPopWindow.getStartAndEndDate();
                if (!ExampleUtil.isEmpty(st[0]) && !ExampleUtil.isEmpty(st[1])) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        // The dateDiff result is divided by 1000 and then by 60 and compared with
                        // 60, which matches the toast that the span may not exceed one hour.
                        long diff = DatesUtil.dateDiff(simpleDateFormat.parse(st[0]), simpleDateFormat.parse(st[1])) / 1000 / 60;
                        if (diff <= 60) {
                            // Splitting on the space keeps the time part, e.g. "… 14:00:00"
                            // becomes "14:00:00"; both parts are sent joined by a comma in
                            // sendTime.
                            start = st[0].split("\\ ")[1];
                            end = st[1].split("\\ ")[1];
                            sendCmd("WOPEN", "ON", start + "," + end, true);
                        } else {
                            ExampleUtil.showToast("两者时间不能超过1个小时", this);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Closes after a send, an over-long span, or a parse error alike.
                    buttomPopWindow.dismiss();
                } else {
                    ExampleUtil.showToast(getString(R.string.data_error), this);
                }
                break;
            case R.id.edtStartDate:
                showDateMenu((EditText) v);
                break;
            case R.id.edtEndDate:
                showDateMenu((EditText) v);
                break;
        }
    }

    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        // Each switch maps to one command with ON or OFF as content. Switch 3 sends WOPEN without
        // times, unlike the schedule popup's OK button.
        switch (view.getId()) {
            case R.id.switch_button1:
                sendCmd("WMS", isChecked ? "ON" : "OFF", "", true);
                break;
            case R.id.switch_button2:
                sendCmd("WAOPEN", isChecked ? "ON" : "OFF", "", true);
                break;
            case R.id.switch_button3:
                sendCmd("WOPEN", isChecked ? "ON" : "OFF", "", true);
                break;
        }
    }
}
