/*
 * Static logger that filters messages by one global level and sends them to a replaceable sink,
 * which defaults to stdout. Each public level method returns early when the current level is below
 * its own constant, and otherwise calls log. That method builds the line and picks the sink method
 * that matches the category. The level and sink are shared static state, and setSink changes the
 * output for all later calls.
 */
package torvenor;

/** Logging without external 3rd-party
 */
public class SrtpLog {
  public static final int LEVEL_TRACE = 9;
  public static final int LEVEL_VERBOSE = 5;
  public static final int LEVEL_DEBUG = 4;
  public static final int LEVEL_INFO = 3;
  public static final int LEVEL_WARN = 2;
  public static final int LEVEL_ERROR = 1;
  public static int LEVEL_NONE = 0;
  /**
   * Only errors pass by default; at level 3 (INFO), error, warn and info pass while debug and
   * verbose are dropped.
   */
  private static int level = LEVEL_ERROR;
  private static LogSink sink;
  /**
   * Indexed by level constant, so levelNames[4] is "DEBUG"; TRACE (9) has no entry.
   */
  private static String[] levelNames = new String[]{
    "NONE", "ERROR", "WARN", "INFO", "DEBUG", "VERB"};

    /**
     * Every method prints to stdout with the same "[srtp] " prefix, so only the level name inside
     * the message tells the levels apart.
     */
    private static LogSink createConsoleSink() {
        return new LogSink() {
            @Override
            public void error(String msg) { System.out.println("[srtp] " + msg); }
            @Override
            public void debug(String msg) { System.out.println("[srtp] " + msg); }
            @Override
            public void warn(String msg) { System.out.println("[srtp] " + msg); }
            @Override
            public void verbose(String msg) { System.out.println("[srtp] " + msg); }
            @Override
            public void info(String msg) { System.out.println("[srtp] " + msg); }
        };
    }

    private SrtpLog() {
    }

  /** Set the logging level.
   *  Messages with level above this value will not be logged.
   * @param level
   */
  public static void setLevel(int level) {
    // There is no range check: 0 or less drops every message, and 5 or more, TRACE included, lets
    // all through.
    SrtpLog.level = level;
  }

    /// Replaces the default sink, which prints to stdout.
    public static void setSink(LogSink s) { sink = s; }

    public static int getLevel() { return level; }

    /**
   * File an error message
   * @param msg
   */
  public static void error(String msg) {
    // At level NONE (0), even errors return here.
    if (level < LEVEL_ERROR)
      return;
    log(LEVEL_ERROR, msg);
  }

  public static void warn(String msg) {
    if (level < LEVEL_WARN)
      return;
    log(LEVEL_WARN, msg);
  }

  public static void info(String msg) {
    if (level < LEVEL_INFO)
      return;
    log(LEVEL_INFO, msg);
  }

  public static void debug(String msg) {
    if (level < LEVEL_DEBUG)
      return;
    log(LEVEL_DEBUG, msg);
  }

  public static void verbose(String msg) {
    if (level < LEVEL_VERBOSE)
      return;
    log(LEVEL_VERBOSE, msg);
  }


  public static void printCallStack() {
    // Writes to stderr and ignores both the level and the sink.
    new Exception("Called From").printStackTrace();
  }


  private static void log(int category, String msg) {
      // The console sink is created on the first logged message unless setSink supplied one before
      // it.
      if (sink == null) {
          sink = createConsoleSink();
      }

      // using a single prefix ([srtp]), the categories using canonical names.
          String prefix = "";
          // Categories outside 1..5 get an empty prefix instead of an out-of-range array index.
          prefix = (category >0 && category <= LEVEL_VERBOSE)?levelNames[category]:"";
          // For example, a warning on thread main becomes "WARN: <millis> main-> srtp <msg>".
          msg = prefix + ": " + System.currentTimeMillis() + " "
                  + Thread.currentThread().getName()
                  + "-> srtp " + msg;
              // A category with no case here reaches no sink method.
              switch (category) {
                  case LEVEL_ERROR:
                      sink.error(msg);
                      break;
                  case LEVEL_WARN:
                      sink.warn(msg);
                      break;
                  case LEVEL_DEBUG:
                      sink.debug(msg);
                      break;
                  case LEVEL_VERBOSE:
                      sink.verbose(msg);
                      break;
                  case LEVEL_INFO:
                      sink.info(msg);
                      break;
              };
          }
  }
