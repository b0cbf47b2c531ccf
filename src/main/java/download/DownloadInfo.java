package download;

/**
 * The data of one download: the local name, the URL, the folder it is saved in, and what the task
 * reports back while it runs (progress, bytes in the last second, the final path).
 */
public class DownloadInfo {
    private String name;
    private String url;
    private String savePath;
    private long fileSize = 0;
    private float progress = 0;
    private long sizeInSec = 0;
    private String filePath = "";

    public DownloadInfo(String name, String url, String savePath) {
        this.name = name;
        this.url = url;
        this.savePath = savePath;
    }

    public String getFileName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    /**
     * Nothing sets it, so it is 0 and DownloadTask relies on the server's Content-Length.
     */
    public long getFileSize() {
        return fileSize;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Bytes read since the previous progress report.
     */
    public long getSpeed() {
        return sizeInSec;
    }

    public void setSizeInSec(long sizeInSec) {
        this.sizeInSec = sizeInSec;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The final path of the downloaded file, set by the task before it reports success.
     */
    public String getFilePath() {
        return filePath;
    }
}
