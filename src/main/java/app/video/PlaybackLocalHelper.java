/*
 * Adds a centred surface view to the parent layout whose height follows a 16:9 ratio of the parent
 * width, and reports playback fields that other code writes as JSON. It also creates a shotcut
 * subfolder under the save directory. Separately, initLYDevice builds a camera state object, fills
 * in its transport, session and video playback handle, and stores it in helper. Construction and
 * initLYDevice are independent, and helper stays null until initLYDevice is called.
 */
package app.video;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import app.camera.AppConfig;
import app.camera.DeviceController;

import devicestate.CameraState;

import com.icatchtek.pancam.customer.ICatchPancamSession;
import com.icatchtek.pancam.customer.type.ICatchGLColor;
import com.icatchtek.pancam.customer.type.ICatchGLDisplayPPI;
import com.icatchtek.reliant.customer.transport.ICatchINETTransport;
import com.icatchtek.reliant.customer.type.ICatchFile;

import java.io.File;

import org.json.JSONObject;

public class PlaybackLocalHelper {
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
	public int state = 0;
    public ICatchFile file;
    public double current = 0.0;
    public int duration = 0;
    /**
     * Null until initLYDevice runs. Each call replaces it with a new state object.
     */
    public CameraState helper;
    
	public PlaybackLocalHelper(Context context, DeviceController listener, String saveDir, RelativeLayout parentLayout, int parentWidth, int parentHeight) {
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
	private void init() {
		surfaceView = new SurfaceView(this.context);
		this.parentLayout.addView(surfaceView);
		int renderViewWidth = parentWidth;
		// The height comes from the width and the fixed 16:9 ratio, so parentHeight is only
		// logged. With integer division, a width of 1080 gives 1080*9/16 = 9720/16 = 607, with the
		// .5 dropped.
		int renderViewHeight = parentWidth*aspectHeight/aspectWidth;
		AppConfig.log("XFVideoViewPlaybackLocalHelper","parentViewWidth:"+ parentWidth + " parentViewHeight:" + parentHeight );
		AppConfig.log("XFVideoViewPlaybackLocalHelper","renderViewWidth:"+ renderViewWidth + " renderViewHeight:" + renderViewHeight );
		// This cast works only because addView above has already given the view RelativeLayout
		// parameters.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
		params.width = renderViewWidth;
		params.height = renderViewHeight;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		surfaceView.setLayoutParams(params);
		surfaceView.setZOrderOnTop(false);
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                AppConfig.log("XFVideoViewPlaybackLocalHelper","Video display surface destroyed");
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                AppConfig.log("XFVideoViewPlaybackLocalHelper","Video display surface created");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                AppConfig.log("XFVideoViewPlaybackLocalHelper"," Video display surface is being changed. width "+width + "height "+height);
            }
		});
	}
	
	public void release() {
		surfaceView.destroyDrawingCache();
	}
	/**
	 * Returns an empty object while file is null. A non-finite current makes put throw, which is
	 * caught and logged, leaving the object partly filled.
	 */
	public JSONObject getPlaybackStatus(){
		 JSONObject status = new JSONObject();
		 try {
			if(file != null){
				status.put("name", file.getFileName());
				status.put("state",state);
				status.put("duration",duration);
				status.put("current",current);
			}
		}catch (Exception e) {
			AppConfig.log("XFVideoViewPlaybackLocalHelper", "getPlaybackStatus() exception!!!");
			e.printStackTrace();
		}
		return status;
	}
	public SurfaceHolder getSurfaceHolder(){
		if(surfaceView != null){
			return surfaceView.getHolder();
		}
		return null;
	}
	/**
	 * result is only logged, never returned, so callers learn the outcome only through helper's
	 * fields.
	 */
	public void initLYDevice(){
        boolean result = false;
        helper = new CameraState();
        
        // The transport is built from two values passed through AppConfig.camera. It must exist
        // before prepareSession, which takes it as an argument.
        helper.transport = new ICatchINETTransport(AppConfig.camera("192.168.1.1"),AppConfig.camera("192.168.1.11")); 
        helper.pancamSession = ICatchPancamSession.createSession();
        // Uses the system-wide display metrics, not the context's, so the PPI reflects the
        // physical screen density.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        ICatchGLDisplayPPI ppi = new ICatchGLDisplayPPI(dm.xdpi,dm.ydpi);
        // If prepareSession throws, result keeps its initial false. The exception is logged and
        // the method carries on.
        try{
            result = helper.pancamSession.prepareSession(helper.transport,ICatchGLColor.BLACK,ppi);
        }catch (Exception e) {
        	AppConfig.log("XFVideoViewPlaybackLocalHelper", "initLYDevice() iCatchPancamSession.prepareSession exception!!!");
            e.printStackTrace();
        }
        AppConfig.log("XFVideoViewPlaybackLocalHelper", "initLYDevice() iCatchPancamSession.prepareSession result:" +result);
        // This runs whether or not preparation succeeded, so helper.videoPlayback is assigned in
        // every case.
        helper.videoPlayback = helper.pancamSession.getVideoPlayback();
    }
}
