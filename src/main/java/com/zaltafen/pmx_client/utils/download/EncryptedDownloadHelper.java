package com.zaltafen.pmx_client.utils.download;

import com.zaltafen.pmx_client.utils.io.EncryptionHelper;

import java.io.OutputStream;

/**
 * Class to encrypt and write the contents of a remote resource to disk.
 */
public class EncryptedDownloadHelper extends DownloadHelper {

    /**
     * Wraps the file stream from the parent in a cipher stream, so the "_dip" file and the renamed
     * file are both encrypted on disk.
     */
    @Override
    protected OutputStream getOutputStream(String filePath) throws Exception {
        return EncryptionHelper
                .getCipherOutputStream(
                        super.getOutputStream(filePath));
    }
}
