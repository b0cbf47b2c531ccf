/*
 * Connects the app to a camera device, relays the device's control replies to the app as
 * broadcasts, and runs live preview, remote playback and local-file playback, all through one
 * lazily created singleton. Most behavior branches on the string deviceInfo.devType, which is
 * "V3", "V316", "MSTAR01" or "LY". A connection runs checkDevice, then refreshDeviceInfos into
 * initDeviceByType, then either polling plus a native reply or an immediate result, and on success
 * a handler message that runs setupAfterConnect. Native replies arrive through jniCallbackListener
 * and are forwarded to the handler, so broadcasts and follow-up steps run on the handler's thread.
 * Worker threads share the running flags, the helpers' state fields and device; attach or initApp
 * must run first so application and the listener are set.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.icatchtek.control.customer.ICatchCameraPlayback;
import com.icatchtek.pancam.customer.ICatchIPancamPreview;
import com.icatchtek.pancam.customer.ICatchPancamConfig;
import com.icatchtek.pancam.customer.ICatchPancamSession;
import com.icatchtek.pancam.customer.stream.ICatchIStreamProvider;
import com.icatchtek.pancam.customer.type.ICatchGLColor;
import com.icatchtek.pancam.customer.type.ICatchGLDisplayPPI;
import com.icatchtek.reliant.customer.exception.IchBufferTooSmallException;
import com.icatchtek.reliant.customer.exception.IchDeprecatedException;
import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;
import com.icatchtek.reliant.customer.exception.IchPbStreamPausedException;
import com.icatchtek.reliant.customer.exception.IchStreamNotRunningException;
import com.icatchtek.reliant.customer.exception.IchStreamNotSupportException;
import com.icatchtek.reliant.customer.exception.IchTransportException;
import com.icatchtek.reliant.customer.exception.IchTryAgainException;
import com.icatchtek.reliant.customer.exception.IchVideoStreamClosedException;
import com.icatchtek.reliant.customer.type.ICatchAudioFormat;
import com.icatchtek.reliant.customer.type.ICatchFile;
import com.icatchtek.reliant.customer.type.ICatchFrameBuffer;
import com.icatchtek.reliant.customer.type.ICatchH264StreamParam;
import com.icatchtek.reliant.customer.type.ICatchVideoFormat;
import com.lanterel.api.W18DLToolCallbackListener;
import com.lanterel.api.W18Global;
import com.lanterel.api.v.W18JniCallbackListener;

import app.log.Logger;
import app.video.VideoViewHelper;
import app.video.PlaybackHelper;
import app.video.PlaybackLocalHelper;
import ioctrl.CtrlRequest;
import ioctrl.CtrlResponse;
import devicestate.DeviceState;
import devicestate.CameraState;
import devicestate.V3DeviceState;
import devicestate.V316DeviceState;
import devicestate.MstarDeviceState;
import devinfo.DeviceInfoTool;
import download.DownloadManager;
import app.thumbnail.CacheManager;
import lorbelix.FileDataPool;
import app.setting.SetTool;
import app.file.V316File;
import app.file.V3File;
import ctrlparams.CtrlParamsHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * 设备控制器.
 */
public class DeviceController {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static DeviceController instance;
	/**
	 * Set by attach or initApp; every broadcast method sends through it, so one of those must run
	 * before anything is broadcast.
	 */
	public Application application;
	public SetTool paramHelper;
	/**
	 * Live preview view helper; most preview calls return -8 or -1 while it is null, and release
	 * clears it.
	 */
	private VideoViewHelper previewHelper;
	/**
	 * Remote playback helper whose state field drives playback: 1 while starting, 2 once a frame
	 * is shown or after resume, 3 after pause, 0 after stop, and -1 when start fails or the loop
	 * ends while still at 1.
	 */
	private PlaybackHelper playbackHelper;
	/**
	 * Decoder for local playback, created inside the local video thread and stopped and released
	 * when that thread ends.
	 */
	private MediaCodec videoDecoder;
	/**
	 * Audio output for local playback, replaced on each run of the local audio thread.
	 */
	private AudioTrack local_audioTrack;
	/**
	 * Local-file playback helper; its state field uses the same values as playbackHelper's.
	 */
	private PlaybackLocalHelper localPlaybackHelper;
	/**
	 * Audio output for remote playback, replaced on each run of the remote audio thread.
	 */
	private AudioTrack audioTrack;

	public FileDataPool searchHelper;
	public CacheManager thumbnailCache;
	public DeviceInfoTool deviceInfo;
	public DownloadManager downloader;
	/**
	 * Connected device: null when there is none, and its sessionId stays negative until a
	 * connection succeeds, which is why most public methods check both before acting.
	 */
	public DeviceState device;
	private CtrlParamsHelper ctrlParamsHelper;
	/**
	 * Cache folder path built in initApp; empty until then, and handed to every view helper.
	 */
	public String rootPath = "";
	/**
	 * Lets only one release thread do the teardown at a time; volatile because release's worker
	 * thread writes it outside the lock when it finishes.
	 */
	private volatile boolean isDeinitNet = false;
	/**
	 * True from checkDevice until refreshDeviceInfos; a second checkDevice returns -5 meanwhile.
	 */
	private boolean isChecking = false;
	/**
	 * Set when initDeviceByType calls v.yt and cleared by release after v.dt, so each of those
	 * calls happens once per connect cycle.
	 */
	private boolean isNetInited = false;
	/**
	 * When true, the next polling message (what 2) ends the polling chain; onDeviceInfo sets it.
	 */
	private boolean stopPolling = false;
	private boolean isSearching = false;
	/**
	 * Polling rounds in the current search; reaching 20 ends the search through notifyError.
	 */
	private int pollCount = 0;
	/**
	 * Each worker thread loops while its flag is true; clearing a flag lets that thread finish its
	 * current pass and exit.
	 */
	private boolean isLiveLoopRunning = false;
	private boolean isPlaybackRunning = false;
	private boolean isPlaybackAudioRunning = false;
	private boolean isLocalVideoRunning = false;
	private boolean isLocalAudioRunning = false;

	/**
	 * Receives every native reply. Thumbnail, device-info, connect-result and 0xD010 replies are
	 * handled here and not rebroadcast; lost-connection, 0xD011 and 0xD012 replies are also posted
	 * to the handler as what 1 so they reach the app as broadcasts. Any other command goes to
	 * ctrlParamsHelper, when it exists, and is not broadcast. The method runs on whatever thread
	 * the native layer calls it from, so broadcasting is handed to the handler.
	 */
	private W18JniCallbackListener jniCallbackListener = new W18JniCallbackListener() {
		@Override
		public void callbackMsgRtn(int sid, byte[] data, int cmd, byte[] aesKey, int result) {
			CtrlResponse ioCtrlMsg = new CtrlResponse(sid, data, cmd, aesKey, result);
			Logger.log("XFToolUtil", "jniCallbackListener rtnMsg:" + ioCtrlMsg.toString());

			boolean postEvent = true;
			switch (cmd) {
				// Thumbnail replies are dropped when no search pool exists, because handleThumbRtn
				// writes into searchHelper.
				case 0x732:
				case 0xA049:
					if (searchHelper != null) {
						handleThumbRtn(ioCtrlMsg);
					}
					postEvent = false;
					break;
				// release does its teardown on its own thread; the reply is still broadcast below.
				case W18Global.W18_TYPE_CONNECT_DEV_LOST:
					release();
					break;
				case 0x3022:
					onDeviceInfo(ioCtrlMsg);
					postEvent = false;
					break;
				case W18Global.W18_TYPE_CONNECT_DEV_SUCCESS:
					onConnectResult(ioCtrlMsg);
					postEvent = false;
					break;
				case W18Global.W18_TYPE_CONNECT_DEV_FAIL:
					resetDevice(ioCtrlMsg);
					postEvent = false;
					break;
				case 0xD010:
					if (previewHelper != null) {
						previewHelper.startPlayback();
					}
					postEvent = false;
					break;
				case 0xD011:
					if (previewHelper != null) {
						previewHelper.stopRender();
					}
					break;
				case 0xD012:
					if (previewHelper != null) {
						previewHelper.onIdle();
					}
					break;
				default:
					if (ctrlParamsHelper != null) {
						ctrlParamsHelper.handleResponse(ioCtrlMsg);
					}
					postEvent = false;
					break;
			}
			if (postEvent) {
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = ioCtrlMsg;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the controller, so the
	 * first getInstance call must come from a thread with a Looper, such as the main thread.
	 * Codes: 1 broadcasts the CtrlResponse in obj, 2 is one polling round, 3 runs
	 * setupAfterConnect, and 4 and 5 stop remote and local playback after their video threads end.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Logger.log("XFToolUtil", "msg.what=0x" + Integer.toHexString(msg.what));
			switch (msg.what) {
				case 4:
					stopPlayback();
					break;
				case 3:
					setupAfterConnect();
					break;
				case 1:
					broadcastRtnMsg((CtrlResponse) msg.obj);
					break;
				case 5:
					stopLocalPlayback();
					break;
				// Each round calls v.sed and schedules the next round 500 ms later. pollCount goes
				// 1, 2, up to 20; at 20 nothing is scheduled and notifyError ends the search, so
				// v.sed runs 20 times over about 9.5 seconds unless onDeviceInfo sets stopPolling
				// first.
				case 2:
					if (stopPolling) {
						handler.removeMessages(2);
						break;
					}
					com.lanterel.api.v.sed();
					pollCount++;
					if (pollCount < 20) {
						handler.sendEmptyMessageDelayed(2, 500);
					} else {
						notifyError();
					}
			}
		}
	};

	/**
	 * Pulls live frames from the LY device's liveStream on a new thread and hands each frame, with
	 * its size, to v.lyf. The format is read once; if it cannot be read the thread ends without
	 * touching any flag. The loop runs until stopPreviewStream clears isLiveLoopRunning; the
	 * listed stream exceptions are only printed and the loop tries again at once.
	 */
	private void startLiveFrameLoop() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.log("XFToolUtil", "newthread_getLyFrame() run~~~");
				ICatchIStreamProvider iCatchIStreamProvider = ((CameraState) device).liveStream;
				ICatchVideoFormat iCatchVideoFormat = null;
				try {
					iCatchVideoFormat = iCatchIStreamProvider.getVideoFormat();
				} catch (Exception e) {
					Logger.log("XFToolUtil", "iCatchIStreamProvider.getVideoFormat() error !!!");
					e.printStackTrace();
				}
				if (iCatchVideoFormat == null) {
					Logger.log("XFToolUtil", "iCatchVideoFormat==null error !!!");
					return;
				}
				int w = iCatchVideoFormat.getVideoW();
				int h = iCatchVideoFormat.getVideoH();
				Logger.log("XFToolUtil", "iCatchIStreamProvider.getVideoFormat()  w:" + w + " h:" + h);
				// Four bytes per pixel of the reported size, e.g. 640 x 360 gives 921,600 bytes.
				byte[] data = new byte[w * h * 4];
				ICatchFrameBuffer tBuffer = new ICatchFrameBuffer(data.length);
				tBuffer.setBuffer(data);
				while (isLiveLoopRunning) {
					boolean hasFrame = false;
					try {
						hasFrame = iCatchIStreamProvider.getNextVideoFrame(tBuffer);
					} catch (IchTransportException
							| IchPbStreamPausedException
							| IchInvalidSessionException
							| IchBufferTooSmallException
							| IchDeprecatedException
							| IchVideoStreamClosedException
							| IchStreamNotRunningException
							| IchTryAgainException e) {
						e.printStackTrace();
					}
					if (hasFrame) {
						com.lanterel.api.v.lyf(tBuffer.getBuffer(), tBuffer.getFrameSize());
					} else {
						Logger.log("XFToolUtil", "iCatchIStreamProvider.getNextVideoFrame()  return false~~~");
					}
				}
			}
		}).start();
	}

	/**
	 * Draws remote playback frames onto the playback helper's surface on a new thread. The loop
	 * ends when isPlaybackRunning is cleared, either by stopPlayback or here when the stream
	 * closes or fails; either way the thread then posts what 4 so stopPlayback runs on the
	 * handler's thread.
	 */
	private void startPlaybackFrameLoop() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.log("XFToolUtil", "newthread_getLyFramePlayback() run~~~");
				ICatchIStreamProvider iCatchIStreamProvider = ((CameraState) device).playbackStream;
				int w = 0;
				int h = 0;
				// Retries without delay until the stream reports a positive width and height; a
				// null or throwing format just repeats the loop.
				while (w <= 0 || h <= 0) {
					ICatchVideoFormat iCatchVideoFormat = null;
					try {
						iCatchVideoFormat = iCatchIStreamProvider.getVideoFormat();
					} catch (Exception e) {
						Logger.log("XFToolUtil", "iCatchIStreamProvider.getVideoFormat() error !!!");
						e.printStackTrace();
					}
					if (iCatchVideoFormat == null) {
						continue;
					}
					w = iCatchVideoFormat.getVideoW();
					h = iCatchVideoFormat.getVideoH();
					Logger.log("XFToolUtil", "iCatchIStreamProvider.getVideoFormat()  w:" + w + " h:" + h);
				}
				// The frame buffer, its ByteBuffer view and the ARGB_8888 bitmap all use w x h x 4
				// bytes, so a frame read into data is copied into the bitmap as is.
				byte[] data = new byte[w * h * 4];
				ByteBuffer dataB = ByteBuffer.wrap(data);

				ICatchFrameBuffer tBuffer = new ICatchFrameBuffer(data.length);
				tBuffer.setBuffer(data);
				SurfaceHolder tHodler = null;
				tHodler = playbackHelper.getSurfaceHolder();

				Rect rect = new Rect(0, 0, w, h);
				Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				// Parent size is read once, so resizing the view later does not change the fit
				// rectangle for this run.
				int viewW = playbackHelper.getParentWidth(), viewH = playbackHelper.getParentHeight();
				while (isPlaybackRunning) {
					try {
						// No frame read: nothing is drawn and the state stays as it is.
						if (!iCatchIStreamProvider.getNextVideoFrame(tBuffer)) {
							continue;
						}
					} catch (IchVideoStreamClosedException e) {
						Logger.log("XFToolUtil", "IchVideoStreamClosedException~~~ IchVideoStreamClosedException play end~~~");
						isPlaybackRunning = false;
						isPlaybackAudioRunning = false;
						continue;
					} catch (IchTryAgainException e) {
						Logger.log("XFToolUtil", "IchVideoStreamClosedException~~~ try again~~~");
						continue;
					} catch (Exception e) {
						Logger.log("XFToolUtil", "IchVideoStreamClosedException~~~ other exception !!!!");
						e.printStackTrace();
						isPlaybackRunning = false;
						isPlaybackAudioRunning = false;
						continue;
					}
					// lockCanvas returns null when the surface is not ready; the frame is then
					// skipped, but its time still updates current and state.
					Canvas canvas = tHodler.lockCanvas();
					if (canvas == null) {
						Logger.log("XFToolUtil", "iCatchIStreamProvider.getNextVideoFrame() tHodler.lockCanvas() == null !!!");
					} else {
						// copyPixelsFromBuffer advances the buffer's position, so it is rewound
						// before each frame.
						dataB.rewind();
						bitmap.copyPixelsFromBuffer(dataB);
						// Scales the frame into the centred area from computeFitRect, keeping its
						// aspect ratio.
						canvas.drawBitmap(bitmap, null, computeFitRect(w, h, viewW, viewH), null);
						tHodler.unlockCanvasAndPost(canvas);
					}
					Logger.log("XFToolUtil", "iCatchIStreamProvider.getNextVideoFrame()  frame size:" + tBuffer.getFrameSize() + " time:" + tBuffer.getPresentationTime());
					playbackHelper.current = tBuffer.getPresentationTime();
					// The first frame moves state from 1 to 2, which lets pause, resume and stop
					// proceed.
					if (playbackHelper.state == 1) {
						playbackHelper.state = 2;
					}
				}
				Logger.log("XFToolUtil", "playback while end ~~~");
				// Ending while still at 1 means no frame was read, so state becomes -1 instead.
				if (playbackHelper.state == 1) {
					playbackHelper.state = -1;
				}
				handler.sendEmptyMessage(4);
			}
		}).start();
	}

	/**
	 * Plays remote playback audio on a new thread through a streaming AudioTrack built from the
	 * stream's audio format. Without a format it clears isPlaybackAudioRunning and ends. The loop
	 * stops when the flag is cleared or on any exception other than IchTryAgainException, and the
	 * track is then stopped and released.
	 */
	private void startPlaybackAudioLoop() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Logger.log("XFToolUtil", "newthread_getLyFramePlaybackAudio() run~~~");
				ICatchIStreamProvider iCatchIStreamProvider = ((CameraState) device).playbackStream;
				ICatchAudioFormat tAudioFormat = null;

				try {
					tAudioFormat = iCatchIStreamProvider.getAudioFormat();
				} catch (IchInvalidSessionException
						| IchStreamNotRunningException
						| IchTransportException
						| IchDeprecatedException e) {
					e.printStackTrace();
				}
				if (tAudioFormat == null) {
					Logger.log("XFToolUtil", "Run AudioThread audioFormat is null!");
					isPlaybackAudioRunning = false;
					return;
				}
				// Two channels map to stereo and any other count to mono; 16 sample bits map to
				// 16-bit PCM and any other value to 8-bit. The track gets exactly the minimum
				// buffer size for that format.
				int audioBufSize = AudioTrack.getMinBufferSize(tAudioFormat.getFrequency(),
						(tAudioFormat.getNChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO
								: AudioFormat.CHANNEL_OUT_MONO),
						(tAudioFormat.getSampleBits() == 16 ? AudioFormat.ENCODING_PCM_16BIT
								: AudioFormat.ENCODING_PCM_8BIT));
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						tAudioFormat.getFrequency(),
						(tAudioFormat.getNChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO),
						(tAudioFormat.getSampleBits() == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT),
						audioBufSize, AudioTrack.MODE_STREAM);
				audioTrack.play();
				// Each audio frame is read into this 50 KiB (51,200-byte) buffer.
				byte[] tAudio = new byte[50 * 1024];
				ICatchFrameBuffer tBuffer = new ICatchFrameBuffer(tAudio.length);
				tBuffer.setBuffer(tAudio);

				while (isPlaybackAudioRunning) {
					try {
						if (!iCatchIStreamProvider.getNextAudioFrame(tBuffer)) {
							continue;
						}
					} catch (IchTryAgainException e) {
						Logger.log("XFToolUtil", "getNextAudioFrame IchTryAgainException");
						continue;
					} catch (Exception e) {
						Logger.log("XFToolUtil", "getNextAudioFrame " + e.getClass().getSimpleName());
						e.printStackTrace();
						break;
					}
					audioTrack.write(tBuffer.getBuffer(), 0, tBuffer.getFrameSize());
				}
				audioTrack.stop();
				audioTrack.release();
				Logger.log("XFToolUtil", "stopMPreview audio thread end 88 ~~~~");

			}
		}).start();
	}

	/**
	 * Decodes a local file's video with MediaCodec onto the local helper's surface on a new
	 * thread. Once a positive width and height arrive, the decoder is created from the format's
	 * mime type, configured with its codec data (csd-0 and csd-1), duration and max input size,
	 * and started. Each pass feeds in at most one frame and renders at most one decoded frame.
	 * When the loop ends the decoder is stopped and released, and what 5 runs stopLocalPlayback on
	 * the handler's thread.
	 */
	private void startLocalPlaybackVideoLoop() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.log("XFToolUtil", "newthread_getLyFramePlaybackLocal() run~~~");
				ICatchIStreamProvider iCatchIStreamProvider = localPlaybackHelper.helper.playbackStream;
				int w = 0;
				int h = 0;
				// The decoder is built inside this retry loop, which exits right after the first
				// format with a positive size, so it is created once per run.
				while (w <= 0 || h <= 0) {
					ICatchVideoFormat iCatchVideoFormat = null;
					try {
						iCatchVideoFormat = iCatchIStreamProvider.getVideoFormat();
					} catch (Exception e) {
						Logger.log("XFToolUtil", "iCatchIStreamProvider.getVideoFormat() error !!!");
						e.printStackTrace();
					}
					if (iCatchVideoFormat == null) {
						continue;
					}
					w = iCatchVideoFormat.getVideoW();
					h = iCatchVideoFormat.getVideoH();
					Logger.log("XFToolUtil", "iCatchIStreamProvider.getVideoFormat()  w:" + w + " h:" + h + " codec:" + iCatchVideoFormat.getCodec());
					MediaFormat mediaFormat = MediaFormat.createVideoFormat(iCatchVideoFormat.getMineType(), w, h);
					mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(iCatchVideoFormat.getCsd_0(), 0, iCatchVideoFormat.getCsd_0_size()));//sps
					mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(iCatchVideoFormat.getCsd_1(), 0, iCatchVideoFormat.getCsd_1_size()));//pps
					mediaFormat.setInteger(MediaFormat.KEY_DURATION, iCatchVideoFormat.getDurationUs());
					mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, iCatchVideoFormat.getMaxInputSize());
					String mime = iCatchVideoFormat.getMineType();
					Logger.log("XFToolUtil", "h264 videoFormat.getMineType()=" + mime);
					videoDecoder = null;
					try {
						videoDecoder = MediaCodec.createDecoderByType(mime);
					} catch (IOException e) {
						Logger.log("XFToolUtil", "createDecoderByType error!!!");
						e.printStackTrace();
					}
					Logger.log("XFToolUtil", "MediaFormat format=" + mediaFormat);
					videoDecoder.configure(mediaFormat, localPlaybackHelper.getSurfaceHolder().getSurface(), null, 0);
					videoDecoder.start();
				}
				Logger.log("XFToolUtil", "is goon????????");
				byte[] data = new byte[w * h * 4];
				ICatchFrameBuffer tBuffer = new ICatchFrameBuffer(data.length);
				tBuffer.setBuffer(data);
				ByteBuffer[] inputBuffers = videoDecoder.getInputBuffers();
				MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
				while (isLocalVideoRunning) {
					boolean hasFrame;
					try {
						hasFrame = iCatchIStreamProvider.getNextVideoFrame(tBuffer);
					} catch (IchVideoStreamClosedException e) {
						Logger.log("XFToolUtil", "IchVideoStreamClosedException~~~ play end~~~");
						isLocalVideoRunning = false;
						isLocalAudioRunning = false;
						continue;
					} catch (IchTryAgainException e) {
						continue;
					} catch (Exception e) {
						e.printStackTrace();
						isLocalVideoRunning = false;
						isLocalAudioRunning = false;
						continue;
					}
					// Empty reads feed nothing to the decoder.
					if (!hasFrame || tBuffer.getFrameSize() <= 0) {
						continue;
					}
					// Waits up to 20,000 microseconds (20 ms) for an input slot; if none frees up,
					// this frame is dropped but the output side is still drained.
					int inIndex = videoDecoder.dequeueInputBuffer(20000);
					if (inIndex >= 0) {
						int sampleSize = tBuffer.getFrameSize();
						// Multiplying by 1,000,000 turns seconds into the microseconds MediaCodec
						// uses, e.g. 1.5 becomes 1,500,000.
						long presentationTimeUs = (long) (tBuffer.getPresentationTime() * 1000.0 * 1000.0);
						ByteBuffer buffer = inputBuffers[inIndex];
						// clear resets position and limit so the frame is written from the start
						// of the slot.
						buffer.clear();
						buffer.rewind();
						buffer.put(tBuffer.getBuffer(), 0, sampleSize);
						videoDecoder.queueInputBuffer(inIndex,
								0, sampleSize, presentationTimeUs, 0);
					}

					int outIndex = videoDecoder.dequeueOutputBuffer(mInfo, 20000);
					if (outIndex >= 0) {
						// Passing true renders the decoded frame to the configured surface as its
						// buffer is released.
						videoDecoder.releaseOutputBuffer(outIndex, true);
					}
					Logger.log("XFToolUtil", "iCatchIStreamProvider.getNextVideoFrame()  frame size:" + tBuffer.getFrameSize() + " time:" + tBuffer.getPresentationTime());
					localPlaybackHelper.current = tBuffer.getPresentationTime();
					// As in remote playback, the first frame moves state from 1 to 2.
					if (localPlaybackHelper.state == 1) {
						localPlaybackHelper.state = 2;
					}
				}
				Logger.log("XFToolUtil", "playback while end ~~~");
				if (localPlaybackHelper.state == 1) {
					localPlaybackHelper.state = -1;
				}
				Logger.log("XFToolUtil", "start decoder stop");
				videoDecoder.stop();
				Logger.log("XFToolUtil", "start decoder pancamGLRelease");
				videoDecoder.release();
				Logger.log("XFToolUtil", "stopMPreview video thread");
				handler.sendEmptyMessage(5);
			}
		}).start();
	}

	/**
	 * Works like startPlaybackAudioLoop, but reads from the local helper's stream and uses
	 * isLocalAudioRunning and local_audioTrack.
	 */
	private void startLocalPlaybackAudioLoop() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Logger.log("XFToolUtil", "newthread_getLyFramePlaybackLocalAudio() run~~~");
				ICatchIStreamProvider iCatchIStreamProvider = localPlaybackHelper.helper.playbackStream;
				ICatchAudioFormat tAudioFormat = null;

				try {
					tAudioFormat = iCatchIStreamProvider.getAudioFormat();
				} catch (IchInvalidSessionException
						| IchStreamNotRunningException
						| IchTransportException
						| IchDeprecatedException e) {
					e.printStackTrace();
				}
				if (tAudioFormat == null) {
					Logger.log("XFToolUtil", "Run AudioThread audioFormat is null!");
					isLocalAudioRunning = false;
					return;
				}
				int audioBufSize = AudioTrack.getMinBufferSize(tAudioFormat.getFrequency(),
						(tAudioFormat.getNChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO
								: AudioFormat.CHANNEL_OUT_MONO),
						(tAudioFormat.getSampleBits() == 16 ? AudioFormat.ENCODING_PCM_16BIT
								: AudioFormat.ENCODING_PCM_8BIT));
				local_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						tAudioFormat.getFrequency(),
						(tAudioFormat.getNChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO),
						(tAudioFormat.getSampleBits() == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT),
						audioBufSize, AudioTrack.MODE_STREAM);
				local_audioTrack.play();
				byte[] tAudio = new byte[50 * 1024];
				ICatchFrameBuffer tBuffer = new ICatchFrameBuffer(tAudio.length);
				tBuffer.setBuffer(tAudio);

				while (isLocalAudioRunning) {
					try {
						if (!iCatchIStreamProvider.getNextAudioFrame(tBuffer)) {
							continue;
						}
					} catch (IchTryAgainException e) {
						continue;
					} catch (Exception e) {
						Logger.log("XFToolUtil", "getNextVideoFrame " + e.getClass().getSimpleName());
						e.printStackTrace();
						break;
					}
					local_audioTrack.write(tBuffer.getBuffer(), 0, tBuffer.getFrameSize());
				}
				local_audioTrack.stop();
				local_audioTrack.release();
				Logger.log("XFToolUtil", "stopMPreview audio thread end 88 ~~~~");

			}
		}).start();
	}

	/**
	 * Returns the local helper's state, or 0 when no local helper exists.
	 */
	public int getPlaybackLocalVideoState() {
		Logger.log("XFToolUtil", "getPlaybackLocalVideoState()");
		int r = 0;
		if (localPlaybackHelper == null) {
			Logger.log("XFToolUtil", "getPlaybackLocalVideoState() gVideoViewPlaybackLocalHelper == null");
		} else {
			r = localPlaybackHelper.state;
			Logger.log("XFToolUtil", "getPlaybackLocalVideoState() state:" + r);
		}
		return r;
	}

	/**
	 * Returns the helper's status JSON, or null when not connected or when no playback view
	 * exists.
	 */
	public JSONObject getPlaybackVideoInfo() {
		if (device == null || (device != null && device.sessionId < 0)) {
			Logger.log("XFToolUtil", "gDevice null or sid<0");
			return null;
		}
		if (playbackHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoplaybackview first!");
			return null;
		}

		return playbackHelper.getPlaybackStatus();
	}

	/**
	 * Returns 0 both when not connected and when no playback view exists, so 0 alone cannot tell
	 * these apart from a stopped player.
	 */
	public int getPlaybackVideoState() {
		Logger.log("XFToolUtil", "getPlaybackVideoState()");
		int r = 0;

		if (device == null || (device != null && device.sessionId < 0)) {
			Logger.log("XFToolUtil", "getPlaybackVideoState() gDevice null or sid<0");
			return 0;
		}

		if (playbackHelper == null) {
			Logger.log("XFToolUtil", "getPlaybackVideoState() gVideoPlaybackViewHelper == null");
		} else {
			r = playbackHelper.state;
		}

		return r;
	}

	/**
	 * -1 means no preview view; otherwise the helper's aspect height.
	 */
	public int getPreviewHeight() {
		if (previewHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoview first!");
			return -1;
		}

		return previewHelper.getAspectHeight();
	}

	public int getPreviewWidth() {
		if (previewHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoview first!");
			return -1;
		}
		return previewHelper.getAspectWidth();
	}

	/**
	 * Replaces any existing preview helper with a new one for the given layout. Returns -9 and
	 * changes nothing while the current helper's shotcut flag is set; returns -7 for a null
	 * context or container or a non-positive size, by which point the old helper is already
	 * dropped; otherwise 0.
	 */
	public int initPreviewView(Context context, RelativeLayout container, int surfaceWidth, int surfaceHeight) {
		if (previewHelper != null) {
			if (previewHelper.isShotcutPending()) {
				return -9;
			}
			previewHelper = null;
		}
		if (context == null || container == null || surfaceHeight <= 0 || surfaceWidth <= 0) {
			return -7;
		} else {
			previewHelper = new VideoViewHelper(context, this, rootPath, container, surfaceWidth, surfaceHeight);
			return 0;
		}
	}

	/**
	 * Same contract as initPreviewView for the remote playback view, except that an existing
	 * helper is kept, with -9, while its state is above 0.
	 */
	public int initPlaybackView(Context context, RelativeLayout container, int surfaceWidth, int surfaceHeight) {
		if (playbackHelper != null) {
			if (playbackHelper.state > 0) {
				return -9;
			}
			playbackHelper = null;
		}
		if (context == null || container == null || surfaceHeight <= 0 || surfaceWidth <= 0) {
			return -7;
		} else {
			playbackHelper = new PlaybackHelper(context, this, rootPath, container, surfaceWidth, surfaceHeight);
			return 0;
		}
	}

	/**
	 * Same as initPreviewView, also passing a thumbnail width and height to the helper.
	 */
	public int initPreviewViewWithSize(Context context, RelativeLayout container, int surfaceWidth, int surfaceHeight, int thumbWidth, int thumbHeight) {
		if (previewHelper != null) {
			if (previewHelper.isShotcutPending()) {
				return -9;
			}
			previewHelper = null;
		}

		if (context == null || container == null || surfaceHeight <= 0 || surfaceWidth <= 0) {
			return -7;
		} else {
			previewHelper = new VideoViewHelper(context, this, rootPath, container, surfaceWidth, surfaceHeight, thumbWidth, thumbHeight);
			return 0;
		}
	}

	/**
	 * Same contract as initPlaybackView for the local playback view; the new helper's initLYDevice
	 * runs before 0 is returned.
	 */
	public int initLocalPlaybackView(Context context, RelativeLayout container, int surfaceWidth, int surfaceHeight) {
		if (localPlaybackHelper != null) {
			if (localPlaybackHelper.state > 0) {
				return -9;
			}
			localPlaybackHelper = null;
		}
		if (context == null || container == null || surfaceHeight <= 0 || surfaceWidth <= 0) {
			return -7;
		} else {
			localPlaybackHelper = new PlaybackLocalHelper(context, this, rootPath, container, surfaceWidth, surfaceHeight);
			localPlaybackHelper.initLYDevice();
			return 0;
		}
	}

	/**
	 * Pauses rendering and returns 0 when the preview helper's shotcut flag is set; with the flag
	 * clear it returns -10. -3 means not connected and -8 means no preview view.
	 */
	public int togglePreview() {
		if (device == null || (device != null && device.sessionId < 0)) {
			Logger.log("XFToolUtil", "gDevice null or sid<0");
			return -3;
		}
		if (previewHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoview first!");
			return -8;
		}
		if (previewHelper.isShotcutPending()) {
			previewHelper.pauseRender();
			return 0;
		} else {
			if (!previewHelper.isShotcutPending()) {
				return -10;
			}
		}
		return -1;
	}

	/**
	 * Takes the Application from the activity and runs initApp with it.
	 */
	public void attach(Activity activity) {
		Logger.log("XFToolUtil");
		this.application = activity.getApplication();
		initApp(application);
	}

	/**
	 * Records the Application, builds rootPath, registers the native callback listener, runs
	 * AppInitializer, and creates the thumbnail cache and device-info tool if they are missing.
	 * Calling it again keeps the existing cache and device-info objects.
	 */
	public void initApp(Application application) {
		Logger.log("XFToolUtil");
		this.application = application;

		// For a package named com.example.cam the path becomes the external cache folder plus
		// "/.com.example.cam", a hidden folder.
		rootPath = application.getExternalCacheDir().getPath() + "/." + application.getPackageName();
		Logger.log("XFToolUtil", "gRootPath:" + rootPath);
		File f = new File(rootPath);

		if (!f.exists()) {
			// mkdir creates only this last folder; the external cache folder above is its parent.
			boolean ret = f.mkdir();
			if (ret) {
				Logger.log("XFToolUtil", "create success dir:" + rootPath);
			} else {
				Logger.log("XFToolUtil", "create fail:" + rootPath);
			}
		} else {
			Logger.log("XFToolUtil", "dirs already exist!");
		}
		com.lanterel.api.v.setJniCallbackListener(jniCallbackListener);

		AppInitializer.init(application);

		if (thumbnailCache == null) {
			thumbnailCache = new CacheManager(this);
		}

		if (deviceInfo == null) {
			deviceInfo = new DeviceInfoTool(this);
		}
	}

	/**
	 * True only when a device exists and its session id is not negative.
	 */
	public boolean isDeviceReady() {
		if (device == null) {
			Logger.log("XFToolUtil", "device = null");
			return false;
		}
		if (device.sessionId < 0) {
			Logger.log("XFToolUtil", "device  sid < 0");
			return false;
		}
		return true;
	}

	/**
	 * Returns -8 without a local view, -16 while state is 1, -10 when state is 0 or below, 0 after
	 * a successful pause (state becomes 3), and -1 when already paused or when pause fails or
	 * throws.
	 */
	public int pauseLocalPlayback() {
		Logger.log("XFToolUtil", "playbackLocalVideoPause()");
		int r = 0;

		if (localPlaybackHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoplaybackview first!");
			return -8;
		}
		int ini = localPlaybackHelper.state;
		if (ini > 0) {
			if (ini == 1) {
				Logger.log("XFToolUtil", "is preparing!");
				return -16;
			}
			if (ini == 3) {
				Logger.log("XFToolUtil", "is ready pause!");
			} else {
				try {
					boolean ret = localPlaybackHelper.helper.videoPlayback.pause();
					Logger.log("XFToolUtil", "tDev.iCatchIPancamVideoPlayback.pause() result:" + ret);
					if (ret) {
						localPlaybackHelper.state = 3;
						return r;
					}
				} catch (Exception e) {
					Logger.log("XFToolUtil", "tDev.iCatchIPancamVideoPlayback.pause() Exception!!!");
					e.printStackTrace();
				}
			}
		} else if (ini <= 0) {
			Logger.log("XFToolUtil", "not streamimg!");
			return -10;
		}
		return -1;
	}

	/**
	 * Mirror of pauseLocalPlayback: 0 after a successful resume (state becomes 2), -1 when already
	 * playing or when resume fails or throws.
	 */
	public int resumeLocalPlayback() {
		Logger.log("XFToolUtil", "playbackLocalVideoResume()");
		int r = 0;

		if (localPlaybackHelper == null) {
			Logger.log("XFToolUtil", "plz init gVideoViewPlaybackLocalHelper first!");
			return -8;
		}
		int ini = localPlaybackHelper.state;
		if (ini > 0) {
			if (ini == 1) {
				Logger.log("XFToolUtil", "is preparing!");
				return -16;
			}
			if (ini == 2) {
				Logger.log("XFToolUtil", "is ready playing!");
			} else {
				try {
					boolean ret = localPlaybackHelper.helper.videoPlayback.resume();
					Logger.log("XFToolUtil", "tDev.iCatchIPancamVideoPlayback.resume() result:" + ret);
					if (ret) {
						localPlaybackHelper.state = 2;
						return r;
					}
				} catch (Exception e) {
					Logger.log("XFToolUtil", "tDev.iCatchIPancamVideoPlayback.resume() Exception!!!");
					e.printStackTrace();
				}
			}
		} else if (ini <= 0) {
			Logger.log("XFToolUtil", "not streamimg!");
			return -10;
		}
		return -1;
	}

	/**
	 * Same return codes as pauseLocalPlayback, plus -3 when not connected; the cast below requires
	 * device to be a CameraState.
	 */
	public int pausePlayback() {
		Logger.log("XFToolUtil", "playbackVideoPause()");
		int r = 0;

		if (device == null || (device != null && device.sessionId < 0)) {
			Logger.log("XFToolUtil", "gDevice null or sid<0");
			return -3;
		}

		if (playbackHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoplaybackview first!");
			return -8;
		}
		int ini = playbackHelper.state;
		if (ini > 0) {
			if (ini == 1) {
				Logger.log("XFToolUtil", "is preparing!");
				return -16;
			}
			if (ini == 3) {
				Logger.log("XFToolUtil", "is ready pause!");
			} else {
				try {
					boolean ret = ((CameraState) device).videoPlayback.pause();
					Logger.log("XFToolUtil", "tDev.iCatchIPancamVideoPlayback.pause() result:" + ret);
					if (ret) {
						playbackHelper.state = 3;
						return r;
					}
				} catch (Exception e) {
					Logger.log("XFToolUtil", "tDev.iCatchIPancamVideoPlayback.pause() Exception!!!");
					e.printStackTrace();
				}
			}
		} else if (ini <= 0) {
			Logger.log("XFToolUtil", "not streamimg!");
			return -10;
		}
		return -1;
	}

	/**
	 * Creates the control-parameter helper once per connection and asks it to refresh; returns -3
	 * when there is no device. release clears the helper.
	 */
	public int refreshCtrlParams() {
		Logger.log("XFToolUtil");
		if (device == null) {
			Logger.log("XFToolUtil", "refreshCtrlParams DEV NOT CONNECT");
			return -3;
		} else {
			if (ctrlParamsHelper == null) {
				ctrlParamsHelper = new CtrlParamsHelper(this);
			}
			ctrlParamsHelper.refresh();
			return 0;
		}
	}

	/**
	 * synchronized, so concurrent first calls still get one shared object.
	 */
	public static synchronized DeviceController getInstance() {
		if (DeviceController.instance == null) {
			DeviceController.instance = new DeviceController();
		}
		return DeviceController.instance;
	}

	/**
	 * Returns null when no local playback view exists.
	 */
	public JSONObject getLocalPlaybackInfo() {
		if (localPlaybackHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoplaybackview first!");
			return null;
		}
		return localPlaybackHelper.getPlaybackStatus();
	}

	/**
	 * A negative session id counts as a failed connection: the message is relabelled as a failure
	 * and resetDevice tears down and broadcasts it. Otherwise the id is stored on device, which
	 * onDeviceInfo created before connectByUid, success is broadcast, and what 3 runs
	 * setupAfterConnect on the handler's thread.
	 */
	private void onConnectResult(CtrlResponse msg) {
		Logger.log("XFToolUtil");
		if (msg.getSessionId() < 0) {
			Logger.log("XFToolUtil", "sid < 0 ");
			msg.setMsgType(W18Global.W18_TYPE_CONNECT_DEV_FAIL);
			resetDevice(msg);
		} else {
			this.device.sessionId = msg.getSessionId();
			Logger.log("XFToolUtil", "connect succ gDevice:" + device.toString());
			broadcastRtnMsg(msg);
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * Returns -2 with no device and -3 when the session id is negative. For LY both sessions are
	 * destroyed and a lost-connection message is broadcast; MSTAR01 broadcasts it too. Every type
	 * then calls v.dd with the session id, clears device and returns that call's result.
	 */
	private int disconnectDevice() {
		Logger.log("XFToolUtil");
		if (device == null) {
			Logger.log("XFToolUtil", "device = null");
			return -2;
		}
		if (device.sessionId < 0) {
			Logger.log("XFToolUtil", "device  sid < 0");
			return -3;
		}

		CtrlResponse ioCtrlMsg;
		if ("LY".equals(deviceInfo.devType)) {
			CameraState tDev = (CameraState)device;
			try {
				tDev.cameraSession.destroySession();
				tDev.pancamSession.destroySession();
			} catch (Exception e) {
				Logger.log("XFToolUtil", "ly session destory error!!!");
				e.printStackTrace();
			}

			ioCtrlMsg = new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_CONNECT_DEV_LOST, null, -1);
			broadcastRtnMsg(ioCtrlMsg);
		} else if ("MSTAR01".equals(deviceInfo.devType)) {
			ioCtrlMsg = new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_CONNECT_DEV_LOST, null, -1);
			broadcastRtnMsg(ioCtrlMsg);
		}

		int ret = com.lanterel.api.v.dd(device.sessionId);
		device = null;
		return ret;
	}

	/**
	 * Handles reply 0x3022 in a V3 or V316 search: stops polling, clears isSearching, creates a
	 * fresh device of the matching type and reads uid, password and type code from the payload as
	 * UTF-8. trim removes every char up to U+0020 at both ends, including trailing NUL padding. An
	 * empty uid, which is also what any other device type yields, ends the search with
	 * notifyError; otherwise the device keeps session id -1 until the connect reply, and
	 * connectByUid passes uid and password on.
	 */
	private void onDeviceInfo(CtrlResponse msg) {
		Logger.log("XFToolUtil");
		stopPolling = true;
		isSearching = false;
		short type = -1;
		String uid = "", pwd = "";

		if (deviceInfo.devType.equals("V3")) {
			device = new V3DeviceState();
			V3InfoParser parser = new V3InfoParser(msg.getPayload(), 0);
			try {
				uid = new String(parser.uidBytes, "UTF-8").trim();
				pwd = new String(parser.passwordBytes, "UTF-8").trim();
				type = parser.typeCode;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (deviceInfo.devType.equals("V316")) {
			device = new V316DeviceState();
			V316InfoParser parser = new V316InfoParser(msg.getPayload(), 0);
			try {
				uid = new String(parser.uidBytes, "UTF-8").trim();
				pwd = new String(parser.passwordBytes, "UTF-8").trim();
				type = parser.typeCode;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if ("".equals(uid)) {
			Logger.log("XFToolUtil", "device uid is empty");
			notifyError();
		} else {
			device.uid = uid;
			device.sessionId = -1;
			device.password = pwd;
			device.kind = type;
			Logger.log("XFToolUtil", "gDevice:" + device.toString());
			connectByUid();
		}

	}

	/**
	 * Starts live preview. Returns -3 when not connected, -8 without a preview view, -9 while the
	 * shotcut flag is already set, -1 for an unknown type or a null url on MSTAR01, and -11 when
	 * the MSTAR01 control API reports RTSP disabled; otherwise it returns the result of v.ss. Each
	 * type that starts sets the shotcut flag first; LY also starts the device preview and, only if
	 * that succeeds, the live frame loop.
	 */
	public int startPreview(String url) {
		Logger.log("XFToolUtil");
		int r = 0;

		if (device == null || (device != null && device.sessionId < 0)) {
			Logger.log("XFToolUtil", "gDevice null or sid<0");
			r = -3;
		} else {
			if (previewHelper == null) {
				Logger.log("XFToolUtil", "plz initvideoview first!");
				r = -8;
			} else if (previewHelper.isShotcutPending()) {
				r = -9;
			} else if (previewHelper.isShotcutPending()) {
				r = -1;
			} else {
				if (deviceInfo.devType.equals("V3") || deviceInfo.devType.equals("V316")) {
					previewHelper.setShotcutPending(true);
					r = com.lanterel.api.v.ss(device.sessionId, "");
				} else if (deviceInfo.devType.equals("MSTAR01")) {
					if (url == null) {
						return -1;
					}
					if (device.getCtrlApi().isRtspDisable()) {
						return -11;
					}
					previewHelper.setShotcutPending(true);
					r = com.lanterel.api.v.ss(device.sessionId, AppConfig.camera("rtsp://192.168.1.1/liveRTSP/av4"));
				} else if (deviceInfo.devType.equals("LY")) {
					previewHelper.setShotcutPending(true);
					r = com.lanterel.api.v.ss(device.sessionId, "");
					Logger.log("XFToolUtil", "setPreviewCacheParam cacheTime:" + 400);
					// If preview.start below returns false or throws, the shotcut flag stays set
					// and the result of v.ss is still returned, with no frame loop running.
					ICatchPancamConfig.getInstance().setPreviewCacheParam(400, 200);
					ICatchH264StreamParam streamParam = new ICatchH264StreamParam(640, 360, 30, 1200 * 1000);
					boolean preResult = false;
					CameraState tDev = (CameraState)device;
					try {
						preResult = tDev.preview.start(streamParam, false);
					} catch (IchStreamNotSupportException e) {
						Logger.log("XFToolUtil", "iCatchIPancamPreview.start IchStreamNotSupportException!!!");
						e.printStackTrace();
					} catch (Exception e) {
						Logger.log("XFToolUtil", "iCatchIPancamPreview.start Exception!!!");
						e.printStackTrace();
					}
					if (!preResult) {
						Logger.log("XFToolUtil", "iCatchIPancamPreview.start return false!!!");
						return r;
					}
					// The flag is set before the thread starts, or the loop would end at once.
					isLiveLoopRunning = true;
					startLiveFrameLoop();
				} else {
					r = -1;
				}
			}
		}
		Logger.log("XFToolUtil", "rtn = " + r);
		return r;
	}

	/**
	 * Only logs when there is no device or its uid is null or empty.
	 */
	private void connectByUid() {
		Logger.log("XFToolUtil");

		if (device == null || device.uid == null || "".equals(device.uid)) {
			Logger.log("XFToolUtil", "gDevice == null || gDevice.getUid() == null || \"\".equals(gDevice.getUid())");
		} else {
			com.lanterel.api.v.cd(device.uid, device.password);
		}
	}

	/**
	 * Stores a thumbnail path under a file name in searchHelper, which the caller has checked is
	 * non-null. A V3 reply (0xA049) holds one path: a path containing "photo" swaps ".bmp" for
	 * ".jpg" in the name, one containing "video" swaps it for ".mp4", so "/x/video/A.bmp" is
	 * stored under "A.mp4"; a path with neither is stored under the empty name. A V316 reply
	 * (0x732) carries path and name separately.
	 */
	private void handleThumbRtn(CtrlResponse msg) {
		String thumbName = "", thumbPath;
		if (msg.getMsgType() == 0xA049) {
			V3ThumbParser parser = new V3ThumbParser(msg.getPayload());
			try {
				thumbPath = new String(parser.pathBytes, "UTF-8").trim();
				if (thumbPath.contains("photo")) {
					thumbName = thumbPath.replace(".bmp", ".jpg");
				} else if (thumbPath.contains("video")) {
					thumbName = thumbPath.replace(".bmp", ".mp4");
				}
				String[] arr = thumbName.split("/");
				if (arr != null && arr.length > 0) {
					String fileName = arr[arr.length - 1];
					Logger.log("XFToolUtil", "handleRecvRtnGetThumb() V3 fthumbPath:" + thumbPath + " fileName:" + fileName);
					searchHelper.putThumbUrl(fileName, thumbPath);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (msg.getMsgType() == 0x732) {
			V316ThumbParser parser = new V316ThumbParser(msg.getPayload());
			try {
				thumbPath = new String(parser.thumbBytes, "UTF-8").trim();
				// String.replace changes every occurrence, not only the extension.
				thumbPath = thumbPath.replace("jpg", "thm");
				thumbName = new String(parser.nameBytes, "UTF-8").trim();
				thumbName = thumbName.replace("thm", "jpg");
				Logger.log("XFToolUtil", "handleRecvRtnGetThumb() V5 thumbPath:" + thumbPath + " fileName:" + thumbName);
				searchHelper.putThumbUrl(thumbName, thumbPath);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tears down the connection on a new thread and returns at once; a call made while one is
	 * running returns early through isDeinitNet. Streams stop before keep-alive is turned off and
	 * the device disconnected, then the helpers are dropped, then v.dt runs if v.yt had run. The
	 * flag is cleared at the end so a later connection can be released again.
	 */
	public void release() {
		Logger.log("XFToolUtil");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Checking and setting isDeinitNet inside one synchronized block keeps two racing
				// release threads from both getting past.
				synchronized (DeviceController.this) {
					if (isDeinitNet) {
						Logger.log("XFToolUtil", "deInitNet gIsDeinitNet is true");
						return;
					}

					isDeinitNet = true;
				}

				stopPreviewStream();

				stopPlayback();

				if (device != null && device.getCtrlApi() != null) {
					device.getCtrlApi().setKeepAliveThreadOpen(false);
				}

				disconnectDevice();
				ctrlParamsHelper = null;
				searchHelper = null;
				paramHelper = null;
				previewHelper = null;

				if (isNetInited) {
					com.lanterel.api.v.dt();
					isNetInited = false;
				}

				isDeinitNet = false;
			}
		}).start();
	}

	/**
	 * Encodes the device path as UTF-8 and sends command 0xA048 for V3 or 0x731 for V316; other
	 * types send nothing.
	 */
	public void sendCmdGetThumb(String devFilePath) {
		Logger.log("XFToolUtil", "sendCmdGetThumb() dev_file_path:" + devFilePath);
		byte[] utf8Bytes;
		try {
			utf8Bytes = devFilePath.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		CtrlRequest msg = null;
		if (deviceInfo.devType.equals("V3")) {
			msg = new CtrlRequest(device.sessionId, 0xA048, V3ThumbRequestBuilder.encode(utf8Bytes), V3ThumbRequestBuilder.size());
		} else if (deviceInfo.devType.equals("V316")) {
			msg = new CtrlRequest(device.sessionId, 0x731, V316ThumbRequestBuilder.encode(utf8Bytes), V316ThumbRequestBuilder.size());
		}

		if (msg != null) {
			sendIoCtrlMessage(msg);
		}
	}

	/**
	 * device is cleared before release, so the release thread's stop and disconnect calls find no
	 * device and return early; the message is broadcast from the calling thread.
	 */
	private void resetDevice(CtrlResponse msg) {
		Logger.log("XFToolUtil");
		device = null;
		release();
		broadcastRtnMsg(msg);
	}

	/**
	 * Starts remote playback for LY devices only. The file is looked up in searchHelper by the
	 * last "/" segment of url, so "/DCIM/A.MP4" gives "A.MP4"; a url made only of slashes splits
	 * to nothing and returns -1. State becomes 1 and playFile prepares on another thread, so 0
	 * only means preparation began. Otherwise it returns -3, -8, -9 when state is above 0, or -1
	 * for another type, an unknown file or an exception.
	 */
	public int startPlayback(String url) {
		Logger.log("XFToolUtil", "playbackVideoStart() url:" + url);
		int rtnCode = 0;

		if (device == null || (device != null && device.sessionId < 0)) {
			Logger.log("XFToolUtil", "gDevice null or sid<0");
			rtnCode = -3;
		} else if (playbackHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoview first!");
			rtnCode = -8;
		} else if (playbackHelper.state > 0) {
			Logger.log("XFToolUtil", " is streaming !!!");
			rtnCode = -9;
		} else if (deviceInfo.devType.equals("LY")) {
			String[] arr = url.split("/");
			if (arr == null || arr.length <= 0) {
				Logger.log("XFToolUtil", "playback name error!!!");
				return -1;
			}
			String fileName = arr[arr.length - 1];
			CameraState tDev = (CameraState) device;
			try {
				ICatchFile tFile = searchHelper.getFile(fileName);
				Logger.log("XFToolUtil", "playbackVideoStart tFile:" + tFile);
				if (tFile == null) {
					Logger.log("XFToolUtil", "playbackVideoStart cannot find file error!!!");
					return -1;
				}
				playbackHelper.state = 1;
				playbackHelper.file = tFile;
				Logger.log("XFToolUtil", "playbackVideoStart 222");
				// disableRender returns the stream that the remote frame and audio loops read
				// from.
				tDev.playbackStream = tDev.videoPlayback.disableRender();
				Logger.log("XFToolUtil", "playbackVideoStart 333");
				playFile(tFile);
			} catch (Exception e) {
				Logger.log("XFToolUtil", "playbackVideoStart Exception!!!");
				e.printStackTrace();
				return -1;
			}
		} else {
			rtnCode = -1;
		}

		Logger.log("XFToolUtil", "rtn = " + rtnCode);
		return rtnCode;
	}

	/**
	 * Deletes a file on the device. MSTAR01 delegates to its control API. LY deletes the
	 * searchHelper file through cameraPlayback, returning 0 on success and -1 when the file or
	 * playback object is missing or when deletion fails or throws. V3 and V316 build a device path
	 * and send a path request (0xA02C for V3, 0x724 for V316) and return the send result; other
	 * types return -1.
	 */
	public int deleteDevFile(String devFilePath) {
		Logger.log("XFToolUtil", "fileName:" + devFilePath);

		if (device == null || (device != null && device.sessionId < 0)) {
			Logger.log("XFToolUtil", "gDevice null or sid<0");
			return -3;
		}
		if (!deviceInfo.devType.equals("V3") && !deviceInfo.devType.equals("V316")) {
			if (deviceInfo.devType.equals("MSTAR01")) {
				return device.getCtrlApi().deleteDevFile(devFilePath);

			}
			if (deviceInfo.devType.equals("LY")) {
				CameraState tDev = (CameraState) device;
				ICatchCameraPlayback tPlayback = tDev.cameraPlayback;
				ICatchFile tFile = searchHelper.getFile(devFilePath);
				if (tFile != null && tPlayback != null) {
					try {
						boolean ret1 = tPlayback.deleteFile(tFile);
						Logger.log("XFToolUtil", "fileName:" + devFilePath + " ret1:" + ret1);
						if (!ret1) {
							return -1;
						}
					} catch (Exception e) {
						Logger.log("XFToolUtil", "fileName:" + devFilePath + " exception!!!");
						e.printStackTrace();
						return -1;
					}

					return 0;
				}
			}
			return -1;
		} else {
			int cmd = 0xA02C;
			if (deviceInfo.devType.equals("V3")) {
				devFilePath = V3File.buildPath(devFilePath);
			} else if (deviceInfo.devType.equals("V316")) {
				devFilePath = V316File.buildPath(devFilePath);
				cmd = 0x724;
			}
			// If UTF-8 encoding fails, the request carries an empty path.
			byte[] data = new byte[0];
			try {
				data = devFilePath.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return sendIoCtrlMessage(new CtrlRequest(device.sessionId, cmd, PathRequestBuilder.encode(data), PathRequestBuilder.size()));
		}
	}

	/**
	 * Needs no device connection. Returns -8 without a local view, -9 when state is above 0, and
	 * -1 when the file does not exist or setup throws; otherwise state becomes 1 and playLocalFile
	 * prepares on another thread.
	 */
	public int startLocalPlayback(String url) {
		Logger.log("XFToolUtil", "playbackLocalVideoStart() url:" + url);
		int rtnCode = 0;

		if (localPlaybackHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoview first!");
			rtnCode = -8;
		} else if (localPlaybackHelper.state > 0) {
			Logger.log("XFToolUtil", " is streaming !!!");
			rtnCode = -9;
		} else {
			File f = new File(url);
			if (!f.exists()) {
				Logger.log("XFToolUtil", "playbackLocalVideoStart  local file not exist !!!");
				return -1;
			}
			CameraState tDev = localPlaybackHelper.helper;
			try {
				ICatchFile tFile = new ICatchFile(0, 2, url, url, 0L);
				Logger.log("XFToolUtil", "playbackLocalVideoStart tFile:" + tFile);
				localPlaybackHelper.state = 1;
				localPlaybackHelper.file = tFile;
				Logger.log("XFToolUtil", "playbackLocalVideoStart 222");
				tDev.playbackStream = tDev.videoPlayback.disableRender();
				Logger.log("XFToolUtil", "playbackLocalVideoStart 333");
				playLocalFile(tFile);
			} catch (Exception e) {
				Logger.log("XFToolUtil", "playbackLocalVideoStart Exception!!!");
				e.printStackTrace();
				return -1;
			}
		}

		Logger.log("XFToolUtil", "rtn = " + rtnCode);
		return rtnCode;
	}

	/**
	 * Puts the reply as JSON in the "rtnMsg" extra of a broadcast with action "W18RTNMSG"; the
	 * next two methods use the same action and extra, so receivers handle all three alike. Null is
	 * ignored.
	 */
	public void broadcastRtnMsg(CtrlResponse ioCtrlMsg) {
		Logger.log("XFToolUtil", "rtnMsg = " + ioCtrlMsg);
		if (ioCtrlMsg == null) {
			Logger.log("XFToolUtil", "rtnMsg = null");
			return;
		}
		String jsonstr = ioCtrlMsg.toJson();
		Logger.log("XFToolUtil", jsonstr);
		Intent intent = new Intent();
		intent.putExtra("rtnMsg", jsonstr);
		intent.setAction("W18RTNMSG");
		application.sendBroadcast(intent);
	}

	public void broadcastJson(JSONObject jsonObject) {
		Logger.log("XFToolUtil", "jsonObject = " + jsonObject);
		if (jsonObject == null) {
			Logger.log("XFToolUtil", "jsonObject = null");
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("rtnMsg", jsonObject.toString());
		intent.setAction("W18RTNMSG");
		application.sendBroadcast(intent);
	}

	/**
	 * Null and empty strings are both ignored.
	 */
	public void broadcastJsonStr(String jsonStr) {
		Logger.log("XFToolUtil", "jsonStr = " + jsonStr);
		if (jsonStr == null || "".equals(jsonStr)) {
			Logger.log("XFToolUtil", "jsonObject = null");
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("rtnMsg", jsonStr);
		intent.setAction("W18RTNMSG");
		application.sendBroadcast(intent);
	}

	/**
	 * Sends a mode command with one integer parameter: -2 with no device, -3 when not connected,
	 * else the result of sendIoCtrlMessage.
	 */
	public int sendIoCtrl(int cmd, int params) {
		Logger.log("XFToolUtil", "0x" + Integer.toHexString(cmd) + "," + params + ")");
		if (device == null) {
			Logger.log("XFToolUtil", "device = null");
			return -2;
		}
		if (device.sessionId < 0) {
			Logger.log("XFToolUtil", " sid < 0 , device not connected");
			return -3;
		}

		CtrlRequest ioCtrlMsg = null;

		// A payload is built only for V3 and V316; other types return -1.
		if (deviceInfo.devType.equals("V3")) {
			ioCtrlMsg = new CtrlRequest(device.sessionId, cmd, V3ModeRequestBuilder.encode(params), V3ModeRequestBuilder.size());
		} else if (deviceInfo.devType.equals("V316")) {
			ioCtrlMsg = new CtrlRequest(device.sessionId, cmd, V316ModeRequestBuilder.encode(params), V316ModeRequestBuilder.size());
		} else {
			return -1;
		}

		return sendIoCtrlMessage(ioCtrlMsg);
	}

	/**
	 * Checks run in order: connection (-3), then a positive size (-7), then the preview view (-8).
	 */
	public int setPreviewRect(int w, int h) {
		if (device == null || (device != null && device.sessionId < 0)) {
			Logger.log("XFToolUtil", "gDevice null or sid<0");
			return -3;
		}
		if (h <= 0 || w <= 0) {
			return -7;
		}
		if (previewHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoview first!");
			return -8;
		}
		previewHelper.resize(w, h);
		return 0;
	}

	/**
	 * Starts device detection. Returns -4 when a device already exists and -5 while a check or
	 * search is running; isChecking then stays set until refreshDeviceInfos clears it.
	 */
	public int checkDevice() {
		Logger.log("XFToolUtil", "checkDevice()");

		if (device != null) {
			Logger.log("XFToolUtil", "gDevice not null return!");
			return -4;
		}

		if (isChecking) {
			Logger.log("XFToolUtil", "gIsChecking");
			return -5;
		}
		if (isSearching) {
			Logger.log("XFToolUtil", "gIsSearching");
			return -5;
		}
		isChecking = true;

		deviceInfo.refresh();
		return 0;
	}

	/**
	 * Passes value to the library's seek unchanged. State is 1 during the seek, so other calls get
	 * -16 meanwhile. On success a paused player returns to 3 and is resumed, which sets 2, while a
	 * playing one stays at 1 until the video loop's next frame sets 2; on failure state becomes 2.
	 * Past the -8 check every path returns -1, including success, and nothing happens when state
	 * is 0 or below.
	 */
	public int seekLocalPlayback(double value) {
		Logger.log("XFToolUtil", "playbackLocalVideoSeek() position:" + value);
		if (localPlaybackHelper == null) {
			Logger.log("XFToolUtil", "plz init gVideoViewPlaybackLocalHelper first!");
			return -8;
		}
		int ini = localPlaybackHelper.state;
		if (ini > 0) {
			if (ini == 1) {
				Logger.log("XFToolUtil", "is preparing!");
				return -16;
			}
			if (ini == 2 || ini == 3) {
				try {
					Logger.log("XFToolUtil", "playbackLocalVideoSeek() playbackState:" + localPlaybackHelper.state);
					CameraState tDev = localPlaybackHelper.helper;
					boolean isViewPause = false;
					if (localPlaybackHelper.state == 3) {
						isViewPause = true;
					}
					localPlaybackHelper.state = 1;
					boolean ret = tDev.videoPlayback.seek(value);
					Logger.log("XFToolUtil", "tDev.iCatchIPancamVideoPlayback.seek() result:" + ret);
					if (ret) {
						if (isViewPause) {
							localPlaybackHelper.state = 3;
							resumeLocalPlayback();
						}
					} else {
						localPlaybackHelper.state = 2;
					}
				} catch (Exception e) {
					Logger.log("XFToolUtil", "tDev.iCatchIPancamVideoPlayback.resume() Exception!!!");
					e.printStackTrace();
				}
			}
		}
		return -1;
	}

	/**
	 * Mirror of resumeLocalPlayback for remote playback, plus -3 when not connected; the cast
	 * requires device to be a CameraState.
	 */
	public int resumePlayback() {
		Logger.log("XFToolUtil", "playbackVideoResume()");
		int r = 0;

		if (device == null || (device != null && device.sessionId < 0)) {
			Logger.log("XFToolUtil", "gDevice null or sid<0");
			return -3;
		}

		if (playbackHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoplaybackview first!");
			return -8;
		}
		int ini = playbackHelper.state;
		if (ini > 0) {
			if (ini == 1) {
				Logger.log("XFToolUtil", "is preparing!");
				return -16;
			}
			if (ini == 2) {
				Logger.log("XFToolUtil", "is ready playing!");
			} else {
				try {
					CameraState tDev = (CameraState) device;
					boolean ret = tDev.videoPlayback.resume();
					Logger.log("XFToolUtil", "tDev.iCatchIPancamVideoPlayback.resume() result:" + ret);
					if (ret) {
						playbackHelper.state = 2;
						return r;
					}
				} catch (Exception e) {
					Logger.log("XFToolUtil", "tDev.iCatchIPancamVideoPlayback.resume() Exception!!!");
					e.printStackTrace();
				}
			}
		} else if (ini <= 0) {
			Logger.log("XFToolUtil", "not streamimg!");
			return -10;
		}
		return -1;
	}

	/**
	 * Returns -4 when a device exists and -5 while searching; every other path returns 0, and
	 * failures are reported by broadcast instead. v.yt is called once per connect cycle with 0 to
	 * 3 by type. V3 and V316 start polling and wait for reply 0x3022, MSTAR01 succeeds at once,
	 * and LY builds a CameraState step by step.
	 */
	private int initDeviceByType() {
		Logger.log("XFToolUtil");

		if (device != null) {
			Logger.log("XFToolUtil", "gDevice not null return!");
			return -4;
		}

		if (isSearching) {
			Logger.log("XFToolUtil", "gIsSearching");
			return -5;
		}

		if (!isNetInited) {
			isNetInited = true;
			if (deviceInfo.devType.equals("V3")) {
				com.lanterel.api.v.yt(0);
			} else if (deviceInfo.devType.equals("V316")) {
				com.lanterel.api.v.yt(1);
			} else if (deviceInfo.devType.equals("MSTAR01")) {
				com.lanterel.api.v.yt(2);
			} else if (deviceInfo.devType.equals("LY")) {
				com.lanterel.api.v.yt(3);
			}
		}

		if (deviceInfo.devType.equals("V3") || deviceInfo.devType.equals("V316")) {
			stopPolling = false;
			isSearching = true;
			pollCount = 0;
			handler.sendEmptyMessage(2);
		} else if (deviceInfo.devType.equals("MSTAR01")) {
			stopPolling = false;
			isSearching = true;
			// MSTAR01 has no handshake here: session id 0 marks it connected, success is broadcast
			// and what 3 runs setupAfterConnect.
			device = new MstarDeviceState();
			device.sessionId = 0;
			Logger.log("XFToolUtil", "devtype:" + deviceInfo.devType + " succ gDevice:" + device);
			CtrlResponse msg = new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_CONNECT_DEV_SUCCESS, null, -1);
			isSearching = false;
			broadcastRtnMsg(msg);
			handler.sendEmptyMessage(3);
		} else if (deviceInfo.devType.equals("LY")) {
			stopPolling = false;
			isSearching = true;
			// device is assigned before setup, and the failure returns below do not clear it.
			CameraState tDev = new CameraState();
			device = tDev;
			tDev.transport = deviceInfo.transport;
			tDev.cameraSession = deviceInfo.cameraSession;
			tDev.pancamSession = ICatchPancamSession.createSession();

			boolean prepareResult = false;

			// The screen's x and y dpi are passed to the session as its display PPI.
			Resources res = Resources.getSystem();
			DisplayMetrics displayMetrics = res.getDisplayMetrics();
			float x_dpi = displayMetrics.xdpi;
			float y_dpi = displayMetrics.ydpi;
			ICatchGLDisplayPPI iCatchGLPPI = new ICatchGLDisplayPPI(x_dpi, y_dpi);
			try {
				prepareResult = tDev.pancamSession.prepareSession(tDev.transport, ICatchGLColor.BLACK, iCatchGLPPI);
			} catch (IchTransportException e) {
				e.printStackTrace();
			}

			// Each setup step below follows this pattern: on failure broadcast CONNECT_DEV_FAIL,
			// clear isSearching and return 0.
			if (!prepareResult) {
				Logger.log("XFToolUtil", "iCatchPancamSession.prepareSession result false!!!");
				broadcastRtnMsg(new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_CONNECT_DEV_FAIL, null, -1));
				isSearching = false;
				return 0;
			}
			// init iCatchIPancamPreview
			ICatchIPancamPreview iCatchIPancamPreview = tDev.pancamSession.getPreview();
			if (iCatchIPancamPreview == null) {
				Logger.log("XFToolUtil", "iCatchPancamSession.getPreview iCatchIPancamPreview == null!!!");
				broadcastRtnMsg(new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_CONNECT_DEV_FAIL, null, -1));
				isSearching = false;
				return 0;
			}
			tDev.preview = iCatchIPancamPreview;
			tDev.liveStream = null;
			boolean ret1 = false;
			try {
				// disableRender yields the stream that startLiveFrameLoop reads frames from.
				tDev.liveStream = iCatchIPancamPreview.disableRender();
				ret1 = true;
			} catch (Exception e) {
				Logger.log("XFToolUtil", "previewPlayback.disableRender() error !!!");
				e.printStackTrace();
			}
			if (tDev.liveStream == null) {
				broadcastRtnMsg(new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_CONNECT_DEV_FAIL, null, -1));
				isSearching = false;
				return 0;
			}
			tDev.propertyClient = null;
			try {
				tDev.propertyClient = tDev.cameraSession.getPropertyClient();
			} catch (IchInvalidSessionException e2) {
				e2.printStackTrace();
				Logger.log("XFToolUtil", "iCatchCameraSession.getPropertyClient() error !!!");
			}
			if (tDev.propertyClient == null) {
				broadcastRtnMsg(new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_CONNECT_DEV_FAIL, null, -1));
				isSearching = false;
				return 0;
			}
			tDev.stateClient = null;
			try {
				tDev.stateClient = tDev.cameraSession.getStateClient();
			} catch (IchInvalidSessionException e2) {
				Logger.log("XFToolUtil", "iCatchCameraSession.getStateClient() error !!!");
				e2.printStackTrace();
				ret1 = false;
			}
			if (tDev.stateClient == null) {
				broadcastRtnMsg(new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_CONNECT_DEV_FAIL, null, -1));
				isSearching = false;
				return 0;
			}
			tDev.controlClient = null;
			try {
				tDev.controlClient = tDev.cameraSession.getControlClient();
			} catch (IchInvalidSessionException e2) {
				Logger.log("XFToolUtil", "iCatchCameraSession.getControlClient() error !!!");
				e2.printStackTrace();
				ret1 = false;
			}
			if (tDev.controlClient == null) {
				broadcastRtnMsg(new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_CONNECT_DEV_FAIL, null, -1));
				isSearching = false;
				return 0;
			}
			tDev.infoClient = null;
			try {
				tDev.infoClient = tDev.cameraSession.getInfoClient();
			} catch (IchInvalidSessionException e2) {
				e2.printStackTrace();
				Logger.log("XFToolUtil", "iCatchCameraSession.getInfoClient() error !!!");
				ret1 = false;
			}
			if (tDev.infoClient == null) {
				broadcastRtnMsg(new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_CONNECT_DEV_FAIL, null, -1));
				isSearching = false;
				return 0;
			}
			tDev.videoPlayback = tDev.pancamSession.getVideoPlayback();
			String phoneTypeStr = "", hardwareVersionStr = "";
			try {
				hardwareVersionStr = tDev.infoClient.getCameraFWVersion();
				phoneTypeStr = tDev.infoClient.getCameraProductName();
			} catch (IchInvalidSessionException e1) {
				e1.printStackTrace();
			}

			// Firmware version and product name stay "" when reading them throws.
			deviceInfo.productType = phoneTypeStr;
			deviceInfo.hardwareVersion = hardwareVersionStr;
			tDev.loadInfo();
			Logger.log("XFToolUtil", "producttype:" + deviceInfo.productType + " hardwareversion:" + deviceInfo.hardwareVersion);
			if (!ret1) {
				broadcastRtnMsg(new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_CONNECT_DEV_FAIL, null, -1));
			} else {
				// Session id 0 marks the LY device connected, as for MSTAR01.
				device.sessionId = 0;
				Logger.log("XFToolUtil", "devtype:" + deviceInfo.devType + " succ gDevice:" + device);
				CtrlResponse msg = new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_CONNECT_DEV_SUCCESS, null, -1);
				broadcastRtnMsg(msg);
				handler.sendEmptyMessage(3);
			}
			isSearching = false;
		}

		return 0;
	}


	/**
	 * Ends a failed search: clears the search flags, starts release, and posts a SEARCH_OVERTIME
	 * message with session id -1 for the handler to broadcast.
	 */
	private void notifyError() {
		Logger.log("XFToolUtil");
		isSearching = false;
		stopPolling = false;
		release();
		CtrlResponse msg = new CtrlResponse(-1, null, W18Global.W18_TYPE_SEARCH_OVERTIME, null, -1);
		Message message = handler.obtainMessage();
		message.what = 1;
		message.obj = msg;
		handler.sendMessage(message);
	}

	/**
	 * Runs on the handler's thread after a connection, in this order: settings helper, file
	 * search, downloader (created once and linked to this controller), control parameters.
	 */
	private void setupAfterConnect() {
		Logger.log("XFToolUtil");
		initPreviewHelper();
		this.startSearch();

		if (downloader == null) {
			downloader = new DownloadManager();
			downloader.setToolUtil(this);
		}
		refreshCtrlParams();
	}

	/**
	 * Returns -2 with no device; otherwise reuses or creates the file pool and returns the result
	 * of its reset.
	 */
	public int startSearch() {
		if (device == null) {
			return -2;
		} else {
			if (searchHelper == null) {
				searchHelper = new FileDataPool(this);
			}
			return searchHelper.reset();
		}
	}

	/**
	 * This and the other notify methods broadcast only while a device is connected.
	 */
	public void notifyFileSysRefreshFailed() {
		if (device != null && device.sessionId >= 0) {
			broadcastRtnMsg(new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_REFRESH_FILE_SYS_FAIL, null, -1));
		}
	}

	public void notifyFileSysRefreshed() {
		if (device != null && device.sessionId >= 0) {
			broadcastRtnMsg(new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_REFRESH_FILE_SYS_SUCCESS, null, -1));
		}
	}

	/**
	 * Returns -2 with no device; otherwise the settings helper is created once per connection
	 * (release clears it) and the result of its init is returned.
	 */
	public int initPreviewHelper() {
		Logger.log("XFToolUtil");
		if (device == null) {
			return -2;
		} else {
			if (paramHelper == null) {
				paramHelper = new SetTool(this);
			}
			return paramHelper.init();
		}
	}

	public void notifySetSysRefreshed() {
		if (device != null && device.sessionId >= 0) {
			broadcastRtnMsg(new CtrlResponse(device.sessionId, null, W18Global.W18_TYPE_REFRESH_SET_SYS_SUCCESS, null, -1));
		}
	}

	/**
	 * Stops live preview. Returns -3 when not connected, -8 without a preview view and -10 when
	 * the shotcut flag is clear. For LY the frame loop flag is cleared before preview.stop so that
	 * thread exits, and exceptions from stop are only logged. Every type then returns the result
	 * of v.ssm.
	 */
	public int stopPreviewStream() {
		Logger.log("XFToolUtil");
		int rtnCode;
		if (device == null || (device != null && device.sessionId < 0)) {
			Logger.log("XFToolUtil", "gDevice null or sid<0");
			return -3;
		}

		if (previewHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoview first!");
			return -8;
		}
		if (previewHelper.isShotcutPending()) {
			if (deviceInfo.devType.equals("LY")) {
				isLiveLoopRunning = false;
				boolean ret = false;
				CameraState tDev = (CameraState)device;
				try {
					ret = tDev.preview.stop();
				} catch (IchInvalidSessionException e) {
					Logger.log("XFToolUtil", "stopVideoStream end stop ly IchInvalidSessionException!!!");
					e.printStackTrace();
				} catch (IchTransportException e) {
					Logger.log("XFToolUtil", "stopVideoStream end stop ly IchTransportException!!!");
					e.printStackTrace();
				} catch (IchStreamNotRunningException e) {
					Logger.log("XFToolUtil", "stopVideoStream end stop ly IchStreamNotRunningException!!!");
					e.printStackTrace();
				}
				Logger.log("XFToolUtil", "end stop retValue=" + ret);
			}
			rtnCode = com.lanterel.api.v.ssm(device.sessionId);
		} else {
			if (!previewHelper.isShotcutPending()) {
				Logger.log("XFToolUtil", "W18_RTN_CODE_VIDEO_NOT_STREAMING ");
				return -10;
			}

			rtnCode = -1;
		}
		return rtnCode;
	}

	/**
	 * Stops local playback when state is above 0 or is -1. Returns -16 while state is 1, -10 when
	 * state is 0, -1 for other negative states, else 0. Clearing both flags lets the video and
	 * audio threads exit; when the video thread then posts what 5, this runs again and gets -10.
	 */
	public int stopLocalPlayback() {
		Logger.log("XFToolUtil");
		int rtnCode = 0;
		if (localPlaybackHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoplaybackview first!");
			return -8;
		}
		int playbackState = localPlaybackHelper.state;
		if (playbackState > 0 || playbackState == -1) {
			if (playbackState == 1) {
				return -16;
			}

			isLocalVideoRunning = false;
			isLocalAudioRunning = false;
			CameraState tDev = localPlaybackHelper.helper;
			try {
				tDev.videoPlayback.stop();
			} catch (Exception e) {
				Logger.log("XFToolUtil", "tDev.iCatchIPancamVideoPlayback.stop() Exception!!!");
				e.printStackTrace();
			}
			Logger.log("XFToolUtil", "end stop ~~~~");
			localPlaybackHelper.state = 0;
			localPlaybackHelper.current = 0;
			localPlaybackHelper.release();

		} else {
			if (playbackState == 0) {
				Logger.log("XFToolUtil", "W18_RTN_CODE_VIDEO_NOT_STREAMING ");
				rtnCode = -10;
			} else {
				rtnCode = -1;
			}
		}
		return rtnCode;
	}

	/**
	 * Remote counterpart of stopLocalPlayback, also returning -3 when not connected. Only LY
	 * devices are stopped; other types with an active state get -1. The video thread's what 4
	 * message calls this after its loop ends.
	 */
	public int stopPlayback() {
		Logger.log("XFToolUtil");
		int rtnCode = 0;
		if (device == null || (device != null && device.sessionId < 0)) {
			Logger.log("XFToolUtil", "gDevice null or sid<0");
			return -3;
		}
		if (playbackHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoplaybackview first!");
			return -8;
		}
		int playbackState = playbackHelper.state;
		if (playbackState > 0 || playbackState == -1) {
			if (deviceInfo.devType.equals("LY")) {
				if (playbackHelper.state == 1) {
					return -16;
				}
				isPlaybackRunning = false;
				isPlaybackAudioRunning = false;
				CameraState tDev = (CameraState)device;
				try {
					tDev.videoPlayback.stop();
				} catch (Exception e) {
					Logger.log("XFToolUtil", "tDev.iCatchIPancamVideoPlayback.stop() Exception!!!");
					e.printStackTrace();
				}
				Logger.log("XFToolUtil", "end stop ~~~~");
				playbackHelper.state = 0;
				playbackHelper.current = 0;
				playbackHelper.release();
				return rtnCode;
			}
			rtnCode = -1;
		} else {
			if (playbackState == 0) {
				Logger.log("XFToolUtil", "W18_RTN_CODE_VIDEO_NOT_STREAMING ");
				rtnCode = -10;
			} else {
				rtnCode = -1;
			}
		}
		return rtnCode;
	}

	/**
	 * Clears isChecking and continues with initDeviceByType; an empty device type is broadcast as
	 * CONNECT_DEV_FAIL with session id 0 and no setup runs.
	 */
	public void refreshDeviceInfos() {
		Logger.log("XFToolUtil");
		isChecking = false;
		if (deviceInfo.devType.equals("")) {
			Logger.log("XFToolUtil", "refreshDeviceInfosEnd() devType empty!!!");
			broadcastRtnMsg(new CtrlResponse(0, null, W18Global.W18_TYPE_CONNECT_DEV_FAIL, null, -1));
		} else {
			initDeviceByType();
		}

	}

	/**
	 * Returns -2 with no device and -3 when not connected; the request goes out with its own
	 * session id, not device's, and the result of v.sac is returned.
	 */
	public int sendIoCtrlMessage(CtrlRequest msg) {
		Logger.log("XFToolUtil", "ioCtrlMessage:" + msg);

		if (device == null) {
			Logger.log("XFToolUtil", "device = null");
			return -2;
		}
		if (device.sessionId < 0) {
			Logger.log("XFToolUtil", " sid < 0 , device not connected");
			return -3;
		}
		int ret = com.lanterel.api.v.sac(msg.getSessionId(), msg.getCmd(), msg.getParam(), msg.getSize());
		return ret;
	}

	/**
	 * -1 without a preview view; otherwise the helper's result.
	 */
	public int setClearColor(float r, float g, float b, float alpha) {
		if (previewHelper == null) {
			Logger.log("XFToolUtil", "plz initvideoview first!");
			return -1;
		}
		return previewHelper.setClearColor(r, g, b, alpha);
	}

	/**
	 * Returns -3 when not connected, -8 without a preview view, else 0 after passing the size to
	 * the helper.
	 */
	public int setShotCutSize(int w, int h) {
		int rtnCode = 0;
		if (device == null || (device != null && device.sessionId < 0)) {
			Logger.log("XFToolUtil", "gDevice null or sid<0");
			return -3;
		} else {
			if (previewHelper == null) {
				Logger.log("XFToolUtil", "plz initvideoview first!");
				rtnCode = -8;
			} else {
				previewHelper.setThumbSize(w, h);
			}
		}
		return rtnCode;
	}

	/**
	 * Opens a local file on a new thread. duration is the library's length times 1000, truncated,
	 * so 12.34 gives 12340. After a 1.1 s sleep, playback fails (state -1, player stopped) if play
	 * returned false or threw, or if duration is under 1000; otherwise both loop flags are set and
	 * the local video and audio threads start.
	 */
	private void playLocalFile(ICatchFile tFile) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.log("XFToolUtil", "newthread_preparePlaybackLocal enter run~~~~");
				CameraState tDev = null;
				boolean playRet = false;
				try {

					tDev = localPlaybackHelper.helper;
					playRet = tDev.videoPlayback.play(tFile, false, false);
					Logger.log("XFToolUtil", "playbackLocalVideoStart 444");
					Logger.log("XFToolUtil", "playbackLocalVideoStart ret:" + playRet + " duration:" + tDev.videoPlayback.getLength() + " x1000:" + (int) (tDev.videoPlayback.getLength() * 1000.0));
					localPlaybackHelper.duration = (int) (tDev.videoPlayback.getLength() * 1000.0);
					Thread.sleep(1100);
				} catch (IchStreamNotSupportException e) {
					Logger.log("XFToolUtil", "playbackLocalVideoStart IchStreamNotSupport Exception!!!");
					e.printStackTrace();
				} catch (Exception e) {
					Logger.log("XFToolUtil", "playbackLocalVideoStart Exception!!!");
					e.printStackTrace();
				}
				if (!playRet) {
					Logger.log("XFToolUtil", "playbackLocalVideoStart play return false!!!");
					localPlaybackHelper.state = -1;
					try {
						Logger.log("XFToolUtil", "playbackLocalVideoStart play return false try stop()~~");
						boolean ret = tDev.videoPlayback.stop();
						Logger.log("XFToolUtil", "playbackLocalVideoStart play return false try stop()~~ ret:" + ret);
					} catch (Exception e) {
						Logger.log("XFToolUtil", "playbackLocalVideo tDev.iCatchIPancamVideoPlayback.stop() Exception!!!");
						e.printStackTrace();
					}
					return;
				}
				// A length under 1000 fails here, while playFile also fails at exactly 1000.
				if (localPlaybackHelper.duration < 1000) {
					Logger.log("XFToolUtil", "playbackLocalVideo Start play   return false!!!");
					localPlaybackHelper.state = -1;
					try {
						tDev.videoPlayback.stop();
					} catch (Exception e) {
						Logger.log("XFToolUtil", "playbackLocalVideo tDev.iCatchIPancamVideoPlayback.stop() Exception!!!");
						e.printStackTrace();
					}
					Logger.log("XFToolUtil", "playbackLocalVideo end stop length < 1000 ~~~~");
					return;
				}

				isLocalVideoRunning = true;
				isLocalAudioRunning = true;
				startLocalPlaybackVideoLoop();
				startLocalPlaybackAudioLoop();
				Logger.log("XFToolUtil", "newthread_preparePlaybackLocal run end~~~~");
			}
		}).start();
	}

	/**
	 * Remote counterpart of playLocalFile for the connected device; play's third argument is true
	 * here. duration stays -1 if play or getLength throws, and any duration of 1000 or less fails.
	 */
	private void playFile(ICatchFile tFile) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.log("XFToolUtil", "newthread_preparePlayback enter run~~~~");
				CameraState tDev = null;
				boolean playRet = false;
				int duration = -1;
				try {

					tDev = (CameraState)device;
					playRet = tDev.videoPlayback.play(tFile, false, true);
					Logger.log("XFToolUtil", "playbackVideoStart 444");
					Logger.log("XFToolUtil", "playbackVideoStart ret:" + playRet);
					duration = (int) (tDev.videoPlayback.getLength() * 1000.0);
					Logger.log("XFToolUtil", "playbackVideoStart 444 length:" + duration);
					playbackHelper.duration = duration;
					Thread.sleep(1100);
				} catch (IchStreamNotSupportException e) {
					Logger.log("XFToolUtil", "playbackVideoStart IchStreamNotSupport Exception!!!");
					e.printStackTrace();
				} catch (Exception e) {
					Logger.log("XFToolUtil", "playbackVideoStart Exception!!!");
					e.printStackTrace();
				}
				if (!playRet) {
					Logger.log("XFToolUtil", "playbackVideoStart play return false!!!");
					playbackHelper.state = -1;
					try {
						Logger.log("XFToolUtil", "playbackVideoStart play return false try stop()~~~");
						boolean ret = tDev.videoPlayback.stop();
						Logger.log("XFToolUtil", "playbackVideoStart play return false try stop()~~~ ret:" + ret);
					} catch (Exception e) {
						Logger.log("XFToolUtil", "playbackVideoStart tDev.iCatchIPancamVideoPlayback.stop() Exception!!!");
						e.printStackTrace();
					}
					return;
				}
				if (duration <= 1000) {
					Logger.log("XFToolUtil", "playbackVideoStart play length <= 1000 !!!");
					playbackHelper.state = -1;
					try {
						tDev.videoPlayback.stop();
					} catch (Exception e) {
						Logger.log("XFToolUtil", "playbackVideoStart tDev.iCatchIPancamVideoPlayback.stop() Exception!!!");
						e.printStackTrace();
					}
					Logger.log("XFToolUtil", "playbackVideoStart end stop length < 1000 ~~~~");
					return;
				}

				isPlaybackRunning = true;
				isPlaybackAudioRunning = true;
				startPlaybackFrameLoop();
				startPlaybackAudioLoop();
				Logger.log("XFToolUtil", "newthread_preparePlayback run end~~~~");
			}
		}).start();
	}

	/**
	 * A null listener is ignored; otherwise the downloader is created if missing and gets the
	 * listener.
	 */
	public void setDlListener(W18DLToolCallbackListener dlListener) {
		if (dlListener == null) {
			return;
		}

		if (downloader == null) {
			downloader = new DownloadManager();
		}

		downloader.setCallback(dlListener);
	}

	/**
	 * Returns the area inside a vw x vh view that fits a w x h frame with its aspect ratio kept,
	 * centred with bars on two sides. Comparing vw*h with vh*w picks the limiting side: a 1280 x
	 * 720 frame in a 1000 x 1000 view gives 720,000 < 1,280,000, so the fitted height is 720,000 /
	 * 1280 = 562, with top 219 and bottom 781. Equal ratios fill the whole view. Both products
	 * must fit in an int.
	 */
	public static Rect computeFitRect(int w, int h, int vw, int vh) {
		Rect rect = new Rect();
		int val1 = vw * h;
		int val2 = vh * w;
		int x = 0;
		int y = 0;
		int tw = vw;
		int th = vh;
		// The frame is wider than the view: full width, height vw*h/w centred vertically; bottom
		// is vh - y, which can sit one pixel below y plus that height when the spare space is odd.
		if (val1 < val2) {
			val1 = val1 / w;
			y = (int)((vh - val1)) / 2;
			th = vh - y;
		} else if (val1 > val2) {
			val1 = val2 / h;
			x = (int)((vw - val1)) / 2;
			tw = vw - x;
		}
		rect.top = y;
		rect.left = x;
		rect.right = tw;
		rect.bottom = th;
		return rect;
	}

}
