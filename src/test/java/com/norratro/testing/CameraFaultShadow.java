/*
 * Lets a Robolectric test make Camera.open throw, or make getParameters return a preview size list
 * that is empty or holds only a 0x0 size.
 */
package com.norratro.testing;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, which a test can make refuse to open, offer no usable size or no size at all. */
@Implements(Camera.class)
public class CameraFaultShadow extends ShadowCamera {
	/**
	 * The flags are static, so a value set by one test holds for every camera until a test sets it
	 * back.
	 */
	public static boolean refuseOpen;
	public static boolean noSizes;
	public static boolean emptySizes;

	@Implementation
	protected static Camera open(int cameraId) {
		if (refuseOpen) {
			throw new RuntimeException("camera in use");
		}
		return ShadowCamera.open(cameraId);
	}

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (noSizes || emptySizes) {
			ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
			shadow.initSupportedPreviewSizes();
			// After the reset the list stays empty for emptySizes; noSizes adds a single 0x0
			// entry, and that wins when both flags are set.
			if (noSizes) {
				shadow.addSupportedPreviewSize(0, 0);
			}
		}
		return parameters;
	}
}
