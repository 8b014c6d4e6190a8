/*
 * Integer codes for audio/video output settings. The AV_ constants name which setting is meant,
 * and each later group holds the values that one setting can take. Every group restarts at 0, so a
 * value means nothing unless you know its setting.
 */
package tv.solvinia.formulerlib.config;

public class TAvOutput {
	/* AV OutPut */
	public static final int AV_TV_ASPECT_RATIO = 0;
	public static final int AV_DISPLAY_RESOLUTION = 1;
	public static final int AV_DISPLAY_FORMAT = 2;
	public static final int AV_DISPLAY_AREASET = 3;
	public static final int AV_HDMI_AUDIO_OUT_MODE = 4;
	public static final int AV_AC3_DEFAULT = 5;
	public static final int AV_SOUND_MODE = 6;

	/**
	 * Aspect ratio codes run from 0 to 4. Code 0 here is 4:3, but 0 in the next group is 480i.
	 */
	public static final int TV_ASPECT_RATIO_4_3 = 0;
	public static final int TV_ASPECT_RATIO_16_9 = 1;
	public static final int TV_ASPECT_RATIO_14_9 = 2;
	public static final int TV_ASPECT_RATIO_16_10 = 3;
	public static final int TV_ASPECT_RATIO_22_9 = 4;

	public static final int DISPLAY_RESOLUTION_480I = 0;
	public static final int DISPLAY_RESOLUTION_480P = 1;
	public static final int DISPLAY_RESOLUTION_576I = 2;
	public static final int DISPLAY_RESOLUTION_576P = 3;
	public static final int DISPLAY_RESOLUTION_720P = 4;
	public static final int DISPLAY_RESOLUTION_1080I = 5;
	public static final int DISPLAY_RESOLUTION_1080P = 6;
	/**
	 * AUTO is 7, one past the last fixed mode, 1080P = 6.
	 */
	public static final int DISPLAY_RESOLUTION_AUTO = 7;

	public static final int DISPLAY_FORMAT_LETTER_OR_PILLAR = 0;
	public static final int DISPLAY_FORMAT_PAN_N_SCAN = 1;
	public static final int DISPLAY_FORMAT_COMBO = 2;
	public static final int DISPLAY_FORMAT_FULL = 3;

	public static final int HDMI_AUDIO_OUT_MODE_PCM = 0;
	public static final int HDMI_AUDIO_OUT_MODE_SPDIF = 1;

	/**
	 * ON is 0 and OFF is 1, so these codes cannot be read as a flag where nonzero means on.
	 */
	public static final int AC3_DEFAULT_ON = 0;
	public static final int AC3_DEFAULT_OFF= 1;

	public static final int SOUND_MODE_STEREO = 0;
	public static final int SOUND_MODE_MONO = 1;
	public static final int SOUND_MODE_LEFT = 2;
	public static final int SOUND_MODE_RIGHT = 3;
	public static final int SOUND_MODE_MUTE = 4;
}
