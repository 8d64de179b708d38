/*
 * Stand-in for MuPDF (the Android demo library, com.artifex.mupdfdemo), rendering through PDFBox.
 */
package com.artifex.mupdfdemo;

/**
 * Work that runs in the background and can be called off while it runs; PageView runs the draw
 * tasks its subclasses define.
 */
public interface CancellableTaskDefinition<Params, Result> {

    Result doInBackground(Params... params);

    /** Asks the running work to stop early; called from the main thread. */
    void doCancel();

    /** Frees what the work held, once it has finished or was cancelled. */
    void doCleanup();
}
