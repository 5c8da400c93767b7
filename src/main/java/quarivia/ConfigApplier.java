package quarivia;

import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ConfigApplier {

    quarivia phone = null;
    Settings settings = null;
    boolean configApplied = false;
    boolean active = false;

    public ConfigApplier(quarivia phone, Settings settings) {
        this.phone = phone;
        this.settings = settings;
    }

    /**
     * Runs at most once per instance because the active flag is never cleared. Each stage has its
     * own try, so a failing stage is logged and the later stages still run, in this fixed order.
     */
    public void onInit() {
        try {
            if (active) return;
            active = true;
            if (settings != null) {
                 settings.initialized = false;
            }
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn000", e);
        }

        if (phone != null) {
            if (phone.mainthread != null) {
                phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init a");
            }
        }

        try {
            initStartupParams();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn1", e);
        }
        try {
            applySettings();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn2", e);
        }
        try {
            loadConfig();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn3", e);
        }
        try {
            applyServerConfig();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn4", e);
        }
        try {
            applyConfig();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn5", e);
        }
        try {
            applyAudioSettings();
        } catch(Throwable th) {
            settings.logException(5, "phone.OnInitInnn6", th);
        }
        try {
            initAccountAndCall();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn7", e);
        }
        try {
            // The command line is static and shared by all instances in the classloader. Clearing
            // it makes sure lines left after the 2000-line limit, or after an exception, are not
            // seen by a later instance.
            quarivia.commandline = "";
            
            // This stays false while the stages run and becomes true only here, after all of them
            // have been attempted.
            settings.initialized = true;

            // configApplied makes sure the static instance counter grows once per applier. Several
            // instances are logged at level 2; a single instance is logged only at debug level 5.
            if (!configApplied) {
                configApplied = true;

                // count the instances living in the same classloader
                Settings.instanceCount++;
                if (Settings.instanceCount > 1) {
                    if (settings.debugLevel >= 2) {
                        settings.putToLog(2, "EVENNT, conncurrent instances in the same classloader: " + Settings.formatInt(Settings.instanceCount));
                    }
                    
                } else {
                    if (settings.debugLevel >= 5) {
                        settings.putToLog(5, "EVENT, conncurrent instances in the same classloader: " + Settings.formatInt(Settings.instanceCount));
                    }
                }

            }
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn888", e);
        }
    }

    private void initStartupParams() {
        // A status from 5 to 9 means init has already run. Returning here also skips setting
        // paramsLoaded at the end.
        if (phone.modulestatus >= 5 && phone.modulestatus < 10) {
            phone.PutToDebugLog(5, "EVENT,on init already done " + Settings.intToString(phone.modulestatus));
            return;
        }

        // A status outside 1 to 4 restarts at 1. For example, 0 or 12 becomes 1, while 3 is kept.
        if (phone.modulestatus < 1 || phone.modulestatus >= 5) {
            phone.modulestatus = 1;
        }

        try {
            // When settings are created here, the phone and the settings are linked to each other.
            if (settings == null) {
                settings = new Settings();
                phone.common = settings;
                settings.setPhone(phone);
                phone.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable e) {
             Settings.logStaticError("ERROR: err424", e);
        }

        settings.setContext("wmain");

        phone.PutToDebugLog(5, "EVENT,on init");

        try {
            // The original default locale is saved only once, before it may be replaced.
            if (phone.deflocale == null) {
                phone.deflocale = Locale.getDefault();
            }

            // The default locale becomes English only when none of the three static flags is set.
            if (!Settings.noLocaleOverride)
            if (!Settings.quietMode)
            if (!Settings.keepSystemLocale) {
                Locale.setDefault(Locale.ENGLISH);
            }
            
        } catch (Throwable e) {
            settings.logException(5, "phone.setlocaledef", e);
        }

        try {
            phone.blinkiglines = new int[6];
            for (int i = 1; i <= 4; i++) {
                phone.blinkiglines[i] = 0;
            }
        } catch (Throwable e) { }

        try {
            if (quarivia.commandline.length() > 0) {
                // a changed command line resets the stored settings
                String oldcmdline = settings.getStored("oldcommandline", "");
                if (oldcmdline.length() > 0) {
                    // Only a digest of the command line is stored. The reset happens only when an
                    // earlier digest exists and differs, so the first run with a command line
                    // never resets.
                    if (!oldcmdline.equalsIgnoreCase(settings.digest(quarivia.commandline))) {
                        settings.resetSettings(true, true, 19);
                    }
                }
                settings.putStored("oldcommandline", settings.digest(quarivia.commandline));

                // These keys are found only after a CRLF, so here they match a line other than the
                // first. Every line, including the first, is still applied in the loop below.
                if (quarivia.commandline.indexOf("\r\nloglevel=") >= 0) {
                    settings.logLevel = Settings.parseInt(settings.between(quarivia.commandline, "\r\nloglevel=", "\r\n", false).trim(), settings.logLevel);
                    settings.applyLogLevel();
                }

                if (quarivia.commandline.indexOf("\r\nhandleexceptions=") >= 0) {
                    Settings.handleExceptions = Settings.parseInt(settings.between(quarivia.commandline, "\r\nhandleexceptions=", "\r\n", false).trim(), Settings.handleExceptions);
                }

                // This matches only a whole line reading "resetsettings=true". All parameter maps
                // are cleared, then the active parameters are seeded again from the config file,
                // keeping entries whose key and value are non-empty.
                if (quarivia.commandline.indexOf("\r\nresetsettings=true\r\n") >= 0) {
                    settings.resetSettings(true, true, 18);
                    if (settings.storedParams != null) {
                        settings.storedParams.clear();
                    }
                    if (settings.apiParams != null) {
                        settings.apiParams.clear();
                    }
                    if (settings.activeParams != null) {
                        settings.activeParams.clear();
                    }
                    if (settings.cachedParams != null) {
                        settings.cachedParams.clear();
                    }
                    if (settings.configFileParams != null && settings.configFileParams.size()>0) {
                        phone.PutToDebugLog(5, "EVENT,merge cfg settings c");
                        if (settings.activeParams == null) {
                            settings.activeParams = new Hashtable<String, String>();
                        }
                        for (Map.Entry t : (Set<Map.Entry>) settings.configFileParams.entrySet())
                        {
                          String key = (String) t.getKey();
                          String value = (String) t.getValue();
                          if (key != null && key.length() >= 1 && value.length() >= 1) {
                              settings.activeParams.put(key, value);
                          }
                        }
                    }
                }
            }
        } catch (Throwable e) { settings.logException(5, "phone preparse command line", e); }

        try {
            String logFile = "";
            String logFile2 = "";
            // The first match wins. The search order is: the name as given, then workDir, appDir,
            // homeDir (only when it differs from appDir), and userDir (only when it differs from
            // homeDir). After that the same search is done for "wpcfg.ini", but only when the
            // configured name is something else.
            if (settings.fileExists(Settings.configFileName)) {
                logFile = Settings.configFileName;
            } else
            if (settings.fileExists(settings.workDir + Settings.configFileName)) {
                logFile = settings.workDir + Settings.configFileName;
            } else
            if (settings.appDir.length() > 0 && settings.fileExists(settings.appDir + Settings.configFileName)) {
                logFile = settings.appDir + Settings.configFileName;
            } else
            if (settings.homeDir.length() > 0 && !settings.appDir.equals(settings.homeDir) && settings.fileExists(settings.homeDir + Settings.configFileName)) {
                logFile = settings.homeDir + Settings.configFileName;
            } else
            if (settings.userDir.length() > 0 && !settings.userDir.equals(settings.homeDir) && settings.fileExists(settings.userDir + Settings.configFileName)) {
                logFile = settings.userDir + Settings.configFileName;
            } else
            if (!Settings.configFileName.equalsIgnoreCase("wpcfg.ini")) {
                if (settings.fileExists("wpcfg.ini")) {
                    logFile = "wpcfg.ini";
                } else
                if (settings.fileExists(settings.workDir + "wpcfg.ini")) {
                    logFile = settings.workDir + "wpcfg.ini";
                } else
                if (settings.appDir.length() > 0 && settings.fileExists(settings.appDir + "wpcfg.ini")) {
                    logFile = settings.appDir + "wpcfg.ini";
                } else
                if (settings.homeDir.length() > 0 && !settings.appDir.equals(settings.homeDir) && settings.fileExists(settings.homeDir + "wpcfg.ini")) {
                    logFile = settings.homeDir + "wpcfg.ini";
                } else
                if (settings.userDir.length() > 0 && !settings.userDir.equals(settings.homeDir) && settings.fileExists(settings.userDir + "wpcfg.ini")) {
                    logFile = settings.userDir + "wpcfg.ini";
                }
            }

            if (logFile.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfgini from " + logFile);
                String ini = settings.readFile(logFile);

                String oldServerDetails = settings.getStored("oldserverdetails", "");
                String newServerDetails = settings.parseConfig(ini, 1);
                // The settings are reset and the file is parsed again only when both the old and
                // new server details are non-empty, differ ignoring case, and there is no command
                // line. The new details are stored whenever they are non-empty.
                if (newServerDetails.length() > 0 && oldServerDetails.length() > 0) {
                    if (!newServerDetails.equalsIgnoreCase(oldServerDetails)) {
                        if (quarivia.commandline.length() < 1) {
                            settings.resetSettings(true, true, 19);
                            settings.parseConfig(ini, 1011);
                        }
                    }
                }
                if (newServerDetails.length() > 0) {
                    settings.putStored("oldserverdetails", newServerDetails);
                }
            }
        } catch (Throwable e) { settings.logException(5, "phone.fileparams", e); }

        try {
            String logFile = "";
            String logFile2 = "";
            // Same search as for the main file, but appDir is not checked.
            if (settings.fileExists(Settings.secondaryConfigFileName)) {
                logFile = Settings.secondaryConfigFileName;
            } else
            if (settings.fileExists(settings.workDir + Settings.secondaryConfigFileName)) {
                logFile = settings.workDir + Settings.secondaryConfigFileName;
            } else
            if (settings.homeDir.length() > 0 && settings.fileExists(settings.homeDir + Settings.secondaryConfigFileName)) {
                logFile = settings.homeDir + Settings.secondaryConfigFileName;
            } else
            if (settings.userDir.length() > 0 && !settings.userDir.equals(settings.homeDir) && settings.fileExists(settings.userDir + Settings.secondaryConfigFileName)) {
                logFile = settings.userDir + Settings.secondaryConfigFileName;
            } else
            if (settings.fileExists(Settings.secondaryConfigFileName)) {
                logFile = Settings.secondaryConfigFileName;
            }

            if (logFile.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfginisf from " + logFile);
                String ini = settings.readFile(logFile);

                String oldServerDetails = settings.getStored("oldserverdetails", "");
                String newServerDetails = settings.parseConfig(ini, 111);
                if (newServerDetails.length() > 0 && oldServerDetails.length() > 0) {
                    if (!newServerDetails.equalsIgnoreCase(oldServerDetails)) {
                        if (quarivia.commandline.length() < 1) {
                            settings.resetSettings(true, true, 19);
                            settings.parseConfig(ini, 1012);
                        }
                    }
                }
                if (newServerDetails.length() > 0) {
                    settings.putStored("oldserverdetails", newServerDetails);
                }

            }
        } catch (Throwable e) { settings.logException(5, "phone.fileparams", e); }

        try {
            if (quarivia.commandline.length() > 0) {
                String paramName = "";
                String paramValue = "";
                String paramN = "";
                String paramV = "";
                int resetsettings = 0;

                if (settings.debugLevel >= 5) {
                    settings.putToLog(5, "EVENT,read commandline parameters");
                }

                // one "name=value" (or "name:value") pair per line
                for (int i = 0; i < 2000; i++) {
                    if (quarivia.commandline.length() < 1) {
                        break;
                    }

                    // Lines are split on CRLF and consumed from the front of the static command
                    // line, up to 2000 lines. Lines under 3 characters are skipped, so "a=b" is
                    // the shortest line that counts.
                    String onecmdline = settings.before(quarivia.commandline, "\r\n", false);
                    quarivia.commandline = settings.after(quarivia.commandline, "\r\n", false);

                    if (onecmdline.length() >= 3) {
                        paramN = "";
                        paramV = "";
                        
                        // '=' is tried before ':', and only when it is not the first character.
                        // For "a:b=c" the name is "a:b" and the value is "c". A line with neither
                        // separator gets an empty name and is dropped.
                        if (onecmdline.indexOf('=') > 0) {
                            paramN = settings.before(onecmdline, "=", false);
                            paramV = settings.after(onecmdline, "=", false);
                        } else if (onecmdline.indexOf(':') > 0) {
                            paramN = settings.before(onecmdline, ":", false);
                            paramV = settings.after(onecmdline, ":", false);
                        } 

                        paramName = paramN.trim();
                        paramValue = paramV.trim();
                        if (paramName.length() >= 1) {
                            if (paramValue.length() >= 1) {
                                // Names starting with '#', '/' or '-' are treated as comment
                                // lines. Empty values are never applied.
                                if (paramName.charAt(0) != '#' && paramName.charAt(0) != '/' && paramName.charAt(0) != '-') {
                                    // values already set through the API win over the command line
                                    String t = settings.getApiParam(paramName);
                                    // A value already set through the API is kept, and the command
                                    // line value is ignored.
                                    if (t.length() > 0) {
                                        if (settings.logLevel > 5) {
                                            phone.PutToDebugLog(6, "EVENT,keep parameter for " + paramName + " set by API (" + t + ") instead of cmdline (" + paramValue + ")");
                                        }
                                    } else {
                                        // Surrounding double quotes are removed before the value
                                        // is decoded. For example, port = "5060" gives the value
                                        // 5060.
                                        if (paramValue.length() > 1 && paramValue.charAt(0) == '"' && paramValue.charAt(paramValue.length() - 1) == '"') {
                                            paramValue = paramValue.substring(1, paramValue.length() - 1).trim();
                                        }

                                        if (paramName.length() > 1 && paramName.charAt(0) == '"' && paramName.charAt(paramName.length() - 1) == '"') {
                                             paramName = paramName.substring(1, paramName.length() - 1).trim();
                                        }

                                        t = settings.decodeValue(paramValue);
                                        boolean fromconfig = false;
                                        // "DEF" takes the default for this name and skips the line
                                        // when there is none. "NULL" sets an empty value.
                                        // "undefined" skips the line. Only DEF and NULL mark the
                                        // value as coming from config.
                                        if (t.length() == 3 && t.equals("DEF")) {
                                            t = settings.lookupDefault(settings.defaultParams, paramName);
                                            if (t == null) {
                                                continue;
                                            }
                                            fromconfig = true;
                                        } else if (t.length() == 4 && t.equals("NULL")) {
                                            t = "";
                                            fromconfig = true;
                                        } else if (t.length() == 9 && t.equals("undefined")) {
                                            continue;
                                        }
                                        settings.storeCmdParam(paramName, t);
                                        settings.setParameter(paramName, t, false, 777, fromconfig);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) { settings.logException(5, "phone.commandlineparams", e); }

        if (!Settings.noDocParams) {
            try {
                URL doc = settings.getDocumentUrl();
                if (doc != null) {
                    String aa = doc.toString();
                    if (aa != null) {
                        // Everything after the first '?' in the document URL is passed on as
                        // parameters. These are read after the config files and the command line.
                        if (aa.indexOf("?") > -1) {
                            settings.putToLog(5, "EVENT,read doc parameters");
                            aa = aa.substring(aa.indexOf("?") + 1);
                            phone.parseDOCParams(aa);
                        }
                    }
                }
            } catch (Throwable e) {
                // Failures here are logged only when neither quiet flag is set.
                if (!Settings.quietUrlErrors && !Settings.quietMode) {
                    settings.logException(5, "phone.loadurlparams", e);
                }
            }
        }

        // This is set even when earlier steps failed, because every step catches its own errors.
        settings.paramsLoaded = true;
    }
}
