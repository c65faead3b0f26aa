/*
 * Runs on the thread started by CameraPreview.startPreview while holding the shared static lock.
 * It opens the camera, picks preview and picture sizes close to the window size, applies them,
 * then fits and centers the view inside the bounds from setBounds. The layout change is posted to
 * the owner's handler before the preview starts. The result goes to
 * Runtime.CameraStartPreviewCompletionCallback: 0 on success, -2 when a chosen size is not
 * positive, and -1 when opening fails or anything throws. On each failure path the camera is
 * released and set to null, and takingPicture is cleared.
 */
package com.galsanix.vividruntime.launcher;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.widget.AbsoluteLayout;

import com.norratro.utils.android.Logger2;

final class StartPreviewTask
  implements Runnable
{
  final CameraPreview owner;
  
  StartPreviewTask(CameraPreview aOwner)
  {
    this.owner = aOwner;
  }
  
  @Override
  public final void run()
  {
    // The lock is static, so this start cannot interleave with a StopPreviewTask for any preview.
    synchronized (this.owner.lock)
    {
      try
      {
        Logger2.debug("startPreview start");
        if (!this.owner.openCamera())
        {
          Logger2.debug("startPreview set camera error");
          if (this.owner.camera != null)
          {
            this.owner.camera.stopPreview();
            this.owner.camera.release();
            this.owner.camera = null;
          }
          this.owner.takingPicture = false;
          Runtime.CameraStartPreviewCompletionCallback(-1);
          return;
        }
        int err;
        // Index 0 is read as the window width and index 1 as the height.
        int[] windowSize = LauncherState.getInstance().getWindowSize();
        int windowWidth = windowSize[0];
        int windowHeight = windowSize[1];
        Camera.Parameters param = this.owner.camera.getParameters();
        if (this.owner.isPortrait())
        {
          // In portrait the two are swapped, so a 480x800 window is matched against sizes as
          // 800x480.
          windowWidth = windowSize[1];
          windowHeight = windowSize[0];
          // Before Froyo the rotation is requested through a parameter string; later versions use
          // setDisplayOrientation(90).
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            param.set("orientation", "portrait");
          } else {
            this.owner.camera.setDisplayOrientation(90);
          }
        }
        Point previewSize = CameraPreview.getBestSize(param.getSupportedPreviewSizes(), windowWidth, windowHeight);
        // Both sizes are chosen against the same target, so preview and picture may differ when
        // the two size lists differ.
        Point pictureSize = CameraPreview.getBestSize(param.getSupportedPictureSizes(), windowWidth, windowHeight);
        this.owner.previewWidth = previewSize.x;
        this.owner.previewHeight = previewSize.y;
        this.owner.pictureWidth = pictureSize.x;
        this.owner.pictureHeight = pictureSize.y;
        Logger2.debug("startPreview select preview w:" + this.owner.previewWidth + " h:" + this.owner.previewHeight);
        Logger2.debug("startPreview select picture w:" + this.owner.pictureWidth + " h:" + this.owner.pictureHeight);
        if ((this.owner.previewWidth <= 0) || (this.owner.previewHeight <= 0))
        {
          Logger2.debug("startPreview not support preview size");
          err = -2;
        }
        else
        {
          // The preview size is stored only in param; if the picture size check fails,
          // setParameters is never called.
          param.setPreviewSize(this.owner.previewWidth, this.owner.previewHeight);
          if ((this.owner.pictureWidth <= 0) || (this.owner.pictureHeight <= 0))
          {
            Logger2.debug("startPreview not support picture size");
            err = -2;
          }
          else
          {
            param.setPictureSize(this.owner.pictureWidth, this.owner.pictureHeight);
            this.owner.camera.setParameters(param);
            err = 0;
          }
        }
        if (err != 0)
        {
          Logger2.debug("startPreview set preview error");
          if (this.owner.camera != null)
          {
            this.owner.camera.stopPreview();
            this.owner.camera.release();
            this.owner.camera = null;
          }
          this.owner.takingPicture = false;
          Runtime.CameraStartPreviewCompletionCallback(err);
          return;
        }
        // Fit the preview into the requested bounds, keeping its aspect ratio and centering it.
        int mpw = this.owner.previewWidth;
        int mph = this.owner.previewHeight;
        if (this.owner.isPortrait())
        {
          mpw = this.owner.previewHeight;
          mph = this.owner.previewWidth;
        }
        int vw = this.owner.viewWidth;
        int vh = this.owner.viewHeight;
        // Comparing cross products avoids division. For a portrait 640x480 preview, mpw is 480 and
        // mph is 640; with bounds 480x800, 480*800 is greater than 480*640, so vh becomes
        // 640*480/480 = 640 and vw stays 480.
        if (mpw * vh > vw * mph)
        {
          vh = mph * vw / mpw;
        }
        else if (mpw * vh < vw * mph)
        {
          vw = mpw * vh / mph;
        }
        // Casting assumes the view sits in an AbsoluteLayout; a ClassCastException would be caught
        // below and reported as -1.
        this.owner.layoutParams = ((AbsoluteLayout.LayoutParams)this.owner.getLayoutParams());
        this.owner.layoutParams.width = vw;
        this.owner.layoutParams.height = vh;
        this.owner.layoutParams.x = (this.owner.previewX + (this.owner.viewWidth - vw) / 2);
        // Continuing the example, y is previewY + (800 - 640) / 2 = previewY + 80, and x stays
        // previewX.
        this.owner.layoutParams.y = (this.owner.previewY + (this.owner.viewHeight - vh) / 2);
        // The view is changed on the handler's thread, not on this worker thread.
        this.owner.handler.post(new LayoutApplyTask(this.owner));
        Logger2.trace("CameraView setLayout x:" + this.owner.layoutParams.x + " y:" + this.owner.layoutParams.y + " w:" + vw + " h:" + vh);
        
        this.owner.camera.startPreview();
        Runtime.CameraStartPreviewCompletionCallback(0);
        Logger2.debug("startPreview success");
      }
      catch (Exception e)
      {
        // Any exception, including one from getBestSize on an empty size list, releases the
        // camera and is reported as -1.
        Logger2.error("startPreview thread error", e);
        if (this.owner.camera != null)
        {
          this.owner.camera.release();
          this.owner.camera = null;
        }
        this.owner.takingPicture = false;
        Runtime.CameraStartPreviewCompletionCallback(-1);
      }
    }
  }
}
