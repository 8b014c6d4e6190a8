/*
 * Polls a fixed URL on a private background thread and reports whether the request succeeded to a
 * listener on a Looper chosen by the caller. startWatching creates the HandlerThread and its
 * CheckHandler, which runs a cycle of messages: start clears pending work and triggers a check,
 * the check runs the blocking request and posts its result, and the result is forwarded to
 * ListenerHandler while the next check is scheduled 60 seconds later. stopWatching or release
 * quits the thread, which ends the cycle; a later startWatching builds a new thread. Every
 * completed check is delivered, whether or not it differs from the previous one.
 */
package tv.solvinia.mytvonline.common.network;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import tv.solvinia.androidtvutil.log.LogUtils;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.network.HttpConnector;
import tv.solvinia.netlib.OkDownloader;

public class InternetChecker {
	private static final String TAG = "InternetChecker";

	private static final String CHECK_THREAD_NAME = InternetChecker.class.getSimpleName() + HandlerThread.class.getSimpleName();

	// internet check url
    private final String fConnectionCheckUrl = "http://www.msftncsi.com/ncsi.txt";
	/**
	 * Chooses which check runs; with the current http URL it is false, so handleCheckHttp is used.
	 */
	private final boolean fIsHttps = fConnectionCheckUrl != null && fConnectionCheckUrl.startsWith("https");

	private final boolean fIsDebugLogEnabled = false;

    // constants
    private static final int CONNECTION_CHECK_IDLE_TIME = 60000; // milliseconds
    /**
     * Accepted alongside 200 as proof of connectivity by both check methods.
     */
    private static final int CONNECTED_HTTP_STATUS_CODE = 204;
    /**
     * Of these codes only MSG_RESPONSE_INTERNET_CHECK_TO_LISTENER is sent to ListenerHandler; the
     * rest drive the CheckHandler cycle.
     */
    private static final int MSG_START_CHECK_INTERNET  = 0x1010;
    private static final int MSG_CHECK_INTERNET        = 0x1000;
    private static final int MSG_CHECK_INTERNET_RESULT = 0x1100;
    private static final int MSG_RESPONSE_INTERNET_CHECK_TO_LISTENER = 0x2000;

	private OnInternetListener mListener;
	private ListenerHandler mListenerHandler;
	/**
	 * CheckHandler compares its own Looper's thread with this field to tell whether it still
	 * belongs to the current watch.
	 */
	private HandlerThread mCheckHandlerThread;
	private CheckHandler mCheckHandler;

	public InternetChecker() {
	}

	/**
	 * Unlike stopWatching, also nulls both handler references. quit() discards queued messages, so
	 * a check already inside its network call finishes, but its result is not forwarded because
	 * mCheckHandlerThread no longer matches.
	 */
	public void release() {

		if (mCheckHandlerThread != null) {
			if(mCheckHandlerThread.isAlive()) {
				mCheckHandlerThread.quit();
			}

			mCheckHandlerThread = null;
		}

		if (mCheckHandler != null) {
			mCheckHandler = null;
		}

		mListener = null;

		if (mListenerHandler != null) {
			mListenerHandler.removeCallbacksAndMessages(null);
			mListenerHandler = null;
		}
	}


	/**
	 * The listener and its Handler are replaced on every call, but the thread and the check cycle
	 * are created only when none exists, so a second call while watching neither restarts the
	 * cycle nor applies the new startDelay, which is the wait in milliseconds before the first
	 * check.
	 */
	public void startWatching(OnInternetListener listener, Looper listenerHandlerLooper, int startDelay) {
		LogUtils.printReleaseLog(TAG, "start watching internet - URL : " + fConnectionCheckUrl);

		mListener = listener;
		mListenerHandler =  new ListenerHandler(listenerHandlerLooper);

		if (mCheckHandlerThread == null) {
			mCheckHandlerThread = new HandlerThread(CHECK_THREAD_NAME);
			mCheckHandlerThread.start();

			if (fIsDebugLogEnabled) {
				LogUtils.printReleaseLog(TAG, "start watching internet - mCheckHandlerThread = " + (mCheckHandlerThread != null ? mCheckHandlerThread.getLooper() : null));
			}

			mCheckHandler = new CheckHandler(mCheckHandlerThread.getLooper());
			mCheckHandler.sendEmptyMessageDelayed(MSG_START_CHECK_INTERNET, startDelay);
		}
	}

	/**
	 * Clearing the listener queue stops stale results from being delivered; mListenerHandler
	 * itself is kept, and the next startWatching replaces it.
	 */
	public void stopWatching() {

		LogUtils.printReleaseLog(TAG, "stop watching internet");


		if (mCheckHandlerThread != null) {
			mCheckHandlerThread.quit();
			mCheckHandlerThread = null;
		}

		mListener = null;
		if (mListenerHandler != null) {
			mListenerHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Returns true only for status 200 or 204; any exception from the request counts as
	 * disconnected.
	 */
	private boolean handleCheckHttps(String stringUrl) {

		boolean isSuccess = false;

		try {
			int statusCode = new OkDownloader(stringUrl, 5000L, 5000L).getStatusCode();

			if (fIsDebugLogEnabled) {
				Clog.r(TAG, "handleCheckHttps - statusCode = " + statusCode);
			}

			if (statusCode == 200 || statusCode == CONNECTED_HTTP_STATUS_CODE) {
				isSuccess = true;
			}
		} catch (Exception e) {
			if (fIsDebugLogEnabled) {
				LogUtils.printErrorLog(TAG, "handleCheckHttps - occurred exception");
				e.printStackTrace();
			}
		}

		return isSuccess;
	}

	/**
	 * The int returned by requestHeader is treated as the response code, with the same 200/204
	 * rule and exception handling as handleCheckHttps.
	 */
	private boolean handleCheckHttp(String url) {

		boolean isSuccess = false;
		try {
			int responseCode;

			responseCode = new HttpConnector(url)
					.requestHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; Trident/6.0)");

			isSuccess = (responseCode == 200 || responseCode == CONNECTED_HTTP_STATUS_CODE);

			if (fIsDebugLogEnabled) {
				LogUtils.printDebugLog(TAG, "handleCheckHttp - responseCode : " + responseCode);
			}

		} catch (Exception e) {
			if (fIsDebugLogEnabled) {
				LogUtils.printErrorLog(TAG, "handleCheckHttp - occurred exception");
				e.printStackTrace();
			}
		}

		return isSuccess;
	}

	public interface OnInternetListener {
        void onInternetChanged(boolean connected);
    }

	// handle internet check
	private class CheckHandler extends Handler {

		CheckHandler(Looper looper) {
			super(looper);

			if (fIsDebugLogEnabled) {
				LogUtils.printReleaseLog(TAG, "CheckHandler - this : " + getLooper() + ", mCheckHandlerThread = " + (mCheckHandlerThread != null ? mCheckHandlerThread.getLooper() : null));
			}
		}

		@Override
		public void handleMessage(Message msg) {

			// check internet
			switch (msg.what) {

				case MSG_START_CHECK_INTERNET: {
					if (fIsDebugLogEnabled) {
						LogUtils.printDebugLog(TAG, "MSG_START_CHECK_INTERNET - this : "
								+ getLooper() + ", mCheckHandlerThread = "
								+ (mCheckHandlerThread != null ? mCheckHandlerThread.getLooper() : null));
					}
					// Dropping pending checks and results first leaves exactly one check chain
					// running after a start.
					removeMessages(MSG_CHECK_INTERNET_RESULT);
					removeMessages(MSG_CHECK_INTERNET);
					sendEmptyMessage(MSG_CHECK_INTERNET);
					break;
				}

				case MSG_CHECK_INTERNET_RESULT: {

					if (fIsDebugLogEnabled) {
						LogUtils.printDebugLog(TAG, "MSG_CHECK_INTERNET_RESULT  - this : "
								+ getLooper() + ", mCheckHandlerThread = "
								+ (mCheckHandlerThread != null ? mCheckHandlerThread.getLooper() : null));
					}
					// first thread alive check
					if (mCheckHandlerThread != null && mCheckHandlerThread.isAlive()
								// second equals thread check
								&& mCheckHandlerThread == this.getLooper().getThread()) {

						// Reached only while this handler's thread is still the current check
						// thread, so results from a quit or replaced thread are dropped and
						// schedule no further check. Copying the field to a local keeps a release
						// on another thread from nulling it between the null test and the send.
						ListenerHandler listenerHandler = mListenerHandler;
						if (listenerHandler != null) {
							listenerHandler.sendMessage(listenerHandler.obtainMessage(MSG_RESPONSE_INTERNET_CHECK_TO_LISTENER, msg.obj));
						}

						// The hasMessages guard avoids stacking a second timer when a check is
						// already queued.
						if (!hasMessages(MSG_CHECK_INTERNET)) {
							sendEmptyMessageDelayed(MSG_CHECK_INTERNET, CONNECTION_CHECK_IDLE_TIME);
						}
					}

					break;
				}

				case MSG_CHECK_INTERNET: {
					LogUtils.printDebugLog(TAG, "start internet check");

					if (fIsDebugLogEnabled) {
						LogUtils.printDebugLog(TAG, "MSG_CHECK_INTERNET - this : " + getLooper() + ", mCheckHandlerThread = " + (mCheckHandlerThread != null ? mCheckHandlerThread.getLooper() : null));
					}
					// The blocking request runs here on the background thread, so the listener's
					// Looper is not held up by it.
					boolean isConnected = fIsHttps ? handleCheckHttps(fConnectionCheckUrl) : handleCheckHttp(fConnectionCheckUrl);

					if (fIsDebugLogEnabled) {
						LogUtils.printDebugLog(TAG, "MSG_CHECK_INTERNET - check ended - connected : " + isConnected + ", this : "
								+ getLooper() + ", mCheckHandlerThread = "
								+ (mCheckHandlerThread != null ? mCheckHandlerThread.getLooper() : null));
					}
					// first thread alive check
					if (mCheckHandlerThread != null && mCheckHandlerThread.isAlive()
								// second equals thread check
								&& mCheckHandlerThread == this.getLooper().getThread()) {

						// isConnected is autoboxed into msg.obj; the same thread test as in the
						// result case keeps a stopped watcher from continuing.
						sendMessage(obtainMessage(MSG_CHECK_INTERNET_RESULT, isConnected));
					}

					break;
				}

				default:
					break;
			}
		}  // handle message

	}

	private class ListenerHandler extends Handler {

		ListenerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_RESPONSE_INTERNET_CHECK_TO_LISTENER: {
					// stopWatching may null mListener from another thread; a null listener simply
					// drops this result.
					if (mListener != null) {

						// Unboxes the Boolean placed in msg.obj by the result case.
						boolean isConnected = (boolean)msg.obj;

						LogUtils.printDebugLog(TAG, "internet check ended - connected : " + isConnected);

						mListener.onInternetChanged(isConnected);
					}
					break;
				}

				default:
					break;
			}
		}
	}

}
