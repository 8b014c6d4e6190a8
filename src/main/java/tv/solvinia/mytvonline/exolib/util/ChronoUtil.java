/*
 * Timing helpers that log elapsed durations under the "Chrono" tag. ChronoTracer keeps one
 * ExecutionTrace per tag, pairing each timed span with a byte count, and logs a sorted summary
 * once enough spans pile up. ChronoGather adds up nanosecond intervals across pause and resume.
 * ChronoExeLogger times one named task at a time into a map that createExecutionLogger also
 * registers in loggersByName, so the static report can print each task's average.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChronoUtil {

    public static class ExecutionTrace {
        /**
         * Each pair is (elapsed milliseconds, size in bytes), as stop adds it; report sorts this
         * list in place.
         */
        public LinkedList<Pair<Long,Integer>> entries = new LinkedList<>();
        /**
         * Set by record and read back by ChronoTracer.stop to compute the elapsed span.
         */
        public long lastTimeMs;
        public final String tag;

        public ExecutionTrace(String tag) {
            this.tag = tag;
        }

        public static long now() {
            return System.currentTimeMillis();
        }

        public void addEntry(Pair<Long, Integer> entry) {
            this.entries.add(entry);
        }

        public void clear() {
            entries.clear();
        }

        public long last() {
            return lastTimeMs;
        }

        public long record() {
            lastTimeMs = now();
            return lastTimeMs;
        }

        public String report(String msg) {
            // The comparator puts the larger elapsed time first, so the loop below prints the
            // slowest spans.
            Collections.sort(entries, new Comparator<Pair<Long, Integer>>() {
                @Override
                public int compare(Pair<Long, Integer> lhs, Pair<Long, Integer> rhs) {
                    return (int)(rhs.first - lhs.first);
                }
            });
            
            // Averages only the elapsed times; an empty list gives 0.
            double average = entries.stream().mapToDouble(e->e.first).average().orElse(0);

            StringBuilder builder = new StringBuilder();
            builder.append(tag + " - " + msg + "\n");
            builder.append("========================\n");
            builder.append("avarage : " + average + "ms\n");
            // Reads indexes 0 to 4, so it needs at least five entries; stop only calls it once a
            // trace holds more than maxEntries.
            for (int i = 0; i < 5; i++) {
                builder.append(" : "+entries.get(i).second+"bytes "+entries.get(i).first+"ms"+"\n");
            }
    
            return builder.toString();        
        }

        public int size() {
            return entries.size();
        }
    }

    public static class ChronoTracer {
        public final String name;
        public final Map<String, ExecutionTrace> traces;
        public final int maxEntries;

        /**
         * maxEntries sets how many spans a tag collects before its summary is logged and the trace
         * is emptied.
         */
        public ChronoTracer(String name, int maxEntries) {
            this.name = name;
            traces = new TreeMap<>();
            this.maxEntries = maxEntries;
        }

        public void start(String tag) {
            if (!traces.containsKey(tag)) {
                // Each trace takes the tracer's name as its tag, and stop passes the per-call tag
                // as the report message.
                traces.put(tag, new ExecutionTrace(name));
            }
            // Calling start again before stop restarts the clock for that tag.
            traces.get(tag).record();
        }

        public void stop(String tag, int size) {
            // A tag never passed to start has no trace here, so get returns null and the next line
            // throws NullPointerException.
            ExecutionTrace trace = traces.get(tag);
            long elapsed = ExecutionTrace.now() - trace.last();
            trace.addEntry(Pair.create(elapsed, size));
            // Example: with maxEntries 10, the eleventh stop logs the report and clears the trace,
            // so each report covers 11 spans.
            if (trace.size() > maxEntries) {
                Log.i("Chrono", trace.report(tag));
                trace.clear();
            }
        }
    }
    
    public static class ChronoGather {
        public long startNanos;
        public long elapsedNanos = 0;

        public ChronoGather() {
        }

        public long getElapsed() {
            return elapsedNanos;
        }

        public void pause() {
            // Adds the time since the last resume; resume must come first, since startNanos starts
            // at 0.
            this.elapsedNanos += (System.nanoTime() - startNanos);
        }

        public void resume() {
            startNanos = System.nanoTime();
        }
    }

    public static class ChronoExeLogger {
        public final Map<String, List<Long>> durations;
        public String currentName;
        public long startMillis;

        /**
         * The name argument is not stored; durations go into the caller's map, which
         * createExecutionLogger also registers by that name.
         */
        public ChronoExeLogger(String name, Map<String, List<Long>> durations) {
            this.durations = durations;
        }

        /**
         * 작업명으로 측정 시작을 알린다. 같은 작업명이 이미 측정 중이면 무시한다.
         * endWork 가 호출되면 시작 시점부터의 경과 시간이 작업명(currentName) 의 측정 결과에 추가된다.
         * @param name 작업명
         */
        public void startWork(String name) {
            synchronized (this) {
                if (name.equals(currentName)) {
                    return;
                }
                // Starting a different name while another task is open replaces it, so the earlier
                // span is dropped rather than recorded.
                currentName = name;
                startMillis = System.currentTimeMillis();
            }
        }

        public void endWork() {
            synchronized (this) {
                // With no matching startWork, or after endWork has already run, there is no open
                // task to record.
                if (currentName == null) {
                    return;
                }
                long elapes = System.currentTimeMillis() - startMillis;
                Log.d("Chrono", currentName + ": " + elapes);
                // Durations pile up per task name in call order; the first one for a name creates
                // its list.
                if (durations.containsKey(currentName)) {
                    durations.get(currentName).add(elapes);
                } else {
                    List<Long> durationList = new ArrayList<>();
                    durationList.add(elapes);
                    durations.put(currentName, durationList);
                }
                // Clearing the name closes the span, so a later startWork with the same name is
                // timed afresh.
                currentName = null;
            }
        }
    }
    /**
     * Values are the durations maps built by createExecutionLogger, keyed by logger name; a second
     * logger with the same name replaces the first one's entry.
     */
    public static Map<String, Map> loggersByName = new TreeMap<>();

    public static void report() {
        for (String name : loggersByName.keySet()) {
            Log.i("Chrono", "======== " + name + " ========");
            Map<String, List<Long>> durations = loggersByName.get(name);
            for (Map.Entry<String, List<Long>> entry : durations.entrySet()) {
                // getAsDouble needs a non-empty list; endWork creates each list holding one
                // duration, so every entry has a value. Example: [12, 18] averages to 15.0ms.
                double avg = entry.getValue().stream().mapToDouble(i -> i).average().getAsDouble();
                Log.i("Chrono", "  [" + entry.getKey() + "]:\t\t" + avg + "ms");
            }
            Log.i("Chrono", "=============================");
        }
    }

    public static ChronoExeLogger createExecutionLogger(String name) {
        Map<String, List<Long>> durations = new TreeMap<>();
        loggersByName.put(name, durations);
        return new ChronoExeLogger(name, durations);
    }

    public static ChronoGather createGather() {
        return new ChronoGather();
    }

    public static ChronoTracer createTracer(String name, int maxEntries) {
        return new ChronoTracer(name, maxEntries);
    }
}
