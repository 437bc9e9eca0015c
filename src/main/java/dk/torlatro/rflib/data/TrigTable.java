/*
 * Loads a 360-entry sine table from a data file once, shifting each value left by 2. It fills
 * cosTable from that table, so cosTable[d] holds sinTable[(d + 270) % 360]; for example,
 * cosTable[0] = sinTable[270]. sin and cos need init to run first and take an index from 0 to 359.
 */
package dk.torlatro.rflib.data;

import dk.torlatro.rflib.io.BfcFile;

public final class TrigTable
{

    private static int sinTable[];
    private static int cosTable[];

    public static int sin(int i)
    {
        return sinTable[i];
    }

    public static void init()
    {
        if(sinTable != null)
        {
            return;
        } else
        {
            cosTable = new int[360];
            sinTable = new int[360];
            BfcFile.selectFile((short)31687);
            for(int i = 0; i < 360; i++)
            {
                sinTable[i] = BfcFile.readShort() << 2;
                cosTable[(i + 90) % 360] = sinTable[i];
            }

            return;
        }
    }

    public static int cos(int i)
    {
        return cosTable[i];
    }

}
