package tv.solvinia.mytvonline.exolib;

import java.util.Date;

public final class BuildConfig {
	public final static Date BUILD_TIME = new Date(1679563020286L);
}
