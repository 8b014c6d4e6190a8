package standin.tvprovider;

import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/** Registers a new, empty TV provider stand-in under the system's and the box's authorities. */
public final class TvProviderStandIns {
    private TvProviderStandIns() {
    }

    public static TvProviderStandIn register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = TvProviderStandIn.AUTHORITIES;
        return Robolectric.buildContentProvider(TvProviderStandIn.class).create(info).get();
    }
}
