/*
 * Shows an in-app update notice built from server-supplied version details and turns its button
 * clicks into actions. showNoticeDialog must run first, because it stores the version name and APK
 * URL and binds the views that onClick reads. A forced update hides both dismiss buttons, so the
 * only ways out are updating or leaving. Dismissing stores a per-version flag in shared
 * preferences. Updating hands the APK URL to whatever app handles viewing it.
 */
package com.torvofen.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torvofen.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UpDataDialog implements View.OnClickListener{

    private Dialog dialog;
    private Activity activity;
    private int serverVersionCode;
    private String serverVersionName;
    private String apkPath;
    private TextView sizeText, timeText, descriptionText;
    private TextView nextBtn, upDataBtn, dismissBtn;
    private TextView exitAppBtn;

    public UpDataDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * time is epoch milliseconds and must be non-null, because it is unboxed for Date. The dialog
     * is built fresh on each call.
     */
    public void showNoticeDialog(String message, String appSize, boolean forced, String version, int build, Long time, String apkPath) {

        // These fields are kept so that onClick, which runs later, can read the version name and
        // the download URL.
        this.serverVersionCode = build;
        this.serverVersionName = version;
        this.apkPath = apkPath;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        dialog = builder.create();
        dialog.setCancelable(false);
        View view = LayoutInflater.from(activity).inflate(R.layout.up_app_dialog, null);
        // This must run before the text is set, since it assigns the TextView fields used on the
        // next lines.
        setView(view);
        sizeText.setText("版本：" + version + "  大小：" + appSize);
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        timeText.setText("时间：" + sdformat.format(new Date(time)));
        // Literal backslash-n pairs from the server become real line breaks, so "a\\nb" shows on
        // two lines.
        descriptionText.setText(message.replace("\\n", "\n"));
        // A forced update only offers leaving the app
        if (forced) {
            dismissBtn.setVisibility(View.GONE);
            nextBtn.setVisibility(View.GONE);
            exitAppBtn.setVisibility(View.VISIBLE);
        } else {
            dismissBtn.setVisibility(View.VISIBLE);
            nextBtn.setVisibility(View.VISIBLE);
            exitAppBtn.setVisibility(View.GONE);
        }
        dialog.show();
        // The inflated layout is installed after show(), once the dialog window exists.
        dialog.setContentView(view);
    }

    private void setView(View view) {
        sizeText = view.findViewById(R.id.app_size_text);
        timeText = view.findViewById(R.id.app_time_text);
        descriptionText = view.findViewById(R.id.app_update_description_text);
        dismissBtn = view.findViewById(R.id.dismess_btn);
        nextBtn = view.findViewById(R.id.next_btn);
        upDataBtn = view.findViewById(R.id.up_data_app);
        exitAppBtn = view.findViewById(R.id.exit_app);
        // The info texts share this listener, but their ids fall through to the default branch and
        // do nothing.
        sizeText.setOnClickListener(this);
        timeText.setOnClickListener(this);
        descriptionText.setOnClickListener(this);
        dismissBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        upDataBtn.setOnClickListener(this);
        exitAppBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dismess_btn:
                // The dialog was made non-cancelable, so this is reset before dismissing.
                dialog.setCancelable(true);
                dialog.dismiss();
                // Remember not to show this version's notice again
                SharedPreferences sharedPreferences = activity.getSharedPreferences("appUp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The flag is keyed by version name, so version "1.2" stores "unShow1.2", and each
                // new version gets its own flag.
                editor.putBoolean("unShow" + serverVersionName, true);
                editor.apply();
                break;
            // This closes the dialog without storing any flag.
            case R.id.next_btn:
                dialog.setCancelable(true);
                dialog.dismiss();
                break;
            case R.id.up_data_app:
                // The dialog stays open while the URL is handed off.
                downloadForWebView(activity,apkPath);
                break;
            case R.id.exit_app:
                dialog.dismiss();
                activity.finish();
                break;
            default:
                break;
        }
    }


    public static void downloadForWebView(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets callers pass a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
