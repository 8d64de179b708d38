/*
 * A BufferedInputStream that inverts every bit of each byte copied out by its array reads, undoing
 * the XOR with all bits set that EncryptionHelper.encryptBytesSimple applies.
 */
package com.zaltafen.pmx_client.utils.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Modified {@link BufferedInputStream} that reverses the byte-changing in its read() method.
 */
public class SimpleDecryptionInputStream extends BufferedInputStream {

    //
    // Constructor:
    //

    public SimpleDecryptionInputStream(InputStream inputStream) {
        super(inputStream, 8192); // use the default buffer size
    }

    public SimpleDecryptionInputStream(InputStream inputStream, int size) {
        super(inputStream, size);
    }

    //
    // Methods:
    //

    @Override
    public int read(byte[] buffer) throws IOException {
        // Routed through the three-argument read so whole-array reads are inverted too.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int read = super.read(buffer, byteOffset, byteCount);

        // Only the bytes actually read are changed; at end of stream read is -1, the loop does not
        // run and -1 is returned.
        for (int i = byteOffset; i < byteOffset + read; i++) {
            buffer[i] = (byte)(buffer[i] ^ 0xFFFFFFFF);
        }

        return read;
    }
}
