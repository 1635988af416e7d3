/*
 * Guides installation of a companion app. If the package in childPackage is already installed, it
 * is launched and this screen closes. Otherwise the device brand and network are checked and the
 * server is asked for a download URL and SHA-256 hash. The result goes into the static status,
 * which drives both the screen and what the single button does. A click in START_NOW downloads the
 * APK and installs it only if its hash matches, and a package-added receiver later deletes the
 * stored APK. apkUrl, apkHash and status are written by the request callback and read later by the
 * click and download paths.
 */
package com.teltevex.guide.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.child.NetworkConstants;
import app.download.DownloadListener;
import app.util.ApkInstaller;
import app.util.AppUtil;
import app.util.AsyncExecutor;
import app.util.DeviceUtils;
import app.util.Downloader;
import app.util.FileUtils;
import app.util.JsonBodyUtils;
import app.util.MainThread;
import app.util.NetworkUtils;
import app.util.PermissionUtils;
import app.util.ToastUtils;

import app.core.net.api.client.ApiServiceHolder;

import com.teltevex.guide.R;
import com.teltevex.guide.bean.DownloadInfoReqBean;
import com.teltevex.guide.bean.DownloadInfoRspBean;
import com.teltevex.guide.view.CircleProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;

public class MainActivity extends BaseActivity {

    public static final String TAG = "MainActivity";
    /**
     * Default package name of the app to install or launch; onCreate replaces it with
     * AppUtil.getChildPackageName() before any check reads it.
     */
    public static String childPackage = "com.teltevex.child";
    /**
     * Set only by a successful response in requestDownloadInfo and read by downloadApp on the
     * download executor, so each write must be visible across threads.
     */
    public static volatile String apkUrl;
    public static volatile String apkHash;
    /**
     * Location from FileUtils.getStoragePath(context, "apk"); it is the download target, and the
     * package receiver deletes it recursively once the child package is added.
     */
    public static String apkPath;

    public TextView checkDescView;
    public TextView actionDescView;
    public TextView deepGuardModeView;
    public Button installButton;
    public CircleProgressBar downloadProgressBar;
    public String platform;
    public String deviceModel;
    public String romVersion;
    public static final int CLICK_INTERVAL_MS = 1000;
    /**
     * Static, so the double-click window carries over between activity instances.
     */
    public static long lastClickTime = 0;

    /**
     * Written by the network callback and read by clickAction; it is static, so a new activity
     * instance starts from the last value until refreshStatus or a check replaces it.
     */
    public static volatile InstallStatus status = InstallStatus.CHECKING;

    /**
     * Dispatches on the current status; CHECKING has no branch, so a click while a check is
     * running does nothing.
     */
    public void clickAction(View v) {
        if (isDoubleClick()) {
            return;
        }
        switch (status) {
            case START_NOW:
                startDownload(this);
                break;
            case RETRY_CHECK:
                checkUpdate();
                break;
            case NO_SUPPORT:
                exitApp();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Permissions are requested without waiting for the answer; the flow below continues
        // regardless, and a denial only leads to the rationale in onRequestPermissionsResult.
        if (!PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
            PermissionUtils.requestPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    PermissionUtils.requestCodes.get(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        }
        if (!PermissionUtils.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE, this)) {
            PermissionUtils.requestPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    PermissionUtils.requestCodes.get(Manifest.permission.READ_EXTERNAL_STORAGE));
        }
        // Order matters: childPackage must be resolved before refreshStatus checks whether it is
        // installed, and apkPath must be set before a download or the receiver uses it.
        childPackage = AppUtil.getChildPackageName();
        // Runs a second time here, after setContentView, so the view fields point at the inflated
        // layout; the call from BaseActivity.onCreate comes before any layout exists.
        initViews();
        // Paired with the unregisterReceiver call in onDestroy.
        registerPackageReceiver(this);
        initApkPath(this);
        refreshStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(packageAddedReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only grantResults[0] decides, but a rationale is shown for every permission in the
        // request.
        if (isPermissionDenied(grantResults)) {
            for (String permission : permissions) {
                PermissionUtils.showPermissionRationale(permission, this);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Re-checked on every resume, so if the child package was installed while this screen was
        // in the background, it is launched and this activity finishes.
        refreshStatus();
    }

    @Override
    public void initViews() {
        checkDescView = findViewById(R.id.check_descp);
        actionDescView = findViewById(R.id.action_descp);
        downloadProgressBar = findViewById(R.id.download_pb);
        installButton = findViewById(R.id.install_btn);
        deepGuardModeView = findViewById(R.id.deep_guard_mode);
    }

    /**
     * Chooses the starting state in order: child installed → launch it and finish; unsupported
     * brand → NO_SUPPORT; no network → RETRY_CHECK; otherwise checkUpdate asks the server.
     * loadDeviceInfo runs first so platform is filled before the request.
     */
    private void refreshStatus() {
        if (AppUtil.isInstalled(childPackage, this)) {
            AppUtil.launchApp(childPackage, this);
            finish();
            Log.i(TAG, "already installed ,open!");
        } else {
            loadDeviceInfo();
            if (!DeviceUtils.isSupportedBrand()) {
                status = InstallStatus.NO_SUPPORT;
                updateUiForStatus(status);
                Log.i(TAG, "manufacturer not support!");
            } else {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    status = InstallStatus.RETRY_CHECK;
                    updateUiForStatus(status);
                } else {
                    checkUpdate();
                }
            }
        }
    }

    /**
     * Maps a status to the button label, its clickability and the two description texts; only
     * START_NOW shows deepGuardModeView, and only CHECKING makes the button unclickable.
     */
    private void updateUiForStatus(InstallStatus checkStatus) {
        switch (checkStatus) {
            case START_NOW:
                deepGuardModeView.setVisibility(View.VISIBLE);
                setInstallButtonState(getResources().getString(R.string.install_now), true);
                setCheckDesc(getResources().getString(R.string.support_enterprise));
                setActionDesc(getResources().getString(R.string.click_to_install));
                break;
            case NO_SUPPORT:
                deepGuardModeView.setVisibility(View.GONE);
                setInstallButtonState(getResources().getString(R.string.exit), true);
                setCheckDesc(getResources().getString(R.string.no_support));
                setActionDesc(getResources().getString(R.string.support_model_info));
                break;
            case RETRY_CHECK:
                deepGuardModeView.setVisibility(View.GONE);
                setInstallButtonState(getResources().getString(R.string.retry_check), true);
                setCheckDesc(getResources().getString(R.string.support_check_fail));
                setActionDesc(getResources().getString(R.string.click_to_retry));
                break;
            case CHECKING:
                deepGuardModeView.setVisibility(View.GONE);
                setInstallButtonState(getResources().getString(R.string.checking), false);
                setCheckDesc(getResources().getString(R.string.checking));
                setActionDesc("");
                break;
            default:
                break;
        }
    }

    /**
     * The null checks matter for calls that arrive before initViews has bound the views.
     */
    private void setInstallButtonState(String str, boolean enable) {
        if (installButton != null) {
            installButton.setClickable(enable);
            installButton.setText(str);
        }
    }

    private void setActionDesc(String str) {
        if (actionDescView != null) {
            actionDescView.setText(str);
        }
    }

    private void setCheckDesc(String str) {
        if (checkDescView != null) {
            checkDescView.setText(str);
        }
    }

    private void exitApp() {
        finish();
    }

    /**
     * A null or empty result array, as for a cancelled request, counts as denied; otherwise only
     * the first entry is checked.
     */
    private boolean isPermissionDenied(int[] grantResults) {
        if (grantResults == null) {
            return true;
        }
        return !(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Shows CHECKING first, then sends the request from the IO executor; the outcome arrives in
     * the Retrofit callback, which sets status and redraws.
     */
    private void checkUpdate() {
        loadDeviceInfo();
        status = InstallStatus.CHECKING;
        updateUiForStatus(status);
        AsyncExecutor.runOnIo(new Runnable() {
            @Override
            public void run() {
                requestDownloadInfo(getApplicationContext());
            }
        });
    }

    /**
     * Relies on apkUrl being set already; status becomes START_NOW only in the same branch that
     * stores apkUrl and apkHash.
     */
    private void startDownload(Context context) {
        downloadProgressBar.setVisibility(View.VISIBLE);
        AsyncExecutor.runOnDownload(new Runnable() {
            @Override
            public void run() {
                downloadApp(context);
            }
        });
    }

    private void loadDeviceInfo() {
        platform = DeviceUtils.getManufacturer();
        romVersion = DeviceUtils.getOsVersion();
        deviceModel = DeviceUtils.getModel();
    }

    /**
     * Sends only the manufacturer along with the bearer token. notFoundCode maps to NO_SUPPORT,
     * successCode with a body maps to START_NOW and stores the URL and hash, and any other code or
     * a transport failure maps to RETRY_CHECK.
     */
    private void requestDownloadInfo(Context context) {
        Log.i(TAG, "requestDownload");
        DownloadInfoReqBean requestParams = new DownloadInfoReqBean();
        requestParams.platform = platform;
        ApiServiceHolder.getService()
                .getDownloadInfo(DeviceUtils.getBearerToken(context), JsonBodyUtils.toRequestBody(requestParams))
                .enqueue(new Callback<DownloadInfoRspBean>() {
                    @Override
                    public void onResponse(Call<DownloadInfoRspBean> call, Response<DownloadInfoRspBean> response) {
                        Log.i(TAG, "requestDownload  onResponse: " + response.code());
                        if (response.code() == NetworkConstants.notFoundCode) {
                            status = InstallStatus.NO_SUPPORT;
                        } else if (response.code() == NetworkConstants.successCode && response.body() != null) {
                            status = InstallStatus.START_NOW;
                            apkUrl = response.body().downloadURL;
                            apkHash = response.body().hash;
                        } else {
                            status = InstallStatus.RETRY_CHECK;
                        }
                        updateUiForStatus(status);
                    }

                    @Override
                    public void onFailure(Call<DownloadInfoRspBean> call, Throwable t) {
                        Log.e(TAG, "requestDownload onFailure", t);
                        status = InstallStatus.RETRY_CHECK;
                        updateUiForStatus(status);
                    }
                });
    }

    /**
     * Synchronized on this activity, so overlapping calls on the same instance enter
     * Downloader.download one at a time.
     */
    private synchronized void downloadApp(Context context) {
        Log.d(TAG, "downloadApp,url is:" + apkUrl);
        Log.d(TAG, "downloadApp,savePath is:" + apkPath);
        Downloader.getInstance().download(
                apkUrl,
                apkPath,
                new DownloadListener() {
                    // Progress arrives as a percentage and the ring takes degrees: 50 becomes 180
                    // and 100 becomes 360. The ring is set from the listener's thread, while the
                    // button change is posted to the main thread.
                    @Override
                    public void onProgress(int progress) {
                        // 百分比换算为圆环角度
                        downloadProgressBar.setProgress((int) (progress * 3.6), "");
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                installButton.setClickable(false);
                                installButton.setText(R.string.installing);
                            }
                        });
                    }

                    @Override
                    public void onComplete(File appFile) {
                        Log.i(TAG, "onDownloadSuccess file name:" + appFile.getName());
                        // The APK reaches the installer only if its SHA-256 matches apkHash from
                        // the server; on a mismatch the file is deleted and a toast is shown.
                        boolean verified = FileUtils.checkSha256(apkHash, appFile);
                        if (verified) {
                            ApkInstaller.installApk(appFile.toString(), context);
                        } else {
                            Log.w(TAG, "onDownloadSuccess sha256 check fail!");
                            ToastUtils.showToast(context, "下载文件校验失败");
                            FileUtils.deleteFile(appFile);
                        }
                        // The ring is reset and hidden whether or not the hash matched.
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadProgressBar.setProgress(0, "");
                                downloadProgressBar.setVisibility(View.GONE);
                                // The button stays unclickable after a verified download; after a
                                // failed hash check it is re-enabled so clickAction can retry.
                                installButton.setClickable(!verified);
                            }
                        });
                    }

                    // status stays START_NOW, so once the button is re-enabled the next click
                    // starts a fresh download.
                    @Override
                    public void onError(String errorMessage) {
                        Log.i(TAG, "onDownloadFailed msg:" + errorMessage);
                        ToastUtils.showToast(context, "下载失败");
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadProgressBar.setProgress(0, "");
                                downloadProgressBar.setVisibility(View.GONE);
                                installButton.setClickable(true);
                            }
                        });
                    }
                });
    }

    /**
     * The filter requires the package scheme, so the intent's data is a package URI whose
     * scheme-specific part is the added package's name; additions of other packages are ignored.
     */
    public BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String packageName = intent.getData().getSchemeSpecificPart();
            if (action.equals(Intent.ACTION_PACKAGE_ADDED) && packageName.equals(childPackage)) {
                // 安装完成后删除apk文件
                FileUtils.deleteRecursively(new File(apkPath));
            }
        }
    };

    /**
     * Registered in onCreate and kept until onDestroy, so the APK is also removed if installation
     * completes while this activity is paused.
     */
    private void registerPackageReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        context.registerReceiver(packageAddedReceiver, filter);
    }

    private void initApkPath(Context context) {
        apkPath = FileUtils.getStoragePath(context, "apk");
    }

    /**
     * Each call moves lastClickTime, even a rejected one. With clicks at 0, 800 and 1600 ms, the
     * second and third are both rejected, because each is under 1000 ms after the one before.
     */
    private boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        boolean res = currentTime - lastClickTime < CLICK_INTERVAL_MS;
        lastClickTime = currentTime;
        return res;
    }

    /**
     * Compares the strings lexicographically: "2" counts as newer than "10" because '2' > '1'. A
     * null or empty value on either side returns false.
     */
    private boolean isNewerVersion(String version, Context context) {
        if (version == null || version.isEmpty()) {
            return false;
        }
        String currentVersion = AppUtil.getAppVersionCode(context, AppUtil.getChildPackageName());
        if (currentVersion == null || currentVersion.isEmpty()) {
            return false;
        }
        return version.compareTo(currentVersion) > 0;
    }

    /**
     * CHECKING while a request runs; RETRY_CHECK after no network or a failed request; START_NOW
     * once the download URL and hash are held; NO_SUPPORT for an unsupported brand or a not-found
     * response.
     */
    public enum InstallStatus {
        CHECKING, RETRY_CHECK, START_NOW, NO_SUPPORT
    }
}
