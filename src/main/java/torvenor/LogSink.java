package torvenor;

/** Where SrtpLog writes its lines, one method a level. */
public interface LogSink {

    void error(String text);

    void warn(String text);

    void info(String text);

    void debug(String text);

    void verbose(String text);
}
