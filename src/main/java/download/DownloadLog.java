package download;

public abstract class DownloadLog extends app.log.Logger {
}
