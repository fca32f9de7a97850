package com.talbenor.forestmaker_trial;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * The game loop of MainGamePanel: while running it updates the panel and renders it onto the
 * holder's canvas, about 30 times a second. onPause makes it wait until onResume; stopped without
 * a pause (setRunning(false) alone) it ends, so join returns.
 */
public class MainGameThread extends Thread {
	// Same rate as the panel's own FPS
	private static final int FPS = 30;
	private static final long FRAME_PERIOD = 1000 / FPS;

	private final SurfaceHolder surfaceHolder;
	private final MainGamePanel gamePanel;
	private final Object pauseLock = new Object();
	private volatile boolean running = false;
	private boolean paused = false;

	public MainGameThread(SurfaceHolder surfaceHolder, MainGamePanel gamePanel) {
		super();
		this.surfaceHolder = surfaceHolder;
		this.gamePanel = gamePanel;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void onPause() {
		synchronized (pauseLock) {
			paused = true;
			pauseLock.notifyAll();
		}
	}

	public void onResume() {
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				synchronized (pauseLock) {
					while (paused) {
						pauseLock.wait();
					}
					if (!running) {
						// surfaceDestroyed stops the loop and then pauses it: give that pause a
						// frame to come before taking the stop as the end.
						pauseLock.wait(FRAME_PERIOD);
						if (!running && !paused) {
							return;
						}
						continue;
					}
				}
				long frameStart = System.currentTimeMillis();
				Canvas canvas = null;
				try {
					canvas = surfaceHolder.lockCanvas();
					synchronized (surfaceHolder) {
						gamePanel.update();
						gamePanel.render(canvas);
					}
				} finally {
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
				long sleepTime = FRAME_PERIOD - (System.currentTimeMillis() - frameStart);
				if (sleepTime > 0) {
					Thread.sleep(sleepTime);
				}
			}
		} catch (InterruptedException e) {
			// ends the loop
		}
	}
}
