package com.mivorio.dev842139.app1020228;

/** A stand-in for the ad service's settings, which are not rebuilt here. */
public final class AdSettings {

    private AdSettings() {
    }

    /** Where on a screen an ad goes. */
    public enum Placement {
        CONTENT
    }
}
