/*
 * Holds scenes read from one data file and turns key presses into codes for the current scene's
 * frame. Each scene is a list of frames, and each frame has a packed text offset, two selector
 * bytes and an int array. load must run first. select then picks a scene, resets the frame when
 * the scene changes and preloads its string block. After that, nextFrameData, frameCount and
 * textAt act on that scene, and all of this state is static and shared.
 */
package dk.torlatro.rflib.data;

import dk.torlatro.rflib.input.Anchor;
import dk.torlatro.rflib.input.KeyState;
import dk.torlatro.rflib.io.BfcFile;

public final class SceneTable
{

    private static int lastIndex;
    private static int baseIds[];
    private static int speeds[];
    public static int frameData[][][];
    public static int auxData[][][];
    public static int currentIndex;
    public static int frameIndex = 0;
    private static int offsets[][];
    private static byte masks[][];
    private static byte flags[][];
    private static boolean loopFlags[];

    public static void select(int i)
    {
        if(currentIndex == i)
            return;
        currentIndex = i;
        if(lastIndex != currentIndex)
            frameIndex = 0;
        lastIndex = currentIndex;
        // Preloads the string block named by the first frame's offset, so textAt lookups in that
        // block hit StringTable's cache; the scene needs at least one frame.
        StringTable.loadStrings(offsets[currentIndex][0] >> 16);
    }

    public static int[] nextFrameData()
    {
        // Key 64 steps forward and key 32 steps back, clamped to 0 through the last frame, before
        // that frame is read.
        if(KeyState.wasPressed(64))
        {
            frameIndex++;
            if(frameIndex >= offsets[currentIndex].length)
                frameIndex = offsets[currentIndex].length - 1;
        }
        if(KeyState.wasPressed(32))
        {
            frameIndex--;
            if(frameIndex < 0)
                frameIndex = 0;
        }
        byte mask = masks[currentIndex][frameIndex];
        byte flag = flags[currentIndex][frameIndex];
        // The frame's mask and flag go to Anchor.chooseAnchor. A match with the mask returns the
        // frame's own data. A match with the flag returns one code built from the scene's base id;
        // for example, base 3 gives 65536 + 768 = 66304.
        int chosen = Anchor.chooseAnchor(mask, flag, true);
        if(chosen == mask && chosen != -1)
        {
            int result[] = frameData[currentIndex][frameIndex];
            return result;
        }
        if(chosen == flag && chosen != -1)
        {
            int result[] = {
                65536 + (baseIds[currentIndex] << 8)
            };
            return result;
        }
        // Without a match, key 16 or key 8 finds the frame's first entry whose bits 16 to 23 equal
        // 2. It returns that entry with the top byte cleared and the low byte set to 1 or 255, so
        // 0x020507 gives 0x020501 or 0x0205FF. If there is no such entry and no such key, the
        // result is null.
        if(KeyState.wasPressed(16))
        {
            int k = 0;
            do
            {
                if(k >= frameData[currentIndex][frameIndex].length)
                    break;
                if((frameData[currentIndex][frameIndex][k] & 0xff0000) == 131072)
                {
                    int result[] = {
                        (frameData[currentIndex][frameIndex][k] & 0xffff00) + 1
                    };
                    return result;
                }
                k++;
            } while(true);
        }
        if(KeyState.wasPressed(8))
        {
            int l = 0;
            do
            {
                if(l >= frameData[currentIndex][frameIndex].length)
                    break;
                if((frameData[currentIndex][frameIndex][l] & 0xff0000) == 131072)
                {
                    int result[] = {
                        (frameData[currentIndex][frameIndex][l] & 0xffff00) + 255
                    };
                    return result;
                }
                l++;
            } while(true);
        }
        return null;
    }

    public static int frameCount()
    {
        return offsets[currentIndex].length;
    }

    public static String textAt(int i)
    {
        String s;
        // Out-of-range indexes give an empty string instead of throwing.
        if(i >= 0 && i < offsets[currentIndex].length)
            s = StringTable.lookup(offsets[currentIndex][i]);
        else
            s = "";
        return s;
    }

    public static void load()
    {
        // -1 makes the next select act even when it is called for scene 0.
        currentIndex = -1;
        BfcFile.selectFile((short)4123);
        int i = BfcFile.readUnsignedByte();
        frameData = new int[i][][];
        auxData = new int[i][][];
        offsets = new int[i][];
        masks = new byte[i][];
        flags = new byte[i][];
        baseIds = new int[i];
        speeds = new int[i];
        loopFlags = new boolean[i];
        for(int j = 0; j < i; j++)
        {
            // Each scene holds a frame count, a loop byte (1 means true), a base id, a speed int,
            // one skipped byte and two int arrays. Then each frame holds an offset int, a mask
            // byte, a flag byte and an int array.
            int k = BfcFile.readUnsignedByte();
            frameData[j] = new int[k][];
            offsets[j] = new int[k];
            masks[j] = new byte[k];
            flags[j] = new byte[k];
            if(BfcFile.readUnsignedByte() == 1)
                loopFlags[j] = true;
            else
                loopFlags[j] = false;
            baseIds[j] = BfcFile.readUnsignedByte();
            speeds[j] = BfcFile.readInt();
            BfcFile.readUnsignedByte();
            auxData[j] = new int[2][];
            auxData[j][0] = readIntArray();
            auxData[j][1] = readIntArray();
            for(int l = 0; l < k; l++)
            {
                offsets[j][l] = BfcFile.readInt();
                masks[j][l] = BfcFile.readByte();
                flags[j][l] = BfcFile.readByte();
                frameData[j][l] = readIntArray();
            }

        }
    }

    private static int[] readIntArray()
    {
        // The length is one unsigned byte, so an array holds at most 255 ints.
        int length = BfcFile.readUnsignedByte();
        int values[] = new int[length];
        for(int j = 0; j < length; j++)
            values[j] = BfcFile.readInt();
        return values;
    }
}
