/*
 * Callbacks through which a thumbnail task reports duplicate, done or failed.
 */
package app.thumbnail;

public interface ThumbnailListener {
    void onDuplicate(ThumbnailTask task, ThumbnailTask dupTask);

    void onDone(ThumbnailTask task);

    void onFailed(ThumbnailTask task);
}
