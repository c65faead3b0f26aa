/*
 * Runs on the thread started by CameraPreview.stopPreview while holding the same static lock as
 * StartPreviewTask. If the camera is open it stops and releases it, then sets it to null and
 * clears takingPicture; nothing is reported back.
 */
package com.galsanix.vividruntime.launcher;

import com.norratro.utils.android.Logger2;

final class StopPreviewTask
  implements Runnable
{
  final CameraPreview owner;
  
  StopPreviewTask(CameraPreview aOwner)
  {
    this.owner = aOwner;
  }
  
  @Override
  public final void run()
  {
    synchronized (this.owner.lock)
    {
      Logger2.debug("stopPreview start");
      if (this.owner.camera != null)
      {
        this.owner.camera.stopPreview();
        this.owner.camera.release();
        this.owner.camera = null;
      }
      this.owner.takingPicture = false;
      Logger2.debug("stopPreview end");
    }
  }
}
