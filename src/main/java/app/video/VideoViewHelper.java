/*
 * Places a GL surface view in the parent layout and drives it continuously with a renderer. Its
 * flags (idle, playing, size dirty, shot requested) are set by the public methods on the caller's
 * thread and checked in every onDrawFrame on the GL thread. While playing, each frame calls into
 * v. A pending capture request reads the frame back, converts it into an ARGB bitmap, shrinks it
 * to a thumbnail and saves it as a PNG under the shotcut folder. The saved path is then broadcast
 * through the listener. The expected sequence is construction (which adds the view),
 * startPlayback, pauseRender for each capture, and stopRender to return to clearing.
 */
package app.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.camera.AppConfig;
import app.camera.DeviceController;

import com.lanterel.api.W18Global;
import com.lanterel.api.v;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoViewHelper {
	private Context context;
	private VideoGLSurfaceView view;
	/**
	 * Only a plain flag for callers: stopRender clears it, and the setter is its only other writer
	 * in this class.
	 */
	private boolean isShotcutPending;
	private String saveDir;
	private final String folderName = "shotcut";
	private DeviceController listener;
	private RelativeLayout parentLayout;
	private int parentWidth,parentHeight;
	private int aspectWidth=16,aspectHeight=9;
	private int thumbWidth=100,thumbHeight=100;
	private float clearRed=0.0f,clearGreen=0.0f,clearBlue=0.0f,clearAlpha=1.0f;
	private ShotRenderer renderer;

	private class ShotRenderer implements GLSurfaceView.Renderer
	{
		public void setSizeDirty(boolean sizeDirty) {
			this.sizeDirty = sizeDirty;
		}
		/**
		 * These flags are volatile because the public methods write them on the caller's thread
		 * while onDrawFrame reads them on the GL thread. The renderer starts idle, so it only
		 * clears the screen until startPlayback.
		 */
		private volatile boolean playing = false,idle=true,sizeDirty=false,shotRequested=false;
		private int height,width;
		public int getWidth() {
			return width;
		}
		public int getHeight() {
			return height;
		}
		public void setIdle(boolean idle) {
			this.idle = idle;
		}
		public void setPlaying(boolean playing) {
			this.playing = playing;
		}
		public void setShotRequested(boolean shotRequested) {
			this.shotRequested = shotRequested;
		}
		public ShotRenderer() {
			AppConfig.log("XFVideoViewHelper","Renderer Create");
			
		}
		@Override
		public void onDrawFrame(GL10 gl) {
			// Locks on the renderer so one frame's flag checks and any capture run as a unit. The
			// setters themselves do not take this lock.
			synchronized(this)
			{
				if(idle)
				{
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
					// The clear color is set after glClear, so a change made through setClearColor
					// shows on the next idle frame. The first idle frame after onSurfaceCreated
					// still uses the 0.2 gray.
					gl.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
					return;
				}
				// The flag is cleared before v.svi, so the current size goes out once per change
				// instead of every frame.
				if(sizeDirty)
				{
					sizeDirty = false;
					v.svi(width, height);
				}
				if(playing)
					v.svr();
				
				// A capture needs both flags, so a request made while not playing stays pending
				// until playback resumes. shotRequested is cleared before saving, so one request
				// produces exactly one capture, done on the GL thread where glReadPixels has a
				// current context.
				if(playing && shotRequested)
				{
					shotRequested = false;
					saveShotcut(gl);
				}
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			AppConfig.log("XFVideoViewHelper","onSurfaceChanged width "+width+"height "+height);
			this.width = width;
			this.height = height;
			setSizeDirty(true);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			AppConfig.log("XFVideoViewHelper","onSurfaceCreated");
			gl.glClearColor(0.2f, 0.2f, 0.2f, 1.0f);
		}

	}
	public VideoViewHelper(Context context, DeviceController listener, String saveDir, RelativeLayout parentLayout, int parentWidth, int parentHeight) {
		this.context = context;
		this.parentLayout = parentLayout;
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		this.listener = listener;
		this.saveDir = saveDir + File.separator + folderName;
		File file = new File(this.saveDir);
		if (!file.exists())
			file.mkdirs();
		init();
	}
	/**
	 * Same as the other constructor, but the aspect ratio used for the view height is supplied by
	 * the caller.
	 */
	public VideoViewHelper(Context context, DeviceController listener, String saveDir, RelativeLayout parentLayout, int parentWidth, int parentHeight,int aspectWidth,int aspectHeight) {
		this.context = context;
		this.parentLayout = parentLayout;
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		this.aspectWidth = aspectWidth;
		this.aspectHeight = aspectHeight;
		this.listener = listener;
		this.saveDir = saveDir + File.separator + folderName;
		File file = new File(this.saveDir);
		if (!file.exists())
			file.mkdirs();
		init();
	}
	private void init() {
		view = new VideoGLSurfaceView(this.context);
		this.parentLayout.addView(view);
		int renderViewWidth = parentWidth;
		// Integer math: a parent width of 1200 with a 4:3 aspect gives 1200*3/4 = 900. aspectWidth
		// must be non-zero, or this throws ArithmeticException.
		int renderViewHeight = parentWidth*aspectHeight/aspectWidth;
		AppConfig.log("XFVideoViewHelper","parentViewWidth:"+ parentWidth + " parentViewHeight:" + parentHeight );
		AppConfig.log("XFVideoViewHelper","renderViewWidth:"+ renderViewWidth + " renderViewHeight:" + renderViewHeight );
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.width = renderViewWidth;
		params.height = renderViewHeight;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.setLayoutParams(params);
		view.setZOrderOnTop(false);
		view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                AppConfig.log("XFVideoViewHelper","Video display surface destroyed");
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                AppConfig.log("XFVideoViewHelper","Video display surface created");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                AppConfig.log("XFVideoViewHelper"," Video display surface is being changed. width "+width + "height "+height);
            }
		});
		renderer = new ShotRenderer();
		// GLSurfaceView requires setRenderer before setRenderMode, because the render thread it
		// controls is only created here.
		view.setRenderer(renderer);
		// Continuous mode calls onDrawFrame repeatedly, which is how flag changes from the public
		// methods take effect without an explicit render request.
		view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}
	
	public void startPlayback()
	{
		// sizeDirty is raised so the first playing frame sends the size before v.svr. idle is
		// cleared last, so the first frame that is not idle already sees the other two flags set.
		renderer.setSizeDirty(true);
		renderer.setPlaying(true);
		renderer.setIdle(false);
	}
	public void onIdle(){
	}
	/**
	 * Returns early if there is no view. It edits the existing params object, so rules set in init
	 * such as CENTER_IN_PARENT carry over, and the height follows the same width-times-ratio
	 * formula.
	 */
	private void applyAspect(int aspectWidth,int aspectHeight) {
		View layoutParamsView = this.view;
		if (layoutParamsView == null)
			return;
		this.aspectWidth = aspectWidth;
		this.aspectHeight = aspectHeight;
		ViewGroup.LayoutParams params = layoutParamsView.getLayoutParams();
		params.width = parentWidth;
		params.height = parentWidth * this.aspectHeight / this.aspectWidth;
		layoutParamsView.setLayoutParams(params);
	}
	/**
	 * Rendering does not stop here; this only asks for a capture. The capture runs on the next
	 * frame that is playing.
	 */
	public void pauseRender() {
		renderer.setShotRequested(true);
	}
	/**
	 * The next frame clears instead of rendering. shotRequested is left as it is, so a capture
	 * request made before stopping fires once playback restarts.
	 */
	public void stopRender() {
		renderer.setPlaying(false);
		renderer.setIdle(true);
		isShotcutPending = false;
	}
	/**
	 * @param width Thumbnail width
	 * @param height  Thumbnail height
	 */
	public void setThumbSize(int width, int height) {
		// Both values take effect at the next capture, setting the thumbnail size and the "WxH"
		// part of its file name.
		thumbWidth = width;
		thumbHeight = height;
	}
	/**
	 * @param r R in the RGBA color channel
	 * @param g G in the RGBA color channel 
	 * @param b B in the RGBA color channel 
	 * @param a A in the RGBA color channel 
	 */
	public int setClearColor(float r, float g, float b, float a) {
		// Read on the GL thread during idle frames. The return value is always 0.
		this.clearRed = r;
		this.clearGreen = g;
		this.clearBlue = b;
		this.clearAlpha = a;
		return 0;
	}
	public void resize(int aspectWidth, int aspectHeight) {
		applyAspect(aspectWidth,aspectHeight);
	}
	public int getAspectWidth() {
		return aspectWidth;
	}
	public int getAspectHeight() {
		return aspectHeight;
	}
	/**
	 * @param pathname Pathname
	 * @param b Extracted bitmap
	 * @param isPng true to save as PNG, false to save as JPEG
	 * @return false when the file cannot be opened, and nothing is written
	 */
	private boolean saveBitmap(Bitmap b, String pathname, boolean isPng) {
		// Creates the parent directories if needed and deletes any existing file at the path, so
		// the save replaces it.
		File f = new File(pathname);
		File parentFile = f.getParentFile();
		if (!parentFile.exists())
			parentFile.mkdirs();
		if (f.exists())
			f.delete();
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		// The quality of 100 only matters for JPEG, since PNG ignores it. The boolean result of
		// compress is not checked.
		b.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
		try {
			fileOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Failures in flush or close are only logged, so true means the stream opened, not that
		// every byte was written.
		return true;
	}
	/**
	 * Runs on the GL thread from onDrawFrame, so the surface it reads back is the frame just
	 * rendered.
	 */
	private void saveShotcut(GL10 gl) {
		AppConfig.log("XFVideoViewHelper","saveShotcut");
		int h = renderer.getHeight();
		int w = renderer.getWidth();
		final int x= 0;
		final int y= 0;
		AppConfig.log("XFVideoViewHelper","x = "+x+";y = "+y+";h = "+h+"; w = "+w);
		// Both arrays hold one int per pixel, so a 1920x1080 surface needs 2,073,600 entries in
		// each.
		int bitmapBuffer[] = new int[w * h];
		int bitmapSource[] = new int[w * h];
		IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
		intBuffer.position(0);
		gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
		// Swap red and blue channels and flip rows, since GL reads bottom-up in RGBA order
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				int texturePixel = bitmapBuffer[i * w + j];
				// On a little-endian device, GL's R,G,B,A bytes land in the int as ABGR. For bytes
				// 10,20,30,FF the int is 0xFF302010, blue becomes 0x30 and red becomes 0x00100000.
				// Keeping 0xFF002000 and adding both gives 0xFF102030, which is ARGB.
				int blue = (texturePixel >> 16) & 0xff;
				int red = (texturePixel << 16) & 0x00ff0000;
				int pixel = (texturePixel & 0xff00ff00) | red | blue;
				// GL row 0 is the bottom of the image, so with h = 1080 it is stored as row 1079.
				bitmapSource[(h - i - 1) * w + j] = pixel;
			}
		}

		Bitmap bmp = Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
		// This crops and scales the image around its centre to the thumbnail size. The recycle
		// option frees the full-size bitmap.
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bmp, thumbWidth, thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		// The name is the current time in milliseconds plus the thumbnail size, e.g.
		// "<millis>_100x100.png" inside the shotcut folder.
		String saveName = this.saveDir + File.separator + System.currentTimeMillis() + "_" + thumbWidth + "x" + thumbHeight + ".png";
		// When the file cannot be opened, nothing is broadcast.
		if (!saveBitmap(thumbnail, saveName, true))
			return;
		 JSONObject status = new JSONObject();
	     try {
	    	status.put("type", W18Global.W18_TYPE_SHOTCUT);
	    	status.put("shotcut_path", saveName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This is sent even if a put above threw, in which case the object may lack the path.
		listener.broadcastJson(status);
	}
	/**
	 * Only stopRender and setShotcutPending change this flag. Capture requests are tracked by the
	 * renderer's shotRequested instead.
	 */
	public boolean isShotcutPending() {
		return isShotcutPending;
	}
	public void setShotcutPending(boolean isShotcutPending) {
		this.isShotcutPending = isShotcutPending;
	}

}
