package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * STUB FOR THE BUILD.
 */
public class Audioplayer_1586407816_7674cbfe95 extends Audioplayer {
    String errorMessage;
}
