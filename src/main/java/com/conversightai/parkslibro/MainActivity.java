/*
 * Runs the app's start page and the voice features behind it: a mic tap starts speech recognition,
 * and a reply is spoken by streaming audio from a text-to-speech URL. The recognizer's callbacks
 * and the reprompt both report to the last listener given to setMicTapAction, so a tap must come
 * before any recognition event. The language, listening-time, voice and reprompt setters only
 * store values that are read on the next tap or reply. When a reply finishes, finishReply releases
 * its player and can queue a delayed reprompt that taps the mic again.
 */
package com.conversightai.parkslibro;

import ai.zalratia.libro.chat.library.BaseActivity;
import ai.zalratia.libro.chat.library.listener.VoiceManagerListener;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.IOException;
import java.util.Locale;

/**
 * The app's launcher: Cordova's start page, and the voice features that GrpcWrapper hands on, speech recognition
 * on a mic tap and the cloud voice that speaks replies.
 */
public class MainActivity extends BaseActivity implements RecognitionListener {

    private VoiceManagerListener micListener;
    private SpeechRecognizer speechRecognizer;
    private MediaPlayer mediaPlayer;
    /**
     * Both languages default to the device locale's tag, as read when the activity is constructed,
     * until a setter replaces them.
     */
    private String inputLanguageCode = Locale.getDefault().toLanguageTag();
    private String outputLanguageCode = Locale.getDefault().toLanguageTag();
    private String voiceName = "";
    /**
     * Seconds, sent as the recognizer's minimum input length; at 0 the request asks for no
     * minimum.
     */
    private int listenerSec = 0;
    /** Negative: the mic doesn't re-open after a reply. */
    private int repromptSec = -1;
    /**
     * Every delayed reprompt goes through this main-thread handler, so onStopSpeaking can cancel
     * it with removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-opens the mic for whichever listener tapped last, so reprompt is only queued once
     * micListener is set.
     */
    private final Runnable reprompt = () -> setMicTapAction(micListener);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RECORD_AUDIO is requested right at start so that the recognizer can use the mic on the
        // first tap.
        loadUrl(launchUrl);
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
    }

    public void setMicTapAction(VoiceManagerListener listener) {
        // Must be stored before startListening, since every RecognitionListener callback below
        // reports to micListener.
        micListener = listener;
        listener.onMicActive();
        // Broadcasts a stop command so that music playing elsewhere doesn't drown out the user
        // while listening.
        Intent pauseMusic = new Intent(SERVICECMD);
        pauseMusic.putExtra(CMDNAME, CMDSTOP);
        sendBroadcast(pauseMusic);
        runOnUiThread(() -> {
            // The recognizer is created once, lazily, on the main thread, which SpeechRecognizer
            // requires; later taps reuse it.
            if (speechRecognizer == null) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                speechRecognizer.setRecognitionListener(this);
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, inputLanguageCode);
            // The long multiply keeps large values from overflowing; for example 4 seconds gives
            // 4000 ms.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, listenerSec * 1000L);
            speechRecognizer.startListening(intent);
        });
    }

    public void onSetInputLanguageCode(String languageCode) {
        inputLanguageCode = languageCode;
    }

    public void onSetListenerSec(int sec) {
        listenerSec = sec;
    }

    public void onSetOutputLanguageCode(String languageCode) {
        outputLanguageCode = languageCode;
    }

    public void onSetVoiceName(String name) {
        voiceName = name;
    }

    public void onSetRepromptSec(int sec) {
        repromptSec = sec;
    }

    public void startTTSCloudTextChatVoice(VoiceManagerListener listener, String text, boolean useAmazon) {
        // The flag picks which of two preference URLs to use; appendQueryParameter encodes each
        // value, so "Hello there" is sent as Hello%20there.
        Uri uri = Uri.parse(preferences.getString(useAmazon ? "AmazonTtsUrl" : "GoogleTtsUrl", "")).buildUpon()
                .appendQueryParameter("text", text)
                .appendQueryParameter("language", outputLanguageCode)
                .appendQueryParameter("voice", voiceName)
                .build();
        runOnUiThread(() -> {
            // Already on the UI thread here, so this runs at once and releases any earlier reply
            // before the new player replaces it.
            onStopSpeaking();
            MediaPlayer player = new MediaPlayer();
            mediaPlayer = player;
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mp -> finishReply(listener, 1));
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and status 0 is reported once.
            player.setOnErrorListener((mp, what, extra) -> {
                finishReply(listener, 0);
                return true;
            });
            try {
                player.setDataSource(this, uri);
                player.prepareAsync();
            } catch (IOException | IllegalArgumentException e) {
                finishReply(listener, 0);
            }
        });
    }

    /** Releases the player and reports the status; after a finished reply (1) the mic re-opens when set to. */
    private void finishReply(VoiceManagerListener listener, int status) {
        // Releasing first also drops any pending reprompt, so the one posted below is the only one
        // queued.
        onStopSpeaking();
        listener.onGoogleTtsSpeakFinished(status);
        // Only a reply that played to its end re-opens the mic, and only after a tap; for example,
        // with repromptSec 2 the mic re-opens 2000 ms after the clip ends.
        if (status == 1 && repromptSec >= 0 && micListener != null) {
            handler.postDelayed(reprompt, repromptSec * 1000L);
        }
    }

    /** Stops and releases the reply that is playing, and drops a pending reprompt. */
    public void onStopSpeaking() {
        runOnUiThread(() -> {
            handler.removeCallbacks(reprompt);
            if (mediaPlayer != null) {
                // Released without a completion callback, so a stopped reply never reports a
                // status to its listener; setting the field to null makes a second stop a no-op.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        });
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        micListener.onMicListen();
    }

    @Override
    public void onBeginningOfSpeech() {
        micListener.onMicSpeak();
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        micListener.onMicProcess();
    }

    @Override
    public void onError(int error) {
        // Any recognition error is answered as empty text, so the caller always gets one response
        // per tap.
        micListener.onMicTextResponse("");
    }

    @Override
    public void onResults(Bundle results) {
        // The first entry of the results list is the recognizer's best match; the others are
        // dropped.
        micListener.onMicTextResponse(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0));
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
