/*
 * Queues file downloads and relays their state to a W18DLToolCallbackListener. downloadFile skips
 * a file name already in tasks, adds a DownloadTask and submits it to a single-thread executor, so
 * downloads run one at a time in submission order. Each task reports back through onStateChanged,
 * which dispatches by code to the callback methods. A start sets currentTask, while success,
 * cancel and fail clear it and remove the task from tasks.
 */
package download;

import app.camera.DeviceController;
import app.log.Logger;
import devicestate.CameraState;

import com.lanterel.api.W18DLToolCallbackListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager implements DownloadListener {
    private static String TAG = "XFDLTool";
    private final int concurrency = 2;
    /**
     * Set on start and cleared on success, cancel or fail; exitDownload cancels it.
     */
    private DownloadTask currentTask;
    private W18DLToolCallbackListener callback;
    private DeviceController toolUtil = null;
    private boolean downloading = false;
    /**
     * Every queued or running task, used to refuse a second request for the same file name.
     */
    private List tasks = Collections.synchronizedList(new LinkedList());
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private void callbackCancel(DownloadTask task) {
        Logger.log(TAG, "callbackDLCancel() DL_NAME = " + task.getInfo().getFileName());
        this.currentTask = null;
        // The callback runs while the list lock is held, after the removal and before downloadFile
        // or isTaskQueued can get in.
        synchronized (this.tasks) {
            this.tasks.remove(task);
            if (this.callback != null) {
                this.callback.downloadCancelRtn(task.getInfo().getFileName());
            }
        }
    }

    private void callbackFail(DownloadTask task) {
        Logger.log(TAG, "callbackDLFail() DL_NAME = " + task.getInfo().getFileName());
        this.currentTask = null;
        synchronized (this.tasks) {
            this.tasks.remove(task);
            if (this.callback != null) {
                this.callback.downloadFailRtn(task.getInfo().getFileName());
            }
        }
    }

    /**
     * Matches on file name only, so a request whose name is already listed is dropped even if its
     * URL or local path differs.
     */
    private boolean isTaskQueued(DownloadInfo download) {
        synchronized (this.tasks) {
            int size = this.tasks.size();
            if (size <= 0) {
                return false;
            }
            boolean flag = false;
            for (int i = 0; i < size; i++) {
                DownloadTask task = (DownloadTask) this.tasks.get(i);
                if (download.getFileName().equals(task.getInfo().getFileName())) {
                    flag = true;
                    break;
                }
            }
            return flag;
        }
    }

    public void downloadFile(DownloadInfo download) {
        Logger.log(TAG, "downloadFile() dlFile.DL_NAME = " + download.getFileName());
        this.downloading = false;
        if (isTaskQueued(download)) {
            Logger.log(TAG, "downloadFile() dlFile.DL_NAME = " + download.getFileName() + " EXIST!");
            return;
        }
        DownloadTask task = new DownloadTask(download, this);
        // Only when the controller's device type is "LY" does the task get a local file and a
        // playback object; otherwise it is queued without them.
        if (this.toolUtil == null || !this.toolUtil.deviceInfo.devType.equals("LY")) {
            Logger.log(TAG, "downloadFile() toolutil null!!!");
        } else {
            // The last path segment of the URL names the file to look up, so a/b/clip.mp4 gives
            // clip.mp4; String.split drops trailing empty strings, so a URL ending in / yields its
            // last directory name.
            String[] as = download.getUrl().split("/");
            String fileName = as[as.length - 1];
            task.setFile(toolUtil.searchHelper.getFile(fileName));
            task.setPlayback(((CameraState) toolUtil.device).cameraPlayback);
        }
        // Adding and submitting under one lock keeps the list and the executor queue in the same
        // order; a null executor left by exitDownload is replaced here.
        synchronized (this.tasks) {
            this.tasks.add(task);
            if (this.executor == null) {
                this.executor = Executors.newSingleThreadExecutor();
            }
            this.executor.submit(task);
        }
    }

    public void addDownload(String name, String url, String localFile) {
        DownloadInfo download = new DownloadInfo(name, url, localFile);
        downloadFile(download);
    }

    @Override
    public void onStateChanged(int what, DownloadTask task) {
        // Codes 100 to 105 mean success, cancel, fail, start, progress and speed; any other code
        // is ignored.
        switch (what) {
            case 100:
                this.callbackSuccess(task);
                break;
            case 101:
                this.callbackCancel(task);
                break;
            case 102:
                this.callbackFail(task);
                break;
            case 103:
                this.callbackStart(task);
                break;
            case 104:
                this.callbackProgress(task);
                break;
            case 105:
                this.callbackSpeed(task);
        }

    }

    /**
     * shutdownNow interrupts the running task and discards queued ones. The running task leaves
     * the list through its own fail callback; each discarded one gets a cancel callback here, so
     * its name can be requested again.
     */
    public void exitDownload() {
        Logger.log(TAG, "exitDownload()");
        // Read once, so the loop below skips exactly the task that was cancelled, even if a
        // callback changes currentTask meanwhile.
        DownloadTask running = this.currentTask;
        if (running != null) {
            running.cancelDownload();
        }
        if (this.executor != null) {
            this.executor.shutdownNow();
            this.executor = null;
        }
        // toArray takes a copy, so callbackCancel can remove entries while the loop runs.
        for (Object task : this.tasks.toArray()) {
            if (task != running) {
                callbackCancel((DownloadTask) task);
            }
        }
    }

    /**
     * Progress and speed reports leave the task list and currentTask unchanged.
     */
    private void callbackProgress(DownloadTask task) {
        Logger.log(TAG, "callbackDLProgress() DL_NAME = " + task.getInfo().getFileName() + " progress = " + task.getInfo().getProgress());
        if (this.callback != null) {
            this.callback.downloadProgressRtn(task.getInfo().getFileName(), task.getInfo().getProgress());
        }
    }

    private void callbackSpeed(DownloadTask task) {
        Logger.log(TAG, "callbackDLSpeed() DL_NAME = " + task.getInfo().getFileName() + " speed = " + task.getInfo().getSpeed());
        if (this.callback != null) {
            this.callback.downloadSpeedRtn(task.getInfo().getFileName(), task.getInfo().getSpeed());
        }
    }

    private void callbackStart(DownloadTask task) {
        Logger.log(TAG, "callbackDLStart() DL_NAME = " + task.getInfo().getFileName());
        // The list is not touched here, since the task was added when it was queued.
        this.currentTask = task;
        if (this.callback != null) {
            this.callback.downloadStartRtn(task.getInfo().getFileName());
        }
    }

    private void callbackSuccess(DownloadTask task) {
        Logger.log(TAG, "callbackDLSuccess() DL_NAME = " + task.getInfo().getFileName());
        this.currentTask = null;
        synchronized (this.tasks) {
            this.tasks.remove(task);
            if (this.callback != null) {
                this.callback.downloadSuccessRtn(task.getInfo().getFileName(), task.getInfo().getFilePath());
            }
        }
    }

    public void setToolUtil(DeviceController toolUtil) {
        this.toolUtil = toolUtil;
    }

    public void setCallback(W18DLToolCallbackListener callback) {
        this.callback = callback;
    }
}
