package quarivia;
import java.net.URLEncoder;

/**
 * Copies values from the loaded configuration into the static Settings fields and the per-instance
 * settings object. Several steps depend on values set earlier in the same pass, so the order of
 * steps matters.
 */
public class ConfigApplier {
    QuariVia phone=null;
    Settings	settings = null;    
    boolean active = false;

    /**
     * The body is split into separate try blocks, and each one swallows any Throwable. A failure
     * inside a block skips the rest of that block only. Later blocks still run, and assignments
     * made before the failure stay in place.
     */
    private void applyConfig(){
        int iTmpUseTunneling;
        String sTmp;
        
        // Tunneling and encryption block. prepareConfig runs before any getCfg read in this pass.
        try{            
            phone.PutToDebugLog(5,"EVENT, "+settings.instanceName+" trigger txr");
            settings.prepareConfig();  
            // iTmpUseTunneling is only the fallback for the "cfgusetunneling" key at line 37.
            // Settings.useTunneling itself is not changed until then.
            iTmpUseTunneling = Settings.useTunneling;
            // This check uses the currTunneledCall value from before this pass, because the key is
            // read only at line 36. If that check does not apply, any value of 2 or more is
            // clamped to 2. For example, useTunneling 3 with neither tunneling key set ends up as
            // 2.
            if (iTmpUseTunneling!=0 && settings.currTunneledCall>102 && !Settings.isTunnelingAllowed()) iTmpUseTunneling = 0;
            else if (Settings.useTunneling>=2) iTmpUseTunneling = 2;
            // encryption mode: 1 = from config, 0 = off, 2 = on
            if(settings.encryptionMode==1){
                        // In mode 1 the first non-empty key wins, in this order: "encrypt",
                        // "encrypted", "useencryption", "use_encryption".
                        sTmp = settings.getCfgString("encrypt","");
                        if (sTmp.length()<1) sTmp = settings.getCfgString("encrypted","");
                        if (sTmp.length()<1) sTmp = settings.getCfgString("useencryption","");
                        if (sTmp.length()<1) sTmp = settings.getCfgString("use_encryption","");
                        // The current useEncryption is passed as the fallback for parseBool. An
                        // encryptionMode other than 0, 1 or 2 leaves useEncryption as it was.
                        Settings.useEncryption = settings.parseBool(sTmp.toLowerCase(Settings.locale).trim(),Settings.useEncryption);
                    }else if(settings.encryptionMode==0){                        
                        Settings.useEncryption =  false;
                    }else if(settings.encryptionMode==2){
                        Settings.useEncryption = true;
                    }
                    // With encryption on and no tunnel address, insecureLevel is zeroed only when
                    // it is below 5 here.
                    if (Settings.useEncryption && Settings.tunnelAddress.length()<1){
                        if (Settings.insecureLevel<5) Settings.insecureLevel=0;
                    }          
                                        
                // Read after the allowance check on line 18, so a new value only affects the next
                // pass.
                settings.currTunneledCall = settings.getCfgInt("currtunneledcall",settings.currTunneledCall);
                // When both keys are present, "usetunneling" wins over "cfgusetunneling". If
                // neither is set, the value computed on lines 17 and 18 is kept.
                Settings.useTunneling=settings.getCfgInt("cfgusetunneling",iTmpUseTunneling);
                Settings.useTunneling=settings.getCfgInt("usetunneling",Settings.useTunneling);
                // Mode 1 is switched off when there is no tunnel address and the server is empty
                // or both user name fields are empty.
                if (Settings.useTunneling==1){
                        if (Settings.transportType==21){

                                // For transport 21 that check is skipped when encryption is on and
                                // tlsSetting is non-empty. In that case tunneling stays on even
                                // without a server or user name.
                                if ( !Settings.useEncryption || settings.tlsSetting.length()<1){
                                        if (Settings.tunnelAddress.length()<1 && (phone.GetFieldServer().length()<1 || (phone.GetFieldAuthusername().length()<1 && phone.GetFieldUsername().length()<1))){
                                                phone.PutToDebugLog(5,"EVENT,disable tunneling 1");
                                                Settings.useTunneling = 0;
                                        }
                                }
                        }else{
                                if (Settings.tunnelAddress.length()<1 && (phone.GetFieldServer().length()<1 || (phone.GetFieldAuthusername().length()<1 && phone.GetFieldUsername().length()<1))){
                                        phone.PutToDebugLog(5,"EVENT,disable tunneling 1");
                                        Settings.useTunneling=0;
                                }
                        }
                }

            }catch(Throwable e3){}
        // WebSocket, license and performance block. It runs even if the tunneling block threw.
        try{
                    // A server containing wsServerMarker forces sipTransport 2 and raises
                    // licenseLevel to at least 40. That raised level also feeds the SIPREC license
                    // check further down.
                    if (phone.GetFieldServer().indexOf(settings.wsServerMarker)>=0){
                        // Only wsMode values below 3 are replaced by 7. Values of 3 and above are
                        // kept.
                        if (Settings.wsMode < 3){
                            Settings.wsMode = 7;
                        }
                        Settings.sipTransport = 2;
                        if (Settings.licenseLevel < 40){                            
                            Settings.licenseLevel = 40;
                        }
                        if (settings.logLevel>=5) settings.log(5,"EVENT,set iswsptrt3 to "+Settings.wsModeToString(Settings.wsMode));
                        
                    }else{
                        // Undoes the forced 7 once the server no longer matches. A negative
                        // wsModeDefault leaves wsMode at 7.
                        if (Settings.wsMode  == 7 && Settings.wsModeDefault >=0){
                            Settings.wsMode = Settings.wsModeDefault;
                            if (settings.logLevel>=5) settings.log(5,"EVENT,set iswsptrt4 to "+Settings.wsModeToString(Settings.wsMode));
                        }
                    }
                    
                    // Run modes 3, 4 and 5 force encryptionMode to 2. The encryptionMode branch
                    // above has already run in this pass, so the new value only matters where
                    // encryptionMode is read later.
                    if(settings.getRunMode()==3 || settings.getRunMode()==4 || settings.getRunMode()==5){                        
                        settings.encryptionMode =  2;
                        Settings.insecureLevel =  0;
                        settings.insecureFlag = 0;
                        
                    }else if (Settings.useEncryption && Settings.tunnelAddress.length()<1){
                            // This is the same condition as in the first block, but here
                            // insecureLevel is zeroed even when it is 5 or more.
                            settings.insecureFlag = 0;
                            Settings.insecureLevel = 0;
                    }
                    
                    // In each pair the second read wins: "cfgnetworkspeed" over "networkspeed",
                    // and "cfgcpuspeed" over "cpuspeed". This is the opposite precedence to the
                    // tunneling keys.
                    settings.networkSpeed=settings.getCfgInt("networkspeed",settings.networkSpeed);
                    settings.networkSpeed=settings.getCfgInt("cfgnetworkspeed",settings.networkSpeed);
                    settings.cpuSpeed=settings.getCfgInt("cpuspeed",settings.cpuSpeed);
                    settings.cpuSpeed=settings.getCfgInt("cfgcpuspeed",settings.cpuSpeed);
                    settings.setQos=settings.getCfgInt("setqos",settings.setQos);

                }catch(Throwable e3){}
                
                // Feature and media block. The nested try keeps a failure in the custom header and
                // field merging from skipping everything after it.
                try{
                    try{      
                                settings.sipUui=settings.getCfgString("sip_uui",settings.sipUui);
                                settings.keepOldCustomValues=settings.getCfgInt("keepoldcustomvalues",settings.keepOldCustomValues);                               
                                settings.lineSeparator=settings.getCfgString("lineseparator",settings.lineSeparator);    
                                // Custom values are merged only when the trimmed key is non-empty.
                                // An empty or missing key keeps the existing value. The SIP header
                                // merge passes false and the two SDP merges pass true.
                                sTmp = settings.getCfgString("customsipheader","").trim();
                                if (sTmp.length()>0) settings.customSipHeader=settings.mergeCustomValue(settings.customSipHeader, sTmp,false);                  
                                sTmp = settings.getCfgString("customsdpfield","").trim();
                                if (sTmp.length()>0) settings.customSdpField=settings.mergeCustomValue(settings.customSdpField, sTmp,true);
                                sTmp = settings.getCfgString("customsdpmediafield","").trim();
                                if (sTmp.length()>0) settings.customSdpMediaField=settings.mergeCustomValue(settings.customSdpMediaField, sTmp,true);
                           }catch(Throwable e2){}
                           

                            // The extra header is parsed only when the value is non-empty.
                            // Otherwise the previous rtpExtraHeader stays.
                            sTmp=settings.getCfgValue("rtpextraheader");
                            if (sTmp.length()>0) settings.rtpExtraHeader = settings.parseExtraHeader(sTmp);
                            settings.rtpExtraHeaderProfile=settings.getCfgInt("rtpextraheader_profile",settings.rtpExtraHeaderProfile);  
                            settings.rtpExtraHeaderNotify=settings.getCfgInt("rtpextraheadernotify",settings.rtpExtraHeaderNotify);
                            settings.apiKey = settings.getCfgString("apikey", settings.apiKey).trim();
                            settings.serverApiKey = settings.getCfgString("serverapikey", settings.serverApiKey).trim();
                            settings.serverApiUrl = settings.getCfgString("serverapiurl", settings.serverApiUrl).trim();
                            settings.archive = settings.getCfgString("archive",settings.archive).trim();
                            // The last non-empty key wins: "apiv2md5salt", then "serverapisalt",
                            // then "serversalt".
                            Settings.serverSalt = settings.getCfgString("serversalt",Settings.serverSalt);
                            Settings.serverSalt = settings.getCfgString("serverapisalt",Settings.serverSalt);
                            Settings.serverSalt = settings.getCfgString("apiv2md5salt",Settings.serverSalt);
                            // This key defaults to "", so a missing key clears httpServerAddress
                            // instead of keeping its old value.
                            Settings.httpServerAddress = settings.getCfgString("httpserveraddress","").trim();
                            settings.bargeInHeader = settings.getCfgString("bargeinheader",settings.bargeInHeader).trim();                                                                                    
                            settings.siprecSrc=settings.getCfgInt("siprec_src",settings.siprecSrc);
                            settings.siprecSrsUri=settings.getCfgString("siprec_srs_uri",settings.siprecSrsUri);                    
                                settings.siprecSrcStart=settings.getCfgInt("siprec_src_start",settings.siprecSrcStart);
                                settings.siprecSrs=settings.getCfgInt("siprec_srs",settings.siprecSrs);
                                settings.siprecSrsHide=settings.getCfgInt("siprec_srs_hide",settings.siprecSrsHide);
                                // Without enough license, SIPREC values above 1 are capped to 1.
                                // That applies when licenseLevel is below 40, or below 50 with
                                // licenseOption below 1. Level 45 with option 0 is capped, level
                                // 45 with option 1 is not, and level 50 or above is never capped.
                                if ((settings.siprecSrc>1 || settings.siprecSrs>1) && (Settings.licenseLevel<40 || (Settings.licenseLevel<50 && Settings.licenseOption<1))){                                                                                                                
                                    if (settings.siprecSrc>1) settings.siprecSrc=1;
                                    if (settings.siprecSrs>1) settings.siprecSrs=1;
                                    phone.PutToDebugLog(3,"WARNING, SIPREC is not available with this license");
                                }
                            settings.wpNotificationPrefix = settings.getCfgString("wpnotificationprefix",settings.wpNotificationPrefix).trim(); 
                            // These three keys default to "" too, so missing keys clear
                            // continuousCallTo, stunServer and stunServer2.
                            settings.continuousCallTo =settings.getCfgString("continouscallto", "").trim();
                            Settings.stunServer = settings.getCfgString("stunserver", "").trim();
                            Settings.stunServer2 = settings.getCfgString("stunserver2", "").trim();
                            Settings.remoteHttpPort= settings.getCfgInt("remotehttpport", Settings.remoteHttpPort);                           
                            Settings.remoteTunnelTlsPort = settings.getCfgInt("remotetunneltlsport", Settings.remoteTunnelTlsPort);
                            // "mediatos" overrides "udptos" when both are set.
                            settings.mediaTos=settings.getCfgInt("udptos",settings.mediaTos);
                            settings.mediaTos=settings.getCfgInt("mediatos",settings.mediaTos);
                            settings.sigTos=settings.getCfgInt("sigtos",settings.sigTos);  
                            // "aec_fast_manual" overrides "doaec_fast_manual" when both are set.
                            settings.aecFastManual=settings.getCfgInt("doaec_fast_manual",settings.aecFastManual);    
                            settings.aecFastManual=settings.getCfgInt("aec_fast_manual",settings.aecFastManual);                                                          
                            settings.sendReinviteOnNoAudio=settings.getCfgInt("sendreinviteonnoaudio",settings.sendReinviteOnNoAudio);
                            settings.stunNotOkCount=settings.getCfgInt("stunisnotokcount",settings.stunNotOkCount);
                            settings.stunNotOkCount2=settings.getCfgInt("stunisnotokcount2",settings.stunNotOkCount2);
                            settings.stunNotOkCount3=settings.getCfgInt("stunisnotokcount3",settings.stunNotOkCount3);
                            settings.vibrate=settings.getCfgInt("vibrate",settings.vibrate);    
                            settings.allCallCount=settings.getCfgInt("allcallcount",settings.allCallCount);
                            settings.allSuccCallCount=settings.getCfgInt("allsucccallcount",settings.allSuccCallCount);
                            settings.lastCodecUsed=settings.getCfgInt("lastcodecused",settings.lastCodecUsed);
                            settings.audioDeviceHash=settings.getCfgInt("audiodevicehash",settings.audioDeviceHash);
                            settings.audioDeviceHash2=settings.getCfgInt("audiodevicehash2",settings.audioDeviceHash2);
                            settings.statJitterStart=settings.getCfgInt("stat_jitter_start",settings.statJitterStart);
                            settings.statJitterAll=settings.getCfgInt("stat_jitter_all",settings.statJitterAll);
                            
                            settings.exitMethod=settings.getCfgInt("exitmethod",settings.exitMethod);
                            Settings.fastExit=settings.getCfgInt("fastexit",Settings.fastExit);
                            Settings.systemExit=settings.getCfgInt("systemexit",Settings.systemExit);
                            settings.exitUrl = settings.getCfgString("exiturl", settings.exitUrl).trim();  
                            Settings.knownDomain  = settings.getCfgString("knowndomain", Settings.knownDomain).trim(); 
                                Settings.knownIp = settings.getCfgString("knownip", Settings.knownIp).trim();                                                               
                            settings.skipAudioDevFail = settings.getCfgFlag("skipaudiodevfail",settings.skipAudioDevFail); 
                            settings.remoteTcpTunnelingPort= settings.getCfgInt("remotetcptunnelingrport", settings.remoteTcpTunnelingPort);

                            // When only one of the two file transfer addresses is set, the other
                            // copies it.
                            Settings.fileTransferUrl = settings.getCfgString("filetransferurl", Settings.fileTransferUrl);
                            Settings.fileTransferWeb = settings.getCfgString("filetransfer_web", Settings.fileTransferWeb);
                            // The copy happens before the trailing slash is added, so only
                            // fileTransferWeb gains the slash. For example, fileTransferUrl
                            // "srv/up" gives fileTransferWeb "srv/up/", while fileTransferUrl
                            // stays "srv/up".
                            if (Settings.fileTransferUrl.length()>0 && Settings.fileTransferWeb.length()<1) Settings.fileTransferWeb = Settings.fileTransferUrl;
                            else if (Settings.fileTransferWeb.length()>0 && Settings.fileTransferUrl.length()<1) Settings.fileTransferUrl = Settings.fileTransferWeb;

                            // A trailing backslash also counts as already terminated.
                            if (Settings.fileTransferWeb.length()>0 && Settings.fileTransferWeb.charAt(Settings.fileTransferWeb.length()-1)!='/' && Settings.fileTransferWeb.charAt(Settings.fileTransferWeb.length()-1)!='\\') Settings.fileTransferWeb +="/"; // must end with / if not empty                

                            Settings.fileTransferFtp = settings.getCfgString("filetransfer_ftp", Settings.fileTransferFtp);
                            Settings.profilePicFtp = settings.getCfgString("profilepic_ftp", Settings.profilePicFtp);
                            Settings.profilePicDownloadUrl = settings.getCfgString("profilepic_download_url", Settings.profilePicDownloadUrl);
                            Settings.contactExportFtp = settings.getCfgString("contactexport_ftp", Settings.contactExportFtp);
                            Settings.quariviaForVideoUrl = settings.getCfgString("webphoneforvideo_url", Settings.quariviaForVideoUrl);
                            
                            // Video keys are read only when video is supported.
                            if (Settings.isVideoSupported()){
                                String sHasVideo="";
                                // Only "true" or "false", ignoring case, changes the enabled
                                // state. Any other value, including empty, leaves it unchanged.
                                sHasVideo = settings.getCfgString("has_video","");
                                if (sHasVideo.equalsIgnoreCase("true")) Settings.setVideoEnabled(true);
                                else if (sHasVideo.equalsIgnoreCase("false")) Settings.setVideoEnabled(false);

                                int nTmp1=phone.ProcessCfgvideo(-1);
                                                                                                    
                                // The video keys are also read when video is disabled, as long as
                                // ProcessCfgvideo(-1) returns more than 2.
                                if (Settings.isVideoEnabled() || nTmp1>2){
                                    
                                    // "video_module" overrides "video_platform".
                                    settings.videoModule = settings.getCfgInt("video_platform",settings.videoModule);
                                    settings.videoModule = settings.getCfgInt("video_module",settings.videoModule);
                                    settings.videoStartPlay = settings.getCfgInt("video_startplay",settings.videoStartPlay);
                                    settings.videoStopOnStop = settings.getCfgInt("video_stoponstop",settings.videoStopOnStop);
                                    settings.videoHoldOnStop = settings.getCfgInt("video_holdonstop",settings.videoHoldOnStop);
                                    settings.ffmpegPath=settings.getCfgString("ffmpegpath",settings.ffmpegPath);
                                    settings.ffplayPath=settings.getCfgString("ffplaypath",settings.ffplayPath);
                                    settings.cmdVideoDevices=settings.getCfgString("cmd_video_devices",settings.cmdVideoDevices);
                                    settings.cmdVideoPlay=settings.getCfgString("cmd_video_play",settings.cmdVideoPlay);
                                    settings.cmdVideoPlaySelf=settings.getCfgString("cmd_video_play_self",settings.cmdVideoPlaySelf);
                                    settings.cmdVideoPlaySelfStream=settings.getCfgString("cmd_video_play_self_stream",settings.cmdVideoPlaySelfStream);
                                    settings.cmdVideoRecCamera=settings.getCfgString("cmd_video_rec_camera",settings.cmdVideoRecCamera);
                                    settings.cmdVideoRecScreen=settings.getCfgString("cmd_video_rec_screen",settings.cmdVideoRecScreen);
                                    settings.videoTestMode = settings.getCfgInt("video_testmode",settings.videoTestMode);
                                    settings.videoKeyframes = settings.getCfgInt("video_keyframes",settings.videoKeyframes);
                                    settings.videoBorder = settings.getCfgInt("video_border",settings.videoBorder);
                                    settings.videoAlwaysOnTop = settings.getCfgInt("video_alwaysontop",settings.videoAlwaysOnTop);
                                    settings.videoPreviewAlwaysOnTop = settings.getCfgInt("video_preview_alwaysontop",settings.videoPreviewAlwaysOnTop);
                                    settings.videoPreviewFWidth = settings.getCfgInt("video_preview_fwidth",settings.videoPreviewFWidth);
                                    settings.videoPreviewFHeight = settings.getCfgInt("video_preview_fheight",settings.videoPreviewFHeight);
                                    settings.videoLeft = settings.getCfgInt("video_left",settings.videoLeft);
                                    settings.videoTop = settings.getCfgInt("video_top",settings.videoTop);
                                    settings.videoPreviewLeft = settings.getCfgInt("video_preview_left",settings.videoPreviewLeft);
                                    settings.videoPreviewTop = settings.getCfgInt("video_preview_top",settings.videoPreviewTop);
                                    settings.videoFakeInput=settings.getCfgString("video_fakeinput",settings.videoFakeInput);
                                    
                                    settings.videoSendSdp = settings.getCfgInt("video_sendsdp", settings.videoSendSdp);
                                    settings.videoAutoAccept = settings.getCfgInt("video_autoaccept", settings.videoAutoAccept);
                                    settings.videoAutoSendOnRec = settings.getCfgInt("video_autosendonrec", settings.videoAutoSendOnRec);
                                    settings.videoAutoSend = settings.getCfgInt("video_autosend", settings.videoAutoSend);

                                    settings.videoRecorderLaunchMode = settings.getCfgInt("video_recorderlaunchmode",settings.videoRecorderLaunchMode);
                                    settings.videoPlayerLaunchMode = settings.getCfgInt("video_playerlaunchmode",settings.videoPlayerLaunchMode);
                                    settings.videoDownloadMode = settings.getCfgInt("video_downloadmode",settings.videoDownloadMode);
                                    
                                    
                                    //x264  
                                    settings.h264Payload=settings.getCfgInt("video_h264payload",settings.h264Payload); 
                                    settings.h264Payload=settings.getCfgInt("h264_payload",settings.h264Payload);
                                    
                                    //h265
                                    settings.h265Payload=settings.getCfgInt("h265_payload",settings.h265Payload);
                                    settings.h265Payload=settings.getCfgInt("video_h265_payload",settings.h265Payload);
                                    
                                    // h263
                                    settings.h263Payload=settings.getCfgInt("video_h263payload",settings.h263Payload);                        
                                    settings.h263Payload=settings.getCfgInt("h263_payload",settings.h263Payload);

                                    // vp8
                                    settings.vp8Payload=settings.getCfgInt("vp8_payload",settings.vp8Payload);
                                    settings.vp8Payload=settings.getCfgInt("video_vp8_payload",settings.vp8Payload);
                                    
                                    settings.vp9Payload=settings.getCfgInt("vp9_payload",settings.vp9Payload);
                                    settings.vp9Payload=settings.getCfgInt("video_vp9_payload",settings.vp9Payload);

                                    // mpeg4
                                    settings.mpeg4Payload=settings.getCfgInt("video_mpeg4payload",settings.mpeg4Payload);                        
                                    settings.mpeg4Payload=settings.getCfgInt("mpeg4_payload",settings.mpeg4Payload);

                                    //use vrelay
                                    settings.videoRelay=settings.getCfgInt("video_relay",settings.videoRelay);
                                    settings.videoRelayOpenNat=settings.getCfgInt("video_relay_opennat",settings.videoRelayOpenNat);

                                    settings.videoQuality=settings.getCfgInt("video_quality",settings.videoQuality);
                                    settings.videoExitMethod=settings.getCfgInt("video_exitmethod",settings.videoExitMethod);
                                    settings.videoExitUrl=settings.getCfgString("video_exiturl",settings.videoExitUrl).trim();  
                                    settings.videoMuxer=settings.getCfgString("video_muxer",settings.videoMuxer);
                                    settings.videoMlibDirPlay=settings.getCfgString("video_mlibdirplay",settings.videoMlibDirPlay);
                                    settings.videoMlibDirRec=settings.getCfgString("video_mlibdirrec",settings.videoMlibDirRec);
                                    settings.videoSdpFilePath=settings.getCfgString("video_sdpfilepath",settings.videoSdpFilePath);
                                    settings.videoSdpFileName=settings.getCfgString("video_sdpfilename",settings.videoSdpFileName);
                                    settings.videoVenc=settings.getCfgString("video_venc",settings.videoVenc);

                                    
                                    settings.videoCaching=settings.getCfgInt("video_caching",settings.videoCaching);
                                    settings.videoFps=settings.getCfgInt("video_fps",settings.videoFps);
                                    settings.videoLevel=settings.getCfgString("video_level",settings.videoLevel);
                                    settings.videoProfile=settings.getCfgString("video_profile",settings.videoProfile);
                                    settings.videoPixelFmt=settings.getCfgString("video_pixelfmt",settings.videoPixelFmt);
                                    settings.videoVWidth=settings.getCfgInt("video_vwidth",settings.videoVWidth);
                                    settings.videoVHeight=settings.getCfgInt("video_vheight",settings.videoVHeight);
                                    settings.videoFWidth=settings.getCfgInt("video_fwidth",settings.videoFWidth);
                                    settings.videoFHeight=settings.getCfgInt("video_fheight",settings.videoFHeight);
                                    settings.videoBitrate=settings.getCfgInt("video_bitrate",settings.videoBitrate);
                                    settings.videoRtpRewrite=settings.getCfgInt("video_rtprewrite",settings.videoRtpRewrite);
                                    settings.videoPayloadRewrite=settings.getCfgInt("video_payloadrewrite",settings.videoPayloadRewrite);
                                    settings.videoPayloadRewriteRtp=settings.getCfgInt("video_payloadrewrite_rtp",settings.videoPayloadRewriteRtp);
                                    settings.videoSeparateJvm=settings.getCfgInt("video_separatejvm",settings.videoSeparateJvm);
                                    settings.videoLiveCache=settings.getCfgInt("video_livecache",settings.videoLiveCache);
                                    settings.videoNetworkCache=settings.getCfgInt("video_networkcache",settings.videoNetworkCache);
                                    
                                    settings.videoPreview=settings.getCfgInt("video_preview",settings.videoPreview);
                                    settings.mVideoLaunchType=settings.getCfgInt("mvidelaunch_type",settings.mVideoLaunchType);
                                    settings.videoPort=settings.getCfgInt("video_port",settings.videoPort);
                                    settings.videoPlayerPort=settings.getCfgInt("video_player_port",settings.videoPlayerPort);
                                    settings.videoRecPort=settings.getCfgInt("video_rec_port",settings.videoRecPort);
                                    
                                    settings.videoScreenPort=settings.getCfgInt("video_screen_port",settings.videoScreenPort);

                                    settings.videoCodecUse=settings.getCfgInt("video_codec_use",settings.videoCodecUse);
                                    // "video_profilelevelid" overrides "profilelevelid".
                                    settings.videoProfileLevelId=settings.getCfgString("profilelevelid",settings.videoProfileLevelId);  
                                    settings.videoProfileLevelId=settings.getCfgString("video_profilelevelid",settings.videoProfileLevelId);
                                    settings.videoPacketizationMode=settings.getCfgString("video_packetizationmode",settings.videoPacketizationMode);
                                    
                                    settings.videoFfConfig=settings.getCfgString("video_ffconfig",settings.videoFfConfig);
                                    settings.videoExtraParams=settings.getCfgString("video_extraparams",settings.videoExtraParams);
                                    
                                    // "video_sprop" overrides "sprop".
                                    settings.videoSprop=settings.getCfgString("sprop",settings.videoSprop);
                                    settings.videoSprop=settings.getCfgString("video_sprop",settings.videoSprop);
                                    settings.videoFfConfig=settings.getCfgString("video_ffconfig",settings.videoFfConfig);

                                        // These overrides must come after the reads above. With
                                        // module 1, either fps of 3 or more or a non-empty
                                        // videoLevel replaces both configured strings with "d".
                                        if ( settings.videoFps>=3 && settings.videoModule==1){
                                                settings.videoSprop="d";
                                                settings.videoFfConfig="d";
                                        }
                                        if ( settings.videoLevel.length()>0 && settings.videoModule==1){
                                                settings.videoSprop="d";
                                                settings.videoFfConfig="d";
                                        }
                                   
                                    settings.videoRecordParams=settings.getCfgString("video_recordparams",settings.videoRecordParams);
                                    settings.videoCodecParams=settings.getCfgString("video_codecparams",settings.videoCodecParams);
                                   

                                        settings.videoIp=settings.getCfgString("video_ip",settings.videoIp);
                                    settings.videoPlayerIp=settings.getCfgString("video_player_ip",settings.videoPlayerIp);
                                    settings.videoRecIp=settings.getCfgString("video_rec_ip",settings.videoRecIp);
                                    settings.videoScreenIp=settings.getCfgString("video_screen_ip",settings.videoScreenIp);

                                    settings.videoHtmlPageName=settings.getCfgString("video_htmlpagename",settings.videoHtmlPageName);
                                    settings.videoHtmlPageNameRec=settings.getCfgString("video_htmlpagenamerec",settings.videoHtmlPageNameRec);
                                    settings.videoHtmlPageMode=settings.getCfgString("video_htmlpagemode",settings.videoHtmlPageMode);
                                    // "video_device" overrides "video_webcamname".
                                    settings.videoDevice=settings.getCfgString("video_webcamname",settings.videoDevice);
                                    settings.videoDevice=settings.getCfgString("video_device",settings.videoDevice);
                                    // The device name is stored form-encoded as UTF-8. For
                                    // example, "My Cam" becomes "My+Cam".
                                    if (settings.videoDevice.length()>0) settings.videoDevice = URLEncoder.encode(settings.videoDevice, "UTF-8");
                                    
                                    settings.videoMrl=settings.getCfgString("video_mrl",settings.videoMrl);
                                    settings.videoParam1=settings.getCfgString("video_param1",settings.videoParam1);
                                    settings.videoParam2=settings.getCfgString("video_param2",settings.videoParam2);
                                    settings.videoParam3=settings.getCfgString("video_param3",settings.videoParam3);
                                    settings.videoParam4=settings.getCfgString("video_param4",settings.videoParam4);
                                    settings.videoParam5=settings.getCfgString("video_param5",settings.videoParam5);
                                    settings.videoParam6=settings.getCfgString("video_param6",settings.videoParam6);
                                    settings.videoParam7=settings.getCfgString("video_param7",settings.videoParam7);
                                    settings.videoParam8=settings.getCfgString("video_param8",settings.videoParam8);
                                    settings.videoParam9=settings.getCfgString("video_param9",settings.videoParam9);   

                                    settings.videoAddParam1=settings.getCfgString("video_addparam1",settings.videoAddParam1);
                                    settings.videoAddParam2=settings.getCfgString("video_addparam2",settings.videoAddParam2);           
                                    settings.videoAddParam3=settings.getCfgString("video_addparam3",settings.videoAddParam3);           
                                    
                                    settings.videoPlayerMrl=settings.getCfgString("video_player_mrl",settings.videoPlayerMrl);  
                                    settings.videoPlayerParam1=settings.getCfgString("video_player_param1",settings.videoPlayerParam1);
                                    settings.videoPlayerParam2=settings.getCfgString("video_player_param2",settings.videoPlayerParam2);
                                    settings.videoPlayerParam3=settings.getCfgString("video_player_param3",settings.videoPlayerParam3);
                                    settings.videoPlayerParam4=settings.getCfgString("video_player_param4",settings.videoPlayerParam4);
                                    settings.videoPlayerParam5=settings.getCfgString("video_player_param5",settings.videoPlayerParam5);
                                    settings.videoPlayerParam6=settings.getCfgString("video_player_param6",settings.videoPlayerParam6);
                                    settings.videoPlayerParam7=settings.getCfgString("video_player_param7",settings.videoPlayerParam7);
                                    settings.videoPlayerParam8=settings.getCfgString("video_player_param8",settings.videoPlayerParam8);
                                    settings.videoPlayerParam9=settings.getCfgString("video_player_param9",settings.videoPlayerParam9);     

                                    settings.videoPlayerAddParam1=settings.getCfgString("video_player_addparam1",settings.videoPlayerAddParam1);
                                    settings.videoPlayerAddParam2=settings.getCfgString("video_player_addparam2",settings.videoPlayerAddParam2);
                                    settings.videoPlayerAddParam3=settings.getCfgString("video_player_addparam3",settings.videoPlayerAddParam3);
                                    
                                    settings.videoRecMrl=settings.getCfgString("video_rec_mrl",settings.videoRecMrl);
                                    settings.videoRecParam1=settings.getCfgString("video_rec_param1",settings.videoRecParam1);
                                    settings.videoRecParam2=settings.getCfgString("video_rec_param2",settings.videoRecParam2);
                                    settings.videoRecParam3=settings.getCfgString("video_rec_param3",settings.videoRecParam3);
                                    settings.videoRecParam4=settings.getCfgString("video_rec_param4",settings.videoRecParam4);
                                    settings.videoRecParam5=settings.getCfgString("video_rec_param5",settings.videoRecParam5);
                                    settings.videoRecParam6=settings.getCfgString("video_rec_param6",settings.videoRecParam6);
                                    settings.videoRecParam7=settings.getCfgString("video_rec_param7",settings.videoRecParam7);
                                    settings.videoRecParam8=settings.getCfgString("video_rec_param8",settings.videoRecParam8);
                                    settings.videoRecParam9=settings.getCfgString("video_rec_param9",settings.videoRecParam9);

                                    settings.videoRecAddParam1=settings.getCfgString("video_rec_addparam1",settings.videoRecAddParam1);
                                    settings.videoRecAddParam2=settings.getCfgString("video_rec_addparam2",settings.videoRecAddParam2);
                                    settings.videoRecAddParam3=settings.getCfgString("video_rec_addparam3",settings.videoRecAddParam3);

                                    settings.videoScreenMrl=settings.getCfgString("video_screen_mrl",settings.videoScreenMrl);
                                    settings.videoScreenParam1=settings.getCfgString("video_screen_param1",settings.videoScreenParam1);
                                    settings.videoScreenParam2=settings.getCfgString("video_screen_param2",settings.videoScreenParam2);
                                    settings.videoScreenParam3=settings.getCfgString("video_screen_param3",settings.videoScreenParam3);
                                    settings.videoScreenParam4=settings.getCfgString("video_screen_param4",settings.videoScreenParam4);
                                    settings.videoScreenParam5=settings.getCfgString("video_screen_param5",settings.videoScreenParam5);
                                    settings.videoScreenParam6=settings.getCfgString("video_screen_param6",settings.videoScreenParam6);
                                    settings.videoScreenParam7=settings.getCfgString("video_screen_param7",settings.videoScreenParam7);
                                    settings.videoScreenParam8=settings.getCfgString("video_screen_param8",settings.videoScreenParam8);
                                    settings.videoScreenParam9=settings.getCfgString("video_screen_param9",settings.videoScreenParam9);

                                    settings.videoScreenAddParam1=settings.getCfgString("video_screen_addparam1",settings.videoScreenAddParam1);
                                    settings.videoScreenAddParam2=settings.getCfgString("video_screen_addparam2",settings.videoScreenAddParam2);
                                    settings.videoScreenAddParam3=settings.getCfgString("video_screen_addparam3",settings.videoScreenAddParam3);



                                }
                            } 
                        }catch(Throwable e3){}
                        
                        // Final video block. It runs even if any block above threw.
                        try{
                            
                            // Keeps the enabled flag off whenever video is unsupported, even if
                            // has_video said "true".
                            if (!Settings.isVideoSupported()) Settings.setVideoEnabled(false);

                            if(Settings.isVideoEnabled()){
                                // With video enabled, videoSendSdp is at least 1.
                                if (settings.videoSendSdp<1) settings.videoSendSdp=1;
                                // Only when both videoAutoAccept and videoAutoSend are below 1 are
                                // they set to 5 and 1. If either one is configured, both keep
                                // their values.
                                if (settings.videoAutoAccept<1 && settings.videoAutoSend<1){
                                    settings.videoAutoAccept = 5;
                                    settings.videoAutoSend = 1;
                                }                        
                            }

                       }catch(Throwable e1){}                        
        }

}
