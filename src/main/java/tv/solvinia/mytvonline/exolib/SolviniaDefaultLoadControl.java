/*
 * Bundles two load controls behind SolviniaLoadControl: a SolviniaLiveLoadControl that gates
 * rendering and a SolviniaDataLoadControl that receives the callback, each with its own
 * DefaultAllocator. Buffering notices and source settings go only to the render control.
 */
package tv.solvinia.mytvonline.exolib;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

import tv.solvinia.mytvonline.exolib.upstream.SolviniaBandwidthMeter;
import tv.solvinia.mytvonline.exolib.util.SolviniaDatabase;

public class SolviniaDefaultLoadControl implements SolviniaLoadControl {
	public final SolviniaLiveLoadControl renderLoadControl;
	public final SolviniaDataLoadControl dataLoadControl;

	public SolviniaDefaultLoadControl(SolviniaBandwidthMeter.BaseBandwidthMeter bandwidthMeter,
									  SolviniaDatabase.Directory database,
									  SolviniaLoadControlCenter.LoadControlCallback callback) {
		// The render side gets 20.4 s for the audio minimum, the video minimum and the maximum,
		// 700 ms to start playback and 0 ms after a rebuffer. Its byte target is computed from the
		// selected tracks, and it keeps no back buffer.
		renderLoadControl = new SolviniaLiveLoadControl(
				bandwidthMeter,
				database,
				new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE, 0, 4096),
				20400,
				20400,
				20400,
				700,
				0,
				C.LENGTH_UNSET,
				true,
				0,
				false
		);
		dataLoadControl = new SolviniaDataLoadControl(
				new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE, 0, 4096),
				20400,
				20400,
				2500,
				2500,
				C.LENGTH_UNSET,
				true,
				callback
		);
	}

	@Override
	public LoadControl getDataLoadControl() { return dataLoadControl;}
	@Override
	public LoadControl getRenderLoadControl() { return renderLoadControl;}
	@Override
	public void onBuffering() { renderLoadControl.onBuffering(); }
	@Override
	public void setFileSourceSetting(boolean value) { renderLoadControl.setFileSourceSetting(value);}
	@Override
	public void setStableSourceBufferSetting(boolean value){ renderLoadControl.setStableSourceBufferSetting(value); }
}
