/*
 * Hosts the web platform in a WebView and connects it to native features. On create it logs in by
 * POSTing stored credentials and intent extras to the mobile login page. The loaded page then
 * drives the activity through the JSInterface bridge: it can pick or photograph images, pick PDFs,
 * open payment pages in a browser, log out or navigate. Picked images go through a square UCrop
 * crop and end as a Base64 string that the page reads back. Picked PDFs are copied to the cache
 * dir and sent by UploadFileToServer as a hand-built multipart POST, and success is reported to
 * the page through updateFileInput. The fields choosePicture, lastPdfType, user_id and userType
 * carry a request across the permission prompt and the activity-result round trip.
 */
package com.elravio.soultrainer;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.elravio.soultrainer.models.ServerResponse;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that holds the single WebView; every native action the page asks for comes back here
 * through onActivityResult or onRequestPermissionsResult.
 */
public class WebViewActivity extends AppCompatActivity {

    public static final String TAG = "WebViewActivity";

    private static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * Set by pickFromGallery and cleared by pickPdf, so that a granted storage permission reopens
     * the picker the user last asked for.
     */
    boolean choosePicture = false;
    /**
     * Document type of the last PDF request; reused on a retry after the permission prompt and
     * passed to the page's updateFileInput after upload.
     */
    String lastPdfType = null;
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    protected static final int REQUEST_CAMERA_PERMISSION = 102;
    /**
     * Saved by pickPdf; userType later selects the upload endpoint in UploadFileToServer.
     */
    String user_id = null;
    String userType = null;

    static final int REQUEST_IMAGE_CAPTURE = 12;

    static final int REQUEST_PAYPAL = 19;
    /**
     * Allows only one main-frame error toast per page load; onPageFinished sets it back to true.
     */
    boolean canShowToast = true;
    /**
     * True for two seconds after a back press that had no history to go back to; a second press
     * within that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    private WebView webview;
    private ProgressBar progressBar;
    private ValueCallback<Uri> mUploadMessage;
    // Alert Dialog
    private AlertDialog mAlertDialog;
    /**
     * Base64 of the last cropped image, set in onActivityResult and returned to the page by
     * getBase64Img; it stays null until the first crop succeeds.
     */
    private String encoded = null;

    /**
     * Form fields for the next PDF upload; rebuilt on every pickPdf call and sent as text parts
     * before the file.
     */
    Map<String, String> paramsUploadPdf = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // The GROUP_KEY extra names a preference entry, and storing null under that name clears it
        // whenever the activity opens with the extra.
        if (getIntent().hasExtra("GROUP_KEY")) {
            Log.e(TAG, "onReceive: EXTRA INTENT = " + getIntent().getStringExtra("GROUP_KEY"));
            Utility.saveSharedPreferenceString(getApplicationContext(), getIntent().getStringExtra("GROUP_KEY"), null);
        } else {
            Log.e(TAG, "onReceive: EXTRA NON TROVATO");
        }

        webview = findViewById(R.id.main_webView);
        progressBar = findViewById(R.id.progressBar);
        // Page scripts reach the bridge as JSInterface; it is registered before the first load so
        // the login page already sees it.
        webview.addJavascriptInterface(new JavaScriptInterface(getApplicationContext()), "JSInterface");
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Outside sites open in the browser, so that only the platform's pages get the JSInterface bridge
                if (!url.startsWith(baseUrl() + "/")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
                // Platform pages stay in this WebView.
                view.loadUrl(url);

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.w(TAG, "onPageStarted: INIZIATOOOOOOOOOOOOOOOOOO ");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                canShowToast = true;
                Log.e(TAG, "onPageFinished: FINITOOOOOOOOOOOOOOOOOOOOOO ");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The onReceivedError overload that takes a WebResourceRequest is only delivered
                // on API 23 and later, so older devices never reach this branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only main-frame failures end the screen; subresource errors and the two
                    // listed codes are ignored. On a failure the activity finishes, the WebView is
                    // hidden and a toast asks the user to log in again.
                    if(error.getErrorCode() != ERROR_TOO_MANY_REQUESTS && error.getErrorCode() != ERROR_UNKNOWN && request.isForMainFrame()) {
                        WebViewActivity.this.finish();
                        Log.e(TAG, "onReceivedError: SCATTAAAAAAAAAAAAAAAA " + error.getErrorCode() + " " + error.getDescription());
                        webview.setVisibility(View.INVISIBLE);
                        // Stops a burst of errors from stacking toasts; reset in onPageFinished.
                        if (canShowToast) {
                            canShowToast = false;
                            Toast.makeText(getApplicationContext(), "" + error.getErrorCode() + error.getDescription() + "\nErrore!\nPer favore effettua nuovamente il login", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }


        });
        // JavaScript must be enabled for the page to call JSInterface and for the
        // evaluateJavascript calls to run.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccess(true);

        // The first load is the login POST; whatever the server answers becomes the first page.
        loadPageWithLogin();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs every intent extra with its runtime class.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                Log.d(TAG, String.format("%s %s (%s)", key,
                        value.toString(), value.getClass().getName()));
            }
        } else {
            Log.e(TAG, "onResume: EXTRA NULL");
        }

        // Offline only produces a warning; the page is still told it is in the foreground.
        if (!Utility.isOnline(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "Connessione assente!\nAssicurati di essere connesso ad internet e riprova", Toast.LENGTH_SHORT).show();
        }
        // Tells the page it is in the foreground, passing lastServiceName and lastTitle escaped
        // for single-quoted strings. When they are null, concatenation writes the text null,
        // giving goForeground('null', 'null'). Both statics are cleared once the script has run,
        // so each value is delivered once.
        webview.evaluateJavascript("javascript:goForeground('" + escapeJs(lastServiceName) + "', '" + escapeJs(lastTitle) + "');", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                lastServiceName = null;
                lastTitle = null;
            }
        });

        // getUrl() is null before any page has loaded; the catch covers that case along with any
        // other failure, so the reload check cannot throw out of onResume.
        try {
            // Any URL containing /co/calendar-m is reloaded on each resume; other pages keep their
            // state.
            if (webview.getUrl().contains("/co/calendar-m")) {
                webview.reload();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Counterpart of the goForeground call in onResume; its result is ignored.
        webview.evaluateJavascript("javascript:goBackground();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the WebView's native resources; it must not be used after this call.
        webview.destroy();
    }

    @Override
    public void onBackPressed() {
        Log.e("WEBBBBBBBBBB", "onBackPressed: CAN GO BACK = " + webview.canGoBack());
        // Going back in history needs a connection; when offline, the press only shows a toast and
        // the page stays.
        if (webview.canGoBack()) {
            if (Utility.isOnline(getApplicationContext())) {
                webview.goBack();
            } else {
                Toast.makeText(getApplicationContext(), "Connessione assente!\nAssicurati di essere connesso ad internet e riprova", Toast.LENGTH_SHORT).show();
            }
        } else {
            // The toast is built on every press but shown only on the first press of a pair; on
            // the second press it is cancelled and the normal back handling finishes the activity.
            Toast toast = Toast.makeText(this, "Premi di nuovo per uscire", Toast.LENGTH_SHORT);
            if (doubleBackToExitPressedOnce) {
                toast.cancel();
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            toast.show();
            // Example: a press at t=0 sets the flag and shows the toast; a press at t=1.5s exits;
            // a press at t=2.5s finds the flag cleared and starts a new window.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    // The platform's base address; a run points it at another server with -Dsoultrainer.baseUrl=...
    static String baseUrl() {
        return System.getProperty("soultrainer.baseUrl", "https://app.example");
    }

    // Escapes a value for use inside a quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Null passes through, so callers that concatenate the result get the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again; it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    /**
     * POSTs the stored credentials to the mobile login page inside the WebView. Callers are
     * onCreate, the Riprova button, the bridge's loginMobile and the return from a payment page.
     */
    private void loadPageWithLogin() {
        // When offline, a dialog offers a retry or closes the activity instead of loading.
        if (!Utility.isOnline(getApplicationContext())) {
            showPopupNoConnection();
            return;
        }
        String email = Utility.getSharedPreferenceString(getApplicationContext(), "email");
        String password = Utility.getSharedPreferenceString(getApplicationContext(), "password");
        String tokenFirebase = Utility.getSharedPreferenceString(getApplicationContext(), "firebase_token");
        // senderName depends on service: for CHAT_TEMATICA it comes from idThematicArea, for any
        // other service from GROUP_KEY. With no service it stays null and is not sent.
        String senderName = null;
        String service = null;
        if (getIntent().hasExtra("service")) {
            service = getIntent().getStringExtra("service");
        }
        String businessVoucher = null;
        if (getIntent().hasExtra("businessVoucher")) {
            businessVoucher = getIntent().getStringExtra("businessVoucher");
        }
        if (service != null) {
            if (service.equals("CHAT_TEMATICA")) {
                if (getIntent().hasExtra("idThematicArea")) {
                    senderName = getIntent().getStringExtra("idThematicArea");

                }
            } else {
                if (getIntent().hasExtra("GROUP_KEY")) {
                    senderName = getIntent().getStringExtra("GROUP_KEY");
                }
            }
        }

        if (email != null && password != null) {
            try {
                String postData = "emailLogin=" + URLEncoder.encode(email, "UTF-8")
                        + "&passwordLogin=" + URLEncoder.encode(password, "UTF-8");

                // The push token and the fixed type android are sent together, and only when a
                // token is stored.
                if (tokenFirebase != null) {
                    postData += "&token=" + URLEncoder.encode(tokenFirebase, "UTF-8")
                            + "&type=" + URLEncoder.encode("android", "UTF-8");
                }
                if (service != null) {
                    postData += "&service=" + URLEncoder.encode(service, "UTF-8");
                }

                if (senderName != null) {
                    postData += "&senderName=" + URLEncoder.encode(senderName, "UTF-8");
                }

                if (businessVoucher != null) {
                    postData += "&businessVoucher=" + URLEncoder.encode(businessVoucher, "UTF-8");
                }


                Log.e(TAG, "loadPageWithLogin: " + baseUrl() + "/platform/server/login/mobileLogin.php");

                // Copied into a final local so the Runnable can capture it.
                final String finalPostData = postData;
                // postUrl runs through webview.post because this method is also reached from
                // JSInterface, whose calls arrive off the UI thread, and the WebView may only be
                // touched on the UI thread.
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "run: JJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJJ");
                        webview.postUrl(baseUrl() + "/platform/server/login/mobileLogin.php", finalPostData.getBytes());
                    }
                });
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by the platform, so this branch is not expected to
                // run.
                e.printStackTrace();
                Utility.showAlert(this, "Errore", "Riprova più tardi");
            }

        } else {
            // If either stored credential is missing, nothing loads; the user sees an error dialog
            // over an empty WebView.
            Utility.showAlert(this, "Errore", "Credenziali non valide");
        }
    }

    /**
     * Retry runs loadPageWithLogin again, which shows this dialog again if still offline; cancel
     * finishes the activity.
     */
    private void showPopupNoConnection() {

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Setting Dialog Title
        alertDialog.setTitle("Connessione assente");
        // Setting Dialog Message
        alertDialog.setMessage("Assicurati di essere connesso ad internet e riprova");
        alertDialog.setIcon(R.mipmap.ic_no_internet);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Riprova", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                loadPageWithLogin();
                alertDialog.cancel();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Annulla", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                WebViewActivity.this.finish();
                alertDialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Opens the system picker for a JPEG or PNG image, or first asks for storage read permission;
     * onRequestPermissionsResult calls back here once it is granted.
     */
    private void pickFromGallery() {
        choosePicture = true;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.permission_read_storage_rationale),
                    REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // Asks for content already on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
            }
            // The result arrives in onActivityResult under requestModeIMAGE.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_picture)),
                    requestModeIMAGE);
        }
    }

    /**
     * Records the document type and user for the upload and for a retry after the permission
     * prompt, then opens the picker for one PDF with result code requestModePDF.
     */
    private void pickPdf(String typeDocument, String user_id, String userType) {
        choosePicture = false;
        lastPdfType = typeDocument;
        this.user_id = user_id;
        this.userType = userType;

        // A new map on each call keeps fields from an earlier pick out of this upload; userType
        // stays in a field because it selects the endpoint rather than a form field.
        paramsUploadPdf = new HashMap<>();
        paramsUploadPdf.put("action", "uploadFileMobile");
        paramsUploadPdf.put("type", typeDocument);
        paramsUploadPdf.put("user_id", user_id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.permission_read_storage_rationale),
                    REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("application/pdf")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf"});
            }

            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_document)),
                    requestModePDF);
        }
    }

    /**
     * Only camera permission is requested; the photo goes to a file shared through FileProvider.
     */
    private void captureCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.CAMERA,
                    getString(R.string.permission_read_storage_rationale),
                    REQUEST_CAMERA_PERMISSION);
        } else {
            dispatchTakePictureIntent();
        }
    }

    /**
     * Content URI of the file the camera app writes into; read after REQUEST_IMAGE_CAPTURE and
     * handed to UCrop.
     */
    Uri tempCameraUri = null;

    /**
     * Does nothing if no camera app resolves the intent or if the temp file cannot be created.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = File.createTempFile("cameraSoul_", ".png");
            } catch (IOException ex) {
                ex.printStackTrace();
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a declared FileProvider, otherwise getUriForFile
                // throws.
                tempCameraUri = FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        tempCameraUri);
                // Lets the camera app access the URI it writes into.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Request codes for the image and PDF pickers; requestModeIMAGE shares the value 1 with
     * FILECHOOSER_RESULTCODE.
     */
    private int requestModeIMAGE = 1, requestModePDF = 2;

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: " + requestCode + "  " + resultCode);

        // Crop finished: the file is decoded, recompressed and Base64-encoded into encoded, then
        // the page's loadImage() runs, and it can fetch the string through getBase64Img.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);
            Log.e(TAG, "onActivityResult: RESULT URI = " + resultUri.toString());

            // The crop destination was built with Uri.fromFile, so its path is a real file path.
            File imgFile = new  File(resultUri.getPath());
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so compress ignores the quality value 50; the 512x512 crop limit
            // bounds the size instead.
            myBitmap.compress(Bitmap.CompressFormat.PNG, 50 , stream);
            // Base64.DEFAULT inserts a line break every 76 characters.
            encoded = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);

            webview.evaluateJavascript("javascript:loadImage();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.e(TAG, "onReceiveValue: " + value);
                }
            });

            Log.e(TAG, "onActivityResult: ENCODED=" + encoded);
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
        }

        // The camera writes to tempCameraUri, so data is not read here; the photo goes through the
        // same square crop as gallery picks.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            try {
                if (tempCameraUri != null) {

                    Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "tempCrop.png"));
                    // Square aspect, at most 512x512 pixels; each crop overwrites tempCrop.png in
                    // the cache dir.
                    UCrop uCrop = UCrop.of(tempCameraUri, destinationUri).withAspectRatio(1, 1).withMaxResultSize(512, 512);

                    uCrop.start(WebViewActivity.this);

                } else {
                    Log.e(TAG, "onActivityResult: TEMP URI NULL");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Gallery image picked: its URI is cropped the same way, or a toast appears if the picker
        // returned no URI.
        if (resultCode == RESULT_OK && requestCode == requestModeIMAGE) {
            final Uri selectedUri = data.getData();
            if (selectedUri != null) {
                Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "tempCrop.png"));
                UCrop uCrop = UCrop.of(selectedUri, destinationUri).withAspectRatio(1, 1).withMaxResultSize(512, 512);
                uCrop.start(WebViewActivity.this);
            } else {
                Toast.makeText(this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
            }
        }

        if (resultCode == UCrop.RESULT_ERROR) {
            Log.e(TAG, "onActivityResult: ERROR CROP ");
        }

        // PDF picked: the content is copied to a cache file, so it can be streamed with a known
        // length, then uploaded with the params saved by pickPdf.
        if (resultCode == RESULT_OK && requestCode == requestModePDF) {

            Uri pdf = data.getData();
            try {
                String fileName = null;
                String originalName = getFilenameFromUri(pdf);
                InputStream input = getContentResolver().openInputStream(pdf);
                Log.e(TAG, "onActivityResult: OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO original name = " + originalName);

                File fileUpload = null;

                // Any path part of the display name is dropped and .pdf is added when missing:
                // report gives report.pdf, and a.pdf stays a.pdf.
                if (originalName != null) {
                    String baseName = new File(originalName).getName();
                    if (!baseName.endsWith(".pdf")) {
                        fileName = baseName + ".pdf";
                    } else {
                        fileName = baseName;
                    }
                    fileUpload = new File(getCacheDir().getAbsolutePath() + "/" + fileName);
                } else {
                    // Without a display name the document id is used instead: an id ending in /42
                    // gives 42.pdf.
                    String docId = new File(DocumentsContract.getDocumentId(pdf)).getName();
                    fileUpload = new File(getCacheDir().getAbsolutePath() + "/" + docId + ".pdf");
                }
                // The upload starts only after a complete copy; if the copy fails, nothing is
                // sent.
                if (writeFile(input, fileUpload)) {
                    new UploadFileToServer(fileUpload, paramsUploadPdf).execute();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }

        // Returning from the payment page runs the login POST again, whatever the result code.
        if (requestCode == REQUEST_PAYPAL) {
            Log.e(TAG, "onActivityResult: AGGIORNAAAAAAAAAAAAAAAAAAAAAA");
            loadPageWithLogin();
        }
    }

    /**
     * Returns DISPLAY_NAME from the first row, or null when the query gives no cursor or no rows;
     * the cursor is closed on every path.
     */
    public String getFilenameFromUri(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                return cursor.getString(columnIndex);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies in to file in 1 KB chunks and closes both streams. Returns false if opening or
     * copying throws, and true otherwise, even when a close fails.
     */
    boolean writeFile(InputStream in, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                // in is closed here as well, so callers must not reuse the stream.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Request given runtime permission:
     * If explanation to the user is required (i.e. user has denied this permission previously)
     * then display alert dialog with explanation,
     * otherwise request the permission immediately
     */
    protected void requestPermission(final String permission, String rationale, final int requestCode) {
        // The requestCode comes back in onRequestPermissionsResult, which runs the matching action
        // again on grant; cancelling the rationale dialog sends no request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showAlertDialog(getString(R.string.permission_title_rationale), rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(WebViewActivity.this,
                                    new String[]{permission}, requestCode);
                        }
                    }, getString(R.string.label_ok), null, getString(R.string.label_cancel));
        } else {
            ActivityCompat
                    .requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Shows an alert dialog with a given message and optional title.
     * The dialog has a given positive button listener and an optional cancel listener.
     */
    protected void showAlertDialog(String title, String message,
                                   DialogInterface.OnClickListener onPositiveButtonClickListener,
                                   String positiveButtonText,
                                   DialogInterface.OnClickListener negativeButtonClickListener,
                                   String negativeButtonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeButtonText, negativeButtonClickListener);
        // Stores the shown dialog in mAlertDialog, replacing any earlier one.
        mAlertDialog = builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On grant, the action that asked for the permission runs again; a denial or an empty
        // result from a cancelled prompt does nothing.
        switch (requestCode) {
            case REQUEST_STORAGE_READ_ACCESS_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Both storage requests share one request code, so choosePicture tells them
                    // apart.
                    if (choosePicture) {
                        pickFromGallery();
                    } else {
                        pickPdf(lastPdfType, user_id, userType);
                    }
                }
                break;
            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    captureCamera();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    /**
     * Passed to the page's goForeground on resume and cleared once that script has run; being
     * static, they are shared by every instance.
     */
    public static String lastServiceName, lastTitle;

    public class JavaScriptInterface {
        /**
         * Stored, but the methods use the activity's own context.
         */
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        JavaScriptInterface(Context c) {
            mContext = c;
        }


        @JavascriptInterface
        public void reloadPage() {
            Log.e(TAG, "JavascriptInterface: RELOAD PAGE");

            // Posted to the main looper because this call arrives off the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    webview.reload();
                }
            });

        }

        @JavascriptInterface
        public void setSourceUrl(final String url) {
            Log.e(TAG, "JS setVideoSourceUrl: " + url);
        }

        @JavascriptInterface
        public void logoutMobile() {
            Log.e(TAG, "JavascriptInterface: LOGOUT");

            // The email is read before the credentials are cleared, since the logout request needs
            // it; the request runs on the thread pool and nothing waits for it.
            LogoutTask mLogoutTask = new LogoutTask(Utility.getSharedPreferenceString(getApplicationContext(), "email"));
            mLogoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

            Utility.saveSharedPreferenceString(getApplicationContext(), "email", null);
            Utility.saveSharedPreferenceString(getApplicationContext(), "password", null);
            // Opens the login screen and finishes this one while the server logout may still be
            // running.
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            WebViewActivity.this.finish();
        }


        @JavascriptInterface
        public void closeMobile() {
            Log.e(TAG, "JavascriptInterface: CLOSE");
            WebViewActivity.this.finish();
        }

        @JavascriptInterface
        public void loginMobile() {
            Log.e(TAG, "JavascriptInterface: LOGIN");
            // loadPageWithLogin posts its load to the UI thread itself.
            loadPageWithLogin();

        }

        @JavascriptInterface
        public void showToastNoConnection() {
            Log.e(TAG, "JavascriptInterface: SHOW TOAST NO CONNECTION");

        }

        @JavascriptInterface
        public void pickImageFromGallery() {
            Log.e(TAG, "JavascriptInterface: PICK IMAGE FROM GALLERY");
            // Both image paths end in the crop and the loadImage() call in onActivityResult.
            pickFromGallery();
        }

        @JavascriptInterface
        public void captureFromCamera() {
            Log.e(TAG, "JavascriptInterface: CAPTURE FROM CAMERA");
            captureCamera();
        }

        @JavascriptInterface
        public String getBase64Img() {
            Log.e(TAG, "JavascriptInterface: GET BASE 64");
            // Null until a crop has finished.
            return encoded;
        }

        @JavascriptInterface
        public void pickDocumentPdf(String typeDocument, String user_id, String userType) {
            Log.e(TAG, "JavascriptInterface: PICK DOCUMENT PDF: " + typeDocument);
            pickPdf(typeDocument, user_id, userType);
        }

        @JavascriptInterface
        public void pageErrorMobile() {
            Log.e(TAG, "JavascriptInterface: PAGE ERROR MOBILE");

            // Finishes first; the toast uses the application context, so it still shows after the
            // activity is gone.
            WebViewActivity.this.finish();
            Toast.makeText(getApplicationContext(), "Errore!\nAssicurati di essere connesso ad internet e rieffettua il login", Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void pagaConPaypal(String redirect, String planTypeId, String idUser, String idService, String typeCall, String voucher, String changeCounsellorForLive, String eventsArrayString, String idCounsellor, String changeCounsellorForULME) {
            Log.e(TAG, "JavascriptInterface: PAGA CON PAYPAL: url=" + redirect + " plan=" + planTypeId + " user="+idUser);

            // Query values are appended as given, without encoding. Redirect /pay.php, idUser 7,
            // idService 3, plan 2 and type x give
            // baseUrl()/pay.php?idUser=7&idService=3&plan=2&type=x. Optional parameters follow
            // only when non-null, and eventsArrayString only when it is also non-empty.
            String paymentUrl = baseUrl() + redirect + "?idUser="+idUser+"&idService="+idService+"&plan="+planTypeId+"&type="+typeCall;
            if (voucher != null) {
                paymentUrl += "&voucher="+voucher;
            }

            if (changeCounsellorForLive != null) {
                paymentUrl += "&changeCounsellorForLive="+changeCounsellorForLive;
            }

            if (!Utility.isNullOrEmpty(eventsArrayString)) {
                paymentUrl += "&eventsArrayString="+eventsArrayString;
            }

            if (idCounsellor != null) {
                paymentUrl += "&idCounsellor="+idCounsellor;
            }
            if (changeCounsellorForULME != null) {
                paymentUrl += "&changeCounsellorForULME="+changeCounsellorForULME;
            }



            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The intent is bound to one browser package and started for a result, so the return
            // lands in onActivityResult under REQUEST_PAYPAL and triggers a fresh login load.
            intent.setPackage("com.android.chrome");
            intent.setFlags(0);
            startActivityForResult(intent, REQUEST_PAYPAL);
        }

        @JavascriptInterface
        public void pagaConPaypalCounsellor(String redirect, String idUser) {
            Log.e(TAG, "JavascriptInterface: PAGA CON PAYPAL COUNSELLOR: url=" + redirect + " user="+idUser);

            // Same flow as pagaConPaypal, with only idUser in the query.
            String paymentUrl = baseUrl() + redirect + "?idUser="+idUser;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            intent.setFlags(0);
            startActivityForResult(intent, REQUEST_PAYPAL);
        }

        @JavascriptInterface
        public void openVideoChat(String value) {
            Log.e(TAG, "JavascriptInterface: PEN VIDEO CHAT: " + value);

            // Tries the named browser package first; if it is not installed, the package is
            // cleared and any app that handles the URL can open it.
            final Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(value));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                intent.setPackage(null);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void changePage(String value) {
            Log.e(TAG, "JavascriptInterface: CHANGE: " + value);
            try {
                final String newPageUrl = value;
                // value is a path appended to baseUrl(); /co/calendar-m loads
                // baseUrl()/co/calendar-m on the UI thread.
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        webview.loadUrl(baseUrl() + newPageUrl);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the email and the stored push token to the mobile logout page on a background thread,
     * and parses the JSON reply with Gson.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        private ServerResponse serverResponse;
        private String token;
        private final String mEmail;

        LogoutTask(String email) {
            mEmail = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The token is read in onPreExecute, on the UI thread, before the background work
            // starts.
            token = Utility.getSharedPreferenceString(getApplicationContext(), "firebase_token");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean flag = false;

            try {
                Map<String, String> postData = new HashMap<>();
                postData.put("emailLogin", mEmail);
                postData.put("token", token);

                Map<String, String> mapResponse = HttpUtil.post(baseUrl() + "/platform/server/login/mobileLogout.php", postData);

                String response = mapResponse.get("bodyResponse");

                Log.d(TAG, "doInBackground: SERVER RESPONSE BODY = " + response);

                serverResponse = new Gson().fromJson(response, ServerResponse.class);
                // True only when the reply's result is exactly SUCCESS; a null or unparseable
                // body, or any exception, gives false.
                if (serverResponse != null) {
                    flag = serverResponse.getResult() != null && serverResponse.getResult().equals("SUCCESS");
                } else {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }
            return flag;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

        }

    }



    /**
     * Uploads one file plus text fields as a multipart/form-data POST, with a horizontal progress
     * dialog shown from onPreExecute to onPostExecute.
     */
    private class UploadFileToServer extends AsyncTask<String, Integer, String> {
        ProgressDialog dialog;
        File sourceFile;
        Map<String, String> params;

        public UploadFileToServer(File sourceFile, Map<String, String> parameters) {
            super();
            this.sourceFile = sourceFile;
            this.params = parameters;
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so it stays up for the whole upload; show is guarded in case the
            // activity window is already gone.
            dialog = new ProgressDialog(WebViewActivity.this);
            dialog.setTitle("Caricamento File");
            dialog.setMessage("Attendere...");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            try {
                dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is a whole percentage computed in doInBackground.
            dialog.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... args) {
            // setFollowRedirects is static and applies to every HttpURLConnection created
            // afterwards in the process.
            HttpURLConnection.setFollowRedirects(false);
            String fileName = sourceFile.getName();
            HttpURLConnection conn = null;


            try {
                // pickPdf must have set userType first; counsellor uses the counsellor profile
                // interface, and any other value uses the volontary one.
                if (userType.equals("counsellor")) {
                    conn = (HttpURLConnection) (new URL(baseUrl() + "/platform/server/counsellor/profile/interface.php")).openConnection();
                } else {
                    conn = (HttpURLConnection) (new URL(baseUrl() + "/platform/server/volontary/profile/interface.php")).openConnection();
                }
                Log.i(TAG, "doInBackground() UPLOAD AFTER CONNECTION called with: args = [" + args + "]");

                conn.setRequestMethod("POST");
                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // Parts open with two hyphens plus this boundary, and tail is the closing
                // delimiter that ends the body.
                String boundary = "---------------------------boundary";
                String tail = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;

                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                conn.setDoOutput(true);

                // Header of the file part; the literal already carries the two leading hyphens
                // before the boundary.
                String metadataPart = "-----------------------------boundary" + "\r\n" + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + "\r\n" + "Content-Type: application/octet-stream" + "\r\n" + "Content-Transfer-Encoding: binary" + "\r\n";

                // fileLength counts the file bytes plus the closing tail, that is, everything
                // written after stringData.
                long fileLength = sourceFile.length() + tail.length();
                String lengthHeader = "Content-length: " + fileLength + "\r\n";
                String fileHeader = metadataPart + lengthHeader + "\r\n";
                String stringData = addParamsToFormData(params) + fileHeader;


                // Fixed-length streaming needs the exact body size: stringData plus the file bytes
                // plus tail. writeBytes writes one byte per char, so string lengths equal byte
                // counts for ASCII text. The int cast limits the body to about 2 GB.
                long requestLength = fileLength + stringData.length();
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setFixedLengthStreamingMode((int)requestLength);
                conn.connect();

                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.writeBytes(stringData);
                out.flush();

                int bytesRead;
                byte[] buf = new byte[4096];
                BufferedInputStream bufInput = new BufferedInputStream(new FileInputStream(sourceFile));
                long total = 0;
                int progress = 0;

                while ((bytesRead = bufInput.read(buf)) != -1) {
                    //write output
                    total += bytesRead;
                    // Progress is published only when the whole percentage rises, measured against
                    // fileLength, which includes the tail; with fileLength 10000, the first
                    // 4096-byte read gives 4096*100/10000 = 40.
                    if (fileLength > 0 && (int) (total * 100 / fileLength) > progress) {
                        progress = (int) (total * 100 / fileLength);
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    out.write(buf, 0, bytesRead);
                }
                bufInput.close();
                // Closing delimiter, written after the file bytes.
                out.writeBytes(tail);
                out.flush();
                out.close();

                // Read response from the server
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Lines are joined without separators, and the whole body goes to onPostExecute.
                StringBuilder responseBody = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBody.append(line);
                }

                Log.i(TAG, "doInBackground: SERVER RESPONSE CODE = " + conn.getResponseCode());
                Log.i(TAG, "doInBackground: SERVER RESPONSE MESSAGE = " + conn.getResponseMessage());
                Log.i(TAG, "doInBackground: SERVER RESPONSE BODY = " + responseBody.toString());

                return responseBody.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Null after any failure; onPostExecute then ends in its catch and shows the error
            // dialog.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {

            super.onPostExecute(response);

            try {
                // Dismiss is guarded in case the activity window is already gone.
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Any body containing SUCCESS counts as success; the page's updateFileInput then
                // gets the document type and the cached file name, both escaped for double-quoted
                // strings. A null response throws here and lands in the catch.
                if (response.contains("SUCCESS")) {
                    webview.evaluateJavascript("javascript:updateFileInput(\"" + escapeJs(lastPdfType) + "\",\"" + escapeJs(sourceFile.getName()) + "\");", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e(TAG, "onReceiveValue: " + value);
                        }
                    });
                } else {
                    showAlertDialog("WARNING", "Errore caricamento file", "Il caricamento del file è fallito, riprova. ", null);
                }
            } catch (Exception e) {
                Log.e("SERVER RESPONSE ERROR", "Error Reading Json Response");
                e.printStackTrace();
                showAlertDialog("FAIL", "Error 500", "Internal server error", null);
            }
        }

        /**
         * Builds one text part per map entry, in the map's iteration order, which a HashMap does
         * not fix.
         */
        public String addParamsToFormData(Map<String, String> parameters) {
            StringBuilder paramStringBuilder = new StringBuilder();
            for(Map.Entry<String, String> entry: parameters.entrySet()){
                paramStringBuilder.append(metadataStringBuilder(entry.getKey(),entry.getValue()));
            }
            return paramStringBuilder.toString();
        }

        /**
         * One field part: the delimiter line, the Content-Disposition line, a blank line, the
         * value, then CRLF.
         */
        public String metadataStringBuilder(String fieldName, String value) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder
                    .append("-----------------------------boundary")
                    .append("\r\n")
                    .append("Content-Disposition: form-data; name=\"")
                    .append(fieldName)
                    .append("\"")
                    .append("\r\n")
                    .append("\r\n")
                    .append(value)
                    .append("\r\n");
            return stringBuilder.toString();
        }

        /**
         * typeException selects the icon (WARNING, SUCCESS or FAIL, none for any other value), and
         * the dialog can only be closed with OK.
         */
        private void showAlertDialog(String typeException, String title, String message, final String retryPopup) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
            switch (typeException) {
                case "WARNING":
                    builder.setIcon(R.mipmap.ic_warning);
                    break;
                case "SUCCESS":
                    builder.setIcon(R.mipmap.ic_check);
                    break;
                case "FAIL":
                    builder.setIcon(R.mipmap.ic_fail);
                    break;
            }

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    if (retryPopup != null) {
                        switch (retryPopup) {
                            case "":
                                break;
                        }
                    }
                }
            });

            AlertDialog alert = builder.create();
            // show is guarded in case the activity is finishing.
            try {
                alert.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

}
