package app.screen;

/**
 * Build-time device switches.
 */
public final class DeviceFlags {
    /** Samsung builds have an on/off volume; this build has the 7-step one. */
    public static final boolean isSamsung = false;
}
