/*
 * Drives MAsyncTask through its local task types (file writes, crash-log handling, process and
 * reader shutdown, mixers and ring tones, media start, SIP stop and exit, and the built-in test
 * calls), each against a Settings made by phone(). phone() links a quarivia and its Settings to
 * each other and appends every engine event to the shared events list, which tests later filter by
 * prefix or pattern. The constructors that take a task type start the thread themselves, so run()
 * only joins. Tasks made with the bare Settings constructor need their fields set before start().
 * The ring state is static in MAsyncTask, so tests wait on it and on thread states through
 * waitUntil rather than sleeping a fixed time.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local tasks, run through MAsyncTask with the program's own Settings. */
class LocalTasksTest {

    /**
     * A thread-safe list, because listener callbacks arrive on task threads while the test thread
     * reads it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Builds a program object whose Settings points back to it, logs at level 5 and appends each
     * event string to events; tests that need the ring player use the returned quarivia, the
     * others only its Settings.
     */
    quarivia phone() {
        quarivia p = new quarivia();
        p.common = new Settings();
        p.common.setPhone(p);
        p.common.logLevel = 5;
        p.common.eventListeners.add(events::add);
        return p;
    }

    /**
     * The typed constructor has already started the task; the 10 s join bounds a hung task, and
     * the caller reads taskResult afterwards.
     */
    static MAsyncTask run(Settings s, int type) throws InterruptedException {
        MAsyncTask t = new MAsyncTask(s, type);
        t.join(10000);
        return t;
    }

    /**
     * Ring tasks are set up field by field and started here: pbFlag true asks for the ring to
     * start and false for it to stop, with intParam1 set to 1 in both cases.
     */
    static MAsyncTask ring(Settings s, boolean start) {
        MAsyncTask t = new MAsyncTask(s);
        t.taskType = MAsyncTask.MATASK_PLAYRINGTONE;
        t.pbFlag = start;
        t.intParam1 = 1;
        t.start();
        return t;
    }

    /**
     * Polls every 10 ms for up to 10 s, then asserts once more, so a timeout fails the test
     * instead of letting it go on.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Counts the events that begin with the prefix; for example, three 'ERROR,call
     * failed,testivr3' events give 3.
     */
    long count(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    @Test
    void fileWritesEndWithTheirPendingKeyRemoved(@TempDir Path dir) throws Exception {
        Settings s = phone().common;
        s.userDir = dir + File.separator;
        s.storedParams.put("ringtone", "bell.wav");
        // Another file's key is pending beforehand, to show that the config save removes only its
        // own entry: afterwards pendingFiles is still ',other,'.
        s.pendingFiles = ",other,";
        MAsyncTask save = Settings.createAsyncCfgSave();
        save.join(10000);
        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream(s.storeFile())) {
            stored.load(in);
        }
        assertEquals("bell.wav", stored.getProperty("ringtone"));
        assertEquals(",other,", s.pendingFiles);
        // fileTask is back to null once the save task has ended.
        assertNull(s.fileTask);

        String bin = dir.resolve("data.bin").toString();
        // pendingFiles holds comma-wrapped keys, here ',other,' followed by ',' + bin + ',';
        // removing the binary write's key must leave exactly ',other,'.
        s.pendingFiles = ",other,," + bin + ",";
        MAsyncTask t = new MAsyncTask(s);
        t.taskType = MAsyncTask.MATASK_WRITEBINARYFILE;
        t.data = new byte[] { 1, 2, 3, 4 };
        // With four bytes of data and intParam1 3, the file must hold only the first three bytes,
        // 1, 2, 3.
        t.intParam1 = 3;
        t.stringParam1 = bin;
        t.start();
        t.join(10000);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(Path.of(bin)));
        assertEquals(",other,", s.pendingFiles);
    }

    @Test
    void crashLogIsHandledOnce() throws Exception {
        Settings s = phone().common;
        // The crash log is looked for in the working directory under this name. After handling,
        // its text is expected in a file with the .old suffix.
        File log = new File("quarivia_lin.bin.stderr.log"), old = new File(log.getPath() + ".old");
        Files.writeString(log.toPath(), "segfault at 0");
        try {
            MAsyncTask t = run(s, MAsyncTask.MATASK_DELAYEDSTARTUPTASKS);
            // A taskResult of 2 is the value expected from this startup run when a crash log is
            // present.
            assertEquals(2, t.taskResult);
            // The crash log is handled once: its text reaches the log queue, the log file is gone
            // and its contents sit in the .old file, so a later startup has nothing to report.
            assertTrue(s.takeLogQueue().contains("segfault at 0"));
            assertFalse(s.fileExists(log.getPath()));
            assertEquals("segfault at 0", Files.readString(old.toPath()));
        } finally {
            log.delete();
            old.delete();
        }
    }

    @Test
    void childProcessesEndAndAnUnrelatedOneOfTheSameNameSurvives() throws Exception {
        Settings s = phone().common;
        // A direct child process: PROCESSDESTROY with an empty name must end it within 5 s.
        Process a = new ProcessBuilder("sleep", "60").start();
        new MAsyncTask(s, MAsyncTask.MATASK_PROCESSDESTROY, a, "").join(10000);
        assertTrue(a.waitFor(5, TimeUnit.SECONDS));

        // the shell ends at once, so its sleep is no child of this program
        Process sh = new ProcessBuilder("sh", "-c", "sleep 60 >/dev/null 2>&1 & echo $!").start();
        // Reads the PID printed by echo $! and takes a handle to that sleep before the shell is
        // waited for.
        ProcessHandle unrelated = ProcessHandle.of(Long.parseLong(new String(sh.getInputStream().readAllBytes()).trim())).orElseThrow();
        sh.waitFor();
        // Two direct children named sleep. b is handed to the task, and c is another child of this
        // program.
        Process b = new ProcessBuilder("sleep", "60").start(), c = new ProcessBuilder("sleep", "60").start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(b.getInputStream()));
            // STOPBUFFEREDREADER closes the reader, so ready() then throws IOException.
            MAsyncTask close = new MAsyncTask(s, MAsyncTask.MATASK_STOPBUFFEREDREADER, out);
            close.join(10000);
            assertThrows(IOException.class, out::ready);

            // PROCESSDESTROY2 with the name 'sleep' must end b and also c, a child with the same
            // name, while the sleep that is not a child of this program stays alive.
            new MAsyncTask(s, MAsyncTask.MATASK_PROCESSDESTROY2, b, "sleep").join(20000);
            assertFalse(s.isProcessAlive(b));
            assertTrue(c.waitFor(5, TimeUnit.SECONDS));
            assertTrue(unrelated.isAlive());
        } finally {
            unrelated.destroy();
            b.destroyForcibly();
            c.destroyForcibly();
        }
    }

    @Test
    void mixersAreListedAndTheRingStartsThenStops() throws Exception {
        quarivia p = phone();
        Settings s = p.common;
        // The expected results are 1 for REFRESHMIXERS, at least 1 for GETMIXERINFO and 7 for
        // GETAUDIOCFG.
        assertEquals(1, run(s, MAsyncTask.MATASK_REFRESHMIXERS).taskResult);
        assertTrue(run(s, MAsyncTask.MATASK_GETMIXERINFO).taskResult >= 1);
        assertEquals(7, run(s, MAsyncTask.MATASK_GETAUDIOCFG).taskResult);

        ring(s, true).join(10000);
        // The line is taken before stopping, because the stop clears p.ringPlayer.
        SourceDataLine line = p.ringPlayer.line;
        assertTrue(line.isRunning());
        // A frame position and level above zero show that audio is actually flowing, not only that
        // the line was started.
        waitUntil(() -> line.getLongFramePosition() > 0 && line.getLevel() > 0);
        // Stopping must both drop the player and close the line it had opened.
        ring(s, false).join(10000);
        assertNull(p.ringPlayer);
        assertFalse(line.isOpen());

        // The recorder's capture line is open after construction, and AUDICLOSE_RECORDER must
        // close it.
        AudioRecorder recorder = new AudioRecorder(s, "");
        TargetDataLine in = recorder.line;
        MAsyncTask close = new MAsyncTask(s);
        close.taskType = MAsyncTask.MATASK_AUDICLOSE_RECORDER;
        close.audioRecorder = recorder;
        close.start();
        close.join(10000);
        assertFalse(in.isOpen());
    }

    @Test
    void sipStopWaitsForRunningTasksThenExitClosesTheWindow() throws Exception {
        // main runs on the event thread because it builds the window; afterwards quarivia.appletx
        // holds the program it created.
        EventQueue.invokeAndWait(() -> quarivia.main(new String[] { "loglevel=5" }));
        quarivia p = quarivia.appletx;
        Settings s = p.common;
        s.eventListeners.add(events::add);
        // This call gives the later stop something to end: its 'STATUS,1,Finished,100' event is
        // checked after the stop.
        p.API_Call(1, "100");
        MAsyncTask media = new MAsyncTask(s);
        media.taskType = MAsyncTask.MATASK_STARTMEDIA;
        media.mediaStarter = new MediaStarter(s);
        media.intParam1 = 1;
        media.stringParam1 = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 0\r\n";
        media.start();
        media.join(10000);
        assertEquals(4000, media.taskResult);
        assertTrue(events.contains("STATUS,1,Media,127.0.0.1:4000"));

        // the start's delayed task runs 4 s: the stop waits for it
        waitUntil(() -> s.runningTasks(true).contains("MAsyncTask_MATASK_DELAYEDSTARTUPTASKS"));
        // API_Stop gets a holder of this program and the test thread. It must wait for the delayed
        // startup task, after which no task is listed as running.
        MAsyncTask stop = new MAsyncTask(s, MAsyncTask.MATASK_API_Stop, new SipStackHolder(p, Thread.currentThread()));
        stop.join(15000);
        assertEquals("", s.runningTasks(true));
        // The log window names the task that the stop waited for.
        waitUntil(() -> p.logframe.text.getText().contains("waiting for tasks: MAsyncTask_MATASK_DELAYEDSTARTUPTASKS"));
        assertTrue(events.contains("STATUS,1,Finished,100") && events.contains("STATUS,-1,Stopped,0"));
        assertNull(stop.engine);

        SipStackHolder holder = new SipStackHolder(p, Thread.currentThread());
        // API_Exit clears the holder's worker, closes the main window and sets exited.
        new MAsyncTask(s, MAsyncTask.MATASK_API_Exit, holder).join(15000);
        assertNull(holder.worker);
        assertNull(quarivia.mainframe);
        assertTrue(s.exited);
    }

    /** The child program of the ExitEx test: it ends only through the task. */
    public static void main(String[] args) throws Exception {
        quarivia p = new LocalTasksTest().phone();
        // The typed constructor starts the ExitEx task; the child JVM is expected to end through
        // it with exit code 0.
        new MAsyncTask(p.common, MAsyncTask.MATASK_API_ExitEx, new SipStackHolder(p, Thread.currentThread()));
        // If the task has not ended the JVM within 20 s, exit code 3 makes the parent test fail.
        Thread.sleep(20000);
        System.exit(3);
    }

    @Test
    void exitExEndsTheProgram() throws Exception {
        // Runs this class's main in a fresh JVM with the same class path and home directory,
        // because ExitEx ends the whole process. stderr is merged so that the output can be shown
        // on failure.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), getClass().getName())
                .redirectErrorStream(true).start();
        // Reading all output until end of stream also waits for the child to close its streams.
        String out = new String(child.getInputStream().readAllBytes());
        assertTrue(child.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue(), out);
        // The child's output must contain the stop status line.
        assertTrue(out.contains("STATUS,-1,Stopped"), out);
    }

    @Test
    void testTaskCallsAreSeenAsEvents() throws Exception {
        Settings s = phone().common;
        // MAINLOGICPREINIT is checked only through its log line.
        run(s, MAsyncTask.MATASK_MAINLOGICPREINIT);
        assertTrue(s.takeLogQueue().contains("main logic pre-init"));
        // TEST makes a series of calls to testivr3; the 30 s join covers all of them.
        new MAsyncTask(s, MAsyncTask.MATASK_TEST).join(30000);
        // seven lines: the last three calls find none free
        assertEquals(7, events.stream().filter(e -> e.matches("STATUS,\\d,Calling,testivr3")).count());
        // Each of the three failing calls gives one error event, and all seven calls, failed or
        // not, end with a Finished status.
        assertEquals(3, count("ERROR,call failed,testivr3"));
        assertEquals(7, events.stream().filter(e -> e.matches("STATUS,\\d,Finished,testivr3")).count());
        // No call is left active after the series.
        assertFalse(s.isCallActive());
    }

    @Test
    void ringStopDuringStartStoppedTaskAndWaitWokenByFinish(@TempDir Path dir) throws Exception {
        quarivia p = phone();
        Settings s = p.common;
        MAsyncTask start, stop;
        // Holding the phone's monitor makes each ring task block where it synchronizes on the
        // phone, after it has set ringState: first 1 for the start, then 0 for the stop.
        synchronized (p) {
            start = ring(s, true);
            waitUntil(() -> MAsyncTask.ringState == 1 && start.getState() == Thread.State.BLOCKED);
            stop = ring(s, false);
            waitUntil(() -> MAsyncTask.ringState == 0 && stop.getState() == Thread.State.BLOCKED);
        }
        // Once released, the start finishes but sees the stop that came in the meantime, so no
        // player remains and the log says so.
        start.join(10000);
        stop.join(10000);
        assertNull(p.ringPlayer);
        assertTrue(s.takeLogQueue().contains("ring stopped while start finished"));

        ring(s, true).join(10000);
        assertNotNull(p.ringPlayer);
        // With ringDisabled set, a start request ends with no player, even though one was playing
        // before it.
        s.ringDisabled = true;
        ring(s, true).join(10000);
        assertNull(p.ringPlayer);

        File never = dir.resolve("never.bin").toFile();
        MAsyncTask stopped = new MAsyncTask(s);
        stopped.taskType = MAsyncTask.MATASK_WRITEBINARYFILE;
        stopped.data = new byte[1];
        stopped.intParam1 = 1;
        stopped.stringParam1 = never.getPath();
        // requestStop before start means the write task does nothing, so the file is never
        // created.
        stopped.requestStop();
        stopped.start();
        stopped.join(10000);
        assertFalse(never.exists());

        boolean[] woken = { false };
        // A task whose run only waits up to 10 s for a notify and records whether it was woken.
        MAsyncTask waiter = new MAsyncTask(s) {
            @Override
            public void run() {
                woken[0] = waitForNotify(10000);
            }
        };
        waiter.start();
        // TIMED_WAITING shows that the wait has begun, so the notify from finishTask cannot arrive
        // before it.
        waitUntil(() -> waiter.getState() == Thread.State.TIMED_WAITING);
        long t0 = System.currentTimeMillis();
        waiter.finishTask();
        waiter.join(10000);
        // Woken in under 2 s instead of the 10 s timeout, which shows that finishTask notifies a
        // waiting task.
        assertTrue(woken[0] && System.currentTimeMillis() - t0 < 2000);
    }
}
