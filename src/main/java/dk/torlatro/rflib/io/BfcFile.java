/*
 * Loads a table of packed files from head.bfc, then serves reads from one selected file at a time,
 * either from a stream opened on its numbered bank asset or from a byte array cached in memory.
 * loadHeader must run first: it fills the CRC table that name lookups hash with, and the header
 * arrays that selectFile searches. selectFile and openFile set the shared static cursor state
 * (input, inMemory, currentIndex, cacheOffset, lastSize), and every read method advances that
 * cursor, so reads for one file must finish before another is selected. Read errors are swallowed
 * and show up as -1 or null results.
 */
package dk.torlatro.rflib.io;

import dk.torlatro.app.GameMain;
import dk.torlatro.puzzleislandsfree.PMActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/** Reads files packed into .bfc asset banks */
public final class BfcFile    
{       
    /**
     * Open stream: head.bfc after loadHeader, then a bank asset or a raw asset; closed and
     * replaced when selectFile or openFile opens another.
     */
    private static DataInputStream   input;    
    
    /**
     * When true, selectFile draws the game's spinner before each lookup.
     */
    public static boolean           showSpinner;    
    
    /** size of the file opened by selectFile() */
    private static int              lastSize;
    /** last position in the file */
    private static int              position;
    /** last loaded files index */
    private static int              currentIndex;
    /** last position on the cached file */
    private static int              cacheOffset;           
    
    /** CRC polynomial */
    private static int              crcPolynomial;
    /** CRC lookup table */
    private static int[]            crcTable;        
    
    /**
     * Chooses the source for every read method: true reads cachedData[currentIndex] at
     * cacheOffset, false reads input and advances position.
     */
    private static boolean inMemory;
        
    // ============================================    
      
    private static byte[][]         cachedData;        
        
    /** header table: file id */
    private static short[]             fileIds;
    /** header table: file flags */
    private static byte[]              fileFlags;
    /** header table: file offsets */
    private static int[]               fileOffsets;
    /** header table: file bank ids */
    private static byte[]              fileBanks;
    /** header table: file sizes */
    private static int[]               fileSizes;
    /** number of file entries in the bfc file */
    private static int              fileCount;        
    
    static 
    {
        input = null;
        showSpinner = false;
        
        position = -1;
        currentIndex = -1;
        cacheOffset = 0;                
                
        // Polynomial 0x1021 with the table built high bit first gives the CCITT CRC-16 that crc16
        // computes.
        crcPolynomial = 0x1021;   // CCITT
        // Allocated here but filled only by loadHeader, so loadHeader must run before any name is
        // hashed.
        crcTable = new int[256];
    }            
    
    public static void loadHeader()
    {      
        int crc, data;
                
        position = 0;
                
        // ========================================================
        // ========================================================
        
        for (int i=0; i < 256; i++) 
        {
            // Each table entry is the CRC of byte i placed in the top of a 16-bit word, worked
            // through 8 bit steps.
            data = i << 8;
            crc = 0;
            
            for (int b=0; b < 8; b++) 
            {
                // When the top bit of crc xor data is set, shifting that bit out requires xoring
                // in the polynomial.
                if (((crc ^ data) & 0x8000) != 0) 
                {
                    crc = (crc << 1) ^ crcPolynomial;
                }                 
                else
                    crc = crc << 1;
                                
                // Keeps crc to 16 bits, since int shifts carry past bit 15.
                crc = crc & 0xFFFF;
                
                data = data << 1;                
            }
            crcTable[i] = crc;
        }     
        
        try
        {
            // head.bfc starts with an unsigned 16-bit entry count followed by 10-byte entries; the
            // stream stays open until selectFile or openFile replaces it.
            input = new DataInputStream(new BufferedInputStream(PMActivity.instance.openAsset("head.bfc"), 8192));
            int count = input.readUnsignedShort();
            fileCount = count;
            fileIds = new short[count];
            fileFlags = new byte[count];
            fileOffsets = new int[count];
            fileBanks = new byte[count];
            fileSizes = new int[count];
            
            // Each entry: id (2 bytes), flags (1), offset (3), bank (1), size (3)
            for (int index = 0; index < count; index++)
            {
                fileIds[index] = (short) input.readUnsignedShort();
                fileFlags[index] = input.readByte();
                // Offsets and sizes are 3-byte big-endian values: bytes 0x01 0x02 0x03 give
                // 0x010203 = 66051, so each is below 16 MiB.
                fileOffsets[index] = input.readUnsignedByte() << 16 | input.readUnsignedByte() << 8 | input.readUnsignedByte();
                // The bank number picks the asset name; bank 2 is opened by selectFile as 2.bfc.
                fileBanks[index] = (byte) input.readUnsignedByte();
                fileSizes[index] = lastSize = input.readUnsignedByte() << 16 | input.readUnsignedByte() << 8 | input.readUnsignedByte();
            }
        }
        catch (Exception e)
        {
        }
        
        // If head.bfc could not be opened, fileCount stays 0, the cache is empty and every
        // selectFile returns false.
        cachedData = new byte[fileCount][];
        inMemory = false;
    }
    
    // ===============================================
    
    public static boolean selectFile(short fileId)
    {
        if(showSpinner)
            GameMain.drawSpinner();

        // Linear search; with duplicate ids the first entry wins.
        int fileIndex = -1;
        for (int index = 0; index < fileCount; ++ index)
        {
            if(fileIds[index] == fileId)
            {
                fileIndex = index;
                break;
            }
        }
            
        currentIndex = fileIndex;
        cacheOffset = 0;
        
        // A file already cached needs no stream: the cursor is reset to its start and reads come
        // from memory.
        if (fileIndex < 0 || cachedData[fileIndex] == null)
        {
            inMemory = false;
        }
        else
        {
            lastSize = fileSizes[fileIndex];            
            inMemory = true;
            return true;
        }
            
        if (fileIndex != -1)
        {
            lastSize = fileSizes[fileIndex];
                
            try
            {                                                
                // Closes whatever stream is open, head.bfc included, before opening the bank.
                if (input != null)
                {
                    try
                    {                        
                        input.close();
                        currentIndex = -1;
                    }
                    catch (Exception e)
                    {
                    }                                         
                    input = null;
                }
                                
                // The bank is reopened from its start and skipped forward to the entry's offset,
                // so each uncached select costs a fresh open and skip.
                input = new DataInputStream(new BufferedInputStream(PMActivity.instance.openAsset(fileBanks[fileIndex]+ ".bfc"),8192));
                skipBytes(fileOffsets[fileIndex]);
                position = fileOffsets[fileIndex];
                                                
                // Entries with a non-negative flag byte (high bit clear) are read whole into
                // memory now; after cacheFile, inMemory is true and reads come from the copy,
                // while other entries keep streaming from the bank.
                if(fileFlags[fileIndex] >= 0 && cachedData[fileIndex] == null)
                    cacheFile(fileIndex);
                
                return true;
            }
            catch (Exception e)
            {
            }
        }
        // Reached when the id is unknown or opening the bank threw.
        return false;
    }

    /**
     * Open file from assets - mainly used when PM module isn't initialized yet.
     * 
     * @param fileName source file name
     * @return true if opened, false otherwise
     */
    public static boolean openFile(String fileName)
    {
        // Check if we can find this in the cache first
        if(selectFile(crc16(fileName))) {
            return true;
        } else {        
            try
            {
                // Fallback for names not in the header: the asset is streamed directly, inMemory
                // stays false from the failed select, and lastSize keeps its previous value.
                InputStream stream = PMActivity.instance.openAsset(fileName);
                if(stream != null)
                {
                    if(input != null)
                        input.close();
                    input = new DataInputStream(new BufferedInputStream(stream,8192));
                                    
                    return true;
                }
            }
            catch (Exception e)
            {
            }
        }        
        return false;
    }
        
    // ========================================================================
    
    /* reading methods - FileConnection equivalents */
    
    /** Reads one unsigned byte. */
    public static int readUnsignedByte() 
    {
        // -1 marks a failed stream read, apart from any byte value 0 to 255; in memory, reading
        // past the array throws instead.
        int result = -1;
        
        if(inMemory)
        {
            result =  (cachedData[currentIndex][cacheOffset] & 0xFF);
            cacheOffset++;
        }
        else
        {
            ++ position;
            
            try 
            {   
                result = input.readUnsignedByte();
            } 
            catch (Exception e) 
            {
            }
        }
        
        return result;
    }  
    
    public static short swapBytes(short value)
    {
        // Swaps the two bytes, e.g. 0x1234 becomes 0x3412; the unsigned shift keeps sign bits out
        // of the low byte.
        return (short) (((value&0xFF)<<8) + ((value&0xFF00)>>>8));                
    }
              
    public static byte[] readFile(short fileId) 
    {
        byte[] table;
        
        if (!selectFile(fileId))
            table = null;
        else
        {
            // Allocates the entry's full size and reads it from the start, from memory or the
            // stream.
            table = new byte[lastSize];
            readBytes(table, 0, lastSize);
        }
        return table;
    }   
    
    public static byte[] readBytes (byte[] res, int offs, int len) 
    {               
        if(inMemory)
        {                       
            // Copies from the cached array and advances the cursor; a len past the cached data
            // throws from arraycopy.
            System.arraycopy(cachedData[currentIndex],cacheOffset,res,offs,len);
            cacheOffset+=len;
            return res;
        }
        else
        {
            position+=len;
            try {
                int br = 0;

                // read may return fewer bytes than asked, so this loops until len bytes are
                // copied.
                while (len > 0)
                {
                    br = input.read(res, offs, len);                    
                    len -= br;
                    offs += br;                    
                }                

                return res;

            } catch (Exception e) {
            }
        }
        return null;
    }
    
    // ===============================================    
    // special methods        
    
    public static short[] readShortsByName(String fileName)
    {
        // Hashes the name with crc16 to form the file id, then reads that entry as shorts.
        return readShortArray(crc16(fileName));
    }
    
    /** Reads unsigned short (xROM equivalent). */
    public static int readUnsignedShort()
    {
        int result = -1;
        if(inMemory)
        {
            // Big-endian: bytes 0x01 0x02 give 0x0102 = 258, masked so the result stays 0 to
            // 65535.
            result = ((cachedData[currentIndex][cacheOffset] & 0xFF) << 8) | (cachedData[currentIndex][cacheOffset+1] & 0xFF);
            cacheOffset+=2;
        }
        else
        {
            position += 2;
            try 
            {
                result = input.readUnsignedShort();
            } 
            catch (Exception e) {
            }
        }
        return result;
    }
    
    /**
     * Reads the whole entry from the already positioned stream into cachedData and switches the
     * cursor to it; callers must have set lastSize and skipped to the entry's offset first.
     */
    private static void cacheFile(int fileIndex) 
    {  
        int len = 0;
        
        try 
        {
            currentIndex = fileIndex;
            inMemory = true;
            cacheOffset = 0;
            cachedData[fileIndex] = new byte[lastSize];
            
            len=lastSize;
            int br = 0;
            int offs = 0;
            
            while (len > 0)
            {
                br = input.read(cachedData[fileIndex], offs, len);                    
                len -= br;                
                offs+=br;
            } 
            
            // Entries pointing at the same data share the cached copy
            for (int index=0; index<fileCount; index++) 
            {
                if (index == fileIndex)
                    continue;
                // Other entries with the same bank and offset alias the same bytes, so they share
                // this array and later selects of them skip the bank.
                if ((fileOffsets[index] == fileOffsets[fileIndex]) && (fileBanks[index] == fileBanks[fileIndex]))                    
                    cachedData[index] = cachedData[fileIndex];
            }
            
            // position moves past the entry as though it had been streamed.
            position+=lastSize;
        }
        catch (Exception e) 
        {      
        }
    }    
    
    public static short[] readShortArray(short fileId) 
    {        
        short[] shorts;
        
        if (!selectFile(fileId))
        {
            shorts = null;
        }
        else 
        {
            // An odd size drops the last byte: 7 bytes give 3 shorts.
            shorts = new short[lastSize / 2];
            try 
            {
                if(inMemory) 
                {
                    // Wraps the cached bytes from cacheOffset so they decode in the same
                    // big-endian order as the stream path.
                    DataInputStream mem = new DataInputStream(new ByteArrayInputStream(cachedData[currentIndex],cacheOffset,lastSize));
                    
                    for (int j = 0; j < shorts.length; j++) 
                    {
                        shorts[j] = mem.readShort();            
                    }
                    
                    // Advances by the full size, any trailing odd byte included.
                    cacheOffset+=lastSize;

                    mem.close();
                }
                else 
                {                
                    for (int j = 0; j < shorts.length; j++) 
                    {
                        shorts[j] = input.readShort();                
                    }
                }           
            } 
            catch (Exception e) {
                
            }
        }        
        return shorts;
    }
        
    public static short readShort() 
    {
        short result = -1;
        if(inMemory)
        {             
            // The high byte stays signed, and the cast to short drops the extra sign bits: 0xFF
            // 0xFE gives -2.
            result = (short) ((cachedData[currentIndex][cacheOffset] << 8) | (cachedData[currentIndex][cacheOffset+1] & 0xFF));
            cacheOffset+=2;
        }
        else
        {
            position += 2;
            try 
            {
                result = input.readShort();
            } 
            catch (Exception e) 
            {
            }
        }
        return result;
    }
    
    /** Skips bytes in the current file. */
    public static void skipBytes(int count) 
    {        
        if(!inMemory)
        {            
            position+=count;   
            
            try 
            {
                long n = count;

                // skip may skip fewer bytes than asked, so this loops until count bytes are gone.
                // In memory, only cacheOffset moves.
                while (n > 0) 
                {                    
                    n -= input.skip(n);
                }
            } 
            catch (Exception e) 
            {
            }
        }
        else
            cacheOffset+= count;
    }            
        
    // ========================================================================
    
    private static short crc16(final String name) 
    {
        // Starts from 0xFFFF, the CCITT initial value.
        int crc = 0xffff;
        
        for (int r = 0; r < name.length(); r++) 
        {
            int c = name.charAt(r);
            
            // Each char is fed as two bytes, high then low, so the hash covers the full 16-bit
            // character.
            crc = ((crc << 8) ^ crcTable[(byte)((crc >> 8) ^ ((byte) (c >> 8)))&0xFF])&0xFFFF;
            crc = ((crc << 8) ^ crcTable[(byte)((crc >> 8) ^ ((byte) (c)))&0xFF])&0xFFFF;
        }
        return (short) (crc & 0xffff);
    }    
    
    public static byte 	readByte() 
    {
    	byte result = -1;
    	
        if(inMemory)
        {            	
            // Returns the signed byte; a stream failure also yields -1, so it can't be told apart
            // from a stored 0xFF.
            result = cachedData[currentIndex][cacheOffset];
            cacheOffset++;
        }
        else
        {
        	++ position;
            try		
            {
            	result = input.readByte();            	
            }
            catch (Exception e) 
            {
            }
        }
        return result;
    }      
    
    public static int 	readInt()
    {
        int result = -1;
        
        if(inMemory)
        {            	
            // Big-endian 32-bit value built from four masked bytes, matching
            // DataInputStream.readInt on the stream path.
            result =  (((cachedData[currentIndex][cacheOffset] & 0xFF) << 24) | ((cachedData[currentIndex][cacheOffset+1] & 0xFF) << 16) | ((cachedData[currentIndex][cacheOffset+2] & 0xFF) << 8) | (cachedData[currentIndex][cacheOffset+3] & 0xFF));
            cacheOffset+=4;
        }
        else
        {
	        position += 4;
	        try
	        {
	        	result = input.readInt();            	
	        }
	        catch (Exception e) 
	        {
	        }
    	}
        return result;
    }    
}
