/*
 * Shows the signed-in user's account and display name plus the app version, and lets the user
 * change the display name or the password through dialogs. onActivityCreated reads the version,
 * wires the three rows to onClick and gets the UserImple instance, then loadData parses the stored
 * user-info JSON into js and fills the two text views. A name edit goes through modifyUserName,
 * which sends username and sortname and, on a success reply, writes sortname into js, stores it
 * back and reloads the views. A password edit is checked in modifyPwd and sent with the account;
 * on success the screen opens LoginActivity and finishes the host activity.
 */
package com.garneno.gpsfind.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.imple.CallbackReslut;
import com.garneno.gpsfind.imple.UserImple;
import com.garneno.gpsfind.ui.LoginActivity;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment implements View.OnClickListener {

    private LinearLayout linName;
    private LinearLayout linPwd;
    private UserImple userImple;
    private LinearLayout linVersion;
    private TextView tvVer;
    private TextView tvname;
    private TextView tvuser;
    /**
     * Parsed copy of the stored user info. It stays empty until loadData parses it; modifyUserName
     * writes the new name into it and stores its text back.
     */
    private JSONObject js = new JSONObject();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // These views are only read in onActivityCreated and later, which run after onCreateView,
        // so they are set by the time they are used.
        linName = (LinearLayout) view.findViewById(R.id.linname);
        linPwd = (LinearLayout) view.findViewById(R.id.linpwd);
        linVersion = (LinearLayout) view.findViewById(R.id.linversion);
        tvVer = (TextView) view.findViewById(R.id.txtver);
        tvname = (TextView) view.findViewById(R.id.tvname);
        tvuser = (TextView) view.findViewById(R.id.tvuser);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String versionName = StringUtils.getAppVersionName(getActivity());
        tvVer.setText(versionName);
        linName.setOnClickListener(this);
        linPwd.setOnClickListener(this);
        linVersion.setOnClickListener(this);
        // userImple has to be assigned before loadData, which reads the stored user info from it;
        // the dialog handlers also depend on it.
        userImple = UserImple.getInstance(getActivity());
        loadData();
    }

    /**
     * If the stored string is empty, js and both views keep their previous values. Parse errors
     * and missing keys are swallowed, so views set before the failure stay set: with no sortname
     * key, the username is shown but the name view is left unchanged.
     */
    private void loadData() {
        String userinfo = userImple.getUserinfo();
        if (!ExampleUtil.isEmpty(userinfo)) {
            try {
                // js is replaced before the key reads, so modifyUserName works on the stored data
                // even if a later getString throws.
                js = new JSONObject(userinfo);
                tvuser.setText(js.getString("username"));
                tvname.setText(js.getString("sortname"));
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linname:
                AlertDialog.Builder nameBuilder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View layout = inflater.inflate(R.layout.layout_edit_one,null);
                final EditText edtValue = (EditText) layout.findViewById(R.id.edtValue);
                // Pre-fills the editor with the name currently shown, so OK without edits resends
                // the same name.
                edtValue.setText(tvname.getText().toString());
                edtValue.requestFocus();

                nameBuilder.setTitle(getString(R.string.history_tip));
                nameBuilder.setView(layout);

                nameBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel does nothing beyond the dialog's own dismissal.
                        return;
                    }
                });
                nameBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newstr = edtValue.getText().toString();
                        // The raw text goes straight to modifyUserName, which rejects an empty
                        // name.
                        modifyUserName(newstr);
                    }
                });
                nameBuilder.create().show();
                break;
            case R.id.linpwd:

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View pwdView = LinearLayout.inflate(getActivity(), R.layout.layout_modify_pwd, null);
                builder.setTitle(getString(R.string.modify_pwd));

                builder.setView(pwdView);

                final EditText edtoldpwd = (EditText) pwdView.findViewById(R.id.oldpwd);
                final EditText edtnewpwd = (EditText) pwdView.findViewById(R.id.newpwd);
                final EditText edtrenewpwd = (EditText) pwdView.findViewById(R.id.renewpwd);

                // Focus starts on the old-password field; all three fields are read only when OK
                // is pressed.
                edtoldpwd.requestFocus();
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String oldpwd = edtoldpwd.getText().toString();
                        String newpwd = edtnewpwd.getText().toString();
                        String reconfirmpwd = edtrenewpwd.getText().toString();
                        // Validation happens in modifyPwd, so pressing OK with bad input shows a
                        // toast after the dialog has closed.
                        modifyPwd(oldpwd, newpwd, reconfirmpwd);
                    }
                });
                builder.create().show();
                break;
            case R.id.linversion:
                // The version row has a listener but no action; the version text is set in
                // onActivityCreated.
                break;
        }
    }

    /**
     * An empty name shows a toast and sends nothing. Values are encoded with Uri.encode, so
     * account "a b" and name "Tom&Co" give "username=a%20b&sortname=Tom%26Co".
     */
    private void modifyUserName(final String name) {
        if (ExampleUtil.isEmpty(name)) {
            ExampleUtil.showToast(getString(R.string.user_name_empty), getActivity());
            return;
        }
        String param = "username=" + Uri.encode(userImple.getAccount()) + "&sortname=" + Uri.encode(name);
        userImple.modifyNameByUser(param, new CallbackReslut() {
            @Override
            public void onCallResultStr(String json) {
                // An empty reply is ignored without any toast.
                if (ExampleUtil.isEmpty(json))
                    return;
                try {
                    JSONObject jsonobj = new JSONObject(json);
                    // Success needs the key to be present and true; a missing key or false shows
                    // the failure toast, and a value that cannot be read as a boolean throws into
                    // the data-error toast.
                    if (jsonobj.has("success") && jsonobj.getBoolean("success") == true) {
                        ExampleUtil.showToast(getString(R.string.openstor_suc), getActivity());
                        // js is changed in place and serialized, so the other stored fields such
                        // as username are kept; loadData then re-parses the stored text to refresh
                        // both views.
                        js.put("sortname", name);
                        String usrinfo = js.toString();
                        userImple.setUserinfo(usrinfo);
                        loadData();
                    } else {
                        ExampleUtil.showToast(getString(R.string.openstor_fail), getActivity());
                    }
                } catch (JSONException e) {
                    ExampleUtil.showToast(getString(R.string.data_error), getActivity());
                }
            }
        });
    }

    /**
     * Checks run in order: old empty, new empty, confirmation shorter than 6, confirmation empty,
     * new differs from confirmation. Each failure shows one toast and returns. New "abc12" with
     * confirmation "abc12" fails on length; "abcdef" with "abcdeg" fails as a mismatch. Because
     * new must equal the confirmation, any new password that is sent is at least 6 characters.
     */
    private void modifyPwd(String oldpwd, String newpwd, String reconfirmpwd) {
        if (ExampleUtil.isEmpty(oldpwd)) {
            ExampleUtil.showToast(getString(R.string.pwd_empty), getActivity());
            return;
        }
        if (ExampleUtil.isEmpty(newpwd)) {
            ExampleUtil.showToast(getString(R.string.pwd_empty), getActivity());
            return;
        }
        if (reconfirmpwd.length() < 6) {
            ExampleUtil.showToast(getString(R.string.pwd_len), getActivity());
            return;
        }
        if (ExampleUtil.isEmpty(reconfirmpwd)) {
            ExampleUtil.showToast(getString(R.string.pwd_empty), getActivity());
            return;
        }
        if (!newpwd.equals(reconfirmpwd)) {
            ExampleUtil.showToast(getString(R.string.pwd_dont_equls), getActivity());
            return;
        }
        // Every value is URI-encoded, so characters such as & or = in a password cannot split the
        // parameter string.
        String param = "username=" + Uri.encode(userImple.getAccount()) + "&oldpwd=" + Uri.encode(oldpwd) + "&newpwd=" + Uri.encode(newpwd);
        userImple.modifyPwd(param, new CallbackReslut() {
            @Override
            public void onCallResultStr(String json) {
                if (ExampleUtil.isEmpty(json))
                    return;
                try {
                    JSONObject jsonobj = new JSONObject(json);
                    // On success the user must log in again: LoginActivity is started and the host
                    // activity is finished, taking this screen off the back stack.
                    if (jsonobj.has("success") && jsonobj.getBoolean("success") == true) {
                        ExampleUtil.showToast(getString(R.string.modify_pwd_succ), getActivity());
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        ExampleUtil.showToast(getString(R.string.modify_pwd_fail), getActivity());
                    }
                } catch (JSONException e) {
                    ExampleUtil.showToast(getString(R.string.data_error), getActivity());
                }
            }
        });
    }
}
