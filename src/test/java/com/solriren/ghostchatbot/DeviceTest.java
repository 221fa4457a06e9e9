package com.solriren.ghostchatbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Permissions, screen, network, motion, text to speech and speech recognition. */
public class DeviceTest extends AppTestBase {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /** Answers the permission dialog that the app opened, as the system does. */
    private void answerPermission(int requestCode, int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    @Test
    public void permissionAnswersReachTheirCallbacks() {
        android.askPermissionWriteExternalStorage();
        answerPermission(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, GRANTED);
        assertEquals(1, calls("Android.permissionCallback(true)").size());
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        android.askPermissionWriteExternalStorage();
        answerPermission(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, DENIED);
        assertEquals(1, calls("Android.permissionCallback(false)").size());
        assertEquals("Permission DENIED", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.askPermissionWriteExternalStorage();
        idle();
        assertEquals(2, calls("Android.permissionCallback(true)").size());

        android.askPermissionInternet();
        answerPermission(MainActivity.MY_PERMISSIONS_REQUEST_INTERNET, DENIED);
        assertEquals(1, calls("Android.askPermissionInternetCallback(false)").size());
        assertTrue(calls("internalPermissionCallback").isEmpty());

        assertFalse(android.internalPermissionRecordAudioAllowed());
        android.internalPermissionRecordAudioRequest();
        answerPermission(MainActivity.MY_PERMISSIONS_REQUEST_RECORD_AUDIO, GRANTED);
        assertEquals(1, calls("Android.internalPermissionCallback('RECORD_AUDIO')").size());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(android.internalPermissionRecordAudioAllowed());
    }

    @Test
    public void screenModesReachTheWindow() {
        android.fullscreen(true);
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        android.fullscreen(false);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        android.portrait();
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        android.landscape();
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        android.keyboardHide();
        idle();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN, shadowOf(activity.getWindow()).getSoftInputMode());
        android.keyboardShow();
        idle();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE, shadowOf(activity.getWindow()).getSoftInputMode());
        android.keyboardUnspecified();
        idle();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED, shadowOf(activity.getWindow()).getSoftInputMode());
        android.keyboardImplicit();
        idle();
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void wifiAndMobileAreToldApart() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(android.isConnectedWifi());
        assertFalse(android.isConnectedMobile());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(android.isConnectedWifi());
        assertTrue(android.isConnectedMobile());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(android.isConnectedMobile());
    }

    @Test
    public void orientationGivesTheAccelerometersLatestValues() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        android.orientationStart();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1.5f, -2f, 9.8f}).build());
        assertEquals(1.5f, android.orientationData0(), 0f);
        assertEquals(-2f, android.orientationData1(), 0f);
        assertEquals(9.8f, android.orientationData2(), 0f);
    }

    @Test
    public void textToSpeechInitsListsVoicesAndSpeaksWithCallbacks() {
        android.internalSpeechInstallVoices();
        assertEquals("TTS not available!", ShadowToast.getTextOfLatestToast());
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-one", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null));
        android.internalSpeechInit();
        idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(1, calls("Android.internalSpeechInitCallback(true)").size());
        assertEquals("en-us-x-one", android.internalSpeechVoices());
        assertEquals("ISV: found 1 voices", android.getMetricsData());

        android.internalSpeech("Hello", "en-us-x-one");
        android.internalSpeech("World", "en-us-x-one");
        idle();
        assertEquals(Arrays.asList("Hello", "World"), shadowOf(tts).getSpokenTextList());
        assertEquals("en-us-x-one", shadowOf(tts).getCurrentVoice().getName());
        assertEquals(2, calls("Android.internalSpeechStartCallback()").size());
        assertEquals(1, calls("Android.internalSpeechPartialCallback()").size());
        assertEquals(1, calls("Android.internalSpeechStopCallback()").size());
        android.internalSpeechPrefetchVoice("en-us-x-one");
        idle();
        assertEquals(" ", shadowOf(tts).getLastSpokenText());
        assertEquals(1, calls("Android.internalSpeechStopCallback()").size());

        android.internalSpeechMaxLength();
        idle();
        assertEquals(1, calls("Android.internalSpeechMaxLengthCallback(" + TextToSpeech.getMaxSpeechInputLength() + ")").size());
    }

    private void offerRecognitionService() {
        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    @Test
    public void recognitionWithoutAChosenServiceOpensTheSettings() {
        android.internalSpeechRecognitionStart("en-US");
        idle();
        assertTrue(ShadowToast.showedToast("Please choose \"Voice recognition service\""));
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void recognitionListensAndReportsResultsAndErrors() {
        assertFalse(android.internalSpeechRecognitionAvailable());
        offerRecognitionService();
        assertTrue(android.internalSpeechRecognitionAvailable());
        Settings.Secure.putString(activity.getContentResolver(), "voice_recognition_service", "com.example.voice/.Recognizer");
        android.internalSpeechRecognitionStart("en-US");
        idle();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello there", "hello")));
        recognizer.triggerOnResults(results);
        assertEquals("hello there", android.internalSpeechRecognitionData());
        assertEquals(1, calls("Android.internalSpeechRecognitionStartCallback()").size());
        assertEquals(1, calls("Android.internalSpeechRecognitionStopCallback('OK')").size());
        assertEquals(1, calls("Android.internalSpeechRecognitionCallback()").size());

        android.internalSpeechRecognitionVoice("de-DE");
        android.internalSpeechRecognitionStart("ignored");
        idle();
        assertEquals("de-DE", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(1, calls("Android.internalSpeechRecognitionStopCallback('ERROR_NO_MATCH')").size());
        recognizer.triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals(1, calls("Android.internalSpeechRecognitionStopCallback('ERROR_INSUFFICIENT_PERMISSIONS')").size());
        assertEquals(1, calls("Android.internalPermissionMissingCallback('RECORD_AUDIO')").size());
        assertEquals("You must allow microphone in options!", ShadowToast.getTextOfLatestToast());
        android.internalSpeechRecognitionStop();
        android.internalSpeechRecognitionCancel();
        idle();
        assertEquals("You must allow microphone in options!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recognitionLanguagesArriveFromTheDetailsBroadcast() {
        offerRecognitionService();
        Intent webSearch = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
        ResolveInfo search = new ResolveInfo();
        search.activityInfo = new ActivityInfo();
        search.activityInfo.packageName = "com.example.voice";
        search.activityInfo.name = "Search";
        search.activityInfo.metaData = new Bundle();
        search.activityInfo.metaData.putString(RecognizerIntent.DETAILS_META_DATA, "com.example.voice.Details");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(webSearch, search);
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
                        new ArrayList<>(Arrays.asList("en-US", "de-DE")));
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        android.internalSpeechRecognitionVoices();
        idle();
        assertEquals(1, calls("Android.internalSpeechRecognitionVoicesCallback('en-US\\nde-DE')").size());
    }

    @Test
    public void recognitionDialogResultReachesTheDataAndCallback() {
        android.internalSpeechRecognitionIntent("Say something");
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SPEECH_RECOGNIZER, dialog.requestCode);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, dialog.intent.getAction());
        assertEquals("Say something", dialog.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        activity.onActivityResult(dialog.requestCode, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("dictated text"))));
        assertEquals("dictated text", android.internalSpeechRecognitionData());
        assertEquals(1, calls("Android.internalSpeechRecognitionCallback()").size());

        android.internalSpeechRecognitionSettingsIntent();
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
