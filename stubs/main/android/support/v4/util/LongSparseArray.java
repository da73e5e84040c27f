package android.support.v4.util;

/**
 * Stand-in for support-v4 r13's LongSparseArray, which HoloEverywhere 1.6.8 (built on r13) uses in
 * DrawableCompat, ListView, Spinner and ProgressBar; r7, the newest support-v4 on Maven Central,
 * lacks it. The framework class has the same API.
 */
public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
    public LongSparseArray() {
        super();
    }

    public LongSparseArray(int initialCapacity) {
        super(initialCapacity);
    }
}
