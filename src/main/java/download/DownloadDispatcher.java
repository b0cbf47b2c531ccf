package download;

public interface DownloadDispatcher extends DownloadListener {
    void dispatchCallback(int what, DownloadTask task);

    @Override
    default void onStateChanged(int what, DownloadTask task) {
        dispatchCallback(what, task);
    }
}
