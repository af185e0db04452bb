package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * STUB FOR THE BUILD.
 */
public class Audioplayer_1586365494_676e9c9569 extends Audioplayer_1586407154_c87624e556 {
}
