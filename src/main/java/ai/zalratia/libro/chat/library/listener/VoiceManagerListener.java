package ai.zalratia.libro.chat.library.listener;

/**
 * Told of the mic's and the spoken reply's events by MainActivity.
 */
public interface VoiceManagerListener {

    void onMicTextResponse(String question);

    void onMicSpeak();

    void onMicActive();

    void onMicListen();

    void onMicProcess();

    void onGoogleTtsSpeakFinished(int status);
}
