package tv.solvinia.mytvonline.afr

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.util.concurrent.CopyOnWriteArrayList
import tv.solvinia.mytvonline.OnBindListener
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.productservice.IProductService

/**
 * Binds the box's display-mode service (IProductService) and switches the video output mode to a
 * frame rate. Output modes are named "<lines><p|i><rate>hz", for example "1080p50hz" or
 * "2160p23.976hz"; a switch keeps the current mode's lines and changes only the rate.
 */
object AfrBinder {
    private const val TAG = "AfrBinder"
    private const val SERVICE_PACKAGE = "tv.solvinia.productservice"
    private const val SERVICE_ACTION = "tv.solvinia.productservice.BIND_PRODUCT_SERVICE"
    private val MODE_PATTERN = Regex("(\\d+[pi])(\\d+(?:\\.\\d+)?)hz")

    private var productService: IProductService? = null
    private val bindListeners = CopyOnWriteArrayList<OnBindListener>()

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Clog.r(TAG, "onServiceConnected")
            val productService = IProductService.Stub.asInterface(service)
            this@AfrBinder.productService = productService
            for (listener in bindListeners) {
                listener.onServiceConnected(productService)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Clog.r(TAG, "onServiceDisconnected")
            productService = null
            for (listener in bindListeners) {
                listener.onServiceDisconnected()
            }
        }
    }

    fun isBound(): Boolean = productService != null

    /**
     * Returns whether the binding was requested; listeners hear of the connection later.
     */
    fun bind(context: Context): Boolean {
        val intent = Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE)
        return context.applicationContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun registerOnBindListener(l: OnBindListener) {
        if (!bindListeners.contains(l)) bindListeners.add(l)
    }

    fun unregisterOnBindListener(l: OnBindListener) {
        bindListeners.remove(l)
    }

    /**
     * The rates of the enabled output modes that have the current mode's lines; empty while
     * unbound.
     */
    fun getSupportedFrameRates(): List<Double> {
        val service = productService ?: return emptyList()
        val current = MODE_PATTERN.matchEntire(service.systemCurrentVideoOutput ?: "") ?: return emptyList()
        return service.systemEnableVideoOutput.orEmpty()
                .mapNotNull { MODE_PATTERN.matchEntire(it) }
                .filter { it.groupValues[1] == current.groupValues[1] }
                .map { it.groupValues[2].toDouble() }
    }

    /**
     * Switches to the enabled mode with the current lines and the given rate. Returns true when
     * the output mode changed.
     */
    fun setFrameRate(fps: Double): Boolean {
        val service = productService ?: return false
        val currentMode = service.systemCurrentVideoOutput ?: return false
        val current = MODE_PATTERN.matchEntire(currentMode) ?: return false
        val mode = service.systemEnableVideoOutput.orEmpty().firstOrNull {
            val m = MODE_PATTERN.matchEntire(it)
            m != null && m.groupValues[1] == current.groupValues[1] && m.groupValues[2].toDouble() == fps
        } ?: return false
        if (mode == currentMode) {
            return false
        }
        Clog.r(TAG, "setFrameRate - $currentMode -> $mode")
        service.setVideoOutput(mode)
        return true
    }

    /**
     * Puts back the user's saved output mode. Without restoreNoMode nothing is done while the
     * saved mode is still on. Returns true when the output mode changed.
     */
    fun restoreFrameRate(restoreNoMode: Boolean): Boolean {
        val service = productService ?: return false
        val currentMode = service.systemCurrentVideoOutput
        if (!restoreNoMode && currentMode == service.saveVideoOutput) {
            return false
        }
        return service.restoreVideoOutput() != currentMode
    }
}
