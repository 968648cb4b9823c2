/*
 * Shared base for the app's activities. It hides the soft keyboard when a touch ends outside a
 * focused text field and passes activity results on to attached fragments. A flag makes the back
 * key finish the activity only once until onStop clears it. A static field keeps the most recently
 * created or resumed instance. The request and Volley callbacks are empty, so subclasses override
 * only the ones they use.
 */
package com.mivaro.weather.live.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.request.WeatherCallback;

import java.util.List;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, WeatherCallback {

  private boolean finishing = false;

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    View viewLastFocused = getCurrentFocus();
    // The touch is dispatched first so that a tap on another field can move focus before the
    // bounds check.
    boolean ret = super.dispatchTouchEvent(ev);

    if (viewLastFocused instanceof EditText) {
      // A touch that cleared the focus leaves the field focused before it to measure.
      View view = getCurrentFocus() != null ? getCurrentFocus() : viewLastFocused;
      int scrcoords[] = new int[2];
      view.getLocationOnScreen(scrcoords);
      // Converts the raw screen point into the field's parent coordinates. With the field at
      // screen x 100 and left 20, a touch at raw x 350 gives 270, which lies outside a right edge
      // of 220.
      float x = ev.getRawX() + view.getLeft() - scrcoords[0];
      float y = ev.getRawY() + view.getTop() - scrcoords[1];

      if (ev.getAction() == MotionEvent.ACTION_UP &&
          (x < view.getLeft() || x >= view.getRight()
              || y < view.getTop() || y > view.getBottom())) {
        // Any failure here is swallowed, such as a null focused view.
        try {
          InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {}
      }
    }
    return ret;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null means the framework restores no saved fragment or view state on recreation.
    super.onCreate(null);
    currentInstance = this;
  }

  @Override
  protected void onResume() {
    super.onResume();

    currentInstance = this;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      // Each non-null fragment gets the result before the activity handles it. Failures while
      // iterating are ignored.
      List<Fragment> fragments = getSupportFragmentManager().getFragments();
      for (Fragment f : fragments) {
        if (f != null) {
          f.onActivityResult(requestCode, resultCode, data);
        }
      }
    } catch (Exception ignored) {}
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onStop() {
    super.onStop();
    finishing = false;
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      finishOnce();
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Returns early once the flag is set, so repeated back presses call finish a single time until
   * onStop resets it.
   */
  protected synchronized void finishOnce() {
    if (finishing) {
      return;
    }
    finishing = true;
    super.finish();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Set in onCreate and onResume and never cleared, so it can point at a stopped or destroyed
   * activity.
   */
  private static BaseActivity currentInstance;

  public static BaseActivity getCurrentInstance() {
    return currentInstance;
  }

  public Context getActivityContext() {
    return this;
  }

  @Override
  public void onSuccess(RequestType requestType, String data, String cacheKey) {

  }

  @Override
  public void onFailure(RequestType requestType, int code, String data) {

  }

  @Override
  public void onErrorResponse(VolleyError error) {

  }
}
