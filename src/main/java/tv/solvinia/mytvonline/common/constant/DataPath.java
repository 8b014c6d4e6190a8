/*
 * Concrete BaseDataPath with no overrides, so it keeps every default path.
 */
package tv.solvinia.mytvonline.common.constant;

public class DataPath extends BaseDataPath {

}
