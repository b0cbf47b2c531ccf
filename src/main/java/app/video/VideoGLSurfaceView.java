package app.video;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The live preview's GL view. The native renderer (v.svi, v.svr) draws the frames in its context,
 * made an OpenGL ES 2.0 context, the version a shader-based video renderer needs.
 */
public class VideoGLSurfaceView extends GLSurfaceView {
	public VideoGLSurfaceView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
	}
}
