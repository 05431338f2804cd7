/*
 * Declares an empty class with no fields or methods.
 */
package com.brilaro.wdg;

public class MipmapCalculator {
}
