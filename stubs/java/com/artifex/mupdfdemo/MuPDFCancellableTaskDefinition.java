/*
 * Stand-in for MuPDF (the Android demo library, com.artifex.mupdfdemo), rendering through PDFBox.
 */
package com.artifex.mupdfdemo;

/**
 * A task on one core: it holds one cookie of that core, which cancelling aborts.
 */
public abstract class MuPDFCancellableTaskDefinition<Params, Result> implements CancellableTaskDefinition<Params, Result> {
    private MuPDFCore.Cookie cookie;

    public MuPDFCancellableTaskDefinition(MuPDFCore core) {
        cookie = core.new Cookie();
    }

    @Override
    public void doCancel() {
        if (cookie != null)
            cookie.abort();
    }

    @Override
    public void doCleanup() {
        if (cookie != null) {
            cookie.destroy();
            cookie = null;
        }
    }

    @Override
    public Result doInBackground(Params... params) {
        return doInBackground(cookie, params);
    }

    public abstract Result doInBackground(MuPDFCore.Cookie cookie, Params... params);
}
