package com.galsanix.vividruntime.launcher;

/**
 * Applies the layout StartPreviewTask computed, on the UI thread.
 */
final class LayoutApplyTask implements Runnable {
  final CameraPreview owner;

  LayoutApplyTask(CameraPreview owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.setLayoutParams(owner.layoutParams);
  }
}
