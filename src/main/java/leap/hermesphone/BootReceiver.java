/*
 * Starts MainActivity in a new task when the device reports that boot has completed; any other
 * broadcast, including PRE_BOOT_COMPLETED, is only logged.
 */
package leap.hermesphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null intent gives an empty action, and a null action becomes the text "null".
        String act = intent == null ? "" : String.valueOf(intent.getAction());
        Log.i("hermesphone", "boot receiver: " + act);
        if (!Intent.ACTION_BOOT_COMPLETED.equals(act)
                && !"android.intent.action.PRE_BOOT_COMPLETED".equals(act)) {
            return;
        }
        if ("android.intent.action.PRE_BOOT_COMPLETED".equals(act)) return;
        try {
            Intent launch = new Intent(ctx, MainActivity.class);
            // The receiver's context has no activity task, so the new-task flag is needed to start
            // an activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(launch);
        } catch (Throwable t) {
            Log.w("hermesphone", "boot start failed: " + t);
        }
    }
}
