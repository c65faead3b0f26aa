/*
 * Handles a dialog button click by writing two values to UserSettings: the seek bar's current
 * progress as the volume, and the check box's state as the volume option. Each goes in its own
 * commit.
 */
package com.galsanix.vividruntime.launcher;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.galsanix.vividruntime.settings.UserSettings;

/**
 * Saves the volume and its option.
 */
final class VolumeOkListener implements DialogInterface.OnClickListener {
  final SettingsDialogs owner;
  private final SeekBar seekBar;
  private final CheckBox checkBox;

  VolumeOkListener(SettingsDialogs owner, SeekBar seekBar, CheckBox checkBox) {
    this.owner = owner;
    this.seekBar = seekBar;
    this.checkBox = checkBox;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // setVolume clamps to 0..100, so a bar whose max is above 100 still stores at most 100; e.g.
    // 150 is saved as 100.
    UserSettings.getInstance().setVolume(seekBar.getProgress());
    UserSettings.getInstance().setVolumeOptionEnabled(checkBox.isChecked());
  }
}
