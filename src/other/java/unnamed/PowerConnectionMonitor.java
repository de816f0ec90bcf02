/*
 * Runs an action once the device has stayed off external power for a set delay. Each battery
 * broadcast is reposted to handler, so isUnplugged and pending timers change only on the handler's
 * thread. While registered, every update cancels everything pending and schedules the action again
 * if still unplugged. Plugging in before the delay ends therefore stops it. unregister cancels
 * pending work and removes the receiver only when isRegistered is set.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public final class PowerConnectionMonitor {
    public final Context context;
    public final BroadcastReceiver receiver;
    public boolean isRegistered;
    public boolean isUnplugged;
    public Handler handler;
    public Runnable onUnpluggedAction;

    public PowerConnectionMonitor(Context c, Runnable callback) {
        isRegistered = false;
        this.context = c;
        this.onUnpluggedAction = callback;
        this.receiver =  new BatteryReceiver();
        // The no-argument Handler binds to the constructing thread's Looper, so the monitor must
        // be built on a thread that has one.
        this.handler = new Handler();
    }

    public final class BatteryReceiver extends BroadcastReceiver {
        public BatteryReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // A "plugged" value of 0 means battery power. A missing extra yields -1 and also
                // counts as unplugged.
                final boolean unplugged = intent.getIntExtra("plugged", -1) <= 0;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isUnplugged = unplugged;
                        // When not registered, only isUnplugged is updated and no timer is
                        // touched.
                        if (isRegistered) {
                            // Passing null removes every callback and message on this handler, not
                            // only the pending action.
                            handler.removeCallbacksAndMessages(null);
                            // While on battery power, the action runs after five minutes.
                            if (isUnplugged) {
                                handler.postDelayed(onUnpluggedAction, 300000);
                            }
                        }
                    }}
                );
            }
        }
    }


    public void unregister() {
        handler.removeCallbacksAndMessages(null);
        if (isRegistered) {
            context.unregisterReceiver(receiver);
            isRegistered = false;
        }
    }
}
