package quarivia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The engine: configuration values, parameter maps, stored settings and the helpers that the
 * phone, ConfigApplier and the background tasks run through.
 */
public class Settings {

    public Hashtable<String, String> activeParams = new Hashtable<>();
    public Hashtable<String, String> apiParams = new Hashtable<>();
    public Hashtable<String, String> cachedParams = new Hashtable<>();
    public Hashtable<String, String> defaultParams = new Hashtable<>();
    public Hashtable<String, String> storedParams = new Hashtable<>();
    public Hashtable configFileParams = new Hashtable();
    public byte[] fastEncryptKeyData;
    public byte[] rtpExtraHeader;
    public Process ffmpegProcess;
    public Process mainProcess;
    public Process previewProcess;
    public Process previewProcessPrev;
    public Process previewStreamProcess;
    public Process remoteVideoProcess;
    public BufferedReader ffmpegStderr;
    public BufferedReader ffmpegStdout;
    public BufferedReader previewStderr;
    public BufferedReader previewStdout;
    public BufferedReader previewStreamStderr;
    public BufferedReader previewStreamStdout;
    public BufferedReader remoteVideoStderr;
    public BufferedReader remoteVideoStdout;
    public MAsyncTask fileTask;
    public MAsyncTask videoDeviceTask;
    public static Locale locale = Locale.getDefault();
    public static Locale stringLocale = Locale.ROOT;
    public MainLogic mainLogic;
    public Mediaench mediaench;
    public NatChecker natCheckThread;
    public NetChecker netChecker;
    public String acceptHeader = "", acceptText = "", aecType = "", allowEventsHeader = "", allowList = "",
        apiKey = "", appDir = "", archive = "", audioDeviceIn = "", audioDeviceOut = "", audioDeviceRing = "",
        autoAcceptHeader = "", bargeInHeader = "", baseAddress = "", bindIp = "", blacklist = "", blfUserList
        = "", callForwardAlways = "", callForwardOnBusy = "", callForwardOnNoAnswer = "", cmdVideoDevices =
        "", configFileNameEx = "", contactList = "", contactServer = "", continuousCallTo
        = "", currentDirectory = "", customSdpField = "", customSdpMediaField = "", customSipHeader = "",
        defaultPassword = "", detectedPublicIp = "", deviceAddress = "", dndExceptions = "", dnsLookupThreads
        = "", domain = "", downloadBuffer = "", email = "", exContactList = "", existingContacts = "", exitUrl
        = "", extraRegisterAccounts = "", favLocalIp = "", ffmpegCameraCmd = "", ffmpegPath = "",
        ffmpegScreenCmd = "", ffplayPath = "", ffplayPreviewCmd = "", ffplayPreviewStreamCmd = "",
        ffplayRemoteCmd = "", fineTuneHistory = "", forwardTarget = "", ftpAddr = "", ftpAutoProvisioning =
        "", ftpContacts = "", ftpUrl = "", h264Level = "", h264PixelFormat = "", h264Profile = "", homeDir =
        "", httpAddr = "", instanceName = "", jTime = "", lastAAnswer = "", lastAHost = "", lastLocalAddress =
        "", lastNetInterface = "", lastOpcode = "", lastPresence = "", lastPublicAddress = "", lastSrvAnswer =
        "", lastSrvHost = "", lineSeparator = "", localIp = "", localIpGoogle = "", localSdpIp = "", logPath =
        "", md5Auth = "", mediaEncHext = "", missingContacts = "", networkChecksDomain = "", numRewriteRules =
        "", numRewriteRulesAdv = "", oldFcmAccounts = "", opusExt = "", ownDomain = "", parsedExtra = "",
        parsedLevel = "", parsedPixelFormat = "", parsedProfile = "", password = "", pathSeparator = "",
        pendingCallto = "", pendingDnsLookups = "", pendingFiles = "", playVideoCodec = "", presenceUserList =
        "", profileStatusText = "", provisionedServer = "", provisionKey = "", proxyPassword = "",
        proxyUsername = "", publicIp = "", quariviaToJs = "", rDeviceId = "", realm = "", recordVideoCodec =
        "", rejectText = "", remotePeerName = "", remoteProxyPassword = "", remoteProxyUsername = "",
        remoteSdpFile = "", resolvedDomains = "", ringtone = "", ringtoneOut = "", sendEarlyDtmfStr = "",
        sendMediaToIp = "", sendSipLine = "", serverApiKey = "", serverApiUrl = "", serverConfig = "",
        serverDomain = "", shortUserDirectory = "", sipDomain = "", siprecSrsUri = "", sipUui = "", srtpSuite
        = "", storageDir = "", stunExternalIp = "", supportList = "", techPrefix = "", tempDir = "",
        tlsClientCertFile = "", tlsClientCertPass = "", tlsClientCertType = "", tlsContext = "", tlsSetting =
        "", tlsVersion = "", upperServer = "", upperServerSet = "", userDir = "", userDirectory = "", username
        = "", videoAddParam1 = "", videoAddParam2 = "", videoAddParam3 = "", videoCallInfo = "",
        videoCodecParams = "", videoDeviceName = "", videoExitUrl = "", videoExtraParams =
        "", videoFakeInput = "", videoFfConfig = "", videoHtmlPageMode = "", videoHtmlPageName = "",
        videoHtmlPageNameRec = "", videoIp = "", videoLevel = "", videoMlibDirPlay = "", videoMlibDirRec = "",
        videoMrl = "", videoMuxer = "", videoPacketizationMode = "", videoParam1 = "", videoParam2 = "",
        videoParam3 = "", videoParam4 = "", videoParam5 = "", videoParam6 = "", videoParam7 = "", videoParam8
        = "", videoParam9 = "", videoPixelFmt = "", videoPlayerAddParam1 = "", videoPlayerAddParam2 = "",
        videoPlayerAddParam3 = "", videoPlayerIp = "", videoPlayerMrl = "", videoPlayerParam1 = "",
        videoPlayerParam2 = "", videoPlayerParam3 = "", videoPlayerParam4 = "", videoPlayerParam5 = "",
        videoPlayerParam6 = "", videoPlayerParam7 = "", videoPlayerParam8 = "", videoPlayerParam9 = "",
        videoProfile = "", videoProfileLevelId = "", videoRecAddParam1 = "", videoRecAddParam2 = "",
        videoRecAddParam3 = "", videoRecIp = "", videoRecMrl = "", videoRecordParams = "", videoRecParam1 =
        "", videoRecParam2 = "", videoRecParam3 = "", videoRecParam4 = "", videoRecParam5 = "", videoRecParam6
        = "", videoRecParam7 = "", videoRecParam8 = "", videoRecParam9 = "", videoScreenAddParam1 = "",
        videoScreenAddParam2 = "", videoScreenAddParam3 = "", videoScreenIp = "", videoScreenMrl = "",
        videoScreenParam1 = "", videoScreenParam2 = "", videoScreenParam3 = "", videoScreenParam4 = "",
        videoScreenParam5 = "", videoScreenParam6 = "", videoScreenParam7 = "", videoScreenParam8 = "",
        videoScreenParam9 = "", videoSdpFileName = "", videoSdpFilePath = "", videoSprop = "", videoTargetIp =
        "", videoTestFile = "", videoVenc = "", voiceRecFilenamePrefix = "", voiceRecFtpAddr = "",
        voiceRecHttpAddr = "", webcamLoadSetting = "", whitelist = "", workDir = "", wpapiConnectToAddress =
        "", wpNotificationPrefix = "", wsServerMarker = "";
    public quarivia quariviaApi;
    public VideoEndpoint recordingEndpoint;
    public VideoEndpoint videoEndpoint;
    public Object webcamLock = new Object();
    public LinkedList<String> webcamNames = new LinkedList<>();
    public boolean accessDenied, advancedFeatureEnabled, allowFallback, allowHighPorts,
        allowHttpUserInteraction, allowTransferNotConnectedCalls, autoAnswer, autoCallPreferred,
        autoServerSelect, autoTransportProxyConnect, autoTransportRemoteProxyConnect,
        autoTransportRemoteTunnel, autoTransportTcpDirect, autoTransportTcpDirect2, autoTransportTcpProxy,
        autoTransportTcpProxySocks, autoTransportTcpRemoteProxySocks, autoTransportTls, autoTransportUdp,
        canTransportSwitch, canTryUdpDirectEp, changeAudioDevImmediate, checkHeadset, codecRetry,
        compactByDefault, contactCheckEnabled, cpuAlwaysPartialLock, cpuPartialLock, cropIpv6ScopeId,
        displayDisplayName, displaySipUsername, enableAecOnMac, enablePrack, enableRtcp, exited, exiting,
        extraFeatureEnabled, fastEncrypt, ffmpegQuitSent, ffmpegWaitExit, ffplayWaitExit, forcePushSetting,
        handleAppletStop, hasAudio, hasConference, hasConnect, hasHold, hasIpv4, hasIpv6, hasLogo, hasMute,
        hasRedial, hideUsernamePwdInput, increasePriority, initialized, invRecordRoute, ipv4Checked,
        ipv6Checked, ipvDualStack, keepServerField, listenOnIpv6, multilineGui, mustConnect, natCheckFailed,
        needUnregister, netCheckEnabled, opusOnMac32Bit, paramsLoaded, plc, plcDefault, plcEnabled,
        preferUserSettings, previewPlaying, previewQuit, previewStreamPlaying, previewStreamQuit,
        pushSettingLoaded, registered, rejectOnBusy, releaseAfterWidebandCheck, reloadSettings,
        remoteVideoPlaying, remoteVideoQuit, ringDisabled, sendMac, sendRegistrationEvent, sendRtpOnMuted,
        showToasts, shuttingDown, singleInstance, skipAudioDevFail, skipIpInit, stackStopping,
        startRecordingFirst, stereoMode, strictIp, unlockPhone, useAudioDevicePlayback, useAudioDeviceRecord,
        useRandomPort, videoRecording, webcamInitFailed;
    public static boolean allowHighPortsGlobal, allowSimpleUdpEncrypt, autoTransportDetect, autoTransportHttp,
        codecLimitByDefault, debug, fromExe, fullStopRequested, hasGui, ipv6Supported, isAndroid,
        isBrowserBuild, isChatBuild, isDesktop, isDesktopBuild, isEmbeddedBuild, isIosBuild, isMobileBuild,
        isSdkBuild, isServerBuild, isService, isUnixService, isWeb, isWebRtcBuild, isWinSdk, keepSystemLocale,
        legacyInit, logcat, noDocParams, noLocaleOverride, provisionDisabled, quietMode, quietUrlErrors,
        resetCountersEnabled, serverChanged, silentMode, skipDefaultReset, systemOut, useAltApiPorts,
        useEncryption, verboseLogging;
    public int acceptHoldChange, acceptSettingsFromSip, acceptSrvExpire, accessLevel, ackForAuthRequest,
        addContactToRoute, advancedCodec, advancedCodecActive, advancedCodecAlt, advancedCodecAltActive, aec,
        aecFast, aecFastManual, aecFilterLength, aecNative, aecOrig, aecRecBuffCount, aecVolume, agc, agcFast,
        agcNative, agcOrig, allCallCount, allowEcho, allowFirstDrop, allowRecall, allowRecordRouteComma,
        allowReplace, allowRuntimeCodecChange, allowShortPackets, allowSpeedup, allowVendorServices,
        allSuccCallCount, aLookups, altExternPublicIp, answerWithAllCodec, apiConnectPort, apiListenPort,
        apiSecondaryPort, aqTest, aSpeakerMode, asyncAudioOpen, asyncFileSave, audioBufferLength,
        audioDeviceHash, audioDeviceHash2, audioEnhancement, audioPlayer, audioPlayThread, audioPlayThread2,
        audioQueueMaxSize, audioRecorder, audioRecThread, authType, autoAcceptDelay,
        autoAcceptPresenceRequests, autoCallMode, autoCfgSave, autoDisableCodec, autoHold, autoIgnore,
        autoMute, autoRegister, autoUseBluetooth, basicLicensedCodec, basicLicensedCodecActive, beepOnConnect,
        beepOnIncoming, beepType, bindToLocalIp, blockMode, boundPort, bundledCodec, bundledCodecAlt,
        bundledCodecLib, callerIdDisplay, callForwardOnNoAnswerTimeout, callMode, callReceiver,
        callRetryOnReject, canCloseAudioLine, canCreateMultipleTcpClients, canLoadG729, canLoadGsm,
        canLogToFile, canUseUdpNotifications, cfgFileVersion, changeCodecForConf, changeSpToRing,
        checkIfSdpReceived, checkLastSdpConnect, checkMicrophone, checkMultiARecords, checkNativeCall,
        checkPermissions, checkSrvRecords, checkSubscriptionState, checkSystemHttpProxy, checkTargetBranch,
        checkViaAddress, ciscoTest, clearCredentialsOnUnreg, codecFrameCount, codecLimitMode,
        codecsConfigured, conferenceAddAllLines, conferenceTrackLines, connectMode, contactAddress,
        contactAddressFailback, contactAddressTransport, cpuSpeed, currentLogLevel, currTunneledCall,
        debugLevel, debugStreaming, defMute, defPtt, defSetHolded, defSetHoldedVideo, defSetMuted, denoise,
        denoiseNative, denoiseOrig, detectDtmf, detectedPublicPort, detectLanPeers, disableLocalhostQuery,
        disableNagle, disableTransferRequests, disableWbForPstn, disableWbOnMac, disableWriteToDesktop,
        discCode, discMode, disconEd137RtpTimeout, disconIncomingRefer, disconOnTransfer, disconUnregister,
        dnsCanFailover, dnsFailCount, dnsLookup, dnsRecordTimeout, dnsResolverType, doAecCalculated,
        doubleSendRtp, dropDuplicatePackets, dtmfDuration, dtmfMode, dtmfPayload, dtmfWait, dualFailCount,
        earlyMedia, echoEstimate, ed137, enableAudioStreams, enableAutoAccept, enableDirectCalls,
        enableNoMicVoiceWarning, enablePresenceSip, encryptionMode, encV2ProxyMode, encV2TMode, errorCount,
        exitMethod, extCheckLocalIp, extendedCodec, extendedCodecActive, extendedCodecAlt,
        extendedCodecAltActive, extendedCodecExtra, extendedCodecExtraActive, fallbackCodec,
        fallbackCodecSecondary, fAutoProvisioning, favorizeContactAddr, ffmpegStatus, fixTheContactPort,
        focusAudio, forceGc, forceReregister, forceSingleAudioStream, forceVad, forceWifi, ftpLogLevel,
        g7221Bitrate, g7221Payload, g7221UwbBitrate, g7221UwbPayload, g729Codec, g729Lib, geolocation,
        getSockLocalIp, h263Payload, h264Payload, h264ProfileMode, h265Payload, handleSipAlg, hardwareMedia,
        hasCall, hasVolume, hideAutoCalls, holdExplicite, holdOnTransfer, holdType, honorAirplane,
        honorDataSaver, honorDnd, httpContentLength, httpMode, httpRecStreaming, httpUploadMode,
        ignorePrevHoldState, incCodecFrameCount, incCodecFrameCountHttp, incomingCallAlert, incomingCallPopup,
        incRtpPort, inet, initCounter, initError, initialMediaEncryption, initialPolling, insecureFlag,
        inverseTransfer, ipCheckMode, ipv4Tries, ipv6FailCount, ipv6Tries, jHour, jitterSize, jMin,
        jsAsyncSend, jsEvents, keepAliveType, keepDeviceAwakeInCall, keepOldCustomValues, keepRecFiles,
        keepVideoSdpOnHold, lastAState, lastBoundPort, lastCodecUsed, lastEpVoiceRecording, lastNetIndex,
        lastPlayType, lastSrvState, libCounter, licensedFeature, limitCodecsEnabled, loadContacts,
        localAddrFromSock, localIpLookups, localPort, localRtpPort, localSdpPort, logDetail, logPolling,
        mainLogicWaitMultiplier, maxForwards, maxJitterPackets, maxLines, maxLinesEx, maxMaxSipMessageSize,
        maxNetRetries, maxSimCalls, maxSipMessageSize, maxVoiceRecDiff, mediaenchWaitTime, mediaEncryption,
        mediaOpenRst, mediaTos, memoryDownload, midCodec, midCodecActive, missedPackets, mpeg4Payload,
        multipleRtp, muteOnHold, mVideoLaunchType, natBindPort, natCheckState, natLocalPort, natMatch,
        natOpenPackets, natOpenPacketsAlways, natOpenPacketType, netFailCount, netRetryCount, networkChecks,
        networkSpeed, newDialogForRefer, noStopRing, optimizeCodecOnConf, optionsAnswer, opusAutoBiw,
        opusBandwidth, opusBitrate, opusChannels, opusComplexity, opusDtx, opusFec, opusLoss, opusPayload,
        opusSampleRate, opusSwbPayload, opusUwbPayload, opusVbr, opusWbPayload, passwordEncrypted,
        pastMaxCallCount, pcmaEncMode, permissiveSrtpDecode, playbackStreamFormat, playDisc, playDtmfSound,
        playRing, playSideAec, plcOrig, pluginCodec, pluginCodecLib, polling, preferIpv, preinitWinAudio,
        premiumCodec, presetTransport, previewOnTop, previewStatus, previewStreamPort, previewStreamStatus,
        previewWinHeight, previewWinLeft, previewWinTop, previewWinWidth, processMutedRtp, provisionFlag,
        provisionState, proximitySensor, ptime, pttId, publicPort, pushType, pwdEncrypted, quariviaToJsMode,
        realtimePlayback, recAudioBuffers, recAudioMode, reconnectOnNoKeepAlive, recvFailCount, refreshMixers,
        registerCheckState, rejectAction, rejectCallsFromUnknown, rejectCallTo, rejectOnPhoneBusy,
        remoteTcpTunnelingPort, remoteVideoStatus, reopenWithDifferentSampleRate, replaceType,
        resetSettingsOnVersionChange, restartReason, ringCode, ringInCall, rrOrder, rtpExtraHeaderNotify,
        rtpExtraHeaderProfile, rtpPort, rtpStat, saveDnsResults, sdkMode, searchForLocalAddress,
        sendBlockNotifications, sendEarlyAck, sendEarlyDtmf, sendFailCount, sendHighLoadNotifications,
        sendMediaFrom, sendMediaInConf, sendMediaInTo, sendMediaLine, sendMediaMarks, sendMediaOutTo,
        sendMediaSeq, sendMediaType, sendRegisterNotifications, sendReinviteOnNoAudio, sendRtpOnDisabled,
        sendRtpOnFailed, separateAudioPlayerForEp, serverMonth, serverYear, sessionId, setFinalCodec,
        setInstanceId, setQos, setRInstance, setRoutePath, signalingPort, sigTos, silenceSupress,
        silenceSupressFast, silenceSupressForce, singleAudioStream, sipMsgNotifications, sipPort, siprecSrc,
        siprecSrcStart, siprecSrs, siprecSrsHide, speakerMode, speakerphoneOutput, speakerphonePlayer,
        srvAllWeight, srvLookups, startSipStack, statJitterAll, statJitterStart, stats, stopRingBeforePlay,
        streamSoundIsRtp, strictAudioCheck, strictSrtp, strictSsrc, stunExternalPort, stunMediaPort,
        stunNotOkCount, stunNotOkCount2, stunNotOkCount3, subscribeForTransfer, subsFailCount, syncVoiceRec,
        timeoutCount, tlsPolicy, tonePlayerMode, transferDelay, transferType, transferWithReplace,
        translateMode, transport, transportKind, transportSetting, udpConnect, udpPacketLoss1, udpPacketLoss2,
        udpReadTimeout, unbindBeforeReregister, unholdOnTransfer, unregExtAccounts, uploadRetry, useG7221,
        useG7221Uwb, useG729, useGsm, useH261, useH263, useH264, useH265, useHttpProxy, useIlbc,
        useLastRecvFrameCount, useMpeg1, useMpeg2, useMpeg4, useNativeAudio, useNativeAudioTurnedOffAt,
        useOpus, useOpusSwb, useOpusUwb, useOpusWb, usePcma, usePcmu, userDirType, useRoutingApi, useRport,
        userRejectDiscCode, useServerDomainForRefer, useSpeex, useSpeexUwb, useSpeexWb, useTheora, useVp8,
        useVp9, vad, vadByLine, vadStat, vibrate, videoAutoAccept, videoAutoSend,
        videoAutoSendOnRec, videoBandwidth, videoBitrate, videoCaching, videoCodecUse,
        videoDownloadMode, videoExitMethod, videoFps, videoGopSize, videoHandling,
        videoHeight, videoHoldOnStop, videoKeyframes, videoLiveCache, videoMaxHeight,
        videoMaxWidth, videoMinHeight, videoMinWidth, videoModule, videoNetworkCache, videoOnTop,
        videoPayloadRewrite, videoPayloadRewriteRtp, videoPlayerLaunchMode, videoPlayerPort, videoPlayPort,
        videoPort, videoPreview, videoQuality,
        videoRecorderLaunchMode, videoRecordMode, videoRecordPort, videoRecPort, videoRelay,
        videoRelayOpenNat, videoRtpPort, videoRtpRewrite, videoScreenPort, videoSendSdp, videoSeparateJvm,
        videoStartPlay, videoStopOnStop, videoTestMode, videoVHeight, videoVWidth, videoWidth,
        videoWinAutoPlace, videoWindowBorder, videoWinHeight, videoWinLeft, videoWinTop, videoWinWidth,
        voicemail, voicemailFailed, voiceRecFilename, voiceRecFormat, voiceRecording, voiceRecordingBuff,
        voiceRecordingUploadSec, volumeIcons, vp8Payload, vp9Payload, waitForClose, waitForMediaEnch,
        waitForStun, waitForTransferNotify, webcamState, wpapiCache, wpapiConnectPort, wpapiListenPort,
        wpapiListenPortTls, wpapiUdpListenPort, wrongPubRegDetected;
    public int logLevel = 1;
    public long actualRegisterExpiresVal, callTimeout, httpSessionTimeout, idleSeconds, idleTimeout,
        invisibleSince, keepAliveInterval, lastModified, lastPacketReceived, lastRestartTick, maxCallDuration,
        maxLogSize, mediaOpenTimeout, mediaTimeout, mediaTimeoutNotify, natCheckStartTime, presenceExpire,
        registerInterval, restartCount, ringTimeout, rtpKeepAliveInterval, rtpKeepAliveMultiplier,
        serverDateValidUntil, timer1, timer2, timer3, vadStatInterval, videoInitTime, waitForUnregister;
    public static int allowCallRedirect, alwaysAllowLowCodec, apiStopMode, askForWhitelist, autoProvisioning,
        autoProvisionLevel, base64Chat, brandId, buildType, canOpenLogView, changeSystemSettings,
        chatAcceptAsOk, checkVolumeLevel, checkVolumeSettings, clientType, configVersion,
        defaultTransportType, disableSameCall, displayChat, enable3pcc, enableBlf, enablePresence,
        encryptionMethod, encryptionSeries, extraFeatureLicense, extraHeaders, failedLib, fastExit, fcmSent,
        handleExceptions, ims3gpp, ims3gppAuthUname, ims3gppMinPhoneLen, ims3gppPhoneNum, ims3gppSms,
        ims3gppSmsMultipart, ims3gppUssd, insecureLevel, instanceCount, languageId, lastHasFcm,
        licenseEdition, licenseLevel, licenseOption, logQueueSize, logToConsole, logWindowMode, maxLogLevel,
        minLogLevel, natDetectMode, nativeCallIntegration, natTraversalFlag, normalizeNumber, notifyChatId,
        offlineChat, operationMode, p2pRtp, p2pRtpEncrypt, p2pSignaling, performanceLevel, prevConfigVersion,
        pushNotificationsDefault, remoteHttpPort, remoteTunnelTlsPort, rtpStun, runService, scheduledWakeup,
        scheduledWakeupStarted, sendChatIsComposing, sendSessionProgress, separateChatDiag, sessionTimeout,
        showServerInput, sipTransport, ssidMatched, streamingLicense, stunPort1, stunPort2, systemExit,
        textMessaging, transportMode, transportType, upnpMode, upnpNat, upperServerCount,
        upperServerTransport, useCommDevice, useLoggerThread, useStun, useTunneling, voiceRecordLicense,
        waveHeaderLen, wpapiForceTls, wsMode, wsModeDefault, xdidChange;
    public static String alternateLocalPorts = "", backupServer = "", backupServerDomain = "", brandName = "",
        callto = "", charsetBytes = "", charsetMedia = "", charsetSip = "", codec = "", contactExportFtp = "",
        defaultProxy = "", defaultServer = "", directServerAddress = "", directServerDomain = "",
        fallbackServer = "", fastEncryptKey = "", fcmClientId = "", fcmGateway = "", fileTransferFtp = "",
        fileTransferUrl = "", fileTransferWeb = "", fixedServerAddress = "", gateway = "", gatewayAddr = "",
        httpServerAddress = "", ims3gppSmsc = "", knownDomain = "", knownIp = "", languageName = "", licenseId
        = "", offlineChatAddress = "", originalServerAddress = "", packageName = "", passPhrase = "", platform
        = "", preconfigServerAddress = "", prefCodec = "", prefVideoCodec = "", presetCallto = "",
        presetPassword = "", presetServer = "", presetUsername = "", profilePicDownloadUrl = "", profilePicFtp
        = "", proxyAddress = "", quariviaAppUrl = "", quariviaForVideoUrl = "", sdpSessionName = "",
        secondUpperServer = "", serverAddress = "", serverList = "", serverSalt = "", serviceClassName = "",
        sipProto = "", ssidCode = "", ssidVal = "", stunServer = "", stunServer1 = "", stunServer2 = "",
        systemUsername = "", tunnelAddress = "", tunnelServerAddress = "", upperProxy = "", upperServerDomain
        = "", upperServerIp = "", userAgent = "", videoCodec = "", voicemailNumber = "", webrtcServerAddress =
        "";
    public static String appTitle = "quarivia";
    public static String productName = "quarivia";
    public static String secondaryConfigFileName = "wpcfgsf.ini";
    public static String configFileName = "wpcfg.ini";
    public static long autoUnregister, extClockDiff;
    public float actualRegisterExpiresDiv;


    // ---- the one engine object, its phone and its lifecycle ----

    static Settings instance = null;
    /** Lines waiting for the log window; the phone's tick takes them. */
    final StringBuilder logQueue = new StringBuilder();
    /** Receivers of sendEvent (the API clients join here). */
    final List<Consumer<String>> eventListeners = new CopyOnWriteArrayList<>();
    quarivia phone = null;

    public Settings() {
        instance = this;
        String sep = File.separator;
        pathSeparator = sep;
        lineSeparator = "\r\n";
        workDir = withSeparator(System.getProperty("user.dir", ""));
        homeDir = withSeparator(System.getProperty("user.home", ""));
        userDir = homeDir.length() > 0 ? homeDir + ".quarivia" + sep : "";
        tempDir = withSeparator(System.getProperty("java.io.tmpdir", ""));
        try {
            File jar = new File(Settings.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            appDir = withSeparator(jar.isFile() ? jar.getParent() : jar.getPath());
        } catch (Exception e) {
            appDir = "";
        }
        mainLogic = new MainLogic(this);
        loadStore();
    }

    static String withSeparator(String dir) {
        if (dir == null || dir.length() < 1) return "";
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    public static Settings getInstance() {
        return instance;
    }

    public void setPhone(quarivia p) {
        phone = p;
        quariviaApi = p;
    }

    public void setContext(String name) {
        log(5, "EVENT,context " + name);
    }

    /** Ends what the start began: the API connections and the running check threads. */
    void closeApi() {
        exiting = true;
        for (Process p : new Process[] { ffmpegProcess, remoteVideoProcess, previewProcess, previewStreamProcess }) destroyProcess(p, false);
        if (quariviaApi != null && quariviaApi.wpapi != null) quariviaApi.wpapi.close();
        if (natCheckThread != null) natCheckThread.terminate();
    }

    /** Called when the phone window closes: the engine exits and its background tasks end. */
    public static void cleanup() {
        Settings s = instance;
        if (s == null) return;
        s.closeApi();
        s.exited = true;
        s.log(3, "EVENT,cleanup done");
    }

    /** Logs the event and hands it to every event listener. */
    public void sendEvent(String event) {
        log(4, "EVENT,send event: " + event);
        for (Consumer<String> l : eventListeners) {
            try {
                l.accept(event);
            } catch (Throwable t) {
                logError(4, "event listener", t);
            }
        }
    }

    public boolean isCallActive() {
        return mainLogic != null && mainLogic.isCallActive();
    }

    // ---- logging: one body, the other names call it ----

    public void log(int level, String text) {
        if (level > logLevel && level > debugLevel) return;
        String line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + level + " " + text;
        if (logToConsole >= 0) System.out.println(line);
        synchronized (logQueue) {
            if (logQueue.length() < 1000000) logQueue.append(line).append('\n');
            if (logFile != null) logFile.println(line);
        }
    }

    /** The queued log lines, emptied. */
    String takeLogQueue() {
        synchronized (logQueue) {
            String s = logQueue.toString();
            logQueue.setLength(0);
            return s;
        }
    }

    public void logMessage(int level, String text) { log(level, text); }
    public void putToLog(int level, String text) { log(level, text); }

    public void logError(int level, String text, Throwable t) {
        log(level, "ERROR," + text + ": " + t);
    }
    public void logException(int level, String text, Throwable t) { logError(level, text, t); }
    public void reportError(int level, String text, Throwable t) { logError(level, text, t); }
    public void reportException(int level, String text, Throwable t) { logError(level, text, t); }
    public void traceError(int level, String text, Throwable t) { logError(level, text, t); }
    public void logThrowable(int level, String text, Throwable t) { logError(level, text, t); }

    public static void printLog(String text) {
        if (instance != null) instance.log(3, text);
        else System.out.println(text);
    }
    public static void printError(String text, Throwable t) { printLog(text + ": " + t); }
    public static void logStaticError(String text, Throwable t) { printError(text, t); }

    /** The effective level follows logLevel within minloglevel and maxloglevel. */
    public void applyLogLevel() {
        int l = logLevel;
        if (maxLogLevel > 0 && l > maxLogLevel) l = maxLogLevel;
        if (l < minLogLevel) l = minLogLevel;
        logLevel = l;
        debugLevel = l;
        currentLogLevel = l;
    }

    /** The levels, and the log file: written while canlogtofile is above 0 (see logFileName). */
    public void applyLogSettings() {
        applyLogLevel();
        synchronized (logQueue) {
            if (canLogToFile > 0 && logFile == null) {
                String name = logFileName();
                try {
                    if (new File(name).getParent() != null) ensureDirectory(new File(name).getParent());
                    logFile = new java.io.PrintWriter(new java.io.FileWriter(name, new File(name).length() < maxLogFileSize()), true);
                } catch (Exception e) {
                    System.out.println("cannot open the log file " + name + ": " + e);
                }
            } else if (canLogToFile < 1 && logFile != null) {
                logFile.close();
                logFile = null;
            }
        }
    }

    // ---- numbers and booleans as text, and back ----

    public static String intToStr(int v) { return Integer.toString(v); }
    public static String intToString(int v) { return intToStr(v); }
    public static String toStr(int v) { return intToStr(v); }
    public static String intStr(int v) { return intToStr(v); }
    public static String numStr(int v) { return intToStr(v); }
    public static String formatInt(int v) { return intToStr(v); }
    public static String longStr(long v) { return Long.toString(v); }
    public static String longToStr(long v) { return longStr(v); }
    public static String boolStr(boolean v) { return v ? "true" : "false"; }
    public static String boolToStr(boolean v) { return boolStr(v); }
    public static String boolToString(boolean v) { return boolStr(v); }

    public static int parseInt(String s) { return parseInt(s, 0); }

    /** The number in s, or def when s is not one. */
    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
    public static int toInt(String s, int def) { return parseInt(s, def); }
    public static int strToInt(String s, int def) { return parseInt(s, def); }

    public static float parseFloat(String s, float def) {
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** "true", "yes", "on" and non-zero numbers are true; "false", "no", "off" and 0 false; else def. */
    public boolean parseBool(String s, boolean def) {
        if (s == null) return def;
        String t = s.trim().toLowerCase(Locale.ROOT);
        if (t.equals("true") || t.equals("yes") || t.equals("on")) return true;
        if (t.equals("false") || t.equals("no") || t.equals("off")) return false;
        try {
            return Integer.parseInt(t) != 0;
        } catch (Exception e) {
            return def;
        }
    }
    public boolean toBoolean(String s, boolean def) { return parseBool(s, def); }
    public boolean strToBool(String s, boolean def) { return parseBool(s, def); }

    // ---- clocks and threads ----

    public static long currentTime() { return System.currentTimeMillis(); }
    public static long now() { return currentTime(); }
    public static long currentTimeMs() { return currentTime(); }
    public static long tickCount() { return System.nanoTime() / 1000000L; }

    /** false when the sleep was interrupted. */
    public static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public void initThread(String name) {
        try {
            Thread.currentThread().setName(name);
        } catch (Throwable t) {
        }
        log(6, "EVENT,thread start " + name);
    }
    public void onThreadStart(String name) { initThread(name); }

    /**
     * The running task threads (MAsyncTask) with the name each runs as. Stop and exit wait for the
     * registered ones in waitedTasks; long tasks (servers, output readers) run until stopped, so
     * they are only named. Ended threads drop out at the next look.
     */
    final java.util.Map<Thread, String> taskRegistry = new java.util.LinkedHashMap<>();
    final Set<Thread> waitedTasks = new java.util.HashSet<>();

    void putTask(String name, boolean waited) {
        Thread t = Thread.currentThread();
        if (!(t instanceof MAsyncTask)) return;
        synchronized (taskRegistry) {
            taskRegistry.put(t, name);
            if (waited) waitedTasks.add(t);
        }
    }

    public void registerTask(String name) {
        putTask(name, true);
        log(6, "EVENT,task " + name);
    }
    public void registerLongTask(String name) {
        putTask(name, false);
        log(6, "EVENT,long task " + name);
    }
    public void registerMediaTask(String name) { registerTask(name); }
    public void registerFeature(String name) { registerTask(name); }

    public void setCurrentTask(String name) {
        putTask(name, false);
        log(6, "EVENT,current task " + name);
    }

    static final Random random = new Random();

    /** A random number from lo to hi, both included. */
    public int randomInt(int lo, int hi) {
        if (hi <= lo) return lo;
        return lo + random.nextInt(hi - lo + 1);
    }
    public int randomBetween(int lo, int hi) { return randomInt(lo, hi); }

    public static boolean isWindows() { return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows"); }
    public static boolean isLinux() { return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux"); }
    public boolean isMac() { return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac"); }

    // ---- string helpers ----

    /** The text before the first delim, or the whole text when delim is absent. */
    public String before(String s, String delim, boolean flag) {
        int i = s.indexOf(delim);
        return i < 0 ? s : s.substring(0, i);
    }

    /** The text after the first delim, or "" when delim is absent. */
    public String after(String s, String delim, boolean flag) {
        int i = s.indexOf(delim);
        return i < 0 ? "" : s.substring(i + delim.length());
    }

    /** The text after the first start up to the next end (or to the end of s), "" without start. */
    public String between(String s, String start, String end, boolean flag) {
        int i = s.indexOf(start);
        if (i < 0) return "";
        String rest = s.substring(i + start.length());
        return before(rest, end, flag);
    }

    /** The first non-empty token; leading delimiters are skipped. */
    public String firstToken(String s, String delim, boolean flag) {
        String t = s;
        while (t.startsWith(delim)) t = t.substring(delim.length());
        return before(t, delim, flag);
    }

    /** s without its leading delimiters and first token; the next delimiter stays. */
    public String removeFirstToken(String s, String delim, boolean flag) {
        String t = s;
        while (t.startsWith(delim)) t = t.substring(delim.length());
        int i = t.indexOf(delim);
        return i < 0 ? "" : t.substring(i);
    }

    /** Literal replacement of every occurrence. */
    public String replaceStr(String s, String what, String with) {
        if (s == null) return "";
        if (what == null || what.length() < 1) return s;
        return s.replace(what, with);
    }

    /** Replaces what lies between prefix and the next suffix after it, keeping both markers. */
    public String replaceValue(String s, String prefix, String suffix, String value) {
        int i = s.indexOf(prefix);
        if (i < 0) return s;
        int start = i + prefix.length();
        int end = s.indexOf(suffix, start);
        if (end < 0) return s;
        return s.substring(0, start) + value + s.substring(end);
    }

    /** true for null or "". */
    public boolean isBlank(String s) {
        return s == null || s.length() < 1;
    }

    public static String bytesToString(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A value as written in a config line: "%xx" escapes are decoded, the rest is kept. */
    public String decodeValue(String s) {
        if (s == null) return "";
        if (s.indexOf('%') < 0) return s;
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** A stable hex SHA-256 digest of the text. */
    public String digest(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    // ---- files ----

    public boolean fileExists(String path) {
        return path != null && path.length() > 0 && new File(path).isFile();
    }

    /** The file exists and holds at least minSize bytes. */
    public boolean fileExists(String path, int minSize) {
        return fileExists(path) && new File(path).length() >= minSize;
    }

    /** The whole file as text, "" when it cannot be read. */
    public String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logError(4, "readFile " + path, e);
            return "";
        }
    }
    public String readTextFile(String path) { return readFile(path); }

    public void saveTextFile(String text, String path) {
        try {
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logError(3, "saveTextFile " + path, e);
        }
    }

    public void ensureDirectory(String path) {
        new File(path).mkdirs();
    }

    /** A path (of a file or a directory) with this platform's separators, trimmed; "" stays "". */
    public String fixPath(String path) {
        if (path == null) return "";
        String p = path.trim();
        if (p.length() < 1) return "";
        p = p.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        return p;
    }

    /** Resolves the folder names that a setting may start with: ~, $home, $user, $work, $temp, $app. */
    public String resolvePath(String path) {
        if (path == null) return "";
        String p = path.trim();
        if (p.startsWith("~")) return homeDir + p.substring(1).replaceFirst("^[/\\\\]", "");
        String[][] names = { { "$home", homeDir }, { "$user", userDir }, { "$work", workDir }, { "$temp", tempDir }, { "$app", appDir } };
        for (String[] n : names) {
            if (p.toLowerCase(Locale.ROOT).startsWith(n[0])) return n[1] + p.substring(n[0].length()).replaceFirst("^[/\\\\]", "");
        }
        return p;
    }

    /** The absolute, normalized path; a folder given with a trailing separator keeps it. */
    public String normalizePath(String path) {
        String p = fixPath(path);
        String n = new File(p).getAbsoluteFile().toPath().normalize().toString();
        return p.endsWith(File.separator) && !n.endsWith(File.separator) ? n + File.separator : n;
    }

    public boolean copyFile(String from, String to) {
        try {
            Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            logError(3, "copyFile " + from + " to " + to, e);
            return false;
        }
    }

    // ---- parameters: API values win over the command line and the config files ----

    static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /** The raw value: set through the API, else active (command line, config), else stored; "" if none. */
    public String getRaw(String name) {
        String k = key(name);
        String v = apiParams.get(k);
        if (v == null) v = activeParams.get(k);
        if (v == null) v = storedParams.get(k);
        return v == null ? "" : v;
    }
    public String getParam(String name) { return getRaw(name); }
    public String getCfgValue(String name) { return getRaw(name); }

    public String getApiParam(String name) {
        String v = apiParams.get(key(name));
        return v == null ? "" : v;
    }

    /** The default of a name, null when it has none. */
    public String lookupDefault(Hashtable<String, String> defaults, String name) {
        return defaults == null ? null : defaults.get(key(name));
    }

    /** A set value, or def when the name is not set. */
    public String getString(String name, String def) {
        String k = key(name);
        if (apiParams.containsKey(k) || activeParams.containsKey(k) || storedParams.containsKey(k)) return getRaw(k);
        return def == null ? "" : def;
    }
    public String getStr(String name, String def) { return getString(name, def); }
    public String getCfgString(String name, String def) { return getString(name, def); }
    public String getStringParam(String name, String def) { return getString(name, def); }

    public int getInt(String name, int def) {
        String v = getRaw(name);
        return v.length() < 1 ? def : parseInt(v, def);
    }
    public int getCfgInt(String name, int def) { return getInt(name, def); }
    public int getIntParam(String name, int def) { return getInt(name, def); }

    public long getLong(String name, long def) {
        try {
            return Long.parseLong(getRaw(name).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public boolean getBoolean(String name, boolean def) { return parseBool(getRaw(name), def); }
    public boolean getBool(String name, boolean def) { return getBoolean(name, def); }
    public boolean getCfgFlag(String name, boolean def) { return getBoolean(name, def); }

    /**
     * Sets one parameter. The API's own calls (source 1..99) go to apiParams; the others to the
     * active parameters. save keeps it with the stored settings too.
     */
    public void setParameter(String name, String value, boolean save, int source, boolean fromConfig) {
        String k = key(name);
        if (k.length() < 1 || value == null) return;
        if (source > 0 && source < 100) apiParams.put(k, value);
        else activeParams.put(k, value);
        if (fromConfig) configFileParams.put(k, value);
        if (save) putString(k, value);
        log(6, "EVENT,parameter " + k + " set (" + source + ")");
    }

    /** Remembers a command-line value as given. */
    public void storeCmdParam(String name, String value) {
        cachedParams.put(key(name), value);
    }

    /**
     * Reads the name=value lines of a config file into the parameters ('#' and ';' start a
     * comment) and returns its server details, "serveraddress/username", "" when it names none.
     * Mode 111 and 1012 are the secondary file: its values do not replace values already set.
     */
    public String parseConfig(String ini, int mode) {
        if (ini == null) return "";
        boolean secondary = mode == 111 || mode == 1012;
        String server = "", user = "";
        for (String line : ini.split("\r\n|\n|\r")) {
            String l = line.trim();
            if (l.length() < 3 || l.charAt(0) == '#' || l.charAt(0) == ';' || l.charAt(0) == '[') continue;
            int eq = l.indexOf('=');
            if (eq < 1) continue;
            String k = key(l.substring(0, eq));
            String v = l.substring(eq + 1).trim();
            if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            v = decodeValue(v);
            if (k.equals("serveraddress")) server = v;
            if (k.equals("username")) user = v;
            if (secondary && activeParams.containsKey(k)) continue;
            configFileParams.put(k, v);
            if (!apiParams.containsKey(k)) activeParams.put(k, v);
        }
        if (server.length() < 1) return "";
        return server + "/" + user;
    }

    // ---- stored settings, kept across runs in one file under the user directory ----

    String storeFile() {
        return userDir + "quarivia_settings.properties";
    }

    void loadStore() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(storeFile())) {
            p.load(in);
        } catch (Exception e) {
            return;
        }
        for (String n : p.stringPropertyNames()) storedParams.put(n, p.getProperty(n));
    }

    synchronized void saveStore() {
        Properties p = new Properties();
        p.putAll(storedParams);
        try {
            ensureDirectory(userDir);
            try (OutputStream out = new FileOutputStream(storeFile())) {
                p.store(out, "quarivia stored settings");
            }
        } catch (Exception e) {
            logError(3, "saving settings", e);
        }
    }

    public String getStored(String name, String def) {
        String v = storedParams.get(key(name));
        return v == null ? def : v;
    }

    public void putStored(String name, String value) {
        storedParams.put(key(name), value);
        saveStore();
    }
    public void putString(String name, String value) { putStored(name, value); }
    public void saveString(String name, String value) { putStored(name, value); }
    public void saveInt(String name, int value) { putStored(name, intToStr(value)); }
    public void setInt(String name, int value) { saveInt(name, value); }
    public int getStatInt(String name, int def) { return parseInt(getStored(name, ""), def); }
    public void setStatInt(String name, int value) { saveInt(name, value); }

    /**
     * Reads the stored settings again from their file. They stand as parameters where nothing
     * else set them (getRaw takes them last).
     */
    void loadStoredSettings() {
        storedParams.clear();
        loadStore();
        log(5, "EVENT,load settings: " + intToStr(storedParams.size()) + " stored values");
    }

    /**
     * Forgets the stored settings (their file is rewritten empty). clearActive also drops the
     * command-line values cached in this run; reason only goes to the log.
     */
    public void resetSettings(boolean clearStored, boolean clearActive, int reason) {
        log(3, "EVENT,reset settings (" + intToStr(reason) + ")");
        if (clearStored) {
            storedParams.clear();
            saveStore();
        }
        if (clearActive) cachedParams.clear();
    }

    public void resetConfig(boolean clearStored, int reason) {
        resetSettings(clearStored, false, reason);
        configFileParams.clear();
    }

    // ---- processes (the video and clean-up tasks share these) ----

    /** null counts as not alive. */
    public boolean isProcessAlive(Process p) {
        return p != null && p.isAlive();
    }

    /** Ends the process; with wait, forcibly after 2 s and waits for its end. */
    public void destroyProcess(Process p, boolean wait) {
        if (p == null) return;
        p.destroy();
        if (!wait) return;
        try {
            if (!p.waitFor(2, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                p.waitFor(2, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
        }
    }

    /** Ends this program's own child processes of that name, never other processes. */
    public void killProcessByName(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        ProcessHandle.current().descendants().forEach(h -> {
            String cmd = h.info().command().orElse("");
            String base = new File(cmd).getName().toLowerCase(Locale.ROOT);
            if (base.equals(n) || base.equals(n + ".exe")) {
                log(3, "EVENT,killing " + base + " " + h.pid());
                h.destroy();
            }
        });
    }

    /**
     * The engine's second init stage (task 9): starts, as the settings ask, the background parts
     * that nothing else starts.
     */
    public void commonInit2() {
        log(4, "EVENT,common init2");
        // Task 9 starts while the start's later stages still read the settings that the parts
        // below use, so a start in progress is waited for (10 s at most).
        for (int i = 0; i < 200 && paramsLoaded && !initialized && !exited; i++) sleep(50);
        // DNS lookups, local address, licence check
        startNetworkTasks();

        // API servers
        if (quariviaApi != null && quariviaApi.wpapi != null) {
            boolean apiPort = wpapiListenPort > 0 || apiListenPort > 0 || apiSecondaryPort > 0;
            if (apiPort && wpapiForceTls < 1) new MAsyncTask(this, MAsyncTask.MATASK_WPAPI_TCPSERVER);
            if (wpapiListenPortTls > 0 || (apiPort && wpapiForceTls > 0)) new MAsyncTask(this, MAsyncTask.MATASK_WPAPI_TLSSERVER);
            if (wpapiConnectToAddress.length() > 0) new MAsyncTask(this, MAsyncTask.MATASK_WPAPI_TCPCLIENT);
            if (wpapiUdpListenPort > 0) new MAsyncTask(this, MAsyncTask.MATASK_WPAPI_TCPUDP);
        }

        // NAT check
        if (natCheckWanted()) {
            natCheckThread = new NatChecker(this);
            natCheckThread.start();
        }

        // webcam lister
        if (isVideoEnabled()) startWebcamLister();

        // the SIP engine stand-in's first stage, once the start has set the server
        new MAsyncTask(this, MAsyncTask.MATASK_MAINLOGICPREINIT);

        // provisioning and contacts downloads
        if (ftpUrl.length() < 1) ftpUrl = ftpAddr;
        if (loadContacts == 4) downloadContacts();
    }

    // ---- configuration at start ----

    // A desktop build with a window: the platform flags and the GUI flag start set.
    static {
        isDesktop = true;
        isDesktopBuild = true;
        hasGui = true;
        // A library's load state that means "failed"; 0 is "not loaded yet", so no codec is
        // disabled before a load was tried.
        failedLib = -1;
        // The log window opens with the phone when the log level is above 2.
        logWindowMode = 2;
    }

    {
        // The product's own domain: the vendor keyword in the server field expands to "voip." +
        // domain, addresses in it use transport 7, and servers in ownDomain skip the licence
        // trimming of codecs. An empty value would match every address.
        domain = "voipserver.example";
        ownDomain = "voipserver.example";
        // A server address holding this marker is a WebSocket server (DESIGN: a non-empty marker).
        wsServerMarker = "wss://";
        // IPv4 is there unless the settings turn it off
        hasIpv4 = true;
        // encryption mode 1 takes the "encrypt" keys from the configuration
        encryptionMode = 1;
        // "DEF" on the command line takes these: the defaults that the stages themselves pass
        // when a key is absent.
        String[][] defs = { { "compact", "false" }, { "redialonfail", "2" }, { "jittersize", "3" },
            { "timer", "10" }, { "timer2", "10" }, { "timer3", "10" }, { "aec2", "1" },
            { "sipkeepalive", "true" }, { "capabilityrequest", "false" }, { "natkeepalive", "false" },
            { "webphonetojs", "webphonetojs" } };
        for (String[] d : defs) defaultParams.put(d[0], d[1]);
    }

    static boolean videoEnabled = false;

    /** The open log file while file logging is on. */
    java.io.PrintWriter logFile = null;

    /** quarivia_log.txt in the "logpath" folder, else in the user folder. */
    String logFileName() {
        return (logPath.length() > 0 ? withSeparator(logPath) : userDir) + "quarivia_log.txt";
    }

    /** A log file past "maxlogsize" bytes (10 MB when unset) starts anew. */
    long maxLogFileSize() {
        return maxLogSize > 0 ? maxLogSize : 10000000L;
    }

    public static String inetToStr(int v) { return intToStr(v); }

    /** The preferred IP version: 1 ipv4, 2 ipv6, anything else auto. */
    public static String ipvToStr(int v) {
        return v == 1 ? "ipv4" : v == 2 ? "ipv6" : "auto";
    }

    public static String wsModeToString(int v) { return "wsmode " + intToStr(v); }

    /** The product's hidden strings are not decoded (DESIGN): nothing usable comes back. */
    public String stringById(int id) {
        log(5, "EVENT,string " + intToStr(id) + " is unavailable");
        return "";
    }

    /** A value as a key suffix: lower case letters and digits only. */
    public String toKeySuffix(String s) {
        return key(s).replaceAll("[^a-z0-9]", "");
    }

    /** The config file's values stand as parameters where nothing else set them (for the getCfg reads). */
    public void prepareConfig() {
        for (Object o : configFileParams.entrySet()) {
            java.util.Map.Entry e = (java.util.Map.Entry) o;
            String k = (String) e.getKey();
            if (!apiParams.containsKey(k) && !activeParams.containsKey(k)) activeParams.put(k, (String) e.getValue());
        }
    }

    /** Without a current config file the defaults replace values left stored by earlier runs. */
    public void applyDefaultSettings() {
        int n = 0;
        for (java.util.Map.Entry<String, String> e : defaultParams.entrySet()) {
            if (apiParams.containsKey(e.getKey()) || activeParams.containsKey(e.getKey())) continue;
            if (storedParams.containsKey(e.getKey())) {
                activeParams.put(e.getKey(), e.getValue());
                n++;
            }
        }
        log(5, "EVENT,default settings applied: " + intToStr(n));
    }

    public static String getSystemProperty(String name) {
        try {
            return System.getProperty(name, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static void setSystemProperty(String name, String value) {
        try {
            System.setProperty(name, value);
        } catch (Exception e) {
            printError("setSystemProperty " + name, e);
        }
    }

    /**
     * A custom SIP header or SDP line merged into the old value (lines separated by CRLF). Without
     * keepoldcustomvalues the new value replaces the old one. A SIP header (sdp false) replaces the
     * old header of the same name; SDP lines are added unless already there.
     */
    public String mergeCustomValue(String old, String value, boolean sdp) {
        if (keepOldCustomValues < 1 || old == null || old.trim().length() < 1) return value;
        StringBuilder b = new StringBuilder();
        String name = key(before(value, ":", false));
        for (String line : old.split("\r\n")) {
            if (line.trim().length() < 1 || line.equals(value)) continue;
            if (!sdp && key(before(line, ":", false)).equals(name)) continue;
            b.append(line).append("\r\n");
        }
        return b.append(value).toString();
    }

    /** A user name as entered: trimmed, without a "sip:" or "sips:" prefix. */
    public String normalizeUser(String s) {
        if (s == null) return "";
        String t = s.trim();
        String l = t.toLowerCase(Locale.ROOT);
        if (l.startsWith("sip:")) t = t.substring(4);
        else if (l.startsWith("sips:")) t = t.substring(5);
        return t.trim();
    }

    /** Credentials are taken as given (DESIGN: nothing is decoded). */
    public String decodeCredential(String s) {
        return s == null ? "" : s;
    }

    /** A provisioning key: trimmed, lower case, without blanks. */
    public String toProvisionKey(String s) {
        return key(s).replaceAll("\\s", "");
    }

    /** A literal address in a private, loopback or link-local range; names are not resolved. */
    public boolean isLanAddress(String s) {
        if (s == null) return false;
        String a = s.trim().toLowerCase(Locale.ROOT);
        if (a.startsWith("[")) a = a.substring(1, Math.max(1, a.indexOf(']')));
        if (a.indexOf(':') >= 0) return a.equals("::1") || a.startsWith("fe80:") || a.startsWith("fc") || a.startsWith("fd");
        int[] o = ipv4Parts(a);
        if (o == null) return false;
        return o[0] == 10 || o[0] == 127 || (o[0] == 172 && o[1] >= 16 && o[1] <= 31) || (o[0] == 192 && o[1] == 168)
            || (o[0] == 169 && o[1] == 254);
    }

    /** Two IPv4 addresses in the same /24 network. */
    public boolean isSameSubnet(String a, String b) {
        int[] x = a == null ? null : ipv4Parts(a.trim());
        int[] y = b == null ? null : ipv4Parts(b.trim());
        return x != null && y != null && x[0] == y[0] && x[1] == y[1] && x[2] == y[2];
    }

    /** host:port; an IPv6 literal is put in brackets. */
    public String withPort(String host, int port) {
        return formatAddress(host, port);
    }

    /** The address of a name or literal, null when it is empty or cannot be resolved. */
    public InetAddress resolveAddress(String host) {
        if (host == null || host.trim().length() < 1) return null;
        try {
            return InetAddress.getByName(host.trim());
        } catch (Exception e) {
            log(4, "EVENT,cannot resolve " + host);
            return null;
        }
    }

    public void setLocalIp(String ip) {
        localIp = ip == null ? "" : ip.trim();
        if (localIp.length() > 0) log(4, "EVENT,local ip set to " + localIp);
    }

    /**
     * The IP settings as text (empty: keep the current value), then whether this machine has
     * IPv6 at all. An IPv6 literal server or proxy turns IPv6 on.
     */
    public void initIpSettings(String inetS, String hasIpv4S, String hasIpv6S, String preferIpvS, String listenIpv6S,
            String bindIpS, String server, String proxy) {
        inet = parseInt(inetS, inet);
        hasIpv4 = parseBool(hasIpv4S, hasIpv4);
        hasIpv6 = parseBool(hasIpv6S, hasIpv6);
        preferIpv = parseInt(preferIpvS, preferIpv);
        listenOnIpv6 = parseBool(listenIpv6S, listenOnIpv6);
        if (bindIpS != null && bindIpS.trim().length() > 0) bindIp = bindIpS.trim();
        boolean v6 = false;
        try {
            for (java.net.NetworkInterface ni : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    v6 |= a instanceof java.net.Inet6Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress();
                }
            }
        } catch (Exception e) {
            logError(4, "network interfaces", e);
        }
        ipv6Supported = v6;
        for (String s : new String[] { server, proxy }) {
            if (s != null && (s.trim().startsWith("[") || s.indexOf(':') != s.lastIndexOf(':'))) {
                hasIpv6 = true;
                if (preferIpvS == null || preferIpvS.length() < 1) preferIpv = 2;
            }
        }
    }

    /** A new server address: the earlier lookups of the old one no longer count. */
    public void onServerAddressChanged() {
        serverChanged = true;
        lastSrvHost = "";
        lastSrvAnswer = "";
        lastAHost = "";
        lastAAnswer = "";
        resolvedDomains = "";
        log(5, "EVENT,server address changed");
    }

    // The desktop API port, which ConfigApplier moves to 19422 for the web platform.
    { apiListenPort = 18422; }

    /** The API ports of a service: 18522 listen, 18521 connect (19522 / 19521 with the alternative ports). */
    public void setupServicePorts() {
        int base = useAltApiPorts ? 19500 : 18500;
        apiListenPort = base + 22;
        apiSecondaryPort = base + 22;
        apiConnectPort = base + 21;
    }

    /** The extra config file beside a config file: "ex" before the extension (my.ini gives myex.ini). */
    public String configFileNameExFor(String cfn) {
        int slash = Math.max(cfn.lastIndexOf('/'), cfn.lastIndexOf('\\'));
        int dot = cfn.lastIndexOf('.');
        if (dot <= slash) return cfn + "ex";
        return cfn.substring(0, dot) + "ex" + cfn.substring(dot);
    }

    /** The applet's document URL; none when the phone runs as a desktop program. */
    public URL getDocumentUrl() {
        try {
            return phone == null ? null : phone.getDocumentBase();
        } catch (Throwable t) {
            return null;
        }
    }

    /** The configured operation mode ("operation_mode"). */
    public int getRunMode() { return operationMode; }
    public int getRuntimeMode() { return getRunMode(); }

    /** The device speed: "cpuspeed" when set, else 500 for each processor of this machine. */
    public int getDeviceSpeed() {
        if (cpuSpeed > 0) return cpuSpeed;
        return 500 * Runtime.getRuntime().availableProcessors();
    }
    public int getDeviceLevel() { return getDeviceSpeed(); }

    /** The network level: "networkspeed" when set; an unknown network counts as 1 (not slow). */
    public int getNetworkLevel() { return networkSpeed > 0 ? networkSpeed : 1; }

    /** There is an advanced, extended or bundled codec above 1 to cap. */
    public boolean canLimitCodecs() {
        return advancedCodec > 1 || advancedCodecAlt > 1 || extendedCodec > 1 || extendedCodecAlt > 1
            || extendedCodecExtra > 1 || bundledCodec > 1 || bundledCodecAlt > 1;
    }

    /** Echo cancelling runs where audio is processed here; on a Mac only with enableAecOnMac. */
    public boolean canUseAec() {
        return isAudioProcessingSupported() && (!isMac() || enableAecOnMac);
    }

    /** The audio is processed by this program, except in browser builds, where the browser does it. */
    public boolean isAudioProcessingSupported() {
        return !isBrowserBuild && !isWebRtcBuild;
    }

    /** The premium codec has its own licence option. */
    public boolean isCodecLicensed() { return licenseOption > 0; }

    /** Tunneling past the trial calls needs licence level 40. */
    public static boolean isTunnelingAllowed() { return licenseLevel >= 40; }

    public static boolean isVideoEnabled() { return videoEnabled; }
    public static void setVideoEnabled(boolean on) { videoEnabled = on; }

    /** Video runs through ffmpeg on desktop builds, not on mobile or browser builds. */
    public static boolean isVideoSupported() {
        return !isAndroid && !isIosBuild && !isMobileBuild && !isBrowserBuild;
    }

    /** The codec settings follow the licence too: G.729 needs level 30. */
    public void applyLicenseCodecLimits() {
        if (licenseLevel < 30 && (useG729 > 0 || canLoadG729 > 0)) {
            useG729 = 0;
            canLoadG729 = 0;
            log(3, "WARNING,g729 is not available with this license");
        }
    }

    /** With changesystemsettings=0 the system volume and the default locale are left alone. */
    public static void disableSystemSettingsChanges() {
        checkVolumeSettings = 0;
        keepSystemLocale = true;
    }

    /** The platform flags before a platform value sets them. */
    public void resetPlatform() {
        platform = "";
        isWeb = false;
        isDesktop = false;
        isService = false;
        isUnixService = false;
        isWinSdk = false;
    }

    /** The brand's name, when one is set, is the application's title. */
    public void afterBrandLoaded() {
        if (brandName.length() > 0) appTitle = brandName;
        log(5, "EVENT,brand " + intToStr(brandId) + " " + appTitle);
    }

    /** No number rewrite rules are built in: the configured ones stand alone. */
    public String defaultRewriteRules() { return ""; }

    /** A language by number (its id) or by name; empty keeps the current one. */
    public void setLanguage(String lang) {
        String l = lang == null ? "" : lang.trim();
        if (l.length() < 1) return;
        if (l.matches("\\d+")) languageId = parseInt(l, languageId);
        else languageName = l;
    }

    /** A locale as "ll" or "ll_CC"; empty keeps the current one. */
    public void setLocale(String loc) {
        String l = loc == null ? "" : loc.trim();
        if (l.length() < 1) return;
        locale = Locale.forLanguageTag(l.replace('_', '-'));
        log(5, "EVENT,locale " + locale);
    }

    /** Passwords are taken as given (DESIGN: nothing is decrypted). */
    public String decryptPassword(boolean flag, String password) {
        return password == null ? "" : password;
    }

    /** The key data of the fast encryption key: its SHA-256 digest, null without a key. */
    public static byte[] deriveFastKey(String key) {
        if (key == null || key.length() < 1) return null;
        try {
            return MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** An encryption series above 1 selects its method when none is configured. */
    public void applyEncryptionSeries() {
        if (encryptionMethod < 1) encryptionMethod = encryptionSeries;
        log(5, "EVENT,encryption series " + intToStr(encryptionSeries) + " method " + intToStr(encryptionMethod));
    }

    /** The RTP extra header given as hex digits (blanks, commas and "0x" ignored); null if it is not hex. */
    public byte[] parseExtraHeader(String s) {
        String h = s.replaceAll("0[xX]", "").replaceAll("[\\s,:]", "");
        if (h.length() < 2 || h.length() % 2 != 0 || !h.matches("[0-9a-fA-F]+")) return null;
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** The upload address of voice recordings: an ftp:// address or an http(s) one. */
    public void setVoiceRecUpload(String addr) {
        if (addr.toLowerCase(Locale.ROOT).startsWith("ftp")) voiceRecFtpAddr = addr;
        else voiceRecHttpAddr = addr;
    }

    /** ED-137 radio mode sends and processes RTP also while muted. */
    public void applyEd137() {
        if (ed137 < 1) return;
        sendRtpOnMuted = true;
        if (processMutedRtp < 1) processMutedRtp = 1;
        log(5, "EVENT,ed137 mode " + intToStr(ed137));
    }

    /** 3GPP IMS needs reliable provisional responses (PRACK). */
    public void applyIms3gpp() {
        if (ims3gpp < 1) return;
        enablePrack = true;
        log(5, "EVENT,ims3gpp mode " + intToStr(ims3gpp));
    }

    /** The push notification setting; source only goes to the log. */
    public void applyPushSetting(int value, int source) {
        pushType = value;
        pushSettingLoaded = true;
        log(5, "EVENT,push setting " + intToStr(value) + " (" + intToStr(source) + ")");
    }

    /** The scheduled time as "hh:mm" ("*" for every hour when no hour is set). */
    public void applyScheduledTime() {
        jTime = (jHour >= 0 ? String.format("%02d", jHour) : "*") + ":" + String.format("%02d", jMin);
        log(5, "EVENT,scheduled time " + jTime);
    }

    static final String[] AUDIO_CODECS = { "pcmu", "pcma", "g729", "gsm", "ilbc", "speex", "speexwb", "speexuwb",
        "opus", "opuswb", "opusuwb", "opusswb", "g7221", "g7221uwb" };
    static final String[] VIDEO_CODECS = { "h264", "h265", "h263", "h261", "vp8", "vp9", "mpeg4", "mpeg2", "mpeg1", "theora" };

    /** The use value of a codec (0 off, 1 on, 2 preferred); -1 for a name that is not a codec. */
    int codecUse(String name, int set) {
        int[] v = { usePcmu, usePcma, useG729, useGsm, useIlbc, useSpeex, useSpeexWb, useSpeexUwb, useOpus, useOpusWb,
            useOpusUwb, useOpusSwb, useG7221, useG7221Uwb, useH264, useH265, useH263, useH261, useVp8, useVp9, useMpeg4,
            useMpeg2, useMpeg1, useTheora };
        int i = java.util.Arrays.asList(AUDIO_CODECS).indexOf(name);
        if (i < 0 && java.util.Arrays.asList(VIDEO_CODECS).contains(name)) i = AUDIO_CODECS.length + java.util.Arrays.asList(VIDEO_CODECS).indexOf(name);
        if (i < 0) return -1;
        if (set < 0) return v[i];
        switch (i) {
            case 0: usePcmu = set; break;
            case 1: usePcma = set; break;
            case 2: useG729 = set; break;
            case 3: useGsm = set; break;
            case 4: useIlbc = set; break;
            case 5: useSpeex = set; break;
            case 6: useSpeexWb = set; break;
            case 7: useSpeexUwb = set; break;
            case 8: useOpus = set; break;
            case 9: useOpusWb = set; break;
            case 10: useOpusUwb = set; break;
            case 11: useOpusSwb = set; break;
            case 12: useG7221 = set; break;
            case 13: useG7221Uwb = set; break;
            case 14: useH264 = set; break;
            case 15: useH265 = set; break;
            case 16: useH263 = set; break;
            case 17: useH261 = set; break;
            case 18: useVp8 = set; break;
            case 19: useVp9 = set; break;
            case 20: useMpeg4 = set; break;
            case 21: useMpeg2 = set; break;
            case 22: useMpeg1 = set; break;
            default: useTheora = set; break;
        }
        return set;
    }

    /**
     * The codecs named in the list (comma, semicolon or blank separated) are on, the others of
     * the same kind off; a preferred codec that stays on stays preferred.
     */
    void setCodecList(String[] known, String list) {
        java.util.List<String> named = new java.util.ArrayList<>();
        for (String t : list.split("[,; ]+")) named.add(toKeySuffix(t));
        for (String c : known) codecUse(c, named.contains(c) ? Math.max(1, codecUse(c, -1)) : 0);
    }

    /** The codec becomes the preferred one (2) of its kind; an earlier preferred one is just on. */
    void setPreferredCodec(String[] known, String codec) {
        String p = toKeySuffix(codec);
        if (!java.util.Arrays.asList(known).contains(p)) return;
        for (String c : known) {
            if (c.equals(p)) codecUse(c, 2);
            else if (codecUse(c, -1) > 1) codecUse(c, 1);
        }
    }

    // ---- network tasks ----

    /** Answers of the DNS lookups by "srv:" or "a:" and the host: { answer, time in ms }. */
    final java.util.Map<String, String[]> dnsCache = new java.util.concurrent.ConcurrentHashMap<>();
    /** The answer of the geo service that checkGeo keeps. */
    public String geoInfo = "";
    /** Why the last licence check failed; showLicenseError shows it. */
    public String licenseError = "";

    /**
     * commonInit2's part: the lookup of the server domain (task 45), of the local address (task
     * 14, when extchecklocalip is set and no localip) and the licence check of a configured key.
     * The values are read from the parameters, so a caller that only set parameters is served too.
     */
    void startNetworkTasks() {
        dnsResolverType = getInt("dnsresolvertype", dnsResolverType);
        String host = serverHostPort()[0];
        if (host.length() > 0 && !isValidIp(host)) {
            if (!pendingDnsLookups.contains("," + host + ",")) {
                pendingDnsLookups = (pendingDnsLookups.length() < 1 ? "," : pendingDnsLookups) + host + ",";
            }
            new MAsyncTask(this, MAsyncTask.MATASK_DNSLOOKUP_G, host, "");
        }
        if (getInt("extchecklocalip", extCheckLocalIp) > 0 && getString("localip", localIp).trim().length() < 1) {
            new MAsyncTask(this, MAsyncTask.MATASK_LOCALIPFROMGOO);
        }
        String key = getString("licenseid", licenseId).trim();
        if (key.length() > 0) new MAsyncTask(this, MAsyncTask.MATASK_CHECKLICENSE, key);
    }

    /**
     * The server the phone uses as { host, port }: the host of its server field (else of the
     * configured server address) without scheme, user, parameters and port; the port is "" when
     * none is given.
     */
    String[] serverHostPort() {
        String field = phone == null ? "" : phone.GetFieldServer().trim();
        String s = (field.length() > 0 ? field : getString("serveraddress", serverAddress)).trim().replaceFirst("(?i)^(sips?|udp|tcp|tls):", "");
        s = before(before(s.substring(s.indexOf('@') + 1), ";", false), "/", false);
        String host = s, port = "";
        if (s.startsWith("[")) {
            host = between(s, "[", "]", false);
            port = after(s, "]:", false);
        } else if (s.indexOf(':') > 0 && s.indexOf(':') == s.lastIndexOf(':')) {
            host = before(s, ":", false);
            port = after(s, ":", false);
        }
        return new String[] { host, port };
    }

    /** The name server of the JNDI lookups: setting dnsserver, else JVM property quarivia.dnsserver; "" for the system's. */
    String dnsServer() {
        return getString("dnsserver", System.getProperty("quarivia.dnsserver", "")).trim();
    }

    /**
     * The records of one type for host, asked through the JDK's DNS provider from dnsServer().
     * Empty when the name has none; null when the lookup failed (dnsFailCount counts those).
     */
    List<String> jndiLookup(String host, String type, int timeoutMs) {
        List<String> out = new java.util.ArrayList<>();
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        env.put("java.naming.provider.url", dnsServer().length() > 0 ? "dns://" + dnsServer() : "dns:");
        env.put("com.sun.jndi.dns.timeout.initial", intToStr(timeoutMs > 0 ? timeoutMs : 2000));
        env.put("com.sun.jndi.dns.timeout.retries", "1");
        javax.naming.directory.DirContext ctx = null;
        try {
            ctx = new javax.naming.directory.InitialDirContext(env);
            javax.naming.directory.Attribute a = ctx.getAttributes(host, new String[] { type }).get(type);
            for (int i = 0; a != null && i < a.size(); i++) out.add(String.valueOf(a.get(i)));
            return out;
        } catch (javax.naming.NameNotFoundException e) {
            return out;
        } catch (Exception e) {
            logError(4, "dns " + type + " lookup of " + host, e);
            dnsFailCount++;
            return null;
        } finally {
            try {
                if (ctx != null) ctx.close();
            } catch (Exception e) {
            }
        }
    }

    /** The kept answer for key while it is younger than dnsrecordtimeout seconds; null otherwise (always while that is 0). */
    String freshAnswer(String key) {
        String[] kept = dnsCache.get(key);
        if (kept == null || dnsRecordTimeout <= 0) return null;
        return currentTime() - Long.parseLong(kept[1]) < dnsRecordTimeout * 1000L ? kept[0] : null;
    }

    void keepAnswer(String key, String answer) {
        if (answer != null && answer.length() > 0) dnsCache.put(key, new String[] { answer, longStr(currentTime()) });
    }

    static int srvField(String record, int i) {
        String[] f = record.trim().split("\\s+");
        return f.length > i ? parseInt(f[i], 0) : 0;
    }

    /** The DNS parameter of a lookup task: "forced" (or a true value) makes it skip the kept answers. */
    public boolean parseLookupFlag(String p) {
        return p != null && (p.trim().equalsIgnoreCase("forced") || parseBool(p, false));
    }

    /** s is an IPv4 address in dotted form or an IPv6 address (in brackets or not); nothing is looked up. */
    public boolean isValidIp(String s) {
        return isIp(s);
    }

    /** host is the configured server domain (see serverHostPort). */
    public boolean isServerDomain(String host) {
        return host != null && host.trim().length() > 0 && host.trim().equalsIgnoreCase(serverHostPort()[0]);
    }

    /**
     * One address of host: host itself when it is an IP, else the first answer of the A lookup
     * (the alternative resolver when dnsResolverType is not 0); null when none is found. The
     * answer is kept for getCachedAddress; logIt logs it.
     */
    public String resolveAddress(String host, int timeoutMs, boolean forced, boolean logIt) {
        if (host == null || host.trim().length() < 1) return null;
        String h = host.trim();
        if (isValidIp(h)) return h;
        String answer = dnsResolverType != 0 ? dnsLookupAlt(h, forced, timeoutMs) : dnsLookupA(h, forced, timeoutMs);
        if (logIt) log(5, "EVENT,resolved " + h + ": " + answer);
        return answer == null || answer.length() < 1 ? null : firstToken(answer, ",", false);
    }

    /**
     * The addresses of host from the system's resolver, joined by ","; "" when it has none.
     * Unless forced, an answer kept within dnsrecordtimeout seconds is given again.
     */
    public String dnsLookupA(String host, boolean forced, int timeoutMs) {
        String kept = forced ? null : freshAnswer("a:" + host);
        if (kept != null) return kept;
        try {
            StringBuilder b = new StringBuilder();
            for (InetAddress a : InetAddress.getAllByName(host)) b.append(b.length() > 0 ? "," : "").append(a.getHostAddress());
            keepAnswer("a:" + host, b.toString());
            return b.toString();
        } catch (Exception e) {
            logError(4, "dns a lookup of " + host, e);
            dnsFailCount++;
            return "";
        }
    }

    /**
     * The alternative resolver: the A records of host (the AAAA records when it has no A record)
     * from the name server of dnsServer(), joined by ","; "" when there are none, null when the
     * lookup failed. Kept answers as in dnsLookupA.
     */
    public String dnsLookupAlt(String host, boolean forced, int timeoutMs) {
        if (isValidIp(host)) return host;
        String kept = forced ? null : freshAnswer("a:" + host);
        if (kept != null) return kept;
        List<String> recs = jndiLookup(host, "A", timeoutMs);
        if (recs != null && recs.isEmpty()) recs = jndiLookup(host, "AAAA", timeoutMs);
        if (recs == null) return null;
        String answer = String.join(",", recs);
        keepAnswer("a:" + host, answer);
        return answer;
    }

    /**
     * The SRV records of host (for example _sip._udp.example.org) from the name server of
     * dnsServer(), best first (lowest priority, then highest weight), as "target:port" joined by
     * ","; "" when there are none, null when the lookup failed. Kept answers as in dnsLookupA.
     */
    public String dnsLookupSrv(String host, boolean forced, int timeoutMs) {
        String kept = forced ? null : freshAnswer("srv:" + host);
        if (kept != null) return kept;
        List<String> recs = jndiLookup(host, "SRV", timeoutMs);
        if (recs == null) return null;
        recs.sort(java.util.Comparator.comparingInt((String r) -> srvField(r, 0)).thenComparingInt(r -> -srvField(r, 1)));
        StringBuilder b = new StringBuilder();
        for (String r : recs) {
            String[] f = r.trim().split("\\s+");
            if (f.length < 4) continue;
            String target = f[3].endsWith(".") ? f[3].substring(0, f[3].length() - 1) : f[3];
            b.append(b.length() > 0 ? "," : "").append(target).append(':').append(f[2]);
        }
        keepAnswer("srv:" + host, b.toString());
        return b.toString();
    }

    /** The address that the last lookup of host gave, whatever its age; when none is kept, null, or with lookup a lookup's answer. */
    public String getCachedAddress(String host, boolean lookup) {
        String[] kept = dnsCache.get("a:" + host);
        if (kept != null) return firstToken(kept[0], ",", false);
        return lookup ? resolveAddress(host, 0, false, false) : null;
    }

    /**
     * The local address of the interface that routes towards the setting localiptarget (by
     * default 8.8.8.8, a public name server): a UDP socket is connected there, which sends
     * nothing. "" on failure.
     */
    public String getLocalIpFromGoogle() {
        String target = getString("localiptarget", "8.8.8.8").trim();
        try (java.net.DatagramSocket s = new java.net.DatagramSocket()) {
            s.connect(InetAddress.getByName(target), 53);
            InetAddress a = s.getLocalAddress();
            return a == null || a.isAnyLocalAddress() ? "" : a.getHostAddress();
        } catch (Exception e) {
            logError(4, "local address towards " + target, e);
            return "";
        }
    }

    /** Keeps ip as the address of the server domain host, also as knownDomain and knownIp. */
    public void setServerAddress(String host, String ip, boolean logIt) {
        keepAnswer("a:" + host, ip);
        knownDomain = host;
        knownIp = ip;
        if (logIt) log(3, "EVENT,server address of " + host + " is now " + ip);
    }

    /** A GET of url, or a POST of data when data is not empty; the answer's body, "" on failure. */
    public String httpRequest(String url, String data) {
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new URL(url).openConnection();
            javax.net.ssl.SSLSocketFactory tls = c instanceof javax.net.ssl.HttpsURLConnection ? tlsSocketFactory() : null;
            if (tls != null) ((javax.net.ssl.HttpsURLConnection) c).setSSLSocketFactory(tls);
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            if (data != null && data.length() > 0) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(toBytes(data));
                }
            }
            if (c.getResponseCode() / 100 != 2) {
                log(4, "WARNING,http request " + before(url, "?", false) + " answered " + intToStr(c.getResponseCode()));
                return "";
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            logError(4, "http request " + before(url, "?", false), e);
            return "";
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static String urlEncode(String s) {
        return java.net.URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** Asks the server API: serverApiUrl with query added (and apikey when one is set); its answer, "" when none. */
    public String apiRequest(String query) {
        if (serverApiUrl.length() < 1) {
            log(3, "WARNING,api request without serverapiurl");
            return "";
        }
        String q = query == null ? "" : query.replaceFirst("^[?&]", "");
        if (apiKey.length() > 0) q = q + (q.length() > 0 ? "&" : "") + "apikey=" + urlEncode(apiKey);
        return httpRequest(serverApiUrl + (q.length() < 1 ? "" : (serverApiUrl.indexOf('?') < 0 ? "?" : "&") + q), "");
    }

    /**
     * Asks the licence server (setting licenseserver, a URL) about key. No answer raises
     * licenseLevel: the level of this build stands. Anything but an answer starting with "OK" is
     * a refusal, kept in licenseError and shown by showLicenseError.
     */
    public void checkLicense(String key) {
        String server = getString("licenseserver", "").trim();
        if (server.length() < 1) {
            licenseError = "no licence server configured";
        } else {
            String answer = httpRequest(server, "key=" + urlEncode(key) + "&product=" + urlEncode(productName)).trim();
            licenseError = answer.length() < 1 ? "licence server did not answer" : answer.startsWith("OK") ? "" : answer;
            if (licenseError.length() > 200) licenseError = licenseError.substring(0, 200);
        }
        if (licenseError.length() < 1) {
            log(3, "EVENT,licence key accepted, licence level stays " + intToStr(licenseLevel));
            return;
        }
        log(2, "WARNING,licence check failed: " + licenseError);
        showLicenseError();
    }

    /** Asks the geo service (setting geourl) and keeps its answer in geoInfo; a kept answer is asked again only when forced. */
    public void checkGeo(boolean forced) {
        if (geoInfo.length() > 0 && !forced) return;
        String url = getString("geourl", "").trim();
        if (url.length() < 1) {
            log(4, "EVENT,geo check without geourl");
            return;
        }
        String answer = httpRequest(url, "").trim();
        if (answer.length() > 0) geoInfo = answer;
        log(4, "EVENT,geo answer: " + answer);
    }

    /** The licence error on the status line and in the log. */
    public void showLicenseError() {
        String text = "Licence error: " + (licenseError.length() > 0 ? licenseError : "no valid licence");
        if (phone != null) phone.SetStatusText(text);
        else log(2, "EVENT,status: " + text);
    }

    /** Keeps the key that the user gave as the licence key, stored across runs, and checks it. */
    public void userLicenseKeyInput(String key) {
        String k = key == null ? "" : key.trim();
        licenseId = k;
        putStored("licenseid", k);
        checkLicense(k);
    }

    /** Before the SIP engine restarts on a new server address: the state learnt from the old one goes. */
    public void prepareRestart() {
        log(3, "EVENT,prepare restart");
        lastPublicAddress = "";
        detectedPublicIp = "";
        dnsFailCount = 0;
        netFailCount = 0;
    }

    /** The file of the certificates that downloadTlsCert keeps (PKCS12). */
    String tlsCertFile() {
        return userDir + "servercerts.p12";
    }

    static final char[] TLS_CERT_PASS = "quarivia".toCharArray();

    java.security.KeyStore loadTlsCerts(boolean empty) throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        if (empty || !fileExists(tlsCertFile())) {
            ks.load(null, null);
        } else {
            try (InputStream in = new FileInputStream(tlsCertFile())) {
                ks.load(in, TLS_CERT_PASS);
            }
        }
        return ks;
    }

    /**
     * The socket factory of the program's TLS connections: they trust the system's authorities
     * and the certificates in tlsCertFile(). null (the default factory) when that file is absent.
     */
    javax.net.ssl.SSLSocketFactory tlsSocketFactory() {
        if (!fileExists(tlsCertFile())) return null;
        try {
            String alg = javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
            javax.net.ssl.TrustManagerFactory sys = javax.net.ssl.TrustManagerFactory.getInstance(alg);
            sys.init((java.security.KeyStore) null);
            javax.net.ssl.TrustManagerFactory kept = javax.net.ssl.TrustManagerFactory.getInstance(alg);
            kept.init(loadTlsCerts(false));
            javax.net.ssl.X509TrustManager a = (javax.net.ssl.X509TrustManager) sys.getTrustManagers()[0];
            javax.net.ssl.X509TrustManager b = (javax.net.ssl.X509TrustManager) kept.getTrustManagers()[0];
            javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
            ctx.init(null, new javax.net.ssl.TrustManager[] { new javax.net.ssl.X509TrustManager() {
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String auth) throws java.security.cert.CertificateException {
                    a.checkClientTrusted(chain, auth);
                }
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String auth) throws java.security.cert.CertificateException {
                    try {
                        a.checkServerTrusted(chain, auth);
                    } catch (java.security.cert.CertificateException e) {
                        b.checkServerTrusted(chain, auth);
                    }
                }
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return a.getAcceptedIssuers();
                }
            } }, null);
            return ctx.getSocketFactory();
        } catch (Exception e) {
            logError(3, "tls certificates " + tlsCertFile(), e);
            return null;
        }
    }

    /**
     * Fetches the certificate chain of the configured server's TLS port (the port of the server
     * address, else 5061) and keeps it in tlsCertFile(), which tlsSocketFactory() trusts. The
     * chain is taken as the server shows it. replace drops the certificates kept before.
     */
    public void downloadTlsCert(boolean replace) {
        String[] hp = serverHostPort();
        int port = parseInt(hp[1], 5061);
        if (hp[0].length() < 1) {
            log(3, "WARNING,tls certificate download without server address");
            return;
        }
        try {
            javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
            ctx.init(null, new javax.net.ssl.TrustManager[] { new javax.net.ssl.X509TrustManager() {
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String auth) {
                }
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String auth) {
                }
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[0];
                }
            } }, null);
            java.security.cert.Certificate[] chain;
            try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) ctx.getSocketFactory().createSocket()) {
                s.connect(new java.net.InetSocketAddress(hp[0], port), 10000);
                s.setSoTimeout(10000);
                s.startHandshake();
                chain = s.getSession().getPeerCertificates();
            }
            java.security.KeyStore ks = loadTlsCerts(replace);
            for (int i = 0; i < chain.length; i++) ks.setCertificateEntry(hp[0] + ":" + port + ":" + i, chain[i]);
            ensureDirectory(userDir);
            try (OutputStream out = new FileOutputStream(tlsCertFile())) {
                ks.store(out, TLS_CERT_PASS);
            }
            log(3, "EVENT,tls certificates of " + hp[0] + ":" + port + " kept: " + intToStr(chain.length));
        } catch (Exception e) {
            logError(3, "tls certificate download from " + hp[0] + ":" + port, e);
        }
    }

    // ---- local tasks ----

    /** Logs the text of a crash log, then renames it to name.old so that the next start does not handle it again. */
    public void handleCrashLog(String file) {
        log(1, "WARNING,crash log " + file + ":\r\n" + readFile(file).trim());
        try {
            Files.move(new File(file).toPath(), new File(file + ".old").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            logError(3, "crash log " + file, e);
            new File(file).delete();
        }
    }

    /** Writes the text to the file (UTF-8); append adds it at the end instead of replacing the file. */
    public void writeTextFile(String text, String path, boolean append) {
        if (!append) {
            saveTextFile(text, path);
            return;
        }
        try {
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (Exception e) {
            logError(3, "writeTextFile " + path, e);
        }
    }

    /** Writes the first length bytes of data as the file. */
    public void writeBinaryFile(byte[] data, int length, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data, 0, length);
        } catch (Exception e) {
            logError(3, "writeBinaryFile " + path, e);
        }
    }

    /** The phone's sound: 8 kHz, 16 bit, mono. */
    static final javax.sound.sampled.AudioFormat phoneAudio = new javax.sound.sampled.AudioFormat(8000f, 16, 1, true, false);

    /** The sound device whose name holds device (case aside); null, the default device, when the name is empty or no device has it. */
    javax.sound.sampled.Mixer findMixer(String device) {
        if (device == null || device.trim().length() < 1) return null;
        String d = device.trim().toLowerCase(Locale.ROOT);
        for (javax.sound.sampled.Mixer.Info m : javax.sound.sampled.AudioSystem.getMixerInfo()) {
            if (m.getName().toLowerCase(Locale.ROOT).contains(d)) return javax.sound.sampled.AudioSystem.getMixer(m);
        }
        log(3, "WARNING,sound device not found: " + device + ", the default device is used");
        return null;
    }

    /** A playback (SourceDataLine) or recording (TargetDataLine) line for the format on the device. */
    javax.sound.sampled.Line getAudioLine(String device, Class<?> type, javax.sound.sampled.AudioFormat format) throws javax.sound.sampled.LineUnavailableException {
        javax.sound.sampled.Mixer m = findMixer(device);
        javax.sound.sampled.Line.Info info = new javax.sound.sampled.DataLine.Info(type, format);
        return m == null ? javax.sound.sampled.AudioSystem.getLine(info) : m.getLine(info);
    }

    boolean hasAudioLine(String device, Class<?> type) {
        javax.sound.sampled.Mixer m = findMixer(device);
        javax.sound.sampled.Line.Info info = new javax.sound.sampled.DataLine.Info(type, phoneAudio);
        return m == null ? javax.sound.sampled.AudioSystem.isLineSupported(info) : m.isLineSupported(info);
    }

    /**
     * Checks the configured sound devices (audiodeviceout, audiodevicein, audiodevicering) for the
     * phone's sound: 1 when playback works, 2 when recording works, 4 when the ring can play; the
     * sum of them, 0 without sound devices.
     */
    public int getAudioConfig() {
        int result = 0;
        if (hasAudioLine(audioDeviceOut, javax.sound.sampled.SourceDataLine.class)) result += 1;
        if (hasAudioLine(audioDeviceIn, javax.sound.sampled.TargetDataLine.class)) result += 2;
        if (hasAudioLine(audioDeviceRing, javax.sound.sampled.SourceDataLine.class)) result += 4;
        log(4, "EVENT,audio config " + intToStr(result) + " (out: " + audioDeviceOut + ", in: " + audioDeviceIn + ", ring: " + audioDeviceRing + ")");
        return result;
    }

    /** Logs each sound device with its playback and recording lines; returns how many there are. */
    public int getMixerInfo() {
        javax.sound.sampled.Mixer.Info[] infos = javax.sound.sampled.AudioSystem.getMixerInfo();
        for (javax.sound.sampled.Mixer.Info i : infos) {
            javax.sound.sampled.Mixer m = javax.sound.sampled.AudioSystem.getMixer(i);
            log(4, "EVENT,mixer " + i.getName() + " (" + i.getVendor() + ", " + i.getDescription() + ", " + i.getVersion() + "): "
                    + intToStr(m.getSourceLineInfo().length) + " playback, " + intToStr(m.getTargetLineInfo().length) + " recording lines");
        }
        return infos.length;
    }

    /** Reads the sound devices again: their names, one a line, "" when there is none. */
    public String refreshMixers() {
        StringBuilder names = new StringBuilder();
        for (javax.sound.sampled.Mixer.Info i : javax.sound.sampled.AudioSystem.getMixerInfo()) {
            if (names.length() > 0) names.append(lineSeparator);
            names.append(i.getName());
        }
        log(5, "EVENT,mixers: " + names.toString().replace(lineSeparator, ", "));
        return names.toString();
    }

    /**
     * Starts the asynchronous save of the stored settings: a text file write of their file, whose
     * path is its pending key in pendingFiles. null while there is no engine.
     */
    public static MAsyncTask createAsyncCfgSave() {
        Settings s = instance;
        if (s == null) return null;
        Properties p = new Properties();
        p.putAll(s.storedParams);
        java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
        try {
            p.store(text, "quarivia stored settings");
        } catch (Exception e) {
            s.logError(3, "stored settings", e);
            return null;
        }
        s.ensureDirectory(s.userDir);
        String path = s.storeFile();
        synchronized (s) {
            s.pendingFiles = s.pendingFiles + "," + path + ",";
        }
        return new MAsyncTask(s, MAsyncTask.MATASK_WRITETEXTFILE, text.toString(StandardCharsets.ISO_8859_1), path);
    }

    /**
     * Waits up to ms for the running registered tasks other than this thread's, and logs their
     * names; true when none is left.
     */
    public boolean waitForTasks(long ms) {
        long end = tickCount() + ms;
        String names = runningTasks(true);
        if (names.length() > 0) log(4, "EVENT,waiting for tasks: " + names);
        while (names.length() > 0) {
            if (tickCount() > end || !sleep(20)) {
                log(3, "WARNING,tasks still running: " + names);
                return false;
            }
            names = runningTasks(true);
        }
        return true;
    }

    /** The names of the running tasks other than this thread's, comma separated; waited: only those stop and exit wait for. */
    public String runningTasks(boolean waited) {
        StringBuilder names = new StringBuilder();
        synchronized (taskRegistry) {
            taskRegistry.keySet().removeIf(t -> !t.isAlive());
            waitedTasks.retainAll(taskRegistry.keySet());
            for (java.util.Map.Entry<Thread, String> e : taskRegistry.entrySet()) {
                if (e.getKey() == Thread.currentThread() || (waited && !waitedTasks.contains(e.getKey()))) continue;
                if (names.length() > 0) names.append(", ");
                names.append(e.getValue());
            }
        }
        return names.toString();
    }

    // ---- video ----

    // Video defaults the task rules imply: -1 is the unset value of the GOP size and of the window
    // positions and preview sizes (a -1 preview size gives 480x360); windows keep their border;
    // the video module exchanges RTP on this machine; both directions use H264 unless the call
    // says otherwise.
    {
        videoGopSize = -1;
        videoWinLeft = -1; videoWinTop = -1; previewWinLeft = -1; previewWinTop = -1;
        previewWinWidth = -1; previewWinHeight = -1;
        videoWindowBorder = 1;
        videoTargetIp = "127.0.0.1";
        recordVideoCodec = "H264";
        playVideoCodec = "H264";
    }

    /** 2 remote video, 5 the camera preview, 6 the preview of the recorder's stream. */
    public String getPlayTypeName(int type) {
        switch (type) {
        case 2: return "remote";
        case 5: return "preview";
        case 6: return "preview stream";
        default: return "type " + intToStr(type);
        }
    }

    static final String[] VIDEO_CODEC_NAMES = { "H264", "MPEG4", "H263", "H261", "THEORA", "VP8", "", "MPEG2", "VP9", "H265" };

    /** The codec name of an id of getVideoCodecId, "" for others. */
    public String getVideoCodecName(int id) {
        int i = -1020 - id;
        return i >= 0 && i < VIDEO_CODEC_NAMES.length ? VIDEO_CODEC_NAMES[i] : "";
    }

    /**
     * The codec id of a codec name as the settings use them (use_h264, use_mpeg4, ...): -1020
     * H264, -1021 xvid (mpeg4), -1022 H263, -1023 H261, -1024 theora, -1025 VP8, -1027 mpeg2,
     * -1028 VP9, -1029 H265; 0 for an unknown name.
     */
    public int getVideoCodecId(String name) {
        String n = name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
        if (n.equals("XVID") || n.equals("MP4V-ES")) n = "MPEG4";
        if (n.startsWith("H263")) n = "H263";
        if (n.equals("HEVC")) n = "H265";
        if (n.equals("MPV")) n = "MPEG2";
        for (int i = 0; i < VIDEO_CODEC_NAMES.length; i++) {
            if (VIDEO_CODEC_NAMES[i].length() > 0 && VIDEO_CODEC_NAMES[i].equals(n)) return -1020 - i;
        }
        return 0;
    }

    /**
     * The RTP payload type of a codec: the one the current call's SDP maps to it, else the
     * configured one (h264Payload, ...), else the static type (H261 31, H263 34, MPEG2 32) or the
     * usual dynamic one.
     */
    public int getVideoPayloadType(String name) {
        int id = getVideoCodecId(name);
        String sdp = "\n" + (videoEndpoint == null ? "" : videoEndpoint.getVideoSdp());
        int at = sdp.indexOf("\na=rtpmap:");
        while (at >= 0 && id != 0) {
            String map = firstToken(sdp.substring(at + 10), "\n", false).trim();
            if (getVideoCodecId(before(after(map, " ", false), "/", false)) == id) return parseInt(before(map, " ", false), 0);
            at = sdp.indexOf("\na=rtpmap:", at + 1);
        }
        int[] configured = { h264Payload, mpeg4Payload, h263Payload, 0, 0, vp8Payload, 0, 0, vp9Payload, h265Payload };
        int[] usual = { 96, 99, 34, 31, 101, 97, 0, 32, 100, 98 };
        int i = -1020 - id;
        if (i < 0 || i >= usual.length) i = 0;
        return configured[i] > 0 ? configured[i] : usual[i];
    }

    /**
     * Reads an H.264 profile-level-id (six hex digits: profile_idc, constraint flags, level_idc)
     * into parsedProfile, parsedPixelFormat and parsedLevel as ffmpeg's libx264 options take them;
     * parsedExtra holds further options, none for the profiles mapped here. false, with the
     * parsed values kept, for anything else.
     */
    public boolean parseProfileLevelId(String plid) {
        if (plid == null || !plid.trim().matches("[0-9A-Fa-f]{6}")) return false;
        int v = Integer.parseInt(plid.trim(), 16);
        int profile = v >> 16, flags = (v >> 8) & 0xff, level = v & 0xff;
        String p, pixfmt = "yuv420p";
        switch (profile) {
        case 66: case 88: p = "baseline"; break; // x264 has no extended profile; baseline is its subset
        case 77: p = "main"; break;
        case 100: p = "high"; break;
        case 110: p = "high10"; pixfmt = "yuv420p10le"; break;
        case 122: p = "high422"; pixfmt = "yuv422p"; break;
        case 244: p = "high444"; pixfmt = "yuv444p"; break;
        default: return false;
        }
        if (level < 9 || level > 62) return false;
        // level 1b is level_idc 9, or 11 with constraint_set3 in the baseline, main and extended profiles
        boolean oneB = level == 9 || (level == 11 && profile <= 88 && (flags & 0x10) != 0);
        parsedProfile = p;
        parsedPixelFormat = pixfmt;
        parsedLevel = oneB ? "1b" : intToStr(level / 10) + "." + intToStr(level % 10);
        parsedExtra = "";
        return true;
    }

    /** s with each delim replaced by with; removeEmpty drops the empty entries. */
    public String replaceDelimiters(String s, String delim, String with, boolean removeEmpty) {
        if (s == null) return "";
        if (!removeEmpty) return replaceStr(s, delim, with);
        StringBuilder b = new StringBuilder();
        for (String part : s.split(java.util.regex.Pattern.quote(delim))) {
            if (part.trim().length() < 1) continue;
            if (b.length() > 0) b.append(with);
            b.append(part);
        }
        return b.toString();
    }

    /**
     * Splits a command line into arguments as a shell would: blanks separate them, and a part in
     * double or single quotes stays within one argument without its quotes ("a b"c gives a bc;
     * "" gives an empty argument). Backslashes are kept as they are, for Windows paths.
     */
    public String[] splitCommandLine(String cmd) {
        java.util.ArrayList<String> args = new java.util.ArrayList<>();
        StringBuilder arg = new StringBuilder();
        boolean inArg = false;
        char quote = 0;
        for (int i = 0; cmd != null && i < cmd.length(); i++) {
            char c = cmd.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
                else arg.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArg = true;
            } else if (Character.isWhitespace(c)) {
                if (inArg) args.add(arg.toString());
                arg.setLength(0);
                inArg = false;
            } else {
                arg.append(c);
                inArg = true;
            }
        }
        if (inArg) args.add(arg.toString());
        return args.toArray(new String[0]);
    }

    /** The value of the first line of text that starts with prefix, "" when there is none. */
    String sdpLine(String text, String prefix) {
        int i = ("\n" + text).indexOf("\n" + prefix);
        if (i < 0) return "";
        return firstToken(text.substring(i + prefix.length()), "\n", false).trim();
    }

    /** The video media section of an SDP (from its m=video line to the next m= line), "" without one. */
    String sdpVideoSection(String sdp) {
        String s = "\n" + (sdp == null ? "" : sdp);
        int i = s.indexOf("\nm=video ");
        if (i < 0) return "";
        int j = s.indexOf("\nm=", i + 1);
        return j < 0 ? s.substring(i + 1) : s.substring(i + 1, j + 1);
    }

    /** The address of an SDP's video: the c= line of its video section, else the session's c= line. */
    public String getSdpAddress(String sdp) {
        String c = sdpLine(sdpVideoSection(sdp), "c=");
        if (c.length() < 1) c = sdpLine(before(sdp == null ? "" : sdp, "\nm=", false), "c=");
        String[] f = c.split(" ");
        return f.length < 3 ? "" : before(f[2], "/", false); // multicast addresses may carry "/ttl"
    }

    /** The port of the SDP's m=video line, def when there is none. */
    public int getSdpVideoPort(String sdp, int def) {
        String m = sdpLine(sdpVideoSection(sdp), "m=video ");
        return parseInt(before(m, " ", false), def);
    }

    public String getAppTitle() {
        return appTitle;
    }

    /**
     * The ffmpeg binary (ffplay with ffmpeg false): the configured ffmpegpath / ffplaypath (a file,
     * or a folder holding it), else the one found on PATH, else the plain name. A path with blanks
     * comes quoted, as the command templates are split by splitCommandLine. flag is not used
     * (callers pass false).
     */
    public String getFfmpegPath(boolean ffmpeg, boolean flag) {
        String name = ffmpeg ? "ffmpeg" : "ffplay";
        String exe = isWindows() ? name + ".exe" : name;
        String found = "";
        String configured = (ffmpeg ? ffmpegPath : ffplayPath).trim();
        if (configured.length() > 0) {
            File f = new File(configured);
            found = f.isDirectory() ? new File(f, exe).getPath() : configured;
        } else {
            for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
                File f = new File(dir, exe);
                if (dir.length() > 0 && f.isFile() && f.canExecute()) {
                    found = f.getPath();
                    break;
                }
            }
        }
        if (found.length() < 1 || !new File(found).isFile()) {
            log(2, "WARNING," + name + " binary not found" + (found.length() > 0 ? " at " + found : " on PATH"));
            if (found.length() < 1) found = name;
        } else {
            log(5, "EVENT," + name + " binary found at " + found);
        }
        return found.indexOf(' ') >= 0 ? "\"" + found + "\"" : found;
    }

    /**
     * The video input devices, one a line (CRLF): on Linux the /dev/video nodes, on Windows the
     * DirectShow and on macOS the AVFoundation video devices that ffmpeg lists; with
     * cmd_video_devices set, the lines that command prints (FFMPEGPATH is the ffmpeg binary).
     * kind 1 is video; flag is not used (callers pass false).
     */
    public String listVideoDevices(int kind, boolean flag) {
        StringBuilder list = new StringBuilder();
        boolean own = cmdVideoDevices.length() > 0;
        if (isLinux() && !own) {
            String[] nodes = new File("/dev").list((d, n) -> n.startsWith("video"));
            if (nodes != null) {
                java.util.Arrays.sort(nodes);
                for (String n : nodes) list.append("/dev/").append(n).append("\r\n");
            }
            return list.toString();
        }
        String ffmpeg = replaceStr(getFfmpegPath(true, false), "\"", "");
        String[] cmd = own ? splitCommandLine(cmdVideoDevices.replace("FFMPEGPATH", ffmpeg))
                : isWindows() ? new String[] { ffmpeg, "-hide_banner", "-list_devices", "true", "-f", "dshow", "-i", "dummy" }
                : new String[] { ffmpeg, "-hide_banner", "-f", "avfoundation", "-list_devices", "true", "-i", "" };
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader r = new BufferedReader(new java.io.InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            boolean video = false;
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                if (own) {
                    if (line.trim().length() > 0) list.append(line.trim()).append("\r\n");
                } else if (line.contains("video devices")) video = true;
                else if (line.contains("audio devices")) video = false;
                else if (line.contains("Alternative name") || line.contains("(audio)")) continue;
                else if (isWindows() && line.indexOf('"') >= 0 && (video || line.contains("(video)"))) {
                    list.append(line, line.indexOf('"') + 1, line.lastIndexOf('"')).append("\r\n");
                } else if (!isWindows() && video && line.matches(".*\\] \\[\\d+\\] .*")) {
                    list.append(line.replaceFirst(".*\\] \\[\\d+\\] ", "")).append("\r\n");
                }
            }
            p.waitFor(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            logError(3, "listVideoDevices", e);
        }
        return list.toString();
    }

    /** Puts the video devices into webcamNames, the device list that the webcam lister fills too. */
    public void getVideoDevices() {
        String devices = listVideoDevices(1, false);
        synchronized (webcamLock) {
            webcamNames.clear();
            for (String d : devices.split("\r\n")) if (d.trim().length() > 0) webcamNames.add(d.trim());
        }
        log(5, "EVENT,video devices: " + replaceDelimiters(devices, "\r\n", ",", true));
    }

    /** The b=AS bandwidth (kbit/s) of the call's video, else of its session, else video_bandwidth. */
    public int getVideoBandwidth(VideoEndpoint ep, int payload) {
        String sdp = ep == null ? "" : ep.getVideoSdp();
        int bw = parseInt(sdpLine(sdpVideoSection(sdp), "b=AS:"), 0);
        if (bw < 1) bw = parseInt(sdpLine(before(sdp, "\nm=", false), "b=AS:"), 0);
        return bw > 0 ? bw : videoBandwidth;
    }

    /** The a=framerate of the call's video, else video_fps. */
    public int getVideoFps(VideoEndpoint ep, int payload) {
        float fps = parseFloat(sdpLine(sdpVideoSection(ep == null ? "" : ep.getVideoSdp()), "a=framerate:"), 0);
        return fps > 0 ? Math.round(fps) : videoFps;
    }

    /** The a=quality of the call's video, else video_quality. */
    public int getVideoQuality(VideoEndpoint ep, int payload) {
        return parseInt(sdpLine(sdpVideoSection(ep == null ? "" : ep.getVideoSdp()), "a=quality:"), videoQuality);
    }

    /** The parameters of the call's a=fmtp line for the payload type, name=value entries split on ';'. */
    String[] fmtpParams(VideoEndpoint ep, int payload) {
        String fmtp = sdpLine(sdpVideoSection(ep == null ? "" : ep.getVideoSdp()), "a=fmtp:" + intToStr(payload) + " ");
        return fmtp.length() < 1 ? new String[0] : fmtp.split(";");
    }

    /** One fmtp parameter of the call's video, else the configured value. */
    String fmtpParam(VideoEndpoint ep, int payload, String name, String configured) {
        for (String p : fmtpParams(ep, payload)) {
            if (before(p, "=", false).trim().equalsIgnoreCase(name)) return after(p, "=", false).trim();
        }
        return configured;
    }

    public String getPacketizationMode(VideoEndpoint ep, int payload) {
        return fmtpParam(ep, payload, "packetization-mode", videoPacketizationMode);
    }

    /** The call's H.264 profile-level-id, else the configured one. flag is not used (callers pass false). */
    public String getProfileLevelId(VideoEndpoint ep, int payload, boolean flag) {
        return fmtpParam(ep, payload, "profile-level-id", videoProfileLevelId);
    }

    /** The call's other fmtp parameters for the payload type, joined by ';'. */
    public String getFmtpExtra(VideoEndpoint ep, int payload) {
        StringBuilder b = new StringBuilder();
        for (String p : fmtpParams(ep, payload)) {
            String n = before(p, "=", false).trim();
            if (n.length() < 1 || n.equalsIgnoreCase("profile-level-id") || n.equalsIgnoreCase("packetization-mode")) continue;
            if (b.length() > 0) b.append(';');
            b.append(p.trim());
        }
        return b.toString();
    }

    /**
     * A video request of the phone. Type 2 (remote video) writes the current call's play SDP into
     * the remote SDP file in workDir (named video_remote.sdp when unset), which ffplay reads.
     */
    public void videoRequest(Object from, int type, String value, String reason) {
        log(5, "EVENT,video request " + intToStr(type) + " " + reason);
        if (type != 2) return;
        if (videoEndpoint == null) {
            log(3, "WARNING,video request without a call");
            return;
        }
        if (remoteSdpFile.length() < 1) remoteSdpFile = "video_remote.sdp";
        saveTextFile(videoEndpoint.getPlaySdp(), workDir + pathSeparator + remoteSdpFile);
    }

    // ---- NAT detection ----

    /*
     * Defaults of the NAT check's fields that no configuration stage sets. The STUN-like servers
     * answer on UDP port 3478 unless stunport1 (or stunport), stunport2 or a ":port" in stunserver
     * and stunserver2 say otherwise. natDetectMode 1 is the strict mode that NatChecker's comments
     * describe: two different servers must report the same mapping with the port kept (natMatch 2),
     * and a changed port ends the check with natMatch 0; 0 turns the detection off, 2 to 5 are the
     * tolerant modes. upnpMode stays 0 (UPnP off) unless upnpmode asks.
     */
    static {
        stunPort1 = 3478;
        stunPort2 = 3478;
        natDetectMode = 1;
    }

    /*
     * The maintenance host that the NAT check probes is "mnt." + serverDomain, the product
     * vendor's domain (MAsyncTask's lookups name it mnt.phonevendor.example). NatChecker waits up
     * to mediaenchWaitTime ms for the UPnP module to load.
     */
    {
        serverDomain = "phonevendor.example";
        mediaenchWaitTime = 3000;
    }

    /** Addresses this phone is known by outside (public address, address:port), as detected. */
    final Set<String> knownAddresses = Collections.synchronizedSet(new LinkedHashSet<String>());
    /** The local address found on the interfaces, once. */
    volatile String detectedLocalIp = null;

    /**
     * Whether commonInit2 starts the NAT check: the settings ask for it (useStun above 0) and no
     * check is running. It reads the NAT settings first.
     */
    public boolean natCheckWanted() {
        readNatSettings();
        if (useStun <= 0) {
            log(5, "EVENT,nat check off (use_stun " + intToStr(useStun) + ")");
            return false;
        }
        NatChecker running = natCheckThread;
        if (running != null && running.isAlive()) {
            log(5, "EVENT,nat check already running");
            return false;
        }
        return !exiting && !exited;
    }

    /**
     * Reads the NAT check's settings that the configuration stages leave: stunport1 (or stunport),
     * stunport2, natdetectmode, upnpmode, mediaenchwaittime. ConfigApplier reads stunserver and
     * stunserver2. When both are set they are the pair to probe: stunServer1 takes stunserver and
     * NatChecker probes stunServer1 and stunServer2 (each "host:port" split there). Otherwise
     * NatChecker probes stunserver (or "mnt." + serverDomain) on stunPort1 and voipserver.example
     * on stunPort2, so a ":port" in stunserver moves to stunPort1 here.
     */
    void readNatSettings() {
        stunPort1 = getInt("stunport", stunPort1);
        stunPort1 = getInt("stunport1", stunPort1);
        stunPort2 = getInt("stunport2", stunPort2);
        natDetectMode = getInt("natdetectmode", natDetectMode);
        upnpMode = getInt("upnpmode", upnpMode);
        mediaenchWaitTime = getInt("mediaenchwaittime", mediaenchWaitTime);
        if (stunServer.length() > 1 && stunServer2.length() > 1) {
            stunServer1 = stunServer;
        } else {
            stunServer1 = "";
            if (hasPort(stunServer)) {
                stunPort1 = extractPort(stunServer, stunPort1);
                stunServer = stripPort(stunServer);
            }
        }
        log(5, "EVENT,nat settings: use_stun " + intToStr(useStun) + ", servers " + (stunServer1.length() > 0 ? stunServer1 + " and " + stunServer2
                : (stunServer.length() > 0 ? stunServer : "mnt." + serverDomain) + " port " + intToStr(stunPort1) + " and voipserver.example port " + intToStr(stunPort2))
                + ", natdetectmode " + intToStr(natDetectMode) + ", upnpmode " + intToStr(upnpMode));
    }

    /** The four numbers of a dotted IPv4 address (each 1 to 3 digits, up to 255), null if it is not one. */
    static int[] ipv4Parts(String s) {
        String[] p = s.split("\\.", -1);
        if (p.length != 4) return null;
        int[] r = new int[4];
        for (int i = 0; i < 4; i++) {
            String x = p[i];
            if (x.length() < 1 || x.length() > 3) return null;
            for (int j = 0; j < x.length(); j++) {
                if (x.charAt(j) < '0' || x.charAt(j) > '9') return null;
            }
            r[i] = Integer.parseInt(x);
            if (r[i] > 255) return null;
        }
        return r;
    }

    /** An IPv6 literal: hex groups of up to 4 digits, at most one "::", an IPv4 tail, a %scope. */
    static boolean isIpv6(String s) {
        String t = s;
        int pct = t.indexOf('%');
        if (pct >= 0) t = t.substring(0, pct);
        if (t.indexOf(':') < 0) return false;
        // an IPv4 tail counts as two groups: it is checked, then stands as one group plus one
        int tail = 0;
        if (t.indexOf('.') >= 0) {
            int c = t.lastIndexOf(':');
            if (ipv4Parts(t.substring(c + 1)) == null) return false;
            t = t.substring(0, c + 1) + "0";
            tail = 1;
        }
        int dbl = t.indexOf("::");
        if (dbl >= 0 && t.indexOf("::", dbl + 1) >= 0) return false;
        if (t.startsWith(":") && !t.startsWith("::")) return false;
        if (t.endsWith(":") && !t.endsWith("::")) return false;
        String[] groups = t.split(":", -1);
        int count = 0;
        for (String g : groups) {
            if (g.isEmpty()) continue;
            if (g.length() > 4) return false;
            for (int j = 0; j < g.length(); j++) {
                if (Character.digit(g.charAt(j), 16) < 0) return false;
            }
            count++;
        }
        count += tail;
        return dbl >= 0 ? count < 8 : count == 8;
    }

    static String unbracket(String s) {
        String t = s == null ? "" : s.trim();
        if (t.length() > 1 && t.startsWith("[") && t.endsWith("]")) t = t.substring(1, t.length() - 1);
        return t;
    }

    /** An IPv4 or IPv6 address literal (IPv6 also in brackets); host names are not. */
    public boolean isIp(String s) {
        String t = unbracket(s);
        return ipv4Parts(t) != null || isIpv6(t);
    }

    /** The IPv6 literal as an address, without any lookup; null if it is not one. */
    static InetAddress ipv6Address(String t) {
        if (!isIpv6(t)) return null;
        try {
            return InetAddress.getByName("[" + t + "]");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An address of this machine's own range that cannot be an external mapping: loopback
     * (127.0.0.0/8, ::1), unspecified (0.0.0.0, ::), link-local (169.254.0.0/16, fe80::/10), and
     * the name localhost.
     */
    public boolean isLocalAddress(String s) {
        String t = unbracket(s);
        if (t.equalsIgnoreCase("localhost")) return true;
        int[] p = ipv4Parts(t);
        if (p != null) return p[0] == 127 || (p[0] == 0 && p[1] == 0 && p[2] == 0 && p[3] == 0) || (p[0] == 169 && p[1] == 254);
        InetAddress a = ipv6Address(t);
        return a != null && (a.isLoopbackAddress() || a.isAnyLocalAddress() || a.isLinkLocalAddress());
    }

    /**
     * A private range address: 10.0.0.0/8, 172.16.0.0/12, 192.168.0.0/16, the carrier-grade NAT
     * range 100.64.0.0/10, IPv6 unique-local fc00::/7 and site-local fec0::/10.
     */
    public boolean isPrivateAddress(String s) {
        String t = unbracket(s);
        int[] p = ipv4Parts(t);
        if (p != null) return p[0] == 10 || (p[0] == 172 && p[1] >= 16 && p[1] <= 31) || (p[0] == 192 && p[1] == 168) || (p[0] == 100 && p[1] >= 64 && p[1] <= 127);
        InetAddress a = ipv6Address(t);
        if (a == null) return false;
        byte[] b = a.getAddress();
        return a.isSiteLocalAddress() || (b.length == 16 && (b[0] & 0xfe) == 0xfc);
    }

    /** The index of the ':' before the port in "host:port" or "[v6]:port", -1 when there is none. */
    static int portColon(String t) {
        int c = t.lastIndexOf(':');
        if (c < 1 || c == t.length() - 1 || t.length() - c - 1 > 5) return -1;
        for (int i = c + 1; i < t.length(); i++) {
            if (t.charAt(i) < '0' || t.charAt(i) > '9') return -1;
        }
        String host = t.substring(0, c);
        // a bare IPv6 address has colons but no port
        if (host.indexOf(':') >= 0 && !(host.startsWith("[") && host.endsWith("]"))) return -1;
        return c;
    }

    /** "host:port" or "[v6]:port"; a bare IPv6 address has no port. */
    public boolean hasPort(String s) {
        return s != null && portColon(s.trim()) > 0;
    }

    /** The port of "host:port" (1 to 65535), def when there is none. */
    public int extractPort(String s, int def) {
        if (s == null) return def;
        String t = s.trim();
        int c = portColon(t);
        if (c < 1) return def;
        int port = parseInt(t.substring(c + 1), def);
        return port > 0 && port <= 65535 ? port : def;
    }

    /** The host without ":port" and without IPv6 brackets. */
    public String stripPort(String s) {
        if (s == null) return "";
        String t = s.trim();
        int c = portColon(t);
        return unbracket(c > 0 ? t.substring(0, c) : t);
    }

    /** "ip:port", "[v6]:port" for IPv6, the address alone when the port is not above 0. */
    public String formatAddress(String ip, int port) {
        String h = ip == null ? "" : ip.trim();
        if (h.indexOf(':') >= 0 && !h.startsWith("[")) h = "[" + h + "]";
        return port > 0 ? h + ":" + intToStr(port) : h;
    }

    /** The address as text, without a reverse lookup; "" for null. cropIpv6ScopeId drops a %scope. */
    public String addressToString(InetAddress a) {
        if (a == null) return "";
        String s = a.getHostAddress();
        if (cropIpv6ScopeId && s.indexOf('%') > 0) s = s.substring(0, s.indexOf('%'));
        return s;
    }

    /**
     * An address in one form: trimmed, without brackets, a leading '/' or a trailing '.', IPv4
     * parts read in the given radix (10 for the usual form) and written in decimal, IPv6 in lower
     * case. With resolve a host name is resolved (resolveHost); otherwise a name, and anything that
     * is not an address, is returned trimmed.
     */
    public String normalizeAddress(String s, int radix, boolean resolve) {
        if (s == null) return "";
        String t = unbracket(s);
        if (t.startsWith("/")) t = t.substring(1);
        if (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        if (radix < 2 || radix > 36) radix = 10;
        String[] p = t.split("\\.", -1);
        if (p.length == 4) {
            StringBuilder b = new StringBuilder();
            try {
                for (int i = 0; i < 4; i++) {
                    int v = Integer.parseInt(p[i].trim(), radix);
                    if (v < 0 || v > 255) throw new NumberFormatException(p[i]);
                    b.append(i > 0 ? "." : "").append(v);
                }
                return b.toString();
            } catch (NumberFormatException e) {
                // not an address in this radix: a name or garbage
            }
        }
        if (isIpv6(t)) return t.toLowerCase(Locale.ROOT);
        if (resolve && t.length() > 0) {
            String r = resolveHost(t);
            if (r.length() > 0) return r;
        }
        return t;
    }

    /**
     * The IP address of a host as text, IPv4 preferred; an address comes back as it is, without a
     * lookup, and "" when the name does not resolve. A ":port" is ignored. Names go through the
     * JVM's resolver: -Djdk.net.hosts.file=FILE makes it read them from FILE only.
     */
    public String resolveHost(String host) {
        String h = stripPort(host);
        if (h.length() < 1) return "";
        if (isIp(h)) return normalizeAddress(h, 10, false);
        try {
            InetAddress[] all = InetAddress.getAllByName(h);
            for (InetAddress a : all) {
                if (a instanceof Inet4Address) return addressToString(a);
            }
            if (all.length > 0) return addressToString(all[0]);
        } catch (Exception e) {
            log(4, "EVENT,cannot resolve " + h + ": " + e);
        }
        return "";
    }

    /**
     * This machine's address: the configured localip, else the first IPv4 address of an interface
     * that is up and not loopback (read from the interfaces, no lookup), else 127.0.0.1.
     */
    public String localIp() {
        if (localIp.length() > 0) return localIp;
        String found = detectedLocalIp;
        if (found != null) return found;
        found = "127.0.0.1";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                        found = addressToString(a);
                        break;
                    }
                }
                if (!found.equals("127.0.0.1")) break;
            }
        } catch (Exception e) {
            log(4, "EVENT,local address: " + e);
        }
        detectedLocalIp = found;
        return found;
    }

    /** Remembers an address (or address:port) this phone is known by outside. */
    public void addKnownAddress(String address) {
        if (address == null || address.trim().length() < 1) return;
        if (knownAddresses.add(address.trim())) log(6, "EVENT,known address " + address.trim());
    }

    /**
     * The UPnP module (Mediaench) runs on the desktop: not on Android, iOS or browser builds, and
     * not once the system has denied this program network access.
     */
    public boolean canUseMediaench() {
        return !accessDenied && !isAndroid && !isIosBuild && !isBrowserBuild && !isWebRtcBuild && !isWeb;
    }

    // ---- webcam listing ----

    /**
     * Starts the webcam lister once (webcamState 0: not started, 1: started, 2: its library is
     * ready), unless an earlier start failed. Reads its settings first: webcamload (load the
     * library from the server instead of the system) and baseaddress (the download address
     * used when no server address is set). Returns the started thread, null when skipped.
     */
    public synchronized webcamlister startWebcamLister() {
        if (webcamInitFailed) {
            log(5, "WARNING,skip webcam because init failed before");
            return null;
        }
        if (webcamState != 0) return null;
        webcamLoadSetting = getStr("webcamload", webcamLoadSetting).trim();
        baseAddress = getStr("baseaddress", baseAddress).trim();
        webcamState = 1;
        webcamlister lister = new webcamlister(this);
        lister.start();
        return lister;
    }

    /** The server the program's files are downloaded from (httpserveraddress), "" when unset. */
    public String getServerAddress() {
        return httpServerAddress == null ? "" : httpServerAddress.trim();
    }

    /** A file that exists but cannot be read or is not a plain file. */
    public boolean isFileBlocked(String path) {
        File f = new File(path);
        return f.exists() && (!f.isFile() || !f.canRead());
    }

    /** The file extension of a native library on this platform. */
    public String getLibraryExtension() {
        if (isWindows()) return "dll";
        if (isMac()) return "dylib";
        return "so";
    }

    /** The extension of this platform's library on the server: os-arch.libraryextension. */
    public String getDownloadExtension() {
        String os = isWindows() ? "windows" : isMac() ? "macos" : "linux";
        return os + "-" + System.getProperty("os.arch", "").toLowerCase(Locale.ROOT) + "." + getLibraryExtension();
    }

    public URL createUrl(String address) throws java.net.MalformedURLException {
        return java.net.URI.create(address.trim()).toURL();
    }

    /** A setting's value is on ("true", "yes", "on" or a non-zero number). */
    public boolean isEnabled(String value) {
        return parseBool(value, false);
    }

    // ---- downloads, provisioning and contacts ----

    /** A downloaded config (isConfig, or a name ending in .ini) is applied as configuration; any other file is a contacts file. */
    public void handleDownloadedFile(boolean isConfig, String path) {
        if (isConfig || path.toLowerCase(Locale.ROOT).endsWith(".ini")) {
            log(4, "EVENT,apply downloaded config " + path);
            parseConfig(readFile(path), 0);
        } else {
            loadContactsFile(path);
        }
    }

    /** The result of a download, logged and sent as the event DOWNLOAD,result,path. */
    public void notifyResult(String result, String path) {
        log(2, "EVENT,download result: " + result + " (" + path + ")");
        sendEvent("DOWNLOAD," + result + "," + path);
    }

    /** A hidden string: nothing is decoded (DESIGN.md), so its value is unavailable. */
    public String decryptString(String encoded) {
        log(4, "WARNING,hidden string value unavailable");
        return "";
    }

    /**
     * Downloads the provisioning data of key into memory from ftp_autoprovisioning, else ftp_addr,
     * else http_addr (FILENAME there stands for the key's file, key + ".ini") and sets
     * provisionedServer from its serveraddress line. With nothing configured or nothing
     * downloaded it stays empty. A key that gave a server is stored as lastopcode. force and reason
     * only go to the log; quiet logs a failure at level 5.
     */
    public void requestProvisioning(String key, boolean force, boolean quiet, int reason) {
        provisionedServer = "";
        String address = ftpAutoProvisioning.length() > 0 ? ftpAutoProvisioning : ftpAddr.length() > 0 ? ftpAddr : httpAddr;
        log(4, "EVENT,provisioning request for " + key + " (force " + boolStr(force) + ", reason " + intToStr(reason) + ")");
        if (key.length() < 1 || address.length() < 1) {
            log(quiet ? 5 : 2, "WARNING,provisioning: no key or no provisioning address configured");
            return;
        }
        String file = key + ".ini";
        // FileDownloader is an FTP client (it adds ";type=i"); an http address is asked directly
        String data = address.regionMatches(true, 0, "http", 0, 4)
                ? httpRequest(address.contains("FILENAME") ? address.replace("FILENAME", file) : address + "/" + file, "")
                : download(address, file, "", true, FileDownloader.MODE_DEFAULT);
        for (String line : data.split("\r\n|\n|\r")) {
            if (key(before(line, "=", false)).equals("serveraddress")) provisionedServer = after(line, "=", false).trim();
        }
        if (provisionedServer.length() > 0) {
            putStored("lastopcode", key);
            log(3, "EVENT,provisioned server for " + key + ": " + provisionedServer);
        } else {
            log(quiet ? 5 : 2, "WARNING,provisioning for " + key + " gave no server address");
        }
    }

    /** The n-th (from 0) of the comma-separated tokens of s, "" when s has fewer. */
    public String getToken(String s, int n) {
        String[] t = (s == null ? "" : s).split(",", -1);
        return n >= 0 && n < t.length ? t[n].trim() : "";
    }

    /** The contacts of the last contacts file read; their names, comma-separated, are contactList. */
    public List<ContactEntry> contacts = new CopyOnWriteArrayList<>();
    /** The contacts file: its name on the server (FILENAME in ftp_addr) and in the user folder. */
    public static final String CONTACTS_FILE = "contacts.txt";
    /** Downloads run one at a time: memoryDownload and downloadBuffer are shared by all of them. */
    final Object downloadLock = new Object();

    // applyServerConfig reads autoProvisionLevel ("autoprovisioning"): 1 asks for provisioning when
    // the server address is a key (no dot or colon), 0 never, 3 always forced.
    static { autoProvisionLevel = 1; }
    // the downloads log their start and success at the level of the other start events; the
    // contacts are downloaded (4) when ftp_contacts or ftp_addr is set (applySettings' rule)
    { ftpLogLevel = 3; loadContacts = 4; }

    /** Runs one FileDownloader to its end: into memory (returns what came) or to path (returns ""). */
    String download(String url, String file, String path, boolean memory, int mode) {
        synchronized (downloadLock) {
            downloadBuffer = "";
            memoryDownload = memory ? 1 : 0;
            FileDownloader d = new FileDownloader(this, url, file, path, mode);
            d.start();
            try {
                d.join();
            } catch (InterruptedException e) {
                logError(3, "download interrupted", e);
            }
            return memory ? downloadBuffer : "";
        }
    }

    /**
     * Downloads the contacts file (loadContacts 4) into the user folder, where handleDownloadedFile
     * reads it: from ftp_contacts, the address of the file itself (or of a folder, ending in '/',
     * or one with FILENAME, for contacts.txt), else from ftpUrl (ftp_addr) for contacts.txt.
     */
    void downloadContacts() {
        String url = ftpContacts;
        String file = CONTACTS_FILE;
        int i = url.lastIndexOf('/');
        if (url.endsWith("/")) {
            url = url.substring(0, i);
        } else if (url.indexOf("FILENAME") < 0 && i > url.indexOf("//") + 1) {
            file = url.substring(i + 1);
            url = url.substring(0, i);
        }
        ensureDirectory(userDir);
        download(url, file, userDir + CONTACTS_FILE, false, FileDownloader.MODE_EXTRACT);
    }

    /** Reads a contacts file, one ContactEntry line each (lines that do not parse are skipped), into contacts. */
    public void loadContactsFile(String path) {
        List<ContactEntry> list = new CopyOnWriteArrayList<>();
        StringBuilder names = new StringBuilder();
        for (String line : readFile(path).split("\r\n|\n|\r")) {
            ContactEntry e = new ContactEntry(this);
            if (!e.parse(line)) continue;
            e.refreshStamp();
            list.add(e);
            names.append(names.length() > 0 ? "," : "").append(e.name);
        }
        contacts = list;
        contactList = names.toString();
        log(3, "EVENT,contacts loaded from " + path + ": " + intToStr(list.size()) + " (" + contactList + ")");
    }

}
