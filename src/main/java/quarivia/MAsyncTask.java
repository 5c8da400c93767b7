/*
 * Runs one background job per thread, chosen by the integer taskType: DNS and HTTP lookups,
 * license and startup checks, SIP stack stop and exit calls, file writes, ring tone control, and
 * starting, watching and stopping the external ffmpeg recorder and ffplay players. A constructor
 * stores the job's arguments in fields and, except for the one taking only the Settings, starts
 * the thread at once; run() registers the task with the engine, dispatches on taskType, logs the
 * elapsed time and ends in finishTask(). Nearly all state is shared through the Settings object:
 * process handles, output readers and status codes for the recorder and the three player types are
 * read and cleared by several tasks on different threads. Starting a video process spawns reader
 * tasks that drain its output and start a stop task when it ends. Each stop task spawns a
 * second-stage task that destroys or kills the process if it does not quit.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * One instance carries one task on its own thread; as a Thread it can be started only once, so
 * every new job needs a new instance.
 */
public class MAsyncTask extends Thread {

	/**
	 * Shared engine state that every task reads and changes; the four SIP stop and exit tasks set
	 * it to null when done, so the code after the dispatch checks it before use.
	 */
	Settings engine = null;
	/**
	 * Volatile because requestStop(), finishTask() and other threads set it while the task
	 * thread's wait and read loops poll it.
	 */
	volatile boolean stopped = false;
	/**
	 * True from the start of run() until finishTask(); it is a plain field, so other threads may
	 * see the change late.
	 */
	boolean running = false;
	/**
	 * Read by run(), taskName() and finishTask(); the constructors that start the thread assign it
	 * first, so the new thread sees the right value.
	 */
	int taskType = 1; // MATASK_NONE;
	/**
	 * Result code left for the creator: audio config and mixer info store their return value,
	 * mixer refresh sets 1 on a non-empty answer, media start stores its return, and delayed
	 * startup sets 1 after its wait and 2 when a crash log was found.
	 */
	int taskResult = 0;
	/**
	 * Text answer of the lookup and request tasks, replaced by a marker such as "-" when empty,
	 * and printed in the finish log.
	 */
	String lastAnswer = "";
	/**
	 * On/off flag set by the creator before start: for ring tone tasks true starts the tone and
	 * false stops it; device close and text file writes pass it on to the called method.
	 */
	boolean pbFlag = false;
	/**
	 * Generic integer arguments; the video tasks use intParam1 as the endpoint line id and
	 * intParam2 as the player type (5 camera preview, 6 recorder stream preview, any other value
	 * remote video).
	 */
	int intParam1 = 0;
	int intParam2 = 0;
	String stringParam1 = "";
	String stringParam2 = "";
	/**
	 * No constructor takes these objects, the socket or the data array; a creator must use the
	 * Settings-only constructor, assign them and then call start(), because the other constructors
	 * start the thread before the caller could set anything.
	 */
	SipStackHolder sipHolder = null;
	AudioPlayer audioPlayer = null;
	AudioRecorder audioRecorder = null;
	MediaStarter mediaStarter = null;
	/**
	 * Created on first use by waitForNotify() and notified by finishTask() to wake a task waiting
	 * on it.
	 */
	Object monitor = null;
	Socket socket = null;
	byte data[] = null;
	/**
	 * Static, so shared by all ring tone tasks: -1 idle, 1 while a start runs, 0 once a stop was
	 * requested; a start task that finds 0 after its call stops the tone again.
	 */
	static int ringState = -1;
	/**
	 * Reader that the stop-reader task closes on this thread.
	 */
	BufferedReader reader = null;
	/**
	 * Process handled by the two destroy tasks; for those tasks stringParam1 carries a process
	 * name used for a kill by name.
	 */
	Process process = null;

	/**
	 * Task codes dispatched by run() and named by taskName(); the numbering skips 47 and 48.
	 */
	public final static int MATASK_NONE = 1;

	public final static int MATASK_CHECKLICENSE = 2;
	public final static int MATASK_CHECKGEO = 3;

	public final static int MATASK_HTTPREQ = 4;
	public final static int MATASK_APIREQ = 5;
	public final static int MATASK_USERLICENSEKEYINPUT = 6;
	public final static int MATASK_DNSLOOKUP_SRV = 7;
	public final static int MATASK_DNSLOOKUP_A = 8;

	public final static int MATASK_COMMONINIT2 = 9;
	public final static int MATASK_API_Stop = 10;
	public final static int MATASK_API_FullStop = 11;
	public final static int MATASK_API_Exit = 12;
	public final static int MATASK_API_ExitEx = 13;
	public final static int MATASK_LOCALIPFROMGOO = 14;
	public final static int MATASK_AUDICLOSE_PLAYER = 15;
	public final static int MATASK_AUDICLOSE_RECORDER = 16;
	public final static int MATASK_STARTMEDIA = 17;
	public final static int MATASK_PLAYRINGTONE = 18;
	public final static int MATASK_GETAUDIOCFG = 19;
	public final static int MATASK_REFRESHMIXERS = 20;
	public final static int MATASK_LCCERRDSPLAY = 21;

	public final static int MATASK_WPAPI_TCPSERVER = 22;
	public final static int MATASK_WPAPI_TLSSERVER = 23;
	public final static int MATASK_WPAPI_TCPCLIENT = 24;
	public final static int MATASK_WPAPI_TCPUDP = 25;
	public final static int MATASK_WPAPI_SRVTCPCLIENT = 26;

	public final static int MATASK_TLSCERTDOWNLOAD = 27;
	public final static int MATASK_ASKFORWHITELIST = 28;
	public final static int MATASK_WRITETEXTFILE = 29;
	public final static int MATASK_WRITEBINARYFILE = 30;
	public final static int MATASK_START_FFMPEG = 31;
	public final static int MATASK_START_FFPLAY = 32;
	public final static int MATASK_STOP_FFMPEG = 33;
	public final static int MATASK_STOP_FFMPEG2 = 34;
	public final static int MATASK_STOP_FFPLAY = 35;
	public final static int MATASK_STOP_FFPLAY2 = 36;
	public final static int MATASK_FFMPEG_STDOUT = 37;
	public final static int MATASK_FFMPEG_STDERR = 38;
	public final static int MATASK_FFPLAY_STDOUT = 39;
	public final static int MATASK_FFPLAY_STDERR = 40;
	public final static int MATASK_GETVIDEODEVICES = 41;

	public final static int MATASK_CHECKFFMPEGBIN = 42;
	public final static int MATASK_TEST = 43;
	public final static int MATASK_MAINLOGICPREINIT = 44;
	public final static int MATASK_DNSLOOKUP_G = 45;
	public final static int MATASK_DELAYEDSTARTUPTASKS = 46;
	public final static int MATASK_GETMIXERINFO = 49;
	public final static int MATASK_STOPBUFFEREDREADER = 50;
	public final static int MATASK_PROCESSDESTROY = 51;
	public final static int MATASK_PROCESSDESTROY2 = 52;

	String currentTaskName() {
		return taskName(-1);
	}

	/**
	 * Maps a task code to its constant's name for logs and task registration; a negative argument
	 * means the current taskType, and an unknown code gives MATASK_UNKNOWN_ plus the number, so 47
	 * yields "MATASK_UNKNOWN_47".
	 */
	String taskName(int taskType1) {
		int taskType1_ = taskType1;

		if (taskType1_ < 0) {
			taskType1_ = taskType;
		}

		switch (taskType1_) {
		case MATASK_NONE:
			return "MATASK_NONE";
		case MATASK_CHECKLICENSE:
			return "MATASK_CHECKLICENSE";
		case MATASK_CHECKGEO:
			return "MATASK_CHECKGEO";
		case MATASK_HTTPREQ:
			return "MATASK_HTTPREQ";
		case MATASK_APIREQ:
			return "MATASK_APIREQ";
		case MATASK_USERLICENSEKEYINPUT:
			return "MATASK_USERLICENSEKEYINPUT";
		case MATASK_DNSLOOKUP_SRV:
			return "MATASK_DNSLOOKUP_SRV";
		case MATASK_DNSLOOKUP_A:
			return "MATASK_DNSLOOKUP_A";
		case MATASK_COMMONINIT2:
			return "MATASK_COMMONINIT2";
		case MATASK_API_Stop:
			return "MATASK_API_Stop";
		case MATASK_API_FullStop:
			return "MATASK_API_FullStop";
		case MATASK_API_Exit:
			return "MATASK_API_Exit";
		case MATASK_API_ExitEx:
			return "MATASK_API_ExitEx";
		case MATASK_LOCALIPFROMGOO:
			return "MATASK_LOCALIPFROMGOO";
		case MATASK_AUDICLOSE_PLAYER:
			return "MATASK_AUDICLOSE_PLAYER";
		case MATASK_AUDICLOSE_RECORDER:
			return "MATASK_AUDICLOSE_RECORDER";
		case MATASK_STARTMEDIA:
			return "MATASK_STARTMEDIA";
		case MATASK_PLAYRINGTONE:
			return "MATASK_PLAYRINGTONE";
		case MATASK_GETAUDIOCFG:
			return "MATASK_GETAUDIOCFG";
		case MATASK_REFRESHMIXERS:
			return "MATASK_REFRESHMIXERS";
		case MATASK_LCCERRDSPLAY:
			return "MATASK_LCCERRDSPLAY";

		case MATASK_WPAPI_TCPSERVER:
			return "MATASK_WPAPI_TCPSERVER";
		case MATASK_WPAPI_TLSSERVER:
			return "MATASK_WPAPI_TLSSERVER";
		case MATASK_WPAPI_TCPCLIENT:
			return "MATASK_WPAPI_TCPCLIENT";
		case MATASK_WPAPI_TCPUDP:
			return "MATASK_WPAPI_TCPUDP";
		case MATASK_WPAPI_SRVTCPCLIENT:
			return "MATASK_WPAPI_SRVTCPCLIENT";

		case MATASK_TLSCERTDOWNLOAD:
			return "MATASK_TLSCERTDOWNLOAD";
		case MATASK_ASKFORWHITELIST:
			return "MATASK_ASKFORWHITELIST";
		case MATASK_WRITETEXTFILE:
			return "MATASK_WRITETEXTFILE";
		case MATASK_WRITEBINARYFILE:
			return "MATASK_WRITEBINARYFILE";
		case MATASK_START_FFMPEG:
			return "MATASK_START_FFMPEG";
		case MATASK_START_FFPLAY:
			return "MATASK_START_FFPLAY";
		case MATASK_STOP_FFMPEG:
			return "MATASK_STOP_FFMPEG";
		case MATASK_STOP_FFMPEG2:
			return "MATASK_STOP_FFMPEG2";
		case MATASK_STOP_FFPLAY:
			return "MATASK_STOP_FFPLAY";
		case MATASK_STOP_FFPLAY2:
			return "MATASK_STOP_FFPLAY2";
		case MATASK_FFMPEG_STDOUT:
			return "MATASK_FFMPEG_STDOUT";
		case MATASK_FFMPEG_STDERR:
			return "MATASK_FFMPEG_STDERR";
		case MATASK_FFPLAY_STDOUT:
			return "MATASK_FFPLAY_STDOUT";
		case MATASK_FFPLAY_STDERR:
			return "MATASK_FFPLAY_STDERR";
		case MATASK_GETVIDEODEVICES:
			return "MATASK_GETVIDEODEVICES";
		case MATASK_CHECKFFMPEGBIN:
			return "MATASK_CHCECKFFMPEGBIN";
		case MATASK_TEST:
			return "MATASK_TEST";
		case MATASK_MAINLOGICPREINIT:
			return "MATASK_MAINLOGICPREINIT";
		case MATASK_DNSLOOKUP_G:
			return "MATASK_DNSLOOKUP_G";
		case MATASK_DELAYEDSTARTUPTASKS:
			return "MATASK_DELAYEDSTARTUPTASKS";
		case MATASK_GETMIXERINFO:
			return "MATASK_GETMIXERINFO";
		case MATASK_STOPBUFFEREDREADER:
			return "MATASK_STOPBUFFEREDREADER";
		case MATASK_PROCESSDESTROY:
			return "MATASK_PROCESSDESTROY";
		case MATASK_PROCESSDESTROY2:
			return "MATASK_PROCESSDESTROY2";
		default:
			return "MATASK_UNKNOWN_" + Settings.intStr(taskType1_);
		}
	}

	/**
	 * Prepares without starting: the caller sets the remaining fields and calls start() itself.
	 */
	void setup(Settings phoneEngine) {
		setName("MAsyncTask");
		this.engine = phoneEngine;
		this.monitor = null;
	}

	/**
	 * Starts the thread at once, so every field the task reads must be assigned before this call;
	 * the constructors below set theirs first for that reason.
	 */
	void setupAndStart(Settings phoneEngine, int taskType_) {
		setName("MAsyncTask");
		this.engine = phoneEngine;
		this.taskType = taskType_;
		this.monitor = null;

		start();
	}

	public MAsyncTask(Settings phoneEngine) {
		setup(phoneEngine);
	}

	public MAsyncTask(Settings phoneEngine_, int taskType1) {
		setupAndStart(phoneEngine_, taskType1);
	}

	/**
	 * Used for the stop-reader task, which closes reader1 on its own thread.
	 */
	public MAsyncTask(Settings phoneEngine_, int taskType1, BufferedReader reader1) {
		reader = reader1;
		setupAndStart(phoneEngine_, taskType1);
	}

	/**
	 * Used for the destroy tasks; processname goes to stringParam1 for a kill by name.
	 */
	public MAsyncTask(Settings phoneEngine_, int taskType1, Process process1, String processname) {
		process = process1;
		stringParam1 = processname;
		setupAndStart(phoneEngine_, taskType1);
	}

	/**
	 * Used for the SIP stop and exit tasks, which reach the stack through this holder.
	 */
	public MAsyncTask(Settings phoneEngine_, int taskType1, SipStackHolder sipHolder1) {
		sipHolder = sipHolder1;
		setupAndStart(phoneEngine_, taskType1);
	}

	public MAsyncTask(Settings phoneEngine_, int taskType_, String stringParam1_) {
		stringParam1 = stringParam1_;
		setupAndStart(phoneEngine_, taskType_);
	}

	public MAsyncTask(Settings phoneEngine_, int taskType_, String stringParam1_, String stringParam2_) {
		stringParam1 = stringParam1_;
		stringParam2 = stringParam2_;
		setupAndStart(phoneEngine_, taskType_);
	}

	public MAsyncTask(Settings phoneEngine_, int taskType_, String stringParam1_, String stringParam2_, int intParam1_) {
		stringParam1 = stringParam1_;
		stringParam2 = stringParam2_;
		intParam1 = intParam1_;
		setupAndStart(phoneEngine_, taskType_);
	}

	public MAsyncTask(Settings phoneEngine_, int taskType_, String stringParam1_, String stringParam2_, int intParam1_, int intParam2_) {
		stringParam1 = stringParam1_;
		stringParam2 = stringParam2_;
		intParam1 = intParam1_;
		intParam2 = intParam2_;
		setupAndStart(phoneEngine_, taskType_);
	}

	public MAsyncTask(Settings phoneEngine_, int taskType_, int intParam1_) {
		intParam1 = intParam1_;
		setupAndStart(phoneEngine_, taskType_);
	}

	public MAsyncTask(Settings phoneEngine_, int taskType_, int intParam1_, int intParam2_) {
		intParam1 = intParam1_;
		intParam2 = intParam2_;
		setupAndStart(phoneEngine_, taskType_);
	}

	/**
	 * Only sets the flag; a running task sees it at its next poll in a wait or read loop, and one
	 * that has not reached its switch yet ends at once in run().
	 */
	public void requestStop() {
		try {
			this.stopped = true;
		} catch (Throwable err) {
		}
	}

	/**
	 * True when stopped, when the engine has exited, when the thread is dead, or when the check
	 * itself throws, as it does once engine is null after a SIP stop or exit task.
	 */
	public boolean isFinished() {
		try {
			if ((stopped) || (engine.exited) || (!isAlive())) {
				return true;
			}
		} catch (Throwable err) {
			return true;
		}
		return false;
	}

	/**
	 * Marks the task stopped, wakes any thread waiting on monitor, clears running, and for the
	 * video device task drops the engine's reference to it. Exceptions are swallowed so it can be
	 * the last step of run() even when engine is null.
	 */
	public void finishTask() {
		try {
			boolean wasStopped = this.stopped;
			this.stopped = true;
			if (this.monitor != null) {
				synchronized (this.monitor) {
					this.monitor.notifyAll();
				}
			}
			this.running = false;
			// The extra wait applies only to a task that had a monitor and had not been stopped
			// before this call.
			if ((this.monitor != null) && (!wasStopped) && (!engine.exited) && (isAlive())) {
				engine.registerTask("MAsyncTask_" + taskName(taskType));
				waitWhileRunning(5000l);
			}
			if (taskType == MATASK_GETVIDEODEVICES) {
				engine.videoDeviceTask = null;
			}
		} catch (Throwable err) {
		}
	}

	/**
	 * Sleeps in 100 ms steps for up to msecs, returning false as soon as the task is stopped, the
	 * engine exits or the thread dies, and true when the whole time passed. The sleep is on the
	 * calling thread, while the checks look at this task. Example: 700 gives 7 steps; 50 is under
	 * 100, so it sleeps 50 ms once and checks again.
	 */
	private boolean waitWhileRunning(long msecs) {
		try {
			if (msecs < 100) {
				if ((!stopped) && (!engine.exited) && (isAlive())) {
					sleep(msecs);
					if ((!stopped) && (!engine.exited) && (isAlive())) return(true);
				}
				return(false);
			}
			long loopsi = 0;
			// Integer division drops any remainder under 100 ms, so 2500 gives 25 steps and 2550
			// also 25.
			long loopsim = (int)msecs / 100;
			long laststartsi = Settings.tickCount();
			for (loopsi = 0; loopsi < loopsim; loopsi++) {
				if ((stopped) || (engine.exited) || (!isAlive())) {
					return(false);
				}
				// The tick check ends the wait early if the sleeps overran, keeping the total
				// close to msecs.
				if (Settings.tickCount() - laststartsi > msecs) {
					return(true);
				}
				sleep(100);
			}
			if ((!stopped) && (!engine.exited) && (isAlive())) {
				return(true);
			}
			return(false);
		} catch (Throwable err) {
			if (engine != null) {
				engine.logException(3, "MAsyncTask Wait", err);
			}
		}
		return(false);
	}

	/**
	 * Waits up to 10 seconds, 100 slices of 100 ms, for this task to be finished.
	 */
	boolean waitDefault() {
		return(waitForNotify(10000L));
	}

	/**
	 * Waits on monitor in 100 ms slices for up to msecs, creating monitor on first use so
	 * finishTask() can wake it. A notify ends the wait because finishTask() sets stopped before
	 * notifying. Returns false if the task was already finished before the first slice, and true
	 * once a slice ran, even if the wait then ended by timeout or stop.
	 */
	boolean waitForNotify(long msecs) {
		boolean retval = false;
		try {
			if ((stopped) || (engine.exited) || (!isAlive())) {
				return(false);
			}
			int loopsi = 0;
			int loopsim = (int)msecs / 100;
			long laststartsi = Settings.tickCount();
			if (monitor == null) {
				monitor = new Object();
			}
			for (loopsi = 0; loopsi < loopsim; loopsi++) {
				if ((stopped) || (engine.exited) || (!isAlive())) {
					return(retval);
				}
				if (Settings.tickCount() - laststartsi > msecs) {
					break;
				}
				if (monitor == null) {
					break;
				}
				synchronized (monitor) {
					retval = true;
					monitor.wait(100);
				}
			}
			// The timeout warning is written only when the slices or the time ran out on a task
			// that is still running, not when it left because of a stop.
			if ((engine != null) && (engine.logLevel >= 3) && ((loopsi >= loopsim) || (Settings.tickCount() - laststartsi > msecs)) && (!stopped) && (!engine.exited) && (isAlive())) {
				engine.log(3, "EVENT,(warn) thread wait timeout " + Settings.longStr(msecs) + " " + Settings.longStr(loopsim) + " for task: " + taskName(taskType));
			}
		} catch (Throwable err) {
			if (engine != null) {
				engine.logException(3, "MAsyncTask abrupt termination " + taskName(taskType), err);
			}
		}
		return(retval);
	}

	/**
	 * Registers the task with the engine by kind, logs its start, returns early if already
	 * stopped, runs the branch for taskType, logs elapsed time and result, and ends in
	 * finishTask(); an exception from a branch is reported and finishTask() still runs.
	 */
	@Override
	public void run() {
		try {
			try {
				running = true;
				if (engine != null) {
					engine.setCurrentTask(taskName(taskType));
					// Three registration kinds: ring tone and media start as media tasks, the
					// listed short tasks as normal tasks, and only the server, reader and stop
					// tasks plus ffplay previews as long tasks; any other type is not registered
					// at all.
					if ((taskType != MATASK_STARTMEDIA) && (taskType != MATASK_PLAYRINGTONE)) {
						if ((taskType != MATASK_STOPBUFFEREDREADER) && (taskType != MATASK_PROCESSDESTROY2) && (taskType != MATASK_CHECKLICENSE) && (taskType != MATASK_CHECKGEO) && (taskType != MATASK_HTTPREQ) && (taskType != MATASK_APIREQ) && (taskType != MATASK_USERLICENSEKEYINPUT) && (taskType != MATASK_TLSCERTDOWNLOAD) && (taskType != MATASK_WRITETEXTFILE) && (taskType != MATASK_CHECKFFMPEGBIN) && (taskType != MATASK_DNSLOOKUP_G) && (taskType != MATASK_DELAYEDSTARTUPTASKS)) {
							// Since && binds tighter than ||, the intParam2 test applies only to
							// the ffplay start, so only previews (type 5 or 6) of that task count
							// as long tasks.
							if ((taskType == MATASK_START_FFPLAY) && (intParam2 >= 5)
									|| ((taskType == MATASK_WPAPI_TCPSERVER)
									|| (taskType == MATASK_WPAPI_TLSSERVER)
									|| (taskType == MATASK_WPAPI_TCPCLIENT)
									|| (taskType == MATASK_WPAPI_TCPUDP)
									|| (taskType == MATASK_STOP_FFMPEG)
									|| (taskType == MATASK_STOP_FFMPEG2)
									|| (taskType == MATASK_STOP_FFPLAY2)
									|| (taskType == MATASK_FFMPEG_STDOUT)
									|| (taskType == MATASK_FFMPEG_STDERR)
									|| (taskType == MATASK_FFPLAY_STDOUT)
									|| (taskType == MATASK_FFPLAY_STDERR))) {
								engine.registerLongTask("MAsyncTask_" + taskName(taskType));
							}
						} else {
							engine.registerTask("MAsyncTask_" + taskName(taskType));
						}
					} else engine.registerMediaTask("MAsyncTask_" + taskName(taskType));
					if (engine.logLevel >= 5) {
						// The text file start log leaves out stringParam1; the finish log below
						// does the same.
						if (taskType == MATASK_WRITETEXTFILE) {
							engine.log(5, "EVENT,async task start " + taskName(taskType) + " (pb: " + Settings.boolStr(pbFlag) + " pi1: " + Settings.intStr(intParam1) + " pi2: " + Settings.intStr(intParam2) + " p2: " + stringParam2 + ")");
						} else {
							engine.log(5, "EVENT,async task start " + taskName(taskType) + " (pb: " + Settings.boolStr(pbFlag) + " pi1: " + Settings.intStr(intParam1) + " pi2: " + Settings.intStr(intParam2) + " p1: " + stringParam1 + " p2: " + stringParam2 + ")");
						}
					}
				}
				// Start tick for the elapsed time shown in the finish log.
				long laststartsi = Settings.tickCount();
				// do not start a stopped task
				if (stopped) {
					finishTask();
					return;
				}
				switch (taskType) {
				case MATASK_NONE:
					break;
				case MATASK_CHECKLICENSE:
					engine.checkLicense(stringParam1);
					break;
				case MATASK_CHECKGEO:
					engine.checkGeo(false);
					break;
				case MATASK_HTTPREQ:
					// Both string parameters go to httpRequest; an empty reply becomes an error
					// text so the ANSWER event does not carry an empty RESULT.
					lastAnswer = engine.httpRequest(stringParam1, stringParam2);
					if (lastAnswer.length() < 1) {
						lastAnswer = "ERROR: no answers";
					}
					engine.sendEvent("ANSWER,RESULT:" + lastAnswer + ", REQUEST:" + stringParam1 + ",EOFANSWER");
					engine.log(5, "EVENT,http async api req answer is " + lastAnswer);
					break;
				case MATASK_APIREQ:
					// The full reply, or noneexists when empty, is sent as the SERVERCONTACTS
					// event; after that lastAnswer holds at most its first 100 characters, and
					// that shortened text is logged and passed to handleContactListExist().
					lastAnswer = engine.apiRequest(stringParam1);
					if (lastAnswer.length() < 1) {
						lastAnswer = "noneexists";
					}
					engine.sendEvent("SERVERCONTACTS:" + lastAnswer);
					if (lastAnswer.length() > 100) {
						lastAnswer = lastAnswer.substring(0, 100);
					}
					engine.log(5, "EVENT,api req answer is " + lastAnswer);
					handleContactListExist(lastAnswer);
					break;
				case MATASK_USERLICENSEKEYINPUT:
					engine.userLicenseKeyInput(stringParam1);
					break;
				case MATASK_DNSLOOKUP_SRV:
					// Counts the lookup in srvLookups and records the running thread in
					// dnsLookupThreads as s+<thread id>+<host>; so thread 42 and host pbx.example
					// give "s+42+pbx.example;". Afterwards the entry is removed and the count
					// lowered, never below zero.
					if ((stringParam1 != null) && (stringParam1.length() >= 1)) {
						engine.srvLookups++;
						boolean forced1 = false;
						if (stringParam2.equals("forced")) forced1 = true;
						String threadentry = "s+" + Settings.longStr(Thread.currentThread().getId()) + "+" + stringParam1 + ";";
						// The containment test looks for the entry with a leading semicolon, the
						// delimiter left by the entry before it.
						if (engine.dnsLookupThreads.contains(";" + threadentry) == false) {
							engine.dnsLookupThreads = engine.dnsLookupThreads + threadentry;
						}
						// forced1 is true only for the exact text "forced" in stringParam2;
						// intParam1 is passed through to the lookup unchanged.
						lastAnswer = engine.dnsLookupSrv(stringParam1, forced1, intParam1);
						if ((lastAnswer == null) || (lastAnswer.length() < 1)) {
							lastAnswer = "-";
						}
						if ((engine.logLevel >= 5) && ((engine.logLevel >= 7) || (!stringParam1.equalsIgnoreCase("mnt.phonevendor.example")))) {
							// the maintenance host is only logged at level >= 7, to suppress its constant lookup messages
							engine.log(5, "EVENT,async task dns srv finished for " + stringParam1 + ": " + lastAnswer);
						}
						if (engine.srvLookups > 0) engine.srvLookups--;
						// Host, answer and state 1 are published on the engine for code that polls
						// for the result; "-" stands for an empty or failed answer.
						engine.lastSrvHost = stringParam1;
						engine.lastSrvAnswer = lastAnswer;
						engine.lastSrvState = 1;
						engine.dnsLookupThreads = engine.replaceStr(engine.dnsLookupThreads, threadentry, "");
					} else engine.log(5, "EVENT,async task no dns lookup parameter a");
					break;
				case MATASK_DNSLOOKUP_A:
					if ((stringParam1 != null) && (stringParam1.length() >= 1)) {

						engine.aLookups++;
						boolean forced2 = false;
						if (stringParam2.equals("forced")) forced2 = true;

						// Same bookkeeping as the SRV branch, with an a+ prefix and the aLookups
						// counter.
						String threadentry = "a+" + Settings.longStr(Thread.currentThread().getId()) + "+" + stringParam1 + ";";

						if (engine.dnsLookupThreads.contains(";" + threadentry) == false) {
							engine.dnsLookupThreads = engine.dnsLookupThreads + threadentry;
						} // try to track thread instances

						// A non-zero dnsResolverType sends the lookup through dnsLookupAlt instead
						// of dnsLookupA.
						if (engine.dnsResolverType != 0) {
							lastAnswer = engine.dnsLookupAlt(stringParam1, forced2, intParam1);
						} else {
							lastAnswer = engine.dnsLookupA(stringParam1, forced2, intParam1);
						}
						if ((lastAnswer == null) || (lastAnswer.length() < 1)) {
							lastAnswer = "-";
						}
						if ((engine.logLevel >= 5) && ((engine.logLevel >= 7) || (!stringParam1.equalsIgnoreCase("mnt.phonevendor.example")))) {
							// the maintenance host is only logged at level >= 7, to suppress its constant lookup messages
							engine.log(5, "EVENT,async task dns a finished for " + stringParam1 + ": " + lastAnswer);
						}
						if (engine.aLookups > 0) engine.aLookups--;
						engine.lastAHost = stringParam1;
						engine.lastAAnswer = lastAnswer;
						engine.lastAState = 1;
						engine.dnsLookupThreads = engine.replaceStr(engine.dnsLookupThreads, threadentry, "");

					} else {
						engine.log(5, "EVENT,async task no dns lookup parameter a");
					}
					break;
				case MATASK_COMMONINIT2:
					// intParam1 is a delay in ms before commonInit2(); the wait's result is not
					// checked, so a stop during the delay only shortens it.
					if (intParam1 > 0) {
						waitWhileRunning(intParam1);
					}
					if (engine != null) {
						engine.commonInit2();
					}
					break;
				// The four SIP stop and exit branches drop the engine reference afterwards, which
				// makes the finish log below skip itself through its null check.
				case MATASK_API_Stop:
					stopSip();
					engine = null;
					break;
				case MATASK_API_FullStop:
					fullStopSip();
					engine = null;
					break;
				case MATASK_API_Exit:
					exitSip();
					engine = null;
					break;
				case MATASK_API_ExitEx:
					exitSipEx();
					engine = null;
					break;
				case MATASK_LOCALIPFROMGOO:
					// localIpLookups counts lookups in progress; the answer, or "-" when empty, is
					// stored in localIpGoogle for other code to read.
					engine.localIpLookups++;
					lastAnswer = engine.getLocalIpFromGoogle();
					if ((lastAnswer == null) || (lastAnswer.length() < 1)) lastAnswer = "-";
					engine.log(6, "EVENT,async task local addr from google: " + lastAnswer);
					engine.localIpGoogle = lastAnswer;
					engine.localIpLookups--;
					break;
				case MATASK_AUDICLOSE_PLAYER:
					// The device objects are assigned by the creator before start; a null device
					// makes the task do nothing.
					if (audioPlayer != null) {
						audioPlayer.closeDevice(pbFlag);
					}
					break;
				case MATASK_AUDICLOSE_RECORDER:
					if (audioRecorder != null) {
						audioRecorder.closeDevice(pbFlag);
					}
					break;
				case MATASK_STARTMEDIA:
					if (mediaStarter != null) {
						engine.registerMediaTask("startmedia");
						taskResult = mediaStarter.startMedia(intParam1, stringParam1);
					}
					break;
				case MATASK_PLAYRINGTONE: {
					// With ringing disabled a start request becomes a stop. ringState is set
					// before the call so a stop task running meanwhile can flag that this start
					// must be undone.
					if ((pbFlag) && (engine.ringDisabled)) pbFlag = false;
					if (pbFlag) {
						ringState = 1;
					} else {
						ringState = 0;
					}
					boolean outgoing = false;
					// Only the value outgoingcall, in any letter case, marks the tone as one for
					// an outgoing call.
					if ((stringParam2.length() > 0) && (stringParam2.equalsIgnoreCase("outgoingcall"))) outgoing = true;
					if (engine.quariviaApi != null) {
						engine.quariviaApi.PlayRingToneInner(pbFlag, intParam1, outgoing);
						if (pbFlag) {
							// a stop request arrived while the start was running
							if (ringState == 0) {
								if (engine.logLevel >= 5) {
									engine.log(5, "EVENT,ring stopped while start finished. Stopping again");
								}
								engine.quariviaApi.PlayRingToneInner(false, intParam1, outgoing);
							}
							// Back to idle once the start, and any follow-up stop, has returned.
							ringState = -1;
						}
					}
				} break;
				case MATASK_GETAUDIOCFG:
					taskResult = engine.getAudioConfig();
					break;
				case MATASK_GETMIXERINFO:
					taskResult = engine.getMixerInfo();
					break;
				case MATASK_REFRESHMIXERS: {
					// taskResult stays 0 when refreshMixers() returns an empty string.
					if (engine.refreshMixers().length() > 0) {
						taskResult = 1;
					}
				} break;
				case MATASK_LCCERRDSPLAY:
					engine.showLicenseError();
					break;
				case MATASK_WPAPI_TCPSERVER:
					engine.quariviaApi.wpapi.startServer(2);
					break;
				case MATASK_WPAPI_TLSSERVER:
					engine.quariviaApi.wpapi.startServer(4);
					break;
				case MATASK_WPAPI_TCPCLIENT:
					engine.quariviaApi.wpapi.startTcpClient();
					break;
				case MATASK_WPAPI_TCPUDP:
					engine.quariviaApi.wpapi.startTcpUdp();
					break;
				case MATASK_WPAPI_SRVTCPCLIENT:
					// Passes this task together with intParam1 and the socket that the creator set
					// before start.
					engine.quariviaApi.wpapi.handleClient(this, intParam1, socket);
					break;
				case MATASK_TLSCERTDOWNLOAD:
					engine.downloadTlsCert(false);
					break;
				case MATASK_WRITETEXTFILE:
					// fileTask points at this task during the write; afterwards the file's name
					// wrapped in commas is removed from pendingFiles under the engine's lock. The
					// text branch uses stringParam2 as the name, the binary branch stringParam1.
					engine.fileTask = this;
					engine.writeTextFile(stringParam1, stringParam2, pbFlag);
					synchronized (engine) {
						engine.pendingFiles = engine.replaceStr(engine.pendingFiles, "," + stringParam2 + ",", "");
					}
					engine.fileTask = null;
					break;
				case MATASK_WRITEBINARYFILE:
					engine.fileTask = this;
					engine.writeBinaryFile(data, intParam1, stringParam1);
					synchronized (engine) {
						engine.pendingFiles = engine.replaceStr(engine.pendingFiles, "," + stringParam1 + ",", "");
					}
					engine.fileTask = null;
					break;
				// Builds and launches the ffmpeg recorder for the current video endpoint: closes
				// any previous recorder, picks the RTP target port, fills a command template from
				// codec, quality preset, SDP values and settings, reports a VIDEO,START event, and
				// then either only marks recording as on or starts the process and its two output
				// readers.
				case MATASK_START_FFMPEG: {

					if (engine.logLevel >= 5) { engine.log(5, "EVENT,start ffmpeg on line: " + Settings.numStr(intParam1)); }

					// Readers and the old process are cleared first; the readers of a previous run
					// check these fields on every pass and leave their loops once they see null.
					if (engine.ffmpegStdout != null) {
						try {
							engine.ffmpegStdout.close();
						} catch (Throwable perr) {
						}
						engine.ffmpegStdout = null;
					}
					if (engine.ffmpegStderr != null) {
						try {
							engine.ffmpegStderr.close();
						} catch (Throwable perr) {
						}
						engine.ffmpegStderr = null;
					}
					if (engine.ffmpegProcess != null) {
						try {
							if (engine.isProcessAlive(engine.ffmpegProcess)) engine.destroyProcess(engine.ffmpegProcess, true); // exit before creating a new process
						} catch (Throwable perr) {
						}
						engine.ffmpegProcess = null;
					}

					// Recorder status values used in this file: 0 not running, 1 while a stop
					// runs, 2 failed start, 3 starting, 4 running.
					engine.ffmpegStatus = 3; // starting

					int payloadtype = engine.getVideoPayloadType(engine.recordVideoCodec);

					int codecid = engine.getVideoCodecId(engine.recordVideoCodec);

					// Port fallback: configured record port, then the video RTP port, then the
					// STUN media port, and if all are below 6 a random port from 15020 to 16000
					// made even, so 15021 becomes 15022.
					if (engine.videoRecordPort < 6) engine.videoRecordPort = engine.videoRtpPort;
					if (engine.videoRecordPort < 6) engine.videoRecordPort = engine.stunMediaPort;

					if (engine.videoRecordPort < 6) {
						engine.videoRecordPort = engine.randomInt(15020, 16000);
						if ((engine.videoRecordPort % 2) != 0) engine.videoRecordPort++; // always even
					}

					// When the endpoint already uses videoRtpPort, that port moves up by 22 and a
					// record port equal to the endpoint's port follows it: with both at 15022,
					// videoRtpPort becomes 15044 and so does the record port.
					if ((engine.videoEndpoint != null) && (engine.videoEndpoint.rtpPort == engine.videoRtpPort)) {
						// the ports must differ
						engine.videoRtpPort += 22;
						if (engine.videoRecordPort == engine.videoEndpoint.rtpPort) engine.videoRecordPort = engine.videoRtpPort;
					}

					if ((engine.videoRecordPort < 6) || (engine.videoRecordPort > 65530)) {
						// invalid value, get a new port for the video record
						engine.videoRecordPort = engine.randomInt(15020, 16000);
					}

					if ((engine.videoEndpoint == null) && (engine.logLevel > 3)) {
						engine.log(3, "WARNING,video ep is null on recording");
					}

					// the base command line
					String ffmbasecmd = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";

					// Custom command lines for camera mode 3 or screen mode 4 replace the template
					// when set; they are filled with the same placeholder names below.
					if ((engine.videoRecordMode == 3) && (engine.ffmpegCameraCmd.length() > 0)) {
						ffmbasecmd = engine.ffmpegCameraCmd;
					} else if ((engine.videoRecordMode == 4) && (engine.ffmpegScreenCmd.length() > 0)) {
						ffmbasecmd = engine.ffmpegScreenCmd;
					}

					// Each of these strings is inserted into the template, and some carry further
					// placeholders (LOGLEVEL, VDEVICETYPE, VDEVICEINPUT, VFPS, VWIDTH, VHEIGHSTR)
					// that the same replace chain fills later.
					String ffmgeneral = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an"; // ffmpeg general parameters
					String vdeviceall = "-f VDEVICETYPE VDEVICEINPUT"; // the complete device input part
					// The scale filter caps the width at VWIDTH; the height part defaults to -2,
					// which makes ffmpeg keep the aspect ratio with an even height.
					String vprocessing = "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime";
					String vsdp = "-f rtp";
					String vrtp = "-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";
					String video_device_type = "dshow";
					String video_device_input = "-i video=\"VDEVICENAME\"";
					String video_device_name = URLDecoder.decode(engine.videoDeviceName, StandardCharsets.UTF_8); // kept form-encoded by ConfigApplier

					String videortptargetip = engine.videoTargetIp;
					int videortptargetport = engine.videoRecordPort;
					int targetbandwidth = 2000;
					int width = 1280;
					int height = 720;
					int fps = 0;
					int vcrf = 0;
					int vqscale = 0;

					String vscale = "-2";
					String vcodec = "h264";
					String vcodecparams = "";
					String h264_profile = "main";
					String h264_pixelformat = "yuv420p";
					String h264_level = "4.1";
					String h264_extra = "";
					String videoinfo = "";

					// With external handling and no relay, the RTP target comes from the
					// endpoint's video SDP instead of the configured target address; the record
					// port is passed along as the second argument of the port lookup.
					if ((engine.videoHandling == 3) && (engine.videoRelay == 0) && (engine.videoEndpoint != null)) {
						// video record handled by an external module: send to the address of the call
						String videosdp = engine.videoEndpoint.getVideoSdp();
						videortptargetip = engine.getSdpAddress(videosdp);
						videortptargetport = engine.getSdpVideoPort(videosdp, videortptargetport);
					}

					if (engine.videoEndpoint != null) {
						videoinfo = engine.videoEndpoint.mediaInfo.getVideoInfo(payloadtype);
					}

					// ffmpeg writes its SDP into video_rec.sdp in the work directory; the
					// recorder-stream preview reads that file later.
					String ffmsdp = vsdp + " -sdp_file \"" + engine.workDir + engine.pathSeparator + "video_rec.sdp\"";

					// Test input: videoTestMode, or a videoTestFile of "true", uses movie.mkv, and
					// any other videoTestFile value names the input file; each replaces the whole
					// device part.
					if (engine.videoTestMode > 0) {
						vdeviceall = "-i movie.mkv";
					}
					if (engine.videoTestFile.length() > 0) {
						if (engine.videoTestFile.equalsIgnoreCase("true") == true) {
							vdeviceall = "-i movie.mkv";
						} else {
							vdeviceall = "-i " + engine.videoTestFile;
						}
					}
					if (engine.videoGopSize > -1) {
						if (engine.videoGopSize < 0) {
							ffmgeneral = ffmgeneral + " -g 60";
						} else {
							ffmgeneral = ffmgeneral + " -g " + Settings.numStr(engine.videoGopSize);
						}
					}

					// Each codec id maps to an ffmpeg encoder and its option template; an id that
					// is not listed keeps h264 with empty options.
					if (codecid == -1020) { // H264
						vcodec = "h264";
						vcodecparams = "-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
						// Packetization mode 0 in the SDP, with 1 assumed when it cannot be read,
						// adds h264_mode0 to the RTP options.
						if (Settings.toInt(engine.getPacketizationMode(engine.videoEndpoint, payloadtype), 1) == 0) { // packetization-mode 0
							vrtp = "-rtpflags h264_mode0 " + vrtp;
						}
					} else if (codecid == -1029) { // H265
						vcodec = "libx265";
						vcodecparams = "-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
					} else if (codecid == -1025) { // VP8
						vcodec = "vp8";
						vcodecparams = "-crf VCRF -b:v VBANDWIDTHk";
					} else if (codecid == -1028) { // VP9
						vcodec = "vp9";
						vcodecparams = "-crf VCRF -b:v VBANDWIDTHk";
					} else if (codecid == -1022) { // H263
						vcodec = "h263";
						vcodecparams = "";
					} else if (codecid == -1023) { // H261
						vcodec = "h261";
						vcodecparams = "";
					} else if (codecid == -1024) {
						vcodec = "theora";
						vcodecparams = "";
					} else if (codecid == -1021) {
						vcodec = "libxvid";
						vcodecparams = "-qscale:v VQSCALE";
					} else if (codecid == -1027) {
						vcodec = "mpeg2video";
						vcodecparams = "-qscale:v VQSCALE";
					}

					// Preset by quality value: below 1 and 7 to 9 give 720p, 1–2 give 176x144, 3–4
					// give 320x240, 5–6 give 480p, 10 gives 1600x1200, 11–12 1080p, 13–17 1440p,
					// above 17 2160p. Example: quality 6 gives 640x480 at 18 fps, crf 35 and 800k.
					int quality = engine.getVideoQuality(engine.videoEndpoint, payloadtype);
					if ((quality < 1) || (quality == 7) || (quality == 8) || (quality == 9)) {
						// default preset: 720p
						width = 1280;
						height = 720;
						fps = 24;
						vcrf = 28;
						vqscale = 14;
						targetbandwidth = 2000;
						// Only the default preset reads h264ProfileMode: 7 gives baseline, 8 main,
						// any other value high.
						if (engine.h264ProfileMode == 7) {
							h264_profile = "baseline";
						} else if (engine.h264ProfileMode == 8) {
							h264_profile = "main";
						} else {
							h264_profile = "high";
						}
						h264_pixelformat = "yuv420p";
						h264_level = "4.1";
					} else if (quality <= 2) {
						width = 176;
						height = 144;
						fps = 5;
						vcrf = 40;
						vqscale = 20;
						targetbandwidth = 192;
						h264_profile = "baseline";
						h264_pixelformat = "yuv420p";
						h264_level = "1.1";
					} else if (quality <= 4) {
						width = 320;
						height = 240;
						fps = 10;
						vcrf = 38;
						vqscale = 18;
						targetbandwidth = 192;
						h264_profile = "baseline";
						h264_pixelformat = "yuv420p";
						h264_level = "1.2";
					} else if (quality < 9) {
						// 480p
						width = 640;
						height = 480;
						fps = 18;
						vcrf = 35;
						vqscale = 16;
						targetbandwidth = 800;
						h264_profile = "baseline";
						h264_pixelformat = "yuv420p";
						h264_level = "2.2";
					} else if (quality <= 10) {
						width = 1600;
						height = 1200;
						fps = 25;
						vcrf = 24;
						vqscale = 10;
						targetbandwidth = 3000;
						h264_profile = "high";
						h264_pixelformat = "yuv420p";
						h264_level = "4.2";
					} else if (quality <= 12) {
						// 1080p
						width = 1920;
						height = 1080;
						fps = 30;
						vcrf = 22;
						vqscale = 8;
						targetbandwidth = 5000;
						h264_profile = "high";
						h264_pixelformat = "yuv420p";
						h264_level = "4.2";
					} else if (quality <= 17) {
						// 1440p
						width = 2560;
						height = 1440;
						fps = 30;
						vcrf = 20;
						vqscale = 6;
						targetbandwidth = 8000;
						h264_profile = "high";
						h264_pixelformat = "yuv420p";
						h264_level = "5.1";
					} else {
						// 2160p
						width = 3840;
						height = 2160;
						fps = 30;
						vcrf = 18;
						vqscale = 4;
						targetbandwidth = 11000;
						h264_profile = "high";
						h264_pixelformat = "yuv420p";
						h264_level = "6.2";
					}

					// For H264 a readable profile-level-id from the SDP replaces the preset's
					// profile, pixel format and level and supplies extra options; non-empty
					// configured values then override those three.
					if (codecid == -1020) {
						String profilelevelid = engine.getProfileLevelId(engine.videoEndpoint, payloadtype, false);
						if (engine.parseProfileLevelId(profilelevelid)) {
							h264_profile = engine.parsedProfile;
							h264_pixelformat = engine.parsedPixelFormat;
							h264_level = engine.parsedLevel;
							h264_extra = engine.parsedExtra;
						}
						if (engine.h264Profile.length() > 0) h264_profile = engine.h264Profile;
						if (engine.h264PixelFormat.length() > 0) h264_pixelformat = engine.h264PixelFormat;
						if (engine.h264Level.length() > 0) h264_level = engine.h264Level;
					}

					// SDP bandwidth and fps can only lower the preset: with a target of 2000, an
					// SDP bandwidth of 1500 gives 1500 while 3000 keeps 2000; an fps below 3 is
					// ignored.
					int newbandwidth = engine.getVideoBandwidth(engine.videoEndpoint, payloadtype);
					if ((newbandwidth > 0) && (newbandwidth < targetbandwidth)) targetbandwidth = newbandwidth;

					int newfps = engine.getVideoFps(engine.videoEndpoint, payloadtype);
					if ((newfps >= 3) && (newfps < fps)) fps = newfps;

					// Configured width and height override the preset; a set height turns the -2
					// scale height into a cap on the input height, so 720 ends as min(720,ih).
					if (engine.videoWidth > 0) width = engine.videoWidth;
					if (engine.videoHeight > 0) { height = engine.videoHeight; vscale = "'min(VHEIGH,ih)'"; }

					String ffmloglevel;

					// ffmpeg log level from logLevel: above 10 debug, 9–10 verbose, 6–8 info, 5
					// info only in test mode, otherwise 4–5 warning, 2–3 error, else quiet.
					if (engine.logLevel > 10) {
						ffmloglevel = "debug";
					} else if (engine.logLevel > 8) {
						ffmloglevel = "verbose";
					} else if (engine.logLevel > 5) {
						ffmloglevel = "info";
					} else if ((engine.logLevel >= 5) && (engine.videoTestMode > 0)) {
						ffmloglevel = "info";
					} else if (engine.logLevel > 3) {
						ffmloglevel = "warning";
					} else if (engine.logLevel > 1) {
						ffmloglevel = "error";
					} else {
						ffmloglevel = "quiet";
					}

					// dshow stays the type on Windows; macOS uses avfoundation and Linux v4l2, which
					// takes the device path itself as the input (video="..." is dshow's form).
					if (engine.isMac()) {
						video_device_type = "avfoundation";
					} else if (Settings.isLinux()) {
						video_device_type = "v4l2";
						video_device_input = "-i \"VDEVICENAME\"";
					}

					// Screen capture input by platform: the screen-capture-recorder device on
					// Windows, device 0 with avfoundation on macOS, and x11grab of display :0.0 at
					// offset 100,200 elsewhere.
					if (engine.videoRecordMode == 4) { // screen capture
						if (Settings.isWindows()) {
							video_device_name = "screen-capture-recorder";
						} else {
							if (engine.isMac()) {
								video_device_name = "0";
							} else {
								video_device_type = "x11grab";
								video_device_name = ":0.0+100,200";
							}
						}
					} else if (((video_device_name.length() < 1) || (video_device_name.equalsIgnoreCase("default"))) && (engine.videoTestMode < 1)) {
						if (Settings.isWindows()) {
							String devicelist = engine.listVideoDevices(1, false);
							String firstdevice = engine.firstToken(devicelist, "\r\n", true).trim(); // use first device
							if (engine.logLevel >= 5) {
								engine.log(5, "EVENT,video device found as " + firstdevice + " (" + engine.replaceDelimiters(devicelist, "\r\n", ",", true) + ")");
							}
							if (firstdevice.length() > 0) video_device_name = firstdevice;
							if ((video_device_name.length() < 1) || (video_device_name.equalsIgnoreCase("default"))) {
								vdeviceall = "-f vfwcap -i 0";
							}
						} else {
							if (engine.isMac()) {
								video_device_name = "default";
							} else {
								video_device_input = "-i /dev/video0";
							}
						}
					}

					// Order matters: container placeholders such as VDEVICEALL are expanded before
					// the ones they bring, and VCODECPARAMS comes before VCODEC and VHEIGHSTR
					// before VHEIGH, since the shorter name is a prefix of the longer one and
					// would break it. VBUFFSIZE is twice the bandwidth, so 2000 gives -bufsize
					// 4000k.
					String cmd = ffmbasecmd
						.replace("FFMPEGPATH", engine.getFfmpegPath(true, false))
						.replace("VGENERAL", ffmgeneral)
						.replace("VDEVICEALL", vdeviceall)
						.replace("VCODECPARAMS", vcodecparams)
						.replace("VPROCESSING", vprocessing)
						.replace("VSDP", ffmsdp)
						.replace("VRTP", vrtp)
						.replace("VDEVICETYPE", video_device_type)
						.replace("VDEVICEINPUT", video_device_input)
						.replace("VDEVICENAME", video_device_name)
						.replace("VCODECPARAMS", vcodecparams)
						.replace("VTARGETIP", videortptargetip)
						.replace("VTARGETPORT", Settings.intStr(videortptargetport))
						.replace("VCODEC", vcodec)
						.replace("VPAYLOAD", Settings.intStr(payloadtype))
						.replace("H264_PROFILE", h264_profile)
						.replace("H264_PIXELFORMAT", h264_pixelformat)
						.replace("H264_LEVEL", h264_level)
						.replace("H264_EXTRA", h264_extra)
						.replace("VFPS", Settings.intStr(fps))
						.replace("VCRF", Settings.intStr(vcrf))
						.replace("VQSCALE", Settings.intStr(vqscale))
						.replace("VBANDWIDTH", Settings.intStr(targetbandwidth))
						.replace("VBUFFSIZE", Settings.intStr(targetbandwidth * 2))
						.replace("VWIDTH", Settings.intStr(width))
						.replace("VHEIGHSTR", vscale)
						.replace("VHEIGH", Settings.intStr(height))
						.replace("LOGLEVEL", ffmloglevel);

					engine.log(5, "EVENT,ffmpeg video cmd: " + cmd);

					// The event's channel is intParam1, or the endpoint's line when intParam1 is
					// below 1.
					int videochannelid = intParam1;

					if (engine.videoEndpoint != null) {
						if (intParam1 < 1) {
							videochannelid = engine.videoEndpoint.line;
						}
						engine.log(5, "EVENT,video endpoint is line: " + Settings.intStr(videochannelid) + " call-id: " + engine.videoEndpoint.callId);
					} else {
						engine.log(5, "EVENT,video endpoint is null");
					}

					// VIDEO,START fields: mode (3 unless the record mode is 4), channel, call
					// info, target address and port, codec name, payload type, quality, used and
					// SDP bandwidth, used and SDP fps, width, height, profile-level-id, H264
					// profile, pixel format and level, packetization mode, extra fmtp, remote
					// port, address and details (empty with relay or no endpoint), device name and
					// video info.
					String staticvarprefix = "VIDEO,START,";
					int use_ffmpeg_videorec_status = engine.videoRecordMode;
					if ((use_ffmpeg_videorec_status != 3) && (use_ffmpeg_videorec_status != 4)) {
						use_ffmpeg_videorec_status = 3;
					}

					String videostatus = staticvarprefix + Settings.intStr(use_ffmpeg_videorec_status) + ",";
					videostatus = videostatus + Settings.intStr(videochannelid) + ",";
					videostatus = videostatus + engine.videoCallInfo + ",";
					videostatus = videostatus + videortptargetip + ",";
					videostatus = videostatus + Settings.intStr(videortptargetport) + ",";
					videostatus = videostatus + engine.getVideoCodecName(codecid) + ",";
					videostatus = videostatus + Settings.intStr(payloadtype) + ",";
					videostatus = videostatus + Settings.intStr(quality) + ",";
					videostatus = videostatus + Settings.intStr(targetbandwidth) + ",";
					videostatus = videostatus + Settings.intStr(engine.getVideoBandwidth(engine.videoEndpoint, payloadtype)) + ",";
					videostatus = videostatus + Settings.intStr(fps) + ",";
					videostatus = videostatus + Settings.intStr(engine.getVideoFps(engine.videoEndpoint, payloadtype)) + ",";
					videostatus = videostatus + Settings.intStr(width) + ",";
					videostatus = videostatus + Settings.intStr(height) + ",";
					videostatus = videostatus + engine.getProfileLevelId(engine.videoEndpoint, payloadtype, false) + ",";
					videostatus = videostatus + h264_profile + ",";
					videostatus = videostatus + h264_pixelformat + ",";
					videostatus = videostatus + h264_level + ",";
					videostatus = videostatus + engine.getPacketizationMode(engine.videoEndpoint, payloadtype) + ",";
					String sdpparamextra = engine.getFmtpExtra(engine.videoEndpoint, payloadtype);
					// An extra fmtp value of exactly in-band-parameter-sets=1 is reported as
					// empty.
					if (sdpparamextra.equals("in-band-parameter-sets=1")) { sdpparamextra = ""; }
					videostatus = videostatus + sdpparamextra + ",";

					if ((engine.videoEndpoint != null) && (engine.videoRelay < 1)) {
						videostatus = videostatus + engine.videoEndpoint.remoteVideoPort + ",";
						videostatus = videostatus + engine.videoEndpoint.remoteVideoAddr + ",";
						videostatus = videostatus + engine.videoEndpoint.mediaInfo.videoDetails + ",";
					} else {
						videostatus = videostatus + "" + ",";
						videostatus = videostatus + "" + ",";
						videostatus = videostatus + "" + ",";
					}

					videostatus = videostatus + video_device_name + ",";
					videostatus = videostatus + videoinfo + ",";

					engine.sendEvent(videostatus);

					if (engine.videoHandling == 3) { // video record handled by an external module
						engine.videoRecording = true;
						engine.log(5, "EVENT,suppressing ffmpeg recording. handled from external module");
					} else {
						// The command is split into arguments and run directly, without a shell; a
						// process that is not alive right after exec counts as a failed start.
						String execcmddelimited[] = engine.splitCommandLine(cmd);

						Process ffmpegprocess = Runtime.getRuntime().exec(execcmddelimited);

						engine.ffmpegProcess = ffmpegprocess;

						if (engine.isProcessAlive(engine.ffmpegProcess)) { // no error
							engine.recordingEndpoint = engine.videoEndpoint;
							engine.ffmpegStatus = 4; // started
							engine.videoRecording = true;
							if (engine.logLevel >= 5) {
								engine.log(5, "EVENT,ffmpeg video recording started");
							}
							// the readers drain ffmpeg's output and stop the recording when ffmpeg ends
							new MAsyncTask(this.engine, MAsyncTask.MATASK_FFMPEG_STDOUT, this.intParam1);
							new MAsyncTask(this.engine, MAsyncTask.MATASK_FFMPEG_STDERR, this.intParam1);
						} else {
							if (engine.ffmpegProcess != null) {
								try {
									engine.ffmpegProcess.destroy();
								} catch (Throwable perr) {
								}
								engine.ffmpegProcess = null;
							}
							engine.ffmpegStatus = 2; // error
							if (engine.logLevel >= 2) { engine.log(2, "WARNING,ffmpeg failed to start video record"); }
						}
					}
				} break;
				// Starts one ffplay window of the type in intParam2: the camera preview (5), a
				// preview of the recorder's RTP stream (6), or the remote video (any other value,
				// later treated as 2). It stops an earlier player of the same type, builds that
				// type's command, adds window options and launches the process and its readers.
				case MATASK_START_FFPLAY: {

					if ((engine.videoEndpoint == null) && (engine.logLevel > 3)) {
						engine.log(3, "EVENT,video ep is null on playback");
					}

					// A missing line id is taken from the endpoint and kept in intParam1, so the
					// reader and stop tasks started later get it too.
					if ((intParam1 < 1) && (engine.videoEndpoint != null)) {
						intParam1 = engine.videoEndpoint.line; // set line id
					}

					if (engine.logLevel >= 5) {
						engine.log(5, "EVENT,start ffplay on line: " + Settings.numStr(intParam1) + " type: " + engine.getPlayTypeName(intParam2));
					}

					// close a previous player of the same type
					switch (intParam2) {
						case 5:
							// Status 1 while the old player is torn down; its readers see their
							// engine field go null and end.
							engine.previewStatus = 1;
							if (engine.previewStdout != null) {
								try {
									engine.previewStdout.close();
								} catch (Throwable perr) {
								}
								engine.previewStdout = null;
							}
							if (engine.previewStderr != null) {
								try {
									engine.previewStderr.close();
								} catch (Throwable perr) {
								}
								engine.previewStderr = null;
							}
							if (engine.previewProcess != null) {
								try {
									if (engine.isProcessAlive(engine.previewProcess)) engine.destroyProcess(engine.previewProcess, true); // exit before creating a new process
								} catch (Throwable perr) {
								}
								engine.previewProcess = null;
							}
							break;
						case 6:
							engine.previewStreamStatus = 1;
							if (engine.previewStreamStdout != null) {
								try {
									engine.previewStreamStdout.close();
								} catch (Throwable perr) {
								}
								engine.previewStreamStdout = null;
							}
							if (engine.previewStreamStderr != null) {
								try {
									engine.previewStreamStderr.close();
								} catch (Throwable perr) {
								}
								engine.previewStreamStderr = null;
							}
							if (engine.previewStreamProcess != null) {
								try {
									if (engine.isProcessAlive(engine.previewStreamProcess)) engine.destroyProcess(engine.previewStreamProcess, true); // exit before creating a new process
								} catch (Throwable perr) {
								}
								engine.previewStreamProcess = null;
							}
							break;
						default:
							engine.remoteVideoStatus = 1;
							if (engine.remoteVideoStdout != null) {
								try {
									engine.remoteVideoStdout.close();
								} catch (Throwable perr) {
								}
								engine.remoteVideoStdout = null;
							}
							if (engine.remoteVideoStderr != null) {
								try {
									engine.remoteVideoStderr.close();
								} catch (Throwable perr) {
								}
								engine.remoteVideoStderr = null;
							}
							if (engine.remoteVideoProcess != null) {
								try {
									if (engine.isProcessAlive(engine.remoteVideoProcess)) engine.destroyProcess(engine.remoteVideoProcess, true); // exit before creating a new process
								} catch (Throwable perr) {
								}
								engine.remoteVideoProcess = null;
							}
							break;
					}

					String videortptargetip1 = engine.videoTargetIp;
					int videortptargetport1 = engine.videoPlayPort;
					// External handling applies only to remote video: the target comes from the
					// play SDP, and the endpoint's own video receiver is stopped and dropped, with
					// errors ignored.
					if ((engine.videoHandling == 3) && (engine.videoRelay == 0) && (engine.videoEndpoint != null) && (intParam2 < 5)) {
						String playsdp = engine.videoEndpoint.getPlaySdp();
						videortptargetip1 = engine.getSdpAddress(playsdp);
						videortptargetport1 = engine.getSdpVideoPort(playsdp, videortptargetport1);
						if (engine.videoEndpoint.videoReceiver != null) {
							try {
								engine.videoEndpoint.stopVideoReceive();
								engine.videoEndpoint.videoReceiver.stop();
								engine.videoEndpoint.videoReceiver = null;
							} catch (Throwable perr) {
							}
						}
					}

					String video_device_name1 = URLDecoder.decode(engine.videoDeviceName, StandardCharsets.UTF_8); // kept form-encoded by ConfigApplier
					// Same level mapping as the recorder's, from logLevel and test mode.
					String ffplayloglevel;
					if (engine.logLevel > 10) {
						ffplayloglevel = "debug";
					} else if (engine.logLevel > 8) {
						ffplayloglevel = "verbose";
					} else if (engine.logLevel > 5) {
						ffplayloglevel = "info";
					} else if ((engine.logLevel >= 5) && (engine.videoTestMode > 0)) {
						ffplayloglevel = "info";
					} else if (engine.logLevel > 3) {
						ffplayloglevel = "warning";
					} else if (engine.logLevel > 1) {
						ffplayloglevel = "error";
					} else {
						ffplayloglevel = "quiet";
					}

					String ffmplaycmd;
					if (intParam2 == 5) {
						// local preview directly from the camera
						String vdeviceall1 = "VDEVICETYPEVDEVICEINPUT";
						String video_device_input1 = "-i video=\"VDEVICENAME\"";
						String video_device_type1 = "-f dshow ";
						if (!Settings.isWindows()) {
							video_device_type1 = "";
						}
						if (Settings.isLinux()) video_device_input1 = "-i \"VDEVICENAME\"";
						// Same default device rule as the recorder: first listed device or vfwcap
						// on Windows, the default device on macOS, /dev/video0 elsewhere.
						if ((video_device_name1.length() < 1) || (video_device_name1.equalsIgnoreCase("default"))) {
							if (Settings.isWindows()) {
								String devicelist2 = engine.listVideoDevices(1, false);
								String firstdevice2 = engine.firstToken(devicelist2, "\r\n", true).trim(); // use first device
								if (engine.logLevel >= 5) {
									engine.log(5, "EVENT,video device found as " + firstdevice2 + " (" + engine.replaceDelimiters(devicelist2, "\r\n", ",", true) + ")");
								}
								if (firstdevice2.length() > 0) video_device_name1 = firstdevice2;
								if ((video_device_name1.length() < 1) || (video_device_name1.equalsIgnoreCase("default"))) {
									vdeviceall1 = "-f vfwcap -i 0";
								}
							} else if (engine.isMac()) {
								video_device_name1 = "default";
							} else {
								video_device_input1 = "-i /dev/video0";
							}
						}

						String videowindowtitlestatustext = engine.getAppTitle() + " -Local video preview direct";

						String ffmplaydirectcmd = "FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \""
								+ videowindowtitlestatustext + "\" -an -preset ultrafast -tune zerolatency";

						// A configured preview command replaces the template and is filled with
						// the same placeholder names.
						if (engine.ffplayPreviewCmd.length() > 0) {
							ffmplaydirectcmd = engine.ffplayPreviewCmd;
						}

						if (engine.videoTestFile.length() > 0) {
							if (engine.videoTestFile.equalsIgnoreCase("true") == true) {
								vdeviceall1 = "-i movie.mkv";
							} else {
								vdeviceall1 = "-i " + engine.videoTestFile;
							}
						}

						// Containers are expanded first: VDEVICEALL brings VDEVICETYPE and
						// VDEVICEINPUT, and VDEVICEINPUT brings VDEVICENAME. Off Windows the type
						// part is empty, so this reduces to -i video="name" or -i /dev/video0.
						ffmplaycmd = ffmplaydirectcmd
							.replace("VDEVICEALL", vdeviceall1)
							.replace("VDEVICETYPE", video_device_type1)
							.replace("VDEVICEINPUT", video_device_input1)
							.replace("VDEVICENAME", video_device_name1);
					} else if (intParam2 == 6) {
						// local preview from the stream of the recorder
						String sdpfile1 = engine.workDir + engine.pathSeparator + "video_rec.sdp";

						// Waits for the recorder to be bound to the current endpoint and its SDP
						// file to appear: up to 30 waits of 100 ms, then one more second if the
						// file is still missing, about 4 seconds at most.
						if ((engine.recordingEndpoint != engine.videoEndpoint) || (!engine.fileExists(sdpfile1))) {
							// the recorder has not yet started for this endpoint
							if (engine.logLevel >= 9) {
								if (engine.recordingEndpoint != engine.videoEndpoint) {
									engine.log(9, "EVENT,wait for ffmpeg process A");
								}
								if (!engine.fileExists(sdpfile1)) {
									engine.log(9, "EVENT,wait for ffmpeg process B");
								}
							}
							for (int loopsi = 0; loopsi < 30; loopsi++) {
								waitWhileRunning(100);
								if ((engine.recordingEndpoint == engine.videoEndpoint) && (engine.fileExists(sdpfile1))) {
									break;
								}
							}
							if (!engine.fileExists(sdpfile1)) {
								waitWhileRunning(1000);
							}
							if (engine.logLevel >= 9) {
								engine.log(9, "EVENT,wait for ffmpeg process finished");
							}
						}

						String sdpcontent = "";
						// Falls back to video_rec.sdp in the current directory; content under 10
						// characters counts as no SDP, and the branch ends without a player while
						// the status stays 1.
						if (engine.fileExists(sdpfile1)) {
							sdpcontent = engine.readTextFile(sdpfile1);
						} else if (engine.fileExists("video_rec.sdp")) {
							sdpcontent = engine.readTextFile("video_rec.sdp");
						}

						if (sdpcontent.length() < 10) {
							// recording has not started
							if (engine.logLevel >= 5) {
								engine.log(5, "WARNING,ffplay preview stream failed because no sdp found: " + sdpfile1);
							}
							break;
						}

						// port for the preview stream
						if (engine.previewStreamPort < 6) {
							engine.previewStreamPort = engine.videoRecordPort - 20;
							if (engine.previewStreamPort < 6) {
								engine.previewStreamPort = engine.randomInt(13020, 14020);
							}
							if ((engine.previewStreamPort % 2) != 0) engine.previewStreamPort++; // always even
							if ((engine.localRtpPort == engine.previewStreamPort) || (engine.videoRtpPort == engine.previewStreamPort)) { // avoid using the same port
								engine.previewStreamPort -= 22;
							}
							if ((engine.videoEndpoint != null) && ((engine.videoEndpoint.rtpPort == engine.previewStreamPort)
									|| (engine.videoEndpoint.videoRtpPort == engine.previewStreamPort))) { // avoid using the same port
								engine.previewStreamPort -= 22;
							}
							if ((engine.previewStreamPort < 6) || (engine.previewStreamPort > 65530)) {
								engine.previewStreamPort = engine.randomInt(13020, 14020);
							}
						}

						// The recorder's SDP is copied with the m=video port set to the preview
						// port and the c= address set to the target address, then saved as
						// video_preview.sdp for ffplay to read.
						String sdpcontent2 = engine.replaceValue(sdpcontent, "\nm=video ", " RTP", Settings.numStr(engine.previewStreamPort));
						String sdpcontent3 = engine.replaceValue(sdpcontent2, "\nc=IN IP4 ", "\r", engine.videoTargetIp);

						String sdpfile = engine.workDir + engine.pathSeparator + "video_preview.sdp";
						engine.saveTextFile(sdpcontent3, sdpfile);
						if (!engine.fileExists(sdpfile)) {
							engine.log(5, "WARNING,ffplay preview stream failed because no sdp2 found: " + sdpfile);
							break;
						}
						video_device_name1 = "rtp";
						String videowindowtitlestatustext = engine.getAppTitle() + " -Local video preview stream";
						String previewcmd = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
								+ videowindowtitlestatustext
								+ "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
						if (engine.ffplayPreviewStreamCmd.length() > 0) {
							previewcmd = engine.ffplayPreviewStreamCmd;
						}
						ffmplaycmd = previewcmd.replace("SDPFILE", sdpfile);
					} else {
						// remote video
						video_device_name1 = "rtp";
						// Remote video plays the SDP named by remoteSdpFile; if it is missing, one
						// video request is made and the file checked again, otherwise the branch
						// ends without a player.
						String sdpfile = engine.workDir + engine.pathSeparator + engine.remoteSdpFile;
						if ((sdpfile.length() < 2) || (!engine.fileExists(sdpfile))) {
							engine.videoRequest(null, 2, "", "play_selfcamera");
							sdpfile = engine.workDir + engine.pathSeparator + engine.remoteSdpFile;
							if ((sdpfile.length() < 2) || (!engine.fileExists(sdpfile))) {
								engine.log(5, "WARNING,ffplay failed because no sdp found");
								break;
							}
						}
						String windowtitlestatustext = engine.getAppTitle() + " -Remote video";
						if (engine.remotePeerName.length() > 0) {
							// The peer name sits inside the quoted window title, so
							// quotedArgText() strips quotes, backslashes and control characters
							// that would split or break the argument.
							windowtitlestatustext = windowtitlestatustext + " from: " + quotedArgText(engine.remotePeerName);
						}
						String remotecmd = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
								+ windowtitlestatustext
								+ "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
						if (engine.ffplayRemoteCmd.length() > 0) {
							remotecmd = engine.ffplayRemoteCmd;
						}
						ffmplaycmd = remotecmd.replace("SDPFILE", sdpfile);
					}

					// Window options are added only for positive values, so -1 or 0 leaves
					// ffplay's own default; preview types read the preview settings, with 480x360
					// when their size is -1.
					String windowparams = "";
					if (engine.videoWindowBorder == 0) {
						windowparams = windowparams + "-noborder ";
					}

					int ontop = engine.videoOnTop;
					if (intParam2 >= 5) {
						ontop = engine.previewOnTop;
					}

					int parampx = engine.videoWinWidth;
					int parampy = engine.videoWinHeight;
					int paramleft = engine.videoWinLeft;
					int paramtop = engine.videoWinTop;
					if (intParam2 >= 5) {
						parampx = engine.previewWinWidth;
						parampy = engine.previewWinHeight;
						if (parampx == -1) parampx = 480;
						if (parampy == -1) parampy = 360;
						paramleft = engine.previewWinLeft;
						paramtop = engine.previewWinTop;
					}
					// Auto placement when neither window has a left position: the preview at left
					// 1 and the remote window at 482, just right of a 480-wide preview; top 28 is
					// used only when no top or left is set.
					if (engine.videoWinAutoPlace != 0) {
						if ((engine.videoWinLeft == -1) && (engine.previewWinLeft == -1)) {
							if (intParam2 >= 5) {
								paramleft = 1;
							} else {
								paramleft = 482;
							}
						}
						if ((engine.videoWinTop == -1) && (engine.previewWinTop == -1) && (engine.videoWinLeft == -1) && (engine.previewWinLeft == -1)) {
							paramtop = 28;
						}
					}
					if (ontop > 0) {
						windowparams = windowparams + "-alwaysontop ";
					}
					if (parampx > 0) {
						windowparams = windowparams + "-x " + Settings.numStr(parampx) + " ";
					}
					if (parampy > 0) {
						windowparams = windowparams + "-y " + Settings.numStr(parampy) + " ";
					}
					if (paramleft > 0) {
						windowparams = windowparams + "-left " + Settings.numStr(paramleft) + " ";
					}
					if (paramtop > 0) {
						windowparams = windowparams + "-top " + Settings.numStr(paramtop) + " ";
					}

					// EXTRAPARAMS sits directly before -hide_banner with no space between them in
					// the templates. windowparams always ends with a space when it is not empty, so
					// "-noborder " followed by "-hide_banner" stays two arguments. LOGLEVEL and
					// FFPLAYPATH are left open by every type-specific template and filled only
					// here. A custom ffplay command may use these three names.
					String ffmplayfinalcmd = ffmplaycmd
						.replace("EXTRAPARAMS", windowparams)
						.replace("LOGLEVEL", ffplayloglevel)
						.replace("FFPLAYPATH", engine.getFfmpegPath(false, false));

					if (engine.logLevel >= 5) {
						engine.log(5, "EVENT,ffplay video cmd: " + ffmplayfinalcmd);
					}

					// Codec details for the event come from playVideoCodec, worked out the same
					// way as the recorder's.
					int payloadtype2 = engine.getVideoPayloadType(engine.playVideoCodec);
					int codecid2 = engine.getVideoCodecId(engine.playVideoCodec);

					int quality2 = engine.getVideoQuality(engine.videoEndpoint, payloadtype2);

					String h264_profile2 = "main";
					String h264_pixelformat2 = "yuv420p";
					String h264_level2 = "4.1";

					if (codecid2 == -1020) { // H264
						String profilelevelid2 = engine.getProfileLevelId(engine.videoEndpoint, payloadtype2, false);
						if (engine.parseProfileLevelId(profilelevelid2)) {
							h264_profile2 = engine.parsedProfile;
							h264_pixelformat2 = engine.parsedPixelFormat;
							h264_level2 = engine.parsedLevel;
						}
						if (engine.h264Profile.length() > 0) h264_profile2 = engine.h264Profile;
						if (engine.h264PixelFormat.length() > 0) h264_pixelformat2 = engine.h264PixelFormat;
						if (engine.h264Level.length() > 0) h264_level2 = engine.h264Level;
					}

					String videoinfo2 = "";
					if (engine.videoEndpoint != null) {
						videoinfo2 = engine.videoEndpoint.mediaInfo.getVideoInfo(payloadtype2);
					}

					int lineid = -1;
					if (engine.videoEndpoint != null) {
						lineid = engine.videoEndpoint.line;
					}

					String staticvarprefix2 = "VIDEO,START,";
					// Types below 5 are reported as 2, and intParam2 is overwritten with that
					// value so the status switches, readers and stop tasks all use the same type.
					int use_ffmpeg_videoplay_status = 2;
					if (intParam2 >= 5) {
						use_ffmpeg_videoplay_status = intParam2;
					}
					intParam2 = use_ffmpeg_videoplay_status;

					String videostatus1 = staticvarprefix2 + Settings.intStr(use_ffmpeg_videoplay_status) + ",";
					videostatus1 = videostatus1 + Settings.intStr(lineid) + ",";
					videostatus1 = videostatus1 + engine.videoCallInfo + ",";
					videostatus1 = videostatus1 + videortptargetip1 + ",";
					videostatus1 = videostatus1 + Settings.intStr(videortptargetport1) + ",";
					videostatus1 = videostatus1 + engine.getVideoCodecName(codecid2) + ",";
					videostatus1 = videostatus1 + Settings.intStr(payloadtype2) + ",";
					videostatus1 = videostatus1 + Settings.intStr(quality2) + ",";
					videostatus1 = videostatus1 + Settings.intStr(engine.getVideoBandwidth(engine.videoEndpoint, payloadtype2)) + ",";
					// Here the bandwidth and fps slots hold the SDP values, each followed by an
					// empty field, and width and height carry the window size.
					videostatus1 = videostatus1 + ",";
					videostatus1 = videostatus1 + Settings.intStr(engine.getVideoFps(engine.videoEndpoint, payloadtype2)) + ",";
					videostatus1 = videostatus1 + ",";
					videostatus1 = videostatus1 + Settings.intStr(parampx) + ",";
					videostatus1 = videostatus1 + Settings.intStr(parampy) + ",";
					videostatus1 = videostatus1 + engine.getProfileLevelId(engine.videoEndpoint, payloadtype2, false) + ",";
					videostatus1 = videostatus1 + h264_profile2 + ",";
					videostatus1 = videostatus1 + h264_pixelformat2 + ",";
					videostatus1 = videostatus1 + h264_level2 + ",";
					videostatus1 = videostatus1 + engine.getPacketizationMode(engine.videoEndpoint, payloadtype2) + ",";
					String sdpparamextra2 = engine.getFmtpExtra(engine.videoEndpoint, payloadtype2);
					if (sdpparamextra2.equals("in-band-parameter-sets=1")) { sdpparamextra2 = ""; }
					videostatus1 = videostatus1 + sdpparamextra2 + ",";
					if ((engine.videoEndpoint != null) && (engine.videoRelay < 1)) {
						videostatus1 = videostatus1 + engine.videoEndpoint.remoteVideoPort + ",";
						videostatus1 = videostatus1 + engine.videoEndpoint.remoteVideoAddr + ",";
						videostatus1 = videostatus1 + engine.videoEndpoint.mediaInfo.videoDetails + ",";
					} else {
						videostatus1 = videostatus1 + "" + ",";
						videostatus1 = videostatus1 + "" + ",";
						videostatus1 = videostatus1 + "" + ",";
					}
					videostatus1 = videostatus1 + video_device_name1 + ",";
					videostatus1 = videostatus1 + videoinfo2 + ",";
					// Only the remote type sends this event; previews stay silent.
					if (intParam2 < 5) engine.sendEvent(videostatus1);

					if (engine.videoHandling == 3) { // video play handled by an external module
						switch (intParam2) {
							case 5:
								engine.previewPlaying = true;
								break;
							case 6:
								engine.previewStreamPlaying = true;
								break;
							default:
								engine.remoteVideoPlaying = true;
								break;
						}
						if (engine.logLevel >= 5) {
							engine.log(5, "EVENT,suppressing ffplay playback type " + engine.getPlayTypeName(intParam2) + ". handled from external module");
						}
						break;
					}

					if (engine.logLevel >= 7) {
						engine.log(7, "EVENT,ffplay process starting...");
					}

					String execcmddelimited_f1[] = engine.splitCommandLine(ffmplayfinalcmd);
					int ffplaydisabled = 0;
					Process ffplprocess = null;
					if (ffplaydisabled == 0) {
						ffplprocess = Runtime.getRuntime().exec(execcmddelimited_f1);
					}
					if (ffplaydisabled != 0) {
						engine.log(1, "EVENT,FFPLAY");
						break;
					}

					// A process that is not alive right after exec marks this type's status 2 and
					// is destroyed.
					if (!(engine.isProcessAlive(ffplprocess))) {
						// error
						if (engine.logLevel >= 2) { engine.log(2, "WARNING,ffplay failed to start video play. type: " + engine.getPlayTypeName(intParam2)); }
						switch (intParam2) {
							case 5:
								engine.previewStatus = 2; // error
								break;
							case 6:
								engine.previewStreamStatus = 2; // error
								break;
							default:
								engine.remoteVideoStatus = 2; // error
								break;
						}
						if (ffplprocess != null) {
							try {
								ffplprocess.destroy();
							} catch (Throwable e) {
							}
							ffplprocess = null;
						}
						break;
					}

					if (engine.logLevel >= 5) {
						engine.log(5, "EVENT,ffplay video playback started. type: " + engine.getPlayTypeName(intParam2));
					}

					switch (intParam2) {
						case 5:
							engine.previewStatus = 4; // started
							engine.previewProcess = ffplprocess;
							engine.previewPlaying = true;
							break;
						case 6:
							engine.previewStreamStatus = 4; // started
							engine.previewStreamProcess = ffplprocess;
							engine.previewStreamPlaying = true;
							break;
						default:
							engine.remoteVideoStatus = 4; // started
							engine.remoteVideoProcess = ffplprocess;
							engine.remoteVideoPlaying = true;
							break;
					}

					// No reader tasks are started in this case, so their stop-on-exit check does
					// not run for this player.
					if ((engine.logLevel <= 1) && (ffplayloglevel.equalsIgnoreCase("quiet"))) {
						break; // no output to read
					}
					new MAsyncTask(this.engine, MAsyncTask.MATASK_FFPLAY_STDOUT, this.intParam1, intParam2);
					new MAsyncTask(this.engine, MAsyncTask.MATASK_FFPLAY_STDERR, this.intParam1, intParam2);
				} break;
				// Stops the recorder: sends VIDEO,STOP with mode, channel and call info, then,
				// unless handled externally, asks a live ffmpeg to quit through its input, hands
				// both readers to reader-closing tasks and marks status 0.
				case MATASK_STOP_FFMPEG: {

					engine.ffmpegStatus = 1;

					String staticvarstart = "VIDEO,STOP,";

					engine.ffmpegQuitSent = false;

					engine.videoRecording = false;

					int use_ffmpeg_videorec_status_g = engine.videoRecordMode;
					if ((use_ffmpeg_videorec_status_g != 3) && (use_ffmpeg_videorec_status_g != 4)) {
						use_ffmpeg_videorec_status_g = 3;
					}

					String videostatus = staticvarstart + Settings.intStr(use_ffmpeg_videorec_status_g) + ",";
					videostatus = videostatus + Settings.intStr(intParam1) + ",";
					videostatus = videostatus + engine.videoCallInfo + ",";

					engine.sendEvent(videostatus);

					Process ffmrecordingprocess = engine.ffmpegProcess;

					if (engine.videoHandling == 3) { // video record handled by an external module
						if (engine.logLevel >= 5) {
							engine.log(5, "EVENT,video recording stop on line: " + Settings.numStr(intParam1));
						}
						break;
					}

					if ((engine.logLevel >= 5) && (engine.ffmpegProcess != null)) {
						engine.log(5, "EVENT,ffmpeg video recording stop on line: " + Settings.numStr(intParam1));
					}
					if (engine.isProcessAlive(engine.ffmpegProcess)) {
						try {
							// The follow-up task is started before the keys are written, so it
							// runs even when writing to the process fails.
							new MAsyncTask(this.engine, MAsyncTask.MATASK_STOP_FFMPEG2);
							BufferedWriter myOutWriterVideoStop = new BufferedWriter(new OutputStreamWriter(engine.ffmpegProcess.getOutputStream()));
							if (myOutWriterVideoStop != null) {
								myOutWriterVideoStop.write("q"); // ask ffmpeg to quit
								engine.ffmpegQuitSent = true;
								if (engine.logLevel >= 9) {
									engine.log(9, "EVENT,video recording quite on line: " + Settings.numStr(intParam1) + " type: " + Settings.numStr(intParam2));
								}
								myOutWriterVideoStop.flush();
								myOutWriterVideoStop.write(27); // escape
								myOutWriterVideoStop.flush();
								myOutWriterVideoStop.write(3); // ctrl-c
								myOutWriterVideoStop.flush();
								myOutWriterVideoStop.close();
								myOutWriterVideoStop = null;
								// Clearing the engine's process after the quit keys keeps the
								// destroy below from running on it.
								engine.ffmpegProcess = null;
							}
						} catch (Throwable e) {
						}
					}
					// Readers are taken off the engine before they are closed, so the reader tasks
					// leave their loops on the null check.
					BufferedReader ffmstdout = engine.ffmpegStdout;
					engine.ffmpegStdout = null;
					if (ffmstdout != null) {
						new MAsyncTask(this.engine, MAsyncTask.MATASK_STOPBUFFEREDREADER, ffmstdout); // the reader is closed in its own thread
						ffmstdout = null;
					}
					BufferedReader ffmstderr = engine.ffmpegStderr;
					engine.ffmpegStderr = null;
					if (ffmstderr != null) {
						new MAsyncTask(this.engine, MAsyncTask.MATASK_STOPBUFFEREDREADER, ffmstderr); // the reader is closed in its own thread
						ffmstderr = null;
					}

					engine.ffmpegStatus = 0; // not running

					if (ffmrecordingprocess != null) {
						try {
							if (engine.ffmpegQuitSent) {
								waitWhileRunning(2000);
							}
							// This destroy runs on the snapshot taken above when no quit keys were
							// written, or when a new recorder was registered meanwhile.
							if (engine.ffmpegProcess != null) {
								engine.destroyProcess(ffmrecordingprocess, engine.ffmpegWaitExit);
								if (engine.logLevel >= 9) {
									engine.log(9, "EVENT,ffmpeg video recording stopped");
								}
							}
						} catch (Throwable e) {
						}
						ffmrecordingprocess = null;
					}
				} break;
				// Second stage of a recorder stop, on its own thread: waits 700 ms, plus 1.2 s if
				// a quit was sent, takes and clears whatever process and readers are still
				// registered, destroys a still-live process after another 1.2 s when a quit was
				// sent, and closes the readers. If no recorder is registered a second later,
				// processes named ffmpeg are killed by name.
				case MATASK_STOP_FFMPEG2: {
					if ((engine.logLevel >= 5) && (engine.ffmpegProcess != null)) {
						engine.log(5, "EVENT,ffmpeg video recording stop2");
					}

					waitWhileRunning(700);

					if (engine.ffmpegQuitSent) {
						waitWhileRunning(1200);
					}

					BufferedReader ffmstdout2 = engine.ffmpegStdout;
					engine.ffmpegStdout = null;

					BufferedReader ffmstderr2 = engine.ffmpegStderr;
					engine.ffmpegStderr = null;

					Process ffmrecordingprocess2 = engine.ffmpegProcess;
					engine.ffmpegProcess = null;

					engine.ffmpegStatus = 0; // not running

					if (ffmrecordingprocess2 != null) {
						if (engine.isProcessAlive(ffmrecordingprocess2)) {
							try {
								if (engine.ffmpegQuitSent) {
									waitWhileRunning(1200);
								}
								engine.destroyProcess(ffmrecordingprocess2, engine.ffmpegWaitExit);
								if (engine.logLevel >= 9) {
									engine.log(9, "EVENT,ffmpeg video recording stopped2");
								}
							} catch (Throwable e) {
							}
						}
						ffmrecordingprocess2 = null;
					}

					if (ffmstdout2 != null) {
						new MAsyncTask(engine, MAsyncTask.MATASK_STOPBUFFEREDREADER, ffmstdout2); // the reader is closed in its own thread
						ffmstdout2 = null;
					}

					if (ffmstderr2 != null) {
						new MAsyncTask(engine, MAsyncTask.MATASK_STOPBUFFEREDREADER, ffmstderr2); // the reader is closed in its own thread
						ffmstderr2 = null;
					}
					if (engine.ffmpegProcess == null) { // wait for the process to exit
						waitWhileRunning(1000);
						if (engine.ffmpegProcess == null) {
							engine.killProcessByName("ffmpeg");
						}
					}
				} break;
				// Stops one player type: a missing type is taken from lastPlayType and anything
				// other than 2, 5 or 6 becomes 2. It clears the playing flag, sends VIDEO,STOP,
				// asks a live player to quit after starting the STOP_FFPLAY2 follow-up, closes the
				// readers in separate tasks and sets status 0.
				case MATASK_STOP_FFPLAY: {
					if (intParam2 < 1) intParam2 = engine.lastPlayType;

					if ((intParam2 != 2) && (intParam2 != 5) && (intParam2 != 6)) {
						intParam2 = 2;
					}

					Process ffplayprocess;

					switch (intParam2) {
						case 5:
							engine.previewStatus = 1;
							// The quit flag is cleared here and set only once the quit keys are
							// written; later it decides whether the 2.5 s grace wait is taken.
							engine.previewQuit = false;
							engine.previewPlaying = false;
							ffplayprocess = engine.previewProcess;
							break;
						case 6:
							engine.previewStreamStatus = 1;
							engine.previewStreamQuit = false;
							engine.previewStreamPlaying = false;
							ffplayprocess = engine.previewStreamProcess;
							break;
						default:
							engine.remoteVideoStatus = 1;
							engine.remoteVideoQuit = false;
							engine.remoteVideoPlaying = false;
							ffplayprocess = engine.remoteVideoProcess;
							break;
					}

					String videostatus = "VIDEO,STOP," + Settings.intStr(intParam2) + ",";
					videostatus = videostatus + Settings.intStr(intParam1) + ",";
					videostatus = videostatus + engine.videoCallInfo + ",";
					engine.sendEvent(videostatus);

					if (engine.videoHandling == 3) { // video play handled by an external module
						if (engine.logLevel >= 5) {
							engine.log(5, "EVENT,video play stop on line: " + Settings.numStr(intParam1) + " type: " + Settings.numStr(intParam2));
						}
						break;
					}

					if ((engine.logLevel >= 5) && (ffplayprocess != null)) {
						engine.log(5, "EVENT,ffplay video play stop on line: " + Settings.numStr(intParam1) + " type: " + Settings.numStr(intParam2));
					}
					if (engine.isProcessAlive(ffplayprocess)) {
						try {
							new MAsyncTask(this.engine, MAsyncTask.MATASK_STOP_FFPLAY2, intParam1, intParam2);
							BufferedWriter myOutWriterVideoStop1 = new BufferedWriter(new OutputStreamWriter(ffplayprocess.getOutputStream()));
							if (myOutWriterVideoStop1 != null) {
								myOutWriterVideoStop1.write("q"); // ask ffplay to quit
								switch (intParam2) {
									case 5:
										engine.previewQuit = true;
										break;
									case 6:
										engine.previewStreamQuit = true;
										break;
									default:
										engine.remoteVideoQuit = true;
										break;
								}
								if (engine.logLevel >= 9) {
									engine.log(9, "EVENT,video play quite on line: " + Settings.numStr(intParam1) + " type: " + Settings.numStr(intParam2));
								}
								myOutWriterVideoStop1.flush();
								myOutWriterVideoStop1.write(27); // escape
								myOutWriterVideoStop1.flush();
								myOutWriterVideoStop1.write(3); // ctrl-c
								myOutWriterVideoStop1.flush();
								myOutWriterVideoStop1.close();
								myOutWriterVideoStop1 = null;
								switch (intParam2) {
									case 5:
										engine.previewProcess = null;
										engine.previewProcessPrev = null;
										break;
									case 6:
										engine.previewStreamProcess = null;
										break;
									default:
										engine.remoteVideoProcess = null;
										break;
								}
							}
						} catch (Throwable e) {
						}
					} else if (engine.logLevel >= 9) {
						engine.log(9, "EVENT,video play stop on line: " + Settings.numStr(intParam1) + " type: " + Settings.numStr(intParam2) + " but process is not alive anymore");
					}

					BufferedReader ffp1stdout;
					BufferedReader ffp1stderr;

					switch (intParam2) {
						case 5:
							ffp1stdout = engine.previewStdout;
							engine.previewStdout = null;
							ffp1stderr = engine.previewStderr;
							engine.previewStderr = null;
							break;
						case 6:
							ffp1stdout = engine.previewStreamStdout;
							engine.previewStreamStdout = null;
							ffp1stderr = engine.previewStreamStderr;
							engine.previewStreamStderr = null;
							break;
						default:
							ffp1stdout = engine.remoteVideoStdout;
							engine.remoteVideoStdout = null;
							ffp1stderr = engine.remoteVideoStderr;
							engine.remoteVideoStderr = null;
							break;
					}

					if (ffp1stdout != null) {
						new MAsyncTask(this.engine, MAsyncTask.MATASK_STOPBUFFEREDREADER, ffp1stdout); // this will stop the reader
						ffp1stdout = null;
					}
					if (ffp1stderr != null) {
						new MAsyncTask(this.engine, MAsyncTask.MATASK_STOPBUFFEREDREADER, ffp1stderr); // this will stop the reader
						ffp1stderr = null;
					}

					switch (intParam2) {
						case 5:
							engine.previewStatus = 0;
							break;
						case 6:
							engine.previewStreamStatus = 0;
							break;
						default:
							engine.remoteVideoStatus = 0;
							break;
					}

					// ffplayprocess is the snapshot from the start of this branch, so it is
					// destroyed even after the quit path cleared the engine's field.
					if (ffplayprocess != null) {
						try {
							switch (intParam2) {
								case 5:
									if (engine.previewQuit) {
										engine.previewQuit = false;
										waitWhileRunning(2500);
									}
									break;
								case 6:
									if (engine.previewStreamQuit) {
										engine.previewStreamQuit = false;
										waitWhileRunning(2500);
									}
									break;
								default:
									if (engine.remoteVideoQuit) {
										engine.remoteVideoQuit = false;
										waitWhileRunning(2500);
									}
									break;
							}
							if (ffplayprocess != null) {
								engine.destroyProcess(ffplayprocess, engine.ffplayWaitExit);
								switch (intParam2) {
									case 5:
										engine.previewProcess = null;
										engine.previewProcessPrev = null;
										break;
									case 6:
										engine.previewStreamProcess = null;
										break;
									default:
										engine.remoteVideoProcess = null;
										break;
								}
								if (engine.logLevel >= 9) {
									engine.log(9, "EVENT,video play stopped on line: " + Settings.numStr(intParam1) + " type: " + Settings.numStr(intParam2));
								}
							}
						} catch (Throwable e) {
						}
						ffplayprocess = null;
					}
				} break;
				// Second stage for one player type: waits 1 s, plus 3.2 s if that type's quit flag
				// is still set, takes and clears its process and readers, gives a live process 2 s
				// more when the flag is set, destroys it and closes the readers. If no player of
				// any type is registered a second later, processes named ffplay are killed by
				// name.
				case MATASK_STOP_FFPLAY2: {
					waitWhileRunning(1000);

					BufferedReader ffp2stdout;
					BufferedReader ffp2stderr;
					Process ffplayprocess2;

					switch (intParam2) {
						case 5:
							if (engine.previewQuit) {
								waitWhileRunning(3200);
							}
							ffplayprocess2 = engine.previewProcess;
							ffp2stdout = engine.previewStdout;
							ffp2stderr = engine.previewStderr;
							engine.previewProcessPrev = null;
							engine.previewProcess = null;
							engine.previewStdout = null;
							engine.previewStderr = null;
							break;
						case 6:
							if (engine.previewStreamQuit) {
								waitWhileRunning(3200);
							}
							ffplayprocess2 = engine.previewStreamProcess;
							ffp2stdout = engine.previewStreamStdout;
							ffp2stderr = engine.previewStreamStderr;
							engine.previewStreamProcess = null;
							engine.previewStreamStdout = null;
							engine.previewStreamStderr = null;
							break;
						default:
							if (engine.remoteVideoQuit) {
								waitWhileRunning(3200);
							}
							ffplayprocess2 = engine.remoteVideoProcess;
							ffp2stdout = engine.remoteVideoStdout;
							ffp2stderr = engine.remoteVideoStderr;
							engine.remoteVideoProcess = null;
							engine.remoteVideoStdout = null;
							engine.remoteVideoStderr = null;
							break;
					}

					if (engine.logLevel >= 5) {
						if (ffplayprocess2 != null) {
							engine.log(5, "EVENT,ffplay video play stop2 line " + Settings.numStr(intParam1) + " type " + engine.getPlayTypeName(intParam2));
						} else if (engine.logLevel >= 9) {
							engine.log(9, "EVENT,ffplay video play stop2 line " + Settings.numStr(intParam1) + " type " + engine.getPlayTypeName(intParam2) + " but process does not exists anymore");
						}
					}

					if (ffplayprocess2 != null) {
						if (engine.isProcessAlive(ffplayprocess2)) {
							try {
								switch (intParam2) {
									case 5:
										if (engine.previewQuit) {
											engine.previewQuit = false;
											waitWhileRunning(2000);
										}
										break;
									case 6:
										if (engine.previewStreamQuit) {
											engine.previewStreamQuit = false;
											waitWhileRunning(2000);
										}
										break;
									default:
										if (engine.remoteVideoQuit) {
											engine.remoteVideoQuit = false;
											waitWhileRunning(2000);
										}
										break;
								}

								switch (intParam2) {
									case 5:
										engine.previewStatus = 0;
										break;
									case 6:
										engine.previewStreamStatus = 0;
										break;
									default:
										engine.remoteVideoStatus = 0;
										break;
								}

								engine.destroyProcess(ffplayprocess2, engine.ffplayWaitExit);
								if (engine.logLevel >= 9) {
									engine.log(9, "EVENT,ffplay video play stopped2 line " + Settings.numStr(intParam1) + " type " + engine.getPlayTypeName(intParam2));
								}
							} catch (Throwable e) {
							}
						} else if (engine.logLevel >= 9) {
							engine.log(9, "EVENT,ffplay video play stop2 line " + Settings.numStr(intParam1) + " type " + engine.getPlayTypeName(intParam2) + " but process is not alive anymore");
						}
						ffplayprocess2 = null;
					}

					switch (intParam2) {
						case 5:
							engine.previewStatus = 0;
							break;
						case 6:
							engine.previewStreamStatus = 0;
							break;
						default:
							engine.remoteVideoStatus = 0;
							break;
					}

					if (ffp2stdout != null) {
						new MAsyncTask(this.engine, MAsyncTask.MATASK_STOPBUFFEREDREADER, ffp2stdout);
						ffp2stdout = null;
					}
					if (ffp2stderr != null) {
						new MAsyncTask(this.engine, MAsyncTask.MATASK_STOPBUFFEREDREADER, ffp2stderr);
						ffp2stderr = null;
					}

					if ((engine.remoteVideoProcess == null) && (engine.previewProcess == null) && (engine.previewStreamProcess == null)) { // wait for the processes to exit
						waitWhileRunning(1000);
						if ((engine.remoteVideoProcess == null) && (engine.previewProcess == null) && (engine.previewStreamProcess == null)) {
							engine.killProcessByName("ffplay");
						}
					}

					if (engine.logLevel >= 9) {
						engine.log(9, "EVENT,ffplay video play stop2 done on line " + Settings.numStr(intParam1) + " type " + engine.getPlayTypeName(intParam2));
					}
				} break;
				// Logs ffmpeg's standard output line by line, keeping the reader on the engine so
				// a stop task can take it away. The loop ends on a stop, engine shutdown, process
				// exit, a cleared reader or end of stream.
				case MATASK_FFMPEG_STDOUT:
					if (engine.isProcessAlive(engine.ffmpegProcess)) {
						if (engine.logLevel >= 5) { engine.log(5, "EVENT,ffmpeg video start reading stdout on line: " + Settings.numStr(intParam1)); }
						// Created here rather than by the start task, so the reader exists only
						// while this task reads it.
						engine.ffmpegStdout = new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getInputStream()));
						try {
							while (((!stopped) && (!engine.exiting)) && (isAlive())) {
								if ((engine.ffmpegStdout == null) || (!(engine.isProcessAlive(engine.ffmpegProcess)))) break;
								String line = engine.ffmpegStdout.readLine();
								if (line == null) break;
								if (engine.logLevel >= 5) { engine.log(5, "EVENT,ffmpeg: " + line); }
							}
						} catch (Throwable e) {
							if (engine != null) engine.logException(3, "MAsyncTask ffmpeg stdout", e);
						}
						if (engine.ffmpegStdout != null) {
							new MAsyncTask(this.engine, MAsyncTask.MATASK_STOPBUFFEREDREADER, engine.ffmpegStdout); // the reader is closed in its own thread
							engine.ffmpegStdout = null;
						}
						// Status 4 with a process still set means STOP_FFMPEG, which sets status 1
						// first, has not run, so the end of output starts it.
						if ((engine.ffmpegStatus == 4) && (engine.ffmpegProcess != null)) {
							if (engine.logLevel >= 5) { engine.log(5, "EVENT,stop ffmpeg on stdout close " + Settings.numStr(engine.ffmpegStatus)); }
							new MAsyncTask(this.engine, MAsyncTask.MATASK_STOP_FFMPEG, intParam1, intParam2);
						}
					} else if ((engine.ffmpegStatus == 4) && (engine.ffmpegProcess != null)) {
						if (engine.logLevel >= 5) { engine.log(5, "EVENT,stop ffmpeg on stdout " + Settings.numStr(engine.ffmpegStatus)); }
						new MAsyncTask(this.engine, MAsyncTask.MATASK_STOP_FFMPEG, intParam1, intParam2);
					}
					break;
				// Same reading loop for ffmpeg's error stream; it closes its own reader and never
				// starts a stop task.
				case MATASK_FFMPEG_STDERR:
					if (engine.isProcessAlive(engine.ffmpegProcess)) {
						if (engine.logLevel >= 5) { engine.log(5, "EVENT,ffmpeg video start reading stde on line: " + Settings.numStr(intParam1)); }
						engine.ffmpegStderr = new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getErrorStream()));
						try {
							while (((!stopped) && (!engine.exiting)) && (isAlive())) {
								if ((engine.ffmpegStderr == null) || (!(engine.isProcessAlive(engine.ffmpegProcess)))) break;
								String line = engine.ffmpegStderr.readLine();
								if (line == null) break;
								if (engine.logLevel >= 5) { engine.log(5, "EVENT,ffmpege: " + line); }
							}
						} catch (Throwable e) {
							if (engine != null) engine.logException(3, "MAsyncTask ffmpeg stde", e);
						}
						if (engine.ffmpegStderr != null) {
							try {
								engine.ffmpegStderr.close();
							} catch (Throwable perr) {
							}
							engine.ffmpegStderr = null;
						}
					}
					break;
				// Same pattern for a player's standard output, per type in intParam2. The process
				// and reader are read again from the engine on every pass, so a stop task that
				// clears them, or a new player of the same type, ends the loop.
				case MATASK_FFPLAY_STDOUT: {

					BufferedReader ffplyreader = null;

					Process ffplayprocess;

					switch (intParam2) {
						case 5:
							ffplayprocess = engine.previewProcess;
							break;
						case 6:
							ffplayprocess = engine.previewStreamProcess;
							break;
						default:
							ffplayprocess = engine.remoteVideoProcess;
							break;
					}

					if (engine.isProcessAlive(ffplayprocess)) {
						if (engine.logLevel >= 5) {
							engine.log(5, "EVENT,ffplay video start reading stdout on line: " + Settings.numStr(intParam1) + " type: " + engine.getPlayTypeName(intParam2));
						}
						ffplyreader = new BufferedReader(new InputStreamReader(ffplayprocess.getInputStream()));
						if (ffplyreader != null) {
							try {
								switch (intParam2) {
									case 5:
										engine.previewStdout = ffplyreader;
										break;
									case 6:
										engine.previewStreamStdout = ffplyreader;
										break;
									default:
										engine.remoteVideoStdout = ffplyreader;
										break;
								}
								while (((!stopped) && (!engine.exiting)) && (isAlive())) {
									Process currentprocess;
									switch (intParam2) {
										case 5:
											currentprocess = engine.previewProcess;
											ffplyreader = engine.previewStdout;
											break;
										case 6:
											currentprocess = engine.previewStreamProcess;
											ffplyreader = engine.previewStreamStdout;
											break;
										default:
											currentprocess = engine.remoteVideoProcess;
											ffplyreader = engine.remoteVideoStdout;
											break;
									}
									if ((ffplyreader == null) || (!(engine.isProcessAlive(currentprocess)))) break;
									String line = ffplyreader.readLine();
									if (line == null) break;
									if (engine.logLevel >= 5) { engine.log(5, "EVENT,ffplay (" + engine.getPlayTypeName(intParam2) + "): " + line); }
								}
							} catch (Throwable e) {
								if (engine != null) {
									engine.logException(3, "MAsyncTask ffplay stdout", e);
								}
							}
							if (ffplyreader != null) {
								try {
									ffplyreader.close();
								} catch (Throwable perr) {
								}
								ffplyreader = null;
							}

							int playstatus;
							Process trackedprocess;

							switch (intParam2) {
								case 5:
									engine.previewStdout = null;
									playstatus = engine.previewStatus;
									trackedprocess = engine.previewProcess;
									break;
								case 6:
									engine.previewStreamStdout = null;
									playstatus = engine.previewStreamStatus;
									trackedprocess = engine.previewStreamProcess;
									break;
								default:
									engine.remoteVideoStdout = null;
									playstatus = engine.remoteVideoStatus;
									trackedprocess = engine.remoteVideoProcess;
									break;
							}

							// Status 4 with a process still registered means no stop task has run
							// for this player, so one is started now.
							if ((playstatus == 4) && (trackedprocess != null)) {
								if (engine.logLevel >= 5) { engine.log(5, "EVENT,stop ffplay on stdout close " + Settings.numStr(playstatus)); }
								new MAsyncTask(this.engine, MAsyncTask.MATASK_STOP_FFPLAY, intParam1, intParam2);
							}
						}
						// Leaves the branch; the code below handles a player that was already dead
						// when the task began.
						break;
					}
					if (ffplayprocess != null) {
						int playstatus;

						switch (intParam2) {
							case 5:
								playstatus = engine.previewStatus;
								break;
							case 6:
								playstatus = engine.previewStreamStatus;
								break;
							default:
								playstatus = engine.remoteVideoStatus;
								break;
						}

						if (playstatus == 4) {
							if (engine.logLevel >= 5) { engine.log(5, "EVENT,stop ffplay on stdout " + Settings.numStr(playstatus)); }
							new MAsyncTask(this.engine, MAsyncTask.MATASK_STOP_FFPLAY, intParam1, intParam2);
						}
					}
				} break;
				// Same loop for a player's error stream; it clears the engine's reader when done
				// and starts no stop task.
				case MATASK_FFPLAY_STDERR: {

					BufferedReader ffplyreader1 = null;
					Process ffplayprocess;

					switch (intParam2) {
						case 5:
							ffplayprocess = engine.previewProcess;
							break;
						case 6:
							ffplayprocess = engine.previewStreamProcess;
							break;
						default:
							ffplayprocess = engine.remoteVideoProcess;
							break;
					}

					if (engine.isProcessAlive(ffplayprocess)) {
						if (engine.logLevel >= 5) {
							engine.log(5, "EVENT,ffplay video start reading stde on line: " + Settings.numStr(intParam1) + " type: " + engine.getPlayTypeName(intParam2));
						}
						ffplyreader1 = new BufferedReader(new InputStreamReader(ffplayprocess.getErrorStream()));
						if (ffplyreader1 != null) {
							try {
								switch (intParam2) {
									case 5:
										engine.previewStderr = ffplyreader1;
										break;
									case 6:
										engine.previewStreamStderr = ffplyreader1;
										break;
									default:
										engine.remoteVideoStderr = ffplyreader1;
										break;
								}

								while (((!stopped) && (!engine.exiting)) && (isAlive())) {
									switch (intParam2) {
										case 5:
											ffplayprocess = engine.previewProcess;
											ffplyreader1 = engine.previewStderr;
											break;
										case 6:
											ffplayprocess = engine.previewStreamProcess;
											ffplyreader1 = engine.previewStreamStderr;
											break;
										default:
											ffplayprocess = engine.remoteVideoProcess;
											ffplyreader1 = engine.remoteVideoStderr;
											break;
									}

									if ((ffplyreader1 == null) || (!(engine.isProcessAlive(ffplayprocess)))) break;
									String line = ffplyreader1.readLine();
									if (line == null) break;
									if (engine.logLevel >= 5) { engine.log(5, "EVENT,ffplay (" + engine.getPlayTypeName(intParam2) + "_e): " + line); }
								}
							} catch (Throwable e) {
								if (engine != null) {
									engine.logException(3, "MAsyncTask ffplay stde", e);
								}
							}
							if (ffplyreader1 != null) {
								try {
									ffplyreader1.close();
								} catch (Throwable perr) {
								}
								ffplyreader1 = null;
								switch (intParam2) {
									case 5:
										engine.previewStderr = null;
										break;
									case 6:
										engine.previewStreamStderr = null;
										break;
									default:
										engine.remoteVideoStderr = null;
										break;
								}
							}
						}
					}
				} break;
				case MATASK_GETVIDEODEVICES: {
					engine.getVideoDevices();
				} break;
				// Looks up a binary path ahead of use: a positive intParam1 checks the path the
				// players use (first argument false), otherwise the recorder's (true).
				case MATASK_CHECKFFMPEGBIN: {
					if (intParam1 > 0) {
						engine.getFfmpegPath(false, false);
					} else {
						engine.getFfmpegPath(true, false);
					}
				} break;
				// Load test: 10 calls to testivr3 300 ms apart, a 12 s pause, then three hangup
				// calls with -2, 100 ms apart.
				case MATASK_TEST: {
					for (int ti1 = 0; ti1 < 10; ti1++) {
						engine.log(3, "EVENT, starting call " + Settings.intStr(ti1));
						engine.quariviaApi.API_Call(-1, "testivr3");
						Thread.sleep(300);
					}

					Thread.sleep(12000);

					for (int ti1 = 0; ti1 < 3; ti1++) {
						engine.quariviaApi.API_Hangup(-2);
						Thread.sleep(100);
					}
				} break;
				case MATASK_MAINLOGICPREINIT: {
					if (engine.mainLogic != null) { engine.mainLogic.preInit(); }
				} break;
				// Resolves stringParam1 with intParam1 and flags parsed from stringParam2, stores
				// the answer and clears the host from the pending list. A valid IP answer marks
				// the domain as resolved, and for a server domain whose cached address changed it
				// updates the server address and may restart the SIP stack.
				case MATASK_DNSLOOKUP_G: {
					if ((stringParam1 != null) && (stringParam1.length() >= 1)) {
						String oldsrvaddr = engine.getCachedAddress(stringParam1, false); // null allowed
						String curraddr = engine.resolveAddress(stringParam1, intParam1, engine.parseLookupFlag(stringParam2), true);
						if (curraddr != null) lastAnswer = curraddr;

						// The entry and its commas are replaced by one comma, so ",a,b,c," minus b
						// gives ",a,c,".
						engine.pendingDnsLookups = engine.replaceStr(engine.pendingDnsLookups, "," + stringParam1 + ",", ",");

						if ((curraddr != null) && (curraddr.length() > 1) && (engine.isValidIp(curraddr))) {
							engine.resolvedDomains = engine.resolvedDomains + stringParam1 + ",";
							if ((oldsrvaddr != null) && (oldsrvaddr.length() > 0) && (!oldsrvaddr.equals(curraddr)) && engine.isServerDomain(stringParam1)
									&& (!engine.exiting) && (!engine.exited) && (engine.mainLogic != null)) {
								// the server address has changed
								if (engine.logLevel >= 2) { engine.log(2, "EVENT,server address changed for " + stringParam1 + " from " + oldsrvaddr + " to " + curraddr); }
								engine.setServerAddress(stringParam1, curraddr, true);
								// Restart backoff. previousrestarts is the restart count before this
								// one. msincerestart is the time in ms since the last restart,
								// or 9999999 (about 2.8 hours) when there was none. A restart is
								// allowed when no earlier restart happened, or when more than
								// 60000 × n³ ms have passed: n=1 needs 60 s, n=2 needs 8 min, n=3
								// needs 27 min. The count and tick are updated even when the
								// restart is then skipped.
								long previousrestarts = engine.restartCount;
								long msincerestart = 9999999;
								if (engine.lastRestartTick != 0) {
									msincerestart = (Settings.tickCount() - engine.lastRestartTick);
								}
								engine.restartCount = engine.restartCount + 1;
								engine.lastRestartTick = Settings.tickCount();
								engine.prepareRestart();
								Settings.serverChanged = true;
								engine.restartReason = 6;
								// With the stack neither registered nor stopping, the restart
								// count and tick stay updated but the branch ends without a
								// restart.
								if ((!engine.registered) && (!engine.stackStopping)) {
									break;
								}
								if (engine.stackStopping) {
									// wait at most 10 seconds
									for (int loopi0 = 0; (loopi0 < 100) && (engine.stackStopping) && (!stopped) && (!engine.exited) && (isAlive()); loopi0++) {
										Thread.sleep(100);
									}
								}

								// restart only while running, and less often after repeated restarts
								if ((!stopped) && (isAlive())
										&& (!engine.exiting) && (!engine.exited) && (engine.mainLogic != null)
										&& (!engine.isCallActive())
										&& ((previousrestarts < 1) || (msincerestart > (60000L * previousrestarts * previousrestarts * previousrestarts)))) {

									if (engine.logLevel >= 2) { engine.log(2, "EVENT,restart sipstack on server address change"); }
									engine.mainLogic.restart(true);
								}
							}
						}
					} else {
						engine.log(5, "EVENT,async task no dns lookup parameter g");
					}
				} break;
				// Waits 4 s; if the task is still running, taskResult becomes 1, and each of the
				// six stderr crash logs that exists is passed to handleCrashLog and sets
				// taskResult to 2.
				case MATASK_DELAYEDSTARTUPTASKS: {
					if (waitWhileRunning(4000)) {
						taskResult = 1;

						if (engine.fileExists("quarivia_ns_lin64.bin.stderr.log")) {
							engine.handleCrashLog("quarivia_ns_lin64.bin.stderr.log");
							taskResult = 2;
						}

						if (engine.fileExists("quarivia_lin64.bin.stderr.log")) {
							engine.handleCrashLog("quarivia_lin64.bin.stderr.log");
							taskResult = 2;
						}

						if (engine.fileExists("quarivia_ns_lin32.bin.stderr.log")) {
							engine.handleCrashLog("quarivia_ns_lin32.bin.stderr.log");
							taskResult = 2;
						}

						if (engine.fileExists("quarivia_lin32.bin.stderr.log")) {
							engine.handleCrashLog("quarivia_lin32.bin.stderr.log");
							taskResult = 2;
						}

						if (engine.fileExists("quarivia_ns_lin.bin.stderr.log")) {
							engine.handleCrashLog("quarivia_ns_lin.bin.stderr.log");
							taskResult = 2;
						}

						if (engine.fileExists("quarivia_lin.bin.stderr.log")) {
							engine.handleCrashLog("quarivia_lin.bin.stderr.log");
							taskResult = 2;
						}
					}
				} break;
				// Closing on this separate thread means a close that blocks on a reader still in
				// use holds up only this task.
				case MATASK_STOPBUFFEREDREADER: {
					if (reader != null) {
						try {
							reader.close();
						} catch (Throwable perr) {
						}
						reader = null;
					}
				} break;
				// Gives a process other than engine.mainProcess 5 s to exit, then kills processes
				// named stringParam1 when a name is set and destroys this one; if it was the main
				// process, only the engine's reference is cleared.
				case MATASK_PROCESSDESTROY2: {
					if (process != null) {
						try {
							if ((process != null) && (engine.mainProcess != process) && (engine.isProcessAlive(process))) {
								waitWhileRunning(5000);

								if ((process != null) && (engine.mainProcess != process) && (engine.isProcessAlive(process))) {
									if (engine.logLevel >= 9) {
										engine.log(9, "EVENT,force terminate process " + stringParam1);
									}
									if (stringParam1.length() > 0) engine.killProcessByName(stringParam1);
									engine.destroyProcess(process, true);
								}
							}
						} catch (Throwable e) {
						}
						if (engine.mainProcess == process) engine.mainProcess = null;
					}
				} break;
				// Immediate destroy, without the 5 s grace period of the task above.
				case MATASK_PROCESSDESTROY: {
					engine.destroyProcess(process, false);
				} break;
				default: {
				}
				}

				// The finish log shows elapsed ms, taskResult and lastAnswer; for text file writes
				// it again leaves out stringParam1.
				if ((engine != null) && (engine.logLevel >= 5)) {
					if (taskType == MATASK_WRITETEXTFILE) {
						engine.log(5, "EVENT,async task " + taskName(taskType) + " finished in " + Settings.longStr(Settings.tickCount() - laststartsi) + " msec with " + Settings.intStr(taskResult) + " " + lastAnswer + " (pb: " + Settings.boolStr(pbFlag) + " pi2: " + Settings.intStr(intParam2) + " pi1: " + Settings.intStr(intParam1) + " p1: " + stringParam2 + ")");
					} else {
						engine.log(5, "EVENT,async task " + taskName(taskType) + " finished in " + Settings.longStr(Settings.tickCount() - laststartsi) + " msec with " + Settings.intStr(taskResult) + " " + lastAnswer + " (pb: " + Settings.boolStr(pbFlag) + " pi1: " + Settings.intStr(intParam1) + " pi2: " + Settings.intStr(intParam2) + " p1: " + stringParam1 + " p2: " + stringParam2 + ")");
					}
				}
			} catch (Throwable e_003) {
				// A failing branch is reported here, and finishTask() below still runs.
				if (engine != null)
					engine.reportException(2, "MAsyncTask", e_003);
			}
			finishTask();
		} catch (Throwable e_run) {
		}
	}

	// text placed inside a double quoted command line argument: no quotes, escapes or control characters
	private static String quotedArgText(String text) {
		// Example: Bob "B" \1 becomes Bob 'B' /1, and tabs or newlines become spaces, so the text
		// stays one argument inside its quotes.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				sb.append('\'');
			} else if (c == '\\') {
				sb.append('/');
			} else if (c < 0x20 || c == 0x7f) {
				sb.append(' ');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits each contact of engine.contactList, up to 5000, into existingContacts or
	 * missingContacts by whether the answer holds that contact followed by a colon. Example:
	 * answer "alice:1,bob:0" with contacts "alice,carol" adds alice to existing and carol to
	 * missing. Both lists keep the form ",a,b," and gain no duplicates.
	 */
	void handleContactListExist(String answer) {
		try {
			// Commas around both strings let every entry, first and last included, be matched with
			// a delimiter on each side.
			String answerlist = "," + answer + ",";
			String contactlist = "," + engine.contactList + ",";
			int loopii = 0;
			for (loopii = 0; loopii < 5000; loopii++) {
				String contact = engine.firstToken(contactlist, ",", false);
				contactlist = engine.removeFirstToken(contactlist, ",", false);
				if (contact.length() > 0) {
					boolean listed = false;
					if (answerlist.contains("," + contact + ":") == true) { // listed in the answer
						listed = true;
					}
					if (listed == true) {
						if (engine.existingContacts.contains("," + contact + ",") == false) {
							if (engine.existingContacts.length() < 1) engine.existingContacts = ",";
							engine.existingContacts = engine.existingContacts + contact + ",";
						}
					} else {
						if (engine.missingContacts.contains("," + contact + ",") == false) {
							if (engine.missingContacts.length() < 1) engine.missingContacts = ",";
							engine.missingContacts = engine.missingContacts + contact + ",";
						}
					}
				}
				// A remainder shorter than 2 characters, at most a lone comma, means the list is
				// used up.
				if (contactlist.length() < 2) break;
			}
		} catch (Throwable e00c) {
			engine.logException(3, "HandleContactlistExistAnswera", e00c);
		}

		try {
			// With contact checking on and a contact server set, main logic is told through
			// callback 27 that the lists changed.
			if (engine.contactCheckEnabled) {
				if (engine.contactServer.length() > 1) {
					if (engine.mainLogic != null) engine.mainLogic.callback(27, null, -1, "", "");
				}
			}
		} catch (Throwable e00m) {
			engine.logException(3, "HandleContactlistExistAnswerb", e00m);
		}
	}

	/**
	 * Sets the global full-stop flag even when there is no SIP holder or API, then stops the stack
	 * with the configured stop mode; failures are reported, not thrown.
	 */
	public void fullStopSip() {
		try {
			Settings.fullStopRequested = true;
			if (sipHolder == null) {
				return;
			}
			if (sipHolder.api == null) {
				return;
			}
			sipHolder.api.API_Stop(Settings.apiStopMode);
		} catch (Throwable e) {
			engine.reportException(2, "SIPStack FullStop", e);
		}
	}

	/**
	 * Same stop call as fullStopSip() but without the full-stop flag.
	 */
	public void stopSip() {
		try {
			if (sipHolder == null) {
				return;
			}
			if (sipHolder.api == null) {
				return;
			}
			sipHolder.api.API_Stop(Settings.apiStopMode);
		} catch (Throwable e) {
			engine.reportException(2, "SIPStack Stop", e);
		}
	}

	/**
	 * Exits the stack and drops the holder's worker reference; unlike the stop methods it catches
	 * nothing, so a failure reaches the report in run().
	 */
	public void exitSip() {
		if (sipHolder == null) {
			return;
		}
		if (sipHolder.api == null) {
			return;
		}
		sipHolder.api.API_Exit();
		sipHolder.worker = null;
	}

	/**
	 * Same as exitSip() but through API_ExitEx().
	 */
	public void exitSipEx() {
		if (sipHolder == null) {
			return;
		}
		if (sipHolder.api == null) {
			return;
		}
		sipHolder.api.API_ExitEx();
		sipHolder.worker = null;
	}
}
