package com.zaltafen.server.communication.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closes streams in finally blocks: a null stream is skipped and a failing close is only logged.
 */
public class IOUtils
{
    /**
     * Never throws IOException, so a failing close cannot replace the exception that the finally
     * block runs after.
     */
    public static void closeInputStream(InputStream stream)
    {
        try
        {
            if (stream != null)
            {
                stream.close();
            }
        } catch (IOException e)
        {
            DebugLogger.e("closeInputStream", e);
        }
    }

    /**
     * Same rules as closeInputStream.
     */
    public static void closeOutputStream(OutputStream stream)
    {
        try
        {
            if (stream != null)
            {
                stream.close();
            }
        } catch (IOException e)
        {
            DebugLogger.e("closeOutputStream", e);
        }
    }
}
