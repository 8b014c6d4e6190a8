/*
 * Uses the base Policy's candidate lists without overriding anything.
 */
package tv.solvinia.mytvonline.afr

class PolicyImpl : Policy() {
}
