/*
 * Runs the login screen. Two checkboxes choose one of two login modes, and the account and
 * password come from stored values or from a dropdown of saved logins. The submitted credentials
 * go to one of two backends, which report back to `handler` through Message codes. When the login
 * succeeds, the entry is stored and DiskActivity opens. A consent dialog decides whether
 * `handlerDownload` runs an update check, which can offer, download and install a new APK.
 * `savedLogins` must stay index-aligned with the list that `userImple` stores, and the map-type
 * popup writes its choice straight to `userImple`.
 */
package com.garneno.gpsfind.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.garneno.gpsfind.R;
import com.garneno.gpsfind.dialog.LoadingDialog;
import com.garneno.gpsfind.gps.MapType;
import com.garneno.gpsfind.imple.DeviceImple;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.utils.CommonUtil;
import com.garneno.gpsfind.utils.DownloadInstallAppUtills;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.FileDownLoaderCallBack;
import com.garneno.gpsfind.utils.FileUtils;
import com.garneno.gpsfind.utils.Logger;
import com.garneno.gpsfind.view.LoginSelectAdapter;
import com.garneno.gpsfind.view.TopPopWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the two login-mode checkboxes. Other views get their own
 * listeners or public methods that take a View.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText edtUser;
    private EditText edtPwd;

    /**
     * Set in onCreate. The handlers use it as the Context for toasts and for the DiskActivity
     * intent, so it must hold the current activity before any login reply arrives.
     */
    public static LoginActivity instance;

    private UserImple userImple;

    private TopPopWindow topPopWindow = null;

    /**
     * Each map holds the keys "username", "pwd" and "type", all as strings. Positions must match
     * the stored list in `userImple`, because a delete removes the same index from both.
     */
    private List<Map<String, String>> savedLogins = new ArrayList<>();

    /**
     * Absolute path of the app-specific external directory. Downloaded APKs are written here, and
     * the permission checks create the directory if it is missing.
     */
    private String dirStr = "";


    /**
     * The two mode checkboxes, used as a radio group by changeRadios. radio2 stands for log type
     * 1, and radio1 for any other type.
     */
    List<CheckBox> radios = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.back).setVisibility(View.GONE);
        tvRight = findViewById(R.id.txtRight);
        edtUser = findViewById(R.id.edtUser);
        edtPwd = findViewById(R.id.edtPwd);
        CheckBox radio1 = findViewById(R.id.radio1);
        // Default selection only. initDatas later reselects from the stored log type.
        radio1.setChecked(true);
        CheckBox radio2 = findViewById(R.id.radio2);
        radios.add(radio1);
        radios.add(radio2);

        // Resolved once, before any download can start, so later paths all build on the same
        // directory.
        dirStr = getExternalFilesDir("aloe").toString();

        radio1.setOnClickListener(this);
        radio2.setOnClickListener(this);

        // Assigned before initDatas, which may trigger the update check, and before any login can
        // post to `handler`.
        instance = this;
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTopRightPopMenu();
            }
        });

        edtUser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap counts as hitting the dropdown arrow when it lands within the right
                // drawable's width of the right edge. For example, with a width of 600 and a
                // drawable 48 wide, any x ≥ 552 qualifies. Returning true consumes that touch, so
                // the EditText does not handle it as a normal tap.
                if (event.getAction() == MotionEvent.ACTION_UP) {//判定是否点击到右边图标
                    if (event.getX() >= edtUser.getWidth() - edtUser.getCompoundDrawables()[2].getBounds().width()) {
                        // The arrow flips to "up" here. The list popup's dismiss listener flips it
                        // back to "down".
                        edtUser.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.login_up), null);
                        if (savedLogins.size() > 0) {
                            showListPopulWindow();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // Runs last, because it needs the text fields and the filled `radios` list.
        initDatas();
    }

    /**
     * Loads the stored state into the screen. It sets the login mode, the saved-login list, and
     * the last account and password, and it decides whether to show consent or start the update
     * check.
     */
    void initDatas() {
        //初始化账号密码
        userImple = UserImple.getInstance(this);
        String language = Locale.getDefault().getLanguage();
        // The consent dialog appears only while DisplayYs is 0 and the language code contains
        // "zh". In other languages DisplayYs stays 0, so the update check at the end never runs.
        if (userImple.getDisplayYs() == 0 && language.indexOf("zh") != -1) {
            DialogTip();
        }
        if (language.indexOf("zh") != -1) {
            findViewById(R.id.relat).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.relat).setVisibility(View.GONE);
        }
        // changeRadios writes the type back to `userImple`, so a stored 1 is re-saved as 1 and any
        // other value is replaced by radio1's value.
        if (userImple.getLogType() == 1) {
            changeRadios((CheckBox) findViewById(R.id.radio2));
        } else {
            changeRadios((CheckBox) findViewById(R.id.radio1));
        }
        initUserList(userImple.getLogInfo());
        edtUser.setText(userImple.getAccount());
        edtPwd.setText(userImple.getPwd());
        // Covers later launches after consent. On the launch where consent is first given, the
        // dialog's accept button starts the check instead.
        if (userImple.getDisplayYs() == 1) {
            initDownloadApk();
        }
    }

    /**
     * Expects text shaped like {"list":[{"username":..,"pwd":..,"type":..}]} and appends to
     * `savedLogins` without clearing it. A malformed string, a missing key or a bad entry ends
     * parsing silently, and the entries already added are kept.
     */
    private void initUserList(String logInfo) {
        try {
            JSONObject json = new JSONObject(logInfo);
            JSONArray arr = json.getJSONArray("list");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                Map<String, String> map = new HashMap<>();
                map.put("username", obj.getString("username"));
                map.put("pwd", obj.getString("pwd"));
                map.put("type", obj.getString("type") + "");
                savedLogins.add(map);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Clears the group through CommonUtil, checks the given box, then reads the selected value
     * back. That value must parse as an integer, or parseInt throws NumberFormatException. The
     * result becomes the stored log type, which decides the backend in LoginUser.
     */
    void changeRadios(CheckBox check) {
        CommonUtil.unCheck(radios);
        check.setChecked(true);
        String currentCheck = CommonUtil.getOne(radios);
        Log.d("选择的值：", currentCheck);
        userImple.setLogType(Integer.parseInt(currentCheck));
    }


    /**
     * ServiceProto and YsProto differ only in the "key" extra handed to ProtocolActivity.
     */
    public void ServiceProto(View view) {
        Intent intent = new Intent(LoginActivity.this, ProtocolActivity.class);
        intent.putExtra("key", "service");
        startActivity(intent);
    }

    public void YsProto(View view) {
        Intent intent = new Intent(LoginActivity.this, ProtocolActivity.class);
        intent.putExtra("key", "ys");
        startActivity(intent);
    }


    TextView tvRight;


    /**
     * The popup is built once and reused, so the map type passed to it is the one stored at its
     * first opening. Losing focus dismisses it.
     */
    private void showTopRightPopMenu() {
        if (topPopWindow == null) {
            topPopWindow = new TopPopWindow(LoginActivity.this, 400, 450, userImple.getMapType());
            topPopWindow.getContentView().setOnFocusChangeListener(
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (!hasFocus) {
                                topPopWindow.dismiss();
                            }
                        }
                    }
            );
            topPopWindow.setOnTopItemClick(new TopPopWindow.OnTopItemClick() {
                @Override
                public void onClick(View view, View sender) {
                    // Each item stores a MapType and highlights its own icon. ll_popmenu_book maps
                    // to GAODE, ll_popmenu_record to BAIDU, and ll_popmenu_search to GOOGLE.
                    switch (sender.getId()) {
                        case R.id.ll_popmenu_book:
                            unMapTypeIcon(view, R.id.imgGd, R.drawable.icon_gdmap);
                            userImple.setMapType(MapType.GAODE.toString());
                            break;
                        case R.id.ll_popmenu_record:
                            userImple.setMapType(MapType.BAIDU.toString());
                            unMapTypeIcon(view, R.id.imgBd, R.drawable.icon_bdmap);
                            break;
                        case R.id.ll_popmenu_search:
                            unMapTypeIcon(view, R.id.imgGg, R.drawable.icon_googlemap);

                            userImple.setMapType(MapType.GOOGLE.toString());
                            break;
                    }
                }
            });
        }
        // Focusable is set before showing, and update() applies the setting if the window was
        // already showing.
        topPopWindow.setFocusable(true);
        topPopWindow.showAsDropDown(tvRight, 0, 0);
        topPopWindow.update();
    }

    /**
     * Shows a fixed long toast.
     */
    public void ONItemBtn(View view) {
        Toast.makeText(LoginActivity.this, "22222222", Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a new ListView and PopupWindow on every call. The window matches the account field's
     * width, is 400 pixels tall and sits directly below the field. The background drawable
     * together with outside-touchable lets a tap outside close it.
     */
    private void showListPopulWindow() {
        final ListView lv = new ListView(this);
        lv.setBackgroundColor(Color.WHITE);
        lv.setFastScrollEnabled(true);
        lv.setFocusable(true);
        final LoginSelectAdapter adapter = new LoginSelectAdapter(LoginActivity.this, savedLogins);
        final PopupWindow popupWindow = new PopupWindow(lv, edtUser.getWidth(), 400);
        lv.setAdapter(adapter);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(edtUser);
        adapter.setOnClickMyTextView(new LoginSelectAdapter.onClickMyTextIndex() {
            @Override
            public void itemIndex(int position) {
                // The same position is removed from the in-memory list and from the stored list,
                // which keeps the two index-aligned for later deletes.
                savedLogins.remove(position);
                userImple.removeLoginInfo(position);
                adapter.notifyDataSetChanged();
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Map<String, String> map = savedLogins.get(i);
                edtUser.setText(map.get("username"));
                edtPwd.setText(map.get("pwd"));
                // The type stored as the string "1" selects radio2, and any other number selects
                // radio1. A non-numeric type throws NumberFormatException.
                if (Integer.parseInt(map.get("type")) == 1) {
                    changeRadios((CheckBox) findViewById(R.id.radio2));
                } else {
                    changeRadios((CheckBox) findViewById(R.id.radio1));
                }
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the "down" arrow that the touch listener switched to "up".
                edtUser.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.login_down), null);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Receives the login result from UserImple.Login or DeviceImple.LoginImei. Code 1 means
     * success, 0 shows data_res_error, and any other code shows data_error.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ExampleUtil.showToast(LoginActivity.this.getString(R.string.data_res_error), LoginActivity.instance);
                    break;
                case 1:
                    // Builds one saved-login entry with the same keys that initUserList reads
                    // back. JSONObject.quote escapes the text, so the input a"b becomes "a\"b".
                    // The type is written as a bare number.
                    userImple.setLoginInfo("{\"username\":" + JSONObject.quote(edtUser.getText().toString()) + ",\"pwd\":" + JSONObject.quote(edtPwd.getText().toString()) + ",\"type\":" + userImple.getLogType() + "}");
                    userImple.setAccount(edtUser.getText().toString());
                    userImple.setPwd(edtPwd.getText().toString());
                    Intent intent = new Intent(LoginActivity.instance, DiskActivity.class);
                    LoginActivity.this.startActivity(intent);
                    // Finishing here keeps Back on DiskActivity from returning to the login
                    // screen.
                    LoginActivity.this.finish();
                    break;
                default:
                    ExampleUtil.showToast(LoginActivity.this.getString(R.string.data_error), LoginActivity.instance);
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Rejects an empty account, then an empty password, each with its own toast. Otherwise it
     * sends a form-style query string to the backend chosen by the stored log type.
     */
    public void LoginUser(View view) {
        if (ExampleUtil.isEmpty(edtUser.getText().toString())) {
            ExampleUtil.showToast(getString(R.string.account_empty), LoginActivity.this);
            return;
        }
        if (ExampleUtil.isEmpty(edtPwd.getText().toString())) {
            ExampleUtil.showToast(getString(R.string.pwd_empty), LoginActivity.this);
            return;
        }
        if (userImple.getLogType() == 1) {
            // Uri.encode percent-encodes each value, so "a&b" becomes "a%26b" and cannot split the
            // parameters. Log type 1 sends username, pwd and type=1 to userImple.Login.
            String params = "username=" + Uri.encode(edtUser.getText().toString()) + "&pwd=" + Uri.encode(edtPwd.getText().toString()) + "&type=1";
            userImple.Login(params, handler);
        } else {
            // Every other type sends username and password to the device login instead.
            String params = "username=" + Uri.encode(edtUser.getText().toString()) + "&password=" + Uri.encode(edtPwd.getText().toString());
            DeviceImple.getInstance(this).LoginImei(params, handler);
        }
    }

    @Override
    public void onClick(View view) {
        // Both cases do the same thing: make the clicked checkbox the only selection and store its
        // type.
        switch (view.getId()) {
            case R.id.radio1:
                changeRadios((CheckBox) view);
                break;
            case R.id.radio2:
                changeRadios((CheckBox) view);
                break;
        }
    }

    /**
     * Resets all three map icons in the popup view to their normal image, then sets `resId` on the
     * icon with `id`, so exactly one appears selected.
     */
    private void unMapTypeIcon(View view, int id, int resId) {
        view.findViewById(R.id.imgBd).setBackgroundResource(R.drawable.icon_bdmap_normal);
        view.findViewById(R.id.imgGd).setBackgroundResource(R.drawable.icon_gdma_normal);
        view.findViewById(R.id.imgGg).setBackgroundResource(R.drawable.icon_googlemap_normal);
        view.findViewById(id).setBackgroundResource(resId);
    }

    LoadingDialog loadingDialog = null;


    /**
     * The permission request is asynchronous, so the version query starts right away whether or
     * not the permissions have been granted yet.
     */
    private void initDownloadApk() {
        checkPermissions();
        DownloadInstallAppUtills.getInstance(this).getNewCodeName(dirStr, handlerDownload);
    }

    /**
     * Destination path of the current APK download. It stays empty until the user accepts an
     * update, and code 3 installs only when it is set.
     */
    private String distUrl = "";

    //处理新版本提示与下载进度
    @SuppressLint("HandlerLeak")
    private Handler handlerDownload = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 0 carries a String[] offering an update: elements 4 and 0 fill the message, and
            // element 2 is the download URL. Code 1 is ignored, 2 carries int[]{soFar, total}, 3
            // means the download completed, and 4 means it failed.
            switch (msg.what) {
                case 0:
                    String[] verInfo = (String[]) msg.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle(LoginActivity.this.getString(R.string.history_tip));
                    builder.setMessage(String.format(LoginActivity.this.getString(R.string.software_sj), verInfo[4], verInfo[0]));
                    builder.setPositiveButton(LoginActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            loadingDialog = new LoadingDialog(LoginActivity.this);
                            loadingDialog.setMessage(LoginActivity.this.getString(R.string.wait_response), R.mipmap.round_spinner_fade_07);
                            loadingDialog.show();
                            // The file is named after the current time in milliseconds, giving
                            // dirStr + "/<millis>.apk", so each attempt writes a new file.
                            distUrl = dirStr + "/" + System.currentTimeMillis() + ".apk";
                            //显示下载对话框
                            AlertDialog.Builder progressBuilder = new AlertDialog.Builder(LoginActivity.this);
                            LayoutInflater inflater = LayoutInflater.from(LoginActivity.this);
                            // progressView is assigned before the download starts, so code 2
                            // always finds the progress bar.
                            progressView = inflater.inflate(R.layout.layout_download_prograss, null);
                            progressBuilder.setView(progressView);
                            dialog = progressBuilder.create();
                            dialog.show();
                            // The download callbacks only post messages, and every dialog and
                            // progress change happens in this handler.
                            FileUtils.getInstance().startDownLoadFileSingle(verInfo[2], distUrl, new FileDownLoaderCallBack() {
                                @Override
                                public void downLoadCompleted(BaseDownloadTask baseDownloadTask) {
                                    handlerDownload.sendEmptyMessage(3);
                                }

                                @Override
                                public void downLoadError(BaseDownloadTask task, Throwable e) {
                                    handlerDownload.sendEmptyMessage(4);
                                }

                                @Override
                                public void downLoadProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.obj = new int[]{soFarBytes, totalBytes};
                                    handlerDownload.sendMessage(msg);
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(LoginActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.create().show();
                    break;
                case 1:
                    break;
                case 2:
                    // Uses the raw byte counts. For example, 512000 of 2048000 sets max 2048000
                    // and progress 512000, filling a quarter of the bar.
                    int[] current = (int[]) msg.obj;
                    ProgressBar progressBar = progressView.findViewById(R.id.lownload_pro);
                    progressBar.setMax(current[1]);
                    progressBar.setProgress(current[0]);
                    break;
                // Both dialogs are closed before the installer opens, and nothing is installed
                // unless a destination path was set.
                case 3: //下载成功
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (!ExampleUtil.isEmpty(distUrl)) {
                        File file = new File(distUrl);
                        installApk(file);
                    }
                    break;
                // A failed download only closes the dialogs and shows no message.
                case 4:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };

    private void installApk(File file) {
        if (file.exists()) {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 通过FileProvider创建一个content类型的Uri
                Uri contentUri = FileProvider.getUriForFile(this, "com.garneno.gpsfind.fileprovider", file);
                installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                installIntent.setDataAndType(Uri.parse("file://" + file), "application/vnd.android.package-archive");
            }
            // onActivityResult only delegates to super, so request code 119 gets no handling of
            // its own.
            startActivityForResult(installIntent, 119);
        }
    }

    AlertDialog dialog = null;
    View progressView;

    //打开指定包名的应用
    public void startAPP(String packageName) {
        // If the package has no launch intent, or starting the activity throws, the innstall_fail
        // toast is shown.
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            //打开APP的启动页
            startActivity(intent);
        } catch (Exception e) {
            ExampleUtil.showToast(getString(R.string.innstall_fail), this);
        }
    }

    /**
     * Creates the download directory only when both location permissions and the write permission
     * are already granted. Otherwise it requests all three under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private void checkPermissions() {
        int coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int writeExternal = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (coarseLocation == PackageManager.PERMISSION_GRANTED && fineLocation == PackageManager.PERMISSION_GRANTED && writeExternal == PackageManager.PERMISSION_GRANTED) {
            File dir = new File(dirStr);
            if (!dir.exists()) {
                Logger.d("bb", dir.mkdirs() + "");
            }
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }


    /**
     * Creates the directory after request 1 when the first result is granted and external storage
     * is mounted. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File dir = new File(dirStr);
                    if (!dir.exists()) {
                        Logger.d("jim", "path1 create:" + dir.mkdirs());
                    }
                }
            }
        }
    }

    /**
     * Consent dialog that outside touches cannot close. Accepting stores DisplayYs 1 and starts
     * the update check. Refusing stores 0 and closes the activity, so the next Chinese-locale
     * launch asks again.
     */
    private void DialogTip() {
        //弹出对话框
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_tksm_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle(R.string.ystk)
                .setPositiveButton("同意并使用", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userImple.setDisplayYs(1);
                        initDownloadApk();
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userImple.setDisplayYs(0);
                        LoginActivity.this.finish();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Adds nothing beyond the default handling. The installer's result is not examined.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
