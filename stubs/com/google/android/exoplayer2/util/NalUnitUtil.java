// Stand-in for the forked ExoPlayer: parses the H.264 sequence parameter set fields the codec rules read.
package com.google.android.exoplayer2.util;

import java.io.ByteArrayOutputStream;

public final class NalUnitUtil {

    /** The parsed fields of an H.264 SPS. */
    public static final class SpsData {
        public final int profileIdc;
        public final int constraintsFlagsAndReservedZero2Bits;
        public final int levelIdc;
        public final int width;
        public final int height;
        public final int frameNumLength;
        public final int picOrderCntLsbLength;

        SpsData(int profileIdc, int constraints, int levelIdc, int width, int height,
                int frameNumLength, int picOrderCntLsbLength) {
            this.profileIdc = profileIdc;
            this.constraintsFlagsAndReservedZero2Bits = constraints;
            this.levelIdc = levelIdc;
            this.width = width;
            this.height = height;
            this.frameNumLength = frameNumLength;
            this.picOrderCntLsbLength = picOrderCntLsbLength;
        }
    }

    private NalUnitUtil() {}

    /**
     * Parses the SPS whose NAL unit header byte is at nalOffset, up to nalLimit (ITU-T H.264
     * 7.3.2.1.1). picOrderCntLsbLength is 0 unless pic_order_cnt_type is 0.
     */
    public static SpsData parseSpsNalUnit(byte[] nalData, int nalOffset, int nalLimit) {
        // Drop the emulation prevention bytes (0x000003 -> 0x0000).
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        int zeros = 0;
        for (int i = nalOffset + 1; i < nalLimit; i++) {
            int b = nalData[i] & 0xFF;
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            zeros = b == 0 ? zeros + 1 : 0;
            rbsp.write(b);
        }
        ParsableBitArray data = new ParsableBitArray(rbsp.toByteArray());
        int profileIdc = data.readBits(8);
        int constraints = data.readBits(8);
        int levelIdc = data.readBits(8);
        data.readUnsignedExpGolomb(); // seq_parameter_set_id
        int chromaFormatIdc = 1;
        boolean separateColourPlane = false;
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244
                || profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118
                || profileIdc == 128 || profileIdc == 138 || profileIdc == 139 || profileIdc == 134) {
            chromaFormatIdc = data.readUnsignedExpGolomb();
            if (chromaFormatIdc == 3) {
                separateColourPlane = data.readBit();
            }
            data.readUnsignedExpGolomb(); // bit_depth_luma_minus8
            data.readUnsignedExpGolomb(); // bit_depth_chroma_minus8
            data.skipBits(1); // qpprime_y_zero_transform_bypass_flag
            if (data.readBit()) { // seq_scaling_matrix_present_flag
                int lists = chromaFormatIdc != 3 ? 8 : 12;
                for (int i = 0; i < lists; i++) {
                    if (data.readBit()) {
                        skipScalingList(data, i < 6 ? 16 : 64);
                    }
                }
            }
        }
        int frameNumLength = data.readUnsignedExpGolomb() + 4;
        int picOrderCntType = data.readUnsignedExpGolomb();
        int picOrderCntLsbLength = 0;
        if (picOrderCntType == 0) {
            picOrderCntLsbLength = data.readUnsignedExpGolomb() + 4;
        } else if (picOrderCntType == 1) {
            data.skipBits(1); // delta_pic_order_always_zero_flag
            data.readSignedExpGolomb(); // offset_for_non_ref_pic
            data.readSignedExpGolomb(); // offset_for_top_to_bottom_field
            int cycle = data.readUnsignedExpGolomb();
            for (int i = 0; i < cycle; i++) {
                data.readSignedExpGolomb();
            }
        }
        data.readUnsignedExpGolomb(); // max_num_ref_frames
        data.skipBits(1); // gaps_in_frame_num_value_allowed_flag
        int widthInMbs = data.readUnsignedExpGolomb() + 1;
        int heightInMapUnits = data.readUnsignedExpGolomb() + 1;
        boolean frameMbsOnly = data.readBit();
        int heightInMbs = (2 - (frameMbsOnly ? 1 : 0)) * heightInMapUnits;
        if (!frameMbsOnly) {
            data.skipBits(1); // mb_adaptive_frame_field_flag
        }
        data.skipBits(1); // direct_8x8_inference_flag
        int width = widthInMbs * 16;
        int height = heightInMbs * 16;
        if (data.readBit()) { // frame_cropping_flag
            int left = data.readUnsignedExpGolomb();
            int right = data.readUnsignedExpGolomb();
            int top = data.readUnsignedExpGolomb();
            int bottom = data.readUnsignedExpGolomb();
            int chromaArrayType = separateColourPlane ? 0 : chromaFormatIdc;
            int cropUnitX = chromaArrayType == 0 ? 1 : (chromaArrayType == 3 ? 1 : 2);
            int cropUnitY = (chromaArrayType == 1 ? 2 : 1) * (frameMbsOnly ? 1 : 2);
            width -= (left + right) * cropUnitX;
            height -= (top + bottom) * cropUnitY;
        }
        // Nothing after the cropping window is parsed here, so no VUI aspect ratio is read, and
        // the SPS id, pic_order_cnt_type and flags are dropped. ExoPlayer's SpsData also carries
        // these, including pixelWidthAspectRatio.
        return new SpsData(profileIdc, constraints, levelIdc, width, height, frameNumLength,
                picOrderCntLsbLength);
    }

    private static void skipScalingList(ParsableBitArray data, int size) {
        int lastScale = 8;
        int nextScale = 8;
        for (int i = 0; i < size; i++) {
            if (nextScale != 0) {
                nextScale = (lastScale + data.readSignedExpGolomb() + 256) % 256;
            }
            lastScale = nextScale == 0 ? lastScale : nextScale;
        }
    }
}
