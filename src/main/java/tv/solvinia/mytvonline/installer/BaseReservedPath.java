package tv.solvinia.mytvonline.installer;

import tv.solvinia.mytvonline.common.constant.BaseDataPath;

/**
 * Provides reserved file paths under the database base directory.
 */
abstract class BaseReservedPath {
	private static BaseReservedPath mInstance;

	static final String CONFIG_FILE_NAME = "config.json";
	static final String INSTALLER_DIRECTORY_NAME = "installer/";
	static final String IMAGES_DIRECTORY_NAME = "images/";

	/**
	 * Creates the single instance lazily as a ReservedPath on the first call.
	 */
	public static BaseReservedPath get() {
		if (mInstance == null)
			mInstance = new ReservedPath();

		return mInstance;
	}

	/**
	 * Returns the path of config file.
	 * @return  file path
	 */
	public String getConfigFilePath() {
		// Built on each call, so it follows the current base directory. Base "D" gives
		// "D/config.json".
		return BaseDataPath.get().getDbBaseDir() + "/" + CONFIG_FILE_NAME;
	}

	/**
	 * Returns the reserved path of images directory.
	 * @return  file path
	 */
	public String getImagesDirectoryPath() {
		// Ends with a slash so file names can be appended directly, for example
		// "D/installer/images/".
		return BaseDataPath.get()
				.getDbBaseDir() + "/" + INSTALLER_DIRECTORY_NAME + IMAGES_DIRECTORY_NAME;
	}
}
