/*
 * Sends a back press to each visible BaseFragment first, and falls back to the default activity
 * handling only when none of them consumes it.
 */
package com.pelnotra.music.free.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class BaseFragmentActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    // The first fragment that returns true ends the loop, so later visible fragments are not
    // asked.
    for (BaseFragment fragment : getVisibleFragments()) {
      if (fragment.handleBackPressed()) {
        return;
      }
    }
    try {
      // Any exception thrown by the default back handling is caught and discarded.
      super.onBackPressed();
    } catch (Exception e) {
    }
  }

  private List<BaseFragment> getVisibleFragments() {
    List<BaseFragment> visibleFragments = new ArrayList<>();
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    // A null fragment list is treated as empty.
    if (fragments != null) {
      for (Fragment fragment : fragments) {
        if (fragment instanceof BaseFragment && fragment.isVisible()) {
          visibleFragments.add((BaseFragment) fragment);
        }
      }
    }
    return visibleFragments;
  }
}
