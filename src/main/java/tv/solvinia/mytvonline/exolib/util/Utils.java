/*
 * Static helpers: reflective system-property reads, quiet sleeping and parsing, the display
 * refresh rate, FNV-1a checksums, a change clamp, a time-based throttle and reflective field
 * access.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.content.Context;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.Checksum;

public class Utils {
    /**
     * Throws NullPointerException at the first null argument and stops checking there.
     */
    public static <T> void checkNotNull(T... objects) {
        for (T object : objects) {
            java.util.Objects.requireNonNull(object);
        }
    }
    /**
     * Reads android.os.SystemProperties through reflection because that class is hidden from the
     * public SDK. Any failure, including a missing class or method, yields null.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", new Class<?>[]{String.class});
            return (String) method.invoke(spClz, key);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Same lookup through the two-argument get; returns def on any reflective failure.
     */
    public static String getSystemProperty(String key, String def) {
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", new Class<?>[]{String.class, String.class});
            return (String) method.invoke(spClz, key, def);
        } catch (Exception e) {
        }

        return def;
    }

    /**
     * The interrupt is printed and swallowed. Thread.sleep clears the thread's interrupt status
     * when it throws, so callers can't see the interrupt afterwards.
     */
    public static void sleepNoException(long millisec){
        try {
            Thread.sleep(millisec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static float getCurrentRefreshRate(Context context)
    {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Reports the refresh rate of the default display's current mode; Display.getMode needs
        // API level 23 or later.
        return windowManager.getDefaultDisplay().getMode().getRefreshRate();
    }

    /**
     * A null or unparsable string, such as "12a", returns defValue.
     */
    public static long safeStringToLong(String s, long defValue)
    {
        long ret = defValue;
        try {
            ret = Long.parseLong(s);
        }catch(NumberFormatException ignored){}
        return ret;
    }

    /**
     * 32-bit FNV-1a: each byte is XORed into the hash, then the hash is multiplied by the FNV
     * prime, wrapping on overflow.
     */
    public static class FNV32 implements Checksum{
        public int hash = 0x811c9dc5;
        @Override
        public long getValue() {
            // The mask returns the hash as an unsigned value from 0 to 2^32-1.
            return hash & 0xFFFFFFFFL;
        }

        @Override
        public void reset() {
            hash = 0x811c9dc5;
        }

        @Override
        public void update(int b) {
            hash ^= b & 0xFF;
            hash *= 0x01000193;
        }

        @Override
        public void update(byte[] b, int off, int len){
            int end = len + off;
            for(int idx = off; idx < end; ++idx) {
                hash ^= b[idx] & 0xFF;
                hash *= 0x01000193;
            }
        }
    }

    /**
     * 64-bit FNV-1a, mixing bytes the same way as FNV32.
     */
    public static class FNV64 implements Checksum{
        public long hash = 0xcbf29ce484222325L;
        @Override
        public long getValue() {
            // Returned as a signed long, so the value may be negative.
            return hash;
        }

        @Override
        public void reset() {
            hash = 0xcbf29ce484222325L;
        }

        @Override
        public void update(int b) {
            hash ^= b & 0xFF;
            hash *= 0x00000100000001b3L;
        }

        @Override
        public void update(byte[] b, int off, int len){
            int end = len + off;
            for(int idx = off; idx < end; ++idx) {
                hash ^= b[idx] & 0xFF;
                hash *= 0x00000100000001b3L;
            }
        }
    }

    /**
     * Limits how far each value may move from the previous one. With maxDelta 10 and a last value
     * of 100, input 130 returns 110 and input 85 returns 90; the first input after construction or
     * reset passes unchanged.
     */
    public static class LongCapacitor {
        public final long maxDelta;
        /**
         * Long.MIN_VALUE marks that there is no previous value, so feeding that exact value also
         * leaves the next input unclamped.
         */
        public long lastValue = Long.MIN_VALUE;

        public LongCapacitor(long maxDelta) {
            this.maxDelta = maxDelta;
        }

        public long input(long value) {
            if(lastValue != Long.MIN_VALUE) {
                long delta = Math.abs(value - lastValue);
                if (delta > maxDelta) {
                    if (value > lastValue)
                        value = lastValue + maxDelta;
                    else
                        value = lastValue - maxDelta;
                }
            }
            return lastValue = value;
        }

        public void reset(){
            lastValue = Long.MIN_VALUE;
        }
    }

    /**
     * A throttle: check returns true on its first call and after that only when more than
     * intervalMillis has passed since the last true. With 1000, calls at 0, 500, 1000 and 1001 ms
     * give true, false, false, true.
     */
    public static class FrequentlyHelper {
        public final long intervalMillis;
        public long lastTime = Long.MIN_VALUE + 1;

        public FrequentlyHelper(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public boolean check(){
            if(lastTime == Long.MIN_VALUE + 1) {
                lastTime = System.currentTimeMillis();
                return true;
            } else {
                long currentTime = System.currentTimeMillis();
                boolean result = false;
                if(currentTime - lastTime > intervalMillis){
                    result = true;
                    lastTime = currentTime;
                }
                return result;
            }
        }
    }

    /**
     * Reflective field access that also searches superclasses; errors are printed and swallowed.
     */
    public static class Objects {
        public static Field findField(Class<?> clazz, String fieldName) {
            if (clazz == null) {
                return null;
            }

            Field field;

            try {
                field = clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // Walks up the superclass chain and returns null once it passes Object.
                field = findField(clazz.getSuperclass(), fieldName);
            }

            return field;
        }

        public static Object getField(Object targetObject, String fieldName) {
            try {
                Field field = findField(targetObject.getClass(), fieldName);
                if (field != null) {
                    field.setAccessible(true);
                    // getField returns null both for a missing field and for a field that holds
                    // null.
                    return field.get(targetObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        public static void setField(Object targetObject, String fieldName, int value) {
            try {
                Field field = findField(targetObject.getClass(), fieldName);
                if(field != null) {
                    field.setAccessible(true);
                    field.setInt(targetObject, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static void setField(Object targetObject, String fieldName, Object value) {
            try {
                Field field = findField(targetObject.getClass(), fieldName);
                if(field != null) {
                    field.setAccessible(true);
                    field.set(targetObject, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
