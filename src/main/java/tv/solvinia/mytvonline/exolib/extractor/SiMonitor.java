/*
 * Base class for program-information monitors. It receives PSI events through overridable hooks
 * and registers section readers per PID in a section-filter map owned by the caller, taking the
 * caller's lock for each change. It also keeps its own record of the PIDs it added, so it can
 * later remove only its own filters. Results go to an optional SiListener set with setListener.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import android.net.Uri;
import android.util.SparseArray;

import com.google.android.exoplayer2.extractor.ts.SectionReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;

import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import tv.solvinia.mytvonline.exolib.util.CloseableLock;
import tv.solvinia.mytvonline.exolib.util.Logger;

public abstract class SiMonitor {
    public static final Logger logger = new Logger("SampleExo", "SiMonitor");

    public int userType;
    public Uri streamUri;
    public SiListener listener;
    /**
     * PIDs this monitor has registered. The set is sorted and holds no duplicates, so adding a PID
     * twice leaves one entry. The map put replaces the earlier reader for that PID.
     */
    public TreeSet<Integer> filteredPids = new TreeSet<>();

    public void onPsiDone() {
        logger.i("onPsiDone() - on userType(%d)", userType);
    }

    public void onPmtChanged(int pid, Psi.Pmt pmt) {
        logger.i("onPmtChanged(%d, %d) - on userType(%d)", pid, pmt.progNumber, userType);
    }

    public final void addSectionFilter(final SparseArray<TsPayloadReader> sectionFilters,
                                       final ReentrantLock lock,
                                       int pid,
                                       final SectionReader sectionReader) {
        // Only the shared map is changed under the lock. The filteredPids set is this monitor's
        // own record and is updated after the lock is released.
        try(CloseableLock ignore = CloseableLock.lock(lock)) {
            sectionFilters.put(pid, sectionReader);
        }

        logger.i("Add section filter(0x%x)", pid);
        filteredPids.add(pid);
    }

    public final void removeSectionFilter(final SparseArray<TsPayloadReader> sectionFilters,
                                          final ReentrantLock lock,
                                          final int pid) {
        try(CloseableLock ignore = CloseableLock.lock(lock)) {
            sectionFilters.delete(pid);
        }

        logger.i("Remove section filter(0x%x)", pid);
        filteredPids.remove(pid);
    }

    public final void removeAllSectionFilters(final SparseArray<TsPayloadReader> sectionFilters,
                                              final ReentrantLock lock) {
        try(CloseableLock ignore = CloseableLock.lock(lock)) {
            // Deletes only the PIDs this monitor recorded. Filters that other code added to the
            // same map stay in place.
            for (final Integer pid : filteredPids) {
                sectionFilters.delete(pid);

                logger.i("Remove section filter(0x%x)", pid);
            }
        }

        // The set is cleared after the loop, because removing entries while iterating the TreeSet
        // would throw.
        filteredPids.clear();
    }

    public final void setListener(SiListener l) {
        listener = l;
    }

    /**
     * Inner, non-static class, so an enclosing SiMonitor instance is needed to create one. It is a
     * plain holder of per-service fields for scan results.
     */
    public class Service {
        public int serviceId;
        public int serviceType;
        public String serviceName;
        public int videoPid;
        public int audioPid;
        public int pcrPid;
        public int videoType;
        public int audioType;
        public int majorNumber;
        public int naudio;
        public int nvideo;
        public boolean eitPresentFollowFlag;
        public boolean eitScheduleFlag;
        public boolean hasDolby;
        public int nttx;
        public int nsubtitle;
        public boolean caMode;
        public int runningStatus;
        public boolean hdResolution;
        public int pmtVersion;
    }

    /**
     * Per-stream scan record, also an inner class that needs an enclosing monitor. Only uri is set
     * by the constructor; the identifier and version fields start at zero.
     */
    public class ScannedStream {
        public Uri uri;
        public short tsid;
        public short onid;
        public int version;
        public int nitVersion;

        public ScannedStream(final Uri uri) {
            this.uri = uri;
        }
    }

    /**
     * Every callback has an empty default, so a listener overrides only the events it needs.
     */
    public interface SiListener {
        default void scanDone(final Uri uri) {}
        default void onUpdateEs(final Psi.Pmt pmt) {}
        default void scanServiceResult(final Uri uri, final Service service) {}
        default void onUpdateEpg() {}
    }
}
