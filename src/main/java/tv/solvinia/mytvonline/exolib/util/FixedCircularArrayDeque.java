/*
 * Fixed-capacity ring buffer over a power-of-two array. offer writes at the head, moving
 * backwards, while peek and poll read just below the tail, so elements come out in offer order.
 * When the ring fills, the oldest element is dropped.
 */
package tv.solvinia.mytvonline.exolib.util;

public class FixedCircularArrayDeque<T> {
    public T[] elements;
    public int mask;
    public int head, tail;

    public FixedCircularArrayDeque(int length) {
        // A length that is not a power of two is rounded up: 5 becomes highestOneBit(4) << 1 = 8,
        // so indexes wrap with the mask length-1.
        if(Integer.bitCount(length) != 1) {
            length = Integer.highestOneBit(length-1) << 1;
        }
        mask = length-1;
        elements = (T[])new Object[length];
    }

    public void clear() {
        tail = head = 0;
        for(int i=0; i<elements.length; i++)elements[i] = null;
    }

    synchronized public boolean isEmpty() {
        return head == tail;
    }

    public boolean offer(T elem) {
        head = (head - 1) & mask;
        elements[head] = elem;
        boolean overwritten = false;
        try {
            // head meeting tail means the ring is full, so tail steps back and discards the oldest
            // element; one slot is lost this way, and a length-8 ring holds at most 7.
            if(head == tail) {
                tail = (tail - 1) & mask;
                overwritten = true;
            }
        } finally {
            notify();
        }
        return overwritten;
    }

    public T peek() {
        if(head == tail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return elements[(tail - 1) & mask];
    }

    public T poll() {
        if(head == tail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int index = (tail - 1) & mask;
        T elem = elements[index];
        elements[index] = null;
        tail = index;
        return elem;
    }
}
