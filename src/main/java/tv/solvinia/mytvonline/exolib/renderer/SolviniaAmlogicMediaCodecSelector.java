/*
 * Reorders and filters the decoder list that ExoPlayer's MediaCodecUtil reports for a mime type.
 * Secure requests and empty lists are returned unchanged. Otherwise an optional exclude filter
 * drops decoders, preferVendor sorts vendor decoders first or last, and a selector installed
 * through setupSpecificSelector can move a matching decoder to the front and pass its check value
 * to selectionCallback. With no filter, no vendor preference and no selector, the original list is
 * returned.
 */
package tv.solvinia.mytvonline.exolib.renderer;

import android.content.Context;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.Predicate;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * 워크어라운드 코덱 셀렉터 팩토리 인터페이스를 통한, 커스텀 지정 코덱 반환
 */
public class SolviniaAmlogicMediaCodecSelector extends SolviniaMediaCodecSelector {
    /**
     * Three-way setting: null means no sorting, true puts vendor decoders first, and false puts
     * them last.
     */
    public final Boolean preferVendor;
    /**
     * Given a decoder and the mime type, returns true for each decoder that must be dropped.
     */
    public final BiPredicate<MediaCodecInfo,String> excludeFilter;
    public final Predicate<Integer> selectionCallback;

    public SolviniaMediaCodecSelectFactory.SpecificSelector specificSelector;

    public SolviniaAmlogicMediaCodecSelector(Context context, Boolean preferVendor, BiPredicate<MediaCodecInfo,String> excludeFilter, boolean v, Predicate<Integer> selectionCallback) {
        super(v);
        this.preferVendor = preferVendor;
        this.excludeFilter = excludeFilter;
        this.selectionCallback = selectionCallback;
    }

    /**
     * For example, a vendor left and a non-vendor right give 0 - 1 = -1, so left sorts first.
     * Collections.sort is stable, so the order within each group is kept.
     */
    private int compareVendorDescending(MediaCodecInfo left, MediaCodecInfo right) {
        int result = 0;
        result += right.vendor ? 1 : 0;
        result -= left.vendor ? 1 : 0;
        return result;
    }

    /**
     * For example, a vendor left and a non-vendor right give 1 - 0 = 1, so the vendor decoder
     * sorts after.
     */
    private int compareVendorAscending(MediaCodecInfo left, MediaCodecInfo right) {
        int result = 0;
        result += left.vendor ? 1 : 0;
        result -= right.vendor ? 1 : 0;
        return result;
    }

    @Override
    public List<MediaCodecInfo> getDecoderInfos(Format format, String mimeType, boolean secure, boolean tunneling)
            throws MediaCodecUtil.DecoderQueryException {
        if (verbose) {
            logger.i("mime: %s, secure: %s, tunneling: %s", mimeType, secure, tunneling);
        }

        List<MediaCodecInfo> infoList;
        infoList = MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling);
        // 디코더를 찾을 수 없으면 byPass
        // 암호화는 기본 동작으로 바이패스
        if (infoList.size() == 0 || secure == true) {
            logger.i("=== Empty decoder ===");
            return infoList;
        }

        if (verbose) {
            logger.i("=== before ===");
            for (MediaCodecInfo info : infoList) {
                logger.i("%s", info.toString());
            }
            logger.i("============");
        }

        // 디코더 배제 함수가 있으면 실행하고, 없으면 정렬 및 필터링 처리 필요 없으면 반환
        if (excludeFilter != null) {
            // List 수정을 위해 연결된 List 새로 생성
            LinkedList<MediaCodecInfo> infoLinkedList = new LinkedList<>(infoList);
            Iterator<MediaCodecInfo> iterator = infoLinkedList.iterator();
            boolean hasItemRemoved = false;

            while (iterator.hasNext()) {
                MediaCodecInfo info = iterator.next();
                if (excludeFilter.test(info, mimeType)) {
                    iterator.remove();
                    hasItemRemoved = true;
                }
            }

            // The list is swapped only when something was dropped; if every decoder was dropped,
            // the empty list continues through sorting and is returned empty.
            if (hasItemRemoved) {
                infoList = infoLinkedList;
            }
        } else if (preferVendor == null && specificSelector == null) {
            if (verbose) {
                logger.i("Bypass");
            }
            return infoList;
        }

        // 필터링, 정렬을 하기 위해 연결된 List 새로 생성
        LinkedList<MediaCodecInfo> infoLinkedList = new LinkedList<>(infoList);

        if (preferVendor != null) {
            // preferVendor : true. vendor o -> vendor x
            // preferVendor : false. vendor x -> vendor o
            if (preferVendor) {
                Collections.sort(infoLinkedList, (left, right) -> compareVendorDescending(left, right));
            } else {
                Collections.sort(infoLinkedList, (left, right) -> compareVendorAscending(left, right));
            }
        }

        // decoder 리스트에 스펙이 맞는 코덱을 최우선으로 설정
        if (specificSelector != null) {
            MediaCodecInfo prioritizedInfo = null;

            for (MediaCodecInfo info : infoLinkedList) {
                for (Map.Entry<String, SolviniaMediaCodecSelectFactory.SpecificChecker> entry : specificSelector.codecCheckers.entries()) {
                    // Only checkers registered for this mime type run, and a non-zero result marks
                    // the decoder.
                    if (mimeType.equals(entry.getKey())) {
                        int check = entry.getValue().check(format, info);
                        if (check != 0) {
                            if (selectionCallback != null) {
                                selectionCallback.evaluate(check);
                            }
                            logger.i("Select Codec : %s", info.name);
                            prioritizedInfo = info;
                            // This break leaves only the checker loop. Later decoders are still
                            // checked, so the last matching decoder in list order wins, and
                            // selectionCallback can fire once for each match.
                            break;
                        }
                    }
                }
            }

            if (prioritizedInfo != null) {
                // The chosen codec is moved to the front, so it appears only once.
                infoLinkedList.remove(prioritizedInfo);
                infoLinkedList.add(0, prioritizedInfo);
            }
        }

        if (verbose) {
            logger.i("=== after ===");
            for (MediaCodecInfo info : infoLinkedList) {
                logger.i("%s", info.toString());
            }
            logger.i("============");
        }

        return infoLinkedList;
    }

    @Override
    public void setupSpecificSelector(SolviniaMediaCodecSelectFactory.SpecificSelector selector) {
        this.specificSelector = selector;
    }
}
