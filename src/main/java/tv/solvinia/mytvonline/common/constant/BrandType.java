/*
 * Reports whether the product brand system property is exactly "OPENBOX", compared
 * case-sensitively.
 */
package tv.solvinia.mytvonline.common.constant;

import tv.solvinia.mytvonline.common.util.SysPropertyUtils;

public class BrandType {
    public static boolean isOpenBox() {
        return SysPropertyUtils.getRoProductBrand().equals("OPENBOX");
    }
}
