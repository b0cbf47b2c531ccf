/*
 * Creates a surface view sized to the full parent width and height, centred in the parent, with
 * callbacks that only log the surface's lifecycle. The constructor also creates a shotcut
 * subfolder under the given save directory. The playback fields stay at their defaults until
 * outside code assigns them.
 */
package app.video;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import app.camera.AppConfig;
import app.camera.DeviceController;

import com.icatchtek.reliant.customer.type.ICatchFile;

import java.io.File;

import org.json.JSONObject;

/**
 * Adds a plain SurfaceView to the parent layout and hands out its holder; nothing in this class
 * draws into it. Other code writes the public playback fields, and getPlaybackStatus reports
 * them.
 */
public class PlaybackHelper {
	private Context context;
	private SurfaceView surfaceView;
	private String saveDir;
	private final String folderName = "shotcut";
	private DeviceController listener;
	private RelativeLayout parentLayout;
	private int parentWidth,parentHeight;
	private int aspectWidth=16,aspectHeight=9;
	private int thumbWidth=100,thumbHeight=100;
	private float clearRed=0.0f,clearGreen=0.0f,clearBlue=0.0f,clearAlpha=1.0f;
    /**
     * The status fields default to zero, and file to null. Until file is set, getPlaybackStatus
     * reports none of them.
     */
    public int state = 0;
    public ICatchFile file;
    public double current = 0.0;
    public int duration;
    
	public PlaybackHelper(Context context, DeviceController listener, String saveDir, RelativeLayout parentLayout, int parentWidth, int parentHeight) {
		this.context = context;
		this.parentLayout = parentLayout;
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		this.listener = listener;
		// The base directory gains a fixed subfolder, so a base of "media" becomes "media/shotcut"
		// on Android. mkdirs runs only when that path is missing, and its result is not checked.
		this.saveDir = saveDir + File.separator + folderName;
		File file = new File(this.saveDir);
		if (!file.exists())
			file.mkdirs();
		// init adds the view to parentLayout, so the parent must be usable when this constructor
		// runs.
		init();
	}
	private void init() {
		surfaceView = new SurfaceView(this.context);
		this.parentLayout.addView(surfaceView);
		int renderViewWidth = parentWidth;
		int renderViewHeight = parentHeight;
		AppConfig.log("XFVideoViewPlaybackHelper","parentViewWidth:"+ parentWidth + " parentViewHeight:" + parentHeight );
		AppConfig.log("XFVideoViewPlaybackHelper","renderViewWidth:"+ renderViewWidth + " renderViewHeight:" + renderViewHeight );
		// The view must be added before this line. Until then getLayoutParams returns null, and
		// once it is added the RelativeLayout supplies its own LayoutParams type, which makes the
		// cast valid.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
		params.width = renderViewWidth;
		params.height = renderViewHeight;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		surfaceView.setLayoutParams(params);
		// false keeps the surface behind the window's own content rather than over it.
		surfaceView.setZOrderOnTop(false);
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                AppConfig.log("XFVideoViewPlaybackHelper","Video display surface destroyed");
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                AppConfig.log("XFVideoViewPlaybackHelper","Video display surface created");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                AppConfig.log("XFVideoViewPlaybackHelper"," Video display surface is being changed. width "+width + "height "+height);
            }
		});
	}
	
	/**
	 * This only drops the view's drawing cache. The surface view stays attached to parentLayout.
	 */
	public void release() {
		surfaceView.destroyDrawingCache();
	}
	public int getParentWidth() {
		return parentWidth;
	}
	public int getParentHeight() {
		return parentHeight;
	}
	public JSONObject getPlaybackStatus(){
		 JSONObject status = new JSONObject();
		 try {
			// With no file set, the method returns an empty JSON object, not null.
			if(file != null){
				status.put("name", file.getFileName());
				status.put("state",state);
				status.put("duration",duration);
				status.put("current",current);
			}
		}catch (Exception e) {
			AppConfig.log("XFVideoViewPlaybackHelper", "getPlaybackStatus() exception!!!");
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * init runs in the constructor and always assigns surfaceView, so after construction this
	 * returns that view's holder.
	 */
	public SurfaceHolder getSurfaceHolder(){
		if(surfaceView != null){
			return surfaceView.getHolder();
		}
		return null;
	}
	
}
