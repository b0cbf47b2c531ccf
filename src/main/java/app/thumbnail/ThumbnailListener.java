package app.thumbnail;

public interface ThumbnailListener {
    void onDuplicate(ThumbnailTask task, ThumbnailTask dupTask);

    void onDone(ThumbnailTask task);

    void onFailed(ThumbnailTask task);

    default void onSuccess(ThumbnailTask task) {
        onDone(task);
    }

    default void onFailure(ThumbnailTask task) {
        onFailed(task);
    }
}
