package veg.mediacapture.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Tagged logger: a message prints when DebugGuard.LOG is on and the instance level allows it
 * (higher level, more detail: e 0, w 1, i 2, d 3, v 4).
 */
public class MLog {
    public static Context app = null;

    private final String tag;
    private final int level;

    /**
     * A negative level silences even e. Level 2, which print() uses, passes e, w and i only.
     */
    public MLog(String tag, int level) {
        this.tag = tag;
        this.level = level;
    }

    /**
     * With DebugGuard.LOG off, every level is silent.
     */
    public void e(String msg) { if (DebugGuard.LOG && level >= 0) Log.e(tag, msg); }
    public void w(String msg) { if (DebugGuard.LOG && level >= 1) Log.w(tag, msg); }
    public void i(String msg) { if (DebugGuard.LOG && level >= 2) Log.i(tag, msg); }
    public void d(String msg) { if (DebugGuard.LOG && level >= 3) Log.d(tag, msg); }
    public void v(String msg) { if (DebugGuard.LOG && level >= 4) Log.v(tag, msg); }
}
