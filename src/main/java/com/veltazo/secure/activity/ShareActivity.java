/*
 * Share screen offering Bluetooth, Facebook, Instagram and WhatsApp targets, a system chooser, and
 * a QR code image fetched in the background. Each share builds a plain-text ACTION_SEND intent
 * whose text is SecureHelper's share URL, tagged with the source "share" and the channel in
 * selectedChannel, so onClick must set the channel before the intent is built. For a named app,
 * LaunchIntentTask pins the shared intent to that package's matching activity off the main thread,
 * and the listener then starts it if the screen is resumed. Analytics events record each share and
 * whether the QR image loaded.
 */
package com.veltazo.secure.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.model.QrCodeConfig;
import com.veltazo.lib.utils.net.BaseTask;
import com.veltazo.lib.utils.SignalUtil;
import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.app.AnalyticsEvents;
import com.veltazo.secure.app.base.BaseActivity;
import com.veltazo.secure.helper.DialogHelper;
import com.veltazo.secure.helper.SecureHelper;

import java.util.List;
import java.util.Locale;

public class ShareActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout qrLayout;

    private ImageView qrCodeImage;
    private LinearLayout bluetoothButton;
    private LinearLayout facebookButton;
    private LinearLayout instagramButton;
    private LinearLayout whatsappButton;
    private TextView moreButton;

    /**
     * Read by buildShareIntent and by the share analytics event. It stays empty until a button is
     * tapped.
     */
    private String selectedChannel = "";
    private String shareText = "";
    private ProgressDialog progressDialog;
    /**
     * Kept as a field because LaunchIntentTask writes the component and flags onto this same
     * object, which onSuccess then starts.
     */
    private Intent shareIntent;
    private final String shareSource = "share";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        setupToolbar();

        bluetoothButton = (LinearLayout) findViewById(R.id.share_bluetooth);
        facebookButton = (LinearLayout) findViewById(R.id.share_fb);
        instagramButton = (LinearLayout) findViewById(R.id.share_ins);
        whatsappButton = (LinearLayout) findViewById(R.id.share_whatsapp);
        moreButton = (TextView) findViewById(R.id.share_more);
        qrLayout = (LinearLayout) findViewById(R.id.qr_code_layout);
        qrCodeImage = (ImageView) findViewById(R.id.qr_code);

        setClickListeners(this, bluetoothButton, facebookButton, instagramButton, whatsappButton, moreButton);
        loadQrCode();

        // The Facebook, Instagram and WhatsApp buttons are made visible only when their package is
        // installed; otherwise they keep the visibility set in the layout.
        if (SignalUtil.isAppInstalled(context, "com.facebook.katana")) {
            ViewUtil.showView(facebookButton);
        }

        if (SignalUtil.isAppInstalled(context, "com.instagram.android")) {
            ViewUtil.showView(instagramButton);
        }

        if (SignalUtil.isAppInstalled(context, "com.whatsapp")) {
            ViewUtil.showView(whatsappButton);
        }
    }

    @Override
    public void onClick(View view) {

        if (view == bluetoothButton) {
            selectedChannel = "Bluetooth";
            shareToApp("com.android.bluetooth");
        } else if (view == facebookButton) {
            selectedChannel = "Facebook";
            shareToApp("com.facebook.katana");
        } else if (view == instagramButton) {
            selectedChannel = "Instagram";
            shareToApp("com.instagram.android");
        } else if (view == whatsappButton) {
            selectedChannel = "Whatsapp";
            shareToApp("com.whatsapp");
        } else if (view == moreButton) {
            selectedChannel = "More";
            shareMore();
        }

    }

    private void loadQrCode(){
        BaseTask task = new QrCodeTask();
        task.setListener(new BaseTask.OnTaskListener() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onSuccess(Object result) {
                Bitmap bitmap = (Bitmap) result;
                // Views are updated only while resumed, but the load analytics event is sent
                // either way.
                if(resumed){
                    ViewUtil.showView(qrLayout);
                    qrCodeImage.setImageBitmap(bitmap);
                }

                AnalyticsEvents.reportShareQrCodeLoad(context, true);
            }

            @Override
            public void onError() {
                if(resumed){
                    ViewUtil.hideView(qrLayout);
                }

                AnalyticsEvents.reportShareQrCodeLoad(context, false);
            }
        });
        task.execute();
    }

    private void shareToApp(final String packageName) {
        shareIntent = buildShareIntent();

        BaseTask task = new LaunchIntentTask(getApplicationContext(), packageName, shareIntent);
        task.setListener(new BaseTask.OnTaskListener() {
            @Override
            public void onPrepare() {
                // A new dialog is made for each task, and it is dismissed through
                // DialogHelper.dismissIfSafe on both outcomes.
                progressDialog = new ProgressDialog(context);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

            @Override
            public void onSuccess(Object result) {
                DialogHelper.dismissIfSafe(context, progressDialog);
                // startActivity is skipped once the screen is no longer resumed, but the share is
                // still reported.
                if(resumed)
                    startActivity(shareIntent);

                AnalyticsEvents.reportShare(context, selectedChannel);
            }

            @Override
            public void onError() {
                DialogHelper.dismissIfSafe(context, progressDialog);
            }
        });
        task.execute();
    }

    private void shareMore() {
        shareIntent = buildShareIntent();
        // If no activity handles the chooser, the ActivityNotFoundException is ignored and nothing
        // is shown.
        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_left_label_share)));
        } catch (ActivityNotFoundException ex) {

        }
    }

    private Intent buildShareIntent() {
        // The same URL is also kept in shareText.
        shareText = SecureHelper.buildShareUrl(getApplicationContext(), shareSource, selectedChannel);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    private class LaunchIntentTask extends BaseTask {

        private String packageName;
        private Intent intent;
        private Context context;

        public LaunchIntentTask(Context context, String pkg, Intent in) {
            this.context = context;
            packageName = pkg;
            intent = in;
        }

        @Override
        public Object doingBackground() {
            return findLaunchActivity(this.context, this.packageName, this.intent);
        }

        private ResolveInfo findLaunchActivity(Context context, String pkgName, Intent intent) {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : resolveInfoList) {
                // The match is by substring, so any package whose name contains pkgName qualifies,
                // and the first match in queryIntentActivities order wins.
                if (!resolveInfo.activityInfo.packageName.contains(pkgName)) {
                    continue;
                }
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                ComponentName cn = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                // The category, flags and component are written onto the caller's intent, which is
                // the activity's shareIntent, so the later startActivity opens this activity
                // directly. With no match, null is returned and the intent is left unchanged.
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(cn);
                return resolveInfo;
            }
            return null;
        }
    }

    private class QrCodeTask extends BaseTask{
        private String encodedQrText;

        public QrCodeTask(){
            // This runs on the thread that creates the task. Uri.encode escapes the share URL so
            // it can be substituted into an image url template.
            encodedQrText = Uri.encode(SecureHelper.buildShareUrl(getApplicationContext(), shareSource, "Qr"));
        }

        @Override
        public Object doingBackground() {
            return fetchQrBitmap();
        }

        // Tries each configured QR image url template until one loads
        private Bitmap fetchQrBitmap(){
            Bitmap qrBitmap = null;

            QrCodeConfig qrCodeConfig = AdConfigManager.getInstance().getQrCodeConfig();
            if(qrCodeConfig != null && qrCodeConfig.getUrls() != null && qrCodeConfig.getUrls().size() > 0){
                for(String host : qrCodeConfig.getUrls()){
                    String imageUrl;
                    // Each host string is HTML-unescaped first (for example, &amp; becomes &),
                    // then used as a String.format pattern with the encoded text as its single
                    // argument. The flag overload is used from Android N, where the one-argument
                    // form is deprecated.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUrl = String.format(Locale.US, Html.fromHtml(host, Html.FROM_HTML_MODE_LEGACY).toString(), encodedQrText);
                    }else{
                        imageUrl = String.format(Locale.US, Html.fromHtml(host).toString(), encodedQrText);
                    }

                    // loadImageSync blocks, which is why this runs in doingBackground. A null
                    // result means this template failed and the next one is tried.
                    qrBitmap = ImageLoader.getInstance().loadImageSync(imageUrl);
                    if(qrBitmap != null)
                        break;
                }
            }

            // Null when the config has no urls or none of them loads.
            return qrBitmap;
        }
    }
}
