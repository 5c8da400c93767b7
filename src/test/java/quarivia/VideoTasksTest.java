package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The video job: ffmpeg recording and ffplay playback through MAsyncTask, and the rules of their commands. */
class VideoTasksTest {

    /**
     * Shared by all tests of the class; `testFile` holds the clip's path inside it.
     */
    @TempDir
    static Path dir;
    static String testFile;

    @BeforeAll
    static void makeTestFile() throws Exception {
        testFile = dir.resolve("test.mp4").toString();
        // Makes the clip from ffmpeg's lavfi test source at 160x120 and 10 fps for 8 s, so ffmpeg
        // must be on the PATH. If the run fails or takes over 60 s, `waitFor` is false,
        // `exitValue` is never reached and the whole class fails.
        Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=10", "-t", "8", "-pix_fmt", "yuv420p", "-c:v", "libx264", testFile).inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
    }

    /** An engine that collects its events, with a call on line 1 of the SIP engine stand-in. */
    static Settings engine(List<String> events) {
        Settings s = new Settings();
        s.logLevel = 5;
        s.workDir = dir + File.separator;
        s.videoTestFile = testFile;
        s.eventListeners.add(events::add);
        s.mainLogic.call(1, "1234");
        return s;
    }

    /**
     * Returns the last event starting with `prefix`, or null if none does. The reduce keeps `b`,
     * so a later event wins over an earlier one with the same prefix.
     */
    static String event(List<String> events, String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).reduce((a, b) -> b).orElse(null);
    }

    @Test
    void recordingSendsRtpToLoopbackAndStops() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        Settings s = engine(events);
        // Binds a free UDP port on loopback and makes it the record port so ffmpeg's RTP output
        // can be caught. The 10 s timeout bounds the wait for the first packet.
        try (DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            rtp.setSoTimeout(10000);
            s.videoRecordPort = rtp.getLocalPort();
            new MAsyncTask(s, MAsyncTask.MATASK_START_FFMPEG, 1).join();
            Process ffmpeg = s.ffmpegProcess;
            // A running recording reports status 4 here; the stop below brings it back to 0.
            assertEquals(4, s.ffmpegStatus);
            assertTrue(s.isProcessAlive(ffmpeg));
            // The event carries the loopback target, the record port, the codec H264 and payload
            // type 96, in that order.
            assertTrue(event(events, "VIDEO,START,3,1,").contains(",127.0.0.1," + rtp.getLocalPort() + ",H264,96,"));
            DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
            rtp.receive(packet);
            // The top two bits of the first byte hold the RTP version, so `0x80 & 0xc0` = `0x80`
            // means version 2. The low seven bits of the second byte are the payload type, which
            // must match the 96 in the event.
            assertEquals(0x80, packet.getData()[0] & 0xc0); // RTP version 2
            assertEquals(96, packet.getData()[1] & 0x7f);
            // Recording also writes `video_rec.sdp` into the work folder, mapping payload 96 to
            // H264 with a 90 kHz clock.
            assertTrue(s.readTextFile(s.workDir + File.separator + "video_rec.sdp").contains("a=rtpmap:96 H264/90000"));
            new MAsyncTask(s, MAsyncTask.MATASK_STOP_FFMPEG, 1).join();
            assertEquals(0, s.ffmpegStatus);
            assertNotNull(event(events, "VIDEO,STOP,3,1,"));
            // The stop task must end the process itself, not only reset the status.
            assertTrue(ffmpeg.waitFor(5, TimeUnit.SECONDS));
            // below log level 5 too, ffmpeg ending by itself ends the recording
            s.logLevel = 3;
            // Destroying the process from outside must bring `ffmpegStatus` back to 0 without a
            // stop task. The loop polls every 50 ms for up to 5 s because nothing in the test
            // waits for that change.
            new MAsyncTask(s, MAsyncTask.MATASK_START_FFMPEG, 1).join();
            assertEquals(4, s.ffmpegStatus);
            s.ffmpegProcess.destroy();
            for (long end = System.currentTimeMillis() + 5000; s.ffmpegStatus != 0 && System.currentTimeMillis() < end; ) Thread.sleep(50);
            assertEquals(0, s.ffmpegStatus);
        }
    }

    @Test
    void remotePlaybackStartsFromTheCallsSdpAndStops() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        Settings s = engine(events);
        // The last argument, 2, reappears as the first field after START in the event, where
        // recording showed 3.
        new MAsyncTask(s, MAsyncTask.MATASK_START_FFPLAY, 1, 2).join();
        Process ffplay = s.remoteVideoProcess;
        assertEquals(4, s.remoteVideoStatus);
        assertNotNull(event(events, "VIDEO,START,2,1,"));
        // Playback writes `remoteSdpFile` into `workDir`. The video port read from it with
        // `getSdpVideoPort` at index 0 must equal the endpoint's video RTP port.
        String sdp = s.readTextFile(s.workDir + File.separator + s.remoteSdpFile);
        assertEquals(s.videoEndpoint.videoRtpPort, s.getSdpVideoPort(sdp, 0));
        // The one-second wait lets a player that quits at once on a bad SDP be caught by
        // `isAlive`.
        Thread.sleep(1000);
        assertTrue(ffplay.isAlive());
        new MAsyncTask(s, MAsyncTask.MATASK_STOP_FFPLAY, 1, 2).join();
        assertEquals(0, s.remoteVideoStatus);
        assertNotNull(event(events, "VIDEO,STOP,2,1,"));
        assertTrue(ffplay.waitFor(5, TimeUnit.SECONDS));
    }

    /** The recording start with an external video module, which builds the command and the event only. */
    static String[] startEvent(Settings s, List<String> events, String sdp) throws Exception {
        // Sets the call's SDP, clears the event list and takes the log queue, so only this start's
        // event and command are seen. It returns the fields of the last START event, split with
        // limit -1 so empty trailing fields are kept and the field indices stay fixed.
        s.videoEndpoint.sdp = sdp;
        events.clear();
        s.takeLogQueue();
        new MAsyncTask(s, MAsyncTask.MATASK_START_FFMPEG, 1).join();
        assertNull(s.ffmpegProcess);
        return event(events, "VIDEO,START,").split(",", -1);
    }

    static String command(Settings s) {
        String log = s.takeLogQueue();
        // Cuts the log from the first `"ffmpeg video cmd: "` to its line end. If that text is
        // missing, `substring(-1)` throws and the test fails.
        return log.substring(log.indexOf("ffmpeg video cmd: ")).split("\n")[0];
    }

    @Test
    void commandFollowsPresetsCallSdpAndPlaceholderOrder() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        Settings s = engine(events);
        // With `videoHandling` 3 the start builds only the command and the event, which
        // `startEvent` checks by asserting no ffmpeg process.
        s.videoHandling = 3;
        String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=video 5004 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
        // quality: width, height, fps and bandwidth of its preset; 7 to 9 are caught by the 720p preset
        int[][] presets = { { 0, 1280, 720, 24, 2000 }, { 2, 176, 144, 5, 192 }, { 6, 640, 480, 18, 800 },
                { 7, 1280, 720, 24, 2000 }, { 10, 1600, 1200, 25, 3000 }, { 18, 3840, 2160, 30, 11000 } };
        // Event fields 14 and 15 are width and height, 12 the frame rate and 10 the bandwidth. For
        // example, quality 2 must give 176x144 at 5 fps and 192 kbit/s.
        for (int[] p : presets) {
            s.videoQuality = p[0];
            String[] f = startEvent(s, events, sdp);
            assertEquals(p[1] + "x" + p[2] + " " + p[3] + " " + p[4], f[14] + "x" + f[15] + " " + f[12] + " " + f[10], "quality " + p[0]);
        }
        // the call's bandwidth and frame rate only lower the preset (800 kbit/s, 18 fps); fps under 3 is ignored
        s.videoQuality = 6;
        // Quality 6's preset is 800 and 18. With `b=AS:500` and framerate 10 both are lower and
        // win, giving 500 and 10. With `b=AS:3000`, which is higher, and framerate 2, which is
        // under 3, both preset values stay.
        String[] f = startEvent(s, events, sdp + "b=AS:500\r\na=framerate:10\r\n");
        assertEquals("500 10", f[10] + " " + f[12]);
        f = startEvent(s, events, sdp + "b=AS:3000\r\na=framerate:2\r\n");
        assertEquals("800 18", f[10] + " " + f[12]);
        // Takes the log of these starts so the next `command()` finds the command of the profile
        // start below.
        command(s);
        // the profile-level-id sets profile, pixel format and level; VCODECPARAMS and VHEIGHSTR are replaced whole
        s.videoHeight = 360;
        f = startEvent(s, events, sdp + "a=fmtp:96 profile-level-id=640028;packetization-mode=0;max-fs=3600\r\n");
        assertEquals("640028 high yuv420p 4.0 0 max-fs=3600", String.join(" ", f[16], f[17], f[18], f[19], f[20], f[21]));
        String cmd = command(s);
        // The rate comes from quality 6's 800 kbit/s preset, and the buffer is twice that, 1600k.
        assertTrue(cmd.contains(" -c:v h264 -profile:v high -pix_fmt yuv420p -level:v 4.0 -crf 35 -maxrate 800k -bufsize 1600k "), cmd);
        assertTrue(cmd.contains(" -vf \"scale='min(640,iw)':'min(360,ih)'\" "), cmd);
        // Packetization mode 0 becomes the `h264_mode0` flag, and the target comes from the SDP's
        // connection address and media port 5004.
        assertTrue(cmd.contains(" -rtpflags h264_mode0 -payload_type 96 rtp://127.0.0.1:5004"), cmd);
        // No remnant of a placeholder may be left; replacing only part of `VHEIGHSTR` would leave
        // `VHEIGH` or `STR` behind.
        assertFalse(cmd.contains("PARAMS") || cmd.contains("STR") || cmd.contains("VHEIGH"), cmd);
        // a record port that falls back to the endpoint's RTP port moves with the video RTP port
        s.videoRecordPort = 0;
        s.videoRtpPort = s.videoEndpoint.rtpPort;
        startEvent(s, events, "v=0\r\nc=IN IP4 127.0.0.1\r\n");
        assertEquals(s.videoEndpoint.rtpPort + 22, s.videoRecordPort);
        command(s);
        // the video settings of a start reach the recording and the player commands
        s = ConfigStartTest.start("loglevel=5\r\nhas_video=true\r\nvideo_device=My Cam\r\nvideo_border=0\r\nvideo_left=100\r\nvideo_port_ffmpegsendto=19344");
        s.workDir = dir + File.separator;
        s.eventListeners.add(events::add);
        s.mainLogic.call(1, "1234");
        s.videoHandling = 3;
        startEvent(s, events, "v=0\r\nc=IN IP4 127.0.0.1\r\n");
        cmd = command(s);
        assertTrue(cmd.contains(" -f v4l2 -i \"My Cam\" ") && cmd.contains(" rtp://127.0.0.1:19344"), cmd);
        new MAsyncTask(s, MAsyncTask.MATASK_START_FFPLAY, 1, 2).join();
        String log = s.takeLogQueue();
        // `video_border=0` and `video_left=100` become `-noborder` and `-left 100` in the ffplay
        // command.
        assertTrue(log.contains("-noborder -left 100 -hide_banner"), log);
        new MAsyncTask(s, MAsyncTask.MATASK_STOP_FFPLAY, 1, 2).join();
    }

    @Test
    void profileLevelIdsAndQuotedCommandLines() {
        Settings s = new Settings();
        String[][] ids = { { "42e01f", "baseline yuv420p 3.1" }, { "4D0028", "main yuv420p 4.0" }, { "640033", "high yuv420p 5.1" },
                { "6e0032", "high10 yuv420p10le 5.0" }, { "f4001f", "high444 yuv444p 3.1" }, { "42f00b", "baseline yuv420p 1b" } };
        for (String[] id : ids) {
            // Each valid id sets `parsedProfile`, `parsedPixelFormat` and `parsedLevel`; `42f00b`
            // shows a level written as 1b rather than a plain number.
            assertTrue(s.parseProfileLevelId(id[0]), id[0]);
            assertEquals(id[1], s.parsedProfile + " " + s.parsedPixelFormat + " " + s.parsedLevel, id[0]);
        }
        // Rejected ids: an empty one, five or seven characters, a non-hex character, and ids whose
        // profile or level byte is refused.
        for (String bad : new String[] { "", "42e01", "42e01fz", "ff001f", "420000" }) assertFalse(s.parseProfileLevelId(bad), bad);
        // The splitter drops extra spaces and strips double and single quotes while keeping what
        // they enclose. Single quotes inside double quotes stay, and backslashes are kept. Quoted
        // and bare pieces of one word are joined, so `-x"1"2` gives `-x12`, and a bare pair of
        // double quotes becomes an empty argument.
        String line = " ffplay  -window_title \"quarivia -Remote video\" -vf \"scale='min(640,iw)':-2\" -i 'C:\\a b\\x.sdp' -x\"1\"2 \"\"";
        assertArrayEquals(new String[] { "ffplay", "-window_title", "quarivia -Remote video", "-vf", "scale='min(640,iw)':-2", "-i",
                "C:\\a b\\x.sdp", "-x12", "" }, s.splitCommandLine(line));
    }
}
