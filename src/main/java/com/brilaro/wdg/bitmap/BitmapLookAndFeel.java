/*
 * Defines how a stored image becomes a display bitmap. An implementation reads the entry through
 * the handle and id, decodes it with the given loader, and wraps the outcome in
 * AdvancedBitmapResult, whose state is Ok only when a bitmap is present and no decoder error was
 * recorded.
 */
package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;

import java.util.Collections;
import java.util.List;

import std.Optional;
import std.datasource.DSHandle;
import std.datasource.abstractions.dao.Id;

/**
 * How the bitmap of an image is made for showing: its size and fitting.
 */
public interface BitmapLookAndFeel {

    AdvancedBitmapResult execute(DSHandle handle, Id id, StandardBitmapLoader loader);

    enum BitmapResultState {
        Ok,
        Failed
    }

    /**
     * The bitmap made, or the decoder's errors.
     */
    class AdvancedBitmapResult {
        private final IBitmap mBitmap;
        private final List<DecErr> mErrors;

        public AdvancedBitmapResult(IBitmap bitmap, List<DecErr> errors) {
            mBitmap = bitmap;
            // A null error list becomes an empty one, so getState and callers can use isEmpty
            // without a null check.
            mErrors = errors == null ? Collections.emptyList() : errors;
        }

        public Optional<IBitmap> getBitmap() {
            return mBitmap == null ? Optional.none() : Optional.some(mBitmap);
        }

        public List<DecErr> getDecoderError() {
            return mErrors;
        }

        public BitmapResultState getState() {
            return mBitmap != null && mErrors.isEmpty() ? BitmapResultState.Ok : BitmapResultState.Failed;
        }
    }
}
