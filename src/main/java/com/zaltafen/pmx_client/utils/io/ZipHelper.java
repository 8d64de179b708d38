/*
 * Extracts .zip archives with zip4j into a target folder and deletes each archive once extraction
 * succeeds; other file names are ignored and zip errors are only logged.
 */
package com.zaltafen.pmx_client.utils.io;

import android.util.Log;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipHelper {
    private static final String LOG_TAG = "ZipHelper";

    //
    // Methods:
    //
    public static void unzipIfPossible(String srcFrom, String pathTo) {
        if(srcFrom.endsWith(".zip")){
            unzipFile(srcFrom, pathTo);
        }
    }

    public static void unzipFile(String srcFrom, String pathTo) {
        try{
            ZipFile zFile = new ZipFile(srcFrom);
            zFile.extractAll(pathTo);

            // Reached only if extractAll did not throw, so a failed archive stays on disk.
            FileHelper.deleteFile(new File(srcFrom));
        }catch(ZipException e){
            Log.e(LOG_TAG, ":: unzipFile ::" + e, e);
        }
    }
}
