package quarivia;

import java.applet.Applet;
import java.io.File;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.net.URLDecoder;
import java.util.Locale;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * The phone: the applet panel with its fields and status line, the start from the command line
 * and the API functions that other programs call.
 */
public class quarivia extends Applet {

    static String commandline = "";
    static quarivia appletx = null;
    static JFrame mainframe = null;
    static int stopfromapi = 0;

    Settings common = null;
    LogFrame logframe = null;
    MAsyncTask asynccfgsave = null;
    WpApi wpapi = null;
    Thread mainthread = null;
    Locale deflocale = null;
    int[] blinkinglines = null;
    int modulestatus = 0, auto_register = 0, generatedhkeys = 0, loadedcfgfileversion = 0, runtimerdone = 0, sipstackstartfrom = 0;
    boolean auto_call = false, auto_capabilityrequest = false, auto_natkeepalive = false, hascalltosetting = false;
    boolean iscompact = false, wpthreadrunning = false, wrongserveraddress = false;
    String cfgproxyaddress = "", origproxyaddress = "", usr_proxydomainandport = "", serverdomainandport = "";

    final TextField fieldServer = new TextField(30);
    final TextField fieldUsername = new TextField(30);
    final TextField fieldAuthusername = new TextField(30);
    final TextField fieldPwd = new TextField(30);
    final TextField fieldCallto = new TextField(30);
    final TextField fieldDisplayname = new TextField(30);
    final Label statusLine = new Label(" ");

    public quarivia() {
        wpapi = new WpApi(this);
        fieldPwd.setEchoChar('*');
        Panel fields = new Panel(new GridLayout(0, 2));
        String[] names = { "Server", "Username", "Auth username", "Password", "Call to", "Display name" };
        TextField[] boxes = { fieldServer, fieldUsername, fieldAuthusername, fieldPwd, fieldCallto, fieldDisplayname };
        for (int i = 0; i < names.length; i++) {
            fields.add(new Label(names[i]));
            fields.add(boxes[i]);
        }
        setLayout(new BorderLayout());
        add(fields, BorderLayout.CENTER);
        add(statusLine, BorderLayout.SOUTH);
    }

    /** Every argument becomes one line of the command line, then the window is built. */
    public static void main(String[] args) {
        commandline = args.length > 0 ? "\r\n" + String.join("\r\n", args) + "\r\n" : "";
        mainex();
    }

    /**
     * Builds the main window around appletx, creating the phone when none is set, and runs the
     * applet's init() and start(). A phone made here gets quarivia_2$3 as its window listener.
     */
    static void mainex() {
        boolean created = appletx == null;
        if (created) appletx = new quarivia();
        if (appletx.logframe == null) appletx.logframe = new LogFrame("Log");
        mainframe = new JFrame("quarivia");
        mainframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        if (created) mainframe.addWindowListener(new quarivia_2$3());
        mainframe.add(appletx);
        appletx.init();
        appletx.start();
        mainframe.pack();
        mainframe.setVisible(true);
    }

    @Override
    public void init() {
        new ConfigApplier(this, common).onInit();
    }

    @Override
    public void start() {
        PutToDebugLog(3, "EVENT,phone started");
    }

    @Override
    public void stop() {
        PutToDebugLog(3, "EVENT,phone stopping");
        if (common != null) common.exiting = true;
    }

    @Override
    public void destroy() {
        if (logframe != null) logframe.dispose();
        logframe = null;
        if (common != null) common.closeApi();
    }

    /** Logs through the settings, which also hand the line to the log window. */
    public void PutToDebugLog(int level, String text) {
        if (common != null) common.log(level, text);
        else if (level <= 3) System.out.println(text);
    }

    /** Runs every 100 ms on the event thread: moves queued log lines into the log window. */
    public void QuariviaTick() {
        if (logframe != null && common != null) logframe.append(common.takeLogQueue());
    }

    public void LogEnvironment() {
        PutToDebugLog(3, "EVENT,environment: java " + System.getProperty("java.version") + " on "
                + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ", dir " + System.getProperty("user.dir"));
    }

    public String GetFieldServer() { return fieldServer.getText(); }
    public String GetFieldUsername() { return fieldUsername.getText(); }
    public String GetFieldAuthusername() { return fieldAuthusername.getText(); }
    public String GetFieldPwd() { return fieldPwd.getText(); }
    public String GetFieldCallto() { return fieldCallto.getText(); }
    public String GetFieldDisplayname() { return fieldDisplayname.getText(); }

    /** The flag and the source number only go to the log: the value is shown as given. */
    public void SetFieldServer(String value, boolean flag, int from) {
        PutToDebugLog(5, "EVENT,server field set from " + Settings.intToStr(from));
        fieldServer.setText(value);
    }
    public void SetFieldUsername(String value) { fieldUsername.setText(value); }
    public void SetFieldAuthusername(String value) { fieldAuthusername.setText(value); }
    public void SetFieldPwd(String value) { fieldPwd.setText(value); }
    public void SetFieldCallto(String value, boolean flag) { fieldCallto.setText(value); }
    public void SetFieldDisplayname(String value) { fieldDisplayname.setText(value); }

    public void SetStatusText(String text) {
        statusLine.setText(text);
        PutToDebugLog(3, "EVENT,status: " + text);
    }

    /** The document URL's query: name=value pairs separated by '&', URL-decoded, applied as parameters. */
    public void parseDOCParams(String query) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 1) continue;
            try {
                String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8").trim().toLowerCase();
                String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                common.setParameter(name, value, false, 778, false);
            } catch (Exception e) {
                common.logException(3, "parseDOCParams " + pair, e);
            }
        }
    }

    /** Loads the stored settings kept across runs into the parameters that nothing else has set. */
    public void LoadSettings() {
        common.loadStoredSettings();
    }

    /** An integer phone parameter, the given default when it is absent or not a number. */
    public int getParameter(String name, int def) {
        return common.getInt(name, def);
    }

    /** The video setting of this start: the configured video mode, or the given value when none is set. */
    public int ProcessCfgvideo(int def) {
        return common.getCfgInt("video", def);
    }

    public void API_SetAChange() {
        PutToDebugLog(3, "EVENT,API A change");
    }

    public void API_SetBChange() {
        PutToDebugLog(3, "EVENT,API B change");
    }

    /** Starts a call on the line (-1: the first free one) to the number. */
    public void API_Call(int line, String number) {
        common.mainLogic.call(line, number);
    }

    /** Hangs up the line; -2 hangs up every call. */
    public void API_Hangup(int line) {
        common.mainLogic.hangup(line);
    }

    /** The ring tone's player while it rings. */
    AudioPlayer ringPlayer = null;

    /**
     * Starts or stops the ring tone of an incoming call, or with outgoing the tone that an outgoing
     * call hears. The sound is the file that ringtone (ringtoneout) names, else a tone; it plays
     * on audiodevicering again and again until the stop.
     */
    public synchronized void PlayRingToneInner(boolean start, int line, boolean outgoing) {
        if (ringPlayer != null) ringPlayer.closeDevice(false);
        ringPlayer = null;
        PutToDebugLog(5, "EVENT,ring tone " + (start ? "start" : "stop") + " on line " + Settings.intToStr(line) + (outgoing ? " (outgoing)" : ""));
        if (!start) return;
        String file = common.resolvePath(outgoing ? common.ringtoneOut : common.ringtone);
        try {
            AudioInputStream sound = file.length() > 0 ? AudioSystem.getAudioInputStream(new File(file))
                    : outgoing ? AudioPlayer.tone(425, 0, 1000, 4000) : AudioPlayer.tone(440, 480, 2000, 4000);
            AudioPlayer player = new AudioPlayer(common);
            player.play(common.audioDeviceRing, sound, true);
            ringPlayer = player;
        } catch (Exception e) {
            common.logError(3, "ring tone", e);
        }
    }

    /**
     * Stops the SIP engine once the running tasks have ended (at most 5 s): its calls end and it
     * unregisters.
     */
    public void API_Stop(int mode) {
        common.waitForTasks(5000);
        common.stackStopping = true;
        common.mainLogic.stop(mode);
        common.stackStopping = false;
    }

    /** Stops the phone and ends it the way the window's close does. */
    public void API_Exit() {
        API_Stop(Settings.apiStopMode);
        Runnable close = () -> new quarivia_2$3().windowClosing(null);
        try {
            if (EventQueue.isDispatchThread()) close.run();
            else EventQueue.invokeAndWait(close);
        } catch (Exception e) {
            common.logError(3, "API_Exit", e);
        }
        common.exited = true;
        common.closeApi();
    }

    /** As API_Exit, and ends the process. */
    public void API_ExitEx() {
        API_Exit();
        Settings.cleanup();
        System.exit(0);
    }

    /** Starts the phone window from the API on its own thread. */
    public void API_StartGUI() {
        if (mainframe != null && appletx == this) {
            mainframe.setVisible(true);
            mainframe.toFront();
            return;
        }
        if (common == null) {
            common = new Settings();
            common.setPhone(this);
        }
        new Thread(new quarivia_2$2(this)).start();
    }

    /** The audio codecs of the list are used, the other audio codecs not. */
    public void SetCodec(String codecs) {
        PutToDebugLog(4, "EVENT,codec " + codecs);
        common.setCodecList(Settings.AUDIO_CODECS, codecs);
    }
    public void SetPrefCodec(String codec) {
        PutToDebugLog(4, "EVENT,preferred codec " + codec);
        common.setPreferredCodec(Settings.AUDIO_CODECS, codec);
    }
    /** The video codecs of the list are used, the other video codecs not. */
    public void SetVCodec(String codecs) {
        PutToDebugLog(4, "EVENT,video codec " + codecs);
        common.setCodecList(Settings.VIDEO_CODECS, codecs);
    }
    public void SetPrefVCodec(String codec) {
        PutToDebugLog(4, "EVENT,preferred video codec " + codec);
        common.setPreferredCodec(Settings.VIDEO_CODECS, codec);
    }
}
