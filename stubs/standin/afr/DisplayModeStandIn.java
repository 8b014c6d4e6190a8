// Stand-in for the box's display-mode service (tv.solvinia.productservice.IProductService): output modes kept in memory.
package standin.afr;

import tv.solvinia.productservice.IProductService;

public class DisplayModeStandIn extends IProductService.Stub {
    private final String[] enabledModes = {"1080p60hz", "1080p59.94hz", "1080p50hz", "1080p30hz", "1080p29.97hz",
            "1080p25hz", "1080p24hz", "1080p23.976hz", "720p60hz", "720p50hz"};
    private String savedMode = "1080p60hz";
    private String currentMode = savedMode;

    public DisplayModeStandIn() {
        attachInterface(this, "tv.solvinia.productservice.IProductService");
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized String getSaveVideoOutput() {
        return savedMode;
    }

    @Override
    public synchronized void setVideoOutput(String mode) {
        for (String enabled : enabledModes) {
            if (enabled.equals(mode)) {
                currentMode = mode;
            }
        }
    }

    @Override
    public synchronized String restoreVideoOutput() {
        currentMode = savedMode;
        return currentMode;
    }

    @Override
    public String[] getSystemEnableVideoOutput() {
        return enabledModes.clone();
    }

    @Override
    public synchronized String getSystemCurrentVideoOutput() {
        return currentMode;
    }
}
