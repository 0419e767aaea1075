/*
 * Abstract Cordova activity base that holds constants shared by the voice code: three command
 * strings at the top and, in VoiceService, ids for the notification, its button codes, voice
 * states and user actions.
 */
package ai.zalratia.libro.chat.library;

import org.apache.cordova.CordovaActivity;

public abstract class BaseActivity extends CordovaActivity {

    public static final String SERVICECMD = "com.android.music.musicservicecommand";
    public static final String CMDNAME = "command";
    public static final String CMDSTOP = "stop";

    public static class VoiceService{

        public static final String NOTIFICATION_CHANNEL_ID = "1826";

        /**
         * NOTIFICATION_ID shares the value 1 with NOTIFICATION_CLOSE, so these two sets must not
         * be mixed in one switch.
         */
        public static final int NOTIFICATION_ID = 1;
        /**
         * Button codes run 0 to 6 and overlap the STATE_ values 0 to 7, so a code's meaning
         * depends on which set it is read from.
         */
        public static final int NOTIFICATION_MIC_PRESS = 0;
        public static final int NOTIFICATION_CLOSE = 1;
        public static final int NOTIFICATION_STOP = 2;
        public static final int NOTIFICATION_PLAY = 3;
        public static final int NOTIFICATION_PAUSE = 4;
        public static final int NOTIFICATION_NEXT = 5;
        public static final int NOTIFICATION_PREVIOUS = 6;

        public static final int STATE_FINISHED = 0;
        public static final int STATE_LISTENING = 1;
        public static final int STATE_PROCESSING = 2;
        public static final int STATE_SPEAKING = 3;
        public static final int STATE_PROMPTING = 4;
        public static final int STATE_SHOW_CHAT = 5;
        public static final int STATE_CHAT_AOI = 6;
        public static final int STATE_CHAT_TEXT = 7;

        /**
         * Action codes start at 100, clear of both the button and state ranges 0 to 7.
         */
        public static final int ACTION_MIC_PRESSED = 100;
        public static final int ACTION_MIC_RELEASED = 101;
        public static final int ACTION_PLAY = 102;
        public static final int ACTION_PAUSE = 103;
        public static final int ACTION_NEXT = 104;
        public static final int ACTION_PREVIOUS = 105;
        public static final int ACTION_STOP = 106;
        public static final int ACTION_CHAT_MIC_PRESSED = 107;
    }
}
