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
        "", cmdVideoPlay = "", cmdVideoPlaySelf = "", cmdVideoPlaySelfStream = "", cmdVideoRecCamera = "",
        cmdVideoRecScreen = "", configFileNameEx = "", contactList = "", contactServer = "", continuousCallTo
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
        videoCodecParams = "", videoDevice = "", videoDeviceName = "", videoExitUrl = "", videoExtraParams =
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
        useVp9, vad, vadByLine, vadStat, vibrate, videoAlwaysOnTop, videoAutoAccept, videoAutoSend,
        videoAutoSendOnRec, videoBandwidth, videoBitrate, videoBorder, videoCaching, videoCodecUse,
        videoDownloadMode, videoExitMethod, videoFHeight, videoFps, videoFWidth, videoGopSize, videoHandling,
        videoHeight, videoHoldOnStop, videoKeyframes, videoLeft, videoLiveCache, videoMaxHeight,
        videoMaxWidth, videoMinHeight, videoMinWidth, videoModule, videoNetworkCache, videoOnTop,
        videoPayloadRewrite, videoPayloadRewriteRtp, videoPlayerLaunchMode, videoPlayerPort, videoPlayPort,
        videoPort, videoPortFfmpegSendTo, videoPortFfplayListen, videoPreview, videoPreviewAlwaysOnTop,
        videoPreviewFHeight, videoPreviewFWidth, videoPreviewLeft, videoPreviewTop, videoQuality,
        videoRecorderLaunchMode, videoRecordMode, videoRecordPort, videoRecPort, videoRelay,
        videoRelayOpenNat, videoRtpPort, videoRtpRewrite, videoScreenPort, videoSendSdp, videoSeparateJvm,
        videoStartPlay, videoStopOnStop, videoTestMode, videoTop, videoVHeight, videoVWidth, videoWidth,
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

    public void applyLogSettings() {
        applyLogLevel();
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

    /** Names of the tasks that ran, kept for the log. */
    final Set<String> taskRegistry = Collections.synchronizedSet(new LinkedHashSet<String>());

    public void registerTask(String name) {
        taskRegistry.add(name);
        log(6, "EVENT,task " + name);
    }
    public void registerLongTask(String name) { registerTask(name); }
    public void registerMediaTask(String name) { registerTask(name); }
    public void registerFeature(String name) { registerTask(name); }

    public void setCurrentTask(String name) {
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

    public void saveTextFile(String path, String text) {
        try {
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logError(3, "saveTextFile " + path, e);
        }
    }

    public void ensureDirectory(String path) {
        new File(path).mkdirs();
    }

    /** A directory path with this platform's separators, ending in one; "" stays "". */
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

    public String normalizePath(String path) {
        return new File(fixPath(path)).getAbsoluteFile().toPath().normalize().toString();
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
        for (String line : ini.split("\r\n|\n|\r")) {
            String l = line.trim();
            if (l.length() < 3 || l.charAt(0) == '#' || l.charAt(0) == ';' || l.charAt(0) == '[') continue;
            int eq = l.indexOf('=');
            if (eq < 1) continue;
            String k = key(l.substring(0, eq));
            String v = l.substring(eq + 1).trim();
            if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            v = decodeValue(v);
            if (secondary && activeParams.containsKey(k)) continue;
            configFileParams.put(k, v);
            if (!apiParams.containsKey(k)) activeParams.put(k, v);
        }
        String server = getRaw("serveraddress");
        if (server.length() < 1) return "";
        return server + "/" + getRaw("username");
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

    void saveStore() {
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

    /** The stored values stand as parameters where nothing else set them. */
    void loadStoredSettings() {
        log(5, "EVENT,load settings: " + intToStr(storedParams.size()) + " stored values");
    }

    /**
     * Forgets the stored settings (their file is rewritten empty). clearActive also drops the
     * parameters of this run; reason only goes to the log.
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
        // issue 4: DNS lookups, local address, licence check

        // issue 7: API servers

        // issue 8: NAT check
        if (natCheckWanted()) {
            natCheckThread = new NatChecker(this);
            natCheckThread.start();
        }

        // issue 9: webcam lister

        // issue 10: provisioning and contacts downloads

    }

    // ---- issue 3: configuration at start ----

    public static String inetToStr(int p0) { return ""; }
    public static String ipvToStr(int p0) { return ""; }
    public static String wsModeToString(int p0) { return ""; }
    public String stringById(int p0) { return ""; }
    public String toKeySuffix(String p0) { return ""; }
    public void prepareConfig() {}
    public void applyDefaultSettings() {}
    public static String getSystemProperty(String p0) { return ""; }
    public static void setSystemProperty(String p0, String p1) {}
    public String mergeCustomValue(String p0, String p1, boolean p2) { return ""; }
    public String normalizeUser(String p0) { return ""; }
    public String decodeCredential(String p0) { return ""; }
    public String toProvisionKey(String p0) { return ""; }
    public boolean isLanAddress(String p0) { return false; }
    public boolean isSameSubnet(String p0, String p1) { return false; }
    public String withPort(String p0, int p1) { return ""; }
    public InetAddress resolveAddress(String p0) { return null; }
    public void setLocalIp(String p0) {}
    public void initIpSettings(String p0, String p1, String p2, String p3, String p4, String p5, String p6, String p7) {}
    public void onServerAddressChanged() {}
    public void setupServicePorts() {}
    public String configFileNameExFor(String p0) { return ""; }
    public URL getDocumentUrl() { return null; }
    public int getRunMode() { return 0; }
    public int getRuntimeMode() { return 0; }
    public int getDeviceLevel() { return 0; }
    public int getDeviceSpeed() { return 0; }
    public int getNetworkLevel() { return 0; }
    public boolean canLimitCodecs() { return false; }
    public boolean canUseAec() { return false; }
    public boolean isAudioProcessingSupported() { return false; }
    public boolean isCodecLicensed() { return false; }
    public static boolean isTunnelingAllowed() { return false; }
    public static boolean isVideoEnabled() { return false; }
    public static void setVideoEnabled(boolean p0) {}
    public static boolean isVideoSupported() { return false; }
    public void applyLicenseCodecLimits() {}
    public static void disableSystemSettingsChanges() {}
    public void resetPlatform() {}
    public void afterBrandLoaded() {}
    public String defaultRewriteRules() { return ""; }
    public void setLanguage(String p0) {}
    public void setLocale(String p0) {}
    public String decryptPassword(boolean p0, String p1) { return ""; }
    public static byte[] deriveFastKey(String p0) { return null; }
    public void applyEncryptionSeries() {}
    public byte[] parseExtraHeader(String p0) { return null; }
    public void setVoiceRecUpload(String p0) {}
    public void applyEd137() {}
    public void applyIms3gpp() {}
    public void applyPushSetting(int p0, int p1) {}
    public void applyScheduledTime() {}

    // ---- issue 4: network tasks ----

    public boolean parseLookupFlag(String p0) { return false; }
    public boolean isValidIp(String p0) { return false; }
    public boolean isServerDomain(String p0) { return false; }
    public String resolveAddress(String p0, int p1, boolean p2, boolean p3) { return ""; }
    public String dnsLookupA(String p0, boolean p1, int p2) { return ""; }
    public String dnsLookupAlt(String p0, boolean p1, int p2) { return ""; }
    public String dnsLookupSrv(String p0, boolean p1, int p2) { return ""; }
    public String getCachedAddress(String p0, boolean p1) { return ""; }
    public String getLocalIpFromGoogle() { return ""; }
    public void setServerAddress(String p0, String p1, boolean p2) {}
    public String httpRequest(String p0, String p1) { return ""; }
    public String apiRequest(String p0) { return ""; }
    public void checkLicense(String p0) {}
    public void checkGeo(boolean p0) {}
    public void showLicenseError() {}
    public void userLicenseKeyInput(String p0) {}
    public void prepareRestart() {}
    public void downloadTlsCert(boolean p0) {}

    // ---- issue 5: local tasks ----

    public void handleCrashLog(String p0) {}
    public void writeTextFile(String p0, String p1, boolean p2) {}
    public void writeBinaryFile(byte[] p0, int p1, String p2) {}
    public int getAudioConfig() { return 0; }
    public int getMixerInfo() { return 0; }
    public String refreshMixers() { return ""; }
    public static MAsyncTask createAsyncCfgSave() { return null; }

    // ---- issue 6: video ----

    public String getPlayTypeName(int p0) { return ""; }
    public String getVideoCodecName(int p0) { return ""; }
    public boolean parseProfileLevelId(String p0) { return false; }
    public String replaceDelimiters(String p0, String p1, String p2, boolean p3) { return ""; }
    public String[] splitCommandLine(String p0) { return null; }
    public String getSdpAddress(String p0) { return ""; }
    public int getSdpVideoPort(String p0, int p1) { return 0; }
    public String getAppTitle() { return ""; }
    public String getFfmpegPath(boolean p0, boolean p1) { return ""; }
    public String listVideoDevices(int p0, boolean p1) { return ""; }
    public void getVideoDevices() {}
    public int getVideoBandwidth(VideoEndpoint p0, int p1) { return 0; }
    public int getVideoFps(VideoEndpoint p0, int p1) { return 0; }
    public int getVideoQuality(VideoEndpoint p0, int p1) { return 0; }
    public int getVideoCodecId(String p0) { return 0; }
    public int getVideoPayloadType(String p0) { return 0; }
    public String getPacketizationMode(VideoEndpoint p0, int p1) { return ""; }
    public String getProfileLevelId(VideoEndpoint p0, int p1, boolean p2) { return ""; }
    public String getFmtpExtra(VideoEndpoint p0, int p1) { return ""; }
    public void videoRequest(Object p0, int p1, String p2, String p3) {}

    // ---- issue 8: NAT detection ----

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
     * check is running. commonInit2 runs on a task of its own while the configuration stages of the
     * same start may still run, so during a start this first waits (10 s at most) for them to end,
     * then reads the NAT settings.
     */
    public boolean natCheckWanted() {
        long end = currentTime() + 10000;
        while (paramsLoaded && !initialized && !exiting && !exited && currentTime() < end) {
            if (!sleep(20)) break;
        }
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

    // ---- issue 9: webcam listing ----

    public String getServerAddress() { return ""; }
    public boolean isFileBlocked(String p0) { return false; }
    public String getLibraryExtension() { return ""; }
    public String getDownloadExtension() { return ""; }
    public URL createUrl(String p0) { return null; }
    public boolean isEnabled(String p0) { return false; }

    // ---- issue 10: downloads, provisioning and contacts ----

    public void handleDownloadedFile(boolean p0, String p1) {}
    public void notifyResult(String p0, String p1) {}
    public String decryptString(String p0) { return ""; }
    public void requestProvisioning(String p0, boolean p1, boolean p2, int p3) {}
    public String getToken(String p0, int p1) { return ""; }

    // ---- issue 7: remote API ----

}
