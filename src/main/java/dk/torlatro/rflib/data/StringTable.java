/*
 * Reads and caches one block of strings at a time from the file whose id is key. lookup splits a
 * packed int into block and index, and loads the block when it is not cached. setKey clears the
 * cache, so the next lookup reads the new file.
 */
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

    public static void setKey(short newKey)
    {
        clear();
        key = newKey;
    }

    public static String[] loadStrings(int i)
    {
        if(i == cachedBlock)
            return strings;
        // The spinner flag is turned off only while the file is selected, and then restored.
        boolean savedShowSpinner = BfcFile.showSpinner;
        BfcFile.showSpinner = false;
        boolean found = BfcFile.selectFile(key);
        if(!found)
        {
            strings = null;
        }
        BfcFile.showSpinner = savedShowSpinner;
        int j = BfcFile.readUnsignedByte();
        int k = BfcFile.readUnsignedByte();
        // A block number past the count returns the previous strings and leaves cachedBlock
        // unchanged.
        if(i >= k)
            return strings;
        BfcFile.skipBytes(i * 2);
        // Each table entry is an offset from the end of the k-entry table, so the remaining (k - i
        // - 1) entries are added to the skip.
        int l = BfcFile.readUnsignedShort() + (k - i - 1) * 2;
        BfcFile.skipBytes(l);
        int count = BfcFile.readUnsignedShort();
        int lengths[] = new int[count];
        strings = new String[count];
        cachedBlock = i;
        for(int n = 0; n < count; n++)
        {
            lengths[n] = BfcFile.readUnsignedShort();
            BfcFile.readUnsignedShort();
        }

        for(int n = 0; n < count; n++)
        {
            char chars[] = new char[lengths[n]];
            // j == 1: one byte per character, otherwise two
            if(j == 1)
            {
                for(int c = 0; c < lengths[n]; c++)
                    chars[c] = (char)BfcFile.readUnsignedByte();

            } else
            {
                for(int c = 0; c < lengths[n]; c++)
                    chars[c] = (char)BfcFile.readUnsignedShort();

            }
            String s = String.valueOf(chars);
            strings[n] = s;
        }

        return strings;
    }

    // High 16 bits select the block, low 16 bits the string within it
    public static String lookup(int i)
    {
        // Example: 0x00030005 reads string 5 of block 3.
        int j = i >> 16;
        if(cachedBlock != j)
            loadStrings(j);
        return strings[0xffff & i];
    }
}
