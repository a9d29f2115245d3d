/*
 * Shows one device's details, fetched by the imei passed in the launching Intent, and lets the
 * user edit some of them through dialogs. onCreate binds the views and calls loadDevice. The
 * result comes back on handler and is drawn by updateUI. Each edit dialog opened by an onShow
 * method builds a field='value' string that modifyDeviceInfo posts, and a successful reply calls
 * loadDevice again so the screen shows the stored values. The icontype and drivename fields are
 * shared by updateUI, the dialogs and the radio listener, so each dialog works from the latest
 * load plus any edits made since.
 */
package com.garneno.gpsfind.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.Device;
import com.garneno.gpsfind.imple.CallbackReslut;
import com.garneno.gpsfind.imple.DeviceImple;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.utils.DatesUtil;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.Logger;
import com.garneno.gpsfind.view.SwitchButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 设备基本信息页，可修改：别名，图标，卡号，联系人姓名及电话，LBS/WIFI开关
 */
public class DeviceInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tvname,tviccid, tvtype, tvtime, tvimei, tvsim, tv_tel, tvicon, tvtel_name;
    private SwitchButton switch1, switch2;

    private String imei = "";
    /**
     * Holds the contact name and phone joined by a comma, as "name,tel". updateUI splits it for
     * display, and each contact edit rewrites one side and keeps the other.
     */
    private String drivename="";
    private DeviceImple deviceImple;
    private UserImple userImple;

    private boolean isFirst=true;

    /**
     * Icon number from the latest load or the latest radio pick. Before the first load it is 22,
     * which matches radio4 in checkedChangeListener.
     */
    private int icontype=22;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        switch1 = (SwitchButton) findViewById(R.id.switch_button);
        switch2 = (SwitchButton) findViewById(R.id.switch_button2);

        TextView img_set = (TextView) findViewById(R.id.txtRight);
        img_set.setBackgroundResource(R.drawable.setting_setting);
        img_set.setOnClickListener(this);

        View img_back = findViewById(R.id.back);
        img_back.setOnClickListener(this);

        imei = getIntent().getStringExtra("imei");
        tvname = (TextView) findViewById(R.id.tvname);
        tviccid=(TextView) findViewById(R.id.tviccid);
        tvtype = (TextView) findViewById(R.id.tvtype);
        tvtime = (TextView) findViewById(R.id.tvtime);
        tvimei = (TextView) findViewById(R.id.tvimei);
        tv_tel = (TextView) findViewById(R.id.tv_tel);
        tvicon = (TextView) findViewById(R.id.tvicon);
        tvtel_name = (TextView) findViewById(R.id.tvtel_name);
        tvsim = (TextView) findViewById(R.id.tvsim);

        deviceImple = DeviceImple.getInstance(this);
        userImple = UserImple.getInstance(this);
        loadDevice();
    }

    /**
     * 加载设备详细信息
     */
    private void loadDevice() {
        // The server looks the device up by this query string, for example "imei=" followed by the
        // extra's value.
        String getparam = "imei=" + imei;
        deviceImple.loadDevieInfo(getparam, handler);
    }

    /**
     * Only what == 1 is handled, carrying a Device or null. A null shows a data-error toast and
     * leaves the screen as it was, and any other what is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1:
                    if (message.obj != null) {
                        updateUI((Device) message.obj);
                    } else {
                        ExampleUtil.showToast(getString(R.string.data_error), DeviceInfoActivity.this);
                    }
                    break;
            }
        }
    };

    /**
     * 展示详细信息
     *
     * @param device
     */
    private void updateUI(final Device device) {
        tvname.setText(device.getGpsname());
        tvsim.setText(device.getTel());
        tvtype.setText(device.getDeviceType());
        tvimei.setText(device.getImei());
        tviccid.setText(device.getIccid());
        // Kept in the field so the icon dialog can preselect the matching radio button, and also
        // handed to userImple.
        this.icontype=device.getIcotype();
        userImple.setIconType(device.getIcotype());
        // Builds the drawable name from the icon number, so icotype 22 looks up "car_online_22".
        // getIdentifier returns 0 when no drawable has that name.
        int resid=getResources().getIdentifier("car_online_"+device.getIcotype(),"drawable",getPackageName());
        tvicon.setBackgroundResource(resid);//设置切换图标

        drivename=device.getDrivename();

        // Only a value containing a comma is split. "Ann,123" shows name Ann and tel 123, and
        // ",123" shows an empty name and tel 123. "Ann," splits to just ["Ann"] because split
        // drops trailing empty strings, so only the name is set and the tel view keeps its earlier
        // text. With no comma, both views are cleared.
        if(!ExampleUtil.isEmpty(drivename) && drivename.indexOf(",")!=-1){
            String[] nametel=drivename.split(",");
            if(nametel.length>1)
                tv_tel.setText(nametel[1]);
            if(nametel.length>0)
                tvtel_name.setText(nametel[0]);
        }else{
            tv_tel.setText("");
            tvtel_name.setText("");
        }
        // Only the year-month-day part is parsed. If parsing fails, the catch below leaves tvtime
        // unchanged.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        try{
            Date lastDate=sdf.parse(device.getLasttime());
            Date thisDate=sdf.parse("2099-8-8");
            long diffday=DatesUtil.getDiffDays(thisDate, lastDate);
            // When the day difference from DatesUtil is zero or more, the fixed device_use_time
            // string is shown. Otherwise the last time is shown reformatted as yyyy-MM-dd.
            if(diffday>=0){
                tvtime.setText(getString(R.string.device_use_time));
            }else{
                String remaintime=sdf.format(lastDate);
                tvtime.setText(remaintime);
            }
        }catch(ParseException ex){

        }

        switch1.setChecked(device.isLbs());

        switch2.setChecked(device.isWifi());
        // Set again on every load, so a toggle compares with the values just loaded.
            switch1.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                public void onCheckedChanged(SwitchButton view,boolean isChecked) {
                    // A change is only sent when the new state differs from the loaded Device,
                    // posting 1 or 0; turning LBS on sends lbs='1'.
                    if(device.isLbs()!=isChecked){
                        int checkvalue=(isChecked?1:0);
                        String foldStr="lbs='"+checkvalue+"'";
                        modifyDeviceInfo(foldStr);
                    }
                }
            });

            switch2.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                public void onCheckedChanged(SwitchButton view,boolean isChecked) {
                    // Same rule as the LBS switch, so turning WiFi off on a device loaded with
                    // WiFi on sends wifi='0'.
                    if(device.isWifi()!=isChecked){
                        int checkvalue=(isChecked?1:0);
                        String foldStr="wifi='"+checkvalue+"'";
                        modifyDeviceInfo(foldStr);
                    }
                }
            });
    }

    /**
     * The folder argument picks the behaviour. "sn" and "sim" get only a Cancel button, so those
     * dialogs can only be viewed. "icotype" shows the radio group, and every other folder is a
     * one-line text edit saved with OK.
     */
    private void showMenuDialog(View layout, final String folder) {
        AlertDialog.Builder alertDialog = null;
        alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.history_tip));
        alertDialog.setView(layout);

        if(!folder.equals("sn") && !folder.equals("sim")) {
            if(folder.equals("icotype")){
                RadioGroup group1 =(RadioGroup) layout.findViewById(R.id.group1);
                int childcount=group1.getChildCount();
                for(int i=0;i<childcount;i++) {
                    RadioButton rb = (RadioButton) group1.getChildAt(i);
                    // Preselects the button whose tag string equals the current icon number, so
                    // tag "22" is checked when icontype is 22. The loop stops at the first match.
                    if(rb.getTag().toString().equals(String.valueOf(icontype))){
                        rb.setChecked(true);
                        break;
                    }
                }
                // The listener is attached after the preselection above, so that setChecked call
                // also goes through checkedChangeListener and sets icontype to the same value.
                group1.setOnCheckedChangeListener(checkedChangeListener);
            }

            alertDialog.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if(folder.equals("icotype")){
                                // Sends whatever icontype the radio listener last set, for example
                                // icotype='25' after picking radio7.
                                String foldStr=folder + "='"+ icontype+"'";
                                modifyDeviceInfo(foldStr);
                            }else {
                                EditText tv_content = (EditText) layout.findViewById(R.id.edtValue);
                                // Input that is empty or contains a single quote is rejected with
                                // a toast, and the dialog sends nothing.
                                if (ExampleUtil.isEmpty(tv_content.getText().toString())) {
                                    ExampleUtil.showToast(getString(R.string.input_device_name), DeviceInfoActivity.this);
                                } else if(tv_content.getText().toString().indexOf("'")!=-1){
                                    ExampleUtil.showToast(getString(R.string.input_space),DeviceInfoActivity.this);
                                } else {
                                    String foldStr = "";
                                    if(folder.equals("drivename_name")){
                                        // A name edit keeps the phone side. With drivename
                                        // "Ann,123" and input "Bob", the new value is "Bob,123",
                                        // and with no comma it is "Bob,". The pair is sent under
                                        // the lastip field. drivename is updated locally before
                                        // the server replies.
                                        if(!ExampleUtil.isEmpty(drivename) && drivename.indexOf(",")!=-1){
                                            drivename=tv_content.getText()+","+ drivename.substring(drivename.indexOf(",")+1);
                                        }else{
                                            drivename=tv_content.getText().toString()+",";
                                        }
                                        foldStr = "lastip='" +drivename+"'";
                                        modifyDeviceInfo(foldStr);
                                    }else if(folder.equals("drivename_tel")){
                                        // A phone edit keeps the name side. "Ann,123" with input
                                        // "456" becomes "Ann,456", and with no comma it becomes
                                        // ",456".
                                        if(!ExampleUtil.isEmpty(drivename) && drivename.indexOf(",")!=-1){
                                            drivename=drivename.substring(0,drivename.indexOf(","))+","
                                                    +tv_content.getText();
                                        }else{
                                            drivename=","+tv_content.getText().toString();
                                        }
                                        foldStr = "lastip='" +drivename+"'";
                                        modifyDeviceInfo(foldStr);
                                    }
                                    else{
                                        // Other text folders, such as gpsname and mobile, are sent
                                        // as the folder name with the quoted text, for example
                                        // gpsname='Car A'.
                                        foldStr = folder + "='" + tv_content.getText().toString() + "'";
                                        modifyDeviceInfo(foldStr);
                                    }
                                }
                            }
                        }

                    });
        }
        // Cancel only closes the dialog and leaves icontype or drivename as any earlier edits left
        // them.
        alertDialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialog.show();
    }

    /**
     * Each of these View handlers inflates a fresh layout, fills the edit box from the value
     * currently on screen, and passes the folder name that decides what OK will send.
     */
    public void onShowName(View view) {
        final View layout = LayoutInflater.from(this).inflate(
                R.layout.layout_edit_one, null);
        EditText tv_content = (EditText) layout.findViewById(R.id.edtValue);
        tv_content.setText(tvname.getText().toString());
        showMenuDialog(layout, "gpsname");
    }
    public void onShowSelectIcon(View view) {
        final View layout = LayoutInflater.from(this).inflate(
                R.layout.layout_device_icon, null);
        // The icon dialog uses layout_device_icon, which has no edit box, so showMenuDialog's
        // icotype branch never reads edtValue.
        showMenuDialog(layout,"icotype");
    }

    public void onShowImei(View view) {
        final View layout = LayoutInflater.from(this).inflate(
                R.layout.layout_edit_one, null);
        EditText tv_content = (EditText) layout.findViewById(R.id.edtValue);
        tv_content.setText(tvimei.getText().toString());
        // Opened with "sn", so the imei shows with only a Cancel button.
        showMenuDialog(layout, "sn");
    }

    /**
     * 显示设备SIM卡内的手机号码
     * @param view
     */
    public void onShowSim(View view) {
        final View layout = LayoutInflater.from(this).inflate(
                R.layout.layout_edit_one, null);
        EditText tv_content = (EditText) layout.findViewById(R.id.edtValue);
        tv_content.setText(tvsim.getText().toString());
        // The SIM phone number is saved under the "mobile" folder.
        showMenuDialog(layout, "mobile");
    }

    public void onShowIccid(View view) {
        final View layout = LayoutInflater.from(this).inflate(
                R.layout.layout_edit_one, null);
        EditText tv_content = (EditText) layout.findViewById(R.id.edtValue);
        tv_content.setText(tviccid.getText().toString());
        // Opened with "sim", so the ICCID is shown read-only.
        showMenuDialog(layout, "sim");
    }

    public void onShowDrivename(View view) {
        final View layout = LayoutInflater.from(this).inflate(
                R.layout.layout_edit_one, null);
        EditText tv_content = (EditText) layout.findViewById(R.id.edtValue);
        tv_content.setText(tvtel_name.getText().toString());
        showMenuDialog(layout, "drivename_name");
    }

    public void onShowDrivename_Tel(View view) {
        final View layout = LayoutInflater.from(this).inflate(
                R.layout.layout_edit_one, null);
        EditText tv_content = (EditText) layout.findViewById(R.id.edtValue);
        tv_content.setText(tv_tel.getText().toString());
        showMenuDialog(layout, "drivename_tel");
    }



    /**
     * Maps each radio id to an icon number, radio1 to 19 up to radio12 to 30, so radio n gives n +
     * 18. It only updates icontype. Nothing is sent until OK is pressed.
     */
    RadioGroup.OnCheckedChangeListener checkedChangeListener=new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
            switch(checkId){
                case R.id.radio1:
                    icontype=19;
                    break;
                case R.id.radio2:
                    icontype=20;
                    break;
                case R.id.radio3:
                    icontype=21;
                    break;
                case R.id.radio4:
                    icontype=22;
                    break;
                case R.id.radio5:
                    icontype=23;
                    break;
                case R.id.radio6:
                    icontype=24;
                    break;
                case R.id.radio7:
                    icontype=25;
                    break;
                case R.id.radio8:
                    icontype=26;
                    break;
                case R.id.radio9:
                    icontype=27;
                    break;
                case R.id.radio10:
                    icontype=28;
                    break;
                case R.id.radio11:
                    icontype=29;
                    break;
                case R.id.radio12:
                    icontype=30;
                    break;
            }
        }
    };
    private void modifyDeviceInfo(String foldStr) {
        // Uri.encode escapes the whole field string, so its quotes, "=" and "&" stay inside
        // folderStr. For example, lbs='1' is sent percent-encoded after "&folderStr=".
        String postparam = "imei=" + imei + "&folderStr=" + Uri.encode(foldStr);
        deviceImple.modifyDeviceFolder(postparam,
                new CallbackReslut() {
                    public void onCallResultStr(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Success requires a "success" key that is true. Only then is the
                            // device reloaded, so the switches and stored values refresh.
                            if (jsonObject.has("success") &&
                                    jsonObject.getBoolean("success")) {
                                loadDevice();
                                ExampleUtil.showToast(getString(R.string.openstor_suc), DeviceInfoActivity.this);
                            } else {
                                ExampleUtil.showToast(getString(R.string.openstor_fail), DeviceInfoActivity.this);
                            }
                        } catch (Exception ex) {
                            Logger.e("DeviceInfoActivity.modifyDeviceInfo", ex.toString());
                            ExampleUtil.showToast(getString(R.string.openstor_fail), DeviceInfoActivity.this);
                        }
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
                Intent intent_set = new Intent(DeviceInfoActivity.this, SysSettingActivity.class);
                intent_set.putExtra("imei",imei);
                startActivity(intent_set);
                break;
            case R.id.switch_button:
                if (switch1.isChecked()) {//打开
                }
                break;
        }
    }
}
