/*
 * String helpers that split a query into keywords and test for blank text.
 */
package tv.solvinia.mytvonline

import tv.solvinia.mytvonline.common.util.Clog

private const val TAG: String = "Extensions"

private var excludePreposition : List<String> = listOf("on", "as", "in", "of", "do", "it", "from", "an", "was", "are", "at", "to")

/**
 * Symbols become spaces, then lowercase and split on single spaces; stop words and tokens under
 * two characters drop, e.g. "Tom & Jerry: on Ice" gives [tom, jerry, ice].
 */
fun String.excludeSymbolWords(): List<String> {
    return this
        .replace(
            """[\{\}\[\]\/?.,;:|\)*~`!^\-_+<>@\#$%&\\\=\(\'\"]""".toRegex(),
            " "
        )
        .lowercase(java.util.Locale.getDefault())
        .split(" ")
        .filter {
            !excludePreposition.contains(it) && it.length > 1
        }
        .also {
            Clog.d(TAG, "filtered query >> $it")
        }
}

fun String.isNotNullEmptyBlank() = isNotEmpty() && isNotBlank()

fun String.isNullOrEmptyOrBlank() = isEmpty() || isBlank()
