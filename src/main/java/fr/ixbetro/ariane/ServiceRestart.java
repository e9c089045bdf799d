/*
 * On any broadcast it reschedules BackService, unless the static flag notRestart has been set to
 * true.
 */
package fr.ixbetro.ariane;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceRestart extends BroadcastReceiver {

    private Intent service;
    public static boolean notRestart;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Broadcast receiver", "");
        if (!notRestart) {
            BackService.plannifieService(context);
        }
    }
}
