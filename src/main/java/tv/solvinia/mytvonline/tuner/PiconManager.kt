/*
 * Downloads a zip archive of channel logo images from a fixed URL, unpacks it into the picon
 * directory, and loads its snp-index file into an in-memory map from normalized channel names to
 * logo file names. refreshPicon is the entry point. When the directory or index is missing it
 * downloads at once. Otherwise it asks the server, with If-Modified-Since, whether the archive
 * changed since the index file's modification time. A shared status field stops a second refresh
 * while a check or download runs, and returns to STATUS_NONE when the check finds no change or the
 * download ends. getPiconPath normalizes a channel name into a map key and builds a file URL,
 * while clearAllPicon empties the directory and reloads the now-empty map.
 */
package tv.solvinia.mytvonline.tuner

import android.text.TextUtils
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.solvinia.mytvonline.common.constant.BaseDataPath
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.common.util.FileUncompress
import tv.solvinia.mytvonline.network.HttpConnector

class PiconManager {

    companion object {

        val TAG = PiconManager::class.java.getSimpleName()
        val URL = "http://firmware.example/etc/picon.zip"
        val SNP_INDEX: String = "snp-index"
        val STATUS_NONE: Int = -1
        val STATUS_VERIFY: Int = 1
        val STATUS_DOWNLOAD: Int = 2
        val DEBUG_DATE = false
        val DEBUG_DOWNLOAD_DATE = "Thu, 21 Mar 2019 06:00:03 GMT"
        val HEADER_IF_MODIFIED_SINCE = "If-Modified-Since"
        val DATE_FORMAT_LAST_MODIFIED = "EEE, dd MMM yyyy HH:mm:ss 'GMT'"
        val BUFFER_LENGTH_BYTES = 1024

        /**
         * Keys are normalized channel names and values are logo base names; only parsingPicon
         * fills it.
         */
        val PICON_MAP: HashMap<String, String> = HashMap()
        val IO_SCOPE = CoroutineScope(Dispatchers.IO)

        /**
         * STATUS_VERIFY while the server check runs, STATUS_DOWNLOAD while fetching, STATUS_NONE
         * when idle.
         */
        private var pIconStatus: Int = STATUS_NONE

        fun parsingPicon() {
            Clog.r(TAG, "parsingPicon start")
            // Cleared first so that a missing index leaves the map empty rather than stale.
            PICON_MAP.clear()

            val snpIndex = File(BaseDataPath.get().piconDir + "/" + SNP_INDEX)
            if (snpIndex.exists()) {
                var fileReader: FileReader?    = null
                try {
                    fileReader = FileReader(snpIndex)
                    val str = fileReader.readLines()
                    for (i in str) {
                        // A line must have exactly one '=': "bbcone=bbc_one" gives key bbcone and
                        // value bbc_one, while "a=b=c" splits into three parts and is skipped.
                        val words = i.split("=").toTypedArray()
                        if (words.size == 2) {
                            // On duplicate keys the first line in the file wins.
                            if (!PICON_MAP.containsKey(words[0])) {
                                PICON_MAP[words[0]] = words[1]
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Clog.e(TAG, "parsingPicon fail:" + e.message)
                }

                if (fileReader != null) {
                    try {
                        fileReader.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            Clog.r(TAG, "parsingPicon end")
        }

        fun refreshPicon() {
            // Only one check or download at a time; a call made while busy returns without queuing
            // anything.
            if (pIconStatus != STATUS_NONE) {
                Clog.r(TAG, "refreshPicon ignore - previous status:" + pIconStatus)
                return
            }

            val piconRoot = File(BaseDataPath.get().piconDir)
            if (piconRoot.exists()) {
                val lastFile = File(BaseDataPath.get().piconDir + "/" + SNP_INDEX)
                if (lastFile.exists()) {
                    // The index exists, so the archive is fetched again only if the server reports
                    // a change.
                    verifyServerPicon(lastFile);
                } else {
                    pIconStatus = STATUS_DOWNLOAD
                    IO_SCOPE.launch {
                        startDownload()
                    }
                }
            } else {
                piconRoot.mkdir()
                Runtime.getRuntime().exec("chmod -R 777 " + piconRoot)
                pIconStatus = STATUS_DOWNLOAD
                IO_SCOPE.launch {
                    startDownload()
                }
            }
        }

        fun verifyServerPicon(lastFile: File) {
            pIconStatus = STATUS_VERIFY;
            IO_SCOPE.launch {
                val dateFormat = SimpleDateFormat(DATE_FORMAT_LAST_MODIFIED, Locale.US)
                // The index file's modification time, formatted with DATE_FORMAT_LAST_MODIFIED in
                // US locale; DEBUG_DATE substitutes the fixed debug date.
                val lastDT = if (DEBUG_DATE) DEBUG_DOWNLOAD_DATE
                             else dateFormat.format(lastFile.lastModified())
                Clog.r(TAG, "verifyServerPicon lastModified:" + lastDT);

                var httpConnector = HttpConnector(URL)
                var resCode = httpConnector.requestHeader(HEADER_IF_MODIFIED_SINCE, lastDT)
                httpConnector.release()
                Clog.r(TAG, "verifyServerPicon resCode:" + resCode)
                // Only a 200 response starts a download; any other code, such as 304 Not Modified,
                // sets the status back to idle.
                if (resCode == HttpURLConnection.HTTP_OK) {
                    // Runs in the same coroutine, so the status moves from VERIFY to DOWNLOAD
                    // without passing through NONE.
                    startDownload();
                } else {
                    pIconStatus = STATUS_NONE;
                }
            }
        }

        fun startDownload() {
            Clog.r(TAG, "startDownload start")
            pIconStatus = STATUS_DOWNLOAD;

            var `in`: InputStream? = null
            var connector: HttpConnector? = null

            try {
                // A leftover archive from an earlier run is deleted before the new one is written.
                var zipFile : File? = File(BaseDataPath.get().piconDir + "/picon.zip")
                if (zipFile!!.exists()) {
                    zipFile.delete()
                }

                var outputFile = File(BaseDataPath.get().piconDir + "/picon.zip")
                connector = HttpConnector(URL)
                Clog.r(TAG, "startDownload inputstream apply start");
                `in` = connector!!.getInputStream()
                Clog.r(TAG, "startDownload inputstream in apply");

                FileOutputStream(outputFile).use {
                    Clog.r(TAG, "startDownload inputstream in outputstream");
                    val buffer = ByteArray(BUFFER_LENGTH_BYTES)
                    while (true) {
                        val bytesRead = `in`?.read(buffer)
                        // read returns -1 at the end of the stream; a null stream also ends the
                        // loop and leaves an empty file.
                        if (bytesRead == null || bytesRead <= 0) {
                            it.close()
                            break
                        }
                        it.write(buffer, 0, bytesRead)
                    }
                }
                Clog.r(TAG, "startDownload inputstream apply end");

                // Unzipping and then reparsing makes the map reflect the new snp-index; the
                // archive is deleted afterwards.
                unzipPicon(outputFile)
                parsingPicon()
                outputFile!!.delete()
            } catch (ie: IOException) {
                ie.printStackTrace()
            } finally {
                Clog.d(TAG, "startDownload end")
                connector?.release()
                // Reset in finally, so refreshPicon becomes usable again even after an
                // IOException.
                pIconStatus = STATUS_NONE
                `in`?.close()
            }
        }

        fun unzipPicon(file: File) {
            val fileUncompress = FileUncompress()
            fileUncompress.uncompressZip(file, File(BaseDataPath.get().piconDir))
        }

        /**
         * Returns null for a null or empty name, or for a name whose normalized key is not in the
         * map.
         */
        fun getPiconPath(channelName: String?): String? {
            if (channelName == null) return null;

            if (!TextUtils.isEmpty(channelName)) {
                // Normalize the channel name into a lookup key of the snp-index map
                var key = channelName.lowercase(Locale.getDefault())
                // Symbols are spelled out before stripping, so "AT&T" and "AT and T" both end up
                // as "atandt".
                if (key.contains("&")) {
                    key = key.replace("&".toRegex(), "and")
                }
                if (key.contains("*")) {
                    key = key.replace("\\*".toRegex(), "star")
                }
                if (key.contains("+")) {
                    key = key.replace("\\+".toRegex(), "plus")
                }
                val pattern =
                    "[^a-z0-9\u0400\u040D\u0410-\u0450\u045D\u0482-\u048F\u04C5-\u04C6\u04C9-\u04CA\u04CD-\u04CF\u04EC-\u04ED\u04F6-\u04F7\u04FA]"
                // Removes every character outside a-z, 0-9 and the listed code points, so "Sky+
                // HD" becomes "skyplushd".
                key = key.replace(pattern.toRegex(), "")

                if (PICON_MAP.containsKey(key)) {
                    return "file://" + BaseDataPath.get().piconDir + "/logos/" + PICON_MAP[key] + ".png"
                }
            }

            return null;
        }

        fun clearAllPicon() {
            IO_SCOPE.launch {
                Clog.r(TAG, "clearAllPicon start")
                val piconRoot = File(BaseDataPath.get().piconDir)
                if (piconRoot.exists()) {
                    val files = piconRoot.listFiles()
                    // Subdirectories are emptied one level deep before deletion, because
                    // File.delete removes a directory only when it is empty.
                    for (f in files) {
                        if (f.isDirectory()) {
                            val children = f.listFiles()
                            for (child in children) {
                                child.delete()
                            }
                        }
                        f.delete()
                    }
                    piconRoot.delete()
                }
                // Reparsing with no index left clears the map, so getPiconPath returns null for
                // every channel.
                parsingPicon();
                Clog.r(TAG, "clearAllPicon end")
            }
        }
    }
}
