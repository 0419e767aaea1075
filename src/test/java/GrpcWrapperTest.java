/*
 * Checks the app from the JavaScript side: each test calls actions on the registered plugin
 * through a fresh Start host and reads what Cordova hands back to each callback. Recognition and
 * media playback are simulated by Robolectric shadows, and time only passes when a test idles the
 * main looper. Answers are compared as the plugin results' messages, so strings appear JSON-quoted
 * and statuses as "1" or "0".
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.List;
import java.util.stream.Collectors;

/** The jobs, from JavaScript's actions through the GrpcWrapper that Cordova registered to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class GrpcWrapperTest {

    /**
     * A new host per test, so recorded players and callbacks never carry over between tests.
     */
    final Start app = new Start();

    @Before
    public void launch() {
        app.launch();
    }

    /**
     * Lists the messages in the order they were sent; an empty list means the action has not
     * answered yet.
     */
    static List<String> sent(Start.Callback callback) {
        return callback.results.stream().map(PluginResult::getMessage).collect(Collectors.toList());
    }

    @Test
    public void theAppStartsWithThePluginRegisteredAndTheStartPageLoaded() {
        assertNotNull(app.plugin);
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) app.activity.findViewById(100)).getLastLoadedUrl());
    }

    @Test
    public void anUnknownActionIsInvalid() throws Exception {
        // The plugin rejects an unknown action by returning false, and sends nothing.
        assertFalse(app.plugin.execute("anything", new JSONArray(), new Start.Callback("anything", app.plugin.webView)));
    }

    @Test
    public void onTapAnswersTheBestMatchHeardInTheChosenLanguageAndTime() throws Exception {
        // Setters are expected to answer "1" at once, and their values shape the next tap's
        // request.
        assertEquals(List.of("1"), sent(app.run("onInputVoiceLanguage", "[\"fr-FR\"]")));
        assertEquals(List.of("1"), sent(app.run("onSetListenerSec", "[4]")));
        Start.Callback tap = app.run("onTap", "[]");
        app.say("bonjour", "bon jour");
        // Only the first, best match is answered, as a JSON string.
        assertEquals(List.of("\"bonjour\""), sent(tap));
        Intent request = app.lastRequest();
        assertEquals("fr-FR", request.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Four seconds reach the recognizer as 4000 ms.
        assertEquals(4000, request.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 0));
    }

    @Test
    public void onSpeakingWaitsForTheNextTextAndARecognitionErrorAnswersEmpty() throws Exception {
        app.run("onTap", "[]");
        // onSpeaking sends nothing of its own; it answers with the next recognized text.
        Start.Callback waiting = app.run("onSpeaking", "[]");
        assertEquals(List.of(), sent(waiting));
        app.say("hello");
        assertEquals(List.of("\"hello\""), sent(waiting));
        Start.Callback tap = app.run("onTap", "[]");
        // An error after a tap answers that tap with an empty string rather than leaving it open.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(List.of("\"\""), sent(tap));
    }

    @Test
    public void missingEmptyOrNegativeValuesAreAnswered0AndANonNumberThrows() throws Exception {
        // Each of these lacks a needed value: a missing language, a negative seconds value, an
        // output language with no voice, or empty text; each one must answer "0".
        String[][] calls = {{"onInputVoiceLanguage", "[]"}, {"onSetListenerSec", "[-1]"}, {"onSetRepromptSec", "[]"},
                {"onOutputVoiceLanguage", "[\"en-GB\"]"}, {"onStartGrpcTextToSpeech", "[\"\"]"}};
        for (String[] call : calls) {
            assertEquals(call[0] + call[1], List.of("0"), sent(app.run(call[0], call[1])));
        }
        // A rejected reply must not even create a player.
        assertTrue(app.players.isEmpty());
        assertThrows(JSONException.class, () -> app.run("onSetListenerSec", "[\"a\"]"));
    }

    @Test
    public void aReplyPlaysTheChosenProvidersVoiceThenAnswers1() throws Exception {
        // A language and voice pair is accepted and shows up in the next reply's query.
        assertEquals(List.of("1"), sent(app.run("onOutputVoiceLanguage", "[\"en-GB\", \"Amy\"]")));
        Start.Callback reply = app.run("onStartGrpcTextToSpeech", "[\"Hello there\"]");
        assertEquals("http://localhost/google-tts?text=Hello%20there&language=en-GB&voice=Amy",
                app.players.get(0).getSourceUri().toString());
        assertEquals(List.of(), sent(reply));
        // The launch gives every clip a 1000 ms length, so one second of idling plays it to its
        // end.
        app.await(1);
        assertEquals(List.of("1"), sent(reply));
        app.run("onStartGrpcTextToSpeech", "[\"Hi\", true]");
        // Only a real JSON boolean picks the other provider; the string "true" keeps the default
        // URL.
        app.run("onStartGrpcTextToSpeech", "[\"Hi\", \"true\"]");
        assertTrue(app.players.get(1).getSourceUri().toString().startsWith("http://localhost/amazon-tts?"));
        assertTrue(app.players.get(2).getSourceUri().toString().startsWith("http://localhost/google-tts?"));
    }

    @Test
    public void aReplyThatCannotBeFetchedAnswers0() throws Exception {
        // With no media info for any source, the reply can't be prepared, so it answers "0" at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        assertEquals(List.of("0"), sent(app.run("onStartGrpcTextToSpeech", "[\"Hello\"]")));
    }

    @Test
    public void onStopSpeakingStopsTheReplyAndAnswers1() throws Exception {
        Start.Callback reply = app.run("onStartGrpcTextToSpeech", "[\"Hello\"]");
        // Stopped half-way through the 1000 ms clip; END means the player was released.
        app.await(0.5);
        Start.Callback stop = app.run("onStopSpeaking", "[]");
        assertEquals(ShadowMediaPlayer.State.END, app.players.get(0).getState());
        app.await(2);
        assertEquals(List.of("1"), sent(stop));
        // Even two seconds past the clip's end the stopped reply never answers, while the stop
        // itself answers "1".
        assertEquals(List.of(), sent(reply));
    }

    @Test
    public void theMicListensAgainRepromptSecondsAfterAReply() throws Exception {
        // The clip ends after 1 s and the reprompt waits 2 s more, so the mic re-opens at 3 s: at
        // 2.9 s the request is still the tap's, and at 3.1 s a new one has been made.
        app.run("onSetRepromptSec", "[2]");
        app.run("onTap", "[]");
        Intent tapped = app.lastRequest();
        app.run("onStartGrpcTextToSpeech", "[\"Hello\"]");
        app.await(2.9);
        assertSame(tapped, app.lastRequest());
        app.await(0.2);
        assertNotSame(tapped, app.lastRequest());
    }
}
