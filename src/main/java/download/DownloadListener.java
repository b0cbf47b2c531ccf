package download;

/**
 * Receives a task's events: 100 success, 101 cancel, 102 fail, 103 start, 104 progress, 105 speed.
 */
public interface DownloadListener {
    void onStateChanged(int what, DownloadTask task);
}
