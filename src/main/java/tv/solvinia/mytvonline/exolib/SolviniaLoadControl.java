/*
 * Pairs a data load control with a render load control, plus buffering and source-setting hooks.
 */
package tv.solvinia.mytvonline.exolib;

import com.google.android.exoplayer2.LoadControl;

public interface SolviniaLoadControl {
	LoadControl getDataLoadControl();
	LoadControl getRenderLoadControl();
	void onBuffering();
	void setFileSourceSetting(boolean value);
	void setStableSourceBufferSetting(boolean value);
}
