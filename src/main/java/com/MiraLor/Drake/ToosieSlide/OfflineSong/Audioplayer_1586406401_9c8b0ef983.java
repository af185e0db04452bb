package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * STUB FOR THE BUILD.
 */
public class Audioplayer_1586406401_9c8b0ef983 extends Audioplayer {
    String loadErrorMessage;
}
