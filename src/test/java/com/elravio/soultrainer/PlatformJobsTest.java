/*
 * Each test starts a fresh PlatformStub that logs into stubLog and stores uploads under a
 * temporary folder. It points the app at the stub through the soultrainer.baseUrl system property
 * and saves credentials before building the activity; afterwards the property is cleared and the
 * stub stopped. The app's network work finishes asynchronously, so checks poll with waitFor.
 */
package com.elravio.soultrainer;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import platform.PlatformStub;

// Log out and PDF upload, from WebViewActivity's page bridge to the platform's stand-in in stubs/
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostUrlShadow.class)
public class PlatformJobsTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    /**
     * A PrintStream with autoflush over this buffer lets the test read the stub's log while the
     * stub runs.
     */
    private final ByteArrayOutputStream stubLog = new ByteArrayOutputStream();
    private PlatformStub stub;
    private WebViewActivity activity;

    @Before
    public void startStubAndApp() throws Exception {
        stub = new PlatformStub(0, uploads.getRoot(), new PrintStream(stubLog, true));
        // Set before the activity is built, so requests from start-up on already go to the stub.
        System.setProperty("soultrainer.baseUrl", stub.baseUrl());
        WebViewActivityTest.saveCredentials();
        // uploadPdf resolves a content uri through FileProvider, which must see this test's cache
        // dir.
        WebViewActivityTest.forgetFileProviderRoots();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    @After
    public void stopStub() {
        System.clearProperty("soultrainer.baseUrl");
        stub.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds, idling the main looper each round so
        // main-thread work runs; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // The title of the latest alert, once the upload's progress dialog has given way to it
    private static String alertTitle() {
        // Anything but an AlertDialog yields null, so waitFor keeps polling.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? WebViewActivityTest.dialogText(androidx.appcompat.R.id.alertTitle) : null;
    }

    private String stubLog() {
        return stubLog.toString(StandardCharsets.UTF_8);
    }

    // Picks a PDF through the page bridge as the user would: the document comes from a content uri
    private void uploadPdf(String typeDocument, String userType, String displayName, byte[] content) throws Exception {
        // The file sits under the cache dir, which the FileProvider serves, so getUriForFile
        // returns a content uri as a document picker would.
        File picked = new File(activity.getCacheDir(), "picked/" + displayName);
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), content);
        Uri uri = FileProvider.getUriForFile(activity, "com.elravio.soultrainer.provider", picked);

        // The second argument, 7, reappears as the stub's user_id and as a folder level of the
        // stored file.
        WebViewActivityTest.bridge(activity).pickDocumentPdf(typeDocument, "7", userType);
        ShadowActivity shadow = shadowOf(activity);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // receiveResult feeds the uri to the activity's onActivityResult as a successful pick.
        shadow.receiveResult(chooser, RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void logoutReachesThePlatformAndReturnsToLogin() throws Exception {
        Utility.saveSharedPreferenceString(activity, "firebase_token", "tok-1");
        WebViewActivityTest.bridge(activity).logoutMobile();
        assertNull(Utility.getSharedPreferenceString(activity, "email"));
        assertNull(Utility.getSharedPreferenceString(activity, "password"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Credentials are cleared and LoginActivity is started at once, while the POST reaches the
        // stub later and is awaited last.
        assertTrue(activity.isFinishing());
        waitFor(() -> stubLog().contains("POST /platform/server/login/mobileLogout.php emailLogin=anna@example.it token=tok-1 -> SUCCESS"));
    }

    @Test
    public void pdfUploadsGoToTheInterfaceOfTheUserType() throws Exception {
        byte[] pdf = "%PDF-1.4 curriculum".getBytes(StandardCharsets.US_ASCII);
        uploadPdf("cv", "counsellor", "curriculum", pdf);
        // A name without .pdf is stored, and reported to the page, with the extension added.
        waitFor(() -> "javascript:updateFileInput(\"cv\",\"curriculum.pdf\");"
                .equals(shadowOf(WebViewActivityTest.webView(activity)).getLastEvaluatedJavascript()));
        assertArrayEquals(pdf, Files.readAllBytes(new File(uploads.getRoot(), "counsellor/7/cv/curriculum.pdf").toPath()));

        // A name already ending in .pdf stays as it is, and a volontary user's upload lands in
        // that folder.
        uploadPdf("id", "volontary", "documento.pdf", pdf);
        waitFor(() -> new File(uploads.getRoot(), "volontary/7/id/documento.pdf").exists());
    }

    @Test
    public void failedUploadsShowTheirAlert() throws Exception {
        // An empty file is refused by the stub, which logs ERROR, and the app shows an alert with
        // this title.
        uploadPdf("cv", "counsellor", "vuoto.pdf", new byte[0]);
        waitFor(() -> "Errore caricamento file".equals(alertTitle()));
        assertTrue(stubLog().contains("type=cv user_id=7 refused -> ERROR"));

        // With the stub stopped, the next upload gets no answer, and the test expects the Error
        // 500 alert.
        stub.stop();
        uploadPdf("cv", "counsellor", "curriculum.pdf", new byte[]{1});
        waitFor(() -> "Error 500".equals(alertTitle()));
    }
}
