/*
 * Callbacks through which a download reports its start, progress, and its end as success, failure
 * with an error code, or cancel.
 */
package tv.solvinia.netlib;

public interface OkDownloadListener {
    void onDownloadStart(String urlPath, long fileSize);

    void onDownloadSuccess(String urlPath, String savePath);

    void onDownloadFail(String urlPath, String savePath, int errorCode);

    void onDownloadCancel(String urlPath);

    void onDownloadProgress(String urlPath, long fileSize, long downloadedSize);
}
