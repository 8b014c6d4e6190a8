/*
 * Parses variant playlist text into entries, one per #EXT-X-STREAM-INF line paired with the line
 * after it, and sorts them by resolution. Lookups then return a variant by resolution, first by
 * exact match and then by nearest value, or the track of the highest variant. As a Parcelable it
 * carries both the raw text and the parsed list, so a copy restored from a parcel does not parse
 * again.
 */
package tv.solvinia.mytvonline.timeshift;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.solvinia.mytvonline.common.util.Clog;

public class CloudTimeshiftStkVariant implements Parcelable {
	/**
	 * Raw playlist text, kept so that a parcelled copy carries it along.
	 */
	private String m3uVariantText;

	/**
	 * Parsed variants, in ascending order of the number formed by their resolution digits.
	 */
	private List<CloudTimeshiftStkVariantData> variantList = new ArrayList<>();

	public CloudTimeshiftStkVariant(String variant) {
		m3uVariantText = variant;
		initData();
	}

	/**
	 * Pairs each stream info line with the next line as its track, taken as read. A tag on the
	 * last line has no next line, so it is dropped.
	 */
	private void initData() {
		BufferedReader reader = new BufferedReader(new StringReader(m3uVariantText));

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#EXT-X-STREAM-INF")) {
					CloudTimeshiftStkVariantData data = parseVariantData(line.replaceAll("#EXT-X-STREAM-INF:", ""));

					String track = reader.readLine();
					if (track != null) {
						data.setTrack(track);

						variantList.add(data);
					}
				}
			}

			// Sorts by the resolution digits read as one number: "1280x720" gives 1280720 and
			// "1920x1080" gives 19201080, so the last entry is the highest.
			if (variantList.size() > 1) {
				Collections.sort(variantList, new Comparator<CloudTimeshiftStkVariantData>() {
					@Override
					public int compare(CloudTimeshiftStkVariantData o1, CloudTimeshiftStkVariantData o2) {
						return Integer.parseInt(o1.getResolution().replaceAll("[^0-9]", "")) > Integer.parseInt(o2.getResolution().replaceAll("[^0-9]", ""))
								? 1
								: -1;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Attributes are found by text position, in any order. Each value runs to the next comma or
	 * the end of the line, and a missing attribute gives an empty value.
	 */
	private CloudTimeshiftStkVariantData parseVariantData(String attributes) {
		Clog.d("CloudTimeshiftStkVariant", "parseVariantData \nstr:" + attributes);

		CloudTimeshiftStkVariantData data = new CloudTimeshiftStkVariantData();
		String value;

		// Example: "BANDWIDTH=800000,RESOLUTION=640x360" gives resolution "640360", an empty frame
		// rate and average bandwidth, and bandwidth "800000".
		value = "RESOLUTION=";
		value = attributes.indexOf(value) < 0 ? "" : attributes.substring(attributes.indexOf(value) + value.length());
		value = value.indexOf(",") < 0 ? value : value.substring(0, value.indexOf(","));
		data.setResolution(value.replaceAll("[^0-9]", ""));
		Clog.d("CloudTimeshiftStkVariant", "resolution:" + data.getResolution());

		value = "FRAME-RATE=";
		value = attributes.indexOf(value) < 0 ? "" : attributes.substring(attributes.indexOf(value) + value.length());
		value = value.indexOf(",") < 0 ? value : value.substring(0, value.indexOf(","));
		data.setFrameRate(value);
		Clog.d("CloudTimeshiftStkVariant", "frameRate:" + data.getFrameRate());

		value = "AVERAGE-BANDWIDTH=";
		value = attributes.indexOf(value) < 0 ? "" : attributes.substring(attributes.indexOf(value) + value.length());
		value = value.indexOf(",") < 0 ? value : value.substring(0, value.indexOf(","));
		data.setAvgBandWidth(value);
		Clog.d("CloudTimeshiftStkVariant", "avg bandwidth:" + data.getAvgBandWidth());

		// The leading comma keeps this search from matching inside AVERAGE-BANDWIDTH; one is put
		// before the list too, for a BANDWIDTH listed first.
		value = ",BANDWIDTH=";
		attributes = "," + attributes;
		value = attributes.indexOf(value) < 0 ? "" : attributes.substring(attributes.indexOf(value) + value.length());
		value = value.indexOf(",") < 0 ? value : value.substring(0, value.indexOf(","));
		data.setBandWidth(value);
		Clog.d("CloudTimeshiftStkVariant", "bandwidth:" + data.getBandWidth());

		return data;
	}

	/**
	 * Finds a variant by the digits of resolution: an exact text match first, then the nearest by
	 * numeric difference. Returns null for empty input or when there are no variants.
	 */
	public CloudTimeshiftStkVariantData getVariant(String resolution) {
		Clog.d("CloudTimeshiftStkVariant", "getVariant resolution:" + resolution);

		if (TextUtils.isEmpty(resolution)) {
			return null;
		}

		resolution = resolution.replaceAll("[^0-9]", "");
		Clog.d("CloudTimeshiftStkVariant", "getVariant replaceResolution:" + resolution);

		for (CloudTimeshiftStkVariantData data : variantList) {
			if (data.getResolution().equals(resolution)) {
				return data;
			}
		}

		int request = Integer.parseInt(resolution);
		Clog.d("CloudTimeshiftStkVariant", "getVariant requestResolution:" + request);

		CloudTimeshiftStkVariantData data = null;

		// no exact match: pick the variant closest to the requested resolution
		for (CloudTimeshiftStkVariantData d : variantList) {
			if (data == null) {
				data = d;
			} else {
				int currentResolution = Integer.parseInt(data.getResolution());
				int candidateResolution = Integer.parseInt(d.getResolution());

				// Ties keep the earlier, lower entry. Example: variants 640360, 1280720 and
				// 19201080 against a request of 1024576 differ by 384216, 256144 and 18176504, so
				// 1280720 is chosen.
				if (Math.abs(currentResolution - request) <= Math.abs(candidateResolution - request)) {
					continue;
				}

				data = d;
			}
		}

		return data;
	}

	/**
	 * The last entry is the highest after sorting; returns null when no variant was parsed.
	 */
	public String getHighResolutionTrack() {
		if (variantList.isEmpty()) {
			return null;
		}
		return variantList.get(variantList.size() - 1).getTrack();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in the Parcel constructor.
		dest.writeString(m3uVariantText);
		dest.writeTypedList(variantList);
	}

	/**
	 * Restores the parsed list directly rather than parsing the text again.
	 */
	public CloudTimeshiftStkVariant(Parcel in) {
		m3uVariantText = in.readString();
		variantList = in.createTypedArrayList(CloudTimeshiftStkVariantData.CREATOR);
	}

	public static final Creator<CloudTimeshiftStkVariant> CREATOR = new Creator<CloudTimeshiftStkVariant>() {
		@Override
		public CloudTimeshiftStkVariant createFromParcel(Parcel in) {
			return new CloudTimeshiftStkVariant(in);
		}

		@Override
		public CloudTimeshiftStkVariant[] newArray(int size) {
			return new CloudTimeshiftStkVariant[size];
		}
	};
}
