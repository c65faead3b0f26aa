/*
 * Shows two settings dialogs, one for volume and one for a toggle, for the given activity. Each
 * inflates its layout, applies the common DialogHelper setup and the shared title, and fills its
 * controls from the UserSettings singleton. It then hands those controls to listener objects and
 * shows the dialog. Neither method writes UserSettings itself.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galsanix.vividruntime.settings.UserSettings;
import com.norratro.utils.android.DialogHelper;
import com.norratro.utils.android.Logger2;

public final class SettingsDialogs {

  private Activity activity;

  public SettingsDialogs(Activity activity) {
    this.activity = activity;
  }

  public final void showVolumeDialog() {
    Logger2.debug("showVolumeDialog start");

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    LayoutInflater inflater = LayoutInflater.from(activity);
    View view = inflater.inflate(LayoutIds.volume_dialog, (ViewGroup) activity.findViewById(ViewIds.volume_dialog_root));
    DialogHelper.setup(builder);
    builder.setView(view);
    builder.setTitle(StringIds.settings_dialog_title);
    // With cancelable off, the back key and touches outside the dialog do not dismiss it, so the
    // OK button is the way out.
    builder.setCancelable(false);

    SeekBar seekBar = (SeekBar) view.findViewById(ViewIds.volume_seek_bar);
    TextView textView = (TextView) view.findViewById(ViewIds.volume_value_text);
    CheckBox checkBox = (CheckBox) view.findViewById(ViewIds.volume_check_box);

    // The bar and its label start from the same stored volume, so they show the same number when
    // the dialog opens.
    seekBar.setProgress(UserSettings.getInstance().getVolume());
    textView.setText(Integer.toString(UserSettings.getInstance().getVolume()));
    checkBox.setChecked(UserSettings.getInstance().isVolumeOptionEnabled());

    // The seek bar listener is given the label view, and the OK listener is given the bar and the
    // check box.
    seekBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(this, textView));
    builder.setPositiveButton("OK", new VolumeOkListener(this, seekBar, checkBox));
    builder.show();
  }

  /**
   * Follows the same steps as the volume dialog, with one ToggleButton seeded from
   * isToggleEnabled.
   */
  public final void showToggleDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    LayoutInflater inflater = LayoutInflater.from(activity);
    View view = inflater.inflate(LayoutIds.toggle_dialog, (ViewGroup) activity.findViewById(ViewIds.toggle_dialog_root));
    DialogHelper.setup(builder);
    builder.setView(view);
    builder.setTitle(StringIds.settings_dialog_title);
    builder.setCancelable(false);

    ToggleButton toggleButton = (ToggleButton) view.findViewById(ViewIds.toggle_button);

    toggleButton.setChecked(UserSettings.getInstance().isToggleEnabled());

    builder.setPositiveButton("OK", new ToggleOkListener(this, toggleButton));
    builder.show();
  }
}
