// Stand-in for the USB tuner service (a device program): answers ITunerService; no tuner is attached unless a test attaches one.
package standin.tuner;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.solvinia.mytvonline.tunerservice.ITunerService;
import tv.solvinia.mytvonline.tunerservice.ITunerServiceCallback;

public class TunerStandInService extends Service {
    public static final String ACTION = "tv.solvinia.mytvonline.tunerservice.TUNE";
    public static final String PACKAGE = "tv.solvinia.mytvonline.tunerservice.real";

    private static final Tuner TUNER = new Tuner();

    /** Attaches a tuner of the given type (1 ATSC, 2 DVBT ...) on which the given frequencies (Hz) carry a signal. */
    public static void attach(int type, long... signalFrequencies) {
        TUNER.type = type;
        for (long f : signalFrequencies) TUNER.signals.add(f);
        TUNER.send(105, 0, type == 1 ? 1 : 2);
    }

    public static void detach() {
        int type = TUNER.type;
        TUNER.type = 0;
        TUNER.signals.clear();
        TUNER.stat = 0;
        TUNER.send(106, 0, type == 1 ? 1 : 2);
    }

    public static ITunerService.Stub binder() {
        return TUNER;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return TUNER;
    }

    private static class Tuner extends ITunerService.Stub {
        final List<ITunerServiceCallback> callbacks = new CopyOnWriteArrayList<>();
        final Set<Long> signals = new HashSet<>();
        final Handler handler = new Handler(Looper.getMainLooper());
        int type;
        int stat;
        long freq;
        int band;

        void send(int msg, long frequency, int bandwidth) {
            handler.post(() -> {
                for (ITunerServiceCallback cb : callbacks) {
                    try {
                        cb.onMessageReceived(msg, frequency, bandwidth);
                    } catch (RemoteException e) {
                        callbacks.remove(cb);
                    }
                }
            });
        }

        @Override
        public void registerCallback(ITunerServiceCallback cb) {
            if (cb != null && !callbacks.contains(cb)) callbacks.add(cb);
        }

        @Override
        public void unregisterCallback(ITunerServiceCallback cb) {
            callbacks.remove(cb);
        }

        @Override
        public void Tune(long frequency, int bandwidth, int option) {
            freq = frequency;
            band = bandwidth;
            if (type == 0) {
                stat = 0;
                send(103, frequency, bandwidth);
            } else if (signals.contains(frequency)) {
                stat = 10;
                send(101, frequency, bandwidth);
            } else {
                stat = 0;
                send(102, frequency, bandwidth);
            }
        }

        @Override
        public Bundle Get_Stat() {
            Bundle b = new Bundle();
            b.putInt("stat", stat);
            b.putLong("freq", freq);
            b.putInt("band", band);
            return b;
        }

        @Override
        public int Get_Usb_Stat() {
            return type;
        }

        @Override
        public int Get_Rf_Strength() {
            return stat == 10 ? 70 : 0;
        }

        @Override
        public int Get_Quality() {
            return stat == 10 ? 60 : 0;
        }
    }
}
