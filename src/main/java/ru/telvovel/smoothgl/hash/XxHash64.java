/*
 * Computes 64-bit hashes over ByteBuffer contents with a four-lane xxHash64-style structure: input
 * is consumed in 32-byte stripes through round, the lanes are folded with mergeRound, any tail is
 * mixed in 8, 4 and 1 bytes at a time, and avalanche scrambles the final value. hash covers the
 * whole remaining range, while sampledHash reads only a prefix and folds the full length into its
 * seed when that prefix is short. All reads use absolute offsets, so the caller's position and
 * limit are left as they were.
 */
package ru.telvovel.smoothgl.hash;

import java.nio.ByteBuffer;

/**
 * Java implementation of an xxHash64-style hash.
 */
public final class XxHash64 {

    /**
     * Constants shared by every round and by avalanche; changing any of them changes every hash
     * produced, so previously stored or compared hashes would stop matching.
     */
    private static final long PRIME1 = 0x9E3779B185EBCA87L;
    private static final long PRIME2 = 0xC2B2AE3D27D4EB4FL;
    private static final long PRIME3 = 0x165667B19E3779F9L;
    private static final long PRIME4 = 0x85EBCA77C2B2AE63L;
    private static final long PRIME5 = 0x27D4EB2F165667C5L;

    private XxHash64() {}

    /**
     * Compute hash of the buffer's remaining bytes [position, limit).
     * The input buffer's position is not modified.
     */
    public static long hash(ByteBuffer buf) {
        // len is fixed here and pos walks forward by absolute index; the buffer's own position is
        // read again later to find where the tail ends.
        int len = buf.remaining();
        int pos = buf.position();
        long h64;

        if (len >= 32) {
            long v1 = PRIME1 + PRIME2;
            long v2 = PRIME2;
            long v3 = PRIME3;
            long v4 = -1750685542786866212L;

            // end is the last offset at which a full 32-byte stripe still fits; for len 40 the
            // loop runs once and leaves 8 bytes for the tail.
            int end = pos + len - 32;
            for (; pos <= end; pos += 32) {
                v1 = round(v1, getLongLE(buf, pos));
                v2 = round(v2, getLongLE(buf, pos + 8));
                v3 = round(v3, getLongLE(buf, pos + 16));
                v4 = round(v4, getLongLE(buf, pos + 24));
            }

            // The four lanes are rotated by different amounts before summing, then each lane is
            // merged in again.
            h64 = rotateLeft(v1, 1) + rotateLeft(v2, 7) + rotateLeft(v3, 12) + rotateLeft(v4, 18);
            h64 = mergeRound(h64, v1);
            h64 = mergeRound(h64, v2);
            h64 = mergeRound(h64, v3);
            h64 = mergeRound(h64, v4);
        } else {
            h64 = PRIME5;
        }

        // The total byte count is mixed in after the stripes and before any tail bytes.
        h64 += len;

        // Process remaining bytes
        int end8 = buf.position() + len;
        // Tail handling, traced for len 13 on the short path: one 8-byte word, one 4-byte word and
        // one single byte are consumed, leaving pos equal to end8.
        while (pos + 8 <= end8) {
            long k1 = getLongLE(buf, pos);
            h64 = mergeRound(h64, k1);
            pos += 8;
        }

        if (pos + 4 <= end8) {
            // Masking to the unsigned 32-bit value stops a negative int from sign-extending into
            // the upper 32 bits.
            h64 ^= (getIntLE(buf, pos) & 0xFFFFFFFFL) * PRIME1;
            h64 = rotateLeft(h64, 23) * PRIME2 + PRIME3;
            pos += 4;
        }

        while (pos < end8) {
            h64 ^= (buf.get(pos) & 0xFFL) * PRIME5;
            h64 = rotateLeft(h64, 11) * PRIME1;
            pos++;
        }

        return avalanche(h64);
    }

    /**
     * Sampled hash variant: only the first min(len, sampleBytes) bytes
     * from the buffer's position are hashed.
     */
    public static long sampledHash(ByteBuffer buf, int len, int sampleBytes) {
        int pos = buf.position();
        // With len 1000 and sampleBytes 64, actualSample is 64: two 32-byte stripes are read and
        // the other 936 bytes are never touched.
        int actualSample = Math.min(len, sampleBytes);
        // The full length only seeds the short-input path
        long h64 = PRIME5 + len;

        // On this path h64 is replaced by the lane merge, so the result depends only on the
        // sampled bytes.
        if (actualSample >= 32) {
            long v1 = PRIME1 + PRIME2;
            long v2 = PRIME2;
            long v3 = PRIME3;
            long v4 = -1750685542786866212L;
            int end = pos + actualSample - 32;
            for (; pos <= end; pos += 32) {
                v1 = round(v1, getLongLE(buf, pos));
                v2 = round(v2, getLongLE(buf, pos + 8));
                v3 = round(v3, getLongLE(buf, pos + 16));
                v4 = round(v4, getLongLE(buf, pos + 24));
            }
            h64 = rotateLeft(v1, 1) + rotateLeft(v2, 7) + rotateLeft(v3, 12) + rotateLeft(v4, 18);
            h64 = mergeRound(h64, v1);
            h64 = mergeRound(h64, v2);
            h64 = mergeRound(h64, v3);
            h64 = mergeRound(h64, v4);
        }

        int end8 = buf.position() + actualSample;
        while (pos + 8 <= end8) {
            h64 = mergeRound(h64, getLongLE(buf, pos));
            pos += 8;
        }
        if (pos + 4 <= end8) {
            h64 ^= (getIntLE(buf, pos) & 0xFFFFFFFFL) * PRIME1;
            h64 = rotateLeft(h64, 23) * PRIME2 + PRIME3;
            pos += 4;
        }
        while (pos < end8) {
            h64 ^= (buf.get(pos) & 0xFFL) * PRIME5;
            h64 = rotateLeft(h64, 11) * PRIME1;
            pos++;
        }
        return avalanche(h64);
    }

    /**
     * One lane step: the input word is scaled, rotated by 31 and scaled again; every multiply and
     * add wraps modulo 2^64 through Java long overflow.
     */
    private static long round(long acc, long input) {
        acc += input * PRIME2;
        acc = rotateLeft(acc, 31);
        acc *= PRIME1;
        return acc;
    }

    private static long mergeRound(long acc, long val) {
        acc = rotateLeft(acc, 27) * PRIME1 + PRIME4;
        acc += val * PRIME2;
        acc *= PRIME1;
        return acc;
    }

    /**
     * Alternating xor-shifts and multiplies spread each input bit across the whole 64-bit result.
     */
    private static long avalanche(long h64) {
        h64 ^= h64 >>> 33;
        h64 *= PRIME2;
        h64 ^= h64 >>> 29;
        h64 *= PRIME3;
        h64 ^= h64 >>> 32;
        return h64;
    }

    /**
     * Java masks long shift counts to six bits; the counts used here, 1 to 31, give a true
     * rotation.
     */
    private static long rotateLeft(long value, int count) {
        return (value << count) | (value >>> (64 - count));
    }

    /**
     * Absolute read that leaves the position unchanged; the byte order is whatever the buffer is
     * currently set to.
     */
    private static long getLongLE(ByteBuffer buf, int offset) {
        return buf.getLong(offset);
    }

    private static int getIntLE(ByteBuffer buf, int offset) {
        return buf.getInt(offset);
    }
}
