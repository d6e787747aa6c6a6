package com.zalvatec.deltarune;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

/**
 * Base of the extensions: every callback does nothing and reports nothing handled.
 */
public class ExtensionBase implements IExtensionBase {

	public boolean onCreateOptionsMenu(Menu menu) { return false; }
	public void onNewIntent(Intent intent) {}
	public void onResume() {}
	public void onStart() {}
	public void onStop() {}
	public void onRestart() {}
	public void onWindowFocusChanged(boolean hasFocus) {}
	public Dialog onCreateDialog(int id) { return null; }
	public boolean onOptionsItemSelected(MenuItem item) { return false; }
	public void onPause() {}
	public void onDestroy() {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }
	public boolean performClick() { return false; }
	public boolean onTouchEvent(MotionEvent event) { return false; }
	public boolean onKeyLongPress(int keyCode, KeyEvent event) { return false; }
	public boolean onKeyUp(int keyCode, KeyEvent event) { return false; }
	public boolean dispatchKeyEvent(KeyEvent event) { return false; }
	public boolean onGenericMotionEvent(MotionEvent event) { return false; }
	public boolean dispatchGenericMotionEvent(MotionEvent event) { return false; }
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {}
	public void onConfigurationChanged(Configuration newConfig) {}
}
