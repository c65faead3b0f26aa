/*
 * A GL surface whose renderer, when a surface is created, stores the GL_RENDERER string in
 * DevicePreferences under gl_renderer unless a value is already stored; it draws nothing.
 */
package com.norratro.sns;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.norratro.utils.android.DevicePreferences;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 端末の GL レンダラ名を一度だけ DevicePreferences "gl_renderer" に記録する小さなビューです。
 */
final class GlRendererProbeView extends GLSurfaceView {

	GlRendererProbeView(final Context context) {
		super(context);
		setRenderer(new Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				// An empty stored string means nothing is recorded yet, so later surfaces and
				// launches skip the write.
				if (DevicePreferences.getString(context, "gl_renderer").length() == 0) {
					DevicePreferences.putString(context, "gl_renderer", gl.glGetString(GL10.GL_RENDERER));
				}
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}

			public void onDrawFrame(GL10 gl) {
			}
		});
	}
}
