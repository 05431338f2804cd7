/*
 * Holds an android.graphics.Shader so AndroidPaint can unwrap it through getDelegate when the
 * shader is set on a Paint.
 */
package de.brilaro.wdg.android;

import android.graphics.Shader;

import com.brilaro.wdg.IShader;

/**
 * An {@link IShader} over an android.graphics.Shader.
 */
public class AndroidShader implements IShader {
    private final Shader mDelegate;

    public AndroidShader(Shader delegate) {
        mDelegate = delegate;
    }

    public Shader getDelegate() {
        return mDelegate;
    }
}
