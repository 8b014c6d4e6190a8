/*
 * Same fixed power-of-two ring as FixedCircularArrayDeque, but for primitive shorts. offer adds at
 * the head and drops the oldest value without notice when the ring is full, and poll removes
 * values in offer order.
 */
package tv.solvinia.mytvonline.exolib.util;

public class FixedCircularShortArrayDeque {
    public short[] elements;
    public int mask;
    public int head, tail;

    public FixedCircularShortArrayDeque(int length) {
        if(Integer.bitCount(length) != 1) {
            length = Integer.highestOneBit(length-1) << 1;
        }
        mask = length-1;
        elements = new short[length];
    }

    public boolean isEmpty() {
        return head == tail;
    }

    public void offer(short elem) {
        head = (head - 1) & mask;
        elements[head] = elem;
        if(head == tail) {
            tail = (tail - 1) & mask;
        }
    }

    public short poll() {
        if(head == tail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int index = (tail - 1) & mask;
        short elem = elements[index];
        // The slot keeps its old value and only tail moves; a primitive array holds no references
        // to release.
        tail = index;
        return elem;
    }
}
