/*
 * Loads subtitle language attributes from a bundled JSON asset, sorted case-insensitively by
 * nativeName, and hands them to a Listener. Loading runs either on the calling thread or in an
 * AsyncTask. It also saves a chosen list of attributes to preferences as a string set, with each
 * attribute encoded as underscore-joined fields, and decodes them back in the same field order.
 * load must be called on the main thread. Both readers hold the factory only weakly, so if it has
 * been collected the sync path never calls the listener and the async path delivers an empty list.
 */
package tv.solvinia.mytvonline.onlineSubtitle.language

import android.content.res.AssetManager
import android.os.AsyncTask
import com.google.android.gms.common.internal.Asserts
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import tv.solvinia.mytvonline.common.manager.PrefManager
import tv.solvinia.mytvonline.common.util.Clog

class AttributeFactory(private val assetManager: AssetManager) {

    interface Listener {
        fun onLoaded(attributes: List<Attribute>)
    }

    /**
     * The type must be TYPE_SYNC or TYPE_ASYNC, and any other value throws. Only TYPE_ASYNC is
     * public, so outside callers normally pass that.
     */
    fun load(type: Int, listener: Listener) {
        Asserts.checkMainThread("must be main thread")
        val reader = when (type) {
            TYPE_SYNC -> SyncReader(this)
            TYPE_ASYNC -> AsyncReader(this)
            else -> throw IllegalStateException("Unexpected value: $type")
        }
        reader.read(assetManager, listener)
    }

    fun commitPreferredAttributes(preferred: List<Attribute>) {
        // The HashSet drops duplicate encodings and loses order, which is why
        // getPreferredAttributes sorts again after reading.
        val set = HashSet(serialize(preferred))
        PrefManager.getInstance().putStringSet("pref_online_subtitle_preferred_attributes", set)
    }

    fun getPreferredAttributes(): List<Attribute> {
        val strings = PrefManager.getInstance().getStringSet("pref_online_subtitle_preferred_attributes")
        // Sorting by nativeName ignores case, so "deutsch" comes before "English".
        return deserialize(ArrayList(strings)).sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) {
                                                    it.nativeName
                              })
    }

    /**
     * Joins seven fields in a fixed order, for example "5_English_English_en_eng_eng_true".
     * deserialize reads indices 0 to 6 in this same order, so the two must change together.
     */
    private fun serialize(attribute: Attribute): String {
        return "${attribute.id}_" +
                "${attribute.isoLanguageName}_" +
                "${attribute.nativeName}_" +
                "${attribute.iso6391}_" +
                "${attribute.iso6392T}_" +
                "${attribute.iso6392B}_" +
                attribute.isDefault
    }

    private fun serialize(list: List<Attribute>): List<String> {
        return ArrayList<String>().apply {
            list.forEach { add(serialize(it)) }
        }
    }

    /**
     * parseInt throws NumberFormatException if the first field is not numeric. parseBoolean gives
     * true only for "true" in any case and false otherwise.
     */
    private fun deserialize(serialized: String): Attribute {
        val split = serialized.split("_")
        return Attribute(
                Integer.parseInt(split[0]), split[1], split[2],
                split[3], split[4], split[5],
                java.lang.Boolean.parseBoolean(split[6])
        )
    }

    private fun deserialize(list: List<String>): List<Attribute> {
        return ArrayList<Attribute>().apply {
            list.forEach { add(deserialize(it)) }
        }
    }

    /**
     * A JSON syntax or I/O error from Gson is printed and yields an empty list. An IOException
     * from opening the asset is not caught here.
     */
    private fun getAttributes(assetManager: AssetManager): List<Attribute> {
        var attributes: List<Attribute> = ArrayList()
        try {
            val gson = Gson()
            InputStreamReader(assetManager.open(FILE_NAME)).use { jsonReader ->
                attributes = gson.fromJson(jsonReader, Array<Attribute>::class.java)
                        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) {
                            it.nativeName
                        })
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        } catch (e: JsonIOException) {
            e.printStackTrace()
        }
        return attributes
    }

    private interface Reader {
        fun read(assetManager: AssetManager, listener: Listener)
    }

    /**
     * Each instance can execute only once as an AsyncTask, which is why load creates a new reader
     * on every call.
     */
    private class AsyncReader(attributeFactory: AttributeFactory)
        : AsyncTask<Void, Void, List<Attribute>>(), Reader {
        private val factory = WeakReference(attributeFactory)
        lateinit var assetManager: AssetManager
        lateinit var listener: Listener

        /**
         * Runs on a background thread. It returns an empty list if read has not set assetManager
         * or the factory is gone.
         */
        override fun doInBackground(vararg params: Void?): List<Attribute> {
            return when {
                !::assetManager.isInitialized -> {
                    Clog.r(TAG, "assetManager initialize not yet")
                    emptyList()
                }

                else -> factory.get()?.getAttributes(assetManager) ?: emptyList()
            }
        }

        /**
         * The fields are assigned before execute so that doInBackground and onPostExecute see
         * them.
         */
        override fun read(assetManager: AssetManager, listener: Listener) {
            this.assetManager = assetManager
            this.listener = listener
            execute()
        }

        /**
         * Runs on the main thread and delivers the result to the listener.
         */
        override fun onPostExecute(result: List<Attribute>) {
            super.onPostExecute(result)
            when {
                !::listener.isInitialized -> Clog.r(TAG, "listener initialize not yet")
                else -> listener.onLoaded(result)
            }
        }
    }

    /**
     * Loads on the caller's thread, so the listener is called before load returns.
     */
    private class SyncReader(attributeFactory: AttributeFactory) : Reader {
        private val factory = WeakReference(attributeFactory)

        override fun read(assetManager: AssetManager, listener: Listener) {
            factory.get()?.let {
                val attributes = it.getAttributes(assetManager)
                listener.onLoaded(attributes)
            }
        }
    }

    companion object {
        private const val TAG = "AttributeFactoryKt"
        private const val TYPE_SYNC = 101
        const val TYPE_ASYNC = 102
        private const val FILE_NAME = "iso.opensubtitles.json"
    }
}
