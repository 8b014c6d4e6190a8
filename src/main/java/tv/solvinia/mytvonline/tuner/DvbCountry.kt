/*
 * Lists the tuner's broadcast regions. Each entry pairs a stored integer value with a string
 * resource for its display name. getCountry turns a stored value back into an entry, and isAtsc
 * and isT separate ATSC from the rest.
 */
package tv.solvinia.mytvonline.tuner

import tv.solvinia.mytvonline.real.R

enum class DvbCountry(val value: Int, val stringId: Int) {
    DEFAULT(0, R.string.country_default),
    ITALY(1, R.string.country_italy),
    FRANCE(2, R.string.country_france),
    AUSTRALIA(3, R.string.country_aust),
    NEWZEALAND(4, R.string.country_newz),
    IRELAND(5, R.string.country_ire),
    UK(6, R.string.country_uk),
    ATSC(7, R.string.country_atsc);

    val isAtsc: Boolean
        get() = this == ATSC

    /**
     * The range compares enum ordinals, so every entry from DEFAULT through UK counts, which means
     * every entry except ATSC.
     */
    val isT: Boolean
        get() = this in DEFAULT..UK

    companion object {
        @JvmStatic
        fun getCountry(value: Int) : DvbCountry {
            // Unknown values print a stack trace and fall through to the DEFAULT return below, so
            // the caller never sees an exception.
            when (value) {
                ITALY.value -> return ITALY
                FRANCE.value -> return FRANCE
                AUSTRALIA.value -> return AUSTRALIA
                NEWZEALAND.value -> return NEWZEALAND
                IRELAND.value -> return IRELAND
                UK.value -> return UK
                ATSC.value -> return ATSC
                DEFAULT.value -> return DEFAULT
                else -> try { throw Exception("getCountry - unknown value: $value - return default")} catch (e: Exception) { e.printStackTrace() }
            }

            return DEFAULT
        }
    }

}
