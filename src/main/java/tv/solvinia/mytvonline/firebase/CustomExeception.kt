/*
 * Declares an exception type with no message, cause or members.
 */
package tv.solvinia.mytvonline.firebase

class CustomExeception: Exception()
