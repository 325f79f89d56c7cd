package com.ValraDex.Surah_Yasin;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start until stop.
 */
public class Blinker {

	/** Time between two runs, in milliseconds. */
	static final long BEAT = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, BEAT);
		}
	};

	public Blinker(Runnable task) {
		this.task = task;
	}

	/** Starts the beat; the first run comes one beat later. Starting again restarts the beat. */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, BEAT);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
