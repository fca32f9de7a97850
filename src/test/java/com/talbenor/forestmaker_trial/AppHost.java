package com.talbenor.forestmaker_trial;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the menus as the start does, and gives the tests the host's keys and clock. */
class AppHost {
	final ActivityController<Activity_Menus> controller;
	final Activity_Menus menus;
	final App app;

	/** Launches the menu activity and waits out the splash. */
	AppHost() {
		Start.giveMediaInfo();
		controller = Robolectric.buildActivity(Activity_Menus.class).setup();
		menus = controller.get();
		app = (App) menus.getApplication();
		idle(2100);
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	void click(int id) {
		menus.findViewById(id).performClick();
		idle(50);
	}

	void key(int keyCode) {
		menus.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle(50);
	}

	String text(int id) {
		return ((TextView) menus.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return menus.findViewById(id).getVisibility() == View.VISIBLE;
	}

	Intent nextStarted() {
		return shadowOf(menus).getNextStartedActivity();
	}
}
