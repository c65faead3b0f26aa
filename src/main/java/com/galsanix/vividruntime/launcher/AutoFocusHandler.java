package com.galsanix.vividruntime.launcher;

import android.hardware.Camera;

/**
 * When focusing ends, focused or not, the picture is taken and saved by the owner's callback.
 */
final class AutoFocusHandler implements Camera.AutoFocusCallback {
  final CameraPreview owner;

  AutoFocusHandler(CameraPreview owner) {
    this.owner = owner;
  }

  @Override
  public final void onAutoFocus(boolean success, Camera camera) {
    camera.takePicture(null, null, owner.pictureCallback);
  }
}
