package dk.torlatro.rflib.data;

import dk.torlatro.rflib.io.BfcFile;

public final class StringTable
{

    private static short key;
    private static String strings[];
    private static int cachedBlock = -1;

    public static void clear()
    {
        strings = null;
        cachedBlock = -1;
    }

    /**
     * Clearing the cache forces the next lookup to reread strings under the new key.
     */
    public static void setKey(short word0)
    {
        clear();
        key = word0;
    }

    public static String[] loadStrings(int i)
    {
        if(i == cachedBlock)
            return strings;
        boolean flag = BfcFile.debugChecks;
        BfcFile.debugChecks = false;
        boolean flag1 = BfcFile.selectFile(key);
        if(!flag1)
        {
            strings = null;
        }
        BfcFile.debugChecks = flag;
        int j = BfcFile.readUnsignedByte();
        int k = BfcFile.readUnsignedByte();
        // If the block is past the count, the old array is returned unchanged, and it may be null
        // or hold another block.
        if(i >= k)
            return strings;
        BfcFile.skipBytes(i * 2);
        // Block offsets are counted from the end of the table. Example: with k=4 and i=1, this
        // skips the 2 remaining entries (4 bytes) plus entry 1's value.
        int l = BfcFile.readUnsignedShort2() + (k - i - 1) * 2;
        BfcFile.skipBytes(l);
        int i1 = BfcFile.readUnsignedShort2();
        int ai[] = new int[i1];
        strings = new String[i1];
        cachedBlock = i;
        for(int j1 = 0; j1 < i1; j1++)
        {
            ai[j1] = BfcFile.readUnsignedShort2();
            // Each entry is a pair: a length, then a second short that is read past.
            BfcFile.readUnsignedShort2();
        }

        for(int k1 = 0; k1 < i1; k1++)
        {
            char ac[] = new char[ai[k1]];
            // j == 1: one byte per character, otherwise two
            if(j == 1)
            {
                for(int i2 = 0; i2 < ai[k1]; i2++)
                    ac[i2] = (char)BfcFile.readUnsignedByte();

            } else
            {
                for(int j2 = 0; j2 < ai[k1]; j2++)
                    ac[j2] = (char)BfcFile.readUnsignedShort2();

            }
            String s = String.valueOf(ac);
            strings[k1] = s;
        }

        return strings;
    }

    // High 16 bits select the block, low 16 bits the string within it
    public static String lookup(int i)
    {
        // Example: 0x00030005 is string 5 of block 3.
        int j = i >> 16;
        if(cachedBlock != j)
            loadStrings(j);
        return strings[0xffff & i];
    }
}
