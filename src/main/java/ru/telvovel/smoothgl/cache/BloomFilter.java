package ru.telvovel.smoothgl.cache;

/**
 * Bloom filter over 64-bit keys, for L3Cache's fast misses. Sized by the usual formulas: m =
 * -n ln p / (ln 2)^2 bits and k = m / n ln 2 probes. Never gives a false negative.
 */
public final class BloomFilter {
    private final long[] bits;
    private final int numBits;
    private final int numProbes;

    public BloomFilter(int expectedInsertions, double falsePositiveRate) {
        int n = Math.max(1, expectedInsertions);
        double ln2 = Math.log(2);
        this.numBits = (int) Math.max(64, Math.ceil(-n * Math.log(falsePositiveRate) / (ln2 * ln2)));
        this.numProbes = Math.max(1, (int) Math.round((double) numBits / n * ln2));
        this.bits = new long[(numBits + 63) >>> 6];
    }

    public synchronized void add(long key) {
        long mixed = mix(key);
        for (int i = 0; i < numProbes; i++) {
            int bit = probe(mixed, i);
            bits[bit >>> 6] |= 1L << bit;
        }
    }

    public synchronized boolean mightContain(long key) {
        long mixed = mix(key);
        for (int i = 0; i < numProbes; i++) {
            int bit = probe(mixed, i);
            if ((bits[bit >>> 6] & (1L << bit)) == 0) return false;
        }
        return true;
    }

    /** Double hashing: probe i is h1 + i * h2, the two halves of the mixed key. */
    private int probe(long mixed, int i) {
        int h1 = (int) mixed;
        int h2 = (int) (mixed >>> 32);
        return Math.floorMod(h1 + i * h2, numBits);
    }

    /** SplitMix64 finalizer, so nearby keys spread over the whole bit array. */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
