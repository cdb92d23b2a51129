/*
 * A bound, sticky Android service that holds a ScrambleManager taken from
 * ScrambleManager.getInstance with the application context. onCreate starts a background thread
 * that asks that manager to clean its notification every 30 seconds. Clients that bind receive a
 * LocalBinder whose getService returns this service. onDestroy ends the loop by clearing the
 * thread's running flag.
 */
package com.obrinex.scrambler;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class ScrambleService extends Service {

	public class LocalBinder extends Binder {
	    ScrambleService getService() {
	        return ScrambleService.this;
	    }
	}
	protected Binder mBinder = null;
	/**
	 * 1000 ms times 30 gives 30000 ms, so 30 seconds between cleanup passes.
	 */
	public static final long MONITOR_WAKEUP_PERIOD = 1000L*30;

	   // service should always be running
    public static final int START_STICKY = 1;
    
	public static final boolean DEBUG = false;
	private ScrambleManager manager=null;
	protected ScrambleManagerMonitor monitor = null;
	
	public ScrambleService() {
	    mBinder = new LocalBinder();
        // The context is not yet attached during construction, so failures are ignored here and
        // onCreate fetches the manager again.
        try {
            getScrambleManager();
        } catch (Exception e) {
        }
	}
	
 	@Override
	public void onCreate() {
 		super.onCreate();
         try {
             getScrambleManager();
         } catch (Exception e) {
         }
         monitor = new ScrambleManagerMonitor();
         new Thread(monitor).start();
 	}

 	@Override
 	public void onStart(Intent intent, int startId) {
 		super.onStart(intent, startId);
 	}

 	@Override
 	public int onStartCommand(Intent intent, int flags, int startId) {
 		// Returns 1, the value Android uses for START_STICKY, so the system restarts the service
 		// after killing it.
 		return START_STICKY;
 	}

	@Override
	public void onDestroy() {
 		// The loop sees this only after its current sleep ends, up to 30 seconds later.
 		monitor.running = false;
 		super.onDestroy();
 	}
 	
 	@Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    protected ScrambleManager getScrambleManager() {
        manager = ScrambleManager.getInstance(super.getApplicationContext());
        return manager;
    }

    protected class ScrambleManagerMonitor implements Runnable {
        protected boolean running = false;

        public ScrambleManagerMonitor() {
            running = true;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(MONITOR_WAKEUP_PERIOD);
                } catch (Exception e) {
                }
                // Fetches the manager again on each pass, refreshing the manager field; an
                // interrupted sleep still reaches this cleanup.
                getScrambleManager().cleanNotification();
            }
        }
    }
}
