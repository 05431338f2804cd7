/*
 * Holds three attribute identifiers as int constants; the same three values also appear in
 * R$styleable.AppCompatTheme.
 */
package de.brilaro.android.core;

/**
 * R attributes
 */
public final class R$attr {
    public static final int buttonBarStyle = 0x7f040089;
    public static final int colorPrimaryDark = 0x7f0400e5;
    public static final int toolbarStyle = 0x7f04043b;
}
