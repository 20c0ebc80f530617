package android.support.v4.content;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the support library's ContextCompat, which no reachable registry serves: the one
 * call the SDK makes, handed on to the framework's own permission check.
 */
public class ContextCompat {

    /**
     * A null permission goes on unchecked here; the support library throws
     * IllegalArgumentException for it.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
