/*
 * Holds at most one listener and forwards typed notifications to it, dropping them while no
 * listener is set.
 */
package tv.solvinia.mytvonline.exolib.util;

public class NotifyConnector<T> {

    public NotifyListener<T> listener;

    public interface NotifyListener<T> {
        void notify(int type, T data);
    }

    public void callNotify(int type, T data) {
        // The field is read once so the null check and the call use the same listener.
        NotifyListener<T> listener = this.listener;
        if (listener != null) {
            listener.notify(type, data);
        }
    }

    public void removeListener() {
        listener = null;
    }

    public void setListener(NotifyListener<T> listener) {
        this.listener = listener;
    }

}
