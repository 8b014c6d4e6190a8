/*
 * Holds per-program PMT data. PsiMonitor's PMT reader fills a Pmt through addEs, one entry per
 * elementary stream, and getEsInfo later summarises those entries into a SiMonitor.Service for the
 * matching program number.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;

import java.util.ArrayList;

import tv.solvinia.mytvonline.exolib.Dtv;

public class Psi {
	public static class Pmt {
		// PID value meaning "no audio PID selected"
		private static final int AVPID_UNDEFINED = 0x2000;

		public final int progNumber;
		public final ArrayList<EsInfo> esList;

		public int version;
		public int progInfoLength;
		public int pcrPid;

		public Pmt(int progNumber) {
			this.progNumber = progNumber;
			this.esList = new ArrayList<>();
		}

		/**
		 * Subtitle and teletext lists are attached only when the descriptor parse found entries.
		 */
		public void addEs(int type, int pid, String lang, int desc_length, TsPayloadReader.EsInfo esInfo) {
			EsInfo info = new EsInfo(type, pid, lang, esInfo);

			if (!esInfo.dvbSubtitleInfos.isEmpty()) {
				info.setSubtitle(esInfo.dvbSubtitleInfos);
			}
			if (!esInfo.ttxSubtitleInfos.isEmpty()) {
				info.setTeleText(esInfo.ttxSubtitleInfos);
			}

			this.esList.add(info);
		}

		/**
		 * Returns false for another program and leaves the service untouched. Otherwise it resets
		 * the counts, and the last video stream wins. The audio PID is the first audio stream
		 * unless a later one has the current language, in which case the last such match wins. It
		 * returns true only when some audio stream was chosen.
		 */
		public boolean getEsInfo(int prog_number, SiMonitor.Service service) {
			if (prog_number != progNumber) {
				return false;
			}

			service.audioPid	= AVPID_UNDEFINED;
			service.nttx		= 0;
			service.nsubtitle	= 0;
			service.nvideo		= 0;
			service.naudio		= 0;

			for (EsInfo es : esList) {
				if (Dtv.isVideoStreamType(es.streamType)) {
					service.videoPid = es.esPid;
					service.videoType = es.streamType;
					service.nvideo++;
				} else if (Dtv.isAudioStreamType(es.streamType)) {
					if (service.audioPid == AVPID_UNDEFINED) {
						// always hold first audio pid
						service.audioPid = es.esPid;
						service.audioType = es.streamType;
					}
					// check audio language
					if (Dtv.isCurrentISO3Language(es.language)) {
						service.audioPid = es.esPid;
						service.audioType = es.streamType;
					}
					service.naudio++;
				}

				if (es.dvbSubtitleInfos != null) {
					service.nsubtitle += es.dvbSubtitleInfos.size();
				}
				if (es.ttxSubtitleInfos != null) {
					service.nttx += es.ttxSubtitleInfos.size();
				}
			}

			return (service.audioPid != AVPID_UNDEFINED) ? true : false;
		}
	}
}
