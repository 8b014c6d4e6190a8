package tv.solvinia.mytvonline.tuner;

import tv.solvinia.formulerlib.config.TConfig;
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/**
 * What a DVB tuner manager offers its callers: the tuner's state and picons, and, for every manager,
 * the scan country (kept by the TV service as its TP country) and whether the box imports LameDB lists.
 */
public abstract class BaseDvbManager {

    public static DvbCountry getCountry() {
        return DvbCountry.getCountry(MOLTvManager.getInstance().getConfig(TConfig.CFG_Etc_TpCountry));
    }

    public static void setCountry(int country) {
        MOLTvManager.getInstance().appScanChangeTpCountry(country);
    }

    public static boolean isSupportLameDB() {
        return SysPropertyUtils.getLameDbSupport(0) == 1;
    }

    public abstract boolean isAttached();

    public abstract boolean isAtsc();

    public abstract void parsingPicon();

    public abstract void refreshPicon();

    public abstract String getPiconPath(String serviceName);

    public abstract void clearAllPicon();

    public abstract boolean isLocked();

    public abstract boolean isSingleTuner();
}
