package quarivia;
import java.nio.charset.Charset;

/**
 * Copies configuration values from settings onto the phone instance and the static Settings
 * fields.
 */
public class ConfigApplier {

	QuariVia phone = null;
	Settings settings = null;
	boolean configApplied = false;

	/**
	 * Reads every configuration key into the phone and Settings fields. Each getter receives the
	 * current value as its default, so an absent key leaves the field unchanged. When one field is
	 * read under several aliases, the alias read last wins. The keys are grouped into separate try
	 * blocks so that a failing group does not undo earlier groups, but a throw inside a block
	 * skips every later line of that block. phone and settings must be assigned before this runs.
	 */
	private void loadConfig() {

		try  {
			// If settings is null, the else branch throws a NullPointerException. The empty catch
			// then leaves iscompact and auto_call untouched.
			if (settings != null && settings.compactByDefault)
				phone.iscompact = Boolean.valueOf(settings.getString("compact", "true"));
			else
				phone.iscompact = Boolean.valueOf(settings.getString("compact", "false"));
			// auto_call follows the compact mode, except that SDK builds always force it off.
			phone.auto_call = phone.iscompact;
			if(Settings.isSdkBuild) {
				phone.auto_call = false;
			}

		} catch(Throwable e){}

		try  {
			// The fallback is whatever preconfigServerAddress holds at this point. The
			// "preconfig_serveraddress" key is only read further down, so it does not reach this
			// fallback within the same call.
			Settings.serverAddress = settings.getString("serveraddress", Settings.preconfigServerAddress).trim();
			settings.displaySipUsername = settings.getBoolean("displaysipusername", settings.displaySipUsername);
			settings.displayDisplayName = settings.getBoolean("displaydisplayname", settings.displayDisplayName);
			settings.fastEncrypt = settings.getBoolean("fastencrypt", settings.fastEncrypt);
			Settings.fastEncryptKey = settings.getString("fastencryptkey", Settings.fastEncryptKey);
			// The key data is derived from the key read on the previous line, so these two lines
			// must stay in this order.
			settings.fastEncryptKeyData = Settings.deriveFastKey(Settings.fastEncryptKey);
		} catch(Throwable e){ settings.reportError(3, "cannot load displayauthname", e); }

		try  {
			Settings.debug = settings.getBoolean("debug", Settings.debug);
			settings.allowHttpUserInteraction = settings.getBoolean("allowhttpuserinteraction", settings.allowHttpUserInteraction);
		} catch(Throwable e){}

		try  {
			settings.startSipStack = settings.getInt("startsipstack", settings.startSipStack);
			String reg_ = settings.getString("register","");
			if(settings.toBoolean(reg_,false)) {
				if(phone.auto_register<1)
					phone.auto_register=1;
				if(settings.autoRegister<1)
					settings.autoRegister=1;
			} else {
				// When toBoolean rejects reg_, both counters are zeroed here before the literal
				// and credential checks run. So a counter of 2 or more is only carried into the
				// `<2` guards below when toBoolean accepted the string.
				phone.auto_register=0;
				settings.autoRegister=0;
			}
			// The literal register values decide directly. "false" and "0" turn registration off
			// and also clear mustConnect. "true" and "2" raise both counters to at least 1, and
			// "2" also sets mustConnect. Any other value, including an empty one, falls through to
			// the credential checks below.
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

				settings.registerCheckState = 0;

				// Username search order: the phone's username field, then its auth-username field,
				// then the configured keys in the order shown. The first non-empty result wins.
				// "user" and "usr" are taken as stored, without decodeCredential.
				String autoregs = phone.GetFieldUsername();
				if(autoregs.length()<1)
					autoregs = phone.GetFieldAuthusername();
				if(autoregs.length()<1)
					autoregs = settings.decodeCredential(settings.getString("username",autoregs));
				if(autoregs.length()<1)
					autoregs = settings.decodeCredential(settings.getString("t47r41",autoregs).trim());
				if(autoregs.length()<1) {
					autoregs = settings.decodeCredential(settings.getString("sipusername",autoregs));
					if(autoregs.length()<1)
						autoregs = settings.decodeCredential(settings.getString("authusername",autoregs));
					if(autoregs.length()<1)
						autoregs = settings.decodeCredential(settings.getString("sipuser",autoregs));
					if(autoregs.length()<1)
						autoregs = settings.getString("user",autoregs);
					if(autoregs.length()<1)
						autoregs = settings.getString("usr",autoregs);
					if(autoregs.length()<1)
						autoregs = settings.decodeCredential(settings.getString("callerid",autoregs));
				}

				// The password starts from "password", with defaultPassword as the default. "pwd"
				// and "md5" are taken as stored, while the other keys pass through
				// decodeCredential.
				String autoregp = settings.decodeCredential(settings.getString("password",settings.defaultPassword));
				if(autoregp.length()<1) {
					autoregp = settings.decodeCredential(settings.getString("sippassword",autoregp).trim());
					if(autoregp.length()<1)
						autoregp = settings.getString("pwd",autoregp).trim();
				}
				if(autoregp.length()<1)
					autoregp = settings.decodeCredential(settings.getString("f83bgg63sp",autoregp).trim());
				if(autoregp.length()<1)
					autoregp = settings.getString("md5",autoregp);

				// SDK builds never auto-register from credentials. Only a counter already at 2 or
				// more is kept.
				if(Settings.isSdkBuild) {
					if (phone.auto_register<2)
						phone.auto_register = 0;
					if (settings.autoRegister<2)
						settings.autoRegister = 0;
				} else
				if((autoregs!=null) && (settings.md5Auth!=null) &&
						(autoregs.length()>0) && (settings.md5Auth.length()>0) &&
						(!autoregs.equals("USERNAME")) && (!settings.md5Auth.equalsIgnoreCase("MD5AUTH"))) {
					if(phone.auto_register<1)
						phone.auto_register = 1;
					if (settings.autoRegister<1)
						settings.autoRegister = 1;
				} else
				if((autoregs==null) || (autoregp==null) ||
						(autoregs.length()<1) || (autoregp.length()<1) ||
						((autoregs.equals("USERNAME")) && (autoregp.equals("PASSWORD")))) {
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

			// settings.autoRegister is overwritten by the phone counter here. After this block
			// completes normally, the two always hold the same value. The separate updates to
			// settings.autoRegister above only survive if something throws before this line.
			settings.autoRegister = phone.auto_register;

			// Boolean.valueOf gives true only for "true" in any case. Anything else, including
			// empty, turns the feature off.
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
			// The rules are reset to the default on every load. "filters", "numpxrewrite" and
			// "numrewriterules" then override each other in that order.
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
			// Brand-dependent defaults are applied only after brandId is read.
			settings.afterBrandLoaded();
			// An enablePresence of 3 or more is fixed and not re-read. -1 is mapped to 1.
			if(Settings.enablePresence<3)
				Settings.enablePresence = settings.getInt("enablepresence", Settings.enablePresence);
			if(Settings.enablePresence == -1)
				Settings.enablePresence = 1;
			settings.enablePresenceSip = settings.getInt("enablepresencesip", settings.enablePresenceSip);
			if((Settings.enablePresence == 1) || (Settings.enablePresence==-1)) {
				// A language-suffixed "enablepresencesip_" key overrides the plain one when
				// presence is on.
				String uaLang = settings.toKeySuffix(settings.stringById(75149));
				settings.enablePresenceSip = settings.getInt("enablepresencesip_"+uaLang, settings.enablePresenceSip);
			}
			if(Settings.enableBlf<3)
				Settings.enableBlf = settings.getInt("enableblf", Settings.enableBlf);
			String is = settings.getString("systemusername", "").trim();
			// The system username is saved only when it is non-empty, differs from the current
			// one, and is not the "USERNAME" placeholder.
			if((is.length()>0) && (!Settings.systemUsername.equals(is)) && (!is.equals("USERNAME"))) {
				Settings.systemUsername = is;
				settings.saveString("systemusername", Settings.systemUsername);
			}
			settings.jTime = settings.getString("jtime", settings.jTime);
			// jHour and jMin are reset to -1 on each load, and the scheduled time is applied only
			// when "jmin" holds a value of 0 or more.
			settings.jHour = settings.getInt("jhour", -1);
			settings.jMin = settings.getInt("jmin", -1);
			if (settings.jMin>=0)
				settings.applyScheduledTime();
			Settings.packageName = settings.getString("packagename", Settings.packageName).trim();
			Settings.fcmClientId = settings.getString("fcmclientid", Settings.fcmClientId).trim();
			Settings.fcmGateway = settings.getString("fcmgateway", Settings.fcmGateway).trim();
			// -5 marks lastHasFcm as not yet loaded, so the stored value is read only once.
			if(Settings.lastHasFcm==-5)
				Settings.lastHasFcm = settings.getInt("lasthasfcm", Settings.lastHasFcm);
			// The push setting is applied on the first load or when forcePushSetting is set.
			if (settings.forcePushSetting || (!settings.pushSettingLoaded))
				settings.applyPushSetting(settings.getInt("pushnotifications", Settings.pushNotificationsDefault), 7);
			// "brandname" overrides "brandnamestr".
			Settings.brandName = settings.getString("brandnamestr", Settings.brandName).trim();
			Settings.brandName = settings.getString("brandname", Settings.brandName).trim();
			Settings.licenseId = settings.getString("licenseid", Settings.licenseId).trim();
			Settings.tunnelServerAddress = settings.getString("tunnelserveraddress", Settings.tunnelServerAddress).trim();
			Settings.preconfigServerAddress = settings.getString("preconfig_serveraddress", Settings.preconfigServerAddress).trim();
			settings.opusExt = settings.getString("opusext", settings.opusExt).trim();
			settings.dropDuplicatePackets = settings.getInt("dropduplicatepackets", settings.dropDuplicatePackets);
			String is_ = settings.getString("lastpresence", settings.lastPresence);
			// An empty lastpresence keeps the previous one. Setting "invisible" (any case) stamps
			// invisibleSince with the current time, and any other value clears it.
			if(is_.length()>0) {
				settings.lastPresence = is_;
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
			// A positive "opusallpayload" overrides all four Opus payload types read just above.
			int argss = settings.getInt("opusallpayload",0);
			if(argss>0) {
				settings.opusPayload = argss;
				settings.opusWbPayload = argss;
				settings.opusUwbPayload = argss;
				settings.opusSwbPayload = argss;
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
			// A trailing colon is added when missing; for example, "sips" becomes "sips:". An
			// empty value stays empty.
			if((Settings.sipProto.length()>0)&&(Settings.sipProto.charAt(Settings.sipProto.length()-1)!=':'))
				Settings.sipProto+=":";
			// The IMS settings are applied only when either spelling is present. "ims3gpp"
			// overrides "ims3gp".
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
			// With SMS over IMS enabled, unset (negative) composing and offline-chat flags become
			// 0. This happens before their own keys are read, so explicit values still win.
			if((Settings.ims3gppSms>0)&&(Settings.sendChatIsComposing<0))
				Settings.sendChatIsComposing = 0;
			if((Settings.ims3gppSms>0)&&(Settings.offlineChat<0))
				Settings.offlineChat = 0;
			Settings.sendChatIsComposing = settings.getInt("sendchatiscomposing", Settings.sendChatIsComposing);
			Settings.enable3pcc = settings.getInt("3pcc",Settings.enable3pcc);
			Settings.enable3pcc = settings.getInt("enable_3pcc",Settings.enable3pcc);
			// Third-party call control above level 1 needs licenseLevel 40 or more; below that it
			// is capped at 1.
			if((Settings.enable3pcc>1) && (Settings.licenseLevel<40)) {
				Settings.enable3pcc = 1;
				phone.PutToDebugLog(3, "WARNING, 3PCC is not available with this license");
			}
			settings.tlsVersion = settings.getString("tlsversion",settings.tlsVersion).trim();
			// The numeric "transport" value overrides "itransport". A negative result falls back
			// to presetTransport, then to the current transport, then to 0. transportSetting keeps
			// the configured value, which may be negative, while transport holds the resolved one.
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
			// Transport 2 needs licenseLevel 40 or higher; below that it becomes 1.
			if ((settings.transport ==2)&&(Settings.licenseLevel<40)) {
				settings.transport =1; phone.PutToDebugLog(3, "WARNING, TLS is not available with this license");
			}

			// The textual forms "udp", "tcp" and "tls" (any case) set transport and
			// transportSetting together to 0, 1 or 2. This runs after the numeric handling above.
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
			// The initial value is captured after both aliases are read, so it reflects the
			// effective configured value.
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
			Settings.autoProvisioning = settings.getInt("autoprovisioning",Settings.autoProvisioning);
			// showServerInput 1 is resolved once here: 0 when a fixed server address exists,
			// otherwise 2.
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
			// ssidMatched is only ever set to 1 here, never cleared.
			if(Settings.ssidCode.length()>0) {
				String ns = settings.getString("ssidcode","").trim();
				if(ns.equalsIgnoreCase(Settings.ssidCode))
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
			// "serveraddressfirst" is used only when no direct server address was configured.
			if(Settings.directServerAddress.length()<1) {
				Settings.directServerAddress = settings.getString("serveraddressfirst","").trim();
			}
			settings.audioDeviceIn = settings.getString("audiodevicein",settings.audioDeviceIn).trim();
			settings.audioDeviceOut = settings.getString("audiodeviceout",settings.audioDeviceOut).trim();
			settings.audioDeviceRing = settings.getString("audiodevicering",settings.audioDeviceRing).trim();
			settings.profileStatusText = settings.getString("profilestatustext",settings.profileStatusText).trim();
			settings.changeCodecForConf = settings.getInt("changecodecforconf",settings.changeCodecForConf);
			settings.allowRuntimeCodecChange = settings.getInt("allowruntimecodecchange",settings.allowRuntimeCodecChange);
			// In runtime modes 3 to 5 without a direct server address, connectMode becomes 2 and
			// STUN is switched off unless useStun is already 5 or more. The STUN keys read next
			// can still turn it back on.
			if(((settings.getRuntimeMode()==3)||(settings.getRuntimeMode()==4)||(settings.getRuntimeMode()==5))&&(Settings.directServerAddress.length()<1)) {
				settings.connectMode = 2;
				if(Settings.useStun<5)
					Settings.useStun = 0;
			}
			settings.useRport = settings.getInt("userport", settings.useRport);
			settings.useRport = settings.getInt("use_rport", settings.useRport);
			Settings.useStun = settings.getInt("usestun",Settings.useStun);
			Settings.useStun = settings.getInt("use_stun",Settings.useStun);
			Settings.useStun = settings.getInt("use_fast_stun",Settings.useStun);
			Settings.useStun = settings.getInt("fast_stun",Settings.useStun);
			// Values above 5 are clamped to 2, so 5 is the largest useStun value kept.
			if(Settings.useStun>5)
				Settings.useStun = 2;
			// The same four STUN names are also checked as phone parameters, with a default of 1.
			// If the last one present is below 1, rtpStun is zeroed first, and "rtpstun" and
			// "use_rtpstun" can still override it after.
			int gpInt = phone.getParameter("usestun",  1);
			gpInt = phone.getParameter("use_stun",  gpInt);
			gpInt = phone.getParameter("use_fast_stun",  gpInt);
			gpInt = phone.getParameter("fast_stun",  gpInt);
			if(gpInt<1)
				Settings.rtpStun = 0;
			Settings.rtpStun = settings.getInt("rtpstun",Settings.rtpStun);
			Settings.rtpStun = settings.getInt("use_rtpstun",Settings.rtpStun);
			if((Settings.rtpStun==0)&&(Settings.p2pRtp<2)) {}
			// An rtpStun of 1 is turned down to -1 when the checked address is on the LAN or in
			// the same subnet. Other values are left as configured.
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
			// "fast_ice" and then "use_fast_ice" override "p2prtp".
			Settings.p2pRtp = settings.getInt("fast_ice", Settings.p2pRtp);
			Settings.p2pRtp = settings.getInt("use_fast_ice", Settings.p2pRtp);
			Settings.p2pRtpEncrypt = settings.getInt("p2prtpencryt", Settings.p2pRtpEncrypt);
			if(Settings.p2pRtp<1)
				settings.log(5, "EVENT, not using p2prtp");
			settings.aqTest = settings.getInt("aqtest", settings.aqTest);
			// aqtest is read after the p2p and STUN keys, so a positive value wins over them.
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
			settings.detectLanPeers = settings.getInt("detectlanpeers", settings.disableWbForPstn);
			settings.disableWbOnMac = settings.getInt("disablewbonmac",settings.disableWbOnMac);
			settings.releaseAfterWidebandCheck = settings.getBoolean("releaseafterwidebandcheck", settings.releaseAfterWidebandCheck);
			settings.reopenWithDifferentSampleRate = settings.getInt("reopenwithdifferentsamplerate", settings.reopenWithDifferentSampleRate);
			settings.callRetryOnReject = settings.getInt("callretryonreject", settings.callRetryOnReject);
			settings.canLoadG729 = settings.getInt("canloadg729", settings.canLoadG729);
			settings.canLoadGsm = settings.getInt("canloadgsm", settings.canLoadGsm);
			Settings.alwaysAllowLowCodec = settings.getInt("alwaysallowlowcodec",Settings.alwaysAllowLowCodec);
			// The automatic low-codec allowance is dropped as soon as any of the listed per-codec
			// keys is present, whatever its value.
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
			// redialonfail defaults to 2, which leaves allowRecall alone. 0 caps allowRecall at 1,
			// and 1 raises it to at least 3. An explicit "allowrecall" overrides both.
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
			// Accepted jitter size range is 0..6; anything outside becomes 3.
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
			// Streaming keys are read only with streamingLicense of 1 or more. "sendmedia_line"
			// overrides "sendmediaout_line".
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
			// Extra register accounts and old push accounts are read only above license level 30.
			if(Settings.licenseLevel>30) {
				settings.extraRegisterAccounts = settings.getString("extraregisteraccounts",settings.extraRegisterAccounts);
				settings.oldFcmAccounts = settings.getString("oldfcmaccounts",settings.oldFcmAccounts);
			}
			settings.acceptSrvExpire = settings.getInt("acceptsrvexpire",settings.acceptSrvExpire);
			settings.registerInterval = settings.getLong("registerinterval", settings.registerInterval);
			settings.actualRegisterExpiresVal = settings.getLong("actualregisterexpires_val", settings.actualRegisterExpiresVal);
			// The divider is parsed only when the key is present, with 2.0 used if parsing fails.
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
			settings.videoPortFfmpegSendTo = settings.getInt("video_port_ffmpegsendto", settings.videoPortFfmpegSendTo);
			settings.videoPortFfplayListen = settings.getInt("video_port_ffplaylisten", settings.videoPortFfplayListen);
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
			// useCommDevice 0 and 1 preset focusAudio to 1 and 2. "focusaudio" read further down
			// overrides this.
			if (Settings.useCommDevice == 0)
				settings.focusAudio = 1;
			if (Settings.useCommDevice == 1)
				settings.focusAudio = 2;
			// A negative disableSameCall gets a per-build default. Builds not listed keep the
			// negative value. "disablesamecall" read next overrides either.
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
			// Voice recording needs licenseLevel 30 or more and voiceRecordLicense of at least 1;
			// otherwise it is forced to 0.
			if(settings.voiceRecording>0) {
				if((Settings.licenseLevel<30) || (Settings.voiceRecordLicense<1)) {
					settings.voiceRecording = 0;
					phone.PutToDebugLog(2,"WARNING,voice record not available with this license");
				}
			}
			// When "voicerecording" is configured, its value is stored as lastepvoicerecording
			// whenever it changes. Otherwise the stored value is reloaded and replaced only when
			// it is below 1 and differs from the current voiceRecording.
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
			// On Android, "androidvoicerecording", when present, sets voiceRecording to exactly 1
			// or 0.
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
			// Synchronized voice recording needs enableAudioStreams of 3 or more.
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
			// Timer bounds: timer1 and timer3 below 1 become 10, and timer2 outside 1..1000
			// becomes 10. A non-default timer2 sets idleTimeout to 12000 ms per unit; for example,
			// timer2 20 gives 240000 ms. The "idletimeut" key read later can still override this.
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
			// Charset fallback: an unsupported name other than UTF-8 becomes "UTF-8", and an
			// unsupported "UTF-8" becomes "ISO-8859-1". If the fallback is also unsupported, the
			// field is emptied. Charset.isSupported throws on a syntactically illegal name, and
			// the catch then leaves the configured name in place.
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
			// Same fallback rules as for charsetSip.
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
			// Voicemail needs licenseLevel 30 or more.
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
			// checkMicrophone 2 forces the recording device on and -1 forces it off. The
			// "useaudiodevicerecord" key below can still change both.
			if(settings.checkMicrophone==2)
				settings.useAudioDeviceRecord = true;
			else if(settings.checkMicrophone==-1)
				settings.useAudioDeviceRecord = false;
			// Numeric strings "-1" to "2" set useAudioDeviceRecord and checkMicrophone together.
			// For -1 the device is off and checks are 0. For 0 the device is on and checks are 0.
			// For 1 the device is on and checks are 1. For 2 the device is on and checks are 2.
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
			// Setting "sipkeepalive" to false turns SIP keepalive off by zeroing the interval.
			if(!settings.getBoolean("sipkeepalive",true))
				settings.keepAliveInterval = 0;
			settings.rtpKeepAliveInterval = settings.getLong("rtpkeepaliveival",settings.rtpKeepAliveInterval);
			settings.rtpKeepAliveMultiplier = settings.getLong("rtpkeepalivemultiplier", settings.rtpKeepAliveMultiplier);
			settings.keepAliveType = settings.getInt("keepalivetype", settings.keepAliveType);
			settings.reconnectOnNoKeepAlive = settings.getInt("reconnectonnokeepalive", settings.reconnectOnNoKeepAlive);
			settings.presenceExpire = settings.getLong("presenceexpiresec", settings.presenceExpire);
			settings.presenceExpire = settings.getLong("presenceexpire", settings.presenceExpire);
			settings.ringTimeout = settings.getLong("ringtimeot", settings.ringTimeout);
			settings.ringTimeout = settings.getLong("ringtimeout", settings.ringTimeout);
			settings.callTimeout = settings.getLong("calltimeout",settings.callTimeout);
			// A callTimeout below 1 gives the 18-hour cap: 3600*1000*18 = 64,800,000 ms. This
			// product still fits in an int.
			if(settings.callTimeout<1)
				settings.maxCallDuration = 3600*1000*18 /*18h*/;
			else
				settings.maxCallDuration = settings.callTimeout;
			settings.idleTimeout = settings.getLong("idletimeut",settings.idleTimeout);
			// The popup flag has four aliases, and the last one present wins.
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
			// vadStat 1 becomes 2 on devices whose level is above 1500. A vadStat above 1 raises
			// vad to 4, unless vad is 1 or already 4 or more. The "alwaysvad" and "vad" keys read
			// after still override this.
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
			// aec2 is read fresh with a default of 1 on every load. Below 1, aecFast is 0. At 2 or
			// more, aecFast is 2, and at 3 or more aecVolume is also 2. At exactly 1, aecFast
			// becomes 2 only when aec is above 2.
			int aec2 = settings.getInt("aec2",1);
			if(aec2<1) {
				settings.aecFast = 0;
			} else if(aec2>1) {
				settings.aecFast = 2;
				if(aec2>2)
					settings.aecVolume = 2;
			} else if(settings.aec>2)
			    	settings.aecFast = 2;
			// With aec enabled but canUseAec() false, an aecFast of 1 is moved to 2.
			if((settings.aecFast==1)&&(settings.aec>0)&&(!settings.canUseAec()))
			    	settings.aecFast = 2;
			settings.aecFast = settings.getInt("aec_fast", settings.aecFast);
			settings.aecVolume = settings.getInt("aec_volume",settings.aecVolume);
			// This runs after "aec_fast" is read, so aecFast 1 without aec always ends as 0.
			if((settings.aec<1)&&(settings.aecFast==1))
				settings.aecFast = 0;
			settings.denoise = settings.getInt("denoise",settings.denoise);
			settings.silenceSupress = settings.getInt("silencesupress",settings.silenceSupress);
			// -1 means automatic. Silence suppression is switched on only when device level is
			// above 1000, network level is below 1, and silenceSupressForce is not 0. That check
			// uses the silenceSupressForce value from before "silencesupressforce" is read below.
			if(settings.silenceSupress==-1) {
			    settings.silenceSupress = 0;
			    if((settings.getDeviceLevel()>1000)&&(settings.getNetworkLevel()<1) && (settings.silenceSupressForce != 0)) {
				phone.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
				settings.silenceSupress = 1;
			    }
			}
			// A force value of 0 or 1 overrides every earlier silenceSupress decision. Other
			// values leave it as computed.
			settings.silenceSupressForce = settings.getInt("silencesupressforce", settings.silenceSupressForce);
			if(settings.silenceSupressForce==0)
			    settings.silenceSupress = 0;
			else if(settings.silenceSupressForce==1)
			    settings.silenceSupress = 1;
			// Devices above level 2000 are raised to performanceLevel 3.
			if((Settings.performanceLevel<3) && (settings.getDeviceLevel()>2000)) {
			    Settings.performanceLevel = 3;
			}
			settings.agc = settings.getInt("agc",settings.agc);
			settings.denoise = settings.getInt("denoise",settings.denoise);
			// The default here is the current silenceSupress, not the previous silenceSupressFast.
			settings.silenceSupressFast = settings.getInt("silencesupress_fast",settings.silenceSupress);
			settings.agc = settings.getInt("agc",settings.agc);
			settings.agcFast = settings.getInt("agc_fast",settings.agcFast);
			// An aec of 3 or more keeps the audio processing on even when canUseAec() is false.
			// Below 3, aec, denoise, silenceSupress and agc are all switched off.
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
			// "displayvolumecontrols" false hides the volume controls. true raises hasVolume to at
			// least 1 and keeps a higher value.
			String dispvol = settings.getString("displayvolumecontrols", "");
			if(dispvol.equalsIgnoreCase("false"))
				settings.hasVolume = 0;
			else if(dispvol.equalsIgnoreCase("true")) {
				if(settings.hasVolume<1)
					settings.hasVolume = 1;
			}
			// -2 marks an absent key. Any "textmessaging" value from -1 up takes priority over
			// "haschat".
			int ochat = settings.getInt("haschat",-2);
			int nchat = settings.getInt("textmessaging",-2);
			// the older "haschat" values are mapped to "textmessaging" values
			if(nchat>=-1)
			    Settings.textMessaging = nchat;
			else if(ochat>=0) {
				// haschat values outside 0..4 leave textMessaging unchanged.
				switch(ochat) {
				case 0:Settings.textMessaging = 0; break;
				case 1:Settings.textMessaging = 3; break;
				case 2:Settings.textMessaging = 5; break;
				case 3:Settings.textMessaging = 6; break;
				case 4:Settings.textMessaging = -1; break;
				}
			}
			Settings.displayChat = settings.getInt("displaychat",Settings.displayChat);
			// A negative displayChat picks a default: 1 for chat builds, 0 without a GUI or on
			// mobile and Android. Other builds keep the negative value.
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
			// The "autoaccept" boolean is used only when "enableautoaccept" is absent: true gives
			// 3 and false gives 1.
			if(settings.getString("autoaccept","").length()>0) {
				if(settings.getString("enableautoaccept","").length()<1) {
					if(settings.getBoolean("autoaccept", false))
						settings.enableAutoAccept = 3;
					else
						settings.enableAutoAccept = 1;
				}
			}
			settings.autoAcceptDelay = settings.getInt("autoacceptdelay", settings.autoAcceptDelay);
			// The header name is lowercased with Settings.locale, and "autoacceptheader" overrides
			// "autoacceptsipheader".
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
			int haspb = 3;
			// rejectonvoipbusy is only applied when the key is present. A value of 3 is replaced
			// by 0 on devices below level 770 and by 1 otherwise. Only 0 sets rejectOnBusy, and
			// "rejectonbusy" read below overrides the result.
			if(settings.getString("rejectonvoipbusy","").length()>0) {
				haspb = settings.getInt("rejectonvoipbusy",3);
				if (haspb==3) {
					if(settings.getDeviceLevel()<770)
						haspb = 0;
					else
						haspb = 1;
				}
				if(haspb==0) {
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
			// This overrides the rejectOnBusy value derived from "rejectonvoipbusy" above.
			settings.rejectOnBusy = settings.getBoolean("rejectonbusy", settings.rejectOnBusy);
			settings.maxSimCalls = settings.getInt("maxsimcalls", settings.maxSimCalls);
			settings.autoHold = settings.getInt("autohold", settings.autoHold);
			settings.detectDtmf = settings.getInt("detectdtmf", settings.detectDtmf);
			// autoanswer_forward modes 0 to 5 each reset the forwarding, auto-ignore, auto-answer
			// and auto-accept fields as a set. A missing value (-1) or one above 5 changes
			// nothing.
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
					// Mode 2 keeps the first non-empty target among always, on-busy, forwardTarget
					// and on-no-answer as the always-forward target.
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
					// Mode 3 keeps forwardTarget, or else the always target, or else the on-busy
					// target, and then clears the always target.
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
			// xdidchange counts down by one on each load, and the decremented value is saved. It
			// therefore stops at 0 after that many loads.
			Settings.xdidChange=settings.getInt("xdidchange", Settings.xdidChange);
			if(Settings.xdidChange>0) {
				Settings.xdidChange--;
				settings.saveInt("xdidchange", Settings.xdidChange);
			}
			settings.recAudioBuffers = settings.getInt("recaudiobuffers", settings.recAudioBuffers);
			settings.recAudioMode = settings.getInt("recaudiomode", settings.recAudioMode);
			settings.polling = settings.getInt("polling", settings.polling);
			settings.polling = settings.getInt("jsscriptpoll", settings.polling);
			// The initial polling mode is captured after both polling aliases are read.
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
			// -2 marks an absent key. -1 disables the call receiver and 1 sets it to 2. 0 turns
			// any non-zero receiver into 1.
			int bgcall = settings.getInt("backgroundcalls",-2);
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
			settings.sendEarlyDtmfStr = settings.getString("sendearlydtmf",settings.sendEarlyDtmfStr);
			// The same key is kept both as text and as a number.
			settings.sendEarlyDtmf = settings.getInt("sendearlydtmf",settings.sendEarlyDtmf);
			settings.pcmaEncMode = settings.getInt("pcmaencmode", settings.pcmaEncMode);
			settings.mediaTimeout = settings.getLong("mediatimeout",settings.mediaTimeout);
			// Without a media timeout, mediatimeoutnotify defaults to 0 instead of keeping the
			// current value.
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
			// "offlinechat" is read twice, as a numeric mode and as a trimmed address string.
			Settings.offlineChatAddress = settings.getString("offlinechat", Settings.offlineChatAddress).trim();
			Settings.chatAcceptAsOk = settings.getInt("chatacceptasok", Settings.chatAcceptAsOk);
			Settings.base64Chat = settings.getInt("base64chat", Settings.base64Chat);
			settings.useNativeAudioTurnedOffAt = settings.getInt("usenativeaudioturnedoffat",settings.useNativeAudioTurnedOffAt);
			settings.sendEarlyAck = settings.getInt("sendearlyack", settings.sendEarlyAck);
			{
				// sendearlymedia "true" maps to 5 and "false" to 2. A numeric n above 0 maps to
				// n+3 (1 gives 4) and 0 stays 0. Only in this numeric or absent case can the
				// "earlymedia" key override the result.
				String intsv = settings.getString("sendearlymedia","");
				if(intsv.equals("true"))
					settings.earlyMedia = 5;
				else if(intsv.equals("false"))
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
			// Any throw in this block stops at that line and marks the load with initError 3.
			// Settings assigned before it stay in effect.
			settings.initError = 3;
			settings.reportError(3, "init 0", error);
		}

	}
}
