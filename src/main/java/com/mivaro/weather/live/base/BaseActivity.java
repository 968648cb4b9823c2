/*
 * Shared activity base that closes the soft keyboard when a touch ends outside the focused text
 * field, forwards activity results to every attached support fragment, and owns a material dialog
 * and a progress dialog. onCreate builds the material dialog and registers this activity with
 * TemperatureUnit and WindSpeedUnit. onDestroy dismisses and drops both dialogs and unregisters,
 * so each registration is balanced within one lifecycle. BaseFrameLayout calls onLayoutAttached
 * when it is built with this activity as its context.
 */
package com.mivaro.weather.live.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.weather.WeatherAdsHolder.TemperatureUnit;
import com.mivaro.weather.live.weather.WeatherAdsHolder.WindSpeedUnit;
import com.mivaro.weather.live.weather.ui.detail.DetailView;
import com.mivaro.weather.live.weather.view.current.WeatherView;

import java.util.List;

/**
 * Base activity that hides the soft keyboard on touches outside a focused
 * EditText and manages its dialogs.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseView, WeatherView, DetailView {

  private ProgressDialog progressDialog;

  /**
   * Built in onCreate through initDialog and set to null in onDestroy, so it is non-null only
   * between those two calls.
   */
  private MaterialDialog materialDialog;

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Captured before dispatch, so the check below still sees the EditText that held focus when
    // the touch began.
    View viewLastFocused  = getCurrentFocus();
    // Children handle the touch normally first; the keyboard check only follows, and dispatch's
    // own result is what gets returned.
    boolean ret = super.dispatchTouchEvent(ev);

    if (viewLastFocused instanceof EditText) {
      // Focus is read again after dispatch, so the view measured may differ from the one captured
      // before it; a touch that cleared the focus leaves the one captured before.
      View view = getCurrentFocus() != null ? getCurrentFocus() : viewLastFocused;
    int scrcoords[] = new int[2];
    view.getLocationOnScreen(scrcoords);
    // Moves the raw screen point into the view's parent coordinates by adding its left/top and
    // subtracting its on-screen origin. For example, raw x 500, left 20 and screen x 120 give x
    // 400; with right 300 that point lies outside.
    float x = ev.getRawX() + view.getLeft() - scrcoords[0];
    float y = ev.getRawY() + view.getTop() - scrcoords[1];

    // Acts only on finger up. An x equal to right counts as outside, while a y equal to bottom
    // counts as inside.
    if (ev.getAction() == MotionEvent.ACTION_UP
            && (x < view.getLeft() || x >= view.getRight()
            || y < view.getTop() || y > view.getBottom())) {
      try {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token comes from the window's current focus; any exception here, including when no
        // view is focused, is swallowed and the keyboard stays.
        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
      }catch (Exception e){}
    }
  }
    return ret;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initDialog();
    // Each register here is paired with an unregister in onDestroy.
    TemperatureUnit.register(this);
    WindSpeedUnit.register(this);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every non-null fragment from the support manager gets the result before the superclass
    // handles it; null entries are skipped.
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    for (Fragment fragment : fragments) {
      if (fragment != null) {
        fragment.onActivityResult(requestCode, resultCode, data);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Called by BaseFrameLayout during its construction when its context is this activity; empty
   * here, so subclasses may override it.
   */
  public void onLayoutAttached(){}

  /**
   * Method that hides the loading process
   */
  public void dismissProgressDialog() {
    // Does nothing when the dialog was never set or is already hidden.
    if (progressDialog != null) {
      if(progressDialog.isShowing()){
        progressDialog.dismiss();
      }
    }
  }

  public void dismissMaterialDialog(){
    if (materialDialog != null) {
      if(materialDialog.isShowing()){
        // Any exception thrown by dismiss is swallowed.
        try {
          materialDialog.dismiss();
        }catch (Exception e){}
      }
    }
  }

  @Override
  protected void onDestroy() {
    // Dialogs are dismissed before their references are dropped, and both units are unregistered
    // before super.onDestroy runs.
    dismissProgressDialog();
    dismissMaterialDialog();
    progressDialog = null;
    materialDialog = null;
    TemperatureUnit.unregister(this);
    WindSpeedUnit.unregister(this);
    super.onDestroy();
  }

  private void initDialog(){
    materialDialog = WeatherFormatter.buildMaterialDialog(this);
  }

}
