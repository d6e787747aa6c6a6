/*
 * Declares the callbacks an extension implements, covering the lifecycle, menus, dialogs,
 * permission results, configuration changes, keys, touch and generic motion. Each has the same
 * signature as the Android Activity or View method of the same name, so a host can forward its own
 * callback arguments unchanged.
 */
package com.zalvatec.deltarune;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

public interface IExtensionBase {

	/* Activity lifecycle and input callbacks passed on to extensions. */
	
	public boolean onCreateOptionsMenu(Menu menu);
	public void onNewIntent(Intent intent);
	public void onResume();
	public void onStart();
	public void onStop();
	public void onRestart();
	public void onWindowFocusChanged(boolean hasFocus);
	public Dialog onCreateDialog(int id);
	public boolean onOptionsItemSelected(MenuItem item);
	public void onPause() ;
	public void onDestroy();
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public boolean onKeyDown(int keyCode, KeyEvent event);
	public boolean performClick();
	public boolean onTouchEvent(MotionEvent event);
	public boolean onKeyLongPress(int keyCode, KeyEvent event);
	public boolean onKeyUp(int keyCode, KeyEvent event);
	public boolean dispatchKeyEvent(KeyEvent event);
	public boolean onGenericMotionEvent(MotionEvent event);
	public boolean dispatchGenericMotionEvent(MotionEvent event);
	/**
	 * As in the Activity callback, permissions and grantResults are parallel arrays, one result
	 * per requested permission.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);
	public void onConfigurationChanged(Configuration newConfig);
}
