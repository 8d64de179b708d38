/*
 * Downloads a URL into a file by streaming the response into a sibling file with the in-progress
 * suffix, then renaming it to the target name and handing it to ZipHelper.unzipIfPossible. The
 * public entry opens the connection and passes it to the private overload. That overload creates
 * the parent folder, copies in 1 KB chunks and, on any error, deletes the partial file and
 * rethrows. getOutputStream is the hook a subclass overrides to wrap the file stream. The cancel
 * flag is checked between chunks and is never cleared, so once cancelled, every later download
 * that has data to copy fails.
 */
package com.zaltafen.pmx_client.utils.download;

import android.util.Log;

import com.zaltafen.pmx_client.exceptions.CancellationException;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.io.ZipHelper;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadHelper {

    private static final String LOG_TAG = "DownloadHelper";
    public static final String SUFFIX_DOWNLOAD_IN_PROGESS = "_dip";
    private boolean mIsCancelled;

    public void downloadAndWriteFileOnDisk(String urlString, String targetFilePath)
            throws Exception {
        HttpURLConnection urlConnection = getConnectedHttpURLConnection(urlString);
        downloadAndWriteFileOnDisk(targetFilePath, urlConnection);
    }

    private HttpURLConnection getConnectedHttpURLConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // 100000 ms, that is 100 seconds, bounds only establishing the connection; reads have no
        // timeout set here.
        urlConnection.setConnectTimeout(100000);
        urlConnection.connect();
        return urlConnection;
    }

    private void downloadAndWriteFileOnDisk(String targetFilePath, HttpURLConnection connection)
            throws Exception {
        // Needs a separator in the path: /data/ed/page.jpg gives /data/ed, while a bare file name
        // makes lastIndexOf return -1 and substring throw.
        String parentFolderPath = targetFilePath.substring(0, targetFilePath.lastIndexOf(File.separator));
        FileHelper.createDirectory(parentFolderPath);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = connection.getInputStream();
            // If the folder still does not exist, nothing is written and the method returns
            // without an error.
            if (FileHelper.isExisting(parentFolderPath)) {
                outputStream = getOutputStream(targetFilePath + SUFFIX_DOWNLOAD_IN_PROGESS);
                downloadAndWriteFileOnDisk(inputStream, outputStream);
                // a cipher stream writes its last block on close, so it is closed before the rename
                outputStream.close();
                removeDipSuffixFromFileName(targetFilePath);
            }
        } catch (CancellationException e) {
            Log.w(LOG_TAG, ":: downloadAndWriteFileOnDisk ::" + e.getMessage());
            // The cancellation case is caught first so it is logged as a warning rather than an
            // error; both paths remove the partial file and rethrow.
            FileHelper.deleteFile(targetFilePath + SUFFIX_DOWNLOAD_IN_PROGESS);
            throw e;
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: downloadAndWriteFileOnDisk ::", e);
            FileHelper.deleteFile(targetFilePath + SUFFIX_DOWNLOAD_IN_PROGESS);
            throw e;
        } finally {
            IOUtils.closeInputStream(inputStream);
            IOUtils.closeOutputStream(outputStream);
            connection.disconnect();
        }
    }

    protected OutputStream getOutputStream(String filePath) throws Exception {
        return new FileOutputStream(filePath);
    }

    private void removeDipSuffixFromFileName(String filePath) {
        // For /data/ed/page.zip the name is page.zip; renameFile gets only the bare name, and the
        // unzip target becomes /data/ed/page, since every ".zip" in the path is removed.
        String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1, filePath.length());
        FileHelper.renameFile(filePath + SUFFIX_DOWNLOAD_IN_PROGESS, fileName);
        ZipHelper.unzipIfPossible(filePath, filePath.replace(".zip", ""));
    }

    private void downloadAndWriteFileOnDisk(InputStream inputStream, OutputStream outputStream)
            throws Exception {
        int readBytes;
        byte[] buffer = new byte[1024];
        while ((readBytes = inputStream.read(buffer)) > 0) {
            // The check comes after a read, so the chunk just read is discarded and not written.
            if (mIsCancelled) throw new CancellationException();
            outputStream.write(buffer, 0, readBytes);
        }
    }

    public boolean isCancelled() {
        return this.mIsCancelled;
    }

    public void cancel() {
        mIsCancelled = true;
    }

}
