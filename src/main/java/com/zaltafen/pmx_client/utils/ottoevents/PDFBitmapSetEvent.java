/*
 * An event that holds a single PDF file path string.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class PDFBitmapSetEvent {

    public String mPDFFilePath;

    public PDFBitmapSetEvent(String PDFFilePath) {
        mPDFFilePath = PDFFilePath;
    }
}
