package com.brilaro.wdg;

import std.Features;

/**
 * Switches of the wdg graphics.
 */
public enum FeaturesWDG implements Features.Feature {
    /**
     * When an image cannot be decoded, log what its data looks like (type and size).
     */
    PrintSrcAnalyzeIfDecodingFailed
}
