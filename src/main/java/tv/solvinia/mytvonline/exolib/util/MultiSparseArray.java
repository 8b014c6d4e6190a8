/*
 * Stores values under a pair of int keys as an outer SparseArray of inner SparseArrays, creating
 * an inner array on the first put for a key. Reads and deletes on an absent key do nothing or
 * return the fallback.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.util.SparseArray;

public class MultiSparseArray<E> {

    public SparseArray<SparseArray<E>> arrays;

    public MultiSparseArray() {
        arrays = new SparseArray<>();
    }

    public void clear() {
        arrays.clear();
    }

    public void delete(int key, int index) {
        SparseArray<E> subArray = arrays.get(key);
        if (subArray == null) {
            return;
        }
        subArray.delete(index);
    }

    public E get(int key, int index) {
        return get(key, index, null);
    }

    /**
     * Only outer keys are counted, so a key whose inner entries were all deleted still makes this
     * return false.
     */
    public boolean isEmpty() {
        return arrays.size() == 0;
    }

    public void put(int key, int index, E value) {
        SparseArray<E> subArray = arrays.get(key);
        if (subArray == null) {
            subArray = new SparseArray<>();
            arrays.put(key, subArray);
        }
        subArray.put(index, value);
    }

    public E get(int key, int index, E objectIfNoMatch) {
        SparseArray<E> subArray = arrays.get(key);
        if (subArray == null) {
            return objectIfNoMatch;
        }
        return subArray.get(index, objectIfNoMatch);
    }
}
