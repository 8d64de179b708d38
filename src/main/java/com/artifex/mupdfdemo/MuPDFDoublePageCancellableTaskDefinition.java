/*
 * Gives a two-page task one MuPDFCore.Cookie per core, so both renders can be aborted and released
 * together; subclasses do the work in the overload that receives both cookies.
 */
package com.artifex.mupdfdemo;

/**
 * Implements lifecycle for actual page processes.
 */
public abstract class MuPDFDoublePageCancellableTaskDefinition<Params, Result> implements CancellableTaskDefinition<Params, Result> {
    private MuPDFCore.Cookie leftCookie;
    private MuPDFCore.Cookie rightCookie;

    public MuPDFDoublePageCancellableTaskDefinition(MuPDFCore leftCore, MuPDFCore rightCore) {
        leftCookie = leftCore.new Cookie();
        rightCookie = rightCore.new Cookie();
    }

    @Override
    public void doCancel() {
        if (leftCookie != null)
            leftCookie.abort();
        if (rightCookie != null)
            rightCookie.abort();
    }

    @Override
    public void doCleanup() {
        // Nulling after destroy lets a repeated doCleanup, or a later doCancel, skip cookies that
        // are already gone.
        if (leftCookie != null) {
            leftCookie.destroy();
            leftCookie = null;
        }
        if (rightCookie != null) {
            rightCookie.destroy();
            rightCookie = null;
        }
    }

    @Override
    public Result doInBackground(Params... params) {
        // After doCleanup both cookies are null, so a subclass would receive nulls here.
        return doInBackground(leftCookie, rightCookie, params);
    }

    public abstract Result doInBackground(MuPDFCore.Cookie left, MuPDFCore.Cookie right, Params... params);
}
