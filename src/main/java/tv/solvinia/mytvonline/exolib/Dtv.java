/*
 * Static helpers for digital broadcast data: decoding BCD durations and MJD-plus-BCD timestamps
 * from table bitstreams, keeping a broadcast clock that advances with device uptime, classifying
 * stream types by the constants of MultiProgramTsExtractor, and building dvbt URIs through
 * Dtv.Uri.Factory. recordBroadcastUtc and getBroadcastUtcTime share the two static clock fields,
 * so the getter returns null until recordBroadcastUtc has run.
 */
package tv.solvinia.mytvonline.exolib;

import android.os.SystemClock;

import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.Calendar;
import java.util.Locale;

import tv.solvinia.mytvonline.exolib.extractor.MultiProgramTsExtractor;

public class Dtv {
	/**
	 * This is read once when the class loads, so isCurrentISO3Language does not see later changes
	 * to the default locale.
	 */
	public static String iso3Language = Locale.getDefault().getISO3Language();

	public static Calendar broadcastUtcTime = null;
	public static long broadcastUptimeMs;

	public static final android.net.Uri BCAST_MULTICAST_URI = android.net.Uri.parse("udp://@224.0.0.1:10008");

	/**
	 * Each field is two BCD digits, so 0x01, 0x30, 0x00 gives 5400 seconds.
	 */
	public static long convertToEitDuration(ParsableBitArray stream) {
		int hour = bcdToInt(stream.readBits(8));
		int minute = bcdToInt(stream.readBits(8));
		int second = bcdToInt(stream.readBits(8));
		return hour * 3600 + minute * 60 + second;
	}

	private static int bcdToInt(int b) {
		// The high nibble is the tens digit and the low nibble the units, so 0x59 gives 59.
		return (b >> 4) * 10 + (b & 0x0f);
	}

	public static Calendar convertToMjdDate(ParsableByteArray stream) {
		int mjd = stream.readUnsignedShort();
		int hour = bcdToInt(stream.readUnsignedByte());
		int minute = bcdToInt(stream.readUnsignedByte());
		int second = bcdToInt(stream.readUnsignedByte());

		// Modified Julian Date to year/month/day conversion
		final double mjdValue = mjd;
		// Traced for mjd 49273: yearOffset is 93, yearDays is 33968, monthOffset is 11, and day is
		// 349 - 336 = 13. With k at 0, the result is year 93, month 10, day 13.
		int yearOffset = (int) ((mjdValue - 15078.2) / 365.25);
		int yearDays = (int) (yearOffset * 365.25);
		int monthOffset = (int) ((mjdValue - 14956.1 - yearDays) / 30.6001);

		int day = mjd - 14956 - yearDays - (int) (monthOffset * 30.6001);
		// A monthOffset of 14 or 15 maps to month 1 or 2 of the following year, so one year is
		// added and 12 months are removed.
		int k = (monthOffset == 14 || monthOffset == 15) ? 1 : 0;
		int year = yearOffset + k;
		int month = monthOffset - 1 - k * 12;

		Calendar c = Calendar.getInstance();
		// The year is kept as an offset from 1900 and Calendar months are zero-based, hence both
		// adjustments. The instance uses the default time zone.
		c.set(year + 1900, month - 1, day, hour, minute, second);
		return c;
	}

	public static void recordBroadcastUtc(Calendar t) {
		broadcastUtcTime = t;
		broadcastUptimeMs = SystemClock.uptimeMillis();
	}

	public static Calendar getBroadcastUtcTime() {
		if (broadcastUtcTime == null)
			return null;

		long uptimeMs = SystemClock.uptimeMillis();
		// This advances the stored calendar in place by the uptime elapsed since the last record
		// or read. It then moves the reference point forward, so the next call adds only the new
		// gap, and every caller gets the same Calendar object.
		int lapseTimeMs = (int) (uptimeMs - broadcastUptimeMs);
		broadcastUtcTime.add(Calendar.MILLISECOND, lapseTimeMs);
		broadcastUptimeMs = uptimeMs;
		return broadcastUtcTime;
	}

	public static boolean isCurrentISO3Language(String lang) {
		return iso3Language.equalsIgnoreCase(lang);
	}

	public static boolean isVideoStreamType(int streamType) {
		return (streamType == MultiProgramTsExtractor.TS_STREAM_TYPE_H262 || streamType == MultiProgramTsExtractor.TS_STREAM_TYPE_H264 || streamType == MultiProgramTsExtractor.TS_STREAM_TYPE_H265);
	}

	public static boolean isAudioStreamType(int streamType) {
		return (	streamType == MultiProgramTsExtractor.TS_STREAM_TYPE_MPA || // 0x03 MPEG-1 audio
				streamType == MultiProgramTsExtractor.TS_STREAM_TYPE_MPA_LSF || // 0x04 MPEG-2 halved sample rate audio (e.g. MPEG-2 Part 3)
				streamType == MultiProgramTsExtractor.TS_STREAM_TYPE_AAC_ADTS || // 0x0F AAC ADTS
				streamType == MultiProgramTsExtractor.TS_STREAM_TYPE_AAC_LATM || // 0x11 AAC LATM
				streamType == MultiProgramTsExtractor.TS_STREAM_TYPE_AC3 || // 0x81 AC3
				streamType == MultiProgramTsExtractor.TS_STREAM_TYPE_E_AC3 || // 0x87 E-AC3
				streamType == 131       || // 0x83
				streamType == 132);        // 0x84
	}

	public static int networkPairKey(short originNetworkId, short networkId) {
		// The origin network id fills the high 16 bits and the network id the low 16, so 1 and 2
		// give 0x00010002, or 65538.
		return (originNetworkId << 16 | (networkId & 0xffff));
	}

	/**
	 * Holds a delivery system, frequency and bandwidth together with a parsed android.net.Uri. The
	 * uri stays null until Factory.build fills it, and toString and hashCode read it.
	 */
	public static class Uri {
		public final int deliverySystem;
		public final long frequency;

		public Uri() {
			this.deliverySystem = 0;
			this.frequency = 1000000000L;
		}

		private Uri(int deliverySystem, long frequency) {
			this.deliverySystem = deliverySystem;
			this.frequency = frequency;
		}

		public android.net.Uri uri;

		public int bandwidth;

		@Override
		public String toString() {
			return uri.toString();
		}

		public android.net.Uri toUri() {
			return uri;
		}

		@Override
		public int hashCode() {
			return uri.hashCode();
		}

		public static boolean isDtvUriScheme(String uriScheme) {
			return "dvbt".equals(uriScheme);
		}

		public static class Factory {
			public final int deliverySystem;
			public final long frequency;

			public int bandwidth;
			public int networkId;
			public int serviceId;
			public int transportStreamId;

			public Factory(int deliverySystem, long frequency) {
				this.deliverySystem = deliverySystem;
				this.frequency = frequency;

				bandwidth = 8000000;
				networkId = 0;
				serviceId = 0;
				transportStreamId = 0;
			}

			public Uri.Factory setBandwidth(int bandwidth){
				this.bandwidth = bandwidth;
				return this;
			}

			public Uri build() {
				final Dtv.Uri uri = new Dtv.Uri(this.deliverySystem, this.frequency);

				switch (deliverySystem){
					case 1:
					case 3:
					case 4:
					case 5:
					case 10: throw new java.lang.RuntimeException("Not yet support");
					case 2:
						uri.bandwidth = this.bandwidth;
						uri.uri = android.net.Uri.parse(new StringBuilder("dvbt://")
								.append(this.networkId).append(".")
								.append(this.transportStreamId).append(".")
								.append(this.serviceId).append("/")
								.append(this.frequency)
								.append("?bw=").append(this.bandwidth)
								.toString()
						);
						break;
				}
				return uri;
			}
		}
	}
}
