/*
 * Robolectric tests of WebViewActivity, the screen that logs into the platform inside a WebView
 * and answers the page through the JSInterface bridge. They cover the login POST and the fields
 * notification extras add, offline handling, lifecycle calls into the page, Back, load errors,
 * navigation, picture and camera cropping, and payment and video links. PostUrlShadow records the
 * posts, and the connectivity shadow switches the app between online and offline. The static
 * helpers are reused by PlatformJobsTest.
 */
package com.elravio.soultrainer;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostUrlShadow.class)
public class WebViewActivityTest {

    /**
     * Path and form body of the login POST for the pair saveCredentials stores; tests prefix it
     * with WebViewActivity.baseUrl() and append further fields.
     */
    static final String LOGIN = "/platform/server/login/mobileLogin.php?emailLogin=anna%40example.it&passwordLogin=segreta";
    /**
     * Text of the toast expected whenever an action needs a network that is missing.
     */
    static final String NO_CONNECTION = "Connessione assente!\nAssicurati di essere connesso ad internet e riprova";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    /**
     * Captured once from the default shadow, so setOnline(true) can put this network back after
     * null has stood for offline.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    private ActivityController<WebViewActivity> controller;

    static WebViewActivity.JavaScriptInterface bridge(WebViewActivity activity) {
        // The page reaches the activity through the object registered as JSInterface; calling it
        // here runs the same methods the page's script would.
        return (WebViewActivity.JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("JSInterface");
    }

    static WebView webView(WebViewActivity activity) {
        return activity.findViewById(R.id.main_webView);
    }

    static String dialogText(int viewId) {
        // Reads a text view of the newest dialog; with no dialog shown, this fails with a
        // NullPointerException.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    /**
     * Same keys as LoginActivity, so the activity starts as it would after a login.
     */
    static void saveCredentials() {
        Utility.saveSharedPreferenceString(RuntimeEnvironment.getApplication(), "email", "anna@example.it");
        Utility.saveSharedPreferenceString(RuntimeEnvironment.getApplication(), "password", "segreta");
    }

    // FileProvider keeps its roots in a static cache, while Robolectric gives each test another cache dir
    static void forgetFileProviderRoots() {
        // An empty map makes the next getUriForFile read the provider's paths again against this
        // test's cache dir.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs what the click posted to the main looper before the caller checks the
        // outcome.
        shadowOf(getMainLooper()).idle();
    }

    private WebViewActivity open(Intent intent) {
        // setup runs create, start and resume; the controller is kept so tests can pause and
        // resume later.
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private WebViewActivity openLoggedIn() {
        saveCredentials();
        return open(new Intent(app, WebViewActivity.class));
    }

    private void setOnline(boolean online) {
        // A null active network is what Utility.isOnline treats as offline.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    @Test
    public void withoutSavedCredentialsNothingIsPosted() {
        // Nothing is saved, so the test expects this alert message and not a single post.
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class));
        assertEquals("Credenziali non valide", dialogText(android.R.id.message));
        assertTrue(PostUrlShadow.posts(activity).isEmpty());
    }

    @Test
    public void offlineTheNoConnectionDialogRetriesOrCloses() {
        saveCredentials();
        // Offline at start, the no-connection alert comes up instead of the login POST.
        setOnline(false);
        WebViewActivity activity = open(new Intent(app, WebViewActivity.class));
        assertEquals("Connessione assente", dialogText(androidx.appcompat.R.id.alertTitle));
        assertTrue(PostUrlShadow.posts(activity).isEmpty());

        setOnline(true);
        // The positive button retries, and, back online, the login POST is sent.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(WebViewActivity.baseUrl() + LOGIN, PostUrlShadow.posts(activity).get(0));

        setOnline(false);
        WebViewActivity second = open(new Intent(app, WebViewActivity.class));
        // On a second, still offline start, the negative button finishes the screen.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
    }

    @Test
    public void notificationExtrasClearTheGroupKeyAndNameTheSender() {
        saveCredentials();
        Utility.saveSharedPreferenceString(app, "firebase_token", "tok");
        Utility.saveSharedPreferenceString(app, "chat_5", "2 messaggi");
        // GROUP_KEY names a preferences entry that the activity is expected to remove. It is sent
        // as senderName for a CHAT service, after the stored token and type=android, with
        // businessVoucher encoded as BV+1.
        WebViewActivity chat = open(new Intent(app, WebViewActivity.class).putExtra("GROUP_KEY", "chat_5")
                .putExtra("service", "CHAT").putExtra("businessVoucher", "BV 1"));
        assertNull(Utility.getSharedPreferenceString(app, "chat_5"));
        assertEquals(WebViewActivity.baseUrl() + LOGIN + "&token=tok&type=android&service=CHAT&senderName=chat_5&businessVoucher=BV+1",
                PostUrlShadow.posts(chat).get(0));

        // For CHAT_TEMATICA, senderName carries idThematicArea instead of the group key.
        WebViewActivity thematic = open(new Intent(app, WebViewActivity.class).putExtra("GROUP_KEY", "chat_5")
                .putExtra("service", "CHAT_TEMATICA").putExtra("idThematicArea", "12"));
        assertEquals(WebViewActivity.baseUrl() + LOGIN + "&token=tok&type=android&service=CHAT_TEMATICA&senderName=12", PostUrlShadow.posts(thematic).get(0));
    }

    @Test
    public void resumeAndPauseTellThePage() {
        WebViewActivity activity = openLoggedIn();
        ShadowWebView web = shadowOf(webView(activity));
        // Resuming calls goForeground in the page, and pausing calls goBackground.
        assertTrue(web.getLastEvaluatedJavascript().startsWith("javascript:goForeground("));
        controller.pause();
        assertEquals("javascript:goBackground();", web.getLastEvaluatedJavascript());

        bridge(activity).changePage("/co/calendar-m");
        shadowOf(getMainLooper()).idle();
        // The resume after this pause must reload the WebView once; start-up itself reloads
        // nothing, since pageBridgeNavigatesReloadsAndCloses counts one reload from reloadPage
        // alone.
        controller.resume();
        assertEquals(1, web.getReloadInvocations());

        controller.pause();
        setOnline(false);
        // Resuming while offline shows the no-connection toast.
        controller.resume();
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyGoesBackOrClosesOnTheSecondPress() {
        WebViewActivity activity = openLoggedIn();
        ShadowWebView web = shadowOf(webView(activity));
        web.setCanGoBack(true);
        // With history, Back goes back in the WebView only while online; offline it shows the
        // toast, and the go-back count stays at 1.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        setOnline(false);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());

        web.setCanGoBack(false);
        // Without history, the first Back only warns. After 2.1 seconds of waiting, the next press
        // counts as a first one again, so only the press after that closes the screen.
        activity.onBackPressed();
        assertEquals("Premi di nuovo per uscire", ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLoadErrorClosesTheScreen() {
        WebViewActivity activity = openLoggedIn();
        WebView view = webView(activity);
        // Neither a main-frame ERROR_UNKNOWN nor a sub-resource error closes the screen; a
        // main-frame host lookup error does.
        shadowOf(view).getWebViewClient().onReceivedError(view, request(true), error(WebViewClient.ERROR_UNKNOWN, "cancellato"));
        shadowOf(view).getWebViewClient().onReceivedError(view, request(false), error(WebViewClient.ERROR_HOST_LOOKUP, "immagine non trovata"));
        assertFalse(activity.isFinishing());
        shadowOf(view).getWebViewClient().onReceivedError(view, request(true), error(WebViewClient.ERROR_HOST_LOOKUP, "host sconosciuto"));
        assertTrue(activity.isFinishing());
        // The toast starts with the error code, -2 for ERROR_HOST_LOOKUP, followed directly by the
        // description.
        assertEquals("-2host sconosciuto\nErrore!\nPer favore effettua nuovamente il login", ShadowToast.getTextOfLatestToast());
    }

    private WebResourceRequest request(final boolean mainFrame) {
        // isForMainFrame returns the given flag, and any other call returns the home page uri.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? (Object) mainFrame : Uri.parse(WebViewActivity.baseUrl() + "/co/home"));
    }

    private static WebResourceError error(final int code, final String description) {
        // Only the code and description are overridden, the two values the expected toast uses.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
    }

    @Test
    public void pageBridgeNavigatesReloadsAndCloses() {
        WebViewActivity activity = openLoggedIn();
        ShadowWebView web = shadowOf(webView(activity));
        // changePage loads baseUrl plus the path, reloadPage reloads, and loginMobile sends the
        // login POST again. That makes two posts counting the one from start-up, and idling lets
        // them run.
        bridge(activity).changePage("/co/profile");
        bridge(activity).reloadPage();
        bridge(activity).loginMobile();
        shadowOf(getMainLooper()).idle();
        assertEquals(WebViewActivity.baseUrl() + "/co/profile", web.getLastLoadedUrl());
        assertEquals(1, web.getReloadInvocations());
        assertEquals(2, PostUrlShadow.posts(activity).size());
        // a platform link stays in the WebView, an outside site opens in the browser, away from the bridge
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView(activity), WebViewActivity.baseUrl() + "/co/home"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView(activity), "https://www.example.org/"));
        // Returning false left the platform URL to the WebView, so it is the last one loaded; the
        // outside URL went out as an intent instead.
        assertEquals(WebViewActivity.baseUrl() + "/co/home", web.getLastLoadedUrl());
        assertEquals("https://www.example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge(activity).closeMobile();
        assertTrue(activity.isFinishing());

        WebViewActivity second = openLoggedIn();
        // pageErrorMobile finishes the screen and shows the toast below.
        bridge(second).pageErrorMobile();
        assertTrue(second.isFinishing());
        assertEquals("Errore!\nAssicurati di essere connesso ad internet e rieffettua il login", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPictureIsCroppedAndHandedToThePageAsBase64Png() throws Exception {
        WebViewActivity activity = openLoggedIn();
        ShadowActivity shadow = shadowOf(activity);
        // With a rationale due, pickImageFromGallery first shows an explanation alert, and its
        // positive button requests READ_EXTERNAL_STORAGE.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        bridge(activity).pickImageFromGallery();
        assertEquals(app.getString(R.string.permission_title_rationale), dialogText(androidx.appcompat.R.id.alertTitle));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // The grant is delivered by hand under the activity's request code, which then starts the
        // image chooser.
        activity.onRequestPermissionsResult(WebViewActivity.REQUEST_STORAGE_READ_ACCESS_PERMISSION, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A result without data only shows the cannot-retrieve toast; a result with a uri goes on
        // to UCrop.
        shadow.receiveResult(chooser, RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.toast_cannot_retrieve_selected_image), ShadowToast.getTextOfLatestToast());

        shadow.receiveResult(chooser, RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/5")));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop is fixed to a square of at most 512 by 512 pixels.
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        assertEquals(512, crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));
        assertEquals(512, crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));

        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The test plays the crop screen: it writes a 4 by 4 red PNG to the output uri the
        // activity chose, then returns that uri.
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(crop, RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // After loadImage is called in the page, getBase64Img hands over Base64 of a PNG: bytes 1
        // to 3 spell PNG, and the middle pixel is still red.
        assertEquals("javascript:loadImage();", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        byte[] png = Base64.decode(bridge(activity).getBase64Img(), Base64.DEFAULT);
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(2, 2));
    }

    @Test
    public void cameraPhotoGoesThroughTheFileProviderToTheCrop() {
        // The photo is shared through the FileProvider, so its cached roots must match this test's
        // cache dir.
        forgetFileProviderRoots();
        WebViewActivity activity = openLoggedIn();
        ShadowActivity shadow = shadowOf(activity);
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an app for ACTION_IMAGE_CAPTURE, so the activity finds a camera to start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        String tmpdir = System.getProperty("java.io.tmpdir");
        // The photo file is expected under the provider's cache path, so java.io.tmpdir points at
        // the cache dir while the capture is set up and is restored even on failure.
        System.setProperty("java.io.tmpdir", activity.getCacheDir().getPath());
        try {
            bridge(activity).captureFromCamera();
            assertArrayEquals(new String[]{CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
            shadowOf(app).grantPermissions(CAMERA);
            activity.onRequestPermissionsResult(WebViewActivity.REQUEST_CAMERA_PERMISSION, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
        Intent photo = shadow.getNextStartedActivity();
        Uri photoUri = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file name after cache/ starts with cameraSoul_ and varies, so only the prefix is
        // compared.
        assertEquals("content://com.elravio.soultrainer.provider/cache/", photoUri.toString().replaceAll("cameraSoul_.*", ""));

        // The camera result has no data; the uri handed to the camera becomes the crop's input.
        shadow.receiveResult(photo, RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivity();
        assertEquals(photoUri, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
    }

    @Test
    public void paymentOpensChromeAndLogsInAgainOnReturn() {
        WebViewActivity activity = openLoggedIn();
        ShadowActivity shadow = shadowOf(activity);
        // Arguments two to five become plan, idUser, idService and type. The null and empty
        // optional ones are left out of the query, and the URL is started for a result in the
        // com.android.chrome package.
        bridge(activity).pagaConPaypal("/pay/paypal.php", "3", "7", "9", "chat", null, null, "", null, null);
        ShadowActivity.IntentForResult pay = shadow.getNextStartedActivityForResult();
        assertEquals(WebViewActivity.baseUrl() + "/pay/paypal.php?idUser=7&idService=9&plan=3&type=chat", pay.intent.getDataString());
        assertEquals("com.android.chrome", pay.intent.getPackage());

        // With every optional argument set, they follow as voucher, changeCounsellorForLive,
        // eventsArrayString, idCounsellor and changeCounsellorForULME, with [4] left unencoded.
        bridge(activity).pagaConPaypal("/pay/paypal.php", "3", "7", "9", "chat", "V1", "1", "[4]", "5", "0");
        assertEquals(WebViewActivity.baseUrl() + "/pay/paypal.php?idUser=7&idService=9&plan=3&type=chat&voucher=V1"
                        + "&changeCounsellorForLive=1&eventsArrayString=[4]&idCounsellor=5&changeCounsellorForULME=0",
                shadow.getNextStartedActivity().getDataString());

        bridge(activity).pagaConPaypalCounsellor("/pay/counsellor.php", "7");
        Intent counsellor = shadow.getNextStartedActivity();
        assertEquals(WebViewActivity.baseUrl() + "/pay/counsellor.php?idUser=7", counsellor.getDataString());
        // Coming back from the payment, even cancelled, sends the login POST again, so two posts
        // are recorded.
        shadow.receiveResult(counsellor, RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, PostUrlShadow.posts(activity).size());
    }

    @Test
    public void videoChatOpensInChromeElseInAnyBrowser() {
        WebViewActivity activity = openLoggedIn();
        // checkActivities makes startActivity throw when nothing resolves the intent, so a browser
        // must be registered first.
        shadowOf(app).checkActivities(true);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, view);
        bridge(activity).openVideoChat("https://video.example/room/5");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://video.example/room/5", opened.getDataString());
        // With only another browser able to open https, the intent names no package and any
        // browser may take it.
        assertNull(opened.getPackage());

        ComponentName chrome = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chrome);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chrome, view);
        bridge(activity).openVideoChat("https://video.example/room/5");
        // Once the com.android.chrome package handles https, the video chat is aimed at it.
        assertEquals("com.android.chrome", shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
