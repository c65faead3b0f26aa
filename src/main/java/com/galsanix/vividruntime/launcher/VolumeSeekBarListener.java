/*
 * Shows the seek bar's progress as decimal text in a label on every change, whether the user moved
 * the bar or code set it. Touch start and stop need no action.
 */
package com.galsanix.vividruntime.launcher;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Shows the volume the bar is moved to in the label.
 */
final class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
  final SettingsDialogs owner;
  private final TextView label;

  VolumeSeekBarListener(SettingsDialogs owner, TextView label) {
    this.owner = owner;
    this.label = label;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // fromUser is ignored, so a setProgress call from code updates the label too.
    label.setText(Integer.toString(progress));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
