/*
 * Runs the startup configuration of one phone instance. onInit calls seven stages in a fixed
 * order, and each stage sits in its own try, so a throw is logged under its own tag and the next
 * stage still runs. The first stage merges parameters from command-line text, a main and a
 * secondary config file, and the document URL query. The later stages read those parameters
 * through the settings getters and write the results into the phone object, the settings object
 * and many static Settings fields. Later stages read values that earlier ones wrote, such as
 * platform flags, server address, license level and aec values, so the call order is part of the
 * contract.
 */
package quarivia;

import java.net.URL;
import javax.swing.Timer;
import java.nio.charset.Charset;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One applier is bound to one phone and one settings object. Its only other state is the two guard
 * flags, so a second onInit on the same instance returns at once, while a new ConfigApplier on the
 * same objects would run every stage again.
 */
public class ConfigApplier {

    /**
     * Target of most writes. The stages call its field setters and read its fields without null
     * checks, except applyServerConfig, which logs and returns when it is null.
     */
    quarivia phone = null;
    /**
     * May be null when constructed; initStartupParams then creates one and links it to the phone
     * in both directions. Every later stage reads and writes through it.
     */
    Settings settings = null;
    /**
     * Set on the first pass through the last step of onInit, so the shared instance counter in
     * Settings is incremented only once for this applier.
     */
    boolean configApplied = false;
    /**
     * Re-entry guard: set at the start of onInit and never cleared in this class, so only the
     * first call does any work.
     */
    boolean active = false;

    /**
     * Only stores the two references; no configuration is read until onInit runs.
     */
    public ConfigApplier(quarivia phone, Settings settings) {
        this.phone = phone;
        this.settings = settings;
    }

    /**
     * Entry point. The order of the stage calls below matters because each stage reads fields that
     * earlier ones filled. A failure inside a stage is logged with tag suffix 1 to 7 and does not
     * stop the following stages, so the configuration can be partly applied when this returns.
     */
    public void onInit() {
        try {
            // Checked before the flag is set, so a second call returns silently and leaves
            // settings.initialized as the first call left it.
            if (active) return;
            active = true;
            if (settings != null) {
                 // Cleared while the stages run and set again at the end, so any code that checks
                 // initialized sees false during the whole startup.
                 settings.initialized = false;
            }
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn000", e);
        }

        if (phone != null) {
            // Only a diagnostic: a main thread that already exists at this point is logged as a
            // warning, and nothing is stopped or reset.
            if (phone.mainthread != null) {
                phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init a");
            }
        }

        try {
            // Must run first: it may create the settings object, and it fills the parameter store
            // that every later getter reads.
            initStartupParams();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn1", e);
        }
        try {
            // Reads platform, logging, path and network keys. It runs before loadConfig, so the
            // platform flags and the upper server are already known there.
            applySettings();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn2", e);
        }
        try {
            // Reads most of the call, codec, transport and registration keys into settings.
            loadConfig();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn3", e);
        }
        try {
            // Resolves the server address, provisioning and usernames, using the transport and
            // registration values that loadConfig set.
            applyServerConfig();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn4", e);
        }
        try {
            // Reads tunneling, encryption, custom header and video keys. Its tunneling check reads
            // the server and username fields that applyServerConfig has just set.
            applyConfig();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn5", e);
        }
        try {
            // Derives the final echo, noise and gain values and applies codec limits, working from
            // the aec values that loadConfig produced.
            applyAudioSettings();
        } catch(Throwable th) {
            settings.logException(5, "phone.OnInitInnn6", th);
        }
        try {
            // Sets password and destination, then starts the periodic tick. It runs last because
            // the tick works with the fully configured phone.
            initAccountAndCall();
        } catch (Throwable e) {
            settings.logException(5, "phone.OnInitInnn7", e);
        }
        try {
            // Clears the shared command-line text so no leftover lines are parsed again later, for
            // example lines beyond the 2000-line cap of the loop in initStartupParams.
            quarivia.commandline = "";
            
            // Set even when some stage failed; it only marks that the startup sequence has
            // finished.
            settings.initialized = true;

            if (!configApplied) {
                configApplied = true;

                // count the instances living in the same classloader
                Settings.instanceCount++;
                // Settings.instanceCount is static, so it counts appliers across the whole
                // classloader, and it is not decremented here. With one instance the message goes
                // to level 5; from the second instance on it goes to level 2, so concurrent
                // instances show up at lower log levels too.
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

    /**
     * Builds the parameter store from five sources in this order: control keys from the command
     * line, the main config file, the secondary config file, each name=value command-line line,
     * then the document URL query. Later sources can override earlier ones, except for names that
     * were already set through the API. It ends by marking the parameters as loaded.
     */
    private void initStartupParams() {
        // Status values 5 through 9 mean startup already ran past this point, so nothing is loaded
        // twice. For example, a status of 7 returns here, while 0 or 12 is reset to 1 just below
        // and loading continues.
        if (phone.modulestatus >= 5 && phone.modulestatus < 10) {
            phone.PutToDebugLog(5, "EVENT,on init already done " + Settings.intToString(phone.modulestatus));
            return;
        }

        if (phone.modulestatus < 1 || phone.modulestatus >= 5) {
            phone.modulestatus = 1;
        }

        try {
            // Lazy creation: the new settings object is stored on phone.common and given the phone
            // back, so each side refers to the other before any key is read.
            if (settings == null) {
                settings = new Settings();
                phone.common = settings;
                settings.setPhone(phone);
                phone.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable e) {
             Settings.logStaticError("ERROR: err424", e);
        }

        // Sets the context name before any of the parsing and logging below.
        settings.setContext("wmain");

        phone.PutToDebugLog(5, "EVENT,on init");

        try {
            // The original JVM default locale is saved only once, before it may be replaced, so
            // later code can still find the locale that was in effect at start.
            if (phone.deflocale == null) {
                phone.deflocale = Locale.getDefault();
            }

            // The three nested ifs act as one AND: the default locale becomes English only when
            // none of the three static flags is set. Locale.setDefault is process-wide and affects
            // every later locale-sensitive call in the JVM.
            if (!Settings.noLocaleOverride)
            if (!Settings.quietMode)
            if (!Settings.keepSystemLocale) {
                Locale.setDefault(Locale.ENGLISH);
            }
            
        } catch (Throwable e) {
            settings.logException(5, "phone.setlocaledef", e);
        }

        try {
            // A new int array is already all zero. The loop writes slots 1 to 4 only, slots 0 and
            // 5 keep their default, and any error here is swallowed.
            phone.blinkinglines = new int[6];
            for (int i = 1; i <= 4; i++) {
                phone.blinkinglines[i] = 0;
            }
        } catch (Throwable e) { }

        try {
            // The command-line text is a block of lines separated by CRLF. This first pass looks
            // only for a few control keys; the full line-by-line parsing runs later, after both
            // config files were read.
            if (quarivia.commandline.length() > 0) {
                // a changed command line resets the stored settings
                String oldcmdline = settings.getStored("oldcommandline", "");
                if (oldcmdline.length() > 0) {
                    if (!oldcmdline.equalsIgnoreCase(settings.digest(quarivia.commandline))) {
                        settings.resetSettings(true, true, 19);
                    }
                }
                settings.putStored("oldcommandline", settings.digest(quarivia.commandline));

                // The key is searched as CRLF plus name, so a key on the very first line without a
                // leading line break is not found here. The main loop below still applies it as a
                // normal parameter.
                if (quarivia.commandline.indexOf("\r\nloglevel=") >= 0) {
                    // between() cuts the value up to the next CRLF. parseInt keeps the current
                    // level when the text is not a number, and applyLogLevel makes the new level
                    // take effect before the rest of the parsing logs anything.
                    settings.logLevel = Settings.parseInt(settings.between(quarivia.commandline, "\r\nloglevel=", "\r\n", false).trim(), settings.logLevel);
                    settings.applyLogLevel();
                }

                if (quarivia.commandline.indexOf("\r\nhandleexceptions=") >= 0) {
                    // Same extraction as the log level. applySettings reads this static value from
                    // the store again.
                    Settings.handleExceptions = Settings.parseInt(settings.between(quarivia.commandline, "\r\nhandleexceptions=", "\r\n", false).trim(), Settings.handleExceptions);
                }

                // Matches only the exact lowercase line "resetsettings=true" with CRLF on both
                // sides. "resetsettings=TRUE", or a last line without a trailing CRLF, does not
                // trigger it.
                if (quarivia.commandline.indexOf("\r\nresetsettings=true\r\n") >= 0) {
                    // After the reset with reason 18, the four in-memory parameter maps are
                    // emptied, including values set through the API, so only the config-file
                    // values copied below survive.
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
                    // Rebuilds the active map from the already parsed config-file parameters,
                    // creating the map if needed. Pairs with an empty key or an empty value are
                    // skipped.
                    if (settings.configFileParams != null && settings.configFileParams.size()>0) {
                        phone.PutToDebugLog(5, "EVENT,merge cfg settings c");
                        if (settings.activeParams == null) {
                            settings.activeParams = new Hashtable<String, String>();
                        }
                        for (Map.Entry entry : (Set<Map.Entry>) settings.configFileParams.entrySet())
                        {
                          String key = (String) entry.getKey();
                          String value = (String) entry.getValue();
                          if (key != null && key.length() >= 1 && value.length() >= 1) {
                              settings.activeParams.put(key, value);
                          }
                        }
                    }
                }
            }
        } catch (Throwable e) { settings.logException(5, "phone preparse command line", e); }

        // Search order for the main config file, first hit wins: the bare name, then workDir,
        // appDir, homeDir (only when it differs from appDir) and userDir (only when it differs
        // from homeDir). How the bare name is resolved is up to fileExists.
        try {
            String cfgFile = "";
            if (settings.fileExists(Settings.configFileName)) {
                cfgFile = Settings.configFileName;
            } else
            if (settings.fileExists(settings.workDir + Settings.configFileName)) {
                cfgFile = settings.workDir + Settings.configFileName;
            } else
            if (settings.appDir.length() > 0 && settings.fileExists(settings.appDir + Settings.configFileName)) {
                cfgFile = settings.appDir + Settings.configFileName;
            } else
            if (settings.homeDir.length() > 0 && !settings.appDir.equals(settings.homeDir) && settings.fileExists(settings.homeDir + Settings.configFileName)) {
                cfgFile = settings.homeDir + Settings.configFileName;
            } else
            if (settings.userDir.length() > 0 && !settings.userDir.equals(settings.homeDir) && settings.fileExists(settings.userDir + Settings.configFileName)) {
                cfgFile = settings.userDir + Settings.configFileName;
            } else
            if (!Settings.configFileName.equalsIgnoreCase("wpcfg.ini")) {
                if (settings.fileExists("wpcfg.ini")) {
                    cfgFile = "wpcfg.ini";
                } else
                if (settings.fileExists(settings.workDir + "wpcfg.ini")) {
                    cfgFile = settings.workDir + "wpcfg.ini";
                } else
                if (settings.appDir.length() > 0 && settings.fileExists(settings.appDir + "wpcfg.ini")) {
                    cfgFile = settings.appDir + "wpcfg.ini";
                } else
                if (settings.homeDir.length() > 0 && !settings.appDir.equals(settings.homeDir) && settings.fileExists(settings.homeDir + "wpcfg.ini")) {
                    cfgFile = settings.homeDir + "wpcfg.ini";
                } else
                if (settings.userDir.length() > 0 && !settings.userDir.equals(settings.homeDir) && settings.fileExists(settings.userDir + "wpcfg.ini")) {
                    cfgFile = settings.userDir + "wpcfg.ini";
                }
            }

            // parseConfig in mode 1 applies the file and returns a server-details string. If the
            // new and the stored details are both non-empty and differ ignoring case, and no
            // command line was given, settings are reset with reason 19 and the file is parsed
            // again in mode 1011 on top of the reset state. For example, stored "a" and new "b"
            // with an empty command line reset; an empty stored value never does.
            if (cfgFile.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfgini from " + cfgFile);
                String ini = settings.readFile(cfgFile);

                String oldServerDetails = settings.getStored("oldserverdetails", "");
                String newServerDetails = settings.parseConfig(ini, 1);
                if (newServerDetails.length() > 0 && oldServerDetails.length() > 0) {
                    if (!newServerDetails.equalsIgnoreCase(oldServerDetails)) {
                        // With a command line present the reset is skipped; the command-line path
                        // above has its own digest-based reset.
                        if (quarivia.commandline.length() < 1) {
                            settings.resetSettings(true, true, 19);
                            settings.parseConfig(ini, 1011);
                        }
                    }
                }
                // Stored whenever non-empty, so the next start compares against this file's
                // details.
                if (newServerDetails.length() > 0) {
                    settings.putStored("oldserverdetails", newServerDetails);
                }
            }
        } catch (Throwable e) { settings.logException(5, "phone.fileparams", e); }

        // The secondary file is searched under the bare name, then in workDir, homeDir and userDir
        // (when it differs from homeDir). appDir is not in this list.
        try {
            String cfgFile = "";
            if (settings.fileExists(Settings.secondaryConfigFileName)) {
                cfgFile = Settings.secondaryConfigFileName;
            } else
            if (settings.fileExists(settings.workDir + Settings.secondaryConfigFileName)) {
                cfgFile = settings.workDir + Settings.secondaryConfigFileName;
            } else
            if (settings.homeDir.length() > 0 && settings.fileExists(settings.homeDir + Settings.secondaryConfigFileName)) {
                cfgFile = settings.homeDir + Settings.secondaryConfigFileName;
            } else
            if (settings.userDir.length() > 0 && !settings.userDir.equals(settings.homeDir) && settings.fileExists(settings.userDir + Settings.secondaryConfigFileName)) {
                cfgFile = settings.userDir + Settings.secondaryConfigFileName;
            } else
            if (settings.fileExists(Settings.secondaryConfigFileName)) {
                cfgFile = Settings.secondaryConfigFileName;
            }

            // Same compare-and-reset logic as for the main file, but with modes 111 and 1012. Both
            // files use the same "oldserverdetails" key, so when both exist and return details,
            // the secondary file's value is the one left stored.
            if (cfgFile.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfginisf from " + cfgFile);
                String ini = settings.readFile(cfgFile);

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

        // Main command-line pass: every line becomes a parameter with source code 777, unless the
        // API already supplied that name.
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

                    String onecmdline = settings.before(quarivia.commandline, "\r\n", false);
                    quarivia.commandline = settings.after(quarivia.commandline, "\r\n", false);

                    // A line shorter than three characters cannot hold a name, a separator and a
                    // value, so it is skipped.
                    if (onecmdline.length() >= 3) {
                        paramN = "";
                        paramV = "";
                        
                        // '=' is checked before ':', so "serveraddress=host:5060" splits into the
                        // name "serveraddress" and the value "host:5060". ':' is used only when
                        // there is no '=' after the first character. A line with neither separator
                        // gets an empty name and is dropped.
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
                                // Names starting with '#', '/' or '-' are ignored, so the text can
                                // carry comment lines.
                                if (paramName.charAt(0) != '#' && paramName.charAt(0) != '/' && paramName.charAt(0) != '-') {
                                    // values already set through the API win over the command line
                                    String value = settings.getApiParam(paramName);
                                    // An API value takes precedence: the command-line value is
                                    // only logged, above log level 5, and is not applied.
                                    if (value.length() > 0) {
                                        if (settings.logLevel > 5) {
                                            phone.PutToDebugLog(6, "EVENT,keep parameter for " + paramName + " set by API (" + value + ") instead of cmdline (" + paramValue + ")");
                                        }
                                    } else {
                                        // One pair of surrounding double quotes is removed from
                                        // the value, then from the name, each followed by a trim.
                                        // The length check keeps a lone quote character from being
                                        // cut to nothing.
                                        if (paramValue.length() > 1 && paramValue.charAt(0) == '"' && paramValue.charAt(paramValue.length() - 1) == '"') {
                                            paramValue = paramValue.substring(1, paramValue.length() - 1).trim();
                                        }

                                        if (paramName.length() > 1 && paramName.charAt(0) == '"' && paramName.charAt(paramName.length() - 1) == '"') {
                                             paramName = paramName.substring(1, paramName.length() - 1).trim();
                                        }

                                        // After decoding, three literal tokens are special. "DEF"
                                        // takes the value from defaultParams and skips the line if
                                        // there is none, "NULL" stores an empty string, and
                                        // "undefined" skips the line. Only DEF and NULL mark the
                                        // value as coming from configuration.
                                        value = settings.decodeValue(paramValue);
                                        boolean fromconfig = false;
                                        if (value.length() == 3 && value.equals("DEF")) {
                                            value = settings.lookupDefault(settings.defaultParams, paramName);
                                            if (value == null) {
                                                continue;
                                            }
                                            fromconfig = true;
                                        } else if (value.length() == 4 && value.equals("NULL")) {
                                            value = "";
                                            fromconfig = true;
                                        } else if (value.length() == 9 && value.equals("undefined")) {
                                            continue;
                                        }
                                        // The value is both recorded as a command-line parameter
                                        // and applied through setParameter, with source code 777
                                        // and the fromconfig flag worked out above.
                                        settings.storeCmdParam(paramName, value);
                                        settings.setParameter(paramName, value, false, 777, fromconfig);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) { settings.logException(5, "phone.commandlineparams", e); }

        // Document URL parameters are read last, after the command line, unless the static flag
        // turns them off.
        if (!Settings.noDocParams) {
            try {
                URL doc = settings.getDocumentUrl();
                if (doc != null) {
                    String docUrl = doc.toString();
                    if (docUrl != null) {
                        // Only the part after the first '?' is passed on; for example
                        // "page?a=1&b=2" gives "a=1&b=2". A URL without a query is ignored.
                        if (docUrl.indexOf("?") > -1) {
                            settings.putToLog(5, "EVENT,read doc parameters");
                            docUrl = docUrl.substring(docUrl.indexOf("?") + 1);
                            phone.parseDOCParams(docUrl);
                        }
                    }
                }
            } catch (Throwable e) {
                // Errors here are logged only when neither quiet flag is set; otherwise a missing
                // or malformed document URL passes silently.
                if (!Settings.quietUrlErrors && !Settings.quietMode) {
                    settings.logException(5, "phone.loadurlparams", e);
                }
            }
        }

        // Set even if some sources failed above, since each one ran in its own try.
        settings.paramsLoaded = true;
    }


   /**
    * Reads the first group of keys from the merged store. Nearly every getter is given the current
    * field value as default, so an absent key leaves the field unchanged and a later alias
    * overrides an earlier one. Logging, paths and platform come first because the port choice, the
    * IP setup and the later stages depend on them.
    */
   private void applySettings()
   {
      {
         Settings.handleExceptions = settings.getInt("handleexceptions", Settings.handleExceptions);
         Settings.changeSystemSettings = settings.getInt("changesystemsettings", Settings.changeSystemSettings);

         // A value of 0 turns off changes to system settings before anything else is applied.
         if (Settings.changeSystemSettings==0)
            {
            Settings.disableSystemSettingsChanges ();
            }

         // Negative values become 1 after the key was read, so handleExceptions is 0 or more from
         // here on.
         if (Settings.handleExceptions<0) Settings.handleExceptions=1;

         settings.singleInstance = settings.getBool("singleinstance", settings.singleInstance);

         settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);

         // strToBool on the raw text with false as default, so a missing key means no reset
         // request.
         boolean resetsettings = settings.strToBool(settings.getStr("resetsettings", ""), false);

         boolean resetconfigversion = false;

         // Both versions are read from the store. When they differ, the new version is saved as
         // the previous one, so the reset request fires once per version change. For example, prev
         // 3 and configversion 4 request a reset and store 4; the next start finds 4 and 4 and
         // does nothing. A configversion of 0 or less saves the change but requests no reset.
         Settings.configVersion   = settings.getInt("configversion", Settings.configVersion);
         Settings.prevConfigVersion   = settings.getInt("prevconfigversion", Settings.prevConfigVersion);

         if (Settings.prevConfigVersion!=Settings.configVersion)
         {
            if (Settings.configVersion>0) resetconfigversion=true;
            settings.setInt("prevconfigversion", Settings.configVersion);
         }

         // A requested reset runs only when automatic saving of the configuration is on, that is
         // autoCfgSave is above 0.
         if (resetconfigversion || resetsettings)
         {
            if (settings.autoCfgSave>0)
            {
               settings.resetSettings(true, true, 20);
            }
         }

         // read after a possible reset
         String path = settings.getStr("configfilename", "");

         // fixPath normalises the path. Only a non-empty result replaces the config file name, and
         // the extended name then defaults to one derived from that path unless its own key is
         // set.
         path = settings.fixPath(path);

         if (path.length()>0)
         {
            settings.configFileName    = path;
            settings.configFileNameEx  = settings.getStr("configfilenameex", settings.configFileNameExFor(path));
            settings.configFileNameEx = settings.fixPath(settings.configFileNameEx);
         }

         Settings.passPhrase = settings.getStr("passPhrase", Settings.passPhrase);

         // The user directory defaults to the current field and is normalised with resolvePath,
         // then fixPath. Only a non-empty result changes both the user directory and the current
         // directory.
         path = settings.getStr("userdirectory", settings.userDirectory);

         path = settings.resolvePath(path);

         path = settings.fixPath(path);

         if (path.length()>0)
         {
            settings.userDirectory = path;
            settings.currentDirectory = settings.userDirectory;
         }

         // Same resolve-then-fix sequence for the short user directory, applied even when the
         // result is empty.
         settings.shortUserDirectory = settings.getStr("shortuserdirectory", settings.shortUserDirectory);
         
         settings.shortUserDirectory = settings.resolvePath(settings.shortUserDirectory);
         settings.shortUserDirectory = settings.fixPath(settings.shortUserDirectory);

         // The storage directory is created when it is non-empty after normalising, so later file
         // writes find it.
         settings.storageDir = settings.getStr("storagedir", settings.storageDir);

         settings.storageDir = settings.resolvePath(settings.storageDir);

         settings.storageDir = settings.fixPath(settings.storageDir);
         
         if (settings.storageDir.length()>0)
         {
            settings.ensureDirectory(settings.storageDir);
         }

         // Same steps for the log directory, which is created before the logging settings below
         // are applied.
         settings.logPath = settings.getStr("logpath", settings.logPath);

         settings.logPath = settings.resolvePath(settings.logPath);

         settings.logPath = settings.fixPath(settings.logPath);

         if (settings.logPath.length()>0)
         {
            settings.ensureDirectory(settings.logPath);
         }

         // logging related settings
         try
         {
            // The levels and the logger-thread flag are all read before applyLogSettings, so that
            // call sees them together.
            Settings.canOpenLogView = settings.getInt("canopenlogview", Settings.canOpenLogView);

            Settings.maxLogLevel   = settings.getInt("maxloglevel", Settings.maxLogLevel);
            Settings.minLogLevel = settings.getInt("minloglevel", Settings.minLogLevel);
            settings.logLevel = settings.getInt("loglevel", settings.logLevel);

            Settings.useLoggerThread = settings.getInt("useloggerthread", Settings.useLoggerThread);
            settings.logPolling = settings.getInt("logpolling", settings.logPolling);

            settings.applyLogSettings();

            // A clock offset read as long; it keeps its value when the key is absent.
            Settings.extClockDiff = settings.getLong("extclockdiff", Settings.extClockDiff);

            Settings.fromExe = settings.getBool("fromexe", Settings.fromExe);

            // The platform key is lowercased with Settings.stringLocale and trimmed. An empty
            // value leaves every platform flag as it was, whether from defaults or a previous
            // pass.
            String pl = settings.getStr("platform", "").toLowerCase(Settings.stringLocale).trim();

            if (pl.length()>0)
            { // the platform value is used in many places so we have to set it first
               // resetPlatform is called before the name is stored. "web" sets isWeb; any of the
               // eight desktop or service names sets isDesktop; any other name is stored without
               // touching these two flags here.
               settings.resetPlatform();

               Settings.platform = pl;

               if (pl.equals("web"))
               {
                  Settings.isWeb = true;
                  Settings.isDesktop = false;
               }
               else if (
                       pl.equals("desktop")
                       || pl.equals("windesktop")
                       || pl.equals("winservice")
                       || pl.equals("winsdk")
                       || pl.equals("linmacservice")
                       || pl.equals("macservice")
                       || pl.equals("linservice")
                       || pl.equals("linwinservice")
               )
               { // app or service only
                  Settings.isWeb = false;
                  Settings.isDesktop = true;
               }

               // Service flags are set on top: winservice is a plain service, the four unix-style
               // names are also unix services, and winsdk is a service plus the SDK flag. For
               // example, "linservice" ends with isDesktop, isService and isUnixService all true.
               if (pl.equals("winservice"))
               {
                  Settings.isService = true;
               }

               if (
                       pl.equals("linmacservice")
                       || pl.equals("macservice")
                       || pl.equals("linservice")
                       || pl.equals("linwinservice")
               )
               {
                  Settings.isService = true;
                  Settings.isUnixService = true;
               }

               if (pl.equals("winsdk"))
               {
                  Settings.isService = true;
                  Settings.isWinSdk = true;
               }
            }

            // choose the api ports by platform
            if (Settings.isUnixService==true)
            {
               Settings.isService = true;

               settings.setupServicePorts();

               phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + Settings.intToStr(settings.apiConnectPort));
            }
            else if (Settings.useAltApiPorts==true)
            {
               // Alternative ports are listen 0, secondary 19422 and connect 19421.
               settings.apiListenPort = 0;
               settings.apiSecondaryPort=19422;
               settings.apiConnectPort=19421;

               // This name list also includes "winlinservice", which the platform parsing above
               // does not set any flag for; here it still marks a unix service and takes the
               // service ports.
               if (
                       pl.equals("linmacservice")
                               || pl.equals("macservice")
                               || pl.equals("linservice")
                               || pl.equals("winlinservice")
                               || pl.equals("linwinservice")
               )
               {
                  Settings.isService = true;
                  Settings.isUnixService = true;

                  settings.setupServicePorts();

                  phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m2 " + Settings.intToStr(settings.apiConnectPort));
               }
               else
               {
                  phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m1 " + Settings.intToStr(settings.apiConnectPort));
               }
            }
            else if (Settings.isWinSdk==true)
            {
               settings.apiListenPort = 18622;
               settings.apiSecondaryPort=18622;
               settings.apiConnectPort=18621;

               phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + Settings.intToStr(settings.apiConnectPort));
               // The Windows SDK platform also sets sdkMode to 0.
               settings.sdkMode=0;
            }
            else if (Settings.isService==true)
            { // is a service
               settings.apiListenPort = 18522;
               settings.apiSecondaryPort=18522;
               settings.apiConnectPort=18521;

               if (
                       pl.equals("linmacservice")
                               || pl.equals("macservice")
                               || pl.equals("linservice")
                               || pl.equals("winlinservice")
                               || pl.equals("linwinservice")
               )
               {

                  Settings.isUnixService = true;

                  settings.setupServicePorts();

                  phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nba " + Settings.intToStr(settings.apiConnectPort));
               }
               else
               {
                  phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nbb " + Settings.intToStr(settings.apiConnectPort));
               }
            }
            else if (Settings.isDesktop==true && (settings.apiListenPort==19422 || settings.apiSecondaryPort==0 || settings.apiSecondaryPort==19422))
            {
               // Desktop ports replace the current ones only while these still look like web
               // values: listen 19422, or secondary 0 or 19422. Ports configured to anything else
               // stay as they are.
               settings.apiListenPort = 18422;
               settings.apiSecondaryPort=18422;
               settings.apiConnectPort=18421;
               phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + Settings.intToStr(settings.apiConnectPort));
            }
            else if (Settings.isWeb==true && settings.apiListenPort==18422)
            {
               // Web ports replace the current ones only when the listen port is the desktop value
               // 18422.
               settings.apiListenPort = 19422;
               settings.apiSecondaryPort=0;
               settings.apiConnectPort=19421;
               phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + Settings.intToStr(settings.apiConnectPort));
            }

            settings.encV2ProxyMode     = settings.getInt("encv2_proxymode", settings.encV2ProxyMode);
            settings.encV2TMode    = settings.getInt("encv2_tmode", settings.encV2TMode);

            // Above level 9, the JSSE debug property and the HTTP connection logger are switched
            // on through system properties, which affects the whole JVM.
            if (settings.logLevel>9)
            {
               Settings.setSystemProperty("javax.net.debug", "all");
               Settings.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
            }

            if (settings.logLevel>7)
               Settings.verboseLogging = true;

            // File logging follows the level: below 2 it is turned off, above 4 it is turned on,
            // and levels 2 to 4 keep the current value. The canlogtofile key is read afterwards,
            // so an explicit value still wins; for example, level 5 with no key gives canLogToFile
            // 1.
            if (settings.logLevel<2)
            {
               if (settings.canLogToFile>0) settings.canLogToFile = 0;
            }
            else if (settings.logLevel>4)
            {
               if (settings.canLogToFile<1) settings.canLogToFile = 1;
            }

            // strToInt with 0 as default, so a missing or non-numeric value gives 0, unlike most
            // getters here, which keep the current value.
            phone.generatedhkeys = Settings.strToInt(settings.getStr("generatedhkeys", ""), 0);

            settings.canLogToFile = settings.getInt("canlogtofile", settings.canLogToFile);

            // Called after all logging fields are set, so the environment is written with the
            // final levels.
            phone.LogEnvironment();

         }
         catch (java.lang.Throwable e) {
            settings.logException(1, "phone.wp.logframe", e);
         }
         try
         {
            // Locale is set before language. When neither a language id nor a name results,
            // languageId is set to -1.
            settings.setLocale(settings.getStr("locale", ""));
            settings.setLanguage(settings.getStr("language", ""));

            if (Settings.languageId<1 && Settings.languageName.length()<1){ Settings.languageId = -1; }
         }

         catch (java.lang.Throwable e) {
            settings.logException(2, "phone.lang", e);
         }
         try{
            // Same diagnostic as at the start of onInit, repeated after the logging setup.
            if (phone.mainthread!=null)
            {
               phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
            }

         } catch (java.lang.Throwable e) {}

         // Read again after the possible reset and path changes, so the rest of this method and
         // the later stages use this value.
         settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);

         phone.PutToDebugLog(3, "EVENT,"+ Settings.productName +" init (from  " + Settings.intToStr(phone.sipstackstartfrom) + " loglevel is " + Settings.intToStr(settings.logLevel) + ")");

         // First non-empty value wins: serveraddress_orig (default
         // Settings.originalServerAddress), then serveraddress_user, then serveraddress. Only a
         // non-empty result is put into the phone's server field and reported through
         // onServerAddressChanged.
         String serverAddress = settings.getStr("serveraddress_orig", Settings.originalServerAddress);
         if (serverAddress.length()<1) serverAddress = settings.getStr("serveraddress_user", "");
         if (serverAddress.length()<1) serverAddress = settings.getStr("serveraddress", "");

         if (serverAddress.length()>0)
         {
            phone.SetFieldServer(serverAddress, true, 1);
            settings.onServerAddressChanged();
         }

         // "upperserver" is read after "upperserveraddress" and overrides it. All four
         // upper-server values are lowercased with Settings.stringLocale and trimmed.
         settings.upperServer = settings.getStr("upperserveraddress", settings.upperServer).toLowerCase(Settings.stringLocale).trim();
         settings.upperServer = settings.getStr("upperserver", settings.upperServer).toLowerCase(Settings.stringLocale).trim();
         Settings.upperServerDomain = settings.getStr("upperserverdomain", Settings.upperServerDomain).toLowerCase(Settings.stringLocale).trim();
         Settings.upperServerIp = settings.getStr("upperserverip", Settings.upperServerIp).toLowerCase(Settings.stringLocale).trim();

         Settings.upperProxy = settings.getStr("upperproxy", Settings.upperProxy).toLowerCase(Settings.stringLocale).trim();

         Settings.upperServerTransport =  settings.getInt("upperservertransport", Settings.upperServerTransport);

         // the upper server and its domain fall back to each other
         if (settings.upperServer.length()<1 && Settings.upperServerDomain.length()>0) settings.upperServer = Settings.upperServerDomain;

         // When neither the upper server nor its domain gave a name, the IP is used; the domain is
         // then filled from the upper server. For example, with only upperserverip set to X, both
         // the upper server and the domain become X.
         if (settings.upperServer.length()<1 && Settings.upperServerIp.length()>0) settings.upperServer = Settings.upperServerIp;

         if (Settings.upperServerDomain.length()<1 && settings.upperServer.length()>0) Settings.upperServerDomain = settings.upperServer;

         if (settings.currentLogLevel>=5)
            settings.log(5, "EVENT, upper server set0 to " + settings.upperServer + " / " + Settings.upperServerDomain + " / " + Settings.upperProxy);

         settings.favLocalIp = settings.getStr("fawlocalip", settings.favLocalIp).trim();
         // will overwrite above
         settings.favLocalIp = settings.getStr("favlocalip", settings.favLocalIp).trim();

         settings.localSdpIp = settings.getStr("localsdpip", settings.localSdpIp);

         settings.localSdpPort = settings.getInt("localsdpport", settings.localSdpPort);

         // The trimmed local IP is passed to setLocalIp even when it is empty.
         settings.localIp = settings.getStr("localip", settings.localIp).trim();
         settings.setLocalIp(settings.localIp);

         settings.bindToLocalIp = settings.getInt("bindtolocalip", settings.bindToLocalIp);
         settings.bindIp = settings.getStr("bindip", settings.bindIp);

         settings.handleSipAlg = settings.getInt("handlesipalg", settings.handleSipAlg);

         // follow the jvm ip stack preferences
         if (Settings.getSystemProperty("java.net.preferIPv4Stack").equalsIgnoreCase("true"))
         {
            // JVM system properties set the starting IP preference before the config keys below.
            // Preferring the IPv4 stack turns IPv6 off and IPv4 on.
            settings.hasIpv6    = false;
            settings.hasIpv4    = true;
         }

         // Preferring IPv6 addresses turns IPv6 on and sets preferIpv to 2. If both properties are
         // true, this branch runs second and hasIpv6 ends true.
         if (Settings.getSystemProperty("java.net.preferIPv6Addresses").equalsIgnoreCase("true"))
         {
            settings.hasIpv6    = true;
            settings.preferIpv = 2;
         }

         // Config keys then override the JVM preferences; "hasipv6" is read after "enableipv6" and
         // wins over it.
         settings.inet      = settings.getInt("inet", settings.inet);

         settings.hasIpv6    = settings.getBool("enableipv6", settings.hasIpv6);
         settings.hasIpv6    = settings.getBool("hasipv6", settings.hasIpv6);
         settings.hasIpv4    = settings.getBool("hasipv4", settings.hasIpv4);

         settings.preferIpv = settings.getInt("preferipv", settings.preferIpv);

         settings.listenOnIpv6 = settings.getBool("listenonipv6", settings.listenOnIpv6);
         settings.ipvDualStack = settings.getBool("ipvdualstack", settings.ipvDualStack);

         settings.cropIpv6ScopeId = settings.getBool("cropipv6scopeid", settings.cropIpv6ScopeId);

         // The checked flags are cleared and the check mode set before initIpSettings, so the IP
         // detection runs again with the new values.
         settings.ipv6Checked = false;
         settings.ipv4Checked = false;
         settings.ipCheckMode = 2;

         // initIpSettings gets the raw text of each key, or an empty string when it is absent. The
         // exceptions are inet, server and proxy, which default to the current inet value, the
         // phone's server field and Settings.proxyAddress.
         settings.initIpSettings(settings.getStr("inet", Settings.inetToStr(settings.inet)),
                 settings.getStr("hasipv4", ""),
                 settings.getStr("hasipv6", ""),
                 settings.getStr("preferipv", ""),
                 settings.getStr("listenonipv6", ""),
                 settings.getStr("bindip", ""),
                 settings.getStr("serveraddress", phone.GetFieldServer())
                 , settings.getStr("proxyaddress", Settings.proxyAddress)
         );

         if (settings.currentLogLevel>=5)
         {
            settings.log(5, "EVENT,ipv inet: " + Settings.inetToStr(settings.inet) + ", ipv4: " + Settings.boolToStr(settings.hasIpv4) + ", ipv6: " + Settings.boolToStr(Settings.ipv6Supported && settings.hasIpv6) + ", preferipv: " + Settings.ipvToStr(settings.preferIpv) + ", listenipv6: " + Settings.boolToStr(settings.listenOnIpv6) + ", cropscope: " + Settings.boolToStr(settings.cropIpv6ScopeId) + ", bindip: " + settings.bindIp);
         }

         // Starts the second common init step as an asynchronous task unless IP initialisation is
         // switched off.
         if (!settings.skipIpInit)
         {
            new MAsyncTask(settings, MAsyncTask.MATASK_COMMONINIT2);
         }

         settings.ftpAutoProvisioning = settings.getStr("ftp_autoprovisioning", "").trim();
         settings.ftpAddr = settings.getStr("ftp_addr", settings.ftpAddr).trim();
         settings.httpAddr = settings.getStr("http_addr", settings.httpAddr).trim();
         settings.ftpContacts = settings.getStr("ftp_contacts", settings.ftpContacts).trim();
         settings.fAutoProvisioning = settings.getInt("fautoprovisioning", settings.fAutoProvisioning);
         settings.loadContacts = settings.getInt("loadcontacts", settings.loadContacts);

         // provisioning is only kept when there is an address to load from
         if (settings.fAutoProvisioning<=3
                 && (settings.fAutoProvisioning<=1 || settings.ftpAddr.length()<=0)
                 && (settings.fAutoProvisioning<=0 || settings.ftpAutoProvisioning.length()<=0))
         {
            // The provisioning mode ends as 0 or 3. It becomes 3 when it is above 3, when it is 2
            // or 3 with an FTP address, or when it is 1 to 3 with a provisioning address;
            // otherwise it becomes 0. For example, 2 with an empty ftp_addr but a non-empty
            // ftp_autoprovisioning gives 3 through the last clause, while 2 with both empty gives
            // 0.
            settings.fAutoProvisioning = 0;
         }
         else
         {
            settings.fAutoProvisioning = 3;
         }

         // Same pattern for loading contacts. Above 4, or 3 to 4 with an FTP address, or 2 to 4
         // with a contacts address gives 4. Otherwise values above 1 are capped to 1, and 0, 1 or
         // negative values stay. For example, 3 with no addresses becomes 1.
         if (settings.loadContacts<=4
                 && (settings.loadContacts<=2 || settings.ftpAddr.length()<=0)
                 && (settings.loadContacts<=1 || settings.ftpContacts.length()<=0))
         {
            if (settings.loadContacts>1) settings.loadContacts = 1;
         }
         else
         {
            settings.loadContacts = 4;
         }

         // Log settings are applied again before the phone loads its own settings.
         settings.applyLogSettings();
         phone.LoadSettings();

         // The ED137 value is applied right after it is read.
         settings.ed137 = settings.getInt("ed137", settings.ed137);
         settings.applyEd137();

         settings.maxForwards = settings.getInt("maxforwards", settings.maxForwards);
         settings.defPtt = settings.getInt("defptt", settings.defPtt);

         settings.processMutedRtp = settings.getInt("processmutedrtp", settings.processMutedRtp);
         settings.pttId = settings.getInt("pttid", settings.pttId);

         settings.disconEd137RtpTimeout = settings.getInt("disconed137rtptimeout", settings.disconEd137RtpTimeout);

         settings.resetSettingsOnVersionChange = settings.getInt("resetsettingsonversionchange", settings.resetSettingsOnVersionChange);
         // A reset on version change needs this key above 1, a loaded config-file version that
         // differs from the current one, and a loaded version between 10 and 100 inclusive. The
         // reset uses reason code 21.
         if (settings.resetSettingsOnVersionChange>1)
         {
            if (phone.loadedcfgfileversion!=settings.cfgFileVersion)
            {
               if (phone.loadedcfgfileversion>=10 && phone.loadedcfgfileversion<=100)
               {
                  settings.resetConfig(false, 21);
               }
            }
         }

         // no or old cfg file loaded
         if (phone.loadedcfgfileversion<10 && Settings.skipDefaultReset==false)
            settings.applyDefaultSettings();

         try
         {
            // initCounter goes up on every applySettings call and is not reset here.
            settings.initCounter++;

            // periodically, or after too many subscribe failures, reset the network counters
            if (Settings.resetCountersEnabled==true
                    && ( (settings.initCounter % 101==0) || settings.subsFailCount>30 )
            )
            {
               // Network counters are reset on every 101st init or after more than 30 subscribe
               // failures, and only while resetting is enabled. For example, initCounter 202
               // triggers a reset; 203 with 31 failures also does.
               if (settings.subsFailCount>30)
                  phone.PutToDebugLog(3, "EVENT,reset counter because subs fails");
               else
                  phone.PutToDebugLog(3, "EVENT,reset counter because subs runs");

               // maxNetRetries goes back to 6, and the indexes, addresses and failure counters go
               // back to their start values. The subscribe-failure counter is cleared only after
               // the log line above has used it.
               settings.maxNetRetries=6;
               settings.lastNetIndex=-1;
               settings.netRetryCount=0;
               settings.netFailCount=0;

               settings.lastLocalAddress="";
               settings.lastPublicAddress="";
               settings.lastNetInterface="";

               settings.dnsFailCount=0;

               settings.sendFailCount=0;
               settings.recvFailCount=0;
               settings.timeoutCount=0;
               settings.errorCount=0;

               settings.ipv6FailCount=0;
               settings.dualFailCount=0;
               settings.ipv6Tries=0;
               settings.ipv4Tries=0;

               settings.subsFailCount=0;

               // The optional network checker is reset too, and a new asynchronous config-save
               // object replaces the phone's current one.
               if (settings.netCheckEnabled==true && settings.netChecker!=null)
               {
                  settings.netChecker.reset();
               }

               phone.asynccfgsave = Settings.createAsyncCfgSave();
            }
         }
         catch (java.lang.Throwable e) {
            settings.logException(1, "jbinit", e);
         }

      }

   } // applySettings




	/**
	 * Reads the largest group of keys. Within each try the getters run one after another, so an
	 * exception skips the rest of that group. Some groups swallow errors silently; the last large
	 * group sets initError 3 and reports. Aliases are read in sequence, and the later key
	 * overrides the earlier one.
	 */
	private void loadConfig() {

		try  {
			// Boolean.valueOf returns true only for "true" in any case, so any other text means
			// false. The default text depends on compactByDefault.
			if (settings != null && settings.compactByDefault)
				phone.iscompact = Boolean.valueOf(settings.getString("compact", "true"));
			else
				phone.iscompact = Boolean.valueOf(settings.getString("compact", "false"));
			// Automatic calling follows the compact flag but is always off for SDK builds.
			// applyServerConfig may change it again from the call keys.
			phone.auto_call = phone.iscompact;
			if(Settings.isSdkBuild) {
				phone.auto_call = false;
			}

		} catch(Throwable e){}

		try  {
			// The static server address defaults to the preconfigured one. The derived key data is
			// recomputed from the key on every load.
			Settings.serverAddress = settings.getString("serveraddress", Settings.preconfigServerAddress).trim();
			settings.displaySipUsername = settings.getBoolean("displaysipusername", settings.displaySipUsername);
			settings.displayDisplayName = settings.getBoolean("displaydisplayname", settings.displayDisplayName);
			settings.fastEncrypt = settings.getBoolean("fastencrypt", settings.fastEncrypt);
			Settings.fastEncryptKey = settings.getString("fastencryptkey", Settings.fastEncryptKey);
			settings.fastEncryptKeyData = Settings.deriveFastKey(Settings.fastEncryptKey);
		} catch(Throwable e){ settings.reportError(3, "cannot load displayauthname", e); }

		try  {
			Settings.debug = settings.getBoolean("debug", Settings.debug);
			settings.allowHttpUserInteraction = settings.getBoolean("allowhttpuserinteraction", settings.allowHttpUserInteraction);
		} catch(Throwable e){}

		try  {
			// Registration mode from the "register" key: "false" or "0" turns registration and
			// mustConnect off, and "true" or "2" turns registration on (at least 1), with "2" also
			// setting mustConnect. Any other text, including empty, leaves the decision to the
			// credential checks in the else branch. The toBoolean result just above is overwritten
			// by these explicit cases.
			settings.startSipStack = settings.getInt("startsipstack", settings.startSipStack);
			String reg_ = settings.getString("register","");
			if(settings.toBoolean(reg_,false)) {
				if(phone.auto_register<1)
					phone.auto_register=1;
				if(settings.autoRegister<1)
					settings.autoRegister=1;
			} else {
				phone.auto_register=0;
				settings.autoRegister=0;
			}
			if ((reg_.equals("false")) || (reg_.equals("0"))) {
				phone.auto_register=0;
				settings.autoRegister=0;
				settings.mustConnect=false;
			} else
			if ((reg_.equals("true")) || (reg_.equals("2"))) {
				if(phone.auto_register<1)
					phone.auto_register=1;
				if(settings.autoRegister<1)
					settings.autoRegister=1;
				if(reg_.equals("2"))
					settings.mustConnect = true;
			} else {

				// The registration check state is reset before the credentials are looked up.
				settings.registerCheckState = 0;

				// Username search order: the username field, the auth-username field, then stored
				// keys, most of them passed through decodeCredential. The first non-empty result
				// stops the chain.
				String regUsername = phone.GetFieldUsername();
				if(regUsername.length()<1)
					regUsername = phone.GetFieldAuthusername();
				if(regUsername.length()<1)
					regUsername = settings.decodeCredential(settings.getString("username",regUsername));
				if(regUsername.length()<1)
					regUsername = settings.decodeCredential(settings.getString("t47r41",regUsername).trim());
				if(regUsername.length()<1) {
					regUsername = settings.decodeCredential(settings.getString("sipusername",regUsername));
					if(regUsername.length()<1)
						regUsername = settings.decodeCredential(settings.getString("authusername",regUsername));
					if(regUsername.length()<1)
						regUsername = settings.decodeCredential(settings.getString("sipuser",regUsername));
					if(regUsername.length()<1)
						regUsername = settings.getString("user",regUsername);
					if(regUsername.length()<1)
						regUsername = settings.getString("usr",regUsername);
					if(regUsername.length()<1)
						regUsername = settings.decodeCredential(settings.getString("callerid",regUsername));
				}

				// Password search order: "password" (default defaultPassword), "sippassword",
				// "pwd", another stored key, then "md5". The first non-empty result wins.
				String regPassword = settings.decodeCredential(settings.getString("password",settings.defaultPassword));
				if(regPassword.length()<1) {
					regPassword = settings.decodeCredential(settings.getString("sippassword",regPassword).trim());
					if(regPassword.length()<1)
						regPassword = settings.getString("pwd",regPassword).trim();
				}
				if(regPassword.length()<1)
					regPassword = settings.decodeCredential(settings.getString("f83bgg63sp",regPassword).trim());
				if(regPassword.length()<1)
					regPassword = settings.getString("md5",regPassword);

				// Values of 2 or more are never lowered here. SDK builds turn registration off. An
				// md5 auth value with a real username turns it on. Missing credentials, or the
				// placeholder pair USERNAME and PASSWORD, turn it off. Any other credentials turn
				// it on; for example, username "100" with password "x" gives 1 when the value was
				// 0.
				if(Settings.isSdkBuild) {
					if (phone.auto_register<2)
						phone.auto_register = 0;
					if (settings.autoRegister<2)
						settings.autoRegister = 0;
				} else
				if((regUsername!=null) && (settings.md5Auth!=null) &&
						(regUsername.length()>0) && (settings.md5Auth.length()>0) &&
						(!regUsername.equals("USERNAME")) && (!settings.md5Auth.equalsIgnoreCase("MD5AUTH"))) {
					if(phone.auto_register<1)
						phone.auto_register = 1;
					if (settings.autoRegister<1)
						settings.autoRegister = 1;
				} else
				if((regUsername==null) || (regPassword==null) ||
						(regUsername.length()<1) || (regPassword.length()<1) ||
						((regUsername.equals("USERNAME")) && (regPassword.equals("PASSWORD")))) {
					if (phone.auto_register<2)
						phone.auto_register = 0;
					if (settings.autoRegister<2)
						settings.autoRegister = 0;
				} else {
					if(phone.auto_register<1)
						phone.auto_register = 1;
					if (settings.autoRegister<1)
						settings.autoRegister = 1;
				}
			}

			// The phone's value is copied back, so both fields hold the same number whichever
			// branch set them.
			settings.autoRegister = phone.auto_register;

			// Both flags default to false; only the text "true", in any case, turns them on.
			phone.auto_capabilityrequest = Boolean.valueOf(settings.getString("capabilityrequest","false"));
			phone.auto_natkeepalive = Boolean.valueOf(settings.getString("natkeepalive","false"));
		} catch(Throwable e){}

		try  {
			settings.wpapiCache = settings.getInt("wpapicahche",settings.wpapiCache);
			settings.wpapiConnectToAddress = settings.getString("wpapiconnecttoaddress",settings.wpapiConnectToAddress).trim();
			settings.wpapiListenPort = settings.getInt("wpapilistenport",settings.wpapiListenPort);
			settings.wpapiListenPortTls = settings.getInt("wpapilistenporttls",settings.wpapiListenPortTls);
			Settings.wpapiForceTls = settings.getInt("wpapiforcetls",Settings.wpapiForceTls);
			settings.wpapiUdpListenPort = settings.getInt("wpapiudplistenport",settings.wpapiUdpListenPort);
			settings.maxLogSize = settings.getLong("maxlogsize",settings.maxLogSize);
			Settings.waveHeaderLen = settings.getInt("waveheaderlen", Settings.waveHeaderLen);
			settings.wpapiConnectPort = settings.getInt("wpapiconnectport", settings.wpapiConnectPort);
			settings.canUseUdpNotifications = settings.getInt("canuseudpnotifications",settings.canUseUdpNotifications);
			settings.techPrefix = settings.getString("techprefix", settings.techPrefix).trim();
			// Rewrite rules start from the built-in default; "filters", "numpxrewrite" and
			// "numrewriterules" are then read in turn, each overriding the previous one when
			// present.
			settings.numRewriteRules = settings.defaultRewriteRules();
			settings.numRewriteRules = settings.getString("filters", settings.numRewriteRules).trim();
			settings.numRewriteRules = settings.getString("numpxrewrite",settings.numRewriteRules).trim();
			settings.numRewriteRules = settings.getString("numrewriterules", settings.numRewriteRules).trim();
			settings.numRewriteRulesAdv = settings.getString("numrewriterulesadv", settings.numRewriteRulesAdv).trim();
			if((settings.logLevel>=5)&&((settings.numRewriteRules.length()>0)||(settings.numRewriteRulesAdv.length()>0)))
				phone.PutToDebugLog(5, "EVENT, number rewrite rules: "+settings.numRewriteRules+" / "+settings.numRewriteRulesAdv);
			settings.blacklist = settings.getString("blacklist", settings.blacklist).trim();
			settings.whitelist = settings.getString("whitelist", settings.whitelist).trim();
			settings.blockMode = settings.getInt("blockmode", settings.blockMode);
			settings.mediaEncHext = settings.getString("mediaenchext", settings.mediaEncHext).trim();
			Settings.brandId = settings.getInt("brandid",Settings.brandId);
			// Called right after the brand id, so brand-dependent defaults exist before the keys
			// below are read.
			settings.afterBrandLoaded();
			// Presence is read from configuration only while below 3, so values of 3 or more set
			// elsewhere cannot be lowered here. -1 becomes 1.
			if(Settings.enablePresence<3)
				Settings.enablePresence = settings.getInt("enablepresence", Settings.enablePresence);
			if(Settings.enablePresence == -1)
				Settings.enablePresence = 1;
			settings.enablePresenceSip = settings.getInt("enablepresencesip", settings.enablePresenceSip);
			// When presence is on, a per-language variant of the SIP presence key is read as well
			// and overrides the plain key. Its suffix is built by toKeySuffix from a string looked
			// up by id.
			if((Settings.enablePresence == 1) || (Settings.enablePresence==-1)) {
				String uaLang = settings.toKeySuffix(settings.stringById(75149));
				settings.enablePresenceSip = settings.getInt("enablepresencesip_"+uaLang, settings.enablePresenceSip);
			}
			// Same rule as for presence: BLF is read from configuration only while below 3.
			if(Settings.enableBlf<3)
				Settings.enableBlf = settings.getInt("enableblf", Settings.enableBlf);
			String systemUser = settings.getString("systemusername", "").trim();
			// The system username is replaced and saved only when the key is non-empty, differs
			// from the current value and is not the USERNAME placeholder, so an unchanged value
			// causes no write.
			if((systemUser.length()>0) && (!Settings.systemUsername.equals(systemUser)) && (!systemUser.equals("USERNAME"))) {
				Settings.systemUsername = systemUser;
				settings.saveString("systemusername", Settings.systemUsername);
			}
			settings.jTime = settings.getString("jtime", settings.jTime);
			// Hour and minute default to -1 rather than to their current values, so a missing key
			// clears them. The scheduled time is applied only when a minute of 0 or more was
			// given.
			settings.jHour = settings.getInt("jhour", -1);
			settings.jMin = settings.getInt("jmin", -1);
			if (settings.jMin>=0)
				settings.applyScheduledTime();
			Settings.packageName = settings.getString("packagename", Settings.packageName).trim();
			Settings.fcmClientId = settings.getString("fcmclientid", Settings.fcmClientId).trim();
			Settings.fcmGateway = settings.getString("fcmgateway", Settings.fcmGateway).trim();
			// -5 marks "not yet loaded": the stored value is read only while the field still holds
			// it.
			if(Settings.lastHasFcm==-5)
				Settings.lastHasFcm = settings.getInt("lasthasfcm", Settings.lastHasFcm);
			// The push setting is applied when forced or not yet loaded, using the static default
			// and source code 7.
			if (settings.forcePushSetting || (!settings.pushSettingLoaded))
				settings.applyPushSetting(settings.getInt("pushnotifications", Settings.pushNotificationsDefault), 7);
			// "brandname" is read after "brandnamestr" and wins over it.
			Settings.brandName = settings.getString("brandnamestr", Settings.brandName).trim();
			Settings.brandName = settings.getString("brandname", Settings.brandName).trim();
			Settings.licenseId = settings.getString("licenseid", Settings.licenseId).trim();
			Settings.tunnelServerAddress = settings.getString("tunnelserveraddress", Settings.tunnelServerAddress).trim();
			Settings.preconfigServerAddress = settings.getString("preconfig_serveraddress", Settings.preconfigServerAddress).trim();
			settings.opusExt = settings.getString("opusext", settings.opusExt).trim();
			settings.dropDuplicatePackets = settings.getInt("dropduplicatepackets", settings.dropDuplicatePackets);
			String lastPresence = settings.getString("lastpresence", settings.lastPresence);
			// An empty value keeps the current presence. "invisible", in any case, records the
			// current time as the start of the invisible state; any other value sets that time to
			// 0.
			if(lastPresence.length()>0) {
				settings.lastPresence = lastPresence;
				if(settings.lastPresence.equalsIgnoreCase("invisible"))
					settings.invisibleSince = Settings.currentTimeMs();
				else
					settings.invisibleSince = 0;
			}
			settings.proxyUsername = settings.getString("proxyusername", settings.proxyUsername).trim();
			settings.proxyPassword = settings.getString("proxypassword", settings.proxyPassword).trim();
			settings.remoteProxyUsername = settings.getString("remoteproxyusername", settings.remoteProxyUsername).trim();
			settings.remoteProxyPassword = settings.getString("remoteproxypassword", settings.remoteProxyPassword).trim();
			settings.acceptText = settings.getString("accepttext", settings.acceptText).trim();
			settings.rejectText = settings.getString("rejecttext", settings.rejectText).trim();
			settings.getSockLocalIp = settings.getInt("getsocklocalip", settings.getSockLocalIp);
			settings.opusPayload = settings.getInt("opuspayload",settings.opusPayload);
			settings.opusWbPayload = settings.getInt("opuswbpayload",settings.opusWbPayload);
			settings.opusUwbPayload = settings.getInt("opusuwbpayload",settings.opusUwbPayload);
			settings.opusSwbPayload = settings.getInt("opusswbpayload",settings.opusSwbPayload);
			// A positive opusallpayload overrides all four Opus payload types at once, after their
			// own keys were read. For example, 120 sets all four to 120.
			int opusAllPayload = settings.getInt("opusallpayload",0);
			if(opusAllPayload>0) {
				settings.opusPayload = opusAllPayload;
				settings.opusWbPayload = opusAllPayload;
				settings.opusUwbPayload = opusAllPayload;
				settings.opusSwbPayload = opusAllPayload;
			}
			settings.opusChannels = settings.getInt("opuschannels",settings.opusChannels);
			settings.g7221Payload = settings.getInt("g7221payload",settings.g7221Payload);
			settings.g7221UwbPayload = settings.getInt("g7221uwbpayload",settings.g7221UwbPayload);
			settings.g7221Bitrate = settings.getInt("g7221bitrate",settings.g7221Bitrate);
			settings.g7221UwbBitrate = settings.getInt("g7221uwbbitrate",settings.g7221UwbBitrate);
			Settings.userAgent = settings.getString("useragent", Settings.userAgent).trim();
			Settings.sdpSessionName = settings.getString("sdpsessionname",Settings.sdpSessionName).trim();
			settings.rDeviceId = settings.getString("rdeviceid", settings.rDeviceId).trim();
			settings.supportList = settings.getString("supportlist", settings.supportList).trim();
			settings.deviceAddress = settings.getString("deviceaddress", settings.deviceAddress).trim();
			settings.email = settings.getString("email", settings.email).trim();
			Settings.sipProto = settings.getString("sipproto",Settings.sipProto).trim();
			// A trailing colon is added when missing, so "sips" becomes "sips:"; an empty value
			// stays empty.
			if((Settings.sipProto.length()>0)&&(Settings.sipProto.charAt(Settings.sipProto.length()-1)!=':'))
				Settings.sipProto+=":";
			// The IMS values are read only when either key is present. "ims3gpp" is read after
			// "ims3gp" and wins, then applyIms3gpp applies the result.
			if((settings.getString("ims3gpp","").length()>0)||(settings.getString("ims3gp", "").length()>0)) {
				Settings.ims3gpp = settings.getInt("ims3gp", Settings.ims3gpp);
				Settings.ims3gpp = settings.getInt("ims3gpp", Settings.ims3gpp);
				settings.applyIms3gpp();
			}
			Settings.ims3gppMinPhoneLen = settings.getInt("ims3gpp_minphonelen", Settings.ims3gppMinPhoneLen);
			Settings.ims3gppPhoneNum = settings.getInt("ims3gpp_phonenum", Settings.ims3gppPhoneNum);
			Settings.ims3gppAuthUname = settings.getInt("ims3gpp_authuname", Settings.ims3gppAuthUname);
			Settings.ims3gppSms = settings.getInt("ims3gpp_sms", Settings.ims3gppSms);
			Settings.ims3gppSmsMultipart = settings.getInt("ims3gpp_sms_multipart", Settings.ims3gppSmsMultipart);
			Settings.ims3gppSmsc = settings.getString("ims3gpp_smsc",Settings.ims3gppSmsc);
			Settings.ims3gppUssd = settings.getInt("ims3gpp_ussd",Settings.ims3gppUssd);
			// With SMS enabled, the chat-composing and offline-chat values that are still unset
			// (below 0) become 0 before their own keys are read, so an explicit key still wins.
			if((Settings.ims3gppSms>0)&&(Settings.sendChatIsComposing<0))
				Settings.sendChatIsComposing = 0;
			if((Settings.ims3gppSms>0)&&(Settings.offlineChat<0))
				Settings.offlineChat = 0;
			Settings.sendChatIsComposing = settings.getInt("sendchatiscomposing", Settings.sendChatIsComposing);
			Settings.enable3pcc = settings.getInt("3pcc",Settings.enable3pcc);
			Settings.enable3pcc = settings.getInt("enable_3pcc",Settings.enable3pcc);
			// 3PCC levels above 1 need license level 40; below that the value drops to 1 and a
			// warning is logged.
			if((Settings.enable3pcc>1) && (Settings.licenseLevel<40)) {
				Settings.enable3pcc = 1;
				phone.PutToDebugLog(3, "WARNING, 3PCC is not available with this license");
			}
			settings.tlsVersion = settings.getString("tlsversion",settings.tlsVersion).trim();
			// The numeric transport comes from "itransport", then "transport". A negative result
			// falls back to the preset transport, then the current transport, then 0. TLS (2)
			// needs license level 40 and otherwise drops to TCP (1); for example, transport -1
			// with preset 2 and license 30 ends as 1.
			int deftrans = settings.getInt("itransport",settings.transportSetting);
			settings.transportSetting = settings.getInt("transport",deftrans);
			deftrans = settings.transportSetting;
			if(deftrans<0)
				deftrans = settings.presetTransport;
			if(deftrans<0)
				deftrans = settings.transport;
			if(deftrans<0)
				deftrans = 0;
			settings.transport = deftrans;
			if ((settings.transport ==2)&&(Settings.licenseLevel<40)) {
				settings.transport =1; phone.PutToDebugLog(3, "WARNING, TLS is not available with this license");
			}

			// A text value for the same key (udp, tcp or tls, in any case) then sets both the
			// transport and the stored setting to 0, 1 or 2.
			String transp = settings.getString("transport","");
			if(transp.equalsIgnoreCase("udp")) {
				settings.transport =0;
				settings.transportSetting = 0;
			} else if(transp.equalsIgnoreCase("tcp")) {
				settings.transport =1;
				settings.transportSetting = 1;
			} else if(transp.equalsIgnoreCase("tls")) {
				settings.transport =2;
				settings.transportSetting = 2;
			}
			settings.mediaEncryption = settings.getInt("mediaenc",settings.mediaEncryption);
			settings.mediaEncryption = settings.getInt("mediaencryption",settings.mediaEncryption);
			// Snapshot of the configured media encryption, taken after both aliases were read.
			settings.initialMediaEncryption = settings.mediaEncryption;
			settings.strictSrtp = settings.getInt("strictsrtp",settings.strictSrtp);
			settings.permissiveSrtpDecode = settings.getInt("permissivesrtpdecode",settings.permissiveSrtpDecode);
			settings.srtpSuite = settings.getString("srtp_suite",settings.srtpSuite);
			settings.canCreateMultipleTcpClients = settings.getInt("cancreatemultipletcpclients",settings.canCreateMultipleTcpClients);
			settings.udpPacketLoss1 = settings.getInt("autotransport_udppacketloss1",settings.udpPacketLoss1);
			settings.udpPacketLoss2 = settings.getInt("autotransport_udppacketloss2",settings.udpPacketLoss2);
			settings.translateMode = settings.getInt("translatemode",settings.translateMode);
			settings.udpReadTimeout = settings.getInt("udpreadtimeout", settings.udpReadTimeout);
			Settings.showServerInput = settings.getInt("showserverinput",Settings.showServerInput);
			Settings.autoProvisionLevel = settings.getInt("autoprovisioning",Settings.autoProvisionLevel);
			// A value of 1 is resolved at once: 0 when a fixed server address exists, otherwise 2.
			if(Settings.showServerInput == 1) {
				if(Settings.fixedServerAddress.length() > 0)
					Settings.showServerInput = 0;
				else
					Settings.showServerInput = 2;
			}
			Settings.autoTransportDetect = settings.getBoolean("autotransportdetect", Settings.autoTransportDetect);
			settings.canTransportSwitch = settings.getBoolean("canstransportswitch",settings.canTransportSwitch);
			settings.canTryUdpDirectEp = settings.getBoolean("cantryudpdirectep",settings.canTryUdpDirectEp);
			Settings.allowSimpleUdpEncrypt = settings.getBoolean("allowsimpleudpencrypt", Settings.allowSimpleUdpEncrypt);
			// Only checked when a code is built in; a matching ssidcode key, ignoring case, marks
			// the match.
			if(Settings.ssidCode.length()>0) {
				String ssidCode = settings.getString("ssidcode","").trim();
				if(ssidCode.equalsIgnoreCase(Settings.ssidCode))
					Settings.ssidMatched = 1;
			}
			settings.autoTransportUdp = settings.getBoolean("autotransport_udp",settings.autoTransportUdp);
			settings.autoTransportTcpDirect = settings.getBoolean("autotransport_tcpdirect",settings.autoTransportTcpDirect);
			settings.autoTransportTcpDirect2 = settings.getBoolean("autotransport_tcpdirect2",settings.autoTransportTcpDirect2);
			settings.autoTransportTcpProxy = settings.getBoolean("autotransport_tcpproxy",settings.autoTransportTcpProxy);
			settings.autoTransportTcpProxySocks = settings.getBoolean("autotransport_tcpproxysocks",settings.autoTransportTcpProxySocks);
			settings.autoTransportTcpRemoteProxySocks = settings.getBoolean("autotransport_tcpremoteproxysocks",settings.autoTransportTcpRemoteProxySocks);
			settings.autoTransportRemoteProxyConnect = settings.getBoolean("autotransport_remoteproxyconnect",settings.autoTransportRemoteProxyConnect);
			settings.autoTransportTls = settings.getBoolean("autotransport_tls", settings.autoTransportTls);
			settings.autoTransportRemoteTunnel = settings.getBoolean("autotransport_remotetunnel",settings.autoTransportRemoteTunnel);
			settings.autoTransportProxyConnect = settings.getBoolean("autotransport_proxyconnect",settings.autoTransportProxyConnect);
			Settings.autoTransportHttp = settings.getBoolean("autotransport_http",Settings.autoTransportHttp);
			Settings.extraHeaders = settings.getInt("extraheaders",Settings.extraHeaders);
			Settings.directServerAddress = settings.getString("directserveraddress",Settings.directServerAddress).trim();
			Settings.directServerDomain = settings.getString("directserverdomain",Settings.directServerDomain).trim();
			Settings.backupServer = settings.getString("backupserver",Settings.backupServer).trim();
			Settings.backupServerDomain = settings.getString("backupserverdomain",Settings.backupServerDomain).trim();
			// The direct server falls back to "serveraddressfirst" only when no direct address was
			// configured.
			if(Settings.directServerAddress.length()<1) {
				Settings.directServerAddress = settings.getString("serveraddressfirst","").trim();
			}
			settings.audioDeviceIn = settings.getString("audiodevicein",settings.audioDeviceIn).trim();
			settings.audioDeviceOut = settings.getString("audiodeviceout",settings.audioDeviceOut).trim();
			settings.audioDeviceRing = settings.getString("audiodevicering",settings.audioDeviceRing).trim();
			settings.profileStatusText = settings.getString("profilestatustext",settings.profileStatusText).trim();
			settings.changeCodecForConf = settings.getInt("changecodecforconf",settings.changeCodecForConf);
			settings.allowRuntimeCodecChange = settings.getInt("allowruntimecodecchange",settings.allowRuntimeCodecChange);
			// In runtime modes 3, 4 and 5 without a direct server, the connect mode becomes 2 and
			// STUN is turned off unless its value is 5 or more. The STUN keys read below can still
			// turn it back on.
			if(((settings.getRuntimeMode()==3)||(settings.getRuntimeMode()==4)||(settings.getRuntimeMode()==5))&&(Settings.directServerAddress.length()<1)) {
				settings.connectMode = 2;
				if(Settings.useStun<5)
					Settings.useStun = 0;
			}
			settings.useRport = settings.getInt("userport", settings.useRport);
			settings.useRport = settings.getInt("use_rport", settings.useRport);
			// Four aliases are read in turn, and the last one present wins. Values above 5 are
			// reduced to 2.
			Settings.useStun = settings.getInt("usestun",Settings.useStun);
			Settings.useStun = settings.getInt("use_stun",Settings.useStun);
			Settings.useStun = settings.getInt("use_fast_stun",Settings.useStun);
			Settings.useStun = settings.getInt("fast_stun",Settings.useStun);
			if(Settings.useStun>5)
				Settings.useStun = 2;
			// The phone's own parameter view, with default 1, is checked for the same aliases. A
			// result below 1 turns RTP STUN off before its own keys are read, so those keys can
			// still turn it on.
			int gpInt = phone.getParameter("usestun",  1);
			gpInt = phone.getParameter("use_stun",  gpInt);
			gpInt = phone.getParameter("use_fast_stun",  gpInt);
			gpInt = phone.getParameter("fast_stun",  gpInt);
			if(gpInt<1)
				Settings.rtpStun = 0;
			Settings.rtpStun = settings.getInt("rtpstun",Settings.rtpStun);
			Settings.rtpStun = settings.getInt("use_rtpstun",Settings.rtpStun);
			if((Settings.rtpStun==0)&&(Settings.p2pRtp<2)) {}
			// RTP STUN set to 1 becomes -1 when an address looked up by id is a LAN address, or
			// when a resolved address is in the same subnet as that address.
			if(Settings.rtpStun==1) {
				if(settings.isLanAddress(settings.stringById(45562))) {
					Settings.rtpStun = -1;
					if(settings.logLevel>=5)
						settings.log(5, "EVENT, turn off rtp stun on lan a "+settings.stringById(45562));
				} else if(settings.isSameSubnet(settings.addressToString(settings.resolveAddress(settings.stringById(45563))), settings.stringById(45563))) {
					Settings.rtpStun = -1;
					if(settings.logLevel>=5)
						settings.log(5, "EVENT, turn off rtp stun on same subnet a "+settings.addressToString(settings.resolveAddress(settings.stringById(45563)))+" "+settings.stringById(45563));
				}
			}
			settings.dnsRecordTimeout = settings.getInt("dnsrecordtimeout", settings.dnsRecordTimeout);
			Settings.p2pSignaling = settings.getInt("p2psignaling", Settings.p2pSignaling);
			Settings.p2pRtp = settings.getInt("p2prtp", Settings.p2pRtp);
			// "use_fast_ice" is read last of the three aliases and wins.
			Settings.p2pRtp = settings.getInt("fast_ice", Settings.p2pRtp);
			Settings.p2pRtp = settings.getInt("use_fast_ice", Settings.p2pRtp);
			Settings.p2pRtpEncrypt = settings.getInt("p2prtpencryt", Settings.p2pRtpEncrypt);
			if(Settings.p2pRtp<1)
				settings.log(5, "EVENT, not using p2prtp");
			settings.aqTest = settings.getInt("aqtest", settings.aqTest);
			// A positive aqtest turns off peer-to-peer RTP and STUN, after all their keys were
			// read.
			if(settings.aqTest>0) {
				Settings.p2pRtp = 0;
				Settings.useStun = 0;
			}
			settings.waitForStun = settings.getInt("waitforstun", settings.waitForStun);
			settings.waitForMediaEnch = settings.getInt("waitformediaench", settings.waitForMediaEnch);
			settings.doubleSendRtp = settings.getInt("doublesendrtp", settings.doubleSendRtp);
			settings.disableNagle = settings.getInt("disablenagle", settings.disableNagle);
			settings.allowShortPackets = settings.getInt("allowshortpackets", settings.allowShortPackets);
			settings.allowEcho = settings.getInt("allowecho", settings.allowEcho);
			settings.checkSystemHttpProxy = settings.getInt("checksystemhttpproxy", settings.checkSystemHttpProxy);
			settings.pastMaxCallCount = settings.getInt("pastmaxcallcount", settings.pastMaxCallCount);
			settings.multipleRtp = settings.getInt("multiplertp", settings.multipleRtp);
			settings.userDirType = settings.getInt("userdirtype", settings.userDirType);
			settings.useGsm = settings.getInt("usegsm",settings.useGsm);
			settings.useGsm = settings.getInt("use_gsm",settings.useGsm);
			settings.useIlbc = settings.getInt("useilbc",settings.useIlbc);
			settings.useIlbc = settings.getInt("use_ilbc",settings.useIlbc);
			settings.useSpeex = settings.getInt("usespeex",settings.useSpeex);
			settings.useSpeex = settings.getInt("use_speex",settings.useSpeex);
			settings.useSpeexWb = settings.getInt("usespeexwb",settings.useSpeexWb);
			settings.useSpeexWb = settings.getInt("use_speexwb",settings.useSpeexWb);
			settings.useSpeexUwb = settings.getInt("usespeexuwb",settings.useSpeexUwb);
			settings.useSpeexUwb = settings.getInt("use_speexuwb",settings.useSpeexUwb);
			settings.useOpus = settings.getInt("useopus",settings.useOpus);
			settings.useOpus  = settings.getInt("use_opus",settings.useOpus);
			settings.useOpusWb = settings.getInt("useopuswb",settings.useOpusWb);
			settings.useOpusWb  = settings.getInt("use_opuswb",settings.useOpusWb);
			settings.useOpusUwb = settings.getInt("useopusuwb",settings.useOpusUwb);
			settings.useOpusUwb  = settings.getInt("use_opusuwb", settings.useOpusUwb);
			settings.useOpusSwb = settings.getInt("useopusswb",settings.useOpusSwb);
			settings.useOpusSwb  = settings.getInt("use_opusswb",settings.useOpusSwb);
			settings.useG7221 = settings.getInt("useg7221",settings.useG7221);
			settings.useG7221  = settings.getInt("use_g7221",settings.useG7221);
			settings.useG7221Uwb = settings.getInt("useg7221uwb",settings.useG7221Uwb);
			settings.useG7221Uwb = settings.getInt("use_g7221uwb",settings.useG7221Uwb);
			settings.opusFec = settings.getInt("opus_cfg_fec", settings.opusFec);
			settings.opusAutoBiw = settings.getInt("opus_autobiw", settings.opusAutoBiw);
			settings.opusDtx = settings.getInt("opus_cfg_dtx", settings.opusDtx);
			settings.opusVbr = settings.getInt("opus_cfg_vbr", settings.opusVbr);
			settings.opusLoss = settings.getInt("opus_cfg_loss", settings.opusLoss);
			settings.opusComplexity = settings.getInt("opus_cfg_complexity", settings.opusComplexity);
			settings.opusSampleRate = settings.getInt("opus_cfg_samplerate", settings.opusSampleRate);
			settings.opusBitrate = settings.getInt("opus_cfg_bitrate", settings.opusBitrate);
			settings.opusBandwidth = settings.getInt("opus_cfg_bw", settings.opusBandwidth);
			settings.wrongPubRegDetected = settings.getInt("wrongpubregdetected", settings.wrongPubRegDetected);
			settings.strictIp = settings.getBoolean("strictip", settings.strictIp);
			settings.needUnregister = settings.getBoolean("needunregister", settings.needUnregister);
			settings.showToasts = settings.getBoolean("showtoasts",settings.showToasts);
			settings.disableWbForPstn = settings.getInt("disablewbforpstn", settings.disableWbForPstn);
			settings.optimizeCodecOnConf = settings.getInt("optimizecodeconconf", settings.optimizeCodecOnConf);
			settings.detectLanPeers = settings.getInt("detectlanpeers", settings.detectLanPeers);
			settings.disableWbOnMac = settings.getInt("disablewbonmac",settings.disableWbOnMac);
			settings.releaseAfterWidebandCheck = settings.getBoolean("releaseafterwidebandcheck", settings.releaseAfterWidebandCheck);
			settings.reopenWithDifferentSampleRate = settings.getInt("reopenwithdifferentsamplerate", settings.reopenWithDifferentSampleRate);
			settings.callRetryOnReject = settings.getInt("callretryonreject", settings.callRetryOnReject);
			settings.canLoadG729 = settings.getInt("canloadg729", settings.canLoadG729);
			settings.canLoadGsm = settings.getInt("canloadgsm", settings.canLoadGsm);
			Settings.alwaysAllowLowCodec = settings.getInt("alwaysallowlowcodec",Settings.alwaysAllowLowCodec);
			// Low-codec permission set to 1 is withdrawn as soon as any of the listed codec keys
			// is present, so explicit codec choices are not overridden by it.
			if(Settings.alwaysAllowLowCodec == 1) {
				if((settings.getString("useg729","").length()>0)||(settings.getString("use_g729","").length()>0)||
						(settings.getString("use_pcmu","").length()>0)||(settings.getString("usepcmu","").length()>0)||
						(settings.getString("use_pcma","").length()>0)||
						(settings.getString("use_opus","").length()>0)||(settings.getString("use_opuswb","").length()>0)||(settings.getString("use_opusuwb","").length()>0)||
						(settings.getString("use_speexwb","").length()>0)||(settings.getString("usespeex","").length()>0)||(settings.getString("use_speexuwb","").length()>0)||
						(settings.getString("use_gsm","").length()>0)||(settings.getString("use_ilbc","").length()>0))
					Settings.alwaysAllowLowCodec = 0;
			}
			settings.useG729 = settings.getInt("useg729", settings.useG729);
			settings.useG729 = settings.getInt("use_g729", settings.useG729);

			settings.playRing = settings.getInt("playring", settings.playRing);
			settings.tonePlayerMode = settings.getInt("toneplayermode",settings.tonePlayerMode);
			settings.playDisc = settings.getInt("playdisc", settings.playDisc);
			settings.idleSeconds = settings.getLong("idleseconds", settings.idleSeconds);
			settings.usePcmu = settings.getInt("usepcmu",settings.usePcmu);
			settings.usePcmu = settings.getInt("use_pcmu",settings.usePcmu);
			settings.usePcma = settings.getInt("usepcma",settings.usePcma);
			settings.usePcma = settings.getInt("use_pcma",settings.usePcma);
			settings.useH264 = settings.getInt("use_h264",settings.useH264);
			settings.useH265 = settings.getInt("use_h265",settings.useH265);
			settings.useH261 = settings.getInt("use_h261",settings.useH261);
			settings.useH263 = settings.getInt("use_h263",settings.useH263);
			settings.useMpeg4 = settings.getInt("use_mpeg4",settings.useMpeg4);
			settings.useMpeg2 = settings.getInt("use_mpeg2",settings.useMpeg2);
			settings.useMpeg1 = settings.getInt("use_mpeg1",settings.useMpeg1);
			settings.useVp8 = settings.getInt("use_v8",settings.useVp8);
			settings.useVp8 = settings.getInt("use_vp8",settings.useVp8);
			settings.useVp9 = settings.getInt("use_v9",settings.useVp9);
			settings.useVp9 = settings.getInt("use_vp9",settings.useVp9);
			settings.useTheora = settings.getInt("use_theora",settings.useTheora);
			settings.maxJitterPackets = settings.getInt("maxjitterpackets", settings.maxJitterPackets);
			settings.codecRetry = settings.getBoolean("codecretry",settings.codecRetry);
			// redialonfail defaults to 2, which changes nothing. 0 caps allowRecall at 1 and 1
			// raises it to at least 3; the allowrecall key then overrides both.
			int redialonfail = settings.getInt("redialonfail", 2);
			if(redialonfail==0) {
				if(settings.allowRecall>1)
					settings.allowRecall=1;
			}
			else if(redialonfail==1) {
				if(settings.allowRecall<3)
					settings.allowRecall=3;
			}
			settings.allowRecall = settings.getInt("allowrecall",settings.allowRecall);
			settings.jitterSize = settings.getInt("jittersize",settings.jitterSize);
			// Jitter sizes outside 0 to 6 are replaced by 3.
			if((settings.jitterSize<0)||(settings.jitterSize>6))
				settings.jitterSize = 3;
			settings.allowSpeedup = settings.getInt("allowspeedup",settings.allowSpeedup);
			settings.allowFirstDrop = settings.getInt("allowfirstdrop",settings.allowFirstDrop);
			settings.rtpPort = settings.getInt("rtpport", settings.rtpPort);
			settings.incRtpPort = settings.getInt("incrtpport", settings.incRtpPort);
			settings.signalingPort = settings.getInt("signalingport", settings.signalingPort);
			settings.disableWriteToDesktop = settings.getInt("disablewritetodesktop", settings.disableWriteToDesktop);
			settings.natOpenPackets = settings.getInt("natopenpackets", settings.natOpenPackets);
			settings.natOpenPacketsAlways = settings.getInt("natopenpacketsalways", settings.natOpenPacketsAlways);
			settings.streamSoundIsRtp = settings.getInt("streamsoundisrtp", settings.streamSoundIsRtp);
			// Send-media values are read only with a streaming license; without one, a configured
			// destination only produces a warning. "sendmedia_line" overrides "sendmediaout_line".
			if(Settings.streamingLicense>=1) {
				settings.sendMediaType = settings.getInt("sendmedia_type", settings.sendMediaType);
				int intsv = settings.getInt("sendmediaout_line", settings.sendMediaLine);
				intsv = settings.getInt("sendmedia_line", intsv);
				settings.sendMediaLine = intsv;
				settings.sendMediaMarks = settings.getInt("sendmedia_marks", settings.sendMediaMarks);
				settings.sendMediaInConf = settings.getInt("sendmediain_conf", settings.sendMediaInConf);
				settings.sendMediaInTo = settings.getInt("sendmediain_to", settings.sendMediaInTo);
				settings.sendMediaOutTo = settings.getInt("sendmediaout_to", settings.sendMediaOutTo);
				settings.sendMediaFrom = settings.getInt("sendmedia_from", settings.sendMediaFrom);
				settings.sendMediaToIp = settings.getString("sendmedia_to_ip", settings.sendMediaToIp);
				settings.sendMediaSeq = settings.getInt("sendmedia_seq", settings.sendMediaSeq);
			} else if((settings.getString("sendmediain_to", "").length()>0)||(settings.getString("sendmediaout_to", "").length()>0))
				phone.PutToDebugLog(2,"WARNING,streaming not available with this license");
			settings.natOpenPacketType = settings.getInt("natopenpackettype", settings.natOpenPacketType);
			settings.rejectCallsFromUnknown = settings.getInt("rejectcallsfromunknown", settings.rejectCallsFromUnknown);
			settings.rejectCallTo = settings.getInt("rejectcallto", settings.rejectCallTo);
			settings.setRInstance = settings.getInt("setrinstance", settings.setRInstance);
			settings.setInstanceId = settings.getInt("setinstanceid", settings.setInstanceId);
			settings.setRoutePath = settings.getInt("setroutepath", settings.setRoutePath);
			settings.ciscoTest = settings.getInt("ciscotest", settings.ciscoTest);
			// Extra register accounts and old FCM accounts are read only above license level 30.
			if(Settings.licenseLevel>30) {
				settings.extraRegisterAccounts = settings.getString("extraregisteraccounts",settings.extraRegisterAccounts);
				settings.oldFcmAccounts = settings.getString("oldfcmaccounts",settings.oldFcmAccounts);
			}
			settings.acceptSrvExpire = settings.getInt("acceptsrvexpire",settings.acceptSrvExpire);
			settings.registerInterval = settings.getLong("registerinterval", settings.registerInterval);
			settings.actualRegisterExpiresVal = settings.getLong("actualregisterexpires_val", settings.actualRegisterExpiresVal);
			// The divisor is parsed as a float only when the key is present; text that does not
			// parse gives 2.0.
			if(settings.getString("actualregisterexpires_div","").length()>0)
				settings.actualRegisterExpiresDiv = Settings.parseFloat(settings.getString("actualregisterexpires_div",""), 2.0F);
			settings.allowList = settings.getString("allowlist", settings.allowList);
			settings.blfUserList = settings.getString("blfuserlist", settings.blfUserList);
			settings.presenceUserList = settings.getString("presenceuserlist", settings.presenceUserList);
			settings.exContactList = settings.getString("excontactlist", settings.exContactList);
			settings.authType = settings.getInt("authtype", settings.authType);
			settings.newDialogForRefer = settings.getInt("newdialogforrefer", settings.newDialogForRefer);
			settings.useServerDomainForRefer = settings.getInt("useserverdomainforrefer", settings.useServerDomainForRefer);
			settings.allowRecordRouteComma = settings.getInt("allowrecordroutecomma", settings.allowRecordRouteComma);
			settings.rrOrder = settings.getInt("rrorder", settings.rrOrder);
			settings.maxLines = settings.getInt("maxlines",settings.maxLines);
			settings.maxLinesEx = settings.getInt("maxlinesex",settings.maxLinesEx);
			settings.discMode = settings.getInt("discmode", settings.discMode);
			settings.checkLastSdpConnect = settings.getInt("checklastsdpconnect", settings.checkLastSdpConnect);
			settings.transferType = settings.getInt("transfertype", settings.transferType);
			settings.allowReplace = settings.getInt("allowreplace", settings.allowReplace);
			settings.replaceType = settings.getInt("replacetype", settings.replaceType);
			settings.enableDirectCalls = settings.getInt("enabledirectcalls", settings.enableDirectCalls);
			settings.sendRegisterNotifications = settings.getInt("sendregisternotifications", settings.sendRegisterNotifications);
			settings.sendBlockNotifications = settings.getInt("sendblocknotifications", settings.sendBlockNotifications);
			settings.fineTuneHistory = settings.getString("finetunehistory", settings.fineTuneHistory);
			Settings.askForWhitelist = settings.getInt("askforwhitelist", Settings.askForWhitelist);
			Settings.scheduledWakeupStarted = settings.getInt("scheduledwakeupstarted",Settings.scheduledWakeupStarted);
			Settings.serviceClassName = settings.getString("serviceclassname",Settings.serviceClassName);
			Settings.operationMode = settings.getInt("operation_mode",Settings.operationMode);
			Settings.runService = settings.getInt("runservice", Settings.runService);
			Settings.scheduledWakeup = settings.getInt("scheduledwakeup",Settings.scheduledWakeup);
			settings.dtmfPayload = settings.getInt("dtmfpayload", settings.dtmfPayload);
			settings.checkViaAddress = settings.getInt("checkviaaddress", settings.checkViaAddress);
			settings.audioBufferLength = settings.getInt("audiobufferlength",settings.audioBufferLength);
			settings.enableAudioStreams = settings.getInt("enableaudiostreams",settings.enableAudioStreams);
			settings.debugStreaming = settings.getInt("debugstreaming",settings.debugStreaming);
			settings.hideUsernamePwdInput = settings.getBoolean("hideusernamepwdinput",settings.hideUsernamePwdInput);
			settings.transferDelay = settings.getInt("transferdelay",settings.transferDelay);
			settings.transferWithReplace = settings.getInt("transferwithreplace", settings.transferWithReplace);
			settings.transferWithReplace = settings.getInt("transfwithreplace", settings.transferWithReplace);
			settings.inverseTransfer = settings.getInt("inversetransfer", settings.inverseTransfer);
			settings.disconIncomingRefer = settings.getInt("disconincomingrefer", settings.disconIncomingRefer);
			settings.subscribeForTransfer = settings.getInt("subscribefortransfer", settings.subscribeForTransfer);
			Settings.webrtcServerAddress = settings.getString("webrtcserveraddress", Settings.webrtcServerAddress);
			settings.videoBandwidth = settings.getInt("video_bandwidth", settings.videoBandwidth);
			settings.videoWidth = settings.getInt("video_width", settings.videoWidth);
			settings.videoHeight = settings.getInt("video_height", settings.videoHeight);
			settings.videoMinWidth = settings.getInt("video_min_width", settings.videoMinWidth);
			settings.videoMinHeight = settings.getInt("video_min_height", settings.videoMinHeight);
			settings.videoMaxWidth = settings.getInt("video_max_width", settings.videoMaxWidth);
			settings.videoMaxHeight = settings.getInt("video_max_height", settings.videoMaxHeight);
			settings.videoRecordPort = settings.getInt("video_port_ffmpegsendto", settings.videoRecordPort);
			settings.videoPlayPort = settings.getInt("video_port_ffplaylisten", settings.videoPlayPort);
			settings.holdOnTransfer = settings.getInt("holdontransfer", settings.holdOnTransfer);
			settings.unholdOnTransfer = settings.getInt("unholdontransfer", settings.unholdOnTransfer);
			settings.waitForTransferNotify = settings.getInt("waitfortransfernotify", settings.waitForTransferNotify);
			settings.holdType = settings.getInt("holdtypeonhold", settings.holdType);
			settings.holdType = settings.getInt("holdtype", settings.holdType);
			settings.muteOnHold = settings.getInt("muteonhold", settings.muteOnHold);
			settings.holdExplicite = settings.getInt("holdexplicite", settings.holdExplicite);
			settings.defMute = settings.getInt("defmute", settings.defMute);
			settings.defSetMuted = settings.getInt("defsetmuted", settings.defSetMuted);
			settings.defSetHolded = settings.getInt("defsetholded", settings.defSetHolded);
			settings.defSetHoldedVideo = settings.getInt("defsetholdedvideo", settings.defSetHoldedVideo);
			settings.keepVideoSdpOnHold = settings.getInt("keepvideosdponhold", settings.keepVideoSdpOnHold);
			Settings.allowCallRedirect = settings.getInt("allowcallredirect", Settings.allowCallRedirect);
			Settings.upnpNat = settings.getInt("upnpnat", Settings.upnpNat);
			Settings.checkVolumeLevel = settings.getInt("checkvolumelevel", Settings.checkVolumeLevel);
			Settings.useCommDevice = settings.getInt("usecommdevice", Settings.useCommDevice);
			// The communication-device setting picks a starting focus mode: 0 gives focus 1 and 1
			// gives focus 2. The "focusaudio" key read later overrides it.
			if (Settings.useCommDevice == 0)
				settings.focusAudio = 1;
			if (Settings.useCommDevice == 1)
				settings.focusAudio = 2;
			// An unset (negative) value gets a build-type default: 1 for desktop, server, iOS and
			// embedded builds, and 0 for browser, SDK and WebRTC builds. The key read next can
			// override it.
			if(Settings.disableSameCall<0) {
				if((Settings.isDesktopBuild)||(Settings.isServerBuild))
					Settings.disableSameCall = 1;
				else if((Settings.isBrowserBuild)||(Settings.isSdkBuild)||(Settings.isWebRtcBuild))
					Settings.disableSameCall = 0;
				else if((Settings.isIosBuild)||(Settings.isEmbeddedBuild))
					Settings.disableSameCall = 1;
			}
			Settings.disableSameCall = settings.getInt("disablesamecall", Settings.disableSameCall);
			settings.forceReregister = settings.getInt("forcereregister", settings.forceReregister);
			settings.searchForLocalAddress = settings.getInt("searchforlocaladdress", settings.searchForLocalAddress);
			settings.acceptHoldChange = settings.getInt("acceptholdchange", settings.acceptHoldChange);
			settings.addContactToRoute = settings.getInt("addcontacttoroute", settings.addContactToRoute);
			settings.httpContentLength = settings.getInt("httpcontentlength", settings.httpContentLength);
			settings.playbackStreamFormat = settings.getInt("playbacksteamformat", settings.playbackStreamFormat);
			settings.realtimePlayback = settings.getInt("realtimeplayback", settings.realtimePlayback);
			settings.voiceRecording = settings.getInt("voicerecording", settings.voiceRecording);
			// Voice recording needs license level 30 and a voice-record license; otherwise it is
			// turned off with a warning.
			if(settings.voiceRecording>0) {
				if((Settings.licenseLevel<30) || (Settings.voiceRecordLicense<1)) {
					settings.voiceRecording = 0;
					phone.PutToDebugLog(2,"WARNING,voice record not available with this license");
				}
			}
			// lastepvoicerecording stores the last explicitly configured value. With the key
			// present, a changed value is saved. Without it, the saved value is loaded and, if it
			// is below 1 and differs from the current value, replaced by the current one. For
			// example, no key, saved 0 and current 1 saves 1.
			if(settings.getString("voicerecording","").length()>0) {
				if(settings.lastEpVoiceRecording!=settings.voiceRecording) {
					settings.lastEpVoiceRecording = settings.voiceRecording;
					settings.saveInt("lastepvoicerecording", settings.lastEpVoiceRecording);
				}
			} else {
				settings.lastEpVoiceRecording = settings.getInt("lastepvoicerecording", settings.lastEpVoiceRecording);
				if((settings.lastEpVoiceRecording<1) && (settings.lastEpVoiceRecording!=settings.voiceRecording)) {
					settings.lastEpVoiceRecording = settings.voiceRecording;
					settings.saveInt("lastepvoicerecording", settings.lastEpVoiceRecording);
				}
			}
			settings.keepRecFiles = settings.getInt("keeprecfiles", settings.keepRecFiles);
			// On Android an explicit androidvoicerecording key sets the value to 1 or 0, after the
			// license check above.
			if(Settings.isAndroid) {
				if(settings.getString("androidvoicerecording","").length()>0) {
					boolean adevrec = settings.getBoolean("androidvoicerecording", false);
					if(adevrec)
						settings.voiceRecording = 1;
					else
						settings.voiceRecording = 0;
				}
			}
			String voicerecup = settings.getString("voicerecupload","").trim();
			if(voicerecup.length()>0)
				settings.setVoiceRecUpload(voicerecup);
			settings.voiceRecFormat = settings.getInt("voicerecformat", settings.voiceRecFormat);
			settings.syncVoiceRec = settings.getInt("syncvoicerec", settings.syncVoiceRec);
			settings.maxVoiceRecDiff = settings.getInt("maxvoicerecdiff", settings.maxVoiceRecDiff);
			// Synchronised recording needs audio streams at level 3 or more and is otherwise off.
			if(settings.enableAudioStreams<3)
				settings.syncVoiceRec = 0;
			settings.voiceRecordingBuff = settings.getInt("voicerecordingbuff", settings.voiceRecordingBuff);
			settings.voiceRecFilename = settings.getInt("voicerecfilename", settings.voiceRecFilename);
			settings.voiceRecordingUploadSec = settings.getInt("voicerecordinguploadsec", settings.voiceRecordingUploadSec);
			settings.uploadRetry = settings.getInt("ftpretry", settings.uploadRetry);
			settings.uploadRetry = settings.getInt("uploadretry", settings.uploadRetry);
			settings.httpUploadMode = settings.getInt("httpuploadmode", settings.httpUploadMode);
			settings.voiceRecFilenamePrefix = settings.getString("voicerecfilenameprefix", settings.voiceRecFilenamePrefix);
			settings.voiceRecFtpAddr = settings.getString("voicerecftp_addr", settings.voiceRecFtpAddr).trim();
			settings.voiceRecHttpAddr = settings.getString("voicerechttp_addr", settings.voiceRecHttpAddr).trim();
			settings.httpRecStreaming = settings.getInt("httprecstreaming", settings.httpRecStreaming);
			settings.waitForUnregister = settings.getLong("waitforunregister", settings.waitForUnregister);
			settings.unregExtAccounts = settings.getInt("unregextraccounts", settings.unregExtAccounts);
			settings.clearCredentialsOnUnreg = settings.getInt("clearcredentialsonunreg", settings.clearCredentialsOnUnreg);
			settings.disconUnregister = settings.getInt("disconunregister", settings.disconUnregister);
			settings.callerIdDisplay = settings.getInt("calleriddisplay", settings.callerIdDisplay);
			Settings.autoUnregister = settings.getLong("autounregister", Settings.autoUnregister);
			settings.rejectAction = settings.getInt("rejectaction", settings.rejectAction);
			settings.useHttpProxy = settings.getInt("usehttpproxy", settings.useHttpProxy);
			settings.useHttpProxy = settings.getInt("use_httpproxy", settings.useHttpProxy);
			settings.httpMode = settings.getInt("httpmode", settings.httpMode);
			settings.favorizeContactAddr = settings.getInt("favorizecontactaddr", settings.favorizeContactAddr);
			settings.fixTheContactPort = settings.getInt("fixthecontactport", settings.fixTheContactPort);
			settings.checkTargetBranch = settings.getInt("checktargetbranch", settings.checkTargetBranch);
			settings.contactAddress = settings.getInt("contactaddress", settings.contactAddress);
			settings.contactAddressTransport = settings.getInt("contactaddresstransport", settings.contactAddressTransport);
			settings.contactAddressFailback = settings.getInt("contactaddressfailback", settings.contactAddressFailback);
			settings.unbindBeforeReregister = settings.getInt("unbindbeforereregister", settings.unbindBeforeReregister);
			settings.audioQueueMaxSize = settings.getInt("audioqueuemaxsize", settings.audioQueueMaxSize);
			settings.audioRecThread = settings.getInt("audiorecthread",settings.audioRecThread);
			settings.audioPlayThread = settings.getInt("audioplaythread",settings.audioPlayThread);
			settings.audioPlayThread2 = settings.getInt("audioplaythread2",settings.audioPlayThread2);
			settings.asyncAudioOpen = settings.getInt("asyncaudioopen",settings.asyncAudioOpen);
			settings.disconOnTransfer = settings.getInt("discontransfer", settings.disconOnTransfer);
			settings.allowVendorServices = settings.getInt("allowmizuservices", settings.allowVendorServices);
			settings.networkChecks = settings.getInt("networkchecks", settings.networkChecks);
			settings.networkChecksDomain = settings.getString("networkchecksdomain",settings.networkChecksDomain);
			settings.checkSubscriptionState = settings.getInt("checksubscriptionstate", settings.checkSubscriptionState);
			settings.ackForAuthRequest = settings.getInt("ackforauthrequest", settings.ackForAuthRequest);
			settings.timer1 = settings.getLong("timer", settings.timer1);
			settings.timer2 = settings.getLong("timer2", settings.timer2);
			settings.timer3 = settings.getLong("timer3", settings.timer3);
			// Timers below 1 become 10, and timer2 must also not exceed 1000. Any timer2 other
			// than 10 sets the idle timeout to 12000 ms per unit, so 5 gives 60000; the idletimeut
			// key read later can still override it.
			if(settings.timer1<1)
				settings.timer1 = 10;
			if(settings.timer3<1)
				settings.timer3 = 10;
			if((settings.timer2<1) ||(settings.timer2>1000))
				settings.timer2 = 10;
			if(settings.timer2 != 10)
				settings.idleTimeout = 12000L*settings.timer2;
			settings.mainLogicWaitMultiplier = settings.getInt("mainlogicwaitmultiplier", settings.mainLogicWaitMultiplier);
			settings.audioRecorder = settings.getInt("audiorecorder",settings.audioRecorder);
			settings.useRoutingApi = settings.getInt("useroutingapi",settings.useRoutingApi);
			settings.audioPlayer = settings.getInt("audioplayer",settings.audioPlayer);
			settings.speakerphonePlayer = settings.getInt("speakerphoneplayer",settings.speakerphonePlayer);
			settings.speakerphoneOutput = settings.getInt("speakerphoneoutput",settings.speakerphoneOutput);
			settings.incomingCallAlert = settings.getInt("incomingcallalert",settings.incomingCallAlert);
			settings.forceWifi = settings.getInt("forcewifi",settings.forceWifi);
			settings.honorDataSaver = settings.getInt("honordatasaver",settings.honorDataSaver);
			settings.honorDnd = settings.getInt("honordnd", settings.honorDnd);
			settings.dndExceptions = settings.getString("dndexceptions", settings.dndExceptions);
			settings.honorAirplane = settings.getInt("honorairplan", settings.honorAirplane);
			settings.aSpeakerMode = settings.getInt("aspeakermode", settings.aSpeakerMode);
			settings.autoUseBluetooth = settings.getInt("autousebluetooth", settings.autoUseBluetooth);
			settings.acceptHeader = settings.getString("acceptheader", settings.acceptHeader);
			settings.allowEventsHeader = settings.getString("alloweventsheader", settings.allowEventsHeader);
			Settings.charsetSip = settings.getString("charset",Settings.charsetSip);
			Settings.charsetSip = settings.getString("charset_sip",Settings.charsetSip);
			Settings.charsetBytes = settings.getString("charset_bytes", Settings.charsetBytes);
			Settings.charsetMedia = settings.getString("charset_media", Settings.charsetMedia);
			// An unsupported charset falls back to UTF-8, or to ISO-8859-1 when UTF-8 itself was
			// named; if that also fails, the value is cleared. Charset.isSupported throws for
			// illegal names; that is caught and logged, and the original value stays.
			if(Settings.charsetSip.length()>0) {
				try {
					if(!Charset.isSupported(Settings.charsetSip)) {
						if(!Settings.charsetSip.equalsIgnoreCase("UTF-8"))
							Settings.charsetSip = "UTF-8";
						else
							Settings.charsetSip = "ISO-8859-1";
						if(!Charset.isSupported(Settings.charsetSip))
							Settings.charsetSip = "";
					}
				} catch (Throwable e) {
					settings.logThrowable(5, "phone.charset_sip not supported", e);
				}
			}
			// Same fallback for the byte charset; charsetMedia gets no such check here.
			if(Settings.charsetBytes.length()>0) {
				try {
					if(!Charset.isSupported(Settings.charsetBytes)) {
						if(!Settings.charsetBytes.equalsIgnoreCase("UTF-8"))
							Settings.charsetBytes = "UTF-8";
						else
							Settings.charsetBytes = "ISO-8859-1";
						if(!Charset.isSupported(Settings.charsetBytes))
							Settings.charsetBytes = "";
					}
				} catch (Throwable e) {
					settings.logThrowable(5, "phone.charset_bytes not supported", e);
				}
			}
			settings.focusAudio = settings.getInt("focusaudio", settings.focusAudio);
			settings.speakerMode = settings.getInt("speakermode", settings.speakerMode);
			settings.enableRtcp = settings.getBoolean("enablertcp", settings.enableRtcp);
			settings.enableRtcp = settings.getBoolean("rtcp", settings.enableRtcp);
			settings.enablePrack = settings.getBoolean("enableprack", settings.enablePrack);
			settings.enablePrack = settings.getBoolean("prack", settings.enablePrack);
			settings.sessionId = settings.getInt("sessionid", settings.sessionId);
			settings.sessionId = settings.getInt("sendsessionid", settings.sessionId);
			settings.sendRegistrationEvent = settings.getBoolean("sendregistrationevent", settings.sendRegistrationEvent);
			Settings.alternateLocalPorts = settings.getString("alternatelocalports", Settings.alternateLocalPorts);
			settings.hasConnect = settings.getBoolean("hasconnect", settings.hasConnect);
			Settings.hasGui = settings.getBoolean("hasgui", Settings.hasGui);
			settings.localAddrFromSock = settings.getInt("localaddrfromsock", settings.localAddrFromSock);
			settings.udpConnect = settings.getInt("udpconnect", settings.udpConnect);
			settings.optionsAnswer = settings.getInt("optionsanswer", settings.optionsAnswer);
			settings.voicemail = settings.getInt("voicemail", settings.voicemail);
			settings.voicemailFailed = settings.getInt("voicemailfailed", settings.voicemailFailed);
			int triki = settings.getInt("adbtlc",0);
			if(triki==741)
				phone.API_SetBChange();
			else if(triki==914)
				phone.API_SetAChange();
			// Voicemail needs license level 30.
			if(Settings.licenseLevel<30)
				settings.voicemail = 0;
			Settings.voicemailNumber = settings.getString("voicemailnum", Settings.voicemailNumber);
			settings.mustConnect = settings.getBoolean("mustconnect", settings.mustConnect);
			settings.preferUserSettings = settings.getBoolean("preferusersettings", settings.preferUserSettings);
			settings.hasHold = settings.getBoolean("hashold", settings.hasHold);
			settings.hasMute = settings.getBoolean("hasmute", settings.hasMute);
			settings.checkSrvRecords = settings.getInt("checksrvrecords", settings.checkSrvRecords);
			settings.checkMultiARecords = settings.getInt("checkmultiarecords", settings.checkMultiARecords);
			settings.dnsCanFailover = settings.getInt("dnscanfailower", settings.dnsCanFailover);
			settings.dnsCanFailover = settings.getInt("srvcanfailower", settings.dnsCanFailover);
			settings.srvAllWeight = settings.getInt("srvallweight", settings.srvAllWeight);
			settings.hasRedial = settings.getBoolean("hasredial", settings.hasRedial);
			settings.refreshMixers = settings.getInt("refreshmixers", settings.refreshMixers);
			settings.mediaOpenRst = settings.getInt("mediaopenrst", settings.mediaOpenRst);
			settings.mediaOpenTimeout = settings.getLong("mediaopentimeout", settings.mediaOpenTimeout);
			settings.useAudioDevicePlayback = settings.getBoolean("useaudiodeviceplayback", settings.useAudioDevicePlayback);
			settings.checkMicrophone = settings.getInt("checkmicrophone", settings.checkMicrophone);
			// checkMicrophone 2 forces the audio-device recorder on and -1 forces it off; other
			// values keep the current choice.
			if(settings.checkMicrophone==2)
				settings.useAudioDeviceRecord = true;
			else if(settings.checkMicrophone==-1)
				settings.useAudioDeviceRecord = false;
			// An explicit useaudiodevicerecord key is handled in two ways. The numbers -1, 0, 1
			// and 2 set both fields: -1 means off with checkMicrophone 0, and 0, 1 and 2 mean on
			// with that checkMicrophone value. "true" or "false" only keep checkMicrophone
			// consistent: on turns -1 into 0, and off turns 2 into 1.
			if(settings.getString("useaudiodevicerecord","").length()>0) {
				settings.useAudioDeviceRecord = settings.getBoolean("useaudiodevicerecord", settings.useAudioDeviceRecord);
				String udrc = settings.getString("useaudiodevicerecord", "");
				if ((!udrc.equalsIgnoreCase("false")) && (!udrc.equalsIgnoreCase("true"))) {
					if(udrc.equals("-1") || udrc.equals("0") || udrc.equals("1") || udrc.equals("2")) {
						switch(Settings.parseInt(udrc, -2)) {
							case -1:
								settings.useAudioDeviceRecord = false;
								settings.checkMicrophone = 0;
								break;
							case 0:
								settings.useAudioDeviceRecord = true;
								settings.checkMicrophone = 0;
								break;
							case 1:
								settings.useAudioDeviceRecord = true;
								settings.checkMicrophone = 1;
								break;
							case 2:
								settings.useAudioDeviceRecord = true;
								settings.checkMicrophone = 2;
								break;
						}
					}
				} else
				if(settings.useAudioDeviceRecord) {
					if(settings.checkMicrophone==-1)
						settings.checkMicrophone = 0;
				} else {
					if(settings.checkMicrophone==2)
						settings.checkMicrophone = 1;
				}
			}
			settings.hasConference = settings.getBoolean("hasconference", settings.hasConference);
			settings.conferenceAddAllLines = settings.getInt("conference_addalllines", settings.conferenceAddAllLines);
			settings.conferenceTrackLines = settings.getInt("conference_tracklines", settings.conferenceTrackLines);
			settings.hasAudio = settings.getBoolean("hasaudio", settings.hasAudio);
			Settings.logToConsole = settings.getInt("logtoconsole", Settings.logToConsole);
			Settings.logcat = settings.getBoolean("logcat", Settings.logcat);
			Settings.systemOut = settings.getBoolean("systemout",Settings.systemOut);
			Settings.logQueueSize = settings.getInt("logquesize", Settings.logQueueSize);
			settings.changeAudioDevImmediate = settings.getBoolean("changeaudiodevimmediate", settings.changeAudioDevImmediate);
			settings.autoAcceptPresenceRequests = settings.getInt("autoacceptpresencrequests", settings.autoAcceptPresenceRequests);
			settings.forceGc = settings.getInt("forcegc", settings.forceGc);
			settings.invRecordRoute = settings.getBoolean("invrecordroute",settings.invRecordRoute);
			settings.changeSpToRing = settings.getInt("changesptoring",settings.changeSpToRing);
			settings.ringCode = settings.getInt("ringcode",settings.ringCode);
			Settings.sendSessionProgress = settings.getInt("sendsessionprogress",Settings.sendSessionProgress);
			settings.discCode = settings.getInt("disccode", settings.discCode);
			settings.disableLocalhostQuery = settings.getInt("disablelocalhostquery", settings.disableLocalhostQuery);
			settings.userRejectDiscCode = settings.getInt("userrejectdisccode",settings.userRejectDiscCode);
			settings.keepAliveInterval = settings.getLong("keepaliveival", settings.keepAliveInterval);
			// sipkeepalive defaults to true; false turns keep-alive off by setting the interval to
			// 0.
			if(!settings.getBoolean("sipkeepalive",true))
				settings.keepAliveInterval = 0;
			settings.rtpKeepAliveInterval = settings.getLong("rtpkeepaliveival",settings.rtpKeepAliveInterval);
			settings.rtpKeepAliveMultiplier = settings.getLong("rtpkeepalivemultiplier", settings.rtpKeepAliveMultiplier);
			settings.keepAliveType = settings.getInt("keepalivetype", settings.keepAliveType);
			settings.reconnectOnNoKeepAlive = settings.getInt("reconnectonnokeepalive", settings.reconnectOnNoKeepAlive);
			settings.presenceExpire = settings.getLong("presenceexpiresec", settings.presenceExpire);
			settings.presenceExpire = settings.getLong("presenceexpire", settings.presenceExpire);
			// "ringtimeout" is read after the other alias and wins.
			settings.ringTimeout = settings.getLong("ringtimeot", settings.ringTimeout);
			settings.ringTimeout = settings.getLong("ringtimeout", settings.ringTimeout);
			settings.callTimeout = settings.getLong("calltimeout",settings.callTimeout);
			// A call timeout below 1 means an 18-hour limit, 64,800,000 ms, which still fits in an
			// int; otherwise the timeout itself is the limit.
			if(settings.callTimeout<1)
				settings.maxCallDuration = 3600*1000*18 /*18h*/;
			else
				settings.maxCallDuration = settings.callTimeout;
			settings.idleTimeout = settings.getLong("idletimeut",settings.idleTimeout);
			// Four aliases are read in turn, and the last one present wins.
			settings.incomingCallPopup = settings.getInt("hasincomigcall", settings.incomingCallPopup);
			settings.incomingCallPopup = settings.getInt("hasincomingcall", settings.incomingCallPopup);
			settings.incomingCallPopup = settings.getInt("hasincomingcallpopup", settings.incomingCallPopup);
			settings.incomingCallPopup = settings.getInt("incomingcallpopup", settings.incomingCallPopup);
			settings.hasLogo = settings.getBoolean("haslogo", settings.hasLogo);
			settings.stereoMode = settings.getBoolean("stereomode",settings.stereoMode);
			settings.startRecordingFirst = settings.getBoolean("startrecordingfirst",settings.startRecordingFirst);
			settings.enableAecOnMac = settings.getBoolean("enableaeconmac", settings.enableAecOnMac);
			settings.opusOnMac32Bit = settings.getBoolean("opusonmac32bit", settings.opusOnMac32Bit);
			settings.sendRtpOnMuted = settings.getBoolean("sendrtponmuted",settings.sendRtpOnMuted);
			settings.checkHeadset = settings.getBoolean("checkheadset",settings.checkHeadset);
			Settings.fcmSent = settings.getInt("fcmsent",Settings.fcmSent);
			settings.sendRtpOnFailed = settings.getInt("sendrtponfailed",settings.sendRtpOnFailed);
			settings.sendRtpOnDisabled = settings.getInt("sendrtpondisabled",settings.sendRtpOnDisabled);
			settings.getString("messagedlg","");
			settings.sendMac = settings.getBoolean("sendmac",settings.sendMac);
			settings.sendSipLine = settings.getString("sendsipline",settings.sendSipLine);
			settings.ringtone = settings.getString("ringtone", settings.ringtone);
			settings.ringtoneOut = settings.getString("ringtoneout", settings.ringtoneOut);
			settings.playDtmfSound = settings.getInt("playdtmfsound", settings.playDtmfSound);
			settings.beepOnConnect = settings.getInt("beeponconnect", settings.beepOnConnect);
			settings.beepOnIncoming = settings.getInt("beeponincoming", settings.beepOnIncoming);
			settings.ringInCall = settings.getInt("ringincall",settings.ringInCall);
			settings.geolocation = settings.getInt("geolocation",settings.geolocation);
			settings.altExternPublicIp = settings.getInt("altexternpublicip",settings.altExternPublicIp);
			settings.extCheckLocalIp = settings.getInt("extchecklocalip",settings.extCheckLocalIp);
			settings.beepType = settings.getInt("beeptype", settings.beepType);
			settings.vadStatInterval = settings.getLong("vadstat_ival",settings.vadStatInterval);
			settings.enableNoMicVoiceWarning = settings.getInt("enablenomicvoicewarning",settings.enableNoMicVoiceWarning);
			settings.vadStat = settings.getInt("vadstat",settings.vadStat);
			// A vadStat of 1 becomes 2 on devices above level 1500. A vadStat above 1 then raises
			// vad to 4, unless vad is already 4 or more or is exactly 1. The vad keys read
			// afterwards override this.
			if((settings.vadStat == 1)&&(settings.getDeviceLevel()>1500))
				settings.vadStat = 2;
		    if((settings.vadStat > 1)&&(settings.vad<4)&&(settings.vad!=1))
		        settings.vad = 4;
			settings.vad = settings.getInt("alwaysvad",settings.vad);
			settings.vad = settings.getInt("vad",settings.vad);
			settings.forceVad = settings.getInt("forcevad",settings.forceVad);
			settings.vadByLine = settings.getInt("vadbyline", settings.vadByLine);
			settings.proximitySensor = settings.getInt("proximitysensor",settings.proximitySensor);
			settings.plc = settings.getBoolean("plc",settings.plc);
			settings.aec = settings.getInt("aec",settings.aec);
			// aec2 defaults to 1. Below 1 it turns fast AEC off; above 1 it sets fast AEC to 2,
			// and above 2 it also sets the volume mode to 2. At exactly 1, an aec above 2 sets
			// fast AEC to 2. A fast AEC of 1 with aec on but not usable becomes 2.
			int aec2 = settings.getInt("aec2",1);
			if(aec2<1) {
				settings.aecFast = 0;
			} else if(aec2>1) {
				settings.aecFast = 2;
				if(aec2>2)
					settings.aecVolume = 2;
			} else if(settings.aec>2)
			    	settings.aecFast = 2;
			if((settings.aecFast==1)&&(settings.aec>0)&&(!settings.canUseAec()))
			    	settings.aecFast = 2;
			// The explicit aec_fast key overrides the derived value, and a fast value of 1 drops
			// to 0 when aec is off.
			settings.aecFast = settings.getInt("aec_fast", settings.aecFast);
			settings.aecVolume = settings.getInt("aec_volume",settings.aecVolume);
			if((settings.aec<1)&&(settings.aecFast==1))
				settings.aecFast = 0;
			settings.denoise = settings.getInt("denoise",settings.denoise);
			settings.silenceSupress = settings.getInt("silencesupress",settings.silenceSupress);
			// -1 means automatic: off, unless the device level is above 1000, the network level is
			// below 1 and the force value is not 0. The force value read next then decides: 0
			// means off, 1 means on, and other values keep the result.
			if(settings.silenceSupress==-1) {
			    settings.silenceSupress = 0;
			    if((settings.getDeviceLevel()>1000)&&(settings.getNetworkLevel()<1) && (settings.silenceSupressForce != 0)) {
				phone.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
				settings.silenceSupress = 1;
			    }
			}
			settings.silenceSupressForce = settings.getInt("silencesupressforce", settings.silenceSupressForce);
			if(settings.silenceSupressForce==0)
			    settings.silenceSupress = 0;
			else if(settings.silenceSupressForce==1)
			    settings.silenceSupress = 1;
			// The performance level is raised to 3 on devices above level 2000.
			if((Settings.performanceLevel<3) && (settings.getDeviceLevel()>2000)) {
			    Settings.performanceLevel = 3;
			}
			settings.agc = settings.getInt("agc",settings.agc);
			settings.denoise = settings.getInt("denoise",settings.denoise);
			// Fast silence suppression defaults to the silence suppression value just computed.
			settings.silenceSupressFast = settings.getInt("silencesupress_fast",settings.silenceSupress);
			settings.agc = settings.getInt("agc",settings.agc);
			settings.agcFast = settings.getInt("agc_fast",settings.agcFast);
			// Without usable AEC, and with aec below 3, all four processing values are switched
			// off.
			if((settings.aec<3) && (!settings.canUseAec())) {
				phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 0");
				settings.aec = 0;
				settings.denoise = 0;
				settings.silenceSupress = 0;
				settings.agc = 0;
			}
			settings.codecFrameCount = settings.getInt("codecframecount", settings.codecFrameCount);
			settings.useLastRecvFrameCount = settings.getInt("uselastrecvframecount", settings.useLastRecvFrameCount);
			settings.ptime = settings.getInt("ptime", settings.ptime);
			settings.incCodecFrameCount = settings.getInt("inccodecframecount", settings.incCodecFrameCount);
			settings.incCodecFrameCountHttp = settings.getInt("inccodecframecounthttp", settings.incCodecFrameCountHttp);
			settings.autoServerSelect = settings.getBoolean("autoserverselect", settings.autoServerSelect);
			settings.hasVolume = settings.getInt("hasvolume", settings.hasVolume);
			// The text key overrides hasVolume: "false" gives 0 and "true" gives at least 1.
			String dispvol = settings.getString("displayvolumecontrols", "");
			if(dispvol.equalsIgnoreCase("false"))
				settings.hasVolume = 0;
			else if(dispvol.equalsIgnoreCase("true")) {
				if(settings.hasVolume<1)
					settings.hasVolume = 1;
			}
			// Both keys default to -2, which marks "not present". "textmessaging" wins when it is
			// -1 or more; otherwise a "haschat" value of 0 to 4 is mapped, so haschat 2 alone
			// gives 5. If neither key is present, the value stays as it was.
			int ochat = settings.getInt("haschat",-2);
			int nchat = settings.getInt("textmessaging",-2);
			// the older "haschat" values are mapped to "textmessaging" values
			if(nchat>=-1)
			    Settings.textMessaging = nchat;
			else if(ochat>=0) {
				switch(ochat) {
				case 0:Settings.textMessaging = 0; break;
				case 1:Settings.textMessaging = 3; break;
				case 2:Settings.textMessaging = 5; break;
				case 3:Settings.textMessaging = 6; break;
				case 4:Settings.textMessaging = -1; break;
				}
			}
			Settings.displayChat = settings.getInt("displaychat",Settings.displayChat);
			// A negative (unset) display setting gets a default: 1 for chat builds, and 0 without
			// a GUI, on mobile builds or on Android. In other cases it stays negative.
			if (Settings.displayChat < 0) {
				if (Settings.isChatBuild)
					Settings.displayChat = 1;
				else if ((!Settings.hasGui) || (Settings.isMobileBuild) || (Settings.isAndroid))
					Settings.displayChat = 0;
			}
			settings.hasCall = settings.getInt("hascall", settings.hasCall);
			settings.volumeIcons = settings.getInt("volumeicons", settings.volumeIcons);
			settings.pwdEncrypted = settings.getInt("pwdencrypted", settings.pwdEncrypted);
			Settings.encryptionMethod = settings.getInt("encryptionmethod",Settings.encryptionMethod);
			Settings.encryptionSeries = settings.getInt("encryptionseries",Settings.encryptionSeries);
			// Encryption series above 1 are applied right away.
			if(Settings.encryptionSeries>1)
				settings.applyEncryptionSeries();
			settings.aecRecBuffCount = settings.getInt("aecrecbuffcount", settings.aecRecBuffCount);
			settings.stats = settings.getInt("stats", settings.stats);
			settings.stats = settings.getInt("jsscripstats",settings.stats);
			settings.rtpStat = settings.getInt("rtpstat", settings.rtpStat);
			settings.sipMsgNotifications = settings.getInt("sipmsgnotifications", settings.sipMsgNotifications);
			settings.quariviaToJsMode = settings.getInt("webphonetojsmode",settings.quariviaToJsMode);
			settings.keepDeviceAwakeInCall = settings.getInt("keepdeviceawakeincall", settings.keepDeviceAwakeInCall);
			settings.httpSessionTimeout = settings.getLong("httpsessiontimeout", settings.httpSessionTimeout);
			settings.aecFilterLength = settings.getInt("aecfilterlength",settings.aecFilterLength);
			settings.playSideAec = settings.getInt("playsideaec",settings.playSideAec);
			settings.checkIfSdpReceived = settings.getInt("checkifsdpreceived",settings.checkIfSdpReceived);
			settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);
			settings.asyncFileSave = settings.getInt("asyncfilesave", settings.asyncFileSave);
			if(settings.autoCfgSave == 0) {
			}
			settings.unlockPhone = settings.getBoolean("unlockphone", settings.unlockPhone);
			settings.multilineGui = settings.getBoolean("multilinegui", settings.multilineGui);
			settings.handleAppletStop = settings.getBoolean("handleappletstop", settings.handleAppletStop);
			settings.cpuAlwaysPartialLock = settings.getBoolean("cpualwayspartiallock", settings.cpuAlwaysPartialLock);
			settings.cpuPartialLock = settings.getBoolean("cpupartiallock", settings.cpuPartialLock);
			settings.autoMute = settings.getInt("automute", settings.autoMute);
			settings.disableTransferRequests = settings.getInt("disabletransferrequests", settings.disableTransferRequests);
			settings.strictSsrc = settings.getInt("strictssrc", settings.strictSsrc);
			settings.acceptSettingsFromSip = settings.getInt("acceptsettingsfromsip", settings.acceptSettingsFromSip);
			settings.enableAutoAccept = settings.getInt("enableautoaccept",settings.enableAutoAccept);
			// The legacy boolean autoaccept is used only when enableautoaccept is absent: true
			// gives 3 and false gives 1.
			if(settings.getString("autoaccept","").length()>0) {
				if(settings.getString("enableautoaccept","").length()<1) {
					if(settings.getBoolean("autoaccept", false))
						settings.enableAutoAccept = 3;
					else
						settings.enableAutoAccept = 1;
				}
			}
			settings.autoAcceptDelay = settings.getInt("autoacceptdelay", settings.autoAcceptDelay);
			// The header name is lowercased with Settings.locale; "autoacceptheader" is read
			// second and wins.
			settings.autoAcceptHeader = settings.getString("autoacceptsipheader", settings.autoAcceptHeader).toLowerCase(Settings.locale);
			settings.autoAcceptHeader = settings.getString("autoacceptheader", settings.autoAcceptHeader).toLowerCase(Settings.locale);
			settings.autoIgnore = settings.getInt("autoignore", settings.autoIgnore);
			settings.checkNativeCall = settings.getInt("checknativecall", settings.checkNativeCall);
			Settings.nativeCallIntegration = settings.getInt("nativecallintegration",Settings.nativeCallIntegration);
			settings.hideAutoCalls = settings.getInt("hideautocalls", settings.hideAutoCalls);
			settings.hideAutoCalls = settings.getInt("hideautocall", settings.hideAutoCalls);
			settings.useNativeAudio = settings.getInt("usenativeaudio", settings.useNativeAudio);
			settings.preinitWinAudio = settings.getInt("preinitwinaudio", settings.preinitWinAudio);
			Settings.checkVolumeSettings = settings.getInt("checkvolumesettings", Settings.checkVolumeSettings);
			Settings.separateChatDiag=settings.getInt("separatechatdiag", Settings.separateChatDiag);
			Settings.notifyChatId=settings.getInt("nitifychatid", Settings.notifyChatId);
			settings.rejectOnPhoneBusy = settings.getInt("rejectonphonebusy", settings.rejectOnPhoneBusy);
			// Used only when the key is present. The value 3, which is also what text that does
			// not parse gives, is resolved by device level: below 770 gives 0, otherwise 1. 0
			// turns reject-on-busy on and any other value turns it off. The rejectonbusy key read
			// further down overrides this.
			int voipBusy = 3;
			if(settings.getString("rejectonvoipbusy","").length()>0) {
				voipBusy = settings.getInt("rejectonvoipbusy",3);
				if (voipBusy==3) {
					if(settings.getDeviceLevel()<770)
						voipBusy = 0;
					else
						voipBusy = 1;
				}
				if(voipBusy==0) {
					settings.rejectOnBusy = true;
				} else {
					settings.rejectOnBusy = false;
				}
			}
			settings.callForwardOnBusy = settings.getString("callforwardonbusy", settings.callForwardOnBusy).trim();
			settings.callForwardAlways = settings.getString("callforwardalways", settings.callForwardAlways).trim();
			settings.callForwardOnNoAnswer = settings.getString("callforwardonnoanswer", settings.callForwardOnNoAnswer).trim();
			settings.callForwardOnNoAnswerTimeout = settings.getInt("callforwardonnoanswertimeout", settings.callForwardOnNoAnswerTimeout);
			settings.allowTransferNotConnectedCalls = settings.getBoolean("allowtransfernotconnectedcalls", settings.allowTransferNotConnectedCalls);
			settings.rejectOnBusy = settings.getBoolean("rejectonbusy", settings.rejectOnBusy);
			settings.maxSimCalls = settings.getInt("maxsimcalls", settings.maxSimCalls);
			settings.autoHold = settings.getInt("autohold", settings.autoHold);
			settings.detectDtmf = settings.getInt("detectdtmf", settings.detectDtmf);
			// autoanswer_forward, default -1 (ignored), picks a combined answer mode, and each
			// mode clears the fields the others use. 0 and 1 clear forwarding and set auto-answer
			// off or on, 2 forwards always, 3 uses the forward target, and 4 and 5 set autoIgnore
			// to 1 and 2. For mode 2, an existing forward-always target is kept; if there is none,
			// the busy target, then the forward target, then the no-answer target is used.
			int newFWD = settings.getInt("autoanswer_forward", -1);
			if(newFWD>=0) {
				if(newFWD==0) {
					settings.callForwardAlways = "";
					settings.forwardTarget = "";
					settings.callForwardOnNoAnswer = "";
					settings.autoIgnore = 0;
					settings.autoAnswer = false;
					settings.enableAutoAccept = 1;
				} else if(newFWD==1) {
					settings.callForwardAlways = "";
					settings.forwardTarget = "";
					settings.callForwardOnNoAnswer = "";
					settings.autoIgnore = 0;
					settings.autoAnswer = true;
					settings.enableAutoAccept = 3;
				} else if(newFWD==2) {
					if(settings.callForwardAlways.length()<1)
						settings.callForwardAlways=settings.callForwardOnBusy;
					if(settings.callForwardAlways.length()<1)
						settings.callForwardAlways=settings.forwardTarget;
					if(settings.callForwardAlways.length()<1)
						settings.callForwardAlways=settings.callForwardOnNoAnswer;
					settings.forwardTarget = "";
					settings.autoIgnore = 0;
					settings.autoAnswer = false;
					settings.enableAutoAccept = 0;
				} else if(newFWD==3) {
					if(settings.forwardTarget.length()<1)
						settings.forwardTarget=settings.callForwardAlways;
					if(settings.forwardTarget.length()<1)
						settings.forwardTarget=settings.callForwardOnBusy;
					settings.callForwardAlways = "";
					settings.autoIgnore = 0;
					settings.autoAnswer = false;
					settings.enableAutoAccept = 0;
				} else if(newFWD==4) {
					settings.callForwardAlways = "";
					settings.forwardTarget = "";
					settings.autoIgnore = 1;
					settings.autoAnswer = false;
					settings.enableAutoAccept = 0;
				} else if(newFWD==5) {
					settings.callForwardAlways = "";
					settings.forwardTarget = "";
					settings.autoIgnore = 2;
					settings.autoAnswer = false;
					settings.enableAutoAccept = 0;
				}
			}
			// The stored counter is decremented and saved on every load while above 0, so it
			// counts down one step per start; for example 3 becomes 2.
			Settings.xdidChange=settings.getInt("xdidchange", Settings.xdidChange);
			if(Settings.xdidChange>0) {
				Settings.xdidChange--;
				settings.saveInt("xdidchange", Settings.xdidChange);
			}
			settings.recAudioBuffers = settings.getInt("recaudiobuffers", settings.recAudioBuffers);
			settings.recAudioMode = settings.getInt("recaudiomode", settings.recAudioMode);
			settings.polling = settings.getInt("polling", settings.polling);
			settings.polling = settings.getInt("jsscriptpoll", settings.polling);
			// Snapshot of polling, taken after both aliases were read.
			settings.initialPolling = settings.polling;
			settings.jsEvents = settings.getInt("events", settings.jsEvents);
			settings.jsEvents = settings.getInt("jsscriptevents", settings.jsEvents);
			settings.jsEvents = settings.getInt("jsscriptevent", settings.jsEvents);
			settings.jsEvents = settings.getInt("javascriptevents", settings.jsEvents);
			settings.setFinalCodec = settings.getInt("setfinalcodec", settings.setFinalCodec);
			settings.autoDisableCodec = settings.getInt("autodisablecodec", settings.autoDisableCodec);
			settings.sendHighLoadNotifications = settings.getInt("sendhighloadnotifications", settings.sendHighLoadNotifications);
			settings.checkPermissions = settings.getInt("checkpermissions", settings.checkPermissions);
			settings.answerWithAllCodec = settings.getInt("answerwithallcodec", settings.answerWithAllCodec);
			settings.ignorePrevHoldState = settings.getInt("ignoreprevholdstate", settings.ignorePrevHoldState);
			settings.dtmfMode = settings.getInt("dtmfmode", settings.dtmfMode);
			settings.dtmfWait = settings.getInt("dtmfwait", settings.dtmfWait);
			settings.dtmfDuration = settings.getInt("dtmfduration", settings.dtmfDuration);
			settings.callReceiver = settings.getInt("callreceiver",settings.callReceiver);
			int bgcall = settings.getInt("backgroundcalls",-2);
			// backgroundcalls overrides callreceiver: -1 gives -1, 0 gives 1 unless it was already
			// 0, and 1 gives 2. An absent key (-2) or any other value leaves it as it is.
			switch(bgcall) {
				case -1:
					settings.callReceiver = -1;
					break;
				case 0:
					if(settings.callReceiver != 0)
						settings.callReceiver = 1;
					break;
				case 1:
					settings.callReceiver = 2;
					break;
			}
			settings.pushType = settings.getInt("pushtype",settings.pushType);
			// The same key is read both as text and as a number.
			settings.sendEarlyDtmfStr = settings.getString("sendearlydtmf",settings.sendEarlyDtmfStr);
			settings.sendEarlyDtmf = settings.getInt("sendearlydtmf",settings.sendEarlyDtmf);
			settings.pcmaEncMode = settings.getInt("pcmaencmode", settings.pcmaEncMode);
			settings.mediaTimeout = settings.getLong("mediatimeout",settings.mediaTimeout);
			// Without a media timeout, the notify value defaults to 0 instead of its current
			// value.
			if(settings.mediaTimeout<1)
				settings.mediaTimeoutNotify = settings.getInt("mediatimeoutnotify", 0);
			else
				settings.mediaTimeoutNotify = settings.getLong("mediatimeoutnotify", settings.mediaTimeoutNotify);
			settings.maxSipMessageSize = settings.getInt("maxsipmessagesize", settings.maxSipMessageSize);
			settings.maxMaxSipMessageSize = settings.getInt("maxmaxsipmessagesize", settings.maxMaxSipMessageSize);
			Settings.normalizeNumber = settings.getInt("normalizenumber", Settings.normalizeNumber);
			settings.canCloseAudioLine = settings.getInt("cancloseaudioline", settings.canCloseAudioLine);
			settings.noStopRing = settings.getInt("nostopring", settings.noStopRing);
			settings.stopRingBeforePlay = settings.getInt("stopringbeforeplay", settings.stopRingBeforePlay);
			settings.singleAudioStream = settings.getInt("singleaudiostream", settings.singleAudioStream);
			settings.forceSingleAudioStream = settings.getInt("forcesingleautiostream", settings.forceSingleAudioStream);
			settings.strictAudioCheck = settings.getInt("strictaudiocheck", settings.strictAudioCheck);
			settings.jsAsyncSend = settings.getInt("jsasyncsend", settings.jsAsyncSend);
			settings.separateAudioPlayerForEp = settings.getInt("separateaudioplayerforep", settings.separateAudioPlayerForEp);
			settings.dnsLookup = settings.getInt("dnslookup", settings.dnsLookup);
			settings.saveDnsResults = settings.getInt("savednsresults", settings.saveDnsResults);
			settings.waitForClose = settings.getInt("waitforclose", settings.waitForClose);
			settings.tlsPolicy = settings.getInt("tlspolicy", settings.tlsPolicy);
			settings.tlsClientCertType = settings.getString("tlsclientcerttype",settings.tlsClientCertType);
			settings.tlsClientCertFile = settings.getString("tlsclientcertfile",settings.tlsClientCertFile);
			settings.tlsClientCertPass = settings.getString("tlsclientcertpass",settings.tlsClientCertPass);
			settings.tlsContext = settings.getString("tlscontext",settings.tlsContext);
			settings.sipDomain = settings.getString("sipdomain",settings.sipDomain);
			Settings.ssidVal = settings.getString("ssidval", Settings.ssidVal);
			settings.increasePriority = settings.getBoolean("increasepriority", settings.increasePriority);
			Settings.offlineChat = settings.getInt("offlinechat", Settings.offlineChat);
			// The same key is read as a number and as address text.
			Settings.offlineChatAddress = settings.getString("offlinechat", Settings.offlineChatAddress).trim();
			Settings.chatAcceptAsOk = settings.getInt("chatacceptasok", Settings.chatAcceptAsOk);
			Settings.base64Chat = settings.getInt("base64chat", Settings.base64Chat);
			settings.useNativeAudioTurnedOffAt = settings.getInt("usenativeaudioturnedoffat",settings.useNativeAudioTurnedOffAt);
			settings.sendEarlyAck = settings.getInt("sendearlyack", settings.sendEarlyAck);
			{
				// Early media from "sendearlymedia": "true" gives 5 and "false" gives 2. A number
				// 0 stays 0, and a positive number is shifted up by 3, so 1 gives 4. Only on this
				// numeric path is the "earlymedia" key read, and it overrides.
				String sendEarlyMedia = settings.getString("sendearlymedia","");
				if(sendEarlyMedia.equals("true"))
					settings.earlyMedia = 5;
				else if(sendEarlyMedia.equals("false"))
					settings.earlyMedia = 2;
				else {
					int earlymedia = settings.getInt("sendearlymedia", -1);
					if (earlymedia >= 0) {
						if (earlymedia > 0)
							earlymedia += 3;
						settings.earlyMedia = earlymedia;
					}
					settings.earlyMedia = settings.getInt("earlymedia", settings.earlyMedia);
				}
			}
		} catch (Throwable error) {
			// Marks the init error; every key after the failing one in this group keeps its
			// previous value.
			settings.initError = 3;
			settings.reportError(3, "init 0", error);
		}

	}


	
	/**
	 * Works out the server address, provisioning and usernames, then writes them into the phone
	 * fields. The step counter only records progress for the error message of the null check.
	 */
	private void applyServerConfig() {

		int step = 0;		

    try {
	step=1;
            // Without a phone there is nothing to configure, so the method returns before any
            // server logic.
            if (phone == null) {
step=2;
                settings.log(1,"ERROR, wp is null on init");
                return;
            }else {
step=3;
            }
step=4;
        }catch(Throwable t42) {
settings.logError(3,"init 43434 ("+Settings.intToString(step)+")",t42);
        }
                try { 
                    // Sets automatic calling from "call", or from "autocall" when "call" is
                    // absent. The default depends on callMode: above 1 it is true, at 1 false, and
                    // at 0 or less the current value.
                    if (settings.callMode > 0) {
                        if (settings.callMode > 1) {
                            if (settings.getString("call", "").length() > 0 ) {
                                phone.auto_call = settings.getBoolean("call", true);
                            }
                            else {
                                phone.auto_call = settings.getBoolean("autocall", true);
                            }
                        }else {
                            if (settings.getString("call", "").length() > 0 ) {
                                phone.auto_call = settings.getBoolean("call", false);
                            }
                            else {
                                phone.auto_call = settings.getBoolean("autocall", false);
                            }
                        }
                    }else{
                        if (settings.getString("call", "").length() > 0 ) {
                            phone.auto_call = settings.getBoolean("call", phone.auto_call);
                        }
                        else {
                            phone.auto_call = settings.getBoolean("autocall", phone.auto_call);
                        }
                    }
                    
                }catch (Throwable tall) {
                }

                try {

                    // The upper server and its domain are appended to the server list, lowercased
                    // and wrapped in commas, only when the list is non-empty, contains the
                    // "uppersrv" marker and does not already contain that name.
                    if (settings.upperServer.length() > 0 && Settings.serverList.length() > 0) {
                        if (Settings.serverList.indexOf(settings.upperServer) < 0) {
                            if (Settings.serverList.indexOf("uppersrv") >= 0) {
                                Settings.serverList += "," + settings.upperServer.toLowerCase(Settings.locale) + ",";
                            }
                        }                            
                    }

                    if (Settings.upperServerDomain.length() > 0 && Settings.serverList.length() > 0) {
                        if (Settings.serverList.indexOf(Settings.upperServerDomain) < 0) {
                            if (Settings.serverList.indexOf("uppersrv") >= 0) {
                                Settings.serverList += "," + Settings.upperServerDomain.toLowerCase(Settings.locale) + ",";
                            }
                        }                            
                    }

                    // The original address defaults to Settings.defaultServer. If that is empty,
                    // "serveraddress" is used, then the user-entered address, and another stored
                    // key can override the result.
                    String serverAddressUser = settings.getString("serveraddress_user", "").trim();
                    String serverAddressOrig = settings.getString("serveraddress_orig", Settings.defaultServer).trim();

                    if (serverAddressOrig.trim().length() < 1) {
                        serverAddressOrig = settings.getString("serveraddress",Settings.defaultServer).trim();
                        if (serverAddressOrig.trim().length() < 1) {
                            serverAddressOrig = serverAddressUser;
                        }
                    }
                    
                    String serverAddressTemp = settings.getString("s63g45", serverAddressOrig).trim();

                    // One reserved shortcut value, compared ignoring case, is expanded to the
                    // "voip." host under settings.domain.
                    if (serverAddressTemp.length() > 0 ) {
                        if (serverAddressTemp.equalsIgnoreCase("mizu")) {
                            serverAddressTemp = "voip." + settings.domain;
                        }
                    }

                    phone.wrongserveraddress = false;

                    // Placeholder texts from templates mark the address as wrong, clear it and
                    // show a status message; the flag was reset to false just before.
                    if (serverAddressTemp.equalsIgnoreCase("YOURSIPDOMAIN.COM") || 
                        serverAddressTemp.equalsIgnoreCase("serveraddress") || 
                        serverAddressTemp.equalsIgnoreCase("YOURSIPDOMAIN") || 
                        serverAddressTemp.equalsIgnoreCase("mydomain.com") || 
                        serverAddressTemp.indexOf("ENTER ") == 0 ||  
                        serverAddressTemp.indexOf("SERVERADDRESS") == 0 ||
                        serverAddressTemp.equalsIgnoreCase("yoursipdomain.com")||
                        serverAddressTemp.equalsIgnoreCase("SERVER_ADDRESS") ||
                        serverAddressTemp.equalsIgnoreCase("VOIPSERVER") ||
                        serverAddressTemp.equalsIgnoreCase("SIPSERVER")) {
                        phone.wrongserveraddress = true;
                        serverAddressTemp = "";
                        settings.log(1,"ERROR, the serveraddress is not configured");
                        phone.SetStatusText("Serveraddress is not configured");
                    }
                    
                    // which source supplied a provisioning key without dots or colons (0 = none)
                    int provisionInit = 0;

                    // Provisioning key: the first source that is non-empty and contains neither
                    // '.' nor ':' is used, and provisionInit records which one (1 to 7).
                    // Upper-server sources also need upperServerCount above 0. If none qualifies,
                    // the first non-empty of the four main sources is used and provisionInit stays
                    // 0. For example, a user address "office" gives provisionInit 1 and the key
                    // from toProvisionKey("office").
                    if (serverAddressUser.length() > 0 && serverAddressUser.indexOf(".") < 0 && serverAddressUser.indexOf(":") < 0) {
                        provisionInit = 1;
                        settings.provisionKey = settings.toProvisionKey(serverAddressUser);        
                    }else if (serverAddressTemp.length() > 0 && serverAddressTemp.indexOf(".") < 0 && serverAddressTemp.indexOf(":") < 0) {
                        provisionInit = 2;
                        settings.provisionKey = settings.toProvisionKey(serverAddressTemp);        
                    }else if (settings.upperServer.length() > 0 && settings.upperServer.indexOf(".") < 0 && settings.upperServer.indexOf(":") < 0 && Settings.upperServerCount > 0) {
                        provisionInit = 3;
                        settings.provisionKey = settings.toProvisionKey(settings.upperServer);        
                    }else if (Settings.upperServerDomain.length() > 0 && Settings.upperServerDomain.indexOf(".") < 0 && Settings.upperServerDomain.indexOf(":") < 0 && Settings.upperServerCount > 0) {
                        provisionInit = 4;
                        settings.provisionKey = settings.toProvisionKey(Settings.upperServerDomain);        
                    }else if (settings.getRaw("serveraddress").length() > 0 && settings.getRaw("serveraddress").indexOf(".") < 0 && settings.getRaw("serveraddress").indexOf(":") < 0) {
                        provisionInit = 5;
                        settings.provisionKey = settings.toProvisionKey(settings.getRaw("serveraddress"));        
                    }else if (settings.getRaw("upperserver").length() > 0 && settings.getRaw("upperserver").indexOf(".") < 0 && settings.getRaw("upperserver").indexOf(":") < 0 && Settings.upperServerCount > 0) {
                        provisionInit = 6;
                        settings.provisionKey = settings.toProvisionKey(settings.getRaw("upperserver"));        
                    }else if (settings.getRaw("upperserverdomain").length() > 0 && settings.getRaw("upperserverdomain").indexOf(".") < 0 && settings.getRaw("upperserverdomain").indexOf(":") < 0 && Settings.upperServerCount > 0) {
                        provisionInit = 7;
                        settings.provisionKey = settings.toProvisionKey(settings.getRaw("upperserverdomain"));        
                    }else if (serverAddressUser.length() > 0) {
                        settings.provisionKey = settings.toProvisionKey(serverAddressUser);        
                    }else if (serverAddressTemp.length() > 0) {
                        settings.provisionKey = settings.toProvisionKey(serverAddressTemp);        
                    }else if (settings.upperServer.length() > 0) {
                        settings.provisionKey = settings.toProvisionKey(settings.upperServer);        
                    }else if (Settings.upperServerDomain.length() > 0) {
                        settings.provisionKey = settings.toProvisionKey(Settings.upperServerDomain);        
                    }

                    // An empty address takes the user address.
                    if (settings.isBlank(serverAddressTemp) && !settings.isBlank(serverAddressUser)) {
                        serverAddressTemp = serverAddressUser;
                    }
                        

                    // A fallback server replaces the address when fallback is not allowed or when
                    // the address is empty.
                    if (Settings.fallbackServer.length() > 0) {
                        if (!settings.allowFallback || serverAddressTemp.length() < 1) {
                            serverAddressTemp = Settings.fallbackServer;
                        }
                    }
                    
                    // The default server is the last resort for an empty address.
                    if (settings.isBlank(serverAddressTemp) && !settings.isBlank(Settings.defaultServer)) {
                               serverAddressTemp = Settings.defaultServer;
                    }
                    
                    // With a configured upper-server set and count, an empty upper server takes
                    // the upper domain, or, with more than one upper server, the second one.
                    if (settings.upperServerSet.length() > 0 && Settings.upperServerCount > 0) {
                        if (settings.isBlank(settings.upperServer) && !settings.isBlank(Settings.upperServerDomain)) {
                            settings.upperServer = Settings.upperServerDomain;
                            settings.log(5,"EVENT, upper server set1 to "+settings.upperServer);
                        }else if (settings.isBlank(settings.upperServer) && !settings.isBlank(Settings.secondUpperServer)) {
                            if (Settings.upperServerCount > 1) {
                                settings.upperServer = Settings.secondUpperServer;
                                settings.log(5,"EVENT, upper server set2 to "+settings.upperServer);
                            }
                        }
                    }
                    
                    String proxyAddress = settings.getString("proxyaddress",Settings.defaultProxy).trim();
                    
                    // A dotless provisioning key together with a proxy that has a '.' or ':' after
                    // its first character sets provisionInit to -1, so the key alone no longer
                    // starts provisioning.
                    if (provisionInit > 0 && serverAddressTemp.length() > 0 && serverAddressTemp.indexOf(".") < 0 && serverAddressTemp.indexOf(":") < 0) {
                        if (proxyAddress.length() > 0 && (proxyAddress.indexOf(".") > 0 || proxyAddress.indexOf(":") > 0)) {
                            provisionInit = -1;
                        }
                    }

                    // provisionState 0 means no provisioning. With auto-provisioning on and either
                    // a key source or level 2 or more, the state is 1 by default. It is 0 when
                    // provisioning is disabled or flagged, and 4 when server and proxy are both
                    // set. It is 3 at level 3 or more, with several upper servers, or when the key
                    // differs from the last stored opcode. A 3 with an upper-server set becomes 2.
                    settings.provisionState = 0;

                    if (Settings.autoProvisionLevel > 0) {
                        if (provisionInit > 0 || Settings.autoProvisionLevel >= 2) {                                
                            settings.provisionState = 1;
                            if (Settings.provisionDisabled || settings.provisionFlag == 1) {
                                settings.provisionState = 0;
                            }else if (!settings.isBlank(serverAddressTemp) && !settings.isBlank(proxyAddress)) {
                                settings.provisionState = 4;
                            }else if (Settings.autoProvisionLevel >= 3) {
                                settings.provisionState = 3;
                            }else if (settings.upperServerSet.length() > 0 && Settings.upperServerCount > 1 && !settings.isBlank(settings.upperServer)) {
                                settings.provisionState = 3;
                            }else {
                                if (settings.provisionKey.length() > 0) {
                                    settings.lastOpcode = settings.getRaw("lastopcode");
                                    
                                    if (settings.lastOpcode.length() > 0) {
                                        if (!settings.provisionKey.equals(settings.lastOpcode)) {
                                            settings.provisionState = 3;
                                        }
                                    }
                                }
                                
                            }
                            if (settings.provisionState == 3) {
                                if (settings.upperServerSet.length() > 0) {
                                    settings.provisionState = 2;
                                }
                            }
                        
                            settings.log(5,"EVENT, autoprovisioning check "+Settings.intToString(Settings.autoProvisionLevel)+" "+Settings.intToString(settings.provisionState)+" "+Settings.intToString(provisionInit)+" "+serverAddressTemp+" "+settings.upperServer);

                            // States 3 and 4 request provisioning with the first argument pattern,
                            // and states 1 and 2 with the second. On success the state drops to 1
                            // and the provisioned server replaces the address. For example, level
                            // 1, key "office", last opcode "home" and nothing else set give state
                            // 3 and the first request.
                            if (settings.provisionState >= 3) {                                                                
                                settings.requestProvisioning(settings.provisionKey,true,false,1);
                                if(settings.provisionedServer.length() > 0) {
                                    if (settings.provisionState > 1) {
                                        settings.provisionState = 1;
                                    }
                                    serverAddressTemp = settings.provisionedServer;
                                    settings.log(5,"EVENT, upperserver after autoprovisioning a is: "+serverAddressTemp);
                                }else {
                                    settings.log(1,"ERROR, autoprovisioning failed");
                                    phone.SetStatusText("Autoprovisioning failed");
                                    settings.log(5,"EVENT, upperserver after autoprovisioning b is: "+serverAddressTemp);
                                }
                            }else if (settings.provisionState >= 1) {
                                settings.requestProvisioning(settings.provisionKey,false,true,2);
                                if (settings.provisionedServer.length() > 0) {
                                    if (settings.provisionState > 1) {
                                        settings.provisionState = 1;
                                    }
                                    serverAddressTemp = settings.provisionedServer;
                                    settings.log(5,"EVENT, upperserver after autoprovisioning c is: "+serverAddressTemp);
                                }else {
                                    settings.log(5,"EVENT, upperserver after autoprovisioning d is: "+serverAddressTemp);
                                }
                            }
                        }
                    }

                    // The placeholder check is repeated after provisioning, because the address
                    // may have been replaced.
                    if (serverAddressTemp.length() < 1){
                        phone.wrongserveraddress = true;
                    } 
                    else if (serverAddressTemp.equalsIgnoreCase("YOURSIPDOMAIN.COM") || 
                        serverAddressTemp.equalsIgnoreCase("serveraddress") || 
                        serverAddressTemp.equalsIgnoreCase("YOURSIPDOMAIN") || 
                        serverAddressTemp.equalsIgnoreCase("mydomain.com") || 
                        serverAddressTemp.indexOf("ENTER ") == 0 ||  
                        serverAddressTemp.indexOf("SERVERADDRESS") == 0 ) {
                        phone.wrongserveraddress = true;
                        serverAddressTemp = "";
                        settings.log(1,"ERROR, the serveraddress is not configured correctly");
                        phone.SetStatusText("Serveraddress is not configured correctly");
                    }
                    
                    // An address containing settings.domain forces transport type 7 (unless it is
                    // already 3 or more), transport mode 2 and a session timeout of at least 40.
                    // Otherwise a type 7 left from an earlier pass goes back to the default when
                    // one is set.
                    if (serverAddressTemp.indexOf(settings.domain) >= 0) {
                        if (Settings.transportType < 3) {
                            Settings.transportType = 7;
                        } 
                        Settings.transportMode = 2;
                        if (Settings.sessionTimeout < 40) {
                           Settings.sessionTimeout = 40;         
                        }
                        if (settings.logLevel >= 5) {
                            settings.log(5,"EVENT,set iswsptrt1 to "+Settings.intToString(Settings.transportType));
                        }
                    }else if (Settings.transportType == 7) {
                        if (Settings.defaultTransportType >= 0) {
                            Settings.transportType = Settings.defaultTransportType; 
                            if (settings.logLevel >= 5) {
                                settings.log(5,"EVENT,set iswsptrt2 to "+Settings.intToString(Settings.transportType));
                            }
                        }
                    }
                    
                    // In each pair the second alias wins.
                    Settings.gateway = settings.getString("gateway",Settings.gateway).trim();
                    Settings.gateway = settings.getString("trough_serverdomainandport",Settings.gateway).trim();                    
                    Settings.gatewayAddr = settings.getString("gatewayaddr",Settings.gatewayAddr).trim();
                    Settings.gatewayAddr = settings.getString("trough_serveraddr",Settings.gatewayAddr).trim();
                    Settings.defaultProxy = settings.getString("proxyaddress",Settings.defaultProxy).trim();
                    // Proxy search order: "proxyaddress", "sipproxy", then the default proxy,
                    // which was itself just read from "proxyaddress".
                    phone.cfgproxyaddress = settings.getString("proxyaddress","").trim();
                    if (phone.cfgproxyaddress.length() < 1) {
                        phone.cfgproxyaddress = settings.getString("sipproxy","").trim();
                    }
                     if (phone.cfgproxyaddress.length() < 1) {
                        phone.cfgproxyaddress = Settings.defaultProxy;
                    }

                    // The configured destination fills the field only when the field is empty.
                    if (Settings.callto.length() > 0) {
                        if (phone.GetFieldCallto().length() < 1) {
                            phone.SetFieldCallto(Settings.callto,true);
                        }
                    }
                    // The user proxy is set from the config proxy when no fallback server exists,
                    // or when the config proxy equals the default proxy.
                    if (phone.cfgproxyaddress.length() > 0) {
                        if (Settings.fallbackServer.length() < 1) {
                            phone.usr_proxydomainandport = phone.cfgproxyaddress;
                            phone.origproxyaddress = phone.usr_proxydomainandport;
                        }else if (phone.cfgproxyaddress.equalsIgnoreCase(Settings.defaultProxy)) {
                            phone.usr_proxydomainandport = phone.cfgproxyaddress;
                            phone.origproxyaddress = phone.usr_proxydomainandport;
                        }                            
                    }
                    // With transport kind 2, proxy addresses without a port get 5061, the standard
                    // SIP-over-TLS port. The server address gets it only when no proxy is
                    // configured.
                    if (settings.transportKind == 2) {
                       if (phone.cfgproxyaddress.length() > 0) {
                          if (!settings.hasPort(phone.cfgproxyaddress)) { 
                              phone.cfgproxyaddress = settings.withPort(phone.cfgproxyaddress,5061);
                          }
                       }
                       if (phone.usr_proxydomainandport.length() > 0) {
                          if (!settings.hasPort(phone.usr_proxydomainandport)) { 
                              phone.usr_proxydomainandport = settings.withPort(phone.usr_proxydomainandport,5061);
                          }
                       }
                       if (serverAddressTemp.length() > 0) {
                          if (!settings.hasPort(serverAddressTemp)) {
                              if (phone.cfgproxyaddress.length() < 1) {
                                serverAddressTemp = settings.withPort(serverAddressTemp,5061);
                              }
                          }
                       }
                    }

                    // Only a non-empty address reaches the server field, with source code 2.
                    if (serverAddressTemp.length() > 0) {
                       phone.SetFieldServer(serverAddressTemp,true,2);
                    }                    



                    // An already known username goes into the field first, so the callerid default
                    // below can use it.
                    if (settings.username.length() > 0) {
                        phone.SetFieldUsername(settings.username);
                    }
                    String cfgUsername = "";
                    String cfgSipUsername = "";
                    String oldUsername = "";
                    String oldSipUsername = "";

                    cfgUsername = settings.normalizeUser(settings.getString("username",""));
                    cfgSipUsername = settings.normalizeUser(settings.getString("sipusername",""));
                    oldUsername = settings.getString("oldusername","");
                    oldSipUsername = settings.getString("oldsipusername","");
                    
                    // Stale cached names are cleared when the current username and SIP username
                    // differ but the stored old ones were equal. Whichever current name equals
                    // that old value is emptied in the store; for example, both old names "100",
                    // username "200" and sipusername "100" clear the SIP username.
                    if (cfgUsername.length() > 0 && cfgSipUsername.length() > 0 && !cfgUsername.equals(cfgSipUsername)) {
                        if (oldUsername.length() > 0 && oldSipUsername.length() > 0) {
                            if (oldUsername.equals(oldSipUsername)) {
                                if (oldUsername.equals(cfgSipUsername)) {
                                    phone.PutToDebugLog(5, "EVENT,clear old cached sipusername "+cfgSipUsername);
                                    cfgSipUsername = "";
                                    settings.putString("sipusername", "");
                                    settings.putString("oldsipusername", "");
                                }else if (oldUsername.equals(cfgUsername)) {
                                    phone.PutToDebugLog(5, "EVENT,clear old cached username "+cfgUsername);
                                    cfgUsername = "";
                                    settings.putString("username", "");
                                    settings.putString("oldusername", "");
                                }
                                
                            }
                        }

                    }

                    // The caller id defaults to the current field and the username to the caller
                    // id, and another key can override the username. The placeholder USERNAME with
                    // the placeholder password and no real password is cleared.
                    String username = phone.GetFieldUsername();
                    String callerId = settings.getString("callerid",username);

                    callerId = settings.normalizeUser(callerId);
                    
                    username = settings.normalizeUser(settings.getString("username",callerId));
                    username = settings.getString("t47r41",username).trim();
                    if (username.equals("USERNAME") && settings.getRaw("password").equals("PASSWORD") && settings.password.length() < 1) {
                        username = "";
                    }

                    phone.SetFieldUsername(username);                    
                    String authUsername = phone.GetFieldAuthusername();
                    // The auth name comes from "sipusername", then "authusername". The placeholder
                    // first falls back to the username and, if that is still the placeholder, to
                    // empty.
                    authUsername = settings.normalizeUser(settings.getString("sipusername",phone.GetFieldAuthusername()));
                    authUsername = settings.normalizeUser(settings.getString("authusername",authUsername));

                    if (authUsername.equals("USERNAME") && settings.getRaw("password").equals("PASSWORD") && settings.password.length() < 1) {
                        authUsername = username;
                    }
                    if (authUsername.equals("USERNAME") && settings.getRaw("password").equals("PASSWORD") && settings.password.length() < 1) {
                        authUsername = "";
                    }

                    // When the auth name equals the username or is empty, and a different caller
                    // id is configured, the username becomes the auth name and the caller id
                    // becomes the username. For example, username "100", callerid "alice" and no
                    // auth name give auth "100" and username "alice".
                    if (authUsername.equals(username) || authUsername.length() < 1) {
                       if (settings.getString("callerid",username).length() > 0) {
                            String callerIdUsername = settings.normalizeUser(settings.getString("callerid",username));
                            if (!callerIdUsername.equals(username)) {
                                
                                authUsername = username;
                                username = callerIdUsername;
                                phone.SetFieldUsername(username);
                            }
                        }
                    }

                    phone.SetFieldAuthusername(authUsername);
                    phone.PutToDebugLog(5,"EVENT,sipusername (auth) is "+authUsername);
                    phone.PutToDebugLog(5,"EVENT,username (callerid) is "+username);
                    phone.PutToDebugLog(5,"EVENT,callto is "+Settings.callto+" "+phone.GetFieldCallto());
                    phone.SetFieldDisplayname(settings.getString("displayname",phone.GetFieldDisplayname()));

                }catch (Throwable tx) {
            }

	
	}
			


    /**
     * Reads tunneling, encryption, custom SIP and SDP, API, SIPREC, file transfer and video keys
     * from the prepared configuration view, each group in its own try.
     */
    private void applyConfig(){
        int iTmpUseTunneling;
        String sTmp;
        
        try{            
            phone.PutToDebugLog(5,"EVENT, "+settings.instanceName+" trigger txr");
            // prepareConfig runs first, so the getCfg getters read current values.
            settings.prepareConfig();  
            // iTmpUseTunneling is only the fallback for the "cfgusetunneling" key read below.
            // Settings.useTunneling itself is not changed until then.
            iTmpUseTunneling = Settings.useTunneling;
            // This check uses the currTunneledCall value from before this pass, because the key is
            // read only further down. If that check does not apply, any value of 2 or more is
            // clamped to 2. For example, useTunneling 3 with neither tunneling key set ends up as
            // 2.
            if (iTmpUseTunneling!=0 && settings.currTunneledCall>102 && !Settings.isTunnelingAllowed()) iTmpUseTunneling = 0;
            else if (Settings.useTunneling>=2) iTmpUseTunneling = 2;
            // encryption mode: 1 = from config, 0 = off, 2 = on
            if(settings.encryptionMode==1){
                        // The first non-empty of four aliases is parsed as a boolean; text that is
                        // not recognised keeps the current value.
                        sTmp = settings.getCfgString("encrypt","");
                        if (sTmp.length()<1) sTmp = settings.getCfgString("encrypted","");
                        if (sTmp.length()<1) sTmp = settings.getCfgString("useencryption","");
                        if (sTmp.length()<1) sTmp = settings.getCfgString("use_encryption","");
                        Settings.useEncryption = settings.parseBool(sTmp.toLowerCase(Settings.locale).trim(),Settings.useEncryption);
                    }else if(settings.encryptionMode==0){                        
                        Settings.useEncryption =  false;
                    }else if(settings.encryptionMode==2){
                        Settings.useEncryption = true;
                    }
                    // Encryption without a tunnel clears the insecure level unless it is 5 or
                    // more.
                    if (Settings.useEncryption && Settings.tunnelAddress.length()<1){
                        if (Settings.insecureLevel<5) Settings.insecureLevel=0;
                    }          
                                        
                // Read after the allowance check above, so a new value only affects the next
                // pass.
                settings.currTunneledCall = settings.getCfgInt("currtunneledcall",settings.currTunneledCall);
                // When both keys are present, "usetunneling" wins over "cfgusetunneling". If
                // neither is set, the value computed above is kept.
                Settings.useTunneling=settings.getCfgInt("cfgusetunneling",iTmpUseTunneling);
                Settings.useTunneling=settings.getCfgInt("usetunneling",Settings.useTunneling);
                // Tunneling mode 1 is cancelled when there is no tunnel address and either no
                // server or no username of either kind. For transport type 21, this check applies
                // only when encryption is off or no TLS setting exists.
                if (Settings.useTunneling==1){
                        if (Settings.transportType==21){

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
        try{
                    // A server containing settings.wsServerMarker sets wsMode to 7 (unless it is
                    // already 3 or more), sets SIP transport 2 and raises the license level to at
                    // least 40. Otherwise a wsMode 7 from a previous pass returns to its default.
                    if (phone.GetFieldServer().indexOf(settings.wsServerMarker)>=0){
                        if (Settings.wsMode < 3){
                            Settings.wsMode = 7;
                        }
                        Settings.sipTransport = 2;
                        if (Settings.licenseLevel < 40){                            
                            Settings.licenseLevel = 40;
                        }
                        if (settings.logLevel>=5) settings.log(5,"EVENT,set iswsptrt3 to "+Settings.wsModeToString(Settings.wsMode));
                        
                    }else{
                        if (Settings.wsMode  == 7 && Settings.wsModeDefault >=0){
                            Settings.wsMode = Settings.wsModeDefault;
                            if (settings.logLevel>=5) settings.log(5,"EVENT,set iswsptrt4 to "+Settings.wsModeToString(Settings.wsMode));
                        }
                    }
                    
                    // Run modes 3 to 5 force encryption mode 2 and clear both insecure values;
                    // otherwise encryption without a tunnel clears them.
                    if(settings.getRunMode()==3 || settings.getRunMode()==4 || settings.getRunMode()==5){                        
                        settings.encryptionMode =  2;
                        Settings.insecureLevel =  0;
                        settings.insecureFlag = 0;
                        
                    }else if (Settings.useEncryption && Settings.tunnelAddress.length()<1){
                            settings.insecureFlag = 0;
                            Settings.insecureLevel = 0;
                    }
                    
                    // The "cfg"-prefixed alias is read second and wins.
                    settings.networkSpeed=settings.getCfgInt("networkspeed",settings.networkSpeed);
                    settings.networkSpeed=settings.getCfgInt("cfgnetworkspeed",settings.networkSpeed);
                    settings.cpuSpeed=settings.getCfgInt("cpuspeed",settings.cpuSpeed);
                    settings.cpuSpeed=settings.getCfgInt("cfgcpuspeed",settings.cpuSpeed);
                    settings.setQos=settings.getCfgInt("setqos",settings.setQos);

                }catch(Throwable e3){}
                
                try{
                    try{      
                                // Custom values are merged into the existing ones rather than
                                // replacing them; the last argument is true for the SDP fields and
                                // false for the SIP header.
                                settings.sipUui=settings.getCfgString("sip_uui",settings.sipUui);
                                settings.keepOldCustomValues=settings.getCfgInt("keepoldcustomvalues",settings.keepOldCustomValues);                               
                                settings.lineSeparator=settings.getCfgString("lineseparator",settings.lineSeparator);    
                                sTmp = settings.getCfgString("customsipheader","").trim();
                                if (sTmp.length()>0) settings.customSipHeader=settings.mergeCustomValue(settings.customSipHeader, sTmp,false);                  
                                sTmp = settings.getCfgString("customsdpfield","").trim();
                                if (sTmp.length()>0) settings.customSdpField=settings.mergeCustomValue(settings.customSdpField, sTmp,true);
                                sTmp = settings.getCfgString("customsdpmediafield","").trim();
                                if (sTmp.length()>0) settings.customSdpMediaField=settings.mergeCustomValue(settings.customSdpMediaField, sTmp,true);
                           }catch(Throwable e2){}
                           

                            // The extra RTP header is parsed only when the raw value is non-empty.
                            sTmp=settings.getCfgValue("rtpextraheader");
                            if (sTmp.length()>0) settings.rtpExtraHeader = settings.parseExtraHeader(sTmp);
                            settings.rtpExtraHeaderProfile=settings.getCfgInt("rtpextraheader_profile",settings.rtpExtraHeaderProfile);  
                            settings.rtpExtraHeaderNotify=settings.getCfgInt("rtpextraheadernotify",settings.rtpExtraHeaderNotify);
                            settings.apiKey = settings.getCfgString("apikey", settings.apiKey).trim();
                            settings.serverApiKey = settings.getCfgString("serverapikey", settings.serverApiKey).trim();
                            settings.serverApiUrl = settings.getCfgString("serverapiurl", settings.serverApiUrl).trim();
                            settings.archive = settings.getCfgString("archive",settings.archive).trim();
                            // Three salt aliases are read in turn, and the last one present wins.
                            Settings.serverSalt = settings.getCfgString("serversalt",Settings.serverSalt);
                            Settings.serverSalt = settings.getCfgString("serverapisalt",Settings.serverSalt);
                            Settings.serverSalt = settings.getCfgString("apiv2md5salt",Settings.serverSalt);
                            // Unlike most keys here, this one defaults to an empty string, so a
                            // missing key clears the address. The same holds for continouscallto
                            // and both STUN servers below.
                            Settings.httpServerAddress = settings.getCfgString("httpserveraddress","").trim();
                            settings.bargeInHeader = settings.getCfgString("bargeinheader",settings.bargeInHeader).trim();                                                                                    
                            settings.siprecSrc=settings.getCfgInt("siprec_src",settings.siprecSrc);
                            settings.siprecSrsUri=settings.getCfgString("siprec_srs_uri",settings.siprecSrsUri);                    
                                settings.siprecSrcStart=settings.getCfgInt("siprec_src_start",settings.siprecSrcStart);
                                settings.siprecSrs=settings.getCfgInt("siprec_srs",settings.siprecSrs);
                                settings.siprecSrsHide=settings.getCfgInt("siprec_srs_hide",settings.siprecSrsHide);
                                // SIPREC levels above 1 need license level 40 and either level 50
                                // or a license option; otherwise both are capped at 1. For
                                // example, level 45 with option 0 caps them.
                                if ((settings.siprecSrc>1 || settings.siprecSrs>1) && (Settings.licenseLevel<40 || (Settings.licenseLevel<50 && Settings.licenseOption<1))){                                                                                                                
                                    if (settings.siprecSrc>1) settings.siprecSrc=1;
                                    if (settings.siprecSrs>1) settings.siprecSrs=1;
                                    phone.PutToDebugLog(3,"WARNING, SIPREC is not available with this license");
                                }
                            settings.wpNotificationPrefix = settings.getCfgString("wpnotificationprefix",settings.wpNotificationPrefix).trim(); 
                            settings.continuousCallTo =settings.getCfgString("continouscallto", "").trim();
                            Settings.stunServer = settings.getCfgString("stunserver", "").trim();
                            Settings.stunServer2 = settings.getCfgString("stunserver2", "").trim();
                            Settings.remoteHttpPort= settings.getCfgInt("remotehttpport", Settings.remoteHttpPort);                           
                            Settings.remoteTunnelTlsPort = settings.getCfgInt("remotetunneltlsport", Settings.remoteTunnelTlsPort);
                            settings.mediaTos=settings.getCfgInt("udptos",settings.mediaTos);
                            settings.mediaTos=settings.getCfgInt("mediatos",settings.mediaTos);
                            settings.sigTos=settings.getCfgInt("sigtos",settings.sigTos);  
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

                            Settings.fileTransferUrl = settings.getCfgString("filetransferurl", Settings.fileTransferUrl);
                            Settings.fileTransferWeb = settings.getCfgString("filetransfer_web", Settings.fileTransferWeb);
                            // The file-transfer URL and web address fill each other when only one
                            // of them is set.
                            if (Settings.fileTransferUrl.length()>0 && Settings.fileTransferWeb.length()<1) Settings.fileTransferWeb = Settings.fileTransferUrl;
                            else if (Settings.fileTransferWeb.length()>0 && Settings.fileTransferUrl.length()<1) Settings.fileTransferUrl = Settings.fileTransferWeb;

                            if (Settings.fileTransferWeb.length()>0 && Settings.fileTransferWeb.charAt(Settings.fileTransferWeb.length()-1)!='/' && Settings.fileTransferWeb.charAt(Settings.fileTransferWeb.length()-1)!='\\') Settings.fileTransferWeb +="/"; // must end with / if not empty                

                            Settings.fileTransferFtp = settings.getCfgString("filetransfer_ftp", Settings.fileTransferFtp);
                            Settings.profilePicFtp = settings.getCfgString("profilepic_ftp", Settings.profilePicFtp);
                            Settings.profilePicDownloadUrl = settings.getCfgString("profilepic_download_url", Settings.profilePicDownloadUrl);
                            Settings.contactExportFtp = settings.getCfgString("contactexport_ftp", Settings.contactExportFtp);
                            Settings.quariviaForVideoUrl = settings.getCfgString("webphoneforvideo_url", Settings.quariviaForVideoUrl);
                            
                            // Video keys are read only when video is supported and either enabled
                            // or ProcessCfgvideo(-1) returns more than 2. "has_video" set to true
                            // or false switches video explicitly first.
                            if (Settings.isVideoSupported()){
                                String sHasVideo="";
                                sHasVideo = settings.getCfgString("has_video","");
                                if (sHasVideo.equalsIgnoreCase("true")) Settings.setVideoEnabled(true);
                                else if (sHasVideo.equalsIgnoreCase("false")) Settings.setVideoEnabled(false);

                                int nTmp1=phone.ProcessCfgvideo(-1);
                                                                                                    
                                if (Settings.isVideoEnabled() || nTmp1>2){
                                    
                                    settings.videoModule = settings.getCfgInt("video_platform",settings.videoModule);
                                    settings.videoModule = settings.getCfgInt("video_module",settings.videoModule);
                                    settings.videoStartPlay = settings.getCfgInt("video_startplay",settings.videoStartPlay);
                                    settings.videoStopOnStop = settings.getCfgInt("video_stoponstop",settings.videoStopOnStop);
                                    settings.videoHoldOnStop = settings.getCfgInt("video_holdonstop",settings.videoHoldOnStop);
                                    settings.ffmpegPath=settings.getCfgString("ffmpegpath",settings.ffmpegPath);
                                    settings.ffplayPath=settings.getCfgString("ffplaypath",settings.ffplayPath);
                                    settings.cmdVideoDevices=settings.getCfgString("cmd_video_devices",settings.cmdVideoDevices);
                                    settings.ffplayRemoteCmd=settings.getCfgString("cmd_video_play",settings.ffplayRemoteCmd);
                                    settings.ffplayPreviewCmd=settings.getCfgString("cmd_video_play_self",settings.ffplayPreviewCmd);
                                    settings.ffplayPreviewStreamCmd=settings.getCfgString("cmd_video_play_self_stream",settings.ffplayPreviewStreamCmd);
                                    settings.ffmpegCameraCmd=settings.getCfgString("cmd_video_rec_camera",settings.ffmpegCameraCmd);
                                    settings.ffmpegScreenCmd=settings.getCfgString("cmd_video_rec_screen",settings.ffmpegScreenCmd);
                                    settings.videoTestMode = settings.getCfgInt("video_testmode",settings.videoTestMode);
                                    settings.videoKeyframes = settings.getCfgInt("video_keyframes",settings.videoKeyframes);
                                    settings.videoWindowBorder = settings.getCfgInt("video_border",settings.videoWindowBorder);
                                    settings.videoOnTop = settings.getCfgInt("video_alwaysontop",settings.videoOnTop);
                                    settings.previewOnTop = settings.getCfgInt("video_preview_alwaysontop",settings.previewOnTop);
                                    settings.previewWinWidth = settings.getCfgInt("video_preview_fwidth",settings.previewWinWidth);
                                    settings.previewWinHeight = settings.getCfgInt("video_preview_fheight",settings.previewWinHeight);
                                    settings.videoWinLeft = settings.getCfgInt("video_left",settings.videoWinLeft);
                                    settings.videoWinTop = settings.getCfgInt("video_top",settings.videoWinTop);
                                    settings.previewWinLeft = settings.getCfgInt("video_preview_left",settings.previewWinLeft);
                                    settings.previewWinTop = settings.getCfgInt("video_preview_top",settings.previewWinTop);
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
                                    settings.videoWinWidth=settings.getCfgInt("video_fwidth",settings.videoWinWidth);
                                    settings.videoWinHeight=settings.getCfgInt("video_fheight",settings.videoWinHeight);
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
                                    settings.videoProfileLevelId=settings.getCfgString("profilelevelid",settings.videoProfileLevelId);  
                                    settings.videoProfileLevelId=settings.getCfgString("video_profilelevelid",settings.videoProfileLevelId);
                                    settings.videoPacketizationMode=settings.getCfgString("video_packetizationmode",settings.videoPacketizationMode);
                                    
                                    settings.videoFfConfig=settings.getCfgString("video_ffconfig",settings.videoFfConfig);
                                    settings.videoExtraParams=settings.getCfgString("video_extraparams",settings.videoExtraParams);
                                    
                                    settings.videoSprop=settings.getCfgString("sprop",settings.videoSprop);
                                    settings.videoSprop=settings.getCfgString("video_sprop",settings.videoSprop);
                                    settings.videoFfConfig=settings.getCfgString("video_ffconfig",settings.videoFfConfig);

                                        // For video module 1, a frame rate of 3 or more or a
                                        // non-empty level forces both sprop and ffconfig to "d",
                                        // overriding the keys read just before.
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
                                    settings.videoDeviceName=settings.getCfgString("video_webcamname",settings.videoDeviceName);
                                    settings.videoDeviceName=settings.getCfgString("video_device",settings.videoDeviceName);
                                    // URL-encoded with the standard form encoding, so spaces
                                    // become '+'; for example "My Cam" becomes "My+Cam".
                                    if (settings.videoDeviceName.length()>0) settings.videoDeviceName = URLEncoder.encode(settings.videoDeviceName, "UTF-8");
                                    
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
                        
                        try{
                            
                            // After the video keys, unsupported video is turned off. Enabled video
                            // gets SDP sending of at least 1 and, when neither auto accept nor
                            // auto send was set, auto accept 5 and auto send 1.
                            if (!Settings.isVideoSupported()) Settings.setVideoEnabled(false);

                            if(Settings.isVideoEnabled()){
                                if (settings.videoSendSdp<1) settings.videoSendSdp=1;
                                if (settings.videoAutoAccept<1 && settings.videoAutoSend<1){
                                    settings.videoAutoAccept = 5;
                                    settings.videoAutoSend = 1;
                                }                        
                            }

                       }catch(Throwable e1){}                        
        }


    /**
     * Applies parsed configuration values to the phone.
     * This class handles the application of Settings object values
     * and initialization of phone components based on configuration.
     */


    private void applyAudioSettings() {
        // Codec names are passed to the phone setters only when non-empty; for video the two
        // aliases are read in turn and the second wins. A codecsConfigured of 0 is then set to 2.
        try
        {
            Settings.codec = settings.getStringParam("codec", Settings.codec);
            if(Settings.codec.length() > 0)
             phone.SetCodec(Settings.codec);
            Settings.prefCodec = settings.getStringParam("prefcodec", Settings.prefCodec);
            if(Settings.prefCodec.length() > 0)
             phone.SetPrefCodec(Settings.prefCodec);
            Settings.videoCodec = settings.getStringParam("vcodec", Settings.videoCodec);
            Settings.videoCodec = settings.getStringParam("video_codec", Settings.videoCodec);
            if(Settings.videoCodec.length() > 0)
             phone.SetVCodec(Settings.videoCodec);
            Settings.prefVideoCodec = settings.getStringParam("prefvcodec", Settings.prefVideoCodec);
            Settings.prefVideoCodec = settings.getStringParam("video_prefcodec", Settings.prefVideoCodec);
            if(Settings.prefVideoCodec.length() > 0)
             phone.SetPrefVCodec(Settings.prefVideoCodec);
            if(settings.codecsConfigured == 0)
                    settings.codecsConfigured = 2;
        }
        catch(Throwable t) {}
        try
        {
            // plc_orig defaults to -1, which means not configured. 0 or less turns PLC off and 1
            // or more turns it on, and the resulting state becomes the PLC default.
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
            // The AEC type comes from "aec_orig", overridden by "aectype"; when non-empty it is
            // parsed as a comma list below.
            settings.aecType = settings.getParam("aec_orig");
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
                // Wrapping the list in commas lets each token match as a whole word, by number or
                // by name; for example "software,4" matches software and volume.
                String test_aec_orig = "," + settings.aecType + ",";
                phone.PutToDebugLog(5, "EVENT, selected aec is (" + Settings.intToString(settings.aec) + ") " + test_aec_orig);
                if(test_aec_orig.length() < 3) aec_auto = true;
                if(test_aec_orig.indexOf(",-1,") >= 0 || test_aec_orig.indexOf(",auto,") >= 0) aec_auto = true;
                if(test_aec_orig.indexOf(",0,") >= 0 || test_aec_orig.indexOf(",none,") >= 0) aec_none = true;
                if(test_aec_orig.indexOf(",1,") >= 0 || test_aec_orig.indexOf(",software,") >= 0) aec_software = true;
                if(test_aec_orig.indexOf(",2,") >= 0 || test_aec_orig.indexOf(",hardware,") >= 0) aec_hardware = true;
                if(test_aec_orig.indexOf(",3,") >= 0 || test_aec_orig.indexOf(",fast,") >= 0) aec_fast = true;
                if(test_aec_orig.indexOf(",4,") >= 0 || test_aec_orig.indexOf(",volume,") >= 0) aec_volume = true;
                // No recognised token means auto, and auto clears every other token. none is
                // dropped when another mode is present.
                if(!aec_auto && !aec_none && !aec_software && !aec_hardware && !aec_fast && !aec_volume)	aec_auto = true;
                if(aec_auto)
                {
                    aec_none = false;
                    aec_software = false;
                    aec_hardware = false;
                    aec_fast = false;
                    aec_volume = false;
                }
                if(aec_none)
                {
                    if(aec_auto || aec_software || aec_hardware || aec_fast || aec_volume) aec_none = false;
                }
                // aec and aecOrig start from 0. none keeps 0, software sets 2 and auto sets 1,
                // while hardware, fast or volume alone leave 0.
                phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 1");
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
                // Secondary AEC modes: none clears fast, native and volume. Otherwise fast sets
                // the fast mode to 2, or failing that hardware sets the native mode to 2, and
                // volume sets the volume mode.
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
                // Final aec: an original value of 0 keeps it off and 2 turns it on. Auto goes
                // through an ordered list: calculated result with the echo estimate, strong
                // estimates (18), calculated result alone, weaker estimates (9), then device
                // speed. For example, auto with estimate 0, no calculation, agc and denoise
                // originals at 1 and speed 1200 reaches the speed check and turns aec on, since
                // 1200 > 1150.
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
                // In auto mode, fast and native AEC still at 1 are resolved by device speed. For
                // example, aec 1 at speed 900 turns fast AEC off because 900 < 1000; native AEC
                // needs a speed above 550.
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
            // Noise suppression is derived only when denoise_orig is present. Below 1 it is off, 2
            // gives 1, and above 2 gives 2, with native suppression too unless hardwareMedia is 1.
            // 1 means automatic by device speed; for example, automatic with aec off at speed 1400
            // gives 1.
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
            // Gain control follows the same pattern from agc_orig. In automatic mode with aec on,
            // the thresholds are 1550 and 1100 (1400 when denoise is above 1); with aec off they
            // are 1550 and 1300.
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
                    else if(settings.getDeviceSpeed() > 1550)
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
            // Codec limiting applies when it is enabled by mode or default, at least one codec is
            // preferred (above 1), and limiting is both possible and enabled. The advanced,
            // extended and bundled codecs then drop from preferred to plain enabled (1).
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
            // Without audio processing support, all processing values end at 0, whatever was
            // derived above.
            if(!settings.isAudioProcessingSupported())
            {
                phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 10");
                settings.aec = 0;
                settings.denoise = 0;
                settings.audioEnhancement = 0;
                settings.agc = 0;
            }
            // License gating is skipped when the server address contains the own domain. Otherwise
            // each codec or feature below its required license level is turned off; for example,
            // license level 30 keeps g729 but turns off the advanced codecs.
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
            // The active copies are taken after license gating, so they hold the licensed values.
            settings.basicLicensedCodecActive = settings.basicLicensedCodec;
            settings.advancedCodecActive = settings.advancedCodec;
            settings.advancedCodecAltActive = settings.advancedCodecAlt;
            settings.midCodecActive = settings.midCodec;
            settings.extendedCodecActive = settings.extendedCodec;
            settings.extendedCodecAltActive = settings.extendedCodecAlt;
            settings.extendedCodecExtraActive = settings.extendedCodecExtra;
            // A library marked as failed turns its codec off regardless of the license.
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
            // All fourteen codec values are checked after the license and library steps above have
            // zeroed some of them.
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
        // The phone reloads its settings a second time when requested.
        if(settings.reloadSettings) phone.LoadSettings();
    }

    /**
     * Fills the credential and destination fields, applies preset overrides, then starts the tick
     * and the delayed startup work. Each part is wrapped, so a failure does not stop the next one.
     */
    private void initAccountAndCall() {
        try {
            Settings.quariviaAppUrl = settings.getStringParam("wphoneappurl", Settings.quariviaAppUrl);
            settings.realm = settings.getStringParam("realm", settings.realm);
            // The MD5AUTH placeholder counts as no value. A real md5 value takes the place of the
            // password, so the password field is cleared.
            settings.md5Auth = settings.getParam("md5");
            if(settings.md5Auth.equalsIgnoreCase("MD5AUTH")) settings.md5Auth = "";

            settings.quariviaToJs = settings.getStringParam("webphonetojs", "webphonetojs");

            if(settings.md5Auth.length() > 0)
            {
                phone.SetFieldPwd("");
            }
            else
            {
                // The password comes from "password" (default defaultPassword), overridden by
                // another key. The placeholder pair USERNAME and PASSWORD gives empty, an
                // encrypted password is decrypted, and an empty result keeps the current field
                // value.
                String password = settings.getStringParam("password", settings.defaultPassword);
                password = settings.getStringParam("f83bgg63sp", password).trim();
                if(password != null && password.equals("PASSWORD") && settings.getParam("username").equals("USERNAME"))
                {
                    password="";
                }
                if(password!=null) {
                    password=password.trim();
                }

                //decrypted password
                if(settings.passwordEncrypted>0) password=settings.decryptPassword(false, password);
                if(password == null || password.length() < 1) password = phone.GetFieldPwd();
                phone.SetFieldPwd(password);
            }
        }
        catch(Throwable t) {}
        try
        {
            String callto = "";
            // autoCallMode 1 is resolved to 2 or 3 depending on autoCallPreferred.
            if(settings.autoCallMode == 1)
            {
                if(settings.autoCallPreferred)
                    settings.autoCallMode = 2;
                else
                    settings.autoCallMode = 3;
            }
            // Destination: the current field, a pending destination, then the keys "callto",
            // "destination", "to" and another key in turn, with the last one present winning. Any
            // non-empty result marks that a destination was configured.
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
            // Presets override the fields. The preset server replaces the field unless the field
            // should be kept and is non-empty, while the default server only fills an empty field.
            if(Settings.presetServer.length() > 0 && (!settings.keepServerField || phone.GetFieldServer().length() < 1)) phone.SetFieldServer(Settings.presetServer, true, 4);

            if(Settings.presetUsername.length() > 0)
            {
                phone.SetFieldAuthusername(Settings.presetUsername);
                phone.SetFieldUsername(Settings.presetUsername);
            }
			
            if(Settings.presetPassword.length() > 0) phone.SetFieldPwd(Settings.presetPassword);
            if(Settings.presetCallto.length() > 0) phone.SetFieldCallto(Settings.presetCallto, true);
            if(Settings.defaultServer.length() > 0 && phone.GetFieldServer().length() < 1) phone.SetFieldServer(Settings.defaultServer, true, 5);
        }
        catch(Throwable t) {}
        if(settings.debugLevel > 2)
        {
            // The log window is shown only above debug level 2, and only when its mode is above 1,
            // or above 0 with log detail above 2.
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
            // runtimerdone records progress: 1 before the first tick, 2 after the timer started.
            // One tick runs at once when the worker thread is not running. After that, a
            // javax.swing.Timer fires every 100 ms on the Swing event thread and repeats by
            // default.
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
            // Delayed startup tasks are launched asynchronously once the tick is running.
            new MAsyncTask(settings, MAsyncTask.MATASK_DELAYEDSTARTUPTASKS);
        } catch(Throwable t) { }
        try
        {
            phone.PutToDebugLog(  3, "EVENT," + Settings.appTitle + " init finished2");
            // Status 2 marks init as done. Values 2 to 4 are left as they are, and values below 2
            // or 5 and above are set to 2.
            if(phone.modulestatus < 2 || phone.modulestatus >= 5) phone.modulestatus=2;
        }
        catch(Throwable t)
        {
            settings.logError(2, "phone.autoactions", t);
        }
    }
}
