/*
 * Saves a captured JPEG frame to the owner's picturePath. It splits the path into folder and name,
 * creates the folder if needed, decodes the data and rotates it in portrait, then writes it as
 * JPEG at quality 100. Afterwards it notifies Runtime, clears takingPicture and cancels autofocus,
 * even when saving failed.
 */
package com.galsanix.vividruntime.launcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;

import com.norratro.utils.android.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class PictureSaveCallback
  implements Camera.PictureCallback
{
  final CameraPreview owner;
  
  PictureSaveCallback(CameraPreview aOwner)
  {
    this.owner = aOwner;
  }
  
  @Override
  public final void onPictureTaken(byte[] aData, Camera aCamera)
  {
    Logger2.debug("onPictureTaken");
    String folder = "";
    String name = this.owner.picturePath;
    // For example, "/data/pics/a.jpg" gives folder "/data/pics/" and name "a.jpg"; a path with no
    // slash keeps folder "" and the whole path as name.
    int i = this.owner.picturePath.lastIndexOf("/");
    if (i != -1)
    {
      folder = this.owner.picturePath.substring(0, i + 1);
      name = this.owner.picturePath.substring(i + 1);
    }
    if (!new File(folder).isDirectory()) {
      new File(folder).mkdirs();
    }
    FileOutputStream fos = null;
    try
    {
      fos = new FileOutputStream(folder + name);
      Bitmap bitmap = BitmapFactory.decodeByteArray(aData, 0, aData.length);
      // Rotation is done only in portrait; if rotating throws, the unrotated bitmap is saved.
      if (this.owner.isPortrait()) {
        try
        {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
          {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(this.owner.cameraId, info);
            Logger2.debug("orientation:" + info.orientation);
            bitmap = CameraPreview.rotateBitmap(bitmap, info.orientation, info.facing);
          }
          else
          {
            // Before Gingerbread there is no camera info, so a 90 degree back-camera rotation is
            // assumed.
            bitmap = CameraPreview.rotateBitmap(bitmap, 90, 0);
          }
        }
        catch (Exception e) {}
      }
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      fos.flush();
    }
    catch (Exception e)
    {
      Logger2.error("onPictureTaken error:" + e, e);
    }
    finally
    {
      if (fos != null) {
        try
        {
          fos.close();
        }
        catch (IOException e) {}
      }
    }
    // Any exception while saving is caught above, so these three steps run after both success and
    // failure.
    Runtime.CameraShotCompletionCallback();
    this.owner.takingPicture = false;
    aCamera.cancelAutoFocus();
  }
}
