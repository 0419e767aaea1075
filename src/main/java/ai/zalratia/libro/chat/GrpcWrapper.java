/*
 * Bridges JavaScript calls from Cordova to the host MainActivity's voice features and reports
 * voice events back. execute routes each action name to a handler. The setters check their
 * arguments and forward valid values to MainActivity. They answer at once with 1, or with 0 when
 * input is missing or the activity is of another type. onTap and onStartGrpcTextToSpeech register
 * this object as the activity's listener and keep the callback in rootCommand, where
 * onMicTextResponse and onGoogleTtsSpeakFinished later deliver results. Handlers that reach the
 * activity first check that it is a MainActivity.
 */
package ai.zalratia.libro.chat;

import ai.zalratia.libro.chat.library.listener.VoiceManagerListener;

import android.util.Log;

import com.conversightai.parkslibro.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GrpcWrapper extends CordovaPlugin implements VoiceManagerListener {

    /**
     * Callback from the most recent action that stored one. Voice listener events are reported on
     * it, and each such action replaces it; the setters, answered at once, leave it.
     */
    CallbackContext rootCommand = null;

    @Override
    public void onMicTextResponse(String question) {
        Log.e("GrpcWrapper", "onMicTextResponse = " + question);
        if (rootCommand != null)
            rootCommand.success(question);
    }

    /**
     * The remaining mic state events are accepted but not passed on to JavaScript.
     */
    @Override
    public void onMicSpeak() {
    }

    @Override
    public void onMicActive() {
    }

    @Override
    public void onMicListen() {
    }

    @Override
    public void onMicProcess() {
    }

    @Override
    public void onGoogleTtsSpeakFinished(int status) {
        // Unlike onMicTextResponse, this returns before logging when no callback is stored, so the
        // status is dropped without a trace.
        if (rootCommand == null) return;
        Log.e("GrpcWrapper", "onGoogleTtsSpeakFinished = " + status);
        rootCommand.success(status);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e("execute", "action => " + action);

        // Returning true tells Cordova the action was handled, even when the reply comes later
        // from a listener event; false for any other name lets Cordova report an unknown action.
        if (action.equals("onTap")) {
            this.onTap(args, callbackContext);
            return true;
        } else if (action.equals("onStartGrpcTextToSpeech")) {
            this.onStartGrpcTextToSpeech(args, callbackContext);
            return true;
        } else if (action.equals("onSpeaking")) {
            this.onSpeaking(callbackContext);
            return true;
        } else if (action.equals("onStopSpeaking")) {
            this.onStopSpeaking(callbackContext);
            return true;
        } else if (action.equals("onSetListenerSec")) {
            this.onSetListenerSec(args, callbackContext);
            return true;
        } else if (action.equals("onSetRepromptSec")) {
            this.onSetRepromptSec(args, callbackContext);
            return true;
        } else if (action.equals("onInputVoiceLanguage")) {
            this.onInputVoiceLanguage(args, callbackContext);
            return true;
        } else if (action.equals("onOutputVoiceLanguage")) {
            this.onOutputVoiceLanguage(args, callbackContext);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Only stores the callback, with no reply, so the next listener event (recognized text or TTS
     * status) answers it.
     */
    public void onSpeaking(CallbackContext callbackContext) throws JSONException {
        rootCommand = callbackContext;

    }

    public void onStopSpeaking(CallbackContext callbackContext) throws JSONException {
        if (!(this.cordova.getActivity() instanceof MainActivity)) {
            Log.e("MainActivity", "No MainActivity");
            return;
        }
        // rootCommand is the passed context here, so the null check below guards a null
        // callbackContext, and the stop is acknowledged with 1 once MainActivity's onStopSpeaking
        // returns.
        rootCommand = callbackContext;
        ((MainActivity) this.cordova.getActivity()).onStopSpeaking();
        if (rootCommand != null) {
            rootCommand.success(1);
        }
    }

    /**
     * args is not read; this registers the plugin as the mic tap listener, so the recognized text
     * later arrives through onMicTextResponse on this callback.
     */
    public void onTap(JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e("onTap", "onTap");
        if (!(this.cordova.getActivity() instanceof MainActivity)) {
            Log.e("MainActivity", "No MainActivity");
            return;
        }
        rootCommand = callbackContext;
        ((MainActivity) this.cordova.getActivity()).setMicTapAction(this);
    }

    public void onInputVoiceLanguage(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String inputLanguage = "";
        // A missing first argument leaves the empty string, so an empty args array, for example,
        // is answered with 0 and nothing is set.
        if (args != null && args.length() > 0) {
            inputLanguage = args.getString(0);
        }
        if (inputLanguage == null || inputLanguage.equals("")) {
            if (callbackContext != null)
                callbackContext.success(0);
            return;
        }
        Log.e("onInputVoiceLanguage", "onInputVoiceLanguage => " + inputLanguage);
        if (!(this.cordova.getActivity() instanceof MainActivity)) {
            if (callbackContext != null)
                callbackContext.success(0);
            return;
        }
        ((MainActivity) this.cordova.getActivity()).onSetInputLanguageCode(inputLanguage);
        if (callbackContext != null) {
            callbackContext.success(1);
        }
    }

    public void onOutputVoiceLanguage(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String outputLanguage = "";
        String outputVoiceName = "";
        // Both the language and the voice name are required: with only one argument both stay
        // empty and the call answers 0.
        if (args != null && args.length() > 1) {
            outputLanguage = args.getString(0);
            outputVoiceName = args.getString(1);
        }
        if (outputLanguage == null || outputLanguage.equals("") || outputVoiceName == null || outputVoiceName.equals("")) {
            if (callbackContext != null)
                callbackContext.success(0);
            return;
        }
        Log.e("onOutputVoiceLanguage", "onOutputVoiceLanguage => " + outputLanguage);
        if (!(this.cordova.getActivity() instanceof MainActivity)) {
            if (callbackContext != null)
                callbackContext.success(0);
            return;
        }
        ((MainActivity) this.cordova.getActivity()).onSetOutputLanguageCode(outputLanguage);
        ((MainActivity) this.cordova.getActivity()).onSetVoiceName(outputVoiceName);
        if (callbackContext != null) {
            callbackContext.success(1);
        }
    }

    public void onSetRepromptSec(JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Starts at -1 so that a missing argument fails the sec < 0 check; zero passes and is
        // forwarded. getInt throws JSONException out of execute when the value can't be read as an
        // int.
        int sec = -1;
        if (args != null && args.length() > 0) {
            sec = args.getInt(0);
        }
        if (sec < 0) {
            if (callbackContext != null)
                callbackContext.success(0);
            return;

        }
        Log.e("onSetRepromptSec", "onSetRepromptSec => " + sec);
        if (!(this.cordova.getActivity() instanceof MainActivity)) {
            if (callbackContext != null)
                callbackContext.success(0);
            return;

        }
        ((MainActivity) this.cordova.getActivity()).onSetRepromptSec(sec);
        if (callbackContext != null) {
            callbackContext.success(1);

        }
    }

    public void onSetListenerSec(JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Same checks as onSetRepromptSec: negative or missing seconds answer 0; otherwise the
        // value goes to MainActivity and the call answers 1.
        int sec = -1;
        if (args != null && args.length() > 0) {
            sec = args.getInt(0);
        }
        if (sec < 0) {
            if (callbackContext != null)
                callbackContext.success(0);
            return;

        }
        Log.e("onSetListenerSec", "onSetListenerSec => " + sec);
        if (!(this.cordova.getActivity() instanceof MainActivity)) {
            if (callbackContext != null)
                callbackContext.success(0);
            return;

        }
        ((MainActivity) this.cordova.getActivity()).onSetListenerSec(sec);
        if (callbackContext != null) {
            callbackContext.success(1);

        }
    }

    public void onStartGrpcTextToSpeech(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String text = "";
        if (args != null && args.length() > 0) {
            text = args.getString(0);
        }
        boolean useAmazon = false;
        // Only a real JSON boolean switches useAmazon on; a string such as "true", a null or a
        // missing second argument keeps it false.
        if (args != null && args.length() > 1 && !args.isNull(1) && args.get(1) instanceof Boolean) {
            useAmazon = args.getBoolean(1);
        }
        if (text == null || text.equals("")) {
            if (callbackContext != null)
                callbackContext.success(0);
            return;
        }
        Log.e("onStartGrpcTextToSpeech", "onStartGrpcTextToSpeech => " + text);
        // With another activity type the call returns without answering the callback.
        if (!(this.cordova.getActivity() instanceof MainActivity)) {
            return;
        }
        // Stored before the speech starts so that onGoogleTtsSpeakFinished can report its status
        // to this call.
        rootCommand = callbackContext;
        ((MainActivity) this.cordova.getActivity()).startTTSCloudTextChatVoice(this, text, useAmazon);
    }

    public void onRelease(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e("onRelease", "onRelease");

    }

    public void onHold(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e("onHold", "onHold");
    }
}
