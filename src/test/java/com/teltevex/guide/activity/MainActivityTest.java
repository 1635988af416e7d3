/*
 * Robolectric tests of MainActivity against a MockWebServer. The server address goes in through
 * the guide.server property and the brand through ShadowBuild. Each test checks the button text
 * and clickability, the deep-guard notice, toasts, started activities or files. Helpers start the
 * activity, tap the button and settle through Launcher.settle. Because MainActivity keeps static
 * state (lastClickTime, status, apkUrl, apkHash, apkPath), setUp resets the click time before
 * every test.
 */
package com.teltevex.guide.activity;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.teltevex.guide.Launcher;
import com.teltevex.guide.R;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit creates a new instance per test method, so each test gets its own server and port.
     */
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Points NetworkConstants at this server; because the URL differs per test,
        // ApiServiceHolder builds a fresh service.
        System.setProperty("guide.server", server.url("/").toString());
        // Xiaomi is on the supported list, so by default the activity asks the server.
        ShadowBuild.setManufacturer("Xiaomi");
        // Reset so the first tap is not dropped by the one-second click guard.
        MainActivity.lastClickTime = 0;
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A given answer answers both checks, onCreate's and onResume's. */
    private MainActivity start(MockResponse answer) throws Exception {
        if (answer != null) {
            server.enqueue(answer);
            server.enqueue(answer);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With an answer, waits up to 5 s for each of the two requests before settling. With null
        // it waits for none, since either no request is expected or the server cannot be reached.
        for (int i = answer == null ? 2 : 0; i < 2; i++) {
            server.takeRequest(5, SECONDS);
        }
        return Launcher.settle(activity);
    }

    private MainActivity startUnsupported() throws Exception {
        // nokia is not in DeviceUtils.supportedBrands, so no check request is sent.
        ShadowBuild.setManufacturer("nokia");
        return start(null);
    }

    private MainActivity tap(MainActivity activity) throws Exception {
        activity.clickAction(activity.installButton);
        // Settling after the tap lets a repeated check or a download finish before the assertions.
        return Launcher.settle(activity);
    }

    private void assertScreen(MainActivity activity, int button, boolean deepGuard) {
        assertEquals(activity.getString(button), activity.installButton.getText().toString());
        assertTrue(activity.installButton.isClickable());
        assertEquals(deepGuard, activity.deepGuardModeView.getVisibility() == View.VISIBLE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MockResponse info(String url, String hash) {
        // Values are inserted without escaping, so they must contain no quotes.
        return new MockResponse().setBody("{\"downloadURL\":\"" + url + "\",\"hash\":\"" + hash + "\"}");
    }

    @Test
    public void startRequestsLackingPermissionAndExplainsDenial() throws Exception {
        // Read access is already granted, so only write storage is requested.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = startUnsupported();
        String[] write = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, write[0]);
        // Code 1 belongs to WRITE_EXTERNAL_STORAGE in PermissionUtils.requestCodes. Result 0 is
        // PERMISSION_GRANTED and -1 is PERMISSION_DENIED; only the denial yields the single toast
        // checked below.
        activity.onRequestPermissionsResult(1, write, new int[]{0});
        activity.onRequestPermissionsResult(1, write, new int[]{-1});
        // Toasts are posted to the main looper, so idle before counting them.
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(write[0]));
    }

    @Test
    public void installedChildIsOpenedOnReturn() throws Exception {
        MainActivity activity = startUnsupported();
        ComponentName child = new ComponentName("com.teltevex.child", "Main");
        // Registers a launcher activity for the child package, so the shadow package manager
        // reports the package and returns a launch intent for it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(child);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(child, filter);
        // Calling onResume directly simulates coming back to the guide after installing.
        activity.onResume();
        assertEquals(child, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unsupportedBrandSendsNothingAndExits() throws Exception {
        MainActivity activity = startUnsupported();
        assertEquals(0, server.getRequestCount());
        assertScreen(activity, R.string.exit, false);
        assertTrue(tap(activity).isFinishing());
    }

    @Test
    public void offlineSendsNothingAndOffersRetry() throws Exception {
        // A null active network makes NetworkUtils report offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertScreen(start(null), R.string.retry_check, false);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void tapWithinASecondIsIgnored() throws Exception {
        MainActivity activity = startUnsupported();
        // 900 ms ago falls inside the one-second window, so the tap is ignored and the activity
        // stays open.
        MainActivity.lastClickTime = System.currentTimeMillis() - 900;
        assertFalse(tap(activity).isFinishing());
    }

    @Test
    public void supportedDeviceIsOfferedInstallNow() throws Exception {
        // The one-second header delay keeps the check pending, so the checking state can be
        // asserted before the answer arrives.
        MockResponse answer = info("http://h/c.apk", "ab").setHeadersDelay(1, SECONDS);
        server.enqueue(answer);
        server.enqueue(answer);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.checking), activity.installButton.getText().toString());
        assertFalse(activity.installButton.isClickable());
        // Blocks until the first check request arrives.
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getHeader("Authorization").startsWith("Bearer "));
        // The manufacturer is sent exactly as Build reports it, case kept.
        assertEquals("{\"platform\":\"Xiaomi\"}", request.getBody().readUtf8());
        assertScreen(Launcher.settle(activity), R.string.install_now, true);
        assertEquals("http://h/c.apk", MainActivity.apkUrl);
        assertEquals("ab", MainActivity.apkHash);
    }

    @Test
    public void answersOtherThanSuccessOfferExitOrRetry() throws Exception {
        // 404 leads to exit, while 500 and a body of null, which yields no bean, lead to retry.
        assertScreen(start(new MockResponse().setResponseCode(404)), R.string.exit, false);
        assertScreen(start(new MockResponse().setResponseCode(500)), R.string.retry_check, false);
        assertScreen(start(new MockResponse().setBody("null")), R.string.retry_check, false);
    }

    @Test
    public void refusedConnectionOffersRetryThatChecksAgain() throws Exception {
        // Port 1 refuses the connection, so the check fails. setProperty returns the old value,
        // which is restored so the retry reaches the mock server.
        String url = System.setProperty("guide.server", "http://localhost:1/");
        MainActivity activity = start(null);
        System.setProperty("guide.server", url);
        assertScreen(activity, R.string.retry_check, false);
        // The retry sends one new check; its 404 answer leads to exit.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertScreen(tap(activity), R.string.exit, false);
    }

    private MainActivity download(String hash, MockResponse file) throws Exception {
        // The info URL points at this server's /c.apk, so the next enqueued response serves the
        // tapped download.
        MainActivity activity = start(info(server.url("/c.apk").toString(), hash));
        server.enqueue(file);
        return tap(activity);
    }

    @Test
    public void matchingFileGoesToTheInstaller() throws Exception {
        // Sent as the info answer's hash; the installer starts only if it matches the served
        // body's digest.
        String sha256 = "dd37c2d7274f7ea982cb83390c36918fee9ce8889073c44b68cdc00bdb8c3e04";
        MainActivity activity = download(sha256, new MockResponse().setBody("apk"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The FileProvider content URI keeps the file name at the end of its path.
        assertTrue(installer.getData().getPath().endsWith("/c.apk"));
        assertEquals(View.GONE, activity.downloadProgressBar.getVisibility());
    }

    @Test
    public void mismatchedFileIsDeletedAndMayBeFetchedAgain() throws Exception {
        // "00" can never equal a 64-digit hex digest, so verification fails.
        MainActivity activity = download("00", new MockResponse().setBody("apk"));
        assertEquals("下载文件校验失败", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(MainActivity.apkPath, "c.apk").exists());
        assertTrue(activity.installButton.isClickable());
    }

    @Test
    public void failedDownloadMayBeTriedAgain() throws Exception {
        // The file request fails with HTTP 500, and the guide shows its own failure toast.
        MainActivity activity = download("00", new MockResponse().setResponseCode(500));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.installButton.isClickable());
    }

    @Test
    public void childInstalledDeletesTheApkFolder() throws Exception {
        // The test relies on this start having set apkPath and registered the package-added
        // receiver.
        startUnsupported();
        File apk = new File(MainActivity.apkPath, "c.apk");
        assertTrue(apk.createNewFile());
        // A package other than the child leaves the file alone.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other")));
        idle();
        assertTrue(apk.exists());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.teltevex.child")));
        idle();
        // The child's install removes the whole folder, not just the file.
        assertFalse(apk.getParentFile().exists());
    }
}
