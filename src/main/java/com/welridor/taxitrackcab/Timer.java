/*
 * Posts a repeating tick to the main looper; the first run comes one interval after start, and
 * calling start while running posts nothing more.
 */
package com.welridor.taxitrackcab;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval, from start until stop.
 */
public class Timer {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int interval;
	private final Runnable task;
	private boolean running = false;

	private final Runnable tick = new Runnable() {
		public void run() {
			if (running) {
				// Posting the next tick before the task runs lets a stop called from inside the
				// task remove it.
				handler.postDelayed(this, interval);
				task.run();
			}
		}
	};

	public Timer(int interval, Runnable task) {
		this.interval = interval;
		this.task = task;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, interval);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
