/*
 * Builds one scaled JPEG thumbnail, or only measures the file size, for a named camera or local
 * file, and reports the outcome to an optional listener. run asks the CacheManager for an existing
 * record and reports a duplicate if there is one. Otherwise it checks name, url and cacheDir, then
 * takes the SDK path when the device is ready with devType "LY", or the URL path in all other
 * cases. Both paths fill size, write the image through saveBitmap to cacheDir/name+WxH and keep
 * that path in thumbPath. toRecordString and the second constructor turn a task into a record
 * string and back, and toJsonString gives a JSON form of the same result.
 */
package app.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import app.camera.DeviceController;

import devicestate.CameraState;

import com.icatchtek.control.customer.ICatchCameraPlayback;
import com.icatchtek.reliant.customer.type.ICatchFile;
import com.icatchtek.reliant.customer.type.ICatchFrameBuffer;
import com.lanterel.api.W18Global;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个文件的缩略图生成任务。
 *
 * <ul>
 *   <li><b>普通文件</b>：视频依次尝试 thumbUrl 下载、小分辨率视频截帧、原视频截帧；图片通过 HTTP 下载或直接解码本地文件，再缩放到请求尺寸。</li>
 *   <li><b>LY 设备</b>：通过 SDK 的 {@code getThumbnail} / {@code getQuickview} 取图再缩放到请求尺寸。</li>
 * </ul>
 *
 * <p><b>完成方式</b>：执行结束后通过 {@link ThumbnailListener#onDone(ThumbnailTask)} 或
 * {@link ThumbnailListener#onFailed(ThumbnailTask)} 回调；若记录中已有同一文件，走
 * {@link ThumbnailListener#onDuplicate(ThumbnailTask, ThumbnailTask)}。</p>
 *
 * @see app.thumbnail.CacheManager
 */
public class ThumbnailTask implements Runnable {

    /** 任务成功、失败与重复回调。 */
    private ThumbnailListener               listener;
    /** 文件大小，由 {@link #resolveSize} 或 {@link #querySize} 填充；尚未探测时为 -1。 */
    private long                            size = -1;
    /** 生成的缩略图缓存路径。 */
    private String                          thumbPath = "";
    /**
     * Requested thumbnail width in pixels, 200 unless setSize changes it. It is part of every
     * cache file name and of the record string, is a divisor in decodeScaled, and becomes -1 after
     * setSizeOnly.
     */
    private int                             width                      = 200;
    /**
     * Requested thumbnail height, handled the same way as width: default 200, part of the file
     * names and the record, and -1 after setSizeOnly.
     */
    private int                             height                      = 200;
    /**
     * The file's source. It is treated as a local file path when it has no "http" substring and as
     * a URL otherwise. It is the size probe target and the last frame source for videos.
     */
    private String                          url;
    /** 可选的缩略图 URL。 */
    private String                          thumbUrl;
    /** 小分辨率视频地址，用于截帧兜底。 */
    private String                          smallVideoUrl;
    /** 只探测大小、不生成缩略图。 */
    private boolean                         sizeOnly = false;
    /**
     * Used both as the cache file name stem and as the record's first field. A case-insensitive
     * ".MP4" or ".MOV" substring in it selects the video handling.
     */
    private String                          name;
    private String                          cacheDir;
    /**
     * Supplies findRecord and the device helper used by run. A task built from a record string has
     * no controller, url or cacheDir, so it serves as a stored record value and not as something
     * to run.
     */
    private CacheManager                    controller;

    /**
     * Width and height stay at 200 until setSize is called, and size stays -1 until run probes it.
     */
    public ThumbnailTask(CacheManager controller, String name, String url, String cacheDir, String thumbUrl, String smallVideoUrl) {
        this.controller = controller;
        this.name = name;
        this.url = url;
        this.cacheDir = cacheDir;
        this.thumbUrl = thumbUrl;
        this.smallVideoUrl = smallVideoUrl;
    }

    /**
     * 从记录字符串的各字段重建一条任务，格式见 {@link #toRecordString()}：
     * <code>name;;w;;h;;size;;thumbPath</code>
     */
    public ThumbnailTask(String name,String width,String height,String size,String path) {
        this.name = name;
        // Each numeric field goes through parseInt or parseLong, so any non-numeric field throws
        // NumberFormatException here. For example "a.jpg;;200;;200;;1024;;/c/a.jpg+200x200" gives
        // size 1024 and a 200x200 thumbnail at "/c/a.jpg+200x200".
        this.size = Long.parseLong(size);
        this.thumbPath = path;
        this.width = Integer.parseInt(width);
        this.height = Integer.parseInt(height);
    }

    // ==================== 核心：按设备类型下发 ====================

    @Override
    public void run() {
        // The record lookup comes before the field checks. When it returns a task, run reports
        // onDuplicate with this task and the stored one, and then stops without downloading
        // anything.
        ThumbnailTask cache = controller.findRecord(this);
        if (cache != null) {
            Logger.log("XFExtRunnable", name + " extinfos exit in records");
            notifyDuplicate(this,cache);
            return;
        }

        // Each required field is checked for null or empty in turn. The first one that fails
        // reports onFailed once, and run returns.
        if (name == null || "".equals(name)) {
            Logger.log("XFExtRunnable", "name is null");
            notifyFailed();
            return;
        }
        if (url == null || "".equals(url)) {
            Logger.log("XFExtRunnable", "url is null");
            notifyFailed();
            return;
        }
        if (cacheDir == null || "".equals(cacheDir)) {
            Logger.log("XFExtRunnable", "path_dir_cache is null");
            notifyFailed();
            return;
        }
        // The device branch is chosen on every run, from the device's readiness and devType at that
        // moment.
        if (controller.toolUtil.isDeviceReady() && controller.toolUtil.deviceInfo.devType.equals("LY")) {
            loadLyThumb();
        } else {
            loadUrlThumb();
        }
    }

    /**
     * 序列化为记录字符串：<code>name;;width;;height;;size;;thumbPath</code>。
     */
    public String toRecordString() {
        // Fields are joined by ";;" in the order the record constructor reads them. A size-only
        // task writes -1 for width and height, and a task that never probed its size writes -1 for
        // size.
        String s = name + ";;" + width + ";;" + height + ";;" + size + ";;" + thumbPath;
        Logger.log("XFExtRunnable", "toRecordStr:"+s);
        return s;
    }


    /**
     * The cache path is placed under the key "thumburl". If put throws, the exception is only
     * printed and the keys added so far are still returned.
     */
    public String toJsonString() {
        JSONObject js = new JSONObject();


        try {
            js.put("type", W18Global.W18_TYPE_REFRESH_FILE_THUMB);
            js.put("name", name);
            js.put("size", size);
            js.put("thumburl", thumbPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }

    /**
     * All three notify methods do nothing when no listener has been set, so a task can run without
     * one. Callbacks run on whatever thread runs this task.
     */
    private void notifyDuplicate(ThumbnailTask self,final ThumbnailTask same) {
        if (listener != null) {
            listener.onDuplicate(self,same);
        }
    }

    private void notifyFailed() {
        if (listener != null) {
            listener.onFailed(this);
        }
    }

    private void notifyDone() {
        if (listener != null) {
            listener.onDone(this);
        }
    }

    // ==================== 内部分支实现 ====================
    /** 非 LY 设备：视频走 thumbUrl 下载 / 小视频截帧 / 原视频截帧，图片走 HTTP 下载或本地解码；成功落盘后 {@link #notifyDone}。 */
    private void loadUrlThumb() {

        // The match is a substring test on the uppercased name, so "clip.mp4" and "a.MOV.jpg" both
        // count as videos here.
        boolean isvideo = name.toUpperCase().contains(".MP4");
        if (name.toUpperCase().contains(".MOV")) {
            isvideo = true;
        }


        // In size-only mode the task reports success right after the probe, even when resolveSize
        // returned -1.
        if (sizeOnly) {
            size = resolveSize();
            notifyDone();
            return;
        }

        if (isvideo) {
            Logger.log("XFExtRunnable", "rptest --- get video size start:"+name);
            size = resolveSize();
            Logger.log("XFExtRunnable", "rptest --- get size end:"+name);
            // A size of 0 or -1 ends the video path before any thumbnail attempt. This happens for
            // a missing local file, a failed request or an absent Content-Length.
            if (size <= 0) {
                Logger.log("XFExtRunnable", "thumbtest - 直接失败size小于等于0"+name);
                Logger.log("XFExtRunnable", "size <= 0");
                notifyFailed();
                return;
            }
            // The two flags are set together. Each later source is tried only while both are
            // false, which gives the fallback order thumbUrl, then smallVideoUrl, then url.
            boolean isSuccess = false;
            boolean iscreate = false;
            FileOutputStream download = null;
            // Because && binds tighter than ||, this block is entered when either thumbUrl or
            // smallVideoUrl is non-empty.
            if(thumbUrl !=  null && !"".equals(thumbUrl) || (smallVideoUrl !=  null && !"".equals(smallVideoUrl))) {
                if(thumbUrl !=  null && !"".equals(thumbUrl)) {
                    Logger.log("XFExtRunnable","thumbtest - 从缩略图获取缩略图开始"+name+" thumbUrl:"+thumbUrl);
                    // The download goes to a temporary file first. With cacheDir "/c", name
                    // "v.MP4" and 200x200 it is "/c/v.MP4_tmbtmp_200x200", and the final thumbnail
                    // is "/c/v.MP4+200x200".
                    String path_tmp = cacheDir + File.separator + name + "_tmbtmp_" + width + "x" + height;
                    File tmp_file = new File(path_tmp);
                    File parentFile = tmp_file.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    InputStream io = null;
                    HttpURLConnection urlConnection = null;
                    try {
                        // The stream below opens in append mode, so any leftover temp file is
                        // deleted and recreated first to make the download start from an empty
                        // file.
                        if (tmp_file.exists()) {
                            tmp_file.delete();
                        }
                        tmp_file.createNewFile();
                        Logger.log("XFExtRunnable", "rptest --- get video thumburl start:"+name );
                        URL url = new URL(thumbUrl);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        download = new FileOutputStream(path_tmp, true);

                        urlConnection.setRequestProperty("User-Agent", "NetFox");
                        // 通过HTTP协议断点续传的定位下载
                        urlConnection.setRequestProperty("RANGE", "bytes=0-");
                        // 连接超时设置为5秒
                        urlConnection.setConnectTimeout(5 * 1000);
                        // 读取超时设置为5秒
                        urlConnection.setReadTimeout(5 * 1000);
                        io = urlConnection.getInputStream();

                        byte[] buf = new byte[1024 * 4];
                        int ch = -1;
                        Logger.log("XFExtRunnable", "rptest --- get video thumburl start:"+name +" 111111111");
                        // Copies the response in 4 KiB chunks until read returns -1 at end of
                        // stream.
                        while ((ch = io.read(buf)) != -1) {
                            download.write(buf, 0, ch);
                        }
                        Logger.log("XFExtRunnable", "rptest --- get video thumburl start:"+name +" 2222222");

                        Bitmap cutBitmap = decodeScaled(path_tmp,width,height);
                        if (cutBitmap == null) {
                            isSuccess = false;
                            iscreate = false;
                            Logger.log("XFExtRunnable", "cutBitmap == null name:"+name);
                            Logger.log("XFExtRunnable","thumbtest -  从缩略图失败-转换缩略图失败"+name);
                        } else {
                            thumbPath = cacheDir + File.separator + name + "+" + width + "x" + height;
                            saveBitmap(cutBitmap, thumbPath, false);
                            // The temp file is removed only on success. After a decode failure or
                            // an IOException it stays on disk until the next attempt deletes it
                            // before downloading again.
                            tmp_file.delete();
                            cutBitmap.recycle();
                            isSuccess = true;
                            iscreate = true;

                            Logger.log("XFExtRunnable", "rptest --- get video thumburl end:"+name);
                            // Done is reported inside the try, so the listener hears of success
                            // before the finally block closes the connection and streams.
                            notifyDone();
                            Logger.log("XFExtRunnable","thumbtest -  从缩略图成功"+name);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        iscreate = false;
                        Logger.log("XFExtRunnable","thumbtest -  从缩略图失败-exception"+name);
                        isSuccess =false;
                    } finally {
                        // Cleanup runs on every exit: the connection is disconnected, then the
                        // input and the output are closed, and errors from closing are ignored.
                        if (urlConnection != null) {
                            Logger.log("XFExtRunnable", "run finally? --- "+name );
                            urlConnection.disconnect();
                        }

                        if (io != null) {
                            try {
                                io.close();
                            } catch (IOException e) {
                            }
                        }
                        if (download != null) {

                            try {
                                download.flush();

                                download.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }

                // Runs when the thumbUrl step was skipped or failed. Its failure is not reported,
                // so the full-video step below still gets a chance.
                if (!isSuccess && !iscreate) {
                    if(smallVideoUrl !=  null
                            && !"".equals(smallVideoUrl)) {
                        Logger.log("XFExtRunnable","thumbtest -  从小分辨率视频获取开始."+name);
                        // extractVideoFrame turns a bad source or a failed frame grab into null
                        // instead of throwing.
                        Bitmap cutBitmap = extractVideoFrame(smallVideoUrl, width, height);
                        if (cutBitmap == null) {
                            isSuccess = false;
                            Logger.log("XFExtRunnable","thumbtest -  从小分辨率失败--createvideothumbail nill!"+name);
                            Logger.log("XFExtRunnable", "createVideoThumbnail by secvideourl cutBitmap == null");
                        } else {
                            thumbPath = cacheDir + File.separator + name + "+" + width + "x" + height;
                            Logger.log("XFExtRunnable", "path_cache:" + thumbPath );
                            saveBitmap(cutBitmap, thumbPath, false);
                            cutBitmap.recycle();
                            isSuccess = true;

                            Logger.log("XFExtRunnable", "success!");
                            notifyDone();
                            Logger.log("XFExtRunnable", "rptest --- get video thumb by sec video end name:"+ name);
                            Logger.log("XFExtRunnable","thumbtest -  从小分辨率成功"+name);
                        }
                    }
                }
            }

             // This is the last resort for videos and the only step that reports failure. Each
             // video run therefore ends with exactly one done or failed callback.
             if (!isSuccess && !iscreate) {
                Logger.log("XFExtRunnable","thumbtest - 总有视频  缩略图没有 小视频没有！！！ "+name);
                Bitmap cutBitmap = extractVideoFrame(url,width,height);
                if (cutBitmap == null) {
                    isSuccess = false;
                    Logger.log("XFExtRunnable","thumbtest - 总有视频  缩略图没有 小视频没有！！！ error cutbitmapnulll"+name);
                    Logger.log("XFExtRunnable", "cutBitmap == null");
                    notifyFailed();
                } else {
                    thumbPath = cacheDir + File.separator + name + "+" + width + "x" + height;
                    Logger.log("XFExtRunnable", "path_cache:" + thumbPath );
                    saveBitmap(cutBitmap, thumbPath, false);
                    cutBitmap.recycle();
                    isSuccess = true;

                    Logger.log("XFExtRunnable", "success!");
                    notifyDone();
                    Logger.log("XFExtRunnable", "rptest --- get video thumb end name:"+ name);
                    Logger.log("XFExtRunnable","thumbtest - 总有视频  缩略图没有 小视频没有 - 最后也成功了！！！"+name);
                }
            }

        } else {
            // Non-video files whose url contains "http" anywhere are downloaded. All other
            // non-video files are decoded from a local path.
            if (!isvideo && url.contains("http")) {
                String path_tmp = cacheDir + File.separator + name + "_tmbtmp_" + width + "x" + height;
                File tmp_file = new File(path_tmp);
                File parentFile = tmp_file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                try {
                    if (tmp_file.exists()) {
                        tmp_file.delete();
                    }
                    // If the temp file cannot be created, failure is reported before any network
                    // request is made.
                    tmp_file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    notifyFailed();
                    return;
                }
                // The size is probed over its own connection before the image download begins.
                size = resolveSize();

                InputStream io = null;
                HttpURLConnection urlConnection = null;
                FileOutputStream download = null;
                try {
                    Logger.log("XFExtRunnable", "rptest --- get picture thumb start:" + name);
                    URL url = null;
                    // A null or empty thumbUrl means the full image at url is downloaded and scaled
                    // down.
                    if (this.thumbUrl == null || "".equals(this.thumbUrl)) {
                        url = new URL(this.url);
                        Logger.log("XFExtRunnable", "rptest --- get picture thumb start:" + name +" use url:" + this.url);
                    } else {
                        url = new URL(this.thumbUrl);
                        Logger.log("XFExtRunnable", "rptest --- get picture thumb start:" + name +" use thumburl:" + this.thumbUrl);
                    }

                    urlConnection = (HttpURLConnection) url.openConnection();
                    download = new FileOutputStream(path_tmp, true);

                    urlConnection.setRequestProperty("User-Agent", "NetFox");
                    // 通过HTTP协议断点续传的定位下载
                    urlConnection.setRequestProperty("RANGE", "bytes=0-");
                    // 连接超时设置为5秒
                    urlConnection.setConnectTimeout(5 * 1000);
                    // 读取超时设置为5秒
                    urlConnection.setReadTimeout(5 * 1000);
                    io = urlConnection.getInputStream();

                    byte[] buf = new byte[1024 * 4];
                    int ch = -1;
                    while ((ch = io.read(buf)) != -1) {
                        download.write(buf, 0, ch);
                    }


                    // Scales the downloaded file. A null result reports failure, and the return
                    // still runs the finally cleanup.
                    Bitmap cutBitmap =  decodeScaled(path_tmp,width,height);
                    if (cutBitmap == null) {
                        Logger.log("XFExtRunnable", "cutBitmap == null");
                        notifyFailed();
                        return;
                    } else {
                        thumbPath = cacheDir + File.separator + name + "+" + width + "x" + height;
                        saveBitmap(cutBitmap, thumbPath, false);
                        tmp_file.delete();
                        cutBitmap.recycle();
                    }
                    Logger.log("XFExtRunnable", "rptest --- get picture thumb end:" + name);

                } catch (MalformedURLException e) {
                    // MalformedURLException and SocketTimeoutException are subclasses of
                    // IOException, so they must be caught before it. Every catch reports failure
                    // and returns, which skips the notifyDone at the end of the branch.
                    e.printStackTrace();
                    notifyFailed();
                    return;
                } catch (SocketTimeoutException e) {
                    Logger.log("XFExtRunnable", "rptest --- time our exception:" + name);
                    e.printStackTrace();
                    notifyFailed();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    notifyFailed();
                    return;
                } finally {
                    // Releases the connection and both streams on every path, including the early
                    // returns inside the try.
                    if (urlConnection != null) {
                        Logger.log("XFExtRunnable", "run finally? --- "+name );
                        urlConnection.disconnect();
                    }

                    if (io != null) {
                        try {
                            io.close();
                        } catch (IOException e) {
                        }
                    }
                    if (download != null) {
                        try {
                            download.flush();
                            download.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else if (!isvideo && !url.contains("http")) {

                // Here url is used directly as a file path: the image is decoded in place with no
                // temp copy, and the size is the file length, which is 0 for a missing file.
                Logger.log("XFExtRunnable", "local jpg --- url:" + url);
                size = resolveSize();

                Bitmap cutBitmap =  decodeScaled(url,width,height);
                if (cutBitmap == null) {
                    Logger.log("XFExtRunnable", "cutBitmap == null");
                    notifyFailed();
                    return;
                }
                thumbPath = cacheDir + File.separator + name + "+" + width + "x" + height;
                saveBitmap(cutBitmap, thumbPath, false);
                cutBitmap.recycle();
            }
            // The two image branches cover every non-video case, so a run that reaches this line
            // has either written a thumbnail or already returned after reporting failure.
            notifyDone();
        }



    }

    /** LY 设备：通过 SDK 获取缩略图并写入 {@link #cacheDir}。 */
    private void loadLyThumb() {
        // On this path only ".MOV" marks a video, so an ".MP4" name is handled like a photo when
        // choosing between thumbnail and quickview.
        boolean isVideo = name.toUpperCase().contains(".MOV");
        // The size source depends on thumbUrl: "tutk" URLs ask the device's file index, and
        // anything else, or none, probes url directly.
        if (thumbUrl != null && thumbUrl.contains("tutk")) {
            // The size source depends on the URL: a "tutk" URL asks the device helper by name, and
            // any other URL, or none, is probed through url.
            size = querySize();
        } else {
            size = resolveSize();
        }

        // Size-only mode stops after the size lookup, for either size source.
        if (sizeOnly) {
            notifyDone();
            return;
        }

        if (thumbUrl != null && thumbUrl.contains("tutk")) {
            Logger.log("XFExtRunnable", "thumbly - 从缩略图获取缩略图开始" + name + " thumbUrl:" + thumbUrl );
            try {
                DeviceController toolUtil = controller.toolUtil;
                // A device object that is not a CameraState throws ClassCastException here. The
                // catch below turns that into the final onFailed.
                CameraState camera = (CameraState) toolUtil.device;
                ICatchFile file = toolUtil.searchHelper.getFile(name);
                ICatchCameraPlayback session = camera.cameraPlayback;

                if(file != null && session != null) {
                    Logger.log("XFExtRunnable", "thumbly - lydownloadthumb start -" + name + " thumbUrl:" + thumbUrl );
                    ICatchFrameBuffer iCatchFrameBuffer = null;
                    // Sizes below 500 pixels and videos use getThumbnail, while larger photos use
                    // getQuickview. For example, a width of 200 gives a thumbnail and an 800-wide
                    // photo gives a quickview.
                    if (width < 500 || isVideo) {
                        iCatchFrameBuffer = session.getThumbnail(file);
                    } else {
                        iCatchFrameBuffer = session.getQuickview(file);
                    }

                    if (iCatchFrameBuffer != null) {
                        BitmapFactory.Options option = new BitmapFactory.Options();

                        Bitmap bitmap = BitmapFactory.decodeByteArray(iCatchFrameBuffer.getBuffer(), 0, iCatchFrameBuffer.getBuffer().length, option);

                        // When the width is at least 500, the decoded image is saved at its own
                        // size with no scaling or cropping to width x height.
                        if (width >= 500) {
                            thumbPath = cacheDir + File.separator + name + "+" + width + "x" + height;
                            saveBitmap(bitmap, thumbPath, false);

                            bitmap.recycle();
                            Logger.log("XFExtRunnable", "thumbly - get thumburl end:" + name + " save quickview~~~");
                            notifyDone();
                            return;
                        }

                        // Smaller targets go through a temp file so that decodeScaled can
                        // subsample and crop from disk, just like the downloaded images.
                        String path_tmp = cacheDir + File.separator + name + "_tmbtmp_" + width + "x" + height;
                        File tmp_file = new File(path_tmp);

                        File parentFile = tmp_file.getParentFile();

                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                        saveBitmap(bitmap, path_tmp, false);
                        bitmap.recycle();

                        Bitmap cutBitmap = decodeScaled(path_tmp,width,height);

                        // A failed crop only deletes the temp file and then falls through to the
                        // onFailed below, after the else.
                        if (cutBitmap == null) {
                            Logger.log("XFExtRunnable", "thumbly - cutBitmap == null从缩略图失败-转换缩略图失败 " + name);
                            tmp_file.delete();
                        } else {
                            thumbPath = cacheDir + File.separator + name + "+" + width + "x" + height;
                            saveBitmap(cutBitmap, thumbPath, false);

                            tmp_file.delete();
                            cutBitmap.recycle();
                            Logger.log("XFExtRunnable", "thumbly - get thumburl end:" + name );
                            notifyDone();
                            return;
                        }
                    }  else {
                        Logger.log("XFExtRunnable", "thumbly - lydownloadthumb error!!! get buffer null" + name + " thumbUrl:" + thumbUrl );
                    }

                    notifyFailed();
                    return;

                } else {
                    Logger.log("XFExtRunnable", "iCatchFile or iCatchCameraPlayback is null" );
                    notifyFailed();
                    return;
                }

            } catch (Exception e) {
                // Any exception from the device helper, the SDK or decoding is logged here and
                // then falls through to the onFailed at the end of the method.
                e.printStackTrace();
                Logger.log("XFExtRunnable", "thumbly - Exception - " + name );
            }

        }  else {
            Logger.log("XFExtRunnable", "thumbly - unknown uri do not contains tutk - " +name);
        }

        // This is reached only after an exception inside the SDK block, or when thumbUrl is null
        // or does not contain "tutk".
        notifyFailed();
    }

    /**
     * Both values are divisors in decodeScaled and are part of the cache file names, so they have
     * to be positive before a thumbnail is built.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setListener(ThumbnailListener listener) {
        this.listener = listener;
    }

    /**
     * Width and height become -1 whatever the flag value, so a later setSize is needed to get back
     * real dimensions.
     */
    public void setSizeOnly(boolean sizeOnly) {
        this.sizeOnly = sizeOnly;
        this.width = this.height = -1;
    }

    // getter
    public int getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    /**
     * 从设备的文件索引查询大小。
     */
    private long querySize() {
        // Returns whatever the device's file search reports for this name, with no fallback to
        // probing url.
        long l = controller.toolUtil.searchHelper.getFileSize(name);
        Logger.log("XFExtRunnable", "name: "+ name + " size:" + l);
        return l;
    }

    /** 本地文件取文件长度，网络文件取 Content-Length；失败返回 -1。 */
    private long resolveSize() {
        long sz = -1;
        // Local files use File.length, which gives 0 for a missing file. URLs use the response's
        // Content-Length.
        if (!url.contains("http")) {
            sz = new File(url).length();
        } else {

            HttpURLConnection httpURLConnection = null;
            try {
                URL fileUrl = new URL(url);
                httpURLConnection = (HttpURLConnection) fileUrl.openConnection();
                // getContentLength sends the request implicitly and returns -1 when the header is
                // absent or does not fit in an int. Any exception leaves sz at -1.
                int size = httpURLConnection.getContentLength();
                sz = size;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (httpURLConnection != null) {
                    Logger.log("XFExtRunnable", "run finally file size? --- "+name );
                    httpURLConnection.disconnect();
                }
            }
        }
        Logger.log("XFExtRunnable", "name: "+ name + " size:" + sz);

        return sz;
    }

    /**
     * Replaces any existing file at path and creates missing parent directories. Every call in
     * this class passes false, so thumbnails are always written as JPEG at quality 100.
     */
    private void saveBitmap(Bitmap bitmap, String path, boolean ispng) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        if (ispng) {
            format = Bitmap.CompressFormat.PNG;
        }
        bitmap.compress(format, 100, fos);
        try {
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 先按 inJustDecodeBounds 量尺寸，再降采样解码并 {@link ThumbnailUtils#extractThumbnail} 裁剪到请求尺寸，
     * 避免对超大原图直接解码。
     */
    private Bitmap decodeScaled(String path, int w, int h) {
        // Measures the image first so that a large source is subsampled while decoding. For
        // example, 4000x3000 scaled to 200x200 gives ratios 20 and 15. The smaller one, 15, keeps
        // both decoded sides at least as large as the target (266x200). An image smaller than the
        // target gives a ratio of 0, which becomes a sample size of 1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        int realHeight = options.outHeight;
        int realWidth = options.outWidth;
        int widthRatio = realWidth / w;
        int heightRatio = realHeight / h;

        int ratio = widthRatio < heightRatio ? widthRatio : heightRatio;

        options.inSampleSize = ratio > 0 ? ratio : 1;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        // Scales and center-crops to exactly w x h, and the recycle option lets the intermediate
        // decoded bitmap be freed.
        Bitmap cutBitmap = ThumbnailUtils.extractThumbnail(decoded, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return cutBitmap;
    }

    /** 用 {@link MediaMetadataRetriever} 取视频一帧并裁剪到指定尺寸；失败返回 null。 */
    private Bitmap extractVideoFrame(String path, int width, int height) {
        Bitmap bitmap = null;
        Bitmap bitmapThumbnail = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote sources are opened with an empty header map, and local ones by absolute file
            // path.
            if (path.contains("http")) {
                retriever.setDataSource(path, new HashMap());
            } else {
                retriever.setDataSource(new File(path).getAbsolutePath());
            }
            // Without a time argument, the retriever chooses which frame to return.
            bitmap = retriever.getFrameAtTime();

        } catch (RuntimeException ex) {
            // 数据源无效或取帧失败时返回 null
        } finally {
            try {
                // The retriever is released on every path, and errors from release are ignored.
                retriever.release();
            } catch (Exception e) {
            }
        }
        if (bitmap==null) {
            return bitmap;
        }
        bitmapThumbnail=ThumbnailUtils.extractThumbnail(bitmap, width, height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmapThumbnail;
    }

    @Override
    public String toString() {
        // The labels in this output keep the names path_dir_cache and path_cache, which differ
        // from the field names. It is used only for logging.
        return "XFExtRunnable{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", size=" + size +
                ", path_dir_cache='" + cacheDir + '\'' +
                ", path_cache='" + thumbPath + '\'' +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
