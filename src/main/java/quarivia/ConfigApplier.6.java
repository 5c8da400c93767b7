package quarivia;

import javax.swing.Timer;

/**
 * Applies parsed configuration values to the phone.
 * This class handles the application of Settings object values
 * and initialization of phone components based on configuration.
 */
public class ConfigApplier {

    quarivia_2 phone;
    Settings settings;

    /**
     * Applies codec names, then echo, noise and gain processing, then codec limits, in that order:
     * the denoise step reads the final aec, and the gain step reads aec and denoise. Each stage
     * has its own try, so a failure in one stage does not skip the later ones.
     */
    private void applyAudioSettings() {
        try
        {
            Settings.codec = settings.getStringParam("codec", Settings.codec);
            if(Settings.codec.length() > 0)
             phone.SetCodec(Settings.codec);
            Settings.prefCodec = settings.getStringParam("prefcodec", Settings.prefCodec);
            if(Settings.prefCodec.length() > 0)
             phone.SetPrefCodec(Settings.prefCodec);
            Settings.videoCodec = settings.getStringParam("vcodec", Settings.videoCodec);
            // The later key wins, so video_codec overrides vcodec when both are given.
            Settings.videoCodec = settings.getStringParam("video_codec", Settings.videoCodec);
            if(Settings.videoCodec.length() > 0)
             phone.SetVCodec(Settings.videoCodec);
            Settings.prefVideoCodec = settings.getStringParam("prefvcodec", Settings.prefVideoCodec);
            // video_prefcodec overrides prefvcodec when both are given.
            Settings.prefVideoCodec = settings.getStringParam("video_prefcodec", Settings.prefVideoCodec);
            if(Settings.prefVideoCodec.length() > 0)
             phone.SetPrefVCodec(Settings.prefVideoCodec);
            // Only a 0 is replaced; any other value already set is kept.
            if(settings.codecsConfigured == 0)
                    settings.codecsConfigured = 2;
        }
        catch(Throwable t) {}
        try
        {
            // -1 means the key is absent and plcEnabled keeps its value; 0 disables it and any
            // positive value enables it. plcDefault then records the result.
            settings.plcOrig = settings.getIntParam("plc_orig", -1);
            if(settings.plcOrig >= 0) {
                if(settings.plcOrig < 1)
                    settings.plcEnabled = false;
                else
                    settings.plcEnabled = true;
            }
            settings.plcDefault = settings.plcEnabled;
            settings.denoiseOrig = settings.getIntParam("denoise_orig", settings.denoiseOrig);
            settings.agcOrig = settings.getIntParam("agc_orig", settings.agcOrig);
            settings.doAecCalculated = settings.getIntParam("doaeccalculated", settings.doAecCalculated);
            settings.aecType = settings.getParam("aec_orig");
            // aectype overrides aec_orig when both are present.
            settings.aecType = settings.getStringParam("aectype", settings.aecType);
            settings.hardwareMedia = settings.getIntParam("hardwaremedia", settings.hardwareMedia);
            if(settings.aecType.length() > 0)
            {
                boolean aec_auto = false;
                boolean aec_none = false;
                boolean aec_software = false;
                boolean aec_hardware = false;
                boolean aec_fast = false;
                boolean aec_volume = false;
                // Wrapping the list in commas makes indexOf match whole tokens only. For example,
                // "auto,fast" becomes ",auto,fast,", and ",1," does not match inside ",-1,".
                String test_aec_orig = "," + settings.aecType + ",";
                phone.PutToDebugLog(5, "EVENT, selected aec is (" + Settings.intToString(settings.aec) + ") " + test_aec_orig);
                if(test_aec_orig.length() < 3) aec_auto = true;
                if(test_aec_orig.indexOf(",-1,") >= 0 || test_aec_orig.indexOf(",auto,") >= 0) aec_auto = true;
                if(test_aec_orig.indexOf(",0,") >= 0 || test_aec_orig.indexOf(",none,") >= 0) aec_none = true;
                if(test_aec_orig.indexOf(",1,") >= 0 || test_aec_orig.indexOf(",software,") >= 0) aec_software = true;
                if(test_aec_orig.indexOf(",2,") >= 0 || test_aec_orig.indexOf(",hardware,") >= 0) aec_hardware = true;
                if(test_aec_orig.indexOf(",3,") >= 0 || test_aec_orig.indexOf(",fast,") >= 0) aec_fast = true;
                if(test_aec_orig.indexOf(",4,") >= 0 || test_aec_orig.indexOf(",volume,") >= 0) aec_volume = true;
                // A list with no recognised token is treated as auto.
                if(!aec_auto && !aec_none && !aec_software && !aec_hardware && !aec_fast && !aec_volume)	aec_auto = true;
                // Auto overrides every other token, so "auto,none,fast" ends up as auto alone.
                if(aec_auto)
                {
                    aec_none = false;
                    aec_software = false;
                    aec_hardware = false;
                    aec_fast = false;
                    aec_volume = false;
                }
                // None stands only when no other mode was named, so "none,software" resolves to
                // software.
                if(aec_none)
                {
                    if(aec_auto || aec_software || aec_hardware || aec_fast || aec_volume) aec_none = false;
                }
                phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 1");
                // Both values start at 0, so hardware, fast or volume named alone leave aecOrig at
                // 0 and software echo cancelling off.
                settings.aec = 0;
                settings.aecOrig = 0;
                if(aec_none)
                {
                    settings.aecOrig = 0;
                    settings.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 2");
                }
                else if(aec_software)
                {
                    settings.aecOrig = 2;
                    settings.aec = 2;
                }
                else if(aec_auto)
                {
                    settings.aecOrig = 1;
                    settings.aec = 1;
                }
                // Fast and hardware exclude each other, and fast wins when both are named. Volume
                // is set on its own below. Under none, all three are forced to 0.
                if(aec_none)
                {
                    settings.aecFast = 0;
                    settings.aecNative = 0;
                    settings.aecVolume = 0;
                }
                else if(aec_fast)
                {
                    settings.aecFast = 2;
                }
                else if(aec_hardware)
                {
                    settings.aecNative = 2;
                }
                if(aec_volume) settings.aecVolume = 2;
                // aecOrig 0 turns aec off and aecOrig 2 turns it on. Auto (1) falls through a
                // ladder whose order matters: stored decision combined with the estimate's sign,
                // then strong estimates (±18), then the stored decision alone, then weaker
                // estimates (±9), then device speed. The speed limit is 1150 when agc_orig and
                // denoise_orig are both at most 1, and 850 otherwise.
                if(settings.aecOrig < 1)
                {
                    settings.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 3");
                }
                else if(settings.aecOrig > 1)
                {
                    settings.aec = 1;
                }
                else if(settings.echoEstimate >= 0 && settings.doAecCalculated == 1)
                {
                    settings.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 4");
                }
                else if(settings.echoEstimate <= 0 && settings.doAecCalculated == 2)
                {
                    settings.aec = 1;
                }
                else if(settings.echoEstimate <= -18)
                {
                    settings.aec = 1;
                }
                else if(settings.echoEstimate >= 18)
                {
                    settings.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 5");
                }
                else if(settings.doAecCalculated == 1)
                {
                    settings.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 6");
                }
                else if(settings.doAecCalculated == 2)
                {
                    settings.aec = 1;
                }
                else if(settings.echoEstimate <= -9)
                {
                    settings.aec = 1;
                }
                else if(settings.echoEstimate >= 9)
                {
                    settings.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 7");
                }
                else if(settings.agcOrig <= 1 && settings.denoiseOrig <= 1)
                {
                    if(settings.getDeviceSpeed() > 1150)	settings.aec = 1;
                    else
                    {
                        settings.aec = 0;
                        phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 9");
                    }
                }
                else
                {
                    if(settings.getDeviceSpeed() > 850)	settings.aec = 1;
                    else
                    {
                        settings.aec = 0;
                        phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 8");
                    }
                }
                // In auto mode, a value of 1 for aecFast or aecNative is resolved by device speed.
                // For example, aec 1 at speed 900 gives aecFast 0, and aec 0 at speed 800 gives
                // aecFast 2.
                if(aec_auto)
                {
                    if(settings.aecFast == 1)
                    {
                        if(settings.aec == 1 && settings.getDeviceSpeed() < 1000)	settings.aecFast = 0;
                        else if(settings.aec > 1 && settings.getDeviceSpeed() < 750)	settings.aecFast = 0;
                        else if(settings.getDeviceSpeed() > 750)	settings.aecFast = 2;
                        else	settings.aecFast = 0;
                    }
                    if(settings.aecNative == 1)
                    {
                        if(settings.getDeviceSpeed() > 550)	settings.aecNative = 2;
                        else	settings.aecNative = 0;
                    }
                }
            }
            // This runs only when the denoise_orig key is actually present, not just defaulted.
            // Values below 1 mean off, 2 gives denoise 1, and above 2 gives denoise 2. A value of
            // 1 picks by speed, with lower limits when aec is on. hardwareMedia 1 leaves
            // denoiseNative untouched.
            if(settings.getStringParam("denoise_orig", "").length() > 0)
            {
                if(settings.denoiseOrig < 1)
                {
                    settings.denoise = 0;
                    settings.denoiseNative = 0;
                }
                else if(settings.denoiseOrig > 2)
                {
                    settings.denoise = 2;
                    if(settings.hardwareMedia != 1) settings.denoiseNative = 2;
                }
                else if(settings.denoiseOrig > 1)
                {
                    settings.denoise = 1;
                    if(settings.hardwareMedia != 1) settings.denoiseNative = 1;
                }
                else if(settings.aec <= 0 && settings.agcOrig <= 1 && settings.agcOrig <= 1)
                {
                    if(settings.getDeviceSpeed() > 1600)
                    {
                        settings.denoise = 2;
                    }
                    else if(settings.getDeviceSpeed() > 1350)
                    {
                        settings.denoise = 1;
                    }
                    else
                    {
                        settings.denoise = 0;
                    }
                }
                else
                {
                    if(settings.getDeviceSpeed() > 1450)
                    {
                        settings.denoise = 2;
                    }
                    else if(settings.getDeviceSpeed() > 1250)
                    {
                        settings.denoise = 1;
                    }
                    else
                    {
                        settings.denoise = 0;
                    }
                }
            }
            // This follows the same scheme as denoise and runs only when agc_orig is present. It
            // comes after aec and denoise because it reads both.
            if(settings.getStringParam("agc_orig", "").length() > 0)
            {
                if(settings.agcOrig < 1)
                {
                    settings.agcNative = 0;
                    settings.agc = 0;
                }
                else if(settings.agcOrig > 2)
                {
                    if(settings.hardwareMedia != 1) settings.agcNative = 2;
                    settings.agc = 2;
                }
                else if(settings.agcOrig > 1)
                {
                    if(settings.hardwareMedia != 1) settings.agcNative = 1;
                    settings.agc = 1;
                }
                else if(settings.aec > 0)
                {
                    if(settings.denoise > 1 && settings.getDeviceSpeed() > 1400) settings.agc = 2;
                    if(settings.getDeviceSpeed() > 1550)
                    {
                        settings.agc = 2;
                    }
                    else if(settings.getDeviceSpeed() > 1100)
                    {
                        settings.agc = 1;
                    }
                    else
                    {
                        settings.agc = 0;
                    }
                }
                else
                {
                    if(settings.getDeviceSpeed() > 1550)
                    {
                        settings.agc = 2;
                    }
                    else if(settings.getDeviceSpeed() > 1300)
                    {
                        settings.agc = 1;
                    }
                    else
                    {
                        settings.agc = 0;
                    }
                }
            }
            phone.PutToDebugLog(5, "EVENT, autovalues aec: " + Settings.intToString(settings.aec) + ", aecfast: " + Settings.intToString(settings.aecFast) + ", aecvol: " + Settings.intToString(settings.aecVolume) + ", aecnative: " + Settings.intToString(settings.aecNative) + ", aecorig: " + Settings.intToString(settings.aecOrig) + ", agc: " + Settings.intToString(settings.agc) + ", denoise: " + Settings.intToString(settings.denoise) + ", plc: " + Settings.boolToString(settings.plcEnabled));
        }
        catch(Throwable t) {}
        try
        {
            // && binds tighter than ||, so a negative codecLimitMode defers to
            // codecLimitByDefault. When one of the listed codecs is above 1 and limiting is
            // allowed, the advanced, extended and bundled codecs are capped at 1.
            if((settings.codecLimitMode > 0 || settings.codecLimitMode < 0 && Settings.codecLimitByDefault) && (settings.premiumCodec > 1 || settings.fallbackCodecSecondary > 1 || settings.fallbackCodec > 1 || settings.g729Codec > 1 || settings.basicLicensedCodec > 1 || settings.midCodec > 1 || settings.pluginCodec > 1) && settings.canLimitCodecs() && settings.limitCodecsEnabled > 0)
            {
                if(settings.advancedCodec > 1) settings.advancedCodec = 1;
                if(settings.advancedCodecAlt > 1) settings.advancedCodecAlt = 1;
                if(settings.advancedCodecActive > 1) settings.advancedCodecActive = 1;
                if(settings.advancedCodecAltActive > 1) settings.advancedCodecAltActive = 1;
                if(settings.extendedCodec > 1) settings.extendedCodec = 1;
                if(settings.extendedCodecAlt > 1) settings.extendedCodecAlt = 1;
                if(settings.extendedCodecExtra > 1) settings.extendedCodecExtra = 1;
                if(settings.extendedCodecActive > 1) settings.extendedCodecActive = 1;
                if(settings.extendedCodecAltActive > 1) settings.extendedCodecAltActive = 1;
                if(settings.extendedCodecExtraActive > 1) settings.extendedCodecExtraActive = 1;
                if(settings.bundledCodec > 1) settings.bundledCodec = 1;
                if(settings.bundledCodecAlt > 1) settings.bundledCodecAlt = 1;
            }
            // This comes after the auto ladders so that it overrides whatever they picked.
            if(!settings.isAudioProcessingSupported())
            {
                phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 10");
                settings.aec = 0;
                settings.denoise = 0;
                settings.audioEnhancement = 0;
                settings.agc = 0;
            }
            // License trimming applies only when serverdomainandport does not contain ownDomain.
            if(phone.serverdomainandport.indexOf(settings.ownDomain) < 0)
            {
                {
                    if(Settings.licenseLevel < 30) settings.g729Codec = 0;
                    if(Settings.licenseLevel < 40) settings.advancedCodec = 0;
                    if(Settings.licenseLevel < 40) settings.advancedCodecAlt = 0;
                    if(Settings.licenseLevel <= 20) settings.basicLicensedCodec = 0;
                    if(Settings.licenseLevel < 40 && Settings.licenseEdition < 2) settings.extendedCodec = 0;
                    if(Settings.licenseLevel < 40 && Settings.licenseEdition < 2) settings.extendedCodecAlt = 0;
                    if(Settings.licenseLevel < 40 && Settings.licenseEdition < 2) settings.extendedCodecExtra = 0;
                    if(Settings.licenseLevel <= 20 && Settings.licenseEdition < 2) settings.midCodec = 0;
                    settings.applyLicenseCodecLimits();
                    if(Settings.licenseLevel <= 20) settings.pluginCodec = 0;
                    if(Settings.licenseLevel < 40) settings.advancedFeatureEnabled = false;
                    if(Settings.licenseLevel < 40) settings.premiumCodec = 0;
                    if(Settings.licenseLevel < 50 && settings.premiumCodec > 0 && Settings.buildType != 3 && Settings.clientType != 4 && !Settings.productName.equalsIgnoreCase("mizudroid") && !Settings.productName.equalsIgnoreCase("mizuphone") && !settings.isCodecLicensed()) settings.premiumCodec = 0;
                    if(Settings.licenseLevel <= 20) settings.licensedFeature = 0;
                    if(Settings.extraFeatureLicense < 1) settings.extraFeatureEnabled = false;
                }
            }
            // The Active copies are taken after license trimming, so they match the trimmed values
            // and replace the caps set above.
            settings.basicLicensedCodecActive = settings.basicLicensedCodec;
            settings.advancedCodecActive = settings.advancedCodec;
            settings.advancedCodecAltActive = settings.advancedCodecAlt;
            settings.midCodecActive = settings.midCodec;
            settings.extendedCodecActive = settings.extendedCodec;
            settings.extendedCodecAltActive = settings.extendedCodecAlt;
            settings.extendedCodecExtraActive = settings.extendedCodecExtra;
            // Library load failures disable a codec whatever the license allows.
            if(settings.g729Lib == Settings.failedLib)
            {
                phone.PutToDebugLog(3, "WARNING,disabling codec g729 because cannot load");
                settings.g729Codec = 0;
            }
            if(settings.pluginCodecLib == Settings.failedLib)
            {
                settings.pluginCodec = 0;
            }
            if(settings.bundledCodecLib == Settings.failedLib)
            {
                settings.bundledCodec = 0;
                settings.bundledCodecAlt = 0;
            }
            // This runs last so that codecs zeroed by licensing or load failures cannot leave
            // every codec below 2.
            if(
                settings.premiumCodec < 2 &&
                settings.fallbackCodecSecondary < 2 && 
                settings.fallbackCodec < 2 &&
                settings.g729Codec < 2 && 
                settings.basicLicensedCodec < 2 && 
                settings.pluginCodec < 2 &&
                settings.advancedCodec < 2 &&
                settings.advancedCodecAlt < 2 &&
                settings.midCodec < 2 &&
                settings.extendedCodec < 2 &&
                settings.extendedCodecAlt < 2 &&
                settings.extendedCodecExtra < 2 &&
                settings.bundledCodec < 2 &&
                settings.bundledCodecAlt < 2
                )
            {
                // no codec is preferred: fall back to the basic ones
                settings.fallbackCodec = 2;
                if(settings.fallbackCodecSecondary < 1) settings.fallbackCodecSecondary = 1;
            }
        }
        catch(Throwable t)
        {
            settings.logError(3, "init 0002", t);
        }
        // Reloading happens only after every value above has been applied.
        if(settings.reloadSettings) phone.LoadSettings();
    }

    /**
     * Resolves credentials and the call target, applies preset fields, optionally shows the log
     * window, starts the tick timer and marks init as finished.
     */
    private void initAccountAndCall() {
        try {
            Settings.quariviaAppUrl = settings.getStringParam("wphoneappurl", Settings.quariviaAppUrl);
            settings.realm = settings.getStringParam("realm", settings.realm);
            settings.md5Auth = settings.getParam("md5");
            // The literal placeholder MD5AUTH counts as no hash.
            if(settings.md5Auth.equalsIgnoreCase("MD5AUTH")) settings.md5Auth = "";

            settings.quariviaToJs = settings.getStringParam("webphonetojs", "webphonetojs");

            // With an MD5 hash configured, the plain password field is cleared.
            if(settings.md5Auth.length() > 0)
            {
                phone.SetFieldPwd("");
            }
            else
            {
                String password = settings.getStringParam("password", settings.defaultPassword);
                password = settings.getStringParam("f83bgg63sp", password).trim();
                // The placeholder pair PASSWORD/USERNAME counts as no password.
                if(password != null && password.equals("PASSWORD") && settings.getParam("username").equals("USERNAME"))
                {
                    password="";
                }
                if(password!=null) {
                    password=password.trim();
                }

                //decrypted password
                if(settings.passwordEncrypted>0) password=settings.decryptPassword(false, password);
                // If nothing was resolved, the current field value is kept.
                if(password == null || password.length() < 1) password = phone.GetFieldPwd();
                phone.SetFieldPwd(password);
            }
        }
        catch(Throwable t) {}
        try
        {
            String callto = "";
            // Mode 1 is resolved to 2 or 3 by autoCallPreferred.
            if(settings.autoCallMode == 1)
            {
                if(settings.autoCallPreferred)
                    settings.autoCallMode = 2;
                else
                    settings.autoCallMode = 3;
            }
            // Each later source overrides the earlier one: field, pending target, callto,
            // destination, to, then the last key.
            callto = phone.GetFieldCallto();
            if(settings.pendingCallto.length() > 0) callto = settings.pendingCallto;
            callto = settings.getStringParam("callto", callto);
            callto = settings.getStringParam("destination", callto);
            callto = settings.getStringParam("to", callto);
            callto = settings.getStringParam("nwn7a3plgt", callto);
            if(callto.length() > 0) phone.hascalltosetting = true;
            phone.SetFieldCallto(callto, true);
        }
        catch(Throwable t) {}
        try
        {
            // The preset server replaces the field unless keepServerField is set and the field
            // already has a value.
            if(Settings.presetServer.length() > 0 && (!settings.keepServerField || phone.GetFieldServer().length() < 1)) phone.SetFieldServer(Settings.presetServer, true, 4);

            if(Settings.presetUsername.length() > 0)
            {
                phone.SetFieldAuthusername(Settings.presetUsername);
                phone.SetFieldUsername(Settings.presetUsername);
            }
			
            if(Settings.presetPassword.length() > 0) phone.SetFieldPwd(Settings.presetPassword);
            if(Settings.presetCallto.length() > 0) phone.SetFieldCallto(Settings.presetCallto, true);
            // The default server only fills an empty field, and it runs after the presets so they
            // take priority.
            if(Settings.defaultServer.length() > 0 && phone.GetFieldServer().length() < 1) phone.SetFieldServer(Settings.defaultServer, true, 5);
        }
        catch(Throwable t) {}
        if(settings.debugLevel > 2)
        {
            // The log window opens only when debugLevel is above 2, and then either logWindowMode
            // is above 1, or it is 1 and logDetail is above 2.
            if(Settings.logWindowMode > 0 && (Settings.logWindowMode > 1 || settings.logDetail > 2))
            {
                if(phone.logframe != null)
                {
                    try
                    {
                        phone.logframe.setVisible(true);
                    }
                    catch(Throwable t) {}
                }
            }
        }
        try
        {
            // runtimerdone is 1 while the tick is being set up and 2 once the timer runs. When the
            // worker thread is not running, one tick runs at once. After that, the Swing timer
            // fires every 100 ms on the event thread.
            phone.runtimerdone=1;
            if(!phone.wpthreadrunning) {
                phone.QuariviaTick();
            }
            Timer tickTimer = new Timer(100, new TickListener(phone));
            tickTimer.start();
            phone.runtimerdone=2;
            if(Settings.legacyInit)
            {
            }
        }
        catch(Throwable t) {}
        try {
            new MAsyncTask(settings, 46);
        } catch(Throwable t) { }
        try
        {
            phone.PutToDebugLog(  3, "EVENT," + Settings.appTitle + " init finished2");
            // Values 2 to 4 are kept; anything below 2 or from 5 up is reset to 2.
            if(phone.modulestatus < 2 || phone.modulestatus >= 5) phone.modulestatus=2;
        }
        catch(Throwable t)
        {
            settings.logError(2, "phone.autoactions", t);
        }
    }
}
