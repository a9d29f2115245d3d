/*
 * Manages one device's voice clips. loadData asks VoiceImple for every clip, and handler puts the
 * reply into both the list field and the adapter. A tap plays the clip at its path, passed through
 * AsyncServices.serverUrl. A long press or txtRight opens the same confirmation dialog; pressing
 * OK sends a delete whose reply goes to deleteResult, and a successful delete calls loadData
 * again. voiceImple is first set in loadData, and the delete handlers rely on it being set by
 * then.
 */
package com.garneno.gpsfind.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.entity.Voice;
import com.garneno.gpsfind.imple.CallbackReslut;
import com.garneno.gpsfind.imple.VoiceImple;
import com.garneno.gpsfind.utils.AsyncServices;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.Logger;
import com.garneno.gpsfind.view.MediaPlayerManager;
import com.garneno.gpsfind.view.MyItemRecorderAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists the voice clips of one device (extras "imei" and "gpsname"), newest first. A tap plays a
 * clip, a long press deletes it after confirmation, and txtRight deletes all clips after
 * confirmation. The list reloads after a delete.
 */
public class VoiceActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private MyItemRecorderAdapter recorderAdapter;
    private VoiceImple voiceImple;

    /**
     * The tap and long-press handlers index into this field by adapter position, so handler
     * replaces it at the same moment it replaces the adapter's data.
     */
    private List<Voice> list = new ArrayList<>();
    private String imei = "";
    private String gpsname = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.txtRight).setOnClickListener(this);
        Intent intent = getIntent();
        imei = intent.getStringExtra("imei");
        gpsname = intent.getStringExtra("gpsname");
        ((TextView) findViewById(R.id.title)).setText(gpsname);

        recyclerView = (RecyclerView) findViewById(R.id.listall);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recorderAdapter = new MyItemRecorderAdapter(list);
        recyclerView.setAdapter(recorderAdapter);
        recorderAdapter.setMyOnItemListener(new MyItemRecorderAdapter.OnItemListener() {
            @Override
            public void itemListener(View view, int position) {
                Voice voice = list.get(position);
                MediaPlayerManager.playSound(AsyncServices.serverUrl(voice.getPath()), null);
            }
        });
        recorderAdapter.setMyOnItemLongListener(new MyItemRecorderAdapter.OnItemLongListener() {
            @Override
            public void itemLongListener(View view, final int position) {
                showDeleteDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The clip is looked up when OK is pressed, in the list shown then.
                        Voice voice = list.get(position);
                        // The body is built by plain concatenation; for example, imei 123 and name
                        // x.amr give "imei=123&name=x.amr".
                        voiceImple.deleteAmrOne("imei=" + imei + "&name=" + voice.getName(), deleteResult);
                    }
                });
            }
        });

        loadData();
    }

    private void loadData() {
        voiceImple = VoiceImple.getInstance(this);
        voiceImple.loadVoiceAll(imei, true, handler);
    }

    private void showDeleteDialog(DialogInterface.OnClickListener okListener) {
        // The same dialog serves single and bulk deletes; only okListener differs. Cancel passes
        // no listener, so it just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.history_tip))
                .setMessage(getString(R.string.conf_deleted))
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create().show();
    }

    /**
     * Reply of a delete: an empty reply shows the failure toast, "success" true shows the success
     * toast and reloads the list.
     */
    private CallbackReslut deleteResult = new CallbackReslut() {
        @Override
        public void onCallResultStr(String result) {
            if (ExampleUtil.isEmpty(result)) {
                ExampleUtil.showToast(getString(R.string.delete_fail), VoiceActivity.this);
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A reply that lacks "success", or has it set to false, shows no toast and does
                // not reload the list.
                if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                    ExampleUtil.showToast(getString(R.string.delete_success), VoiceActivity.this);
                    loadData();
                }
            } catch (Exception e) {
                Logger.e("deleteVoice", e.toString());
            }
        }
    };

    /**
     * msg.what is -1 for a failed request, 0 for an empty reply, and 1 for a list in msg.obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -1:
                    ExampleUtil.showToast(getString(R.string.data_error), VoiceActivity.this);
                    break;
                case 0:
                    ExampleUtil.showToast(getString(R.string.not_data), VoiceActivity.this);
                    break;
                case 1:
                    // The reply list becomes both the field and the adapter data, so positions in
                    // the click handlers match the rows shown.
                    list = (List<Voice>) msg.obj;
                    recorderAdapter.setData(list);
                    recorderAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a clip still playing when the screen closes.
        MediaPlayerManager.release();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back:
                finish();
                break;
            case R.id.txtRight:
                showDeleteDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only imei is sent, so every clip of this device is targeted.
                        voiceImple.deleteAmrAll(imei, deleteResult);
                    }
                });
                break;
        }
    }
}
