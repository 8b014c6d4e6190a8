package tv.solvinia.mytvonline.firebase;

/**
 * LogException for Firebase.
 */
public class FirebaseSendLogException extends Exception {
}
