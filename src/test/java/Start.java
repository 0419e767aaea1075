/*
 * Hosts the app under Robolectric and drives its plugin the way JavaScript calls would. launch
 * must run first: it grants the mic, gives every media source a fixed length and records each
 * player created, then builds MainActivity and finds its plugin. run, say, await and lastRequest
 * then act on that state, and the same helpers serve the tests. The start test reads a
 * semicolon-separated script of steps from a system property and prints what the simulated device
 * does after each step.
 */
import static org.robolectric.Shadows.shadowOf;

import ai.zalratia.libro.chat.GrpcWrapper;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.conversightai.parkslibro.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric is the device. It launches MainActivity, and runs the steps of -Dsteps on the GrpcWrapper
 * that Cordova registered, as JavaScript's cordova.exec would. The tests use the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Shadows of every player the app creates, in creation order, filled by the create listener
     * set in launch.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    MainActivity activity;
    GrpcWrapper plugin;

    /** JavaScript's callback: prints each result that Cordova hands on to it, and keeps it. */
    static class Callback extends CallbackContext {
        final List<PluginResult> results = new ArrayList<>();

        Callback(String action, CordovaWebView webView) {
            super(action, webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Once the context has finished, later results are neither kept nor printed, so a test
            // sees only what JavaScript would receive.
            if (!isFinished()) {
                results.add(result);
                // The status is printed by name, found from its ordinal in the enum's values.
                System.out.println(getCallbackId() + " -> " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
            }
            super.sendPluginResult(result);
        }
    }

    void launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every source gets a 1000 ms length, which is why one second of idling plays a reply to
        // its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered before the activity is built, so no player escapes the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = (GrpcWrapper) ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView()
                .getPluginManager().getPlugin("GrpcWrapper");
    }

    Callback run(String action, String args) throws Exception {
        // A fresh callback per call; it is returned even for an invalid action, and then stays
        // empty.
        Callback callback = new Callback(action, plugin.webView);
        if (!plugin.execute(action, new JSONArray(args), callback)) {
            System.out.println(action + " -> invalid action");
        }
        return callback;
    }

    /** The user speaks into the mic: the speech service recognizes these texts, the best first. */
    void say(String... texts) {
        Bundle results = new Bundle();
        // The first text is the best match, as the recognizer orders its results.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(texts)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    Intent lastRequest() {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Null until the first tap has created a recognizer.
        return recognizer == null ? null : shadowOf(recognizer).getLastRecognizerIntent();
    }

    void await(double seconds) {
        // Runs every main-thread task that falls due within the time, such as a clip's end or a
        // queued reprompt; for example 0.5 gives 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    @Test
    public void start() throws Exception {
        launch();
        Intent printed = null;
        int played = 0;
        // Each step is an action and its JSON arguments, split at the first space; for example
        // "onTap; say hello; wait 1" taps, hears hello, then idles one second.
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split(" ", 2);
            // An action given without arguments gets an empty JSON array.
            String rest = words.length > 1 ? words[1] : "[]";
            try {
                if (words[0].equals("say")) {
                    say(rest);
                } else if (words[0].equals("wait")) {
                    await(Double.parseDouble(rest));
                } else if (!words[0].isEmpty()) {
                    run(words[0], rest);
                }
            } catch (Exception e) {
                // A failing step is printed and the script carries on with the next one.
                System.out.println(step.trim() + " -> " + e);
            }
            Intent request = lastRequest();
            // Checked by identity, so each new recognition request is printed once, right after
            // the step that made it.
            if (request != null && request != printed) {
                printed = request;
                System.out.println("device: listens in " + request.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE) + " for "
                        + request.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 0) + " ms");
            }
            // Prints every player created since the last step, each one once.
            while (played < players.size()) {
                System.out.println("device: plays " + players.get(played++).getSourceUri());
            }
        }
    }
}
