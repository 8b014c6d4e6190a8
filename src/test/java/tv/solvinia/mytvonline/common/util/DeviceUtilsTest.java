/*
 * Checks that DeviceUtils.isMacProxy returns false when the test environment has not set its
 * property.
 */
package tv.solvinia.mytvonline.common.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    @Test
    public void noMacProxyWhenThePropertyIsNotSet() {
        assertFalse(DeviceUtils.isMacProxy());
    }
}
