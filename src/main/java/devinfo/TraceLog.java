package devinfo;

public abstract class TraceLog extends app.log.Logger {
}
