package quarivia;

/**
 * Copies configuration values from settings into the static and instance fields of Settings and
 * Phone. phone and settings must both be set before applySettings runs.
 */
public class ConfigApplier
{
	Phone phone = null;
	Settings settings = null;

   /**
    * Most keys are read with the current value as the default, so an absent key keeps it. The
    * order matters: resets come before the reads that must see their result, platform flags come
    * before port selection, and log values come before LoadSettings.
    */
   private void applySettings()
   {
      {
         Settings.handleExceptions = settings.getInt("handleexceptions", Settings.handleExceptions);
         Settings.changeSystemSettings = settings.getInt("changesystemsettings", Settings.changeSystemSettings);

         if (Settings.changeSystemSettings==0)
            {
            Settings.disableSystemSettingsChanges ();
            }

         // Negative handleexceptions values are forced to 1. Zero is kept.
         if (Settings.handleExceptions<0) Settings.handleExceptions=1;

         settings.singleInstance = settings.getBool("singleinstance", settings.singleInstance);

         settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);

         boolean resetsettings = settings.strToBool(settings.getStr("resetsettings", ""), false);

         boolean resetconfigversion = false;

         Settings.configVersion   = settings.getInt("configversion", Settings.configVersion);
         Settings.prevConfigVersion   = settings.getInt("prevconfigversion", Settings.prevConfigVersion);

         // A reset happens once per version change. With prev 3 and config 4, the reset runs and
         // prevconfigversion is stored as 4, so the next start sees them equal. A change to 0 or
         // below only updates the stored value.
         if (Settings.prevConfigVersion!=Settings.configVersion)
         {
            if (Settings.configVersion>0) resetconfigversion=true;
            settings.setInt("prevconfigversion", Settings.configVersion);
         }

         if (resetconfigversion || resetsettings)
         {
            // Neither a version change nor resetsettings resets anything unless autoCfgSave is
            // above 0.
            if (settings.autoCfgSave>0)
            {
               settings.resetSettings(true, true, 20);
            }
         }

         // read after a possible reset
         String cfn = settings.getStr("configfilename", "");

         cfn = settings.fixPath(cfn);

         if (cfn.length()>0)
         {
            settings.configFileName    = cfn;
            // Without an explicit configfilenameex, the name is derived from the new config file
            // name.
            settings.configFileNameEx  = settings.getStr("configfilenameex", settings.configFileNameExFor(cfn));
            settings.configFileNameEx = settings.fixPath(settings.configFileNameEx);
         }

         Settings.passPhrase = settings.getStr("passPhrase", Settings.passPhrase);

         cfn = settings.getStr("userdirectory", settings.userDirectory);

         cfn = settings.resolvePath(cfn);

         cfn = settings.fixPath(cfn);

         // An empty resolved path keeps the previous user directory. The current directory always
         // follows the user directory.
         if (cfn.length()>0)
         {
            settings.userDirectory = cfn;
            settings.currentDirectory = settings.userDirectory;
         }

         settings.shortUserDirectory = settings.getStr("shortuserdirectory", settings.shortUserDirectory);
         
         settings.shortUserDirectory = settings.resolvePath(settings.shortUserDirectory);
         settings.shortUserDirectory = settings.fixPath(settings.shortUserDirectory);

         settings.storageDir = settings.getStr("storagedir", settings.storageDir);

         settings.storageDir = settings.resolvePath(settings.storageDir);

         settings.storageDir = settings.fixPath(settings.storageDir);
         
         // Directories are created only for non-empty paths.
         if (settings.storageDir.length()>0)
         {
            settings.ensureDirectory(settings.storageDir);
         }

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
            Settings.canOpenLogView = settings.getInt("canopenlogview", Settings.canOpenLogView);

            Settings.maxLogLevel   = settings.getInt("maxloglevel", Settings.maxLogLevel);
            Settings.minLogLevel = settings.getInt("minloglevel", Settings.minLogLevel);
            settings.logLevel = settings.getInt("loglevel", settings.logLevel);

            Settings.useLoggerThread = settings.getInt("useloggerthread", Settings.useLoggerThread);
            settings.logPolling = settings.getInt("logpolling", settings.logPolling);

            // Applied here so that the following steps log with the new levels. It is applied
            // again further down after more log values change.
            settings.applyLogSettings();

            Settings.extClockDiff = settings.getLong("extclockdiff", Settings.extClockDiff);

            Settings.fromExe = settings.getBool("fromexe", Settings.fromExe);

            // An empty platform leaves all platform flags as they are.
            String pl = settings.getStr("platform", "").toLowerCase(Settings.stringLocale).trim();

            if (pl.length()>0)
            { // the platform value is used in many places so we have to set it first
               // Reset first so the flags set below start from the reset state, not from a
               // previous platform.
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
                  // winsdk also sets isService, so the isWinSdk branch must stay above the
                  // isService branch. Otherwise winsdk would get the service ports 18522/18521.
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
               settings.apiListenPort = 0;
               settings.apiSecondaryPort=19422;
               settings.apiConnectPort=19421;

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
               settings.apiListenPort = 18422;
               settings.apiSecondaryPort=18422;
               settings.apiConnectPort=18421;
               phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + Settings.intToStr(settings.apiConnectPort));
            }
            else if (Settings.isWeb==true && settings.apiListenPort==18422)
            {
               settings.apiListenPort = 19422;
               settings.apiSecondaryPort=0;
               settings.apiConnectPort=19421;
               phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + Settings.intToStr(settings.apiConnectPort));
            }

            settings.encV2ProxyMode     = settings.getInt("encv2_proxymode", settings.encV2ProxyMode);
            settings.encV2TMode    = settings.getInt("encv2_tmode", settings.encV2TMode);

            if (settings.logLevel>9)
            {
               Settings.setSystemProperty("javax.net.debug", "all");
               Settings.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
            }

            // Levels above 9 also turn on JSSE and HttpURLConnection debug output, and levels
            // above 7 set verbose logging.
            if (settings.logLevel>7)
               Settings.verboseLogging = true;

            // Below 2, file logging is turned off; above 4, it is turned on; from 2 to 4 it is
            // left unchanged.
            if (settings.logLevel<2)
            {
               if (settings.canLogToFile>0) settings.canLogToFile = 0;
            }
            else if (settings.logLevel>4)
            {
               if (settings.canLogToFile<1) settings.canLogToFile = 1;
            }

            phone.generatedhkeys = Settings.strToInt(settings.getStr("generatedhkeys", ""), 0);

            // Read after the level-based adjustment, so an explicit canlogtofile overrides it.
            settings.canLogToFile = settings.getInt("canlogtofile", settings.canLogToFile);

            phone.LogEnvironment();

         }
         catch (java.lang.Throwable e) {
            // A failure here skips the rest of this block, but initialization continues.
            settings.logException(1, "phone.wp.logframe", e);
         }
         try
         {
            settings.setLocale(settings.getStr("locale", ""));
            settings.setLanguage(settings.getStr("language", ""));

            // With neither a language id nor a name set, the id is marked as -1.
            if (Settings.languageId<1 && Settings.languageName.length()<1){ Settings.languageId = -1; }
         }

         catch (java.lang.Throwable e) {
            settings.logException(2, "phone.lang", e);
         }
         try{
            if (phone.mainthread!=null)
            {
               phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
            }

         } catch (java.lang.Throwable e) {}

         // Read again after the possible reset above.
         settings.autoCfgSave = settings.getInt("autocfgsave", settings.autoCfgSave);

         phone.PutToDebugLog(3, "EVENT,"+ Settings.productName +" init (from  " + Settings.intToStr(phone.sipstackstartfrom) + " loglevel is " + Settings.intToStr(settings.logLevel) + ")");

         // Precedence is serveraddress_orig, then serveraddress_user, then serveraddress.
         String hn = settings.getStr("serveraddress_orig", Settings.originalServerAddress);
         if (hn.length()<1) hn = settings.getStr("serveraddress_user", "");
         if (hn.length()<1) hn = settings.getStr("serveraddress", "");

         if (hn.length()>0)
         {
            phone.SetFieldServer(hn, true, 1);
            settings.onServerAddressChanged();
         }

         settings.upperServer = settings.getStr("upperserveraddress", settings.upperServer).toLowerCase(Settings.stringLocale).trim();
         // upperserver overrides upperserveraddress when both are given.
         settings.upperServer = settings.getStr("upperserver", settings.upperServer).toLowerCase(Settings.stringLocale).trim();
         Settings.upperServerDomain = settings.getStr("upperserverdomain", Settings.upperServerDomain).toLowerCase(Settings.stringLocale).trim();
         Settings.upperServerIp = settings.getStr("upperserverip", Settings.upperServerIp).toLowerCase(Settings.stringLocale).trim();

         Settings.upperProxy = settings.getStr("upperproxy", Settings.upperProxy).toLowerCase(Settings.stringLocale).trim();

         Settings.upperServerTransport =  settings.getInt("upperservertransport", Settings.upperServerTransport);

         // the upper server and its domain fall back to each other
         if (settings.upperServer.length()<1 && Settings.upperServerDomain.length()>0) settings.upperServer = Settings.upperServerDomain;

         if (settings.upperServer.length()<1 && Settings.upperServerIp.length()>0) settings.upperServer = Settings.upperServerIp;

         if (Settings.upperServerDomain.length()<1 && settings.upperServer.length()>0) Settings.upperServerDomain = settings.upperServer;

         if (settings.currentLogLevel>=5)
            settings.log(5, "EVENT, upper server set0 to " + settings.upperServer + " / " + Settings.upperServerDomain + " / " + Settings.upperProxy);

         settings.favLocalIp = settings.getStr("fawlocalip", settings.favLocalIp).trim();
         // will overwrite above
         settings.favLocalIp = settings.getStr("favlocalip", settings.favLocalIp).trim();

         settings.localSdpIp = settings.getStr("localsdpip", settings.localSdpIp);

         settings.localSdpPort = settings.getInt("localsdpport", settings.localSdpPort);

         settings.localIp = settings.getStr("localip", settings.localIp).trim();
         settings.setLocalIp(settings.localIp);

         settings.bindToLocalIp = settings.getInt("bindtolocalip", settings.bindToLocalIp);
         settings.bindIp = settings.getStr("bindip", settings.bindIp);

         settings.handleSipAlg = settings.getInt("handlesipalg", settings.handleSipAlg);

         // follow the jvm ip stack preferences
         if (Settings.getSystemProperty("java.net.preferIPv4Stack").equalsIgnoreCase("true"))
         {
            settings.hasIpv6    = false;
            settings.hasIpv4    = true;
         }

         if (Settings.getSystemProperty("java.net.preferIPv6Addresses").equalsIgnoreCase("true"))
         {
            settings.hasIpv6    = true;
            settings.preferIpv = 2;
         }

         settings.inet      = settings.getInt("inet", settings.inet);

         settings.hasIpv6    = settings.getBool("enableipv6", settings.hasIpv6);
         // hasipv6 overrides enableipv6 when both are present.
         settings.hasIpv6    = settings.getBool("hasipv6", settings.hasIpv6);
         settings.hasIpv4    = settings.getBool("hasipv4", settings.hasIpv4);

         settings.preferIpv = settings.getInt("preferipv", settings.preferIpv);

         settings.listenOnIpv6 = settings.getBool("listenonipv6", settings.listenOnIpv6);
         settings.ipvDualStack = settings.getBool("ipvdualstack", settings.ipvDualStack);

         settings.cropIpv6ScopeId = settings.getBool("cropipv6scopeid", settings.cropIpv6ScopeId);

         // Cleared so that IP support is checked again after these settings change.
         settings.ipv6Checked = false;
         settings.ipv4Checked = false;
         settings.ipCheckMode = 2;

         // Keys that are absent are passed as empty strings, except inet, serveraddress and
         // proxyaddress, which fall back to their current values.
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

         if (!settings.skipIpInit)
         {
            // IP initialization runs asynchronously unless skipIpInit is set.
            new MAsyncTask(settings, 9);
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
            settings.fAutoProvisioning = 0;
         }
         else
         {
            settings.fAutoProvisioning = 3;
         }

         // Values above 4, 3 or 4 with an ftp_addr, and 2 to 4 with ftp_contacts all give 4.
         // Otherwise anything above 1 is capped to 1, and 0, 1 or negative values are kept. For
         // example, 2 with both addresses empty gives 1.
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

         // Applied again because canLogToFile may have changed since the first call.
         settings.applyLogSettings();
         phone.LoadSettings();

         settings.ed137 = settings.getInt("ed137", settings.ed137);
         settings.applyEd137();

         settings.maxForwards = settings.getInt("maxforwards", settings.maxForwards);
         settings.defPtt = settings.getInt("defptt", settings.defPtt);

         settings.processMutedRtp = settings.getInt("processmutedrtp", settings.processMutedRtp);
         settings.pttId = settings.getInt("pttid", settings.pttId);

         settings.disconEd137RtpTimeout = settings.getInt("disconed137rtptimeout", settings.disconEd137RtpTimeout);

         settings.resetSettingsOnVersionChange = settings.getInt("resetsettingsonversionchange", settings.resetSettingsOnVersionChange);
         // A version-change reset needs a value above 1 and a loaded cfg file version from 10 to
         // 100 that differs from cfgFileVersion.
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
            // Counts calls, so the counters below are reset on the 101st, 202nd and every further
            // 101st call, or whenever subsFailCount exceeds 30.
            settings.initCounter++;

            // periodically, or after too many subscribe failures, reset the network counters
            if (Settings.resetCountersEnabled==true
                    && ( (settings.initCounter % 101==0) || settings.subsFailCount>30 )
            )
            {
               if (settings.subsFailCount>30)
                  phone.PutToDebugLog(3, "EVENT,reset counter because subs fails");
               else
                  phone.PutToDebugLog(3, "EVENT,reset counter because subs runs");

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

               if (settings.netCheckEnabled==true && settings.netChecker!=null)
               {
                  settings.netChecker.reset();
               }

               // A new async cfg save object replaces the current one on every counter reset.
               phone.asynccfgsave = Settings.createAsyncCfgSave();
            }
         }
         catch (java.lang.Throwable e) {
            settings.logException(1, "jbinit", e);
         }

      }

   } // applySettings

}
