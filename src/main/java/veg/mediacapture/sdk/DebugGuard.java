/*
 * Holds three constant boolean switches, each one set to false.
 */
package veg.mediacapture.sdk;

public class DebugGuard {
    public static final boolean LOG = false;
    public static final boolean X64_LOAD_LIBRARY = false;
    public static final boolean EXTERNAL_LOAD_LIBRARY = false;
}
