/*
 * A SurfaceView that shows a camera preview and saves pictures. startPreview and stopPreview each
 * start a new thread, running StartPreviewTask or StopPreviewTask, and both tasks hold the static
 * lock while they open, configure or release the shared camera field. changeFacing and setBounds
 * only store cameraId and the bounds, so they must be called before startPreview to take effect.
 * takePicture starts autofocus; PictureSaveCallback then writes the file and clears takingPicture.
 * rotateBitmap and getBestSize are helpers for the tasks and the callback.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;

import com.norratro.utils.android.Logger2;

import java.util.List;

public final class CameraPreview
  extends SurfaceView
  implements SurfaceHolder.Callback
{
  /**
   * Stays 0 if reading the configuration throws, and isPortrait treats 0 as not portrait.
   */
  private int orientation;
  
  /**
   * Null until openCamera succeeds; the start and stop tasks release it and set it back to null,
   * and takePicture returns -1 while it is null.
   */
  Camera camera;
  /**
   * takePicture checks whether either thread is still alive and refuses to capture while a start
   * or stop is in progress.
   */
  Thread startThread = null;
  Thread stopThread = null;
  int previewX = 0;
  int previewY = 0;
  /**
   * Both are -1 until setBounds is called; StartPreviewTask reads them to size and center the
   * view.
   */
  int viewWidth = -1;
  int viewHeight = -1;
  int previewWidth = 0;
  int previewHeight = 0;
  int pictureWidth = 0;
  int pictureHeight = 0;
  /**
   * Set by takePicture and cleared by PictureSaveCallback and by both tasks; while it is true,
   * another takePicture call returns -1.
   */
  boolean takingPicture = false;
  /**
   * Index passed to Camera.open on Gingerbread and later; changeFacing sets it.
   */
  int cameraId = 0;
  String picturePath = null;
  /**
   * Static, so the start and stop tasks of every CameraPreview instance run one at a time.
   */
  static Object lock = new Object();
  AbsoluteLayout.LayoutParams layoutParams;
  /**
   * StartPreviewTask posts its layout change through this handler instead of changing the view on
   * its worker thread.
   */
  Handler handler;
  private Camera.AutoFocusCallback autoFocusCallback = new AutoFocusHandler(this);
  Camera.PictureCallback pictureCallback = new PictureSaveCallback(this);
  
  public CameraPreview(Context context, Handler handler)
  {
    super(context);
    this.handler = handler;
    getHolder().addCallback(this);
    // Older Android versions require push buffers for a camera preview surface.
    getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    try
    {
      // Orientation is read only once, here, so a later rotation is not noticed.
      this.orientation = context.getResources().getConfiguration().orientation;
    }
    catch (Exception e) {}
  }
  
  // Rotates the picture by a quarter turn; the 270 degree case is also mirrored horizontally.
  static Bitmap rotateBitmap(Bitmap bitmap, int aOrientation, int aFacing)
  {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    // Width and height are swapped for the quarter turn, so a 640x480 picture gives a 480x640
    // result; RGB_565 keeps no alpha channel.
    Bitmap rotated = Bitmap.createBitmap(h, w, Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(rotated);
    // Facing 1 is Camera.CameraInfo.CAMERA_FACING_FRONT, so a front camera reporting orientation 0
    // also takes the mirrored branch.
    if ((aOrientation == 270) || ((aOrientation == 0) && (aFacing == 1)))
    {
      canvas.rotate(270.0F, 0.0F, 0.0F);
      // After the rotation about the origin, the negative offset shifts the drawing back into the
      // bounds of the swapped bitmap.
      canvas.drawBitmap(bitmap, w * -1, 0.0F, null);
      Matrix matrix = new Matrix();
      matrix.preScale(-1.0F, 1.0F);
      // preScale(-1, 1) flips the image horizontally, and createBitmap builds a new mirrored
      // bitmap from the rotated one.
      rotated = Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), matrix, false);
    }
    else
    {
      canvas.rotate(90.0F, 0.0F, 0.0F);
      canvas.drawBitmap(bitmap, 0.0F, h * -1, null);
    }
    return rotated;
  }
  
  /**
   * Picks the size whose height is closest to height, considering only sizes whose aspect ratio
   * is within 0.2 of width/height. If none qualifies, it falls back to the closest height
   * overall. For 800x480 (ratio 1.67), 640x480 (1.33) is excluded. Ties keep the first size. An
   * empty list leaves best null and throws NullPointerException.
   */
  static Point getBestSize(List<Camera.Size> sizes, int width, int height)
  {
    Logger2.debug("getBestSize s_width:" + width + " s_height:" + height);
    double minDiff = Double.MAX_VALUE;
    Camera.Size best = null;
    double viewRatio = (double) width / height;
    for (Camera.Size size : sizes)
    {
      Logger2.debug("getBestSize support view w:" + size.width + " h:" + size.height);
      double sizeRatio = (double) size.width / size.height;
      double rateDiff = Math.abs(sizeRatio - viewRatio);
      if (rateDiff <= 0.2D)
      {
        double diff = Math.abs(size.height - height);
        if (diff < minDiff)
        {
          minDiff = Math.abs(size.height - height);
          best = size;
        }
      }
    }
    if (best == null)
    {
      minDiff = Double.MAX_VALUE;
      for (Camera.Size size : sizes)
      {
        double diff = Math.abs(size.height - height);
        if (diff < minDiff)
        {
          minDiff = Math.abs(size.height - height);
          best = size;
        }
      }
    }
    return new Point(best.width, best.height);
  }
  
  /**
   * True if the device declares either a back or a front camera feature.
   */
  public static boolean hasCamera(Context context)
  {
    if ((context.getPackageManager().hasSystemFeature("android.hardware.camera")) || (context.getPackageManager().hasSystemFeature("android.hardware.camera.front"))) {
      return true;
    }
    return false;
  }
  
  // Returns 0 when a camera with the given facing exists, -2 otherwise.
  public static int findCameraId(int aFacing)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
    {
      int c = Camera.getNumberOfCameras();
      Camera.CameraInfo info = new Camera.CameraInfo();
      for (int i = 0; i < c; i++)
      {
        Camera.getCameraInfo(i, info);
        if (info.facing == aFacing) {
          // Returns 0 rather than the index i, so the caller learns only that such a camera
          // exists; changeFacing is what records the index.
          return 0;
        }
      }
    }
    else
    {
      // Before Gingerbread only facing 0, the back camera, is reported as present.
      if (aFacing == 0) {
        return 0;
      }
    }
    return -2;
  }
  
  /**
   * Called by StartPreviewTask while it holds the lock. Opens cameraId, or the default camera
   * before Gingerbread, and attaches this view's holder. Returns false when opening throws or
   * yields null.
   */
  final boolean openCamera()
  {
    try
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
        this.camera = Camera.open();
      } else {
        this.camera = Camera.open(this.cameraId);
      }
    }
    catch (Exception e)
    {
      if (this.camera != null) {
        this.camera.release();
      }
      this.camera = null;
      return false;
    }
    if (this.camera != null)
    {
      try
      {
        // A failure to attach the holder is ignored, and the method still returns true.
        this.camera.setPreviewDisplay(getHolder());
      }
      catch (Exception e) {}
      return true;
    }
    return false;
  }
  
  final boolean isPortrait()
  {
    return this.orientation == Configuration.ORIENTATION_PORTRAIT;
  }
  
  /**
   * Always returns 0 at once; the real result, 0, -1 or -2, arrives later through
   * Runtime.CameraStartPreviewCompletionCallback from the task.
   */
  public final int startPreview()
  {
    this.startThread = new Thread(new StartPreviewTask(this));
    this.startThread.start();
    return 0;
  }
  
  /**
   * Records the index of the first camera whose facing matches; it is used at the next openCamera.
   * Returns -2 and leaves cameraId unchanged when no camera matches.
   */
  public final int changeFacing(int aFacing)
  {
    Logger2.debug("changeFacing :" + aFacing);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
    {
      int c = Camera.getNumberOfCameras();
      Camera.CameraInfo info = new Camera.CameraInfo();
      for (int i = 0; i < c; i++)
      {
        Camera.getCameraInfo(i, info);
        if (info.facing == aFacing)
        {
          Logger2.debug("changeFacing set cameraId:" + i);
          this.cameraId = i;
          return 0;
        }
      }
      Logger2.debug("changeFacing fail");
      return -2;
    }
    if (aFacing == 0)
    {
      Logger2.debug("changeFacing set cameraId:0");
      this.cameraId = 0;
    }
    else
    {
      Logger2.debug("changeFacing fail");
      return -2;
    }
    return 0;
  }
  
  /**
   * Only stores the values; StartPreviewTask applies them at the next start.
   */
  public final int setBounds(int aX, int aY, int aWidth, int aHeight)
  {
    this.previewX = aX;
    this.previewY = aY;
    this.viewWidth = aWidth;
    this.viewHeight = aHeight;
    return 0;
  }
  
  /**
   * Returns -1 when the camera is not open, a start or stop thread is alive, or a capture is
   * already running. Otherwise it stores the path, sets takingPicture and starts autofocus. The
   * file is written later by PictureSaveCallback.
   */
  public final int takePicture(String aPath)
  {
    if (this.camera == null)
    {
      Logger2.debug("takePicture camera not init");
      return -1;
    }
    if ((this.startThread != null) && (this.startThread.isAlive()))
    {
      Logger2.debug("takePicture start access error");
      return -1;
    }
    if ((this.stopThread != null) && (this.stopThread.isAlive()))
    {
      Logger2.debug("takePicture stop access error");
      return -1;
    }
    if (this.takingPicture)
    {
      Logger2.debug("takePicture take now error");
      return -1;
    }
    this.picturePath = aPath;
    this.takingPicture = true;
    this.camera.autoFocus(this.autoFocusCallback);
    return 0;
  }
  
  /**
   * Returns 0 at once; no completion is reported when the stop finishes.
   */
  public final int stopPreview()
  {
    this.stopThread = new Thread(new StopPreviewTask(this));
    this.stopThread.start();
    return 0;
  }
  
  /**
   * The surface callbacks only log; openCamera attaches the holder whatever the surface state is.
   */
  @Override
  public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
  {
    Logger2.debug("surfaceChanged format w:" + w + " h:" + h);
  }
  
  @Override
  public final void surfaceCreated(SurfaceHolder arg0)
  {
    Logger2.debug("surfaceCreated");
  }
  
  @Override
  public final void surfaceDestroyed(SurfaceHolder holder)
  {
    Logger2.debug("surfaceDestroyed");
  }
}
