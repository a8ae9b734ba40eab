/*
 * Launches MainActivity in a new task whenever any broadcast reaches this receiver, logging the
 * broadcast's action first.
 */
package ru.draveto.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "LiteIPTV_Boot";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Получен сигнал запуска: " + (intent != null ? intent.getAction() : null));
        
        Intent launch = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP drops
        // activities above an existing MainActivity in its task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // A failed launch is only logged, so onReceive never throws.
        try {
            context.startActivity(launch);
        } catch (Exception e) {
            Log.e(TAG, "Ошибка автостарта: " + e.getMessage());
        }
    }
}
