/*
 * Settings for one device, identified by the "imei" extra: three switches that store per-device
 * alarm flags through AlarmTipImple, a password-change dialog, and the app version label. The
 * flags are stored under imei + "_all", "_sy" and "_zd" as 1 or 0, and onCreate reads them back,
 * treating only 1 as on. The password dialog checks its three fields locally and then calls
 * modifyPwd, which sends the change through DeviceImple and reports the outcome with a toast.
 */
package com.garneno.gpsfind.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.imple.AlarmTipImple;
import com.garneno.gpsfind.imple.CallbackReslut;
import com.garneno.gpsfind.imple.DeviceImple;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.Logger;
import com.garneno.gpsfind.utils.StringUtils;
import com.garneno.gpsfind.view.SwitchButton;

import org.json.JSONException;
import org.json.JSONObject;

public class SysSettingActivity extends AppCompatActivity implements View.OnClickListener, SwitchButton.OnCheckedChangeListener {
    /**
     * btn1, btn2 and btn3 map to the "_all", "_sy" and "_zd" flags respectively, both here and in
     * onCheckedChanged.
     */
    private SwitchButton btn1;
    private SwitchButton btn2;
    private SwitchButton btn3;

    private String imei = "";

    private AlarmTipImple alarmTipImple;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.txtRight).setVisibility(View.GONE);
        btn1 = (SwitchButton) findViewById(R.id.switch_button1);
        btn2 = (SwitchButton) findViewById(R.id.switch_button2);
        btn3 = (SwitchButton) findViewById(R.id.switch_button3);
        TextView txtver = (TextView) findViewById(R.id.txtver);

        // The listeners are attached before setChecked below, so restoring a saved state can reach
        // onCheckedChanged and write that same value back.
        btn1.setOnCheckedChangeListener(this);
        btn2.setOnCheckedChangeListener(this);
        btn3.setOnCheckedChangeListener(this);
        txtver.setText(StringUtils.getAppVersionName(this));

        Intent intent = getIntent();
        imei = intent.getStringExtra("imei");
        alarmTipImple = AlarmTipImple.getInstance(this);
        // Any value other than 1, including whatever is returned for a key never set, leaves the
        // switch off.
        int keyAll = alarmTipImple.getAlarmKey(imei + "_all");
        int keySy = alarmTipImple.getAlarmKey(imei + "_sy");
        int keyZd = alarmTipImple.getAlarmKey(imei + "_zd");

        boolean valAll = false;
        boolean valSy = false;
        boolean valZd = false;

        if (keyAll == 1) valAll = true;
        if (keySy == 1) valSy = true;
        if (keyZd == 1) valZd = true;

        btn1.setChecked(valAll);
        btn2.setChecked(valSy);
        btn3.setChecked(valZd);
    }

    public void onShowPwd(View v) {
        View view_layout = LayoutInflater.from(SysSettingActivity.this).inflate(R.layout.layout_modify_pwd, null);
        final EditText oldpwd = (EditText) view_layout.findViewById(R.id.oldpwd);
        oldpwd.requestFocus();

        final EditText newpwd = (EditText) view_layout.findViewById(R.id.newpwd);
        final EditText renewpwd = (EditText) view_layout.findViewById(R.id.renewpwd);

        AlertDialog.Builder builder = new AlertDialog.Builder(SysSettingActivity.this);
        builder.setView(view_layout);
        builder.setTitle(getString(R.string.modify_pwd));

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // AlertDialog buttons dismiss the dialog when clicked, so a failed check below closes it
        // and the user must open it again.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fields are checked in order and the first empty one stops the flow; all
                // three share the same pwd_empty message.
                if (ExampleUtil.isEmpty(oldpwd.getText().toString())) {
                    ExampleUtil.showToast(getString(R.string.pwd_empty), SysSettingActivity.this);
                    return;
                }
                if (ExampleUtil.isEmpty(newpwd.getText().toString())) {
                    ExampleUtil.showToast(getString(R.string.pwd_empty), SysSettingActivity.this);
                    return;
                }
                if (ExampleUtil.isEmpty(renewpwd.getText().toString())) {
                    ExampleUtil.showToast(getString(R.string.pwd_empty), SysSettingActivity.this);
                    return;
                }

                // The comparison is exact, so text that differs only by a trailing space counts as
                // a mismatch.
                if (!newpwd.getText().toString().equals(renewpwd.getText().toString())) {
                    ExampleUtil.showToast(getString(R.string.pwd_dont_equls), SysSettingActivity.this);
                    return;
                }

                modifyPwd(oldpwd.getText().toString(), newpwd.getText().toString());
            }
        });
        builder.create().show();
    }

    private void modifyPwd(String oldPwd, String newPwd) {
        DeviceImple deviceImple = DeviceImple.getInstance(this);
        // Both passwords go through Uri.encode, so a password like a&b is sent as a%26b and cannot
        // split the parameters; imei is inserted as it is.
        deviceImple.modifyDevicePwd("imei=" + imei + "&oldpwd=" + Uri.encode(oldPwd) + "&newpwd=" + Uri.encode(newPwd), new CallbackReslut() {
            @Override
            public void onCallResultStr(String result) {
                // An empty response is dropped with no toast. If "success" is missing, getBoolean
                // throws JSONException, which is only logged.
                if (ExampleUtil.isEmpty(result)) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        ExampleUtil.showToast(getString(R.string.modify_pwd_succ), SysSettingActivity.this);
                    } else {
                        ExampleUtil.showToast(getString(R.string.modify_pwd_fail), SysSettingActivity.this);
                    }
                } catch (JSONException e) {
                    Logger.e("modifyDevicePwd", e.toString());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(SwitchButton button, boolean isChecked) {
        int id = button.getId();
        switch (id) {
            case R.id.switch_button1:
                // Writing 1 or 0 matches the keyAll == 1 style of reading in onCreate, so the
                // switch state persists across openings.
                alarmTipImple.setAlarmKey(imei + "_all", isChecked ? 1 : 0);
                break;
            case R.id.switch_button2:
                alarmTipImple.setAlarmKey(imei + "_sy", isChecked ? 1 : 0);
                break;
            case R.id.switch_button3:
                alarmTipImple.setAlarmKey(imei + "_zd", isChecked ? 1 : 0);
                break;
            default:
                break;
        }
    }
}
