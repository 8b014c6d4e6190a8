package tv.solvinia.mytvonline.live.player.pvr;

import tv.solvinia.formulerlib.config.TPlayMode;
import tv.solvinia.formulerlib.config.TTrickMode;

/**
 * Snapshot of one playback engine's state, fixed at construction. Only trick mode and speed can be
 * read back.
 */
public class PlaybackStatus {

    /**
     * Jump steps in seconds: 0, 10, 30, 60, 180, 300 and 600. Index 0 moves nowhere.
     */
    public static final int[] JUMP_INTERVAL = {0, 10, 30, 60, 3 * 60, 5 * 60, 10 * 60};

    private int trickMode;
    private int playMode;
    private int speed;
    private int engineId;


    /**
     * Constructor parameter value
     *
     * @param trickMode Pvr trick mode value of playback
     * @param playMode Pvr playback mode
     * @param speed Trick speed of playback
     * @param engineId Engine Id of pvr playback engine
     */

    public PlaybackStatus(int trickMode, int playMode, int speed, int engineId) {
        this.trickMode = trickMode;
        this.playMode = playMode;
        this.speed = speed;
        this.engineId = engineId;
    }

    /**
     * Get trick mode
     *
     * @return The trick mode
     *
     */
    public int getTrickMode() { return trickMode; }


    /**
     * Get speed
     *
     * @return The speed
     *
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * Is speed Normal
     *
     * @return Result
     *
     */
    public static boolean isSpeedNormal(int speed) {
        // Speeds are scaled by 100, so 100 is normal, 200 is x2 and 30 is x0.3.
        return speed == 100;
    }

    /**
     * Playback Mode to String
     *
     */
    public static String playModeToString(int playMode) {
        // Codes match the playMode list in OnPvrListener.onPlaybackStarted. Any other value gives
        // "unknown".
        switch (playMode) {
            case TPlayMode.PLAYMODE_None: return "PLAYMODE_None";
            case TPlayMode.PLAYMODE_FilePlaying: return "PLAYMODE_FilePlaying";
            case TPlayMode.PLAYMODE_TempPlaying: return "PLAYMODE_TempPlaying";
            case TPlayMode.PLAYMODE_RecPlaying: return "PLAYMODE_RecPlaying";
            case TPlayMode.PLAYMODE_Mp3: return "PLAYMODE_Mp3";
            case TPlayMode.PLAYMODE_KeyWaiting: return "PLAYMODE_KeyWaiting";
            default: return "unknown";
        }
    }

    /**
     * Speed Mode to String: speed is "normal", x2, x4, x.3, etc...
     *
     * @param speed Trick speed of playback
     *
     */
    public static String speedToString(int speed)
    {
        String pstring = "unknown";

        // A negative speed is the same factor in reverse. Only the fast speeds have a negative
        // case, so -100, -60 and -30 give "unknown".
        switch(speed)
        {
            case -1600:
            case  1600: pstring = "x16"; break;
            case -800:
            case  800:  pstring = "x8";  break;
            case -400:
            case  400:  pstring = "x4";  break;
            case -200:
            case  200:  pstring = "x2";  break;
            case   60:  pstring = "x0.6";break; /* .6 speed */
            case   30:  pstring = "x0.3";break; /* .3 speed */
            case  100:  pstring = "normal"; break;
        }

        return pstring;
    }


    /**
     * Play Status Mode to String: play control, play_toggle, etc...
     *
     * @param status Trick actual play status of playback
     *
     */
    public static String statusToString(int status)
    {
        String pstring = "unknown";

        switch(status)
        {
            // -1 switches between pause and resume instead of setting either one.
            case -1: pstring = "PLAY_TOGGLE"; break;
            case  0: pstring = "PLAY_RESUME"; break;
            case  1: pstring = "PLAY_PAUSE";  break;
        }

        return pstring;
    }

    /**
     * Trickmode Mode to String:
     *
     * @param trickMode : Trick mode
     *
     */
    public static String trickModeToString(int trickMode)
    {
        String pstring = "unknown";

        // Codes match the trickMode list in OnPvrListener.onPlaybackStarted. Any other value gives
        // "unknown".
        switch(trickMode)
        {
            case TTrickMode.TRICKMODE_Normal: pstring = "TRICKMODE_Normal";  break;
            case TTrickMode.TRICKMODE_Forward: pstring = "TRICKMODE_Forward"; break;
            case TTrickMode.TRICKMODE_Rewind: pstring = "TRICKMODE_Rewind";  break;
            case TTrickMode.TRICKMODE_Slow: pstring = "TRICKMODE_Slow";    break;
            case TTrickMode.TRICKMODE_Pause: pstring = "TRICKMODE_Pause";   break;
            case TTrickMode.TRICKMODE_Jump: pstring = "TRICKMODE_Jump";    break;
        }

        return pstring;
    }
}
