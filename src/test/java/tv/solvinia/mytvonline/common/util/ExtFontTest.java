package tv.solvinia.mytvonline.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtFontTest {
    @Test
    public void koreanTableIsDecoded() {
        // 0x12 selects KS X 1001; 0xC7 0xD1 is the syllable "han"
        assertEquals("\uD55C", ExtFont.applyStackEpgTextLogic(new byte[] {0x12, (byte) 0xC7, (byte) 0xD1}));
    }
}
