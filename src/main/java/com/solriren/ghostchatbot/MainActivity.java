/*
 * Hosts a WebView showing a bundled HTML page and exposes a Java object to its scripts as Android,
 * giving the page private files, pickers, downloads, speech output and recognition, sensors and
 * permissions. Bridge calls arrive off the UI thread, so methods that touch views post a Runnable.
 * Results return by evaluating a script that calls a function on the Android object, usually only
 * if the page defined it, while any payload waits in a field for a getter. Pending state is stored
 * before a picker or engine starts and read when onActivityResult or a listener fires.
 */
package com.solriren.ghostchatbot;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity's lifecycle callbacks, the speech listeners and the myJsInterface bridge all share
 * these fields. The bridge reaches them through the enclosing instance, and the activity reads the
 * bridge's public fields back in onActivityResult.
 */
public class MainActivity extends AppCompatActivity  {
    /**
     * Alias of the activity for use inside anonymous Runnables and listeners, where this would
     * name the inner object.
     */
    private Activity thisActivity = this;
    /**
     * Permission request code; it shares the value 43 with myJsInterface.READ_REQUEST_CODE_2, but
     * the two never meet, because permission answers arrive in onRequestPermissionsResult and
     * picker results in onActivityResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 43;
    public static final int MY_PERMISSIONS_REQUEST_INTERNET               = 44;
    /**
     * Checked both in onRequestPermissionsResult, where the answer to
     * internalPermissionRecordAudioRequest lands, and in onActivityResult. On success, either path
     * calls the page's internalPermissionCallback with RECORD_AUDIO.
     */
    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO           = 777;
    /**
     * Request code for the system speech dialog started by internalSpeechRecognitionIntent; its
     * result fills speechRecognitionData.
     */
    public static final int REQUEST_SPEECH_RECOGNIZER = 666;
    /**
     * Request code for the save dialog opened by createDocument; onActivityResult then writes
     * createDocumentContent to the chosen URI.
     */
    public static final int MY_CREATE_DOCUMENT_REQUEST_CODE = 1000;

    /**
     * Captured console lines, capped at 1000 by the WebChromeClient and drained by consoleData;
     * the list is also handed to BillingInternal.bind. Compound steps such as add-then-trim and
     * join-then-clear synchronize on the list itself, so no line slips in between.
     */
    List<String> logMessages = Collections.synchronizedList(new ArrayList<String>());
    private WebView mWebView;
    private WebSettings webSettings;
    /**
     * Starts as the WebView's own user agent, read in onCreate. setUserAgent later replaces it
     * with the page's argument, and getUserAgent returns whatever is stored here, not what the
     * WebView sends.
     */
    String originalUserAgent = "";
    /**
     * Top recognition result, written by the recognizer listener or by the speech dialog result,
     * and read by the page through internalSpeechRecognitionData after its callback fires.
     */
    public String speechRecognitionData = "";
    /**
     * Texts handed to text-to-speech and not yet finished. Each text also serves as its own
     * utterance id, so onDone can find and remove it; the size after removal decides between the
     * partial and the stop callback. Entries are added and removed only inside Runnables posted to
     * the UI thread.
     */
    List<String> speechBuffer = new ArrayList<String>();
    /**
     * Voices already found by name, so cacheVoice scans tts.getVoices only on the first use of
     * each name.
     */
    HashMap<String,Voice> voiceCache = new HashMap<>();

    private SpeechRecognizer mSpeechRecognizer;
    /**
     * Created together with the recognizer in internalSpeechRecognitionInitCode and reused for
     * every startListening; internalSpeechRecognitionVoice edits its language in place.
     */
    private Intent mSpeechRecognizerIntent;
    /**
     * When true, metricsSend and exceptionSend also copy their message to the log.
     */
    boolean doma = false;
    /**
     * Makes the missing-service prompt in internalSpeechRecognitionInitCode, a toast plus the
     * voice input settings screen, appear only once per activity instance.
     */
    boolean vrsToast = false;
    /**
     * Limits the microphone-permission toast in onError to once per activity instance; the page
     * callback still fires every time.
     */
    boolean micPermissionsToast = false;
    String speechRecognitionRecentVoice = "";

    /**
     * Counter behind mainSequence, which decrements before returning: the first call yields -2,
     * the next -3, and so on. It lives in the activity, so it survives page reloads but not
     * recreation of the activity.
     */
    int mainSequenceValue = -1;
    /**
     * Created in onCreate before the page loads; the activity's callbacks dereference it freely
     * afterwards.
     */
    private myJsInterface mjsi = null;
    /**
     * Created lazily by internalSpeechInit and null until then; the speech methods that use it
     * work only after the page's internalSpeechInitCallback has reported success.
     */
    private TextToSpeech tts;


    /**
     * Registered on tts once initialisation succeeds. Its callbacks arrive on a text-to-speech
     * thread, so onDone hops to the UI thread before touching the buffer or the WebView.
     */
    UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {;
        @Override public void onStart(String utteranceId)    {
            Log.d("DVH", "Utterance start " + utteranceId);
        }


        @Override public void onError(String s)              { }
        @Override public void onDone(final String utteranceId) {

            // Utterances with a blank id or the prefetch id were never added to speechBuffer. They
            // are skipped, so the single space spoken by the prefetch does not count as a finished
            // message.
            if (utteranceId.trim().equals("") || utteranceId.trim().equals("internalSpeechPrefetchVoice")) return;

            runOnUiThread(new Runnable() {
                @Override  public void run() {

                    try {
                        // indexOf matches the first equal text, so two identical queued messages
                        // are removed one per onDone. If the id is absent, indexOf yields -1,
                        // remove throws, and the catch below shows the exception's message as a
                        // toast.
                        int index = speechBuffer.indexOf(utteranceId);
                        speechBuffer.remove(index);
                        Log.d("DVH", "Utterance done, buffer(" + speechBuffer.size() + ") " +  speechBuffer.toString());

                        // An empty buffer means the last queued text has finished. For example,
                        // after queueing Hello and World, the first onDone leaves one entry and
                        // fires the partial callback; the second leaves none and fires the stop
                        // callback.
                        if (speechBuffer.size() <= 0) {
                            mWebView.evaluateJavascript("if (Android.internalSpeechStopCallback) { Android.internalSpeechStopCallback(); }", null);
                        } else {
                            mWebView.evaluateJavascript("if (Android.internalSpeechPartialCallback) { Android.internalSpeechPartialCallback(); }", null);
                        }

                   } catch (Exception e) {
                        mjsi.showToast(e.getMessage());
                   }
                }
            });

        }

    };

    /**
     * Sends a metrics line to the page. The text is parked in mjsi.metricsData and pulled back by
     * the evaluated script through getMetricsData, so it never has to be escaped into script
     * source. Only the latest value is kept: if two calls happen before the UI thread runs, both
     * scripts read the second message.
     */
    private void metricsSend(String msg) {
        mjsi.metricsData = msg;
        runOnUiThread(new Runnable() {
            @Override  public void run() {

                try {
                    // The page logs the message through DH.metrics.log only when DH and its
                    // metrics member exist.
                    mWebView.evaluateJavascript("(function () { var s = Android.getMetricsData(); if (DH && DH.metrics) { DH.metrics.log('metricsSend', s);} })()", null);
                } catch (Exception e) {
                }

            }
        });
        if (doma) Log.d("DVH", "metricsSend: " + msg);

    }
    /**
     * Reports a message to the page as console.error. Because the text is spliced into a
     * single-quoted script literal, every character that is not a space, letter or digit becomes
     * an underscore, so quotes and backslashes cannot end the literal. For example, it's done
     * becomes EX: it_s done; a null message makes length() throw, giving EX: !!.
     */
    private void exceptionSend(String msg) {
        String s = "EX: ";
        try {
            for (int i=0; i < msg.length(); i++) {
                char c = msg.charAt(i);
                if (  Character.isSpaceChar(c) || Character.isAlphabetic(c) || Character.isDigit(c)) {
                    s = s + c;
                } else {
                    s = s + "_";
                }
            }
        } catch (Exception e) {
            s = s + "!!";
        }
        final String finalMessage = s;
        runOnUiThread(new Runnable() {
            @Override  public void run() {
                try {
                     mWebView.evaluateJavascript("console.error('" + finalMessage + "');", null);
                } catch (Exception e) {

                }

            }
        });
        if (doma) Log.d("DVH", "exceptionSend: " + msg);

    }

    /**
     * Reads the whole URI as text, one char at a time through a buffered reader, decoding with the
     * platform default charset, which is UTF-8 on Android. Used for chooseFile results when
     * readBytes is false; an IOException propagates to the caller, which reports it.
     */
    private String readTextFromUri(Uri uri) throws IOException {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            stringBuilder.append((char) c);
        }
        inputStream.close();
        return stringBuilder.toString();
    }

    /**
     * Returns the type reported by the owning content provider; ContentResolver.getType returns
     * null when the provider reports none.
     */
    private static String getMimeType(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.getType(uri);
    }

    /**
     * Copies the stream into memory until it ends, in 1024-byte chunks; a 2500-byte stream takes
     * reads of 1024, 1024 and 452 bytes. The caller owns the stream and closes it.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }


    public byte[] readBytesFromUri(Uri uri) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            return getBytes(inputStream);
        }
    }


    /**
     * Dispatches the results of the pickers and dialogs started by the bridge. Each request code
     * has its own if rather than an else-if. Results other than RESULT_OK are ignored, except a
     * cancelled chooseFile, which still answers the page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        Log.d("DVH", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, returnIntent);

        // Result of internalFilesAdd: the picked file is copied into the private files directory
        // under the name stored before the picker opened.
        if (requestCode == myJsInterface.READ_REQUEST_CODE_2 && resultCode == Activity.RESULT_OK) {
            Log.d("DVH", "A1");
            if (returnIntent != null) {
                Log.d("DVH", "A2");
                Uri uri = returnIntent.getData();
                byte[] data;
                try {
                    Log.d("DVH", "A3 uri=" + uri.toString() );
                    data = readBytesFromUri(uri);
                    File parentDirectory = new File(MainActivity.this.getFilesDir().getAbsolutePath());
                    // The stored name is whitelisted again here. A rejected name yields an empty
                    // child, which makes the target the files directory itself, so opening the
                    // output stream fails and the failure branch runs. Parent folders are not
                    // created, so a name like img/a.png needs the folder img to exist already.
                    File myExternalFile = new File(parentDirectory, mjsi.whitelistAppFileName(mjsi.internalFilesFilenameToWrite));
                    FileOutputStream fos;
                    Log.d("DVH", "A3");
                    fos = new FileOutputStream(myExternalFile);
                    fos.write(data);
                    fos.close();
                    Log.d("DVH", "Calling Android.internalFilesAddCallback");
                    // On success, the whitelisted name is passed back. It holds only letters,
                    // digits, underscores, dashes, slashes and one dot, so it cannot break the
                    // quoted script literal.
                    mWebView.evaluateJavascript("if (Android.internalFilesAddCallback) { Android.internalFilesAddCallback(true, '" +  mjsi.whitelistAppFileName(mjsi.internalFilesFilenameToWrite) + "'); }", null);


                } catch (IOException e) {
                    mWebView.evaluateJavascript("if (Android.internalFilesAddCallback) { Android.internalFilesAddCallback(false); }", null);
                    Log.e("DVH", "failed to write bytes: " + mjsi.internalFilesFilenameToWrite + " - " + e.getMessage());
                    mjsi.showToast(e.getMessage());

                }
                // Reset so the next back press navigates the page again instead of using default
                // back handling.
                mjsi.normalBack = false;
            }
        }
        // Result of createDocument: the text captured by createDocument is written, in the default
        // charset, to the document the user just created.
        if (requestCode == MY_CREATE_DOCUMENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                Log.d("DVH", "Calling Android.createDocumentCallback");

                if (returnIntent != null) {
                    // The outer catch handles failures outside the stream I/O, such as a null URI
                    // or a null stream from openOutputStream, with the same false callback.
                    try {
                        Uri newUri = returnIntent.getData();
                        try {
                            ContentResolver resolver = getContentResolver();
                            OutputStream outputStream = resolver.openOutputStream(newUri);
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
                            writer.write(mjsi.createDocumentContent);
                            writer.flush();
                            writer.close();
                            Log.d("DVH", "Calling Android.createDocumentCallback");
                            mWebView.evaluateJavascript("if (Android.createDocumentCallback) { Android.createDocumentCallback(true); }", null);

                        } catch (IOException e) {
                            Log.e("DVH", "createDocument error: " + e.getMessage());
                            mjsi.showToast("createDocument error: " + e.getMessage());
                            mWebView.evaluateJavascript("if (Android.createDocumentCallback) { Android.createDocumentCallback(false); }", null);

                        }

                    } catch (Exception e) {
                        mWebView.evaluateJavascript("if (Android.createDocumentCallback) { Android.createDocumentCallback(false); }", null);
                        Log.e("DVH", "createDocument error: " + mjsi.internalFilesFilenameToWrite + " - " + e.getMessage());
                        mjsi.showToast(e.getMessage());

                    }
                    mjsi.normalBack = false;
                }
        }
        // Result of chooseFile. readBytes selects the mode: in byte mode the bytes and MIME type
        // go to mjsi.bytes and mjsi.bytesMimeType while data stays empty; otherwise the text goes
        // to data.
        if (requestCode == mjsi.READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            String data = "";
            if (returnIntent != null) {
                uri = returnIntent.getData();
                try {
                    if (mjsi.readBytes) {
                        mjsi.bytes = readBytesFromUri(uri);
                        mjsi.bytesMimeType = getMimeType(getApplicationContext(), uri);
                    } else {
                        data = readTextFromUri(uri);
                    }
                 } catch (IOException e) {
                    // null data tells the page that reading failed, the same signal the cancel
                    // branch below sends.
                    data = null;
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

                try {
                    mjsi.normalBack = false;

                    mjsi.data       = data;

                    // The page then pulls the text with getData or the type with getBytesMimeType;
                    // the raw bytes stay in mjsi.bytes until fileInternalSaveBytes writes them
                    // out.
                    mWebView.evaluateJavascript( "Android.dataCallback()", null);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
        // A cancelled picker still answers with null data, so a page waiting on dataCallback gets
        // a reply, and back handling returns to the page.
        if (requestCode == mjsi.READ_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            mjsi.normalBack = false;
            mjsi.data       = null;
            mWebView.evaluateJavascript( "Android.dataCallback()", null);
        }

        if (requestCode == MY_PERMISSIONS_REQUEST_RECORD_AUDIO  && resultCode == Activity.RESULT_OK) {
            mWebView.evaluateJavascript( "if (Android.internalPermissionCallback) { Android.internalPermissionCallback('RECORD_AUDIO'); }", null);
        }
        // Result of the speech dialog from internalSpeechRecognitionIntent: the first entry of the
        // results list becomes speechRecognitionData before the page is told to read it.
        if (requestCode == REQUEST_SPEECH_RECOGNIZER && resultCode == Activity.RESULT_OK && returnIntent != null) {
            speechRecognitionData = returnIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
            mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionCallback) { Android.internalSpeechRecognitionCallback(); }", null);
        }


    }

    /**
     * Routes runtime permission answers back to the page. An empty grantResults array, which a
     * cancelled request produces, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Storage: the page's permissionCallback gets the outcome and a toast shows it.
            // mjsi.permissionWriteExternalStorage is not changed here; it keeps the value read in
            // onCreate.
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(thisActivity, "Permission granted", Toast.LENGTH_LONG).show();
                    mWebView.evaluateJavascript( "Android.permissionCallback(true)", null);

                } else {
                    mWebView.evaluateJavascript( "Android.permissionCallback(false)", null);

                    Toast.makeText(thisActivity, "Permission DENIED", Toast.LENGTH_LONG).show();
                }
                break;
             }
            // Microphone: only a grant calls back; a denial produces no callback.
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mWebView.evaluateJavascript( "if (Android.internalPermissionCallback) { Android.internalPermissionCallback('RECORD_AUDIO'); }", null);
                }
                break;
            }
            // Internet: this is the last case, so leaving the block ends the switch without a
            // break.
            case MY_PERMISSIONS_REQUEST_INTERNET: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mWebView.evaluateJavascript( "Android.askPermissionInternetCallback(true)", null);

                } else {
                    mWebView.evaluateJavascript( "Android.askPermissionInternetCallback(false)", null);

                }
            }

        }
    }

    /**
     * Order matters here. The bridge is registered before the first loadUrl so the page sees
     * Android on its first load, and console capture is installed before loading so early messages
     * are kept. The asset-loader client is attached last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the soft keyboard shown; keyboardShow and its sibling methods change this mode
        // later. Failures are ignored.
        try { getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); } catch (Exception e) {}
        mWebView =  findViewById(R.id.webView);
        webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        mjsi = new myJsInterface(this);
        // An injected object becomes visible to a page on that page's next load, which is why this
        // comes before loadUrl; myJsInterface.loadUrl removes and re-adds it for each destination.
        mWebView.addJavascriptInterface(mjsi, "Android");
        mWebView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The start page is a file URL, so file access stays on, while scripts loaded from
            // file URLs may not read other origins.
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Hands the activity, the WebView and the shared console list to BillingInternal.
        BillingInternal.bind(this, mWebView, logMessages);


        mWebView.setWebChromeClient(new WebChromeClient() {
            // Each console message is logged, and is also stored with an HH:mm:ss prefix plus its
            // level, source and line number.
            public boolean onConsoleMessage(ConsoleMessage cm) {
                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                String dstr = df.format(new Date(System.currentTimeMillis()));
                String prefix = dstr + "> ";
                Log.d("DVH", "CONSOLE: " + cm.messageLevel().toString() + "> " + cm.sourceId() + "(" + cm.lineNumber() + "): " + cm.message());
                synchronized (logMessages) {
                    logMessages.add(prefix + cm.messageLevel().toString() + "> " + cm.sourceId() + "(" + cm.lineNumber() + "): " + cm.message() );
                    // Keeps the newest 1000 lines: the 1001st add makes the size 1001, so the
                    // oldest line at index 0 is dropped.
                    if (logMessages.size() > 1000)  logMessages.remove(0);
                }
                return super.onConsoleMessage(cm);
            }
        });

        // Lets page audio or video start without a user tap.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        mWebView.loadUrl("file:///android_asset/android.html");



        // Snapshot read once at start-up; hasPermissionWriteExternalStorage reports this value.
        int permissionCheck = ContextCompat.checkSelfPermission(
                thisActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        mjsi.permissionWriteExternalStorage = permissionCheck == PackageManager.PERMISSION_DENIED ? false : true;


        // The WebView's default user agent; if reading it fails, the exception message is stored
        // instead.
        try {
            originalUserAgent = webSettings.getUserAgentString();
        } catch (Exception e) {
            originalUserAgent = e.getMessage();
        }

        try {
            // files/internal is created if absent, because the InternalStoragePathHandler below
            // serves it and fileInternalSaveBytes writes into it.
            File internalDirectory = new File(thisActivity.getFilesDir(), "internal");
            if (!internalDirectory.exists())  {
                Log.w("DVH", "Creating internal dir");
                internalDirectory.mkdir();
                Log.w("DVH", "Successfully created internal dir " + internalDirectory.getAbsolutePath());
            }
            // Maps /assets/ to packaged assets, /res/ to app resources and /internal/ to
            // files/internal, all under the loader's own domain. Files saved by
            // fileInternalSaveBytes therefore become loadable by the page under /internal/.
            final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                    .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                    .addPathHandler("/res/", new WebViewAssetLoader.ResourcesPathHandler(this))
                    .addPathHandler("/internal/", new WebViewAssetLoader.InternalStoragePathHandler(this, internalDirectory))
                    .build();

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return assetLoader.shouldInterceptRequest(request.getUrl());
                }
            });
        } catch (Exception e) {
            // On failure no client is set, and the WebView keeps its default request handling.
            Log.e("DVH", "Failed to allow internal dir access: " + e.getMessage());
        }

    }

    /**
     * Releases the accelerometer listener that orientationStart may have registered, before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mjsi.mySensorEventListener);
        super.onDestroy();
    }

    /**
     * normalBack is set when the bridge opens a picker or save dialog and cleared in
     * onActivityResult; while it is set, back gets default handling. Otherwise back navigates the
     * WebView to mjsi.back, or to the start page when back is empty. It goes through mjsi.loadUrl,
     * so that method's scheme check and bridge rules apply, and a back URL with another scheme
     * only shows a toast.
     */
    @Override
    public void onBackPressed() {
        if (mjsi.normalBack) {
            super.onBackPressed();
        } else {
            if (!"".equals(mjsi.back)) {
                mjsi.loadUrl(mjsi.back);
            } else {
                mjsi.loadUrl("file:///android_asset/android.html");
            }
        }
    }

    /**
     * Receives events from the SpeechRecognizer built in internalSpeechRecognitionInitCode.
     * Recognizer callbacks arrive on the main thread, so the WebView is called directly.
     */
    protected class SpeechRecognitionListener implements RecognitionListener {

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d("DVH", "SRL onReadyForSpeech, calling internalSpeechRecognitionStartCallback()");
            // Tells the page the microphone is now live.
            mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionStartCallback) { Android.internalSpeechRecognitionStartCallback(); }", null);
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.d("DVH", "SRL onBeginingOfSpeech");
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            Log.d("DVH", "SRL onEndOfSpeech");
        }

        @Override
        public void onError(int errorCode) {
            // Codes not listed in the switch are sent as their decimal text; a code of 12, for
            // instance, is sent as 12. Every resulting value consists of digits, letters or
            // underscores, so it fits inside the quoted script literal.
            String errorMessage = "" + errorCode;
            switch (errorCode) {
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    errorMessage = "ERROR_NETWORK_TIMEOUT";
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    errorMessage = "ERROR_NETWORK";
                    break;
                case SpeechRecognizer.ERROR_AUDIO:
                    errorMessage = "ERROR_AUDIO";
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    errorMessage = "ERROR_SERVER";
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    errorMessage = "ERROR_CLIENT";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    errorMessage = "ERROR_SPEECH_TIMEOUT";
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    errorMessage = "ERROR_NO_MATCH";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    errorMessage = "ERROR_RECOGNIZER_BUSY";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    errorMessage = "ERROR_INSUFFICIENT_PERMISSIONS";
                    break;
            }
            Log.d("DVH", "SRL onError " + errorCode + " " + errorMessage);
            Log.d("DVH", "SRL internalSpeechRecognitionStopCallback()");
            mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionStopCallback) { Android.internalSpeechRecognitionStopCallback('" +errorMessage+ "'); }", null);
            // Missing microphone permission: a toast once per activity instance, plus the
            // permission-missing callback every time it happens.
            if (errorCode == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ) {
                if (!micPermissionsToast) {
                    micPermissionsToast = true;
                    mjsi.showToast("You must allow microphone in options!");
                }
                mWebView.evaluateJavascript( "if (Android.internalPermissionMissingCallback) { Android.internalPermissionMissingCallback('RECORD_AUDIO'); }", null);

            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d("DVH", "SRL onEvent " + eventType);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d("DVH", "SRL onPartialResults");
        }

        /**
         * Stores the first recognition candidate, then fires the stop callback with OK before the
         * data callback, so the page sees listening end before it reads the text.
         */
        @Override
        public void onResults(Bundle results) {
            Log.d("DVH", "SRL onResults");
            ArrayList<String> matches = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            Log.d("DVH",  matches.toString());
            speechRecognitionData = matches.get(0);
            mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionStopCallback) { Android.internalSpeechRecognitionStopCallback('OK'); }", null);
            mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionCallback) { Android.internalSpeechRecognitionCallback(); }", null);

        }


    }

    public class myJsInterface {
        private Context con;
                /**
                 * Request codes for chooseFile and internalFilesAdd, matched in onActivityResult.
                 */
                public static final int READ_REQUEST_CODE = 42;
        public static final int READ_REQUEST_CODE_2 = 43;

        /**
         * Page that back navigates to when normalBack is false; setBack changes it.
         */
        public String back = "file:///android_asset/android.html";
        public String shared = "";
        /**
         * Content of the last file picked by chooseFile in byte mode; fileInternalSaveBytes writes
         * it out.
         */
        public byte[] bytes;
        /**
         * Text of the last file picked by chooseFile, or null after a failure or cancel; the page
         * may also set it through setData.
         */
        public String data = "";

        /**
         * Target name set by internalFilesAdd before its picker opens, and used when the result
         * arrives.
         */
        public String internalFilesFilenameToWrite = "";
        /**
         * Text set by createDocument and written once the user picks the document location.
         */
        public String createDocumentContent = "";
        public String metricsData = "";
        /**
         * Set when the bridge opens a picker or save dialog; while true, onBackPressed uses
         * default handling.
         */
        public Boolean normalBack = false;
        /**
         * Set once in onCreate from the storage permission check.
         */
        public Boolean permissionWriteExternalStorage = false;

        /**
         * Selects byte or text mode for the next chooseFile result.
         */
        public Boolean readBytes = false;
        public String bytesMimeType = "";

        public String billingDetailProductId = "";
        public String billingDetailType = "";
        public String billingDetailPrice = "";
        public long billingDetailPriceAmountMicros = 0;
        public String billingDetailPriceCurrencyCode = "";
        public String billingDetailTitle = "";
        public String billingDetailDescription = "";
        public String billingPurchasesAsyncData = "";

        /**
         * Last mode requested through fullscreen; set on the UI thread.
         */
        public boolean fullscreenIndicator = false;

        /**
         * Guards orientationStart so the accelerometer listener is registered at most once.
         */
        boolean orientationStarted = false;
        /**
         * Latest accelerometer axis values from the sensor listener; 0 until the first event
         * arrives.
         */
        float orientation0 = 0;
        float orientation1 = 0;
        float orientation2 = 0;



        /**
         * Digits for byteArrayToHexString, indexed by a 4-bit value, giving uppercase hex.
         */
        protected final char[] hexArray = "0123456789ABCDEF".toCharArray();


        public  myJsInterface(Context c) {
            con = c;
        }


        /**
         * Reads a packaged asset as text if its name passes the file-name whitelist; otherwise it
         * returns an empty string. The buffer is sized from available() and filled with a single
         * read, then decoded with the default charset. On IOException the empty string is
         * returned.
         */
        @JavascriptInterface
        public String assetFilesReadText(String fileName) {
            if (!validAppFileName(fileName)) {
                Log.e("DVH", "Invalid file name " + fileName);
                return "";
            }

            String text = "";

            try {
                InputStream is = getAssets().open(fileName);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                text = new String(buffer);

            } catch (IOException e) {
                Log.e("DVH", "io ex " + e.getMessage());
            }
            return text;
        }

        /**
         * Both names must equal their whitelisted form, so a/../b.txt or tool.exe is refused
         * before the disk is touched. The result is whatever File.renameTo returns, which is false
         * when the rename does not happen.
         */
        @JavascriptInterface
        public boolean internalFilesRename(String oldRelFile, String newRelFile) {
            try {
                String parent = getFilesDir().getAbsolutePath();
                String validOldRelFile = whitelistAppFileName(oldRelFile);
                if (!validOldRelFile.equals(oldRelFile)) {
                    Log.e("DVH", "Invalid old path " + validOldRelFile);
                    return false;
                }

                String validNewRelFile = whitelistAppFileName(newRelFile);
                if (!validNewRelFile.equals(newRelFile)) {
                    Log.e("DVH", "Invalid new path " + validNewRelFile);
                    return false;
                }

                File oldPath = new File(parent, validOldRelFile);
                File newPath = new File(parent, validNewRelFile);
                return oldPath.renameTo(newPath);
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
                return false;
            }

        }


        /**
         * Deletes one file under the private files directory. Only names that pass the whitelist
         * qualify, and every such name ends in a listed extension, so a bare folder name such as
         * internal is refused.
         */
        @JavascriptInterface
        public boolean internalFilesDelete(String relFile) {
            try {
                String parent = getFilesDir().getAbsolutePath();
                String validRelFile = whitelistAppFileName(relFile);
                if (!validRelFile.equals(relFile)) {
                    Log.e("DVH", "Invalid path " + validRelFile);
                    return false;
                }

                File file = new File(parent, validRelFile);
                return file.delete();
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
                return false;
            }
        }

        /**
         * Lets the user pick any document and copies it into private storage as filename_to_write.
         * The name is stored first so onActivityResult can use it. On the UI thread the name is
         * validated, and only a valid name opens the picker with the given MIME filter. The page
         * learns the outcome of the copy through internalFilesAddCallback.
         */
        @JavascriptInterface
        public void internalFilesAdd(final String filename_to_write, final String filters) {

            internalFilesFilenameToWrite = filename_to_write;

            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (!validAppFileName(filename_to_write)) {
                        mWebView.evaluateJavascript("if (Android.internalFilesAddCallback) { Android.internalFilesAddCallback(false); }", null);
                        return;
                    }
                    try {
                        // From here until a result arrives, back presses get default handling.
                        normalBack = true;
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType(filters);

                        startActivityForResult(intent, READ_REQUEST_CODE_2);


                    } catch (Exception e) {
                        showToast("internalFilesAdd(" + filename_to_write + ", " + filters + ") failed: " + e.getMessage());
                        mWebView.evaluateJavascript("if (Android.internalFilesAddCallback) { Android.internalFilesAddCallback(false); }", null);
                    }
                }
            });


        }

        /**
         * Returns the names of the entries directly inside the private files directory, files and
         * folders alike, joined by newlines without recursion. A file a.txt and a folder internal
         * give a.txt, a newline, then internal, in whatever order listFiles returns. An empty or
         * unreadable directory gives an empty string.
         */
        @JavascriptInterface
        public String internalFilesList() {
            try {
                String parent = getFilesDir().getAbsolutePath();
                File root = new File(parent, "");
                File[] list = root.listFiles();
                if (list == null) return "";
                String s = "";
                for (File f : list) {
                    if (!s.isEmpty()) s = s + '\n';
                    s = s + f.getName();

                }
                return s;
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
                return "";
            }
        }


        /**
         * Returns the absolute path that the given relative name maps to, or an empty string if
         * the name is refused; the file does not need to exist.
         */
        @JavascriptInterface
        public String internalFilesPath(String relFile) {
            try {
                if (!validAppFileName(relFile)) return "";
                String parent = getFilesDir().getAbsolutePath();
                File file = new File(parent, whitelistAppFileName(relFile));
                return file.getAbsolutePath();
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
                return "";
            }
        }

        /**
         * Returns the name unchanged when it is acceptable, and an empty string otherwise. Names
         * containing .., /. or ./ are rejected outright. The rest must be 1 to 900 letters,
         * digits, underscores, dashes or slashes, followed by one dot and a listed extension. The
         * dot is not in the character class, so only one dot is allowed: notes/day1.txt passes,
         * while notes/a.b.txt and run.sh do not.
         */
        public String whitelistAppFileName(String relFileOriginal) {
            // only letters/numbers/dashes/underscores/slashes with one of the expected file extensions are accepted
            try {
                String relFile = relFileOriginal;
                if (relFile.contains("..")) return "";
                if (relFile.contains("/.")) return "";
                if (relFile.contains("./")) return "";
                String regex = "^[a-zA-Z0-9_\\-/]{1,900}\\.(html|js|css|png|jpg|gif|svg|txt|mp3|ogg|ttf|json|mp4|ogv)$";
                Pattern pattern = Pattern.compile(regex);

                Matcher matcher = pattern.matcher(relFile);
                if (matcher.matches()) {
                    if (matcher.group(0).equals(relFile)) {
                        Log.d("DVH", "Valid filename1 '" + relFile + "'");
                        // matches() required the whole input to match, so group 0 is the full
                        // accepted name.
                        return matcher.group(0);
                    }

                    Log.e("DVH", "Invalid filename2 '" + relFile + "' group=" + matcher.group(0)) ;
                    return "";
                }
                Log.e("DVH", "Invalid filename3 '" + relFile + "'");
                return "";
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
                return "";
            }
        }
        /**
         * True when whitelisting leaves the name unchanged; callers use it as a yes-or-no check
         * before touching files.
         */
        public boolean validAppFileName(String relFileOriginal) {
            try {
                if (whitelistAppFileName(relFileOriginal).equals(relFileOriginal)) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
                return false;
            }
        }

        /**
         * Turns pairs of hex digits into bytes, high digit first: 1F gives (1 << 4) + 15 = 31, and
         * FF gives 255, stored as byte -1. An odd length throws. Callers check the characters
         * beforehand, since Character.digit gives -1 for non-hex input.
         */
        public byte[] hexStringToByteArray(String s) throws Exception {
            int len = s.length();
            if (len % 2 != 0) throw new Exception("Hex string does not have even length but " + len);
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i+1), 16));
            }
            return data;
        }




        /**
         * Writes text to a private file, creating any missing parent folders and replacing earlier
         * content; the text is encoded with the default charset. mkdirs returns false when the
         * folders already exist, which is only logged. Returns false for a refused name or on any
         * exception.
         */
        @JavascriptInterface
        public boolean internalFilesWriteText(String relFile, String data) {
            try {
                if (!validAppFileName(relFile)) return false;
                String parent = getFilesDir().getAbsolutePath();
                File file = new File(parent, whitelistAppFileName(relFile));
                Log.d("DVH", "file path=" + file.getPath());
                boolean parentCreated = file.getParentFile().mkdirs();
                if (parentCreated) Log.d("DVH", "parents created"); else Log.d("DVH", "parents not needed");

                FileOutputStream fos = new FileOutputStream(file);
                fos.write(data.getBytes());
                fos.close();

                Log.d("DVH", "done " + file.getAbsolutePath());
                return true;
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
                return false;
            }


        }
        /**
         * Like internalFilesWriteText, but for hex-encoded bytes. The length and the characters
         * are checked before the file is opened, so bad input leaves an existing file untouched.
         * An empty string passes both checks and empties the file.
         */
        @JavascriptInterface
        public boolean internalFilesWriteHex(String relFile, String data) {
            try {
                if (!validAppFileName(relFile)) return false;
                if (data.length() % 2 != 0) {
                    Log.e("DVH", "HEX data must have even length for " + relFile);
                    return false;
                }
                if (!data.matches("[a-fA-F0-9]*")) {
                    Log.e("DVH", "Invalid HEX data " + data + "... for " + relFile);
                    return false;
                }
                String parent = getFilesDir().getAbsolutePath();
                File file = new File(parent, whitelistAppFileName(relFile));
                Log.d("DVH", "file path=" + file.getPath());
                boolean parentCreated = file.getParentFile().mkdirs();
                if (parentCreated) Log.d("DVH", "parents created"); else Log.d("DVH", "parents not needed");

                byte[] bytes = hexStringToByteArray(data);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bytes);
                fos.close();

                Log.d("DVH", "done " + file.getAbsolutePath());
                return true;
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
                return false;
            }

        }
        /**
         * Reads a private text file. A refused name, an empty or missing file (whose length is 0)
         * or a read failure yields an empty string; an exception while forming the path yields
         * null.
         */
        @JavascriptInterface
        public String internalFilesReadText(String relFile) {
            if (!validAppFileName(relFile)) {
                Log.e("DVH", "Invalid file name " + relFile);
                return "";
            }

            File actualFile = null;
            long actualFileSize = -1L;

            try {
                String parent = getFilesDir().getAbsolutePath();
                actualFile = new File(parent, whitelistAppFileName(relFile));
                actualFileSize = actualFile.length();
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
                return null;
            }

            if (actualFileSize < 1 || actualFileSize > Integer.MAX_VALUE) {
                Log.w("DVH", "File is empty or huge: " + actualFile + " length=" + actualFileSize);
                return "";
            }

            try(FileReader reader = new FileReader(actualFile))
            {
                char[] chrs = new char[(int) actualFileSize];     // Cannot be more than 2^31
                // The array is sized in bytes but filled with decoded chars, so multibyte UTF-8
                // text reads fewer chars than its length. A file holding é is 2 bytes but reads as
                // 1 char, which logs an incomplete read and still returns that char.
                int readChars = reader.read(chrs);

                if (readChars != actualFileSize) {
                    Log.e("DVH", "Incomplete read of " + actualFile + ". Read chars " + readChars + " of " + actualFileSize );
                }

                return new String(chrs, 0, readChars);
            }
            catch(Exception e)
            {
                Log.e("DVH", "Failure reading " + relFile +" - " + e.getMessage());
            }

            return "";
        }
        /**
         * Read the bytes of the given file.
         * @param name Path of the file
         * @return Returns a byte[] with information or byte[0] if it couldn't be read.
         */
        public byte[] fileInternalReadBytes(String name){
            try{
                // Expects a full path; internalFilesReadHex passes one built from a whitelisted
                // name. The buffer is sized from available() and filled by a single read.
                File DiskFile = new File(name);
                FileInputStream fileIn = new FileInputStream(DiskFile);
                int size = fileIn.available();
                byte[] buffer = new byte[size];
                fileIn.read(buffer);
                fileIn.close();
                return buffer;

            } catch (IOException e) {
                Log.e("DVH", e.getMessage());
            }
            return new byte[0];
        }

        /**
         * Produces two uppercase hex digits per byte, high nibble first. Masking with 0xFF turns a
         * byte of -1 into 255, giving FF, and 10 gives 0A. An exception, such as one from a null
         * array, yields an empty string.
         */
        public String byteArrayToHexString(byte[] bytes) {
            try {
                char[] hexChars = new char[bytes.length * 2];
                for ( int j = 0; j < bytes.length; j++ ) {
                    int v = bytes[j] & 0xFF;
                    hexChars[j * 2] = hexArray[v >>> 4];
                    hexChars[j * 2 + 1] = hexArray[v & 0x0F];
                }
                return new String(hexChars);
            } catch (Exception e) {
                Log.e("byteArrayToHexString", e.getMessage());
            }
            return "";

        }


        /**
         * Reads a private file and returns it hex-encoded. A missing file makes
         * fileInternalReadBytes return an empty array, so the result is an empty string rather
         * than null; null comes only from an exception here.
         */
        @JavascriptInterface
        public String internalFilesReadHex(String relFile) {
            if (!validAppFileName(relFile)) {
                Log.e("DVH", "Invalid file name " + relFile);
                return "";
            }

            try {
                String parent = getFilesDir().getAbsolutePath();
                File f1 = new File(parent, whitelistAppFileName(relFile));
                byte[] b = fileInternalReadBytes(f1.getPath());
                return byteArrayToHexString(b);
            }
            catch(Exception e)
            {
                Log.e("DVH", e.getMessage());
            }
            return null;
        }


        /**
         * Opens the system save dialog with filename as the suggested title, and writes content to
         * whatever document the user creates. The content is parked in createDocumentContent
         * before posting, and onActivityResult writes it. The name must pass the same whitelist as
         * private files, even though the document is stored elsewhere.
         */
        @JavascriptInterface
        public void createDocument(final String filename, final String content) {
            createDocumentContent = content;
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (!validAppFileName(filename)) {
                        mWebView.evaluateJavascript("if (Android.createDocumentCallback) { Android.createDocumentCallback(false); }", null);
                        return;
                    }
                    try {
                        normalBack = true;

                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        if (filename.endsWith(".txt") || filename.endsWith(".js")) {
                            intent.setType("text/plain");
                        } else {
                            if (filename.endsWith(".json")) {
                                intent.setType("application/json");
                            } else {
                                intent.setType("*/*");
                            }
                        }
                        intent.putExtra(Intent.EXTRA_TITLE, filename);

                        startActivityForResult(intent, MY_CREATE_DOCUMENT_REQUEST_CODE);

                    } catch (Exception e) {
                        showToast("createDocument " + filename + " failed: " + e.getMessage());
                        mWebView.evaluateJavascript("if (Android.createDocumentCallback) { Android.createDocumentCallback(false); }", null);
                    }
                }
            });
        }

        /**
         * Sets or clears the window's full-screen flag on the UI thread, and records the last
         * request in fullscreenIndicator.
         */
        @JavascriptInterface
        public void fullscreen(final boolean aFullScreen) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (aFullScreen) {
                            fullscreenIndicator = true;
                            thisActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        } else {
                            fullscreenIndicator = false;
                            thisActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
            }

        }


        /**
         * True only when an active network exists, is connected and is Wi-Fi; no network, or any
         * exception, gives false.
         */
        @JavascriptInterface
        public boolean isConnectedWifi() {
            try {
                ConnectivityManager cm =
                        (ConnectivityManager) thisActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                //noinspection ConstantConditions
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                return isConnected;
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
            }
            return false;
        }
        /**
         * Same check as isConnectedWifi, but for a mobile data network.
         */
        @JavascriptInterface
        public boolean isConnectedMobile() {
            try {
                ConnectivityManager cm =
                        (ConnectivityManager) thisActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                //noinspection ConstantConditions
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
                return isConnected;
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
            }
            return false;
        }


        /**
         * Registers the accelerometer listener at the normal sensor rate, once per bridge object;
         * onDestroy unregisters it. The flag is set before registering, so even after an exception
         * a second call returns at once.
         */
        @JavascriptInterface
        public void orientationStart() {
            if (orientationStarted) return;
            orientationStarted = true;
            try {
                Log.d("DVH", "a");
                SensorManager mSensorManager = (SensorManager) thisActivity.getSystemService(Context.SENSOR_SERVICE);
                Log.d("DVH", "b");
                mSensorManager.registerListener(mySensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());

            }
        }

        /**
         * Copies up to three values from each accelerometer event into orientation0 to
         * orientation2; for this sensor they are the accelerations along x, y and z in metres per
         * second squared.
         */
        private SensorEventListener mySensorEventListener = new SensorEventListener() {

            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                Log.d("DVH", "onAccuracyChanged");
            }

            public void onSensorChanged(SensorEvent event) {
                if (event.values.length >= 1) orientation0 = event.values[0];
                if (event.values.length >= 2) orientation1 = event.values[1];
                if (event.values.length >= 3) orientation2 = event.values[2];
            }


        };





        /**
         * Polled by the page. Each getter returns the latest stored value, or 0 before the first
         * event or if orientationStart was never called.
         */
        @JavascriptInterface
        public float orientationData0() {
            return orientation0;
        }
        @JavascriptInterface
        public float orientationData1() {
            return orientation1;
        }
        @JavascriptInterface
        public float orientationData2() {
            return orientation2;
        }
        /**
         * Locks the screen to portrait on the UI thread; errors are shown as toasts.
         */
        @JavascriptInterface
        public void portrait() {
            try {
                runOnUiThread(new Runnable() {
                    @Override  public void run() {
                        try {
                            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }


        }



        /**
         * Locks the screen to landscape on the UI thread; errors are shown as toasts.
         */
        @JavascriptInterface
        public void landscape() {
            try {
                runOnUiThread(new Runnable() {
                    @Override  public void run() {
                        try {
                            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }

        }



        /**
         * Reports the storage permission as checked in onCreate, not a fresh check.
         */
        @JavascriptInterface
        public boolean hasPermissionWriteExternalStorage() {
            return permissionWriteExternalStorage;
        }

        @JavascriptInterface
        public int mainSequence() {

            mainSequenceValue = mainSequenceValue -1;
            return mainSequenceValue;
        }

        /**
         * Sets the target for back navigation when normalBack is false. Any string is accepted
         * here, but onBackPressed goes through loadUrl, which only honours http, https and asset
         * URLs.
         */
        @JavascriptInterface
        public void setBack(String string) {
            this.back = string;
        }

        @JavascriptInterface
        public String getBack() {
            return this.back;
        }

        /**
         * Free-form text that the page stores for later; showShared displays it in a toast.
         */
        @JavascriptInterface
        public void setShared(String string) {
            this.shared = string;
        }

        @JavascriptInterface
        public String getShared() {
            return this.shared;
        }

        /**
         * Read by the script that metricsSend evaluates.
         */
        @JavascriptInterface
        public String getMetricsData() {
            return this.metricsData;
        }

        @JavascriptInterface
        public void setData(String string) {
            this.data = string;
        }

        @JavascriptInterface
        public String getData() {
            return this.data;
        }


        /**
         * MIME type of the last byte-mode pick, possibly null.
         */
        @JavascriptInterface
        public String getBytesMimeType() {
            return this.bytesMimeType;
        }



        @JavascriptInterface
        public Boolean getReadBytes() {
            return this.readBytes;
        }


        /**
         * Set before chooseFile to select between byte and text mode.
         */
        @JavascriptInterface
        public void setReadBytes(boolean bool) {
            if (bool) {
                this.readBytes = true;
            } else {
                this.readBytes = false;
            }
        }



        @JavascriptInterface
        public void internalPlayStore(final String app) {

            try {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            String appPackageName = "";
                            if (!app.isEmpty()) appPackageName = app; else appPackageName = MainActivity.this.getPackageName();
                            try {
                                MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }
        }


        /**
         * Navigates the WebView on the UI thread, accepting only http, https and packaged-asset
         * URLs; anything else, such as a content URI, only shows a toast. The bridge is added for
         * asset pages and removed for remote ones, taking effect with the load that follows. An
         * https page therefore loads without Android, and a later asset URL brings it back.
         */
        @JavascriptInterface
        public void loadUrl(final String url) {

            try {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:///android_asset/")) {
                                if (url.startsWith("file:///android_asset/")) mWebView.addJavascriptInterface(mjsi, "Android"); else mWebView.removeJavascriptInterface("Android");
                                mWebView.loadUrl(url);
                            } else {
                                showToast("Unsupported protocol: " + url);
                            }
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }

        }

        /**
         * Clears the WebView cache, including the files on disk.
         */
        @JavascriptInterface
        public void clearCache() {

            try {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            mWebView.clearCache(true);
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }

        }



        /**
         * Reloads the bundled start page, not the current URL.
         */
        @JavascriptInterface
        public void reload() {

            try {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            mWebView.loadUrl("file:///android_asset/android.html");
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }

        }


        /**
         * The WebView always gets the fixed string below. The argument is only stored, so that
         * getUserAgent returns it.
         */
        @JavascriptInterface
        public void setUserAgent(String userAgent) {

            try {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            String ua = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/62.0.3202.94 Chrome/62.0.3202.94 Safari/537.36";
                            webSettings.setUserAgentString(ua);
                            originalUserAgent = userAgent;
                        } catch (Exception e) {
                            showToast(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                showToast(e.getMessage());
            }


        }

        /**
         * Returns the value stored in originalUserAgent, which may differ from what the WebView
         * sends.
         */
        @JavascriptInterface
        public String getUserAgent() {
            return originalUserAgent;
        }


        /**
         * Sanitizes a name for the files-directory root or for Downloads, where
         * whitelistAppFileName would reject it instead. Characters other than letters, digits and
         * _ . ' , ( ) - become underscores, then any run of leading dots becomes a single
         * underscore. For example, ../my file.txt first becomes .._my_file.txt, then
         * __my_file.txt. Slashes never survive, so no subfolder can be named.
         */
        private String whitelistFilename(String filename) {
            String filenameSafe = filename.replaceAll("[^a-zA-Z0-9_\\.\\'\\,\\(\\)\\-]", "_");
            filenameSafe = filenameSafe.replaceAll("^[\\.]+", "_");
            return filenameSafe;
        }

        /**
         * Callable from any thread, because the toast is posted to the UI thread.
         */
        @JavascriptInterface
        public void showToast(final String toast) {

            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Toast.makeText(con, toast, Toast.LENGTH_LONG).show();
                }
            });

        }

        /**
         * Closes the activity on the UI thread.
         */
        @JavascriptInterface
        public void finish() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    thisActivity.finish();
                }
            });

        }
        @JavascriptInterface
        public void showShared() {

            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Toast.makeText(con, shared, Toast.LENGTH_LONG).show();
                }
            });

        }

        /**
         * keyboardShow, keyboardHide and keyboardUnspecified set the window's soft-input state,
         * while keyboardImplicit asks the input method manager to toggle the keyboard.
         */
        @JavascriptInterface
        public void keyboardShow() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });

        }
        @JavascriptInterface
        public void keyboardHide() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });

        }
        @JavascriptInterface
        public void keyboardImplicit() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            });

        }
        @JavascriptInterface
        public void keyboardUnspecified() {
            // keyboardUnspecified SOFT_INPUT_STATE_UNSPECIFIED
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                }
            });

        }
        /**
         * Returns all captured console lines joined by newlines, then empties the list. Both steps
         * hold the list's lock, so a line added by the console client in between is neither lost
         * nor returned twice.
         */
        @JavascriptInterface
        public String consoleData() {
            synchronized (logMessages) {
                String data = TextUtils.join("\n", logMessages);
                logMessages.clear();
                return data;
            }
        }

        /**
         * Opens the document picker for the given MIME type. onActivityResult reads the pick in
         * the mode set by setReadBytes, then calls dataCallback.
         */
        @JavascriptInterface
        public void chooseFile(final String typeStr) {

            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {

                        normalBack = true;
                        Intent intent =  new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType(typeStr);
                        startActivityForResult(intent, READ_REQUEST_CODE);
                    } catch (Exception e) {
                        showToast("chooseFile(" + typeStr + ") failed: " + e.getMessage());
                    }
                }
            });

        }

        /**
         * Returns the absolute path of the private files directory.
         */
        @JavascriptInterface
        public String filesDir() {
            return getFilesDir().getAbsolutePath();
        }

        /**
         * Writes the bytes from the last byte-mode chooseFile into files/internal under a
         * sanitized name, where the asset loader serves them under /internal/. Success calls
         * fileInternalSaveBytesCallback; I/O failures show a toast.
         */
        @JavascriptInterface
        public void fileInternalSaveBytes(final String name) {

            runOnUiThread(new Runnable() {
                @Override public void run() {
                    File dir = MainActivity.this.getFilesDir();
                    File file = new File(dir, "internal/" + whitelistFilename(name));
                    try {
                        FileOutputStream fileOut = new FileOutputStream(file);
                        try {
                            fileOut.write(bytes);
                            fileOut.close();
                            mWebView.evaluateJavascript("Android.fileInternalSaveBytesCallback()", null);
                        } catch (IOException e) {
                            showToast("fileInternalSaveBytes: " + e.getMessage());
                        }
                    } catch (FileNotFoundException e) {
                        showToast("fileInternalSaveBytes: " + e.getMessage());
                    }
                }
            });



        }

        /**
         * Writes text to the root of the private files directory under a sanitized name, replacing
         * earlier content, then calls fileInternalSaveTextCallback. Unlike fileInternalSaveBytes,
         * it does not use the internal folder.
         */
        @JavascriptInterface
        public void fileInternalSaveText(final String name, final String dataFile) {

            runOnUiThread(new Runnable() {
                @Override public void run() {

                    File dir = MainActivity.this.getFilesDir();
                    File file = new File(dir, whitelistFilename(name));
                    try {
                        FileWriter fileOut = new FileWriter(file);
                        fileOut.append(dataFile);
                        fileOut.flush();
                        fileOut.close();
                        mWebView.evaluateJavascript("Android.fileInternalSaveTextCallback()", null);
                    } catch (FileNotFoundException e) {
                        showToast("fileInternalSaveText: " + e.getMessage());
                    } catch (IOException e) {
                        showToast("fileInternalSaveText: " + e.getMessage());
                    }

                }
            });



        }


        /**
         * Hands the URL to the system DownloadManager, which saves into the public Downloads
         * folder under a sanitized name and shows a notification that stays after completion.
         * Errors, such as a malformed request, show a toast.
         */
        @JavascriptInterface
        public void download(final String url, final String filename) {

            runOnUiThread(new Runnable() {
                @Override public void run() {

                    try {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, whitelistFilename(filename));
                        DownloadManager dm = (DownloadManager) MainActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                        dm.enqueue(request);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }

                }
            });



        }





        /**
         * Writes text straight into the public Downloads folder under a sanitized name; on older
         * Android versions this needs the storage permission that
         * askPermissionWriteExternalStorage asks for. The size in the toast counts characters, not
         * bytes, rounded up to thousands: 1500 characters shows Saved 2.0 kB, since Math.ceil
         * yields a double.
         */
        @JavascriptInterface
        public void export(final String data, final String filename) {

            runOnUiThread(new Runnable() {
                @Override public void run() {

                    File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File myFile = new File(root, whitelistFilename(filename));

                    try {
                        myFile.createNewFile();
                        FileOutputStream os = new FileOutputStream(myFile);
                        OutputStreamWriter writer = new OutputStreamWriter(os);
                        writer.append(data);
                        writer.close();
                        os.flush();
                        os.close();
                        showToast("Saved " + Math.ceil(data.length()/1000.0) + " kB to " + whitelistFilename(filename));
                    } catch (Exception e) {
                        showToast("File write failed: " + e.getMessage());
                    }

                }
            });




        }

        /**
         * Answers at once with permissionCallback(true) when the permission is already held.
         * Otherwise it requests the permission, and the answer arrives through
         * onRequestPermissionsResult under its request code.
         */
        @JavascriptInterface
        public void askPermissionWriteExternalStorage() {

            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            mWebView.evaluateJavascript("Android.permissionCallback(true)", null);
                        }

                        if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

                    } catch (Exception e) {
                        Toast.makeText(con, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

        }

        /**
         * Same pattern as the storage request, but for INTERNET, answered through
         * askPermissionInternetCallback. INTERNET is a normal permission, granted at install time
         * when declared, so the immediate true branch is the usual one.
         */
        @JavascriptInterface
        public void askPermissionInternet() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
                            Log.d("DVH", "internet is granted");

                            mWebView.evaluateJavascript("Android.askPermissionInternetCallback(true)", null);
                        } else {
                            Log.d("DVH", "internet is NOT granted");

                            if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.INTERNET}, MY_PERMISSIONS_REQUEST_INTERNET);
                        }

                    } catch (Exception e) {
                        Log.e("DVH", "Error: " + e.getMessage());
                        Toast.makeText(con, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }






        /**
         * Lists the installed voice names one per line, with the trailing newline trimmed, and
         * reports the count through metricsSend. Returns an empty string when tts has not been
         * created, or on error.
         */
        @JavascriptInterface
        public String internalSpeechVoices() {
            if (tts == null) return "";
            try {

                String v = "";
                int count = 0;
                Set<Voice> list = tts.getVoices();
                if (list != null){
                    for (Voice voice : list) {
                        if (voice != null){
                            v = v + voice.getName() + "\n";
                            count++;
                        }
                    }
                }

                metricsSend("ISV: found " + count + " voices");
                return v.trim();
            } catch (Exception e) {
                showToast("ISV: " + e.getMessage());
                return "";
            }
        }


        /**
         * Selects the voice with this exact name on tts. A cached name is reused at once.
         * Otherwise all voices are scanned, each match is selected and cached, and the scan time
         * is logged. When no voice matches, null is returned and the current voice stays.
         */
        private Voice cacheVoice(String name) {
            if (voiceCache.containsKey(name)) {
                Log.d("DVH", "Using cached voice " + name);
                Voice voice = voiceCache.get(name);
                tts.setVoice(voice);
                return voice;
            }

            long t = System.currentTimeMillis();
            Voice found = null;
            for (Voice voice : tts.getVoices()) {
                if (voice.getName().equals(name)) {
                    tts.setVoice(voice);
                    voiceCache.put(name, voice);
                    found = voice;
                }
            }
            Log.d("DVH", "Voice listing of " + name + " took " + (System.currentTimeMillis() - t)+"ms");
            return found;
        }

        /**
         * Queues text to be spoken after the current queue, and fires the start callback first.
         * The text goes into speechBuffer before speak and is also passed as the utterance id, so
         * onDone can find and remove it. Speaking the same text twice queues two equal entries,
         * and each onDone removes one of them.
         */
        @JavascriptInterface
        public void internalSpeech(final String msg, final String accentName) {
            runOnUiThread(new Runnable() {
                @Override  public void run() {
                    try {
                        mWebView.evaluateJavascript("if (Android.internalSpeechStartCallback) { Android.internalSpeechStartCallback(); }", null);
                        cacheVoice(accentName);
                        speechBuffer.add(msg);
                        tts.speak(msg, TextToSpeech.QUEUE_ADD, null, msg);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });

        }

        /**
         * Selects a voice and speaks a single space under the id internalSpeechPrefetchVoice.
         * onDone ignores that id, so speechBuffer and the page callbacks stay unchanged.
         */
        @JavascriptInterface
        public void internalSpeechPrefetchVoice(final String voiceId) {
            runOnUiThread(new Runnable() {
                @Override  public void run() {
                    try {
                        cacheVoice(voiceId);
                        tts.speak(" ", TextToSpeech.QUEUE_ADD, null, "internalSpeechPrefetchVoice");
                        Log.d("DVH", "internalSpeechPrefetchVoice " + voiceId);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }

        /**
         * Creates the text-to-speech engine once. If tts already exists, the page is told true at
         * once. Otherwise the engine is built on the UI thread, requesting a specific engine
         * package by name; on success, onInit attaches utteranceProgressListener before reporting
         * the status to internalSpeechInitCallback.
         */
        @JavascriptInterface
        public void internalSpeechInit() {
            if (tts != null) {
                runOnUiThread(new Runnable() {
                    @Override  public void run() {
                        mWebView.evaluateJavascript("if (Android.internalSpeechInitCallback) { Android.internalSpeechInitCallback(true); }", null);
                    }
                });
                return;
            }

            runOnUiThread(new Runnable() {
                @Override  public void run() {
                    try {
                        TextToSpeech.OnInitListener ttsl = new TextToSpeech.OnInitListener() {

                            @Override
                            public void onInit(int status) {
                                Log.d("DVH", "TTS status " + status);
                                if (status == TextToSpeech.SUCCESS) {
                                    Log.d("DVH", "TTS success");
                                    tts.setOnUtteranceProgressListener(utteranceProgressListener);
                                    mWebView.evaluateJavascript("if (Android.internalSpeechInitCallback) { Android.internalSpeechInitCallback(true); }", null);
                                } else {
                                    Log.d("DVH", "TTS Initilization Failed!");
                                    mWebView.evaluateJavascript("if (Android.internalSpeechInitCallback) { Android.internalSpeechInitCallback(false); }", null);
                                }
                            }

                        };

                        tts = new TextToSpeech(MainActivity.this, ttsl, "com.google.android.tts");
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });



        }

        /**
         * Opens the engine's voice-data installer if some activity resolves the install intent;
         * otherwise a toast says text-to-speech is unavailable.
         */
        @JavascriptInterface
        public void internalSpeechInstallVoices() {
            try {
                PackageManager pm = MainActivity.this.getPackageManager();
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                ResolveInfo resolveInfo = pm.resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo == null) {
                    // Not able to find the activity which should be started for this intent.
                    Toast.makeText(MainActivity.this.getApplicationContext(), "TTS not available!", Toast.LENGTH_LONG).show();
                } else {
                    MainActivity.this.startActivity(installIntent);
                }
            } catch (Exception anfe) {
                showToast("internalSpeechInstallVoices: " + anfe.getMessage());

            }
        }

        /**
         * Passes the engine's fixed limit on input length to internalSpeechMaxLengthCallback as a
         * number literal.
         */
        @JavascriptInterface
        public void internalSpeechMaxLength() {
            runOnUiThread(new Runnable() {
                @Override  public void run() {
                    try {
                        int i = TextToSpeech.getMaxSpeechInputLength();
                        Log.d("DVH", "TTS speechMaxLength " + i);
                        mWebView.evaluateJavascript("Android.internalSpeechMaxLengthCallback(" + i + ")", null);

                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean internalSpeechRecognitionAvailable() {
            return SpeechRecognizer.isRecognitionAvailable(thisActivity);
        }

        /**
         * Prepares text for a single-quoted script literal. Newlines become a backslash followed
         * by n, then only letters, digits, spaces and the characters - _ backslash , . ? ! are
         * kept. So en-US, a newline and de-DE become en-US, backslash, n, de-DE, which the script
         * literal reads back as two lines, while quotes and parentheses are dropped.
         */
        String escapeJsArgument(String s) {
            s = s.replace("\n", "\\n");           // newlines become "\n" escapes
            char t[] = s.toCharArray();
            String o = "";
            for (char c : t) {
                if (   Character.isLetter(c)
                        || Character.isDigit(c)
                        || Character.isSpaceChar(c)
                        || c == '-'
                        || c == '_'
                        || c == '\\'
                        || c == ','
                        || c == '.'
                        || c == '?'
                        || c == '!'
                        ) {
                    o = o + c;
                }
            }
            return o;
        }

        /**
         * Asks the recognizer for its supported languages with an ordered broadcast and returns
         * them asynchronously. The receiver joins the non-blank names, escapes them and passes
         * them to internalSpeechRecognitionVoicesCallback, or passes an empty string when none
         * come back. The checkpoints string grows one letter per step, so a failure report shows
         * how far the call got: an exception from sendOrderedBroadcast reports abde.
         */
        @JavascriptInterface
        public void internalSpeechRecognitionVoices() {
            Log.d("DVH", "isrv a");
            String checkpoints = "a";
            try {

                Log.d("DVH", "isrv 1a");

                checkpoints = checkpoints + "b";

                if (!SpeechRecognizer.isRecognitionAvailable(thisActivity)) {
                    Log.d("DVH", "isrv 1b");

                    checkpoints = checkpoints + "c";
                    showToast("Voice recognition not supported");
                } else {
                    Log.d("DVH", "isrv 1c");

                    checkpoints = checkpoints + "d";
                    BroadcastReceiver langReceiver = new BroadcastReceiver() {
                        List<String> mLanguages;

                        @Override
                        public void onReceive(Context context, Intent intent) {
                            Log.d("DVH", "isrv b");

                            Bundle results = getResultExtras(true);
                            if (results == null) {
                                Log.d("DVH", "isrv c");

                                mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionVoicesCallback) { Android.internalSpeechRecognitionVoicesCallback(''); }", null);
                                metricsSend("ISRV: no voices 1");
                                return;
                            }
                            Log.d("DVH", "isrv d");

                            mLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                            Log.d("DVH", "isrv f");

                            if (mLanguages == null) {

                                Log.d("DVH", "isrv g");

                                mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionVoicesCallback) { Android.internalSpeechRecognitionVoicesCallback(''); }", null);
                                mjsi.showToast("No speech recognition voices available");
                                metricsSend("ISRV: no voices 2");
                                return;
                            }

                            Log.d("DVH", "isrv h");

                            String v = "";
                            int count = 0;
                            // Blank names are skipped; each kept name is trimmed and followed by a
                            // newline, and the final newline is trimmed away afterwards.
                            for (int i = 0; i < mLanguages.size(); i++) {
                                String name =  mLanguages.get(i).trim();
                                if (name.length() > 0) {
                                    v = v + name + "\n";
                                    count++;

                                }
                            }

                            v = v.trim();
                            String key = escapeJsArgument(v.trim());

                            metricsSend("ISRV: found " + count + " rec voices" );
                            runOnUiThread(new Runnable() {
                                @Override  public void run() {
                                    try {
                                        mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionVoicesCallback) { Android.internalSpeechRecognitionVoicesCallback('" + key + "'); }", null);

                                    } catch (Exception e) {
                                        showToast(e.getMessage());
                                    }
                                }
                            });

                        }
                        ;

                    };

                    checkpoints = checkpoints + "e";

                    thisActivity.sendOrderedBroadcast(RecognizerIntent.getVoiceDetailsIntent(thisActivity), null, langReceiver,null, Activity.RESULT_OK, null, null);


                    checkpoints = checkpoints + "f";
                    Log.d("DVH", "isrv 1d");

                }
                checkpoints = checkpoints + "g";
                Log.d("DVH", "isrv 1e");
            } catch (Exception e) {
                Log.d("DVH", "isrv 1f" + checkpoints + e.getMessage());
                metricsSend("ex ISRV: m="+checkpoints + " " + e.getMessage() );
                runOnUiThread(new Runnable() {
                    @Override  public void run() {
                        try {
                            mWebView.evaluateJavascript("if (Android.internalSpeechRecognitionVoicesCallback) { Android.internalSpeechRecognitionVoicesCallback(''); }", null);
                        } catch (Exception ee) {
                            showToast(ee.getMessage());
                        }
                    }
                });

            }
        }

        /**
         * Changes the language of the existing recognizer intent for later startListening calls.
         * Before the recognizer's first start the intent is null, so the name is only recorded in
         * speechRecognitionRecentVoice, and the first start uses its own argument instead.
         */
        @JavascriptInterface
        public void internalSpeechRecognitionVoice(final String name) {
            speechRecognitionRecentVoice = name;
            runOnUiThread(new Runnable() {
                @Override  public void run() {
                    try {
                        if (mSpeechRecognizerIntent != null) {
                            mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, name);
                            Log.d("DVH", "TTS internalSpeechRecognitionVoice " + name);
                        } else {
                            Log.d("DVH", "TTS internalSpeechRecognitionVoice " + name + " not applied because null");
                        }
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }
        @JavascriptInterface
        public String internalSpeechRecognitionData() {
            return speechRecognitionData;
        }

        /**
         * Starts the system speech dialog with a free-form language model and the given prompt;
         * the recognized text returns through onActivityResult, which fires
         * internalSpeechRecognitionCallback.
         */
        @JavascriptInterface
        public void internalSpeechRecognitionIntent(String prompt) {
            Intent intentSpeech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intentSpeech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intentSpeech.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
            startActivityForResult(intentSpeech, REQUEST_SPEECH_RECOGNIZER);
        }

        /**
         * Builds the recognizer, its intent and its listener, but only when a voice recognition
         * service is set in secure settings. With none set, the first attempt shows a toast and
         * opens voice input settings, later attempts stay silent, and the recognizer stays null in
         * both cases. The language v is fixed into the intent here.
         */
        private void internalSpeechRecognitionInitCode(String v) {
            String recognitionService = Settings.Secure.getString(thisActivity.getContentResolver(), "voice_recognition_service");
            Log.d("DVH", "voice_recognition_service is " + recognitionService);

            if (TextUtils.isEmpty(recognitionService)) {
                if (!vrsToast) {
                    vrsToast = true;
                    showToast("Please choose \"Voice recognition service\"");
                    internalSpeechRecognitionSettingsIntent();
                }
                return;
            } else {

                mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(thisActivity);
                mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, thisActivity.getPackageName());
                mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, v);

                SpeechRecognitionListener lis = new SpeechRecognitionListener();
                mSpeechRecognizer.setRecognitionListener(lis);
                Log.w("DVH", "setRecognitionListener called!");
            }
        }

        /**
         * Starts listening on the UI thread, since SpeechRecognizer must be used from the main
         * thread. The recognizer is built on first use with v as its language; later calls ignore
         * v and reuse the existing intent.
         */
        @JavascriptInterface
        public void internalSpeechRecognitionStart(final String v) {
            Log.d("DVH", "internalSpeechRecognitionStart " + v);
            runOnUiThread(new Runnable() {
                @Override  public void run() {
                    try {
                        if (mSpeechRecognizer == null) internalSpeechRecognitionInitCode(v);
                        mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });


        }

        /**
         * Stops capturing audio while still letting the recognizer deliver results; does nothing
         * before the recognizer exists.
         */
        @JavascriptInterface
        public void internalSpeechRecognitionStop() {
            Log.d("DVH", "internalSpeechRecognitionStop");
            runOnUiThread(new Runnable() {
                @Override  public void run() {
                    try {
                        if (mSpeechRecognizer != null) {
                          mSpeechRecognizer.stopListening();
                        }
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }

        /**
         * Aborts recognition without delivering results; does nothing before the recognizer
         * exists.
         */
        @JavascriptInterface
        public void internalSpeechRecognitionCancel() {
            Log.d("DVH", "internalSpeechRecognitionCancel");
            runOnUiThread(new Runnable() {
                @Override  public void run() {
                    try {
                        if (mSpeechRecognizer != null) {
                            mSpeechRecognizer.cancel();
                        }
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                }
            });
        }

        /**
         * Opens the voice input settings screen. Request code 0 has no branch in onActivityResult,
         * so the screen's return is ignored.
         */
        @JavascriptInterface
        public void internalSpeechRecognitionSettingsIntent() {
            try {
                Intent intent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);

                startActivityForResult(intent, 0);

            } catch (Exception e) {
                showToast(e.getMessage());
            }
        }

        /**
         * Checks the microphone permission afresh on every call; an error shows a toast and gives
         * false.
         */
        @JavascriptInterface
        public boolean internalPermissionRecordAudioAllowed() {
            try {
                int permissionCheck = ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.RECORD_AUDIO);
               if (permissionCheck == PackageManager.PERMISSION_GRANTED) return true;
            } catch (Exception e) {
                showToast(e.getMessage());
            }
            return false;
        }
        /**
         * Always returns false at once. The real answer comes later through
         * onRequestPermissionsResult, which calls internalPermissionCallback with RECORD_AUDIO
         * only when the permission is granted.
         */
        @JavascriptInterface
        public boolean internalPermissionRecordAudioRequest() {
            try {
                ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            } catch (Exception e) {
                showToast(e.getMessage());
            }
            return false;
        }

        @JavascriptInterface
        public String getBuild() {
            return "2017-11-30T14:05:59 build 15";

        }

        @JavascriptInterface
        public boolean isReal() {
            return true;
        }




    }
}
