/*
 * Holds one variant entry: its stream info attributes as strings and the track line that follows
 * them. It is Parcelable so a variant list can travel in fragment arguments.
 */
package tv.solvinia.mytvonline.timeshift;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudTimeshiftStkVariantData implements Parcelable {
	/**
	 * Digits only, as set by the parser, e.g. "1280720". Compared as text for an exact lookup and
	 * as a number for sorting and for the nearest match.
	 */
	private String resolution;
	private String frameRate;
	private String avgBandWidth;
	private String bandWidth;
	/**
	 * The line after the stream info tag; the activity treats it as a path relative to the
	 * playlist URL.
	 */
	private String track;

	public CloudTimeshiftStkVariantData() {
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(String frameRate) {
		this.frameRate = frameRate;
	}

	public String getAvgBandWidth() {
		return avgBandWidth;
	}

	public void setAvgBandWidth(String avgBandWidth) {
		this.avgBandWidth = avgBandWidth;
	}

	public String getBandWidth() {
		return bandWidth;
	}

	public void setBandWidth(String bandWidth) {
		this.bandWidth = bandWidth;
	}

	public String getTrack() {
		return track;
	}

	public void setTrack(String track) {
		this.track = track;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the same order that the Parcel constructor reads the fields back.
		dest.writeString(resolution);
		dest.writeString(frameRate);
		dest.writeString(avgBandWidth);
		dest.writeString(bandWidth);
		dest.writeString(track);
	}

	protected CloudTimeshiftStkVariantData(Parcel in) {
		resolution = in.readString();
		frameRate = in.readString();
		avgBandWidth = in.readString();
		bandWidth = in.readString();
		track = in.readString();
	}

	public static final Creator<CloudTimeshiftStkVariantData> CREATOR = new Creator<CloudTimeshiftStkVariantData>() {
		@Override
		public CloudTimeshiftStkVariantData createFromParcel(Parcel in) {
			return new CloudTimeshiftStkVariantData(in);
		}

		@Override
		public CloudTimeshiftStkVariantData[] newArray(int size) {
			return new CloudTimeshiftStkVariantData[size];
		}
	};
}
