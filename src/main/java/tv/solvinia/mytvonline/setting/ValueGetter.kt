/*
 * Supplies a settings item's current text; strikethrough defaults to off.
 */
package tv.solvinia.mytvonline.setting

interface ValueGetter {
    fun getValue(): String

    fun isStrikethrough() = false
}
