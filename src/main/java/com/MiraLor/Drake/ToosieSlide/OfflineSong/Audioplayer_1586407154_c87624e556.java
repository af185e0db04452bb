package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * STUB FOR THE BUILD.
 */
public class Audioplayer_1586407154_c87624e556 extends Audioplayer {
    String interruptedPlayerId;
}
