/*
 * Handles a dialog button click by writing the toggle button's checked state to UserSettings. The
 * state is read at the moment of the click.
 */
package com.galsanix.vividruntime.launcher;

import android.content.DialogInterface;
import android.widget.ToggleButton;

import com.galsanix.vividruntime.settings.UserSettings;

/**
 * Saves the toggle.
 */
final class ToggleOkListener implements DialogInterface.OnClickListener {
  final SettingsDialogs owner;
  private final ToggleButton toggleButton;

  ToggleOkListener(SettingsDialogs owner, ToggleButton toggleButton) {
    this.owner = owner;
    this.toggleButton = toggleButton;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // isChecked is read at click time, not when the listener was built.
    UserSettings.getInstance().setToggleEnabled(toggleButton.isChecked());
  }
}
