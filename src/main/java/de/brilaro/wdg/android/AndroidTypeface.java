/*
 * Pairs an Android Typeface with its family name, style and source file; the file may be null. The
 * delegate serves drawing through AndroidPaint, while createRawFont reopens the file for code that
 * needs the font's bytes.
 */
package de.brilaro.wdg.android;

import android.graphics.Typeface;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ITypeface;

import de.brilaro.bellerophonjni.api.RawFont;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * An {@link ITypeface} over an android.graphics.Typeface, with the font file it came from, if any.
 */
public class AndroidTypeface implements ITypeface {
    private final Typeface mDelegate;
    private final String mFamilyName;
    private final FontStyle mStyle;
    private final File mFile;

    public AndroidTypeface(Typeface delegate, String familyName, FontStyle style, File file) {
        mDelegate = delegate;
        mFamilyName = familyName;
        mStyle = style;
        mFile = file;
    }

    public Typeface getDelegate() {
        return mDelegate;
    }

    @Override
    public IGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }

    @Override
    public String getFamilyName() {
        return mFamilyName;
    }

    @Override
    public FontStyle getFontStyle() {
        return mStyle;
    }

    /**
     * Throws IllegalStateException for a system font, which has no file to read.
     */
    @Override
    public RawFont createRawFont() {
        if (mFile == null) {
            throw new IllegalStateException("no font file for " + mFamilyName);
        }
        try {
            // Each call opens a new stream on the file, which is not closed here, and names the
            // font by its absolute path; an unreadable file surfaces as an IllegalStateException
            // wrapping the IOException.
            return new RawFont(new FileInputStream(mFile), mFile.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
