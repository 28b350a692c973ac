package net.evsavo.util;

import java.util.Arrays;

/**
 * Utility to scramble and unscramble the bits in a block of data.
 */
public class BitScrambler
{
    /** Mapping of the destination bit to source. */
  private int[] bitMap;
    /** XOR data. */
  private byte[] xorKey;
    /** Number of bytes is a block (ie, bits that can be scrambled). */
  private int blockSize;

    /** Initializer. */
    public BitScrambler(final int[] map, final byte[] xor)
    {
        // Each XOR byte covers eight bits of the block, so the map needs exactly one entry per
        // bit, for example 64 entries for an 8-byte key.
        if (map.length != (xor.length * 8))
            throw new IllegalArgumentException("map.length does not match xor.length");

        // check map values
        boolean[] check = new boolean[map.length];
        for (int i = 0; i < check.length; i++)
            check[i] = false;
        // The map must be a permutation of 0..map.length-1; a value out of range or repeated would
        // lose bits and make decode unable to invert encode.
        for (int i = 0; i < map.length; i++) {
            if ((map[i] < 0) || (map.length <= map[i]))
                throw new IllegalArgumentException("map has a value out of range");
            if (check[map[i]])
                throw new IllegalArgumentException("map has a duplicateBackPattern value " + map[i]);
            check[map[i]] = true;
        }

        // Both arrays are copied so later changes by the caller cannot alter the scrambling.
        this.bitMap = new int[map.length];
        System.arraycopy(map, 0, this.bitMap, 0, map.length);
        this.xorKey = new byte[xor.length];
        System.arraycopy(xor, 0, this.xorKey, 0, xor.length);
        this.blockSize = bitMap.length / 8;
    }

    /**
     * Encode (or scramble) the given data.
     *
     * @param data The data to encode.
     * @return The encoded data.
     */
    public byte[] encode(final byte[] data)
    {
        // Encoding applies two full passes, so decode has to undo two passes in reverse order.
        return permuteBits(permuteBits(data));
    }

    /**
     * Implementation of one pass of encode.
     *
     * @param data The data to permuteBits.
     * @return The permuted data.
     */
    private byte[] permuteBits(final byte[] data)
    {
        // round up to blockSize bytes
        byte[] rtn = new byte[((data.length + blockSize - 1) / blockSize) * blockSize];
        // The output is zeroed because bits are only ever ORed in below.
        Arrays.fill(rtn, 0, rtn.length, (byte) 0);
        int dest = -blockSize;
        for (int src = 0; src < data.length; src++) {
            if ((src % blockSize) == 0)
                dest += blockSize;
            // Source bit b of block byte k moves to position bitMap[k*8+b] within the same block.
            int mapInd = (src * 8) % bitMap.length;
            int msk = 1;
            while (msk < 0x100) {
                // only set bit if necessary (rest already 0)
                if ((data[src] & msk) != 0x00)
                    rtn[dest + (bitMap[mapInd] / 8)] |= 1 << (bitMap[mapInd] % 8);
                msk = msk << 1;
                mapInd++;
            }
        }

        // The XOR key restarts at every xorKey.length bytes, which equals one block.
        dest = 0;
        for (int src = 0; src < rtn.length; src++) {
            // The XOR runs over the padded length, so the zero padding bytes also come out as key
            // bytes.
            rtn[src] ^= xorKey[dest];
            dest++;
            if (dest >= xorKey.length)
                dest = 0;
        }
        return rtn;
    }

    /**
     * Decode (or unscramble) the given data.
     *
     * @param data The data to decode.
     * @return The decoded data.
     */
    public byte[] decode(final byte[] data)
    {
        // The unpermute passes are the inverse of permuteBits: XOR first, then move bits back.
        return unpermuteBits(unpermuteBits(data));
    }

    /**
     * Decode (or unscramble) the given data to a string.
     *
     * @param data The data to decode.
     * @return The decoded data.
     */
    public String decodeToString(final byte[] data)
    {
        byte[] decoded = decode(data);
        // remove padding
        int len;
        // Trailing zero bytes are taken as block padding and dropped, so a string that really ends
        // in NUL characters loses them.
        for (len = decoded.length; (len > 0) && (decoded[len - 1] == (byte) 0x00); len--) ;
        // The bytes are decoded with the platform default charset.
        return new String(decoded, 0, len);
    }

    /**
     * Implementation of one pass of decode.
     *
     * @param data The data to unpermuteBits.
     * @return The unpermuted data.
     */
    private byte[] unpermuteBits(final byte[] data)
    {
        // round up to blockSize bytes
        int len = (data.length + blockSize - 1) & ~(blockSize - 1);
        byte[] tmp = new byte[len];
        int dest = 0;
        for (int src = 0; src < data.length; src++) {
            tmp[src] = (byte) (data[src] ^ xorKey[dest]);
            dest++;
            if (dest >= xorKey.length)
                dest = 0;
        }

        byte[] rtn = new byte[len];
        Arrays.fill(rtn, 0, rtn.length, (byte) 0);
        int src = -blockSize;
        for (dest = 0; dest < rtn.length; dest++) {
            if ((dest % blockSize) == 0)
                src += blockSize;
            int mapInd = (dest * 8) % bitMap.length;
            int msk = 1;
            while (msk < 0x100) {
                // only set bit if necessary (rest already 0)
                if ((tmp[src + (bitMap[mapInd] / 8)] & (byte) (1 << (bitMap[mapInd] % 8))) != 0x00)
                    rtn[dest] |= msk;
                msk = msk << 1;
                mapInd++;
            }
        }
        return rtn;
    }
}
