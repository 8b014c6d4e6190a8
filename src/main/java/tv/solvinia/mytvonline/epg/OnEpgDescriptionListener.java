/*
 * Callback for receiving an updated EPG description string with an int value.
 */
package tv.solvinia.mytvonline.epg;

public interface OnEpgDescriptionListener {
    void onDescriptionUpdated(String desc, int D);
}
