/*
 * Wraps a FileProtocol data source with setup and post-processing chosen by the connected camera's
 * type. reset must run first: it creates the lookup maps, then either downloads the camera's index
 * database into storageDir (V3, V316, MSTAR01) or hands the camera's playback client to the data
 * source (LY). Each fetch takes a JSON array from the data source and passes it, in place, through
 * URL rewriting, thumbnail and size caching, and LY file indexing. The maps and the ready flag are
 * shared between these steps and the download callbacks.
 */
package lorbelix;

import devicestate.CameraState;

import app.camera.AppConfig;
import app.camera.DeviceController;

import app.file.V316File;
import app.file.V3File;

import app.protocol.FileProtocol;

import com.icatchtek.control.customer.ICatchCameraSession;
import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;
import com.icatchtek.reliant.customer.type.ICatchFile;
import com.lanterel.api.W18DLToolCallbackListener;

import download.DownloadInfo;
import download.DownloadManager;

import data.MstarFileIndexDb;
import data.V316FileIndexDb;
import data.V3FileIndexDb;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the file list of the connected device, picking the source and path rules by device type.
 * Every fetch returns null and getCount returns -1 until the download callback or the LY branch of
 * openDatabase sets ready.
 */
public class FileDataPool {
    private final String tag = "XFFileDataPool";

    private FileProtocol dataSource;
    private DownloadManager downloader;
    private DeviceController context;
    /**
     * Taken from deviceInfo.devType; it selects every per-type branch, such as "V3", "V316",
     * "MSTAR01" or "LY".
     */
    private String productType;
    private String storageDir;

    /**
     * Maps file name to full thumbnail URL. Only putThumbUrl fills it, and cacheThumbsAndSizes
     * uses it to skip names already resolved. Like the next two maps, it is null until reset
     * creates it.
     */
    private Map thumbUrls;
    /**
     * Maps file name to size; it is filled only for MSTAR01 lists.
     */
    private Map fileSizes;
    /**
     * Maps file name to ICatchFile; it is filled only for LY lists and read by getFile and
     * getFileSize.
     */
    private Map files;

    private boolean ready = false;
    private final String dbName = "xfdb";

    /**
     * A result of -1 means not loaded yet, which callers can tell apart from a real count of 0.
     */
    public int getCount() {
        if (!ready) {
            return -1;
        }
        int count = dataSource.getCount();
        return count;
    }

    public JSONArray fetchAll() {
        if (!ready) {
            return null;
        }
        JSONArray jArray = dataSource.getFiles();
        // URLs are rewritten before thumbnails are requested. All three steps change the array in
        // place, and that same array is returned.
        adaptProductType(jArray);
        cacheThumbsAndSizes(jArray);
        adaptLyFile(jArray);
        return jArray;
    }

    public ICatchFile getFile(String name) {
        // The null check is needed because files stays null until reset has run.
        if (null != files && files.containsKey(name)) {
            ICatchFile f = (ICatchFile) files.get(name);
            return f;
        }
        return null;
    }

    public JSONArray fetchRange(int index, int count) {
        if (!ready) {
            return null;
        }
        JSONArray jArray = dataSource.getPage(index, count);
        adaptProductType(jArray);
        cacheThumbsAndSizes(jArray);
        adaptLyFile(jArray);
        return jArray;
    }

    /**
     * Only for LY. Stores the ICatchFile carried under "opt1", keyed by file name, so getFile and
     * getFileSize can find it later.
     */
    private void adaptLyFile(JSONArray jArray) {
        AppConfig.log(tag, "handleAdaptLYFile()");
        if (!productType.equals("LY")) {
            return;
        }

        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jObj = jArray.getJSONObject(i);
                if (jObj.has("name")) {
                    String fileName = jObj.getString("name");
                    // The first ICatchFile seen for a name is kept; later entries with that name
                    // are ignored until reset clears the map.
                    if (!files.containsKey(fileName) && jObj.has("opt1")) {
                        ICatchFile icf = (ICatchFile) jObj.get("opt1");
                        files.put(fileName, icf);
                    }
                }
            } catch (Exception e) {
                // A malformed entry is logged and skipped, and the loop goes on with the next one.
                AppConfig.log(tag, "handleAdaptLYFile() find error!!!" + e.toString());
            }
        }
    }

    public JSONArray fetchRecent(int count) {
        if (!ready) {
            return null;
        }
        JSONArray jArray = dataSource.getItems(count);
        adaptProductType(jArray);
        cacheThumbsAndSizes(jArray);
        adaptLyFile(jArray);
        return jArray;
    }

    /**
     * Returns 0 for names not recorded, which covers every non-LY device, since only the LY path
     * fills files.
     */
    public long getFileSize(String fileName) {
        long ret = 0;
        if (null != files && files.containsKey(fileName)) {
            ICatchFile mf = (ICatchFile) files.get(fileName);
            return mf.getFileSize();
        }
        return ret;
    }

    private void adaptProductType(JSONArray jArray) {
        AppConfig.log(tag, "handleAdaptProductType()");
        // Nothing is changed unless the device type is V316 and the model string is HJX.
        if (!productType.equals("V316"))
            return;

        // This is deviceInfo.productType, the model, unlike the field productType, which holds
        // devType.
        String model = this.context.deviceInfo.productType;
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jObj = jArray.getJSONObject(i);

                if (productType.equals("V316")) {
                    if (model.equals("HJX")) {
                        String oldValue = "/mnt/extsd/DCIM/100MEDIA/";
                        String newValue = "/mnt/extsd/DCIM/.thumb/";
                        if (jObj.has("url_sec_video")) {
                            String url2 = jObj.getString("url_sec_video");
                            if (!"".equals(url2)) {
                                // Example: "/mnt/extsd/DCIM/100MEDIA/A001.MP4" becomes
                                // "/mnt/extsd/DCIM/.thumb/A001.MP4"; empty values are left
                                // unchanged.
                                url2 = url2.replace(oldValue, newValue);
                                jObj.put("url_sec_video", url2);
                                AppConfig.log(tag, "handleAdaptProductType() --- " + url2);
                            }
                        } else {
                            AppConfig.log(tag, "handleAdaptProductType() --- no url_sec_video");
                        }

                        if (jObj.has("url_thumb_pic")) {
                            String url2 = jObj.getString("url_thumb_pic");
                            if (!"".equals(url2)) {
                                url2 = url2.replace(oldValue, newValue);
                                jObj.put("url_thumb_pic", url2);
                                AppConfig.log(tag, "handleAdaptProductType() --- " + url2);
                            }
                        } else {
                            AppConfig.log(tag, "handleAdaptProductType() --- no url_thumb_pic");
                        }
                    }
                }
            } catch (Exception e) {
                AppConfig.log(tag, "handleAdaptProductType() find error!!!" + e.toString());
            }
        }
    }

    public void putThumbUrl(String fileName, String url) {
        if (productType.equals("V316")) {
            // Builds an absolute URL by appending the relative url to the base that
            // AppConfig.camera returns. For device types other than V316 and V3 the call does
            // nothing.
            String url2 = AppConfig.camera("http://192.168.10.1:8082/file/media") + url;
            this.thumbUrls.put(fileName, url2);
            AppConfig.log(tag, "gMapThumbs:" + this.thumbUrls);
        } else if (productType.equals("V3")) {
            String url2 = AppConfig.camera("http://192.168.100.1:80") + url;
            this.thumbUrls.put(fileName, url2);
            AppConfig.log(tag, "gMapThumbs:" + this.thumbUrls);
        }
    }

    private void cacheThumbsAndSizes(JSONArray jArray) {
        AppConfig.log(tag, "handleSndCmdGetThumbAndSize()");
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jObj = jArray.getJSONObject(i);
                String fileName = jObj.getString("name");
                // Names that already have a URL are skipped. For V316, this means the thumbnail
                // command is sent again on each fetch until putThumbUrl stores a URL for that
                // name.
                if (this.thumbUrls.containsKey(fileName)) {
                    continue;
                }

                if (productType.equals("V3")) {
                    String path = V3File.buildPath(fileName);
                    path.toUpperCase().contains("MP4");
                } else if (productType.equals("V316")) {
                    String path = V316File.buildPath(fileName);
                    context.sendCmdGetThumb(path);
                } else if (productType.equals("MSTAR01")) {
                    // getLong throws when "size" is missing, and the catch below then skips that
                    // entry.
                    long size = jObj.getLong("size");
                    this.fileSizes.put(fileName, size);
                    AppConfig.log(tag, "handleSndCmdGetThumbAndSize() name:" + fileName + " size:" + size);
                }
            } catch (Exception e) {
                // A failure on one entry, such as a missing name, is logged, and the remaining
                // entries are still processed.
                AppConfig.log(tag, "handleSndCmdGetThumbAndSize() find error!!!");
            }
        }
    }

    public FileDataPool(DeviceController context) {
        this.context = context;
        // deviceInfo.devType and rootPath are read once here, so they must be filled in before
        // construction.
        this.productType = this.context.deviceInfo.devType;
        this.storageDir = this.context.rootPath;

        this.downloader = new DownloadManager();
        // downloadListener is a field initializer, so it already exists when the constructor body
        // runs.
        this.downloader.setCallback(downloadListener);

        File dir = new File(storageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        this.dataSource = new FileProtocol(productType);
        String dbPath = this.storageDir + File.separator + this.dbName;
        File f = new File(dbPath);
        // Removes any index database left from an earlier session, so an old file is not read as
        // the current list.
        if (f.exists()) {
            f.delete();
        }
        dataSource.setDbPath(dbPath);
    }

    /**
     * The download outcome decides readiness. Success sets ready and tells the controller the file
     * system was refreshed; failure clears ready and reports the failure. The other events do
     * nothing.
     */
    W18DLToolCallbackListener downloadListener = new W18DLToolCallbackListener() {
        @Override
        public void downloadStartRtn(String fileName) {

        }

        @Override
        public void downloadSuccessRtn(String fileName, String current) {
            AppConfig.log(tag, "fileName:" + fileName);
            ready = true;
            context.notifyFileSysRefreshed();
        }

        @Override
        public void downloadFailRtn(String fileName) {
            AppConfig.log(tag, "fileName:" + fileName);
            ready = false;
            context.notifyFileSysRefreshFailed();
        }

        @Override
        public void downloadProgressRtn(String fileName, float progress) {

        }

        @Override
        public void downloadSpeedRtn(String fileName, long speed) {

        }

        @Override
        public void downloadCancelRtn(String fileName) {

        }
    };

    private void openDatabase() {
        // The old file is deleted before each download, so a failed download leaves no database at
        // the path the data source reads.
        String dbPath = this.storageDir + File.separator + this.dbName;
        File f = new File(dbPath);
        if (f.exists()) {
            f.delete();
        }

        DownloadInfo requestor = null;
        if (productType.equals("V3")) {
            // Each request stores the file under dbName in storageDir, the same path the
            // constructor passed to setDbPath.
            requestor = new DownloadInfo(dbName, AppConfig.camera(V3FileIndexDb.path), this.storageDir);
        } else if (productType.equals("V316")) {
            requestor = new DownloadInfo(dbName, AppConfig.camera(V316FileIndexDb.path), this.storageDir);
        } else if (productType.equals("MSTAR01")) {
            requestor = new DownloadInfo(dbName, AppConfig.camera(MstarFileIndexDb.path), this.storageDir);
        } else if (productType.equals("LY")) {
            // LY cameras list files through the playback client instead of a downloaded database
            DeviceController dc = context;
            CameraState cameras = (CameraState) dc.device;
            ICatchCameraSession session = cameras.cameraSession;
            // Without a session no listing can be made, so readiness is cleared and the failure is
            // reported at once.
            if (session == null) {
                this.ready = false;
                dc.notifyFileSysRefreshFailed();
                return;
            }

            boolean flag = false;
            if (cameras.cameraPlayback == null) {
                try {
                    cameras.cameraPlayback = session.getPlaybackClient();
                    flag = true;
                } catch (IchInvalidSessionException e) {
                    e.printStackTrace();
                    AppConfig.log(tag, "iCatchCameraSession.getPlaybackClient() IchInvalidSessionException error!!!");
                }
            } else {
                flag = true;
            }

            // The final flag depends only on whether a playback client now exists, whether it was
            // just fetched or already held by the camera state.
            flag = (null != cameras.cameraPlayback);
            // setSource is called even with null, which leaves the data source without a client.
            dataSource.setSource(cameras.cameraPlayback);
            if (true == flag) {
                this.ready = true;
                dc.notifyFileSysRefreshed();
            } else {
                this.ready = false;
                dc.notifyFileSysRefreshFailed();
            }
            return;
        } else {
            // For any other device type nothing is started, ready is left unchanged, and the
            // controller is not notified.
            return;
        }
        // Readiness changes only when downloadListener reports success or failure of this
        // download.
        downloader.downloadFile(requestor);
    }

    public int reset() {
        // The existing manager and its callback are reused unless the manager is null.
        if (null == downloader) {
            this.downloader = new DownloadManager();
            this.downloader.setCallback(downloadListener);
        }

        if (null != thumbUrls) {
            this.thumbUrls.clear();
            this.thumbUrls = null;
        }

        if (null != fileSizes) {
            this.fileSizes.clear();
            this.fileSizes = null;
        }
        this.fileSizes = new HashMap();

        if (null != files) {
            this.files.clear();
            this.files = null;
        }

        this.thumbUrls = new HashMap();
        this.files = new HashMap();

        // The maps are recreated before this call, so they exist once ready becomes true and
        // fetches start using them; the LY branch sets ready inside openDatabase itself.
        this.openDatabase();

        // Always returns 0; load results reach the caller through the controller notifications
        // instead.
        return 0;
    }
}
