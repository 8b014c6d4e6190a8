/*
 * Makes the USB tuner service reachable in Robolectric. It first installs a package under the
 * tuner's package name, so package-manager lookups of it succeed, then ties the tuner's bind
 * intent to a component of that package and to the binder TunerStandInService.binder() returns.
 */
package standin.tuner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

/** Registers the USB tuner service stand-in for the tuner's bind intent (no tuner attached). */
public final class TunerStandIns {
    private TunerStandIns() {
    }

    public static void register(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = TunerStandInService.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Robolectric hands this binder back only to a bind whose intent matches this one, action
        // and package alike.
        Intent intent = new Intent(TunerStandInService.ACTION).setPackage(TunerStandInService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(TunerStandInService.PACKAGE, TunerStandInService.class.getName()),
                TunerStandInService.binder());
    }
}
