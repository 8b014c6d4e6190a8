/*
 * Settings row whose shown value is read again from its ValueGetter each time value or intValue is
 * accessed; by default the value is empty.
 */
package tv.solvinia.mytvonline.setting

import android.text.TextUtils

data class SettingsItem(
    val id: Int,
    val type: Int,
    val title: String,
    val detail: String,
    val iconId: Int,
    private val valueGetter: ValueGetter = object : ValueGetter {
        override fun getValue(): String {
            return ""
        }
    },
    val isSupportLongClick: Boolean = false,
    val isEnabled: Boolean = true
) {
    companion object {
        /**
         * Parses the leading number of a value: "12 min" gives 12, while "" or "abc" gives -1.
         */
        fun valueToInt(value: String) = value.split(" ")[0].let {
            if (it.isNotEmpty() && TextUtils.isDigitsOnly(it)) it.toInt() else -1
        }
    }

    val value: String get() = valueGetter.getValue()

    val intValue: Int get() = valueToInt(value)

    fun isStrikethrough(): Boolean = valueGetter.isStrikethrough()
}
