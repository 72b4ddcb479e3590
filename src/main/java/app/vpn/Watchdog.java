package app.vpn;

import android.os.ParcelFileDescriptor;

import com.gardario.android.anywhere.routerlite.TVUVpnService;

import app.vpn.util.LogUtil;

/**
 * Checks the VPN tunnel once a second while the service runs; if its descriptor has gone invalid
 * the service is closed, so the client sees the stop and can start again.
 */
public class Watchdog implements Runnable {
    public final TVUVpnService service;
    /**
     * Volatile because stop sets it from another thread while run reads it in its loop.
     */
    public volatile boolean stopped = false;
    public Thread thread;

    public Watchdog(TVUVpnService service) {
        this.service = service;
    }

    public void start() {
        // Reset here, so start can follow an earlier stop.
        stopped = false;
        thread = new Thread(this, "vpn-watchdog");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops the checks; with wait, returns once the watchdog thread has ended. */
    public void stop(boolean wait) {
        stopped = true;
        Thread t = thread;
        // Calling from the watchdog thread itself returns early; joining itself would only wait
        // out the timeout.
        if (t == null || t == Thread.currentThread()) {
            return;
        }
        // Wakes the thread from its sleep, so it ends without waiting out the second.
        t.interrupt();
        if (wait) {
            try {
                // Waits at most 2 s.
                t.join(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            ParcelFileDescriptor tunnel = service.vpnInterface;
            // stopped is checked again, since stop may have run during the sleep.
            if (!stopped && TVUVpnService.running && tunnel != null && !tunnel.getFileDescriptor().valid()) {
                LogUtil.error("Watchdog", "vpn tunnel lost, closing service");
                // Set before closeService, so the loop ends after closing.
                stopped = true;
                service.closeService();
            }
        }
    }
}
