package dk.torlatro.rflib.io;

import android.content.Context;

import dk.torlatro.puzzleislandsfree.PMActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
* Android version of record store.
* Reads/writes a private application file.
* */

public final class LocalStorage
{        
    /**
     * All saved data lives in this one private app file.
     */
    private static String fileName = "PMDATA";
        
    public static void save(byte[] bytes) 
    {                                
        String name = fileName;
        try
        {
            // MODE_PRIVATE replaces any earlier content, so each save must hold the whole state.
            // An IOException is dropped without retry; the file is closed either way.
            try (FileOutputStream out = PMActivity.instance.openFileOutput(name,Context.MODE_PRIVATE))
            {
                out.write(bytes);
            }
        }
        catch (IOException ioe)
        {
        }                        
    }        
    
    public static byte[] load() 
    {                                
        // Returns null when the file does not exist yet or cannot be read.
        return readFile(fileName);
    }    
    
    private static byte[] readFile(String name) 
    {                
        try (FileInputStream input = PMActivity.instance.openFileInput(name))
        {
            
            // Read the entire file into a local byte buffer.
            final int bufferSize = 512;
            byte[] byteBuffer = new byte[bufferSize];
            // The output grows as needed; 512 is only the chunk size.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bufferSize);
            while (true)
            {
                int read = input.read(byteBuffer);
                // read returns -1 only at end of file; a read of 0 bytes just loops again.
                if (read < 0)
                {
                    break;
                }
                outputStream.write(byteBuffer, 0, read);
            }
                        
            return outputStream.toByteArray();
        }
        catch (IOException ioe)
        {
            return null;
        }                        
    }         
}
