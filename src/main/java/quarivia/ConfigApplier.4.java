package quarivia;

/**
 * Copies loaded settings onto the phone: auto-call flag, server and provisioning state, transport,
 * gateway, proxy and user names.
 */
public class ConfigApplier {

	Phone phone = null;
	Settings settings = null;
	
	/**
	 * Each stage sits in its own try block, so a failure in the auto-call stage still lets the
	 * server and user stage run. An exception in the large second block stops the rest of that
	 * block without any log entry.
	 */
	private void applyServerConfig() {

		// Records how far the first block got, so the error log shows the step number where it
		// failed.
		int step = 0;		

    try {
	step=1;
            // A null phone ends the method here, before any setting is applied, because every
            // later step writes to it.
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
                    // callMode above 1 defaults auto-call to true, exactly 1 defaults it to false,
                    // and 0 or below keeps the phone's current value. In every mode a non-empty
                    // "call" setting takes precedence over "autocall".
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

                    // The upper server is appended only when it is not already in the list and the
                    // list contains the "uppersrv" marker. It is lowercased and wrapped in commas,
                    // so "a,uppersrv," becomes "a,uppersrv,,host,".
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

                    // The address is looked up in this order: "serveraddress_orig", then
                    // "serveraddress", then the user-entered value. Each later source is used only
                    // when the earlier result is blank after trimming.
                    String serverAddressUser = settings.getString("serveraddress_user", "").trim();
                    String serverAddressOrig = settings.getString("serveraddress_orig", Settings.defaultServer).trim();

                    if (serverAddressOrig.trim().length() < 1) {
                        serverAddressOrig = settings.getString("serveraddress",Settings.defaultServer).trim();
                        if (serverAddressOrig.trim().length() < 1) {
                            serverAddressOrig = serverAddressUser;
                        }
                    }
                    
                    String serverAddressTemp = settings.getString("s63g45", serverAddressOrig).trim();

                    if (serverAddressTemp.length() > 0 ) {
                        // A fixed keyword (case-insensitive) expands to "voip." plus the domain,
                        // for example "voip.example.com".
                        if (serverAddressTemp.equalsIgnoreCase("mizu")) {
                            serverAddressTemp = "voip." + settings.domain;
                        }
                    }

                    phone.wrongserveraddress = false;

                    // Template placeholder values count as unconfigured. The address is cleared so
                    // it is never used as a host. The two indexOf checks are case-sensitive prefix
                    // matches.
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

                    if (!settings.isBlank(serverAddressTemp) && settings.isBlank(serverAddressUser)) {
                        serverAddressTemp = serverAddressUser;
                    }
                        

                    if (Settings.fallbackServer.length() > 0) {
                        if (!settings.allowFallback || serverAddressTemp.length() < 1) {
                            serverAddressTemp = Settings.fallbackServer;
                        }
                    }
                    
                    if (!settings.isBlank(serverAddressTemp) && settings.isBlank(Settings.defaultServer)) {
                               serverAddressTemp = Settings.defaultServer;
                    }
                    
                    if (settings.upperServerSet.length() > 0 && Settings.upperServerCount > 0) {
                        if (!settings.isBlank(settings.upperServer) && settings.isBlank(Settings.upperServerDomain)) {
                            settings.upperServer = Settings.upperServerDomain;
                            settings.log(5,"EVENT, upper server set1 to "+settings.upperServer);
                        }else if (!settings.isBlank(settings.upperServer) && settings.isBlank(Settings.secondUpperServer)) {
                            if (Settings.upperServerCount > 1) {
                                settings.upperServer = Settings.secondUpperServer;
                                settings.log(5,"EVENT, upper server set2 to "+settings.upperServer);
                            }
                        }
                    }
                    
                    String serverAddressTemp2 = settings.getString("proxyaddress",Settings.defaultProxy).trim();
                    
                    // A key-like server address paired with a proxy that looks like a host ('.' or
                    // ':' after the first character) sets provisionInit to -1. Provisioning then
                    // runs only when autoProvisionLevel is 2 or more.
                    if (provisionInit > 0 && serverAddressTemp.length() > 0 && serverAddressTemp.indexOf(".") < 0 && serverAddressTemp.indexOf(":") < 0) {
                        if (serverAddressTemp2.length() > 0 && (serverAddressTemp2.indexOf(".") > 0 || serverAddressTemp2.indexOf(":") > 0)) {
                            provisionInit = -1;
                        }
                    }

                    // Provisioning states: 0 means none, 1 or 2 means a soft request, 3 or 4 means
                    // a forced request.
                    settings.provisionState = 0;

                    if (Settings.autoProvisionLevel > 0) {
                        if (provisionInit > 0 || Settings.autoProvisionLevel >= 2) {                                
                            settings.provisionState = 1;
                            // A disabled provisioner or provisionFlag 1 forces state 0. No request
                            // is made, but the check is still logged.
                            if (Settings.provisionDisabled || settings.provisionFlag == 1) {
                                settings.provisionState = 0;
                            }else if (!settings.isBlank(serverAddressTemp) && !settings.isBlank(serverAddressTemp2)) {
                                settings.provisionState = 4;
                            }else if (Settings.autoProvisionLevel >= 3) {
                                settings.provisionState = 3;
                            }else if (settings.upperServerSet.length() > 0 && Settings.upperServerCount > 1 && !settings.isBlank(settings.upperServer)) {
                                settings.provisionState = 3;
                            }else {
                                // With no stored "lastopcode" the state stays 1. A stored code
                                // that differs from the current key raises it to 3, so a changed
                                // key triggers a forced request.
                                if (settings.provisionKey.length() > 0) {
                                    settings.lastOpcode = settings.getRaw("lastopcode");
                                    
                                    if (settings.lastOpcode.length() > 0) {
                                        if (!settings.provisionKey.equals(settings.lastOpcode)) {
                                            settings.provisionState = 3;
                                        }
                                    }
                                }
                                
                            }
                            // With upperServerSet non-empty, a 3 becomes 2, so the soft request
                            // path below is used instead of the forced one.
                            if (settings.provisionState == 3) {
                                if (settings.upperServerSet.length() > 0) {
                                    settings.provisionState = 2;
                                }
                            }
                        
                            settings.log(5,"EVENT, autoprovisioning check "+Settings.intToString(Settings.autoProvisionLevel)+" "+Settings.intToString(settings.provisionState)+" "+Settings.intToString(provisionInit)+" "+serverAddressTemp+" "+settings.upperServer);

                            // Only this forced path reports a failed request to the user. The soft
                            // path below only logs.
                            if (settings.provisionState >= 3) {                                                                
                                settings.requestProvisioning(settings.provisionKey,true,false,1);
                                // A non-empty provisioned server replaces the address, and the
                                // state is capped at 1.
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

                    // An empty address is flagged without a status message. This placeholder list
                    // is shorter than the one above.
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
                    
                    // Addresses inside the configured domain get transport 7 when the current type
                    // is below 3, transport mode 2, and a session timeout of at least 40.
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
                    
                    // Each key defaults to the value before it, so a later key wins only if
                    // present. "trough_serverdomainandport" overrides "gateway", and
                    // "trough_serveraddr" overrides "gatewayaddr".
                    Settings.gateway = settings.getString("gateway",Settings.gateway).trim();
                    Settings.gateway = settings.getString("trough_serverdomainandport",Settings.gateway).trim();                    
                    Settings.gatewayAddr = settings.getString("gatewayaddr",Settings.gatewayAddr).trim();
                    Settings.gatewayAddr = settings.getString("trough_serveraddr",Settings.gatewayAddr).trim();
                    Settings.defaultProxy = settings.getString("proxyaddress",Settings.defaultProxy).trim();
                    // The proxy is looked up in this order: "proxyaddress", then "sipproxy", then
                    // defaultProxy, which was just refreshed from "proxyaddress".
                    phone.cfgproxyaddress = settings.getString("proxyaddress","").trim();
                    if (phone.cfgproxyaddress.length() < 1) {
                        phone.cfgproxyaddress = settings.getString("sipproxy","").trim();
                    }
                     if (phone.cfgproxyaddress.length() < 1) {
                        phone.cfgproxyaddress = Settings.defaultProxy;
                    }

                    if (Settings.callto.length() > 0) {
                        // The configured callto fills the field only when the field is empty, so
                        // user input is kept.
                        if (phone.GetFieldCallto().length() < 1) {
                            phone.SetFieldCallto(Settings.callto,true);
                        }
                    }
                    if (phone.cfgproxyaddress.length() > 0) {
                        // With a fallback server set, only a proxy equal to the default proxy is
                        // copied to usr_proxydomainandport and origproxyaddress.
                        if (Settings.fallbackServer.length() < 1) {
                            phone.usr_proxydomainandport = phone.cfgproxyaddress;
                            phone.origproxyaddress = phone.usr_proxydomainandport;
                        }else if (phone.cfgproxyaddress.equalsIgnoreCase(Settings.defaultProxy)) {
                            phone.usr_proxydomainandport = phone.cfgproxyaddress;
                            phone.origproxyaddress = phone.usr_proxydomainandport;
                        }                            
                    }
                    // Port 5061 is appended to proxy values that have no port. The server address
                    // gets the port only when no proxy is configured.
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

                    // An empty address leaves the server field unchanged.
                    if (serverAddressTemp.length() > 0) {
                       phone.SetFieldServer(serverAddressTemp,true,2);
                    }                    



                    if (settings.username.length() > 0) {
                        phone.SetFieldUsername(settings.username);
                    }
                    String un0 = "";
                    String un1 = "";
                    String un2 = "";
                    String un3 = "";

                    un0 = settings.normalizeUser(settings.getString("username",""));
                    un1 = settings.normalizeUser(settings.getString("sipusername",""));
                    un2 = settings.getString("oldusername","");
                    un3 = settings.getString("oldsipusername","");
                    
                    // When username and sipusername differ and both cached old values are equal,
                    // whichever current value matches the old cache is treated as stale and
                    // cleared, along with its cache entry. For example, old "100"/"100", username
                    // "200" and sipusername "100" clears sipusername.
                    if (un0.length() > 0 && un1.length() > 0 && !un0.equals(un1)) {
                        if (un2.length() > 0 && un3.length() > 0) {
                            if (un2.equals(un3)) {
                                if (un2.equals(un1)) {
                                    phone.PutToDebugLog(5, "EVENT,clear old cached sipusername "+un1);
                                    un1 = "";
                                    settings.putString("sipusername", "");
                                    settings.putString("oldsipusername", "");
                                }else if (un2.equals(un0)) {
                                    phone.PutToDebugLog(5, "EVENT,clear old cached username "+un0);
                                    un0 = "";
                                    settings.putString("username", "");
                                    settings.putString("oldusername", "");
                                }
                                
                            }
                        }

                    }

                    String username = phone.GetFieldUsername();
                    // The caller ID defaults to the current username field, and it becomes the
                    // default for the "username" setting.
                    String callerId = settings.getString("callerid",username);

                    callerId = settings.normalizeUser(callerId);
                    
                    username = settings.normalizeUser(settings.getString("username",callerId));
                    username = settings.getString("t47r41",username).trim();
                    // The template pair "USERNAME"/"PASSWORD" with no stored password is treated
                    // as unconfigured, so the username is cleared.
                    if (username.equals("USERNAME") && settings.getRaw("password").equals("PASSWORD") && settings.password.length() < 1) {
                        username = "";
                    }

                    phone.SetFieldUsername(username);                    
                    String username2 = phone.GetFieldAuthusername();
                    username2 = settings.normalizeUser(settings.getString("sipusername",phone.GetFieldAuthusername()));
                    username2 = settings.normalizeUser(settings.getString("authusername",username2));

                    if (username2.equals("USERNAME") && settings.getRaw("password").equals("PASSWORD") && settings.password.length() < 1) {
                        username2 = username;
                    }
                    if (username2.equals("USERNAME") && settings.getRaw("password").equals("PASSWORD") && settings.password.length() < 1) {
                        username2 = "";
                    }

                    // When the auth name is empty or equal to the username and the caller ID
                    // differs, the old username becomes the auth name and the caller ID becomes
                    // the username. For example, auth "" with username "100" and caller ID "200"
                    // gives auth "100" and username "200".
                    if (username2.equals(username) || username2.length() < 1) {
                       if (settings.getString("callerid",username).length() > 0) {
                            String username3 = settings.normalizeUser(settings.getString("callerid",username));
                            if (!username3.equals(username)) {
                                
                                username2 = username;
                                username = username3;
                                phone.SetFieldUsername(username);
                            }
                        }
                    }

                    phone.SetFieldAuthusername(username2);
                    phone.PutToDebugLog(5,"EVENT,sipusername (auth) is "+username2);
                    phone.PutToDebugLog(5,"EVENT,username (callerid) is "+username);
                    phone.PutToDebugLog(5,"EVENT,callto is "+Settings.callto+" "+phone.GetFieldCallto());
                    // A missing "displayname" setting keeps the current field value.
                    phone.SetFieldDisplayname(settings.getString("displayname",phone.GetFieldDisplayname()));

                }catch (Throwable tx) {
            }

	
	}
			
}
