/*
 * Defines the int codes for notifications, arranged in blocks: each group declares a base
 * constant, and its messages are base + 1, base + 2 and so on. Every base except SI_EXT_BASE
 * (1312) is a multiple of 256, and no offset reaches 256 (the largest is +35). So codes from
 * different groups never coincide, and value / 256 names a code's block. Apart from the bases and
 * NOTIFYMSG_MAX, every value lies between 257 and 8193. Blocks are declared out of numeric order,
 * and a few members carry a prefix that differs from the block their number falls in.
 */
package tv.solvinia.formulerlib.config;

/**
 * Each field is a static final int with a constant initializer, so javac copies the number into
 * every class that reads it. After changing a value here, recompile those classes too, or they
 * keep the old number. Values come from arithmetic on the base, not from position, so moving a
 * line renumbers nothing. A base must still stay above the members that use it, because Java
 * rejects a forward reference to a static field in an initializer.
 */
public class TTVNotifyMessage {

    	/**
    	 * Tuner block at 4 * 256, with codes from 1025 (Lock) to 1032, so a tuner code satisfies
    	 * 1024 < code < 1280. No message constant in the class equals any base value, so a base
    	 * serves only as an offset.
    	 */
    	public static final int NOTIFYMSG_TUNER_BASE				= 1024;

    	public static final int NOTIFYMSG_TUNER_Lock				= NOTIFYMSG_TUNER_BASE + 1;
    	public static final int NOTIFYMSG_TUNER_Unlock				= NOTIFYMSG_TUNER_BASE + 2;
    	public static final int NOTIFYMSG_TUNER_Signal				= NOTIFYMSG_TUNER_BASE + 3;
    	public static final int NOTIFYMSG_TUNER_PosMove				= NOTIFYMSG_TUNER_BASE + 4;
    	/**
    	 * The IP lock pair takes 1029 and 1030, separate from the plain Lock (1025) and Unlock
    	 * (1026), so a handler that matches one pair does not match the other.
    	 */
    	public static final int NOTIFYMSG_TUNER_IP_Lock				= NOTIFYMSG_TUNER_BASE + 5;
    	public static final int NOTIFYMSG_TUNER_IP_Unlock			= NOTIFYMSG_TUNER_BASE + 6;
    	public static final int NOTIFYMSG_TUNER_IP_UrlError			= NOTIFYMSG_TUNER_BASE + 7;
    	public static final int NOTIFYMSG_TUNER_ANDROID_Tune		= NOTIFYMSG_TUNER_BASE + 8;

    	/**
    	 * PVR block at 1 * 256 is the lowest base, though it is declared after the tuner block.
    	 * Its codes run from 257 to 265; for example, RECORD_Stop is 256 + 2 = 258.
    	 */
    	public static final int NOTIFYMSG_PVR_BASE					= 256;

    	public static final int NOTIFYMSG_PVR_RECORD_Start			= NOTIFYMSG_PVR_BASE + 1;
    	public static final int NOTIFYMSG_PVR_RECORD_Stop			= NOTIFYMSG_PVR_BASE + 2;
    	public static final int NOTIFYMSG_PVR_PB_Start				= NOTIFYMSG_PVR_BASE + 3;
    	public static final int NOTIFYMSG_PVR_PB_Stop				= NOTIFYMSG_PVR_BASE + 4;
    	public static final int NOTIFYMSG_PVR_PB_SpeedChange		= NOTIFYMSG_PVR_BASE + 5;
    	public static final int NOTIFYMSG_PVR_PB_PosChange			= NOTIFYMSG_PVR_BASE + 6;
    	public static final int NOTIFYMSG_PVR_REC_Time				= NOTIFYMSG_PVR_BASE + 7;
    	public static final int NOTIFYMSG_PVR_PB_Time				= NOTIFYMSG_PVR_BASE + 8;
		public static final int NOTIFYMSG_PVR_RECORD_Ready			= NOTIFYMSG_PVR_BASE + 9;

    	/**
    	 * CI block at 2 * 256, with codes from 513 (Extract) to 518 (MmiPinOpen).
    	 */
    	public static final int NOTIFYMSG_CI_BASE					= 512;

    	public static final int NOTIFYMSG_CI_Extract				= NOTIFYMSG_CI_BASE + 1;
    	public static final int NOTIFYMSG_CI_Insert					= NOTIFYMSG_CI_BASE + 2;
    	public static final int NOTIFYMSG_CI_Initialize				= NOTIFYMSG_CI_BASE + 3;
    	public static final int NOTIFYMSG_CI_MenuItem				= NOTIFYMSG_CI_BASE + 4;
    	public static final int NOTIFYMSG_CI_MmiClose				= NOTIFYMSG_CI_BASE + 5;
    	public static final int NOTIFYMSG_CI_MmiPinOpen				= NOTIFYMSG_CI_BASE + 6;

    	/**
    	 * SC block at 3 * 256, with codes counting up from 769.
    	 */
    	public static final int NOTIFYMSG_SC_BASE					= 768;

    	public static final int NOTIFYMSG_SC_Extract				= NOTIFYMSG_SC_BASE + 1;
    	public static final int NOTIFYMSG_SC_Insert					= NOTIFYMSG_SC_BASE + 2;
    	public static final int NOTIFYMSG_SC_Initialize				= NOTIFYMSG_SC_BASE + 3;
    	public static final int NOTIFYMSG_SC_Conax_Lock				= NOTIFYMSG_SC_BASE + 3;

    	/**
    	 * INSTALL block at 6 * 256 holds a single code, 1537.
    	 */
    	public static final int NOTIFYMSG_INSTALL_BASE				= 1536;

    	public static final int NOTIFYMSG_INSTALL_PosStop			= NOTIFYMSG_INSTALL_BASE + 1;

    	/**
    	 * SI block at 5 * 256. Its offsets reach +17 (1297) and must stay below +32, because
    	 * SI_EXT_BASE sits at 1312 = 1280 + 32 and its code 1313 would otherwise be shared.
    	 */
    	public static final int NOTIFYMSG_SI_BASE					= 1280;

    	public static final int NOTIFYMSG_SI_PAT					= NOTIFYMSG_SI_BASE + 1;
    	public static final int NOTIFYMSG_SI_PMT					= NOTIFYMSG_SI_BASE + 2;
    	public static final int NOTIFYMSG_SI_NIT					= NOTIFYMSG_SI_BASE + 3;
    	public static final int NOTIFYMSG_SI_NIT_Other				= NOTIFYMSG_SI_BASE + 4;
    	public static final int NOTIFYMSG_SI_SDT					= NOTIFYMSG_SI_BASE + 5;
    	public static final int NOTIFYMSG_SI_SDT_Other			    = NOTIFYMSG_SI_BASE + 6;
    	public static final int NOTIFYMSG_SI_SDT_Repeat				= NOTIFYMSG_SI_BASE + 7;
    	public static final int NOTIFYMSG_SI_TDT					= NOTIFYMSG_SI_BASE + 8;
    	public static final int NOTIFYMSG_SI_TOT					= NOTIFYMSG_SI_BASE + 9;
    	public static final int NOTIFYMSG_SI_BAT					= NOTIFYMSG_SI_BASE + 10;
    	public static final int NOTIFYMSG_SI_CAT					= NOTIFYMSG_SI_BASE + 11;
    	public static final int NOTIFYMSG_SI_SDT_AllLoaded			= NOTIFYMSG_SI_BASE + 12;
    	public static final int NOTIFYMSG_SI_SDT_CurrentLoaded		= NOTIFYMSG_SI_BASE + 13;
    	public static final int NOTIFYMSG_SI_CUR_PMT                 = NOTIFYMSG_SI_BASE + 14;
    	/**
    	 * Offsets in this run are not in line order: CUR_PMT is 1294, ALL_PMT below is 1295, and
    	 * this one is 1296. Read the added number, not the position, when picking a free offset.
    	 */
    	public static final int NOTIFYMSG_SI_IP_CUR_PMT             = NOTIFYMSG_SI_BASE + 16;
    	public static final int NOTIFYMSG_SI_ALL_PMT                 = NOTIFYMSG_SI_BASE + 15;

    	/**
    	 * This code has no SI prefix but falls in the SI block: 1280 + 17 = 1297, the highest SI
    	 * code, so a range test on the SI block includes it.
    	 */
    	public static final int NOTIFYMSG_FilterLoaded     = NOTIFYMSG_SI_BASE + 17;

    	/**
    	 * This is the only base that is not a multiple of 256. Because 1312 lies inside the SI
    	 * span, value / 256 gives 5 for EXT_TOT_BX (1313) just as for SI codes; compare against
    	 * 1312 to tell the two apart.
    	 */
    	public static final int NOTIFYMSG_SI_EXT_BASE				= 1312;
    	public static final int NOTIFYMSG_SI_EXT_TOT_BX				= NOTIFYMSG_SI_EXT_BASE + 1;

    	/**
    	 * PLUGIN block at 12 * 256, with codes from 3073 to 3078.
    	 */
    	public static final int NOTIFYMSG_PLUGIN_BASE				= 3072;

    	public static final int NOTIFYMSG_PLUGIN_BlockKey			= NOTIFYMSG_PLUGIN_BASE + 1;
    	public static final int NOTIFYMSG_PLUGIN_ReleaseKey			= NOTIFYMSG_PLUGIN_BASE + 2;
    	public static final int NOTIFYMSG_PLUGIN_Restart			= NOTIFYMSG_PLUGIN_BASE + 3;
    	public static final int NOTIFYMSG_PLUGIN_SetVolume			= NOTIFYMSG_PLUGIN_BASE + 4;
    	public static final int NOTIFYMSG_PLUGIN_InstallApk         = NOTIFYMSG_PLUGIN_BASE + 5;
    	public static final int NOTIFYMSG_PLUGIN_UninstallApk        = NOTIFYMSG_PLUGIN_BASE + 6;

    	/**
    	 * SCAN block at 7 * 256. Its offsets run from +1 to +17, ending at 1809, and include the
    	 * UNICABLE codes below.
    	 */
    	public static final int NOTIFYMSG_SCAN_BASE					= 1792;

    	public static final int NOTIFYMSG_SCAN_Collect				= NOTIFYMSG_SCAN_BASE + 1;
    	public static final int NOTIFYMSG_SCAN_End					= NOTIFYMSG_SCAN_BASE + 2;
    	public static final int NOTIFYMSG_SCAN_Blind_Tp_Search		= NOTIFYMSG_SCAN_BASE + 3;
    	public static final int NOTIFYMSG_SCAN_Blind_Tp_Collect		= NOTIFYMSG_SCAN_BASE + 4;
    	public static final int NOTIFYMSG_SCAN_Blind_Tp_SearchEnd	= NOTIFYMSG_SCAN_BASE + 5;
    	public static final int NOTIFYMSG_SCAN_Blind_Tp_Progress	= NOTIFYMSG_SCAN_BASE + 6;
    	public static final int NOTIFYMSG_SCAN_SetTpFreqStr			= NOTIFYMSG_SCAN_BASE + 7;
    	public static final int NOTIFYMSG_SCAN_SetTpPercent			= NOTIFYMSG_SCAN_BASE + 8;
    	public static final int NOTIFYMSG_SCAN_SetNetworkName		= NOTIFYMSG_SCAN_BASE + 9;
    	public static final int NOTIFYMSG_SCAN_FstUpdateStart		= NOTIFYMSG_SCAN_BASE + 10;
    	public static final int NOTIFYMSG_SCAN_FstUpdateEnd			= NOTIFYMSG_SCAN_BASE + 11;

    	/**
    	 * The UNICABLE codes sit in the SCAN block despite their prefix: Recognition is 1792 + 12
    	 * = 1804 and Finish is 1805.
    	 */
    	public static final int NOTIFYMSG_UNICABLE_Recognition		= NOTIFYMSG_SCAN_BASE + 12;
    	public static final int NOTIFYMSG_UNICABLE_Finish 			= NOTIFYMSG_SCAN_BASE + 13;
    	/**
    	 * AddScanTp takes +17 (1809), the highest SCAN offset, though it is declared before +14 to
    	 * +16; the next free offset is +18.
    	 */
    	public static final int NOTIFYMSG_SCAN_AddScanTp 			= NOTIFYMSG_SCAN_BASE + 17;
    	public static final int NOTIFYMSG_SCAN_DrawSatName 			= NOTIFYMSG_SCAN_BASE + 14;

    	public static final int NOTIFYMSG_SCAN_IpSvcDel   		    = NOTIFYMSG_SCAN_BASE + 15;
    	public static final int NOTIFYMSG_SCAN_SetTpFreqInfo        = NOTIFYMSG_SCAN_BASE + 16;

    	/**
    	 * SVC block at 8 * 256. It reaches +35 (2083), the largest offset used by any group, and
    	 * also holds codes prefixed TP_, EPG_ and MULTIFEED_, such as TP_XmlUpdate = 2048 + 6 =
    	 * 2054.
    	 */
    	public static final int NOTIFYMSG_SVC_BASE					= 2048;

    	public static final int NOTIFYMSG_SVC_Update				= NOTIFYMSG_SVC_BASE + 1;
    	public static final int NOTIFYMSG_SVC_Start					= NOTIFYMSG_SVC_BASE + 2;
    	public static final int NOTIFYMSG_SVC_Stop					= NOTIFYMSG_SVC_BASE + 3;
    	public static final int NOTIFYMSG_SVC_AudioChange			= NOTIFYMSG_SVC_BASE + 4;
    	public static final int NOTIFYMSG_SVC_NewSvcStart			= NOTIFYMSG_SVC_BASE + 5;
    	public static final int NOTIFYMSG_TP_XmlUpdate				= NOTIFYMSG_SVC_BASE + 6;
    	public static final int NOTIFYMSG_SVC_ReIndexing			= NOTIFYMSG_SVC_BASE + 7;
    	public static final int NOTIFYMSG_SVC_TimeCalibration_Start	= NOTIFYMSG_SVC_BASE + 8;
    	public static final int NOTIFYMSG_SVC_TimeCalibration_End	= NOTIFYMSG_SVC_BASE + 9;
        public static final int NOTIFYMSG_TP_XmlTvEpgProgress		= NOTIFYMSG_SVC_BASE + 10;
    	public static final int NOTIFYMSG_TP_XmlTvEpgEnd			= NOTIFYMSG_SVC_BASE + 11;
    	public static final int NOTIFYMSG_TP_XmlTvEpgShowProgress	= NOTIFYMSG_SVC_BASE + 12;
        public static final int NOTIFYMSG_EPG_List	  			  		= NOTIFYMSG_SVC_BASE + 13;
    	public static final int NOTIFYMSG_MULTIFEED_ChangeSubFeedName	  = NOTIFYMSG_SVC_BASE + 14;
        public static final int NOTIFYMSG_SVC_AddedService			= NOTIFYMSG_SVC_BASE + 15;
    	public static final int NOTIFYMSG_SVC_AlarmSvcChange				= NOTIFYMSG_SVC_BASE + 16;
        public static final int NOTIFYMSG_SVC_SetIpSvcIdx					= NOTIFYMSG_SVC_BASE + 17;

    	public static final int NOTIFYMSG_EPG_DrawProgress			= NOTIFYMSG_SVC_BASE + 18;

    	public static final int NOTIFYMSG_EPG_GrabberErrMsg			= NOTIFYMSG_SVC_BASE + 19;
    	public static final int NOTIFYMSG_EPG_GrabberEnd			= NOTIFYMSG_SVC_BASE + 20;
    	public static final int NOTIFYMSG_EPG_DbUpdated				= NOTIFYMSG_SVC_BASE + 21;

    	public static final int NOTIFYMSG_SVC_Subtitle				= NOTIFYMSG_SVC_BASE + 22;
    	public static final int NOTIFYMSG_SVC_BSLiveInfo			= NOTIFYMSG_SVC_BASE + 23;
    	public static final int NOTIFYMSG_SVC_BSStopInfo			= NOTIFYMSG_SVC_BASE + 24;
    	public static final int NOTIFYMSG_SVC_BSInfoClear			= NOTIFYMSG_SVC_BASE + 25;
    	public static final int NOTIFYMSG_SVC_UpdateDescrInfo		= NOTIFYMSG_SVC_BASE + 26;
    	public static final int NOTIFYMSG_SVC_MoveSvcList			= NOTIFYMSG_SVC_BASE + 27;
    	public static final int NOTIFYMSG_SVC_SubtTransDrawSubt		= NOTIFYMSG_SVC_BASE + 28;
    	public static final int NOTIFYMSG_SVC_SubtTransClearSubt	= NOTIFYMSG_SVC_BASE + 29;
    	public static final int NOTIFYMSG_SVC_SubtTransLibUpdate	= NOTIFYMSG_SVC_BASE + 30;
    	public static final int NOTIFYMSG_SVC_Decoded				= NOTIFYMSG_SVC_BASE + 31;
    	/**
    	 * Offsets here leave line order: Afr is +33 (2081), MultiviewStateChange below is +34
    	 * (2082) and AlarmFire is +35 (2083). No constant in the class takes 2080.
    	 */
    	public static final int NOTIFYMSG_SVC_Afr					= NOTIFYMSG_SVC_BASE + 33;

        public static final int NOTIFYMSG_SVC_AlarmFire			= NOTIFYMSG_SVC_BASE + 35;
        
        public static final int NOTIFYMSG_SVC_MultiviewStateChange		= NOTIFYMSG_SVC_BASE + 34;
        
        /**
         * SYSTEM block at 9 * 256, with codes from 2305 to 2327; for example, ToastMsg is 2304 +
         * 13 = 2317.
         */
        public static final int NOTIFYMSG_SYSTEM_BASE				= 2304;

    	public static final int NOTIFYMSG_SYSTEM_Power				= NOTIFYMSG_SYSTEM_BASE + 1;
    	public static final int NOTIFYMSG_SYSTEM_Warning			= NOTIFYMSG_SYSTEM_BASE + 2;
    	public static final int NOTIFYMSG_SYSTEM_ForcedContextChange= NOTIFYMSG_SYSTEM_BASE + 3;

    	public static final int NOTIFYMSG_SYSTEM_Lock	  			= NOTIFYMSG_SYSTEM_BASE + 4;
    	public static final int NOTIFYMSG_SYSTEM_Diag				= NOTIFYMSG_SYSTEM_BASE + 5;

    	public static final int NOTIFYMSG_SYSTEM_PowerKey			= NOTIFYMSG_SYSTEM_BASE + 6;
    	public static final int NOTIFYMSG_SYSTEM_Progress			= NOTIFYMSG_SYSTEM_BASE + 7;

    	public static final int NOTIFYMSG_SYSTEM_VerifyFusing		= NOTIFYMSG_SYSTEM_BASE + 8;
    	public static final int NOTIFYMSG_SYSTEM_PowerRecoveryAfterAlarm		= NOTIFYMSG_SYSTEM_BASE + 9;
    	public static final int NOTIFYMSG_SYSTEM_Auth				= NOTIFYMSG_SYSTEM_BASE + 10;


    	public static final int NOTIFYMSG_SYSTEM_CutOff_Area        = NOTIFYMSG_SYSTEM_BASE + 11;
    	public static final int NOTIFYMSG_SYSTEM_MVT_Error          = NOTIFYMSG_SYSTEM_BASE + 12;

    	public static final int NOTIFYMSG_SYSTEM_ToastMsg			 = NOTIFYMSG_SYSTEM_BASE + 13;

    	public static final int NOTIFYMSG_SYSTEM_WakeupAlarm		 = NOTIFYMSG_SYSTEM_BASE + 14;
    	public static final int NOTIFYMSG_SYSTEM_SetTime		     = NOTIFYMSG_SYSTEM_BASE + 15;

    	public static final int NOTIFYMSG_SYSTEM_SwDecFinished		 = NOTIFYMSG_SYSTEM_BASE + 16;
    	public static final int NOTIFYMSG_SYSTEM_CpuRepair			 = NOTIFYMSG_SYSTEM_BASE + 17;
    	public static final int NOTIFYMSG_SYSTEM_AlarmReady			 = NOTIFYMSG_SYSTEM_BASE + 18;
    	public static final int NOTIFYMSG_SYSTEM_AlarmResponse		 = NOTIFYMSG_SYSTEM_BASE + 19;
    	public static final int NOTIFYMSG_SYSTEM_SendStbLog		     = NOTIFYMSG_SYSTEM_BASE + 20;
    	public static final int NOTIFYMSG_SYSTEM_MOLDB_Update		 = NOTIFYMSG_SYSTEM_BASE + 21;
    	public static final int NOTIFYMSG_SYSTEM_NETDRIVE_Mount	     = NOTIFYMSG_SYSTEM_BASE + 22;
    	public static final int NOTIFYMSG_SYSTEM_NETDRIVE_UnMount	 = NOTIFYMSG_SYSTEM_BASE + 23;
    	
        /**
         * APP block at 32 * 256 = 8192, far above every other base, so its code 8193 is the
         * largest message value in the class.
         */
        public static final int NOTIFYMSG_APP_BASE					= 8192;
    	public static final int NOTIFYMSG_APP_EXTRACT_REC_IMG_DONE	= NOTIFYMSG_APP_BASE + 1;
    	
    	/**
    	 * WEATHER block at 11 * 256, declared after the APP block, with codes from 2817 to 2819.
    	 */
    	public static final int NOTIFYMSG_WEATHER_BASE					= 2816;
    	public static final int NOTIFYMSG_WEATHER_LOAD_Result           = NOTIFYMSG_WEATHER_BASE + 1;
    	public static final int NOTIFYMSG_WEATHER_CITY_Result           = NOTIFYMSG_WEATHER_BASE + 2;
    	public static final int NOTIFYMSG_WEATHER_HISTORY_Result        = NOTIFYMSG_WEATHER_BASE + 3;
    	
    	/**
    	 * EXTERN block at 10 * 256. Its SC codes 2561 and 2562 differ from NOTIFYMSG_SC_Extract
    	 * (769) and NOTIFYMSG_SC_Insert (770), so a test on one pair does not catch the other.
    	 */
    	public static final int NOTIFYMSG_EXTERN_BASE					= 2560;
    	public static final int NOTIFYMSG_Extern_SC_Extract             = NOTIFYMSG_EXTERN_BASE+1;
    	public static final int NOTIFYMSG_Extern_SC_Insert             = NOTIFYMSG_EXTERN_BASE+2;

    	/**
    	 * OTT_BASE and OTT_ERROR_BASE share 4096 (16 * 256), so the error codes 4097 to 4119 form
    	 * the first OTT sub-block. REQ and INFO follow at 4096 + 256 and 4096 + 512.
    	 */
    	public static final int NOTIFYMSG_OTT_BASE = 4096;
    	public static final int NOTIFYMSG_OTT_ERROR_BASE = 4096;

    	public static final int NOTIFYMSG_OTT_ERROR_ServerSessionMissmatch = NOTIFYMSG_OTT_ERROR_BASE + 1;
    	public static final int NOTIFYMSG_OTT_ERROR_ServerConnect = NOTIFYMSG_OTT_ERROR_BASE + 2;
    	public static final int NOTIFYMSG_OTT_ERROR_LiveGroupList = NOTIFYMSG_OTT_ERROR_BASE + 3;
    	public static final int NOTIFYMSG_OTT_ERROR_LiveChannelList = NOTIFYMSG_OTT_ERROR_BASE + 4;
    	public static final int NOTIFYMSG_OTT_ERROR_VodGroupList = NOTIFYMSG_OTT_ERROR_BASE + 5;
    	public static final int NOTIFYMSG_OTT_ERROR_VodChannelList = NOTIFYMSG_OTT_ERROR_BASE + 6;
    	public static final int NOTIFYMSG_OTT_ERROR_VodFindData = NOTIFYMSG_OTT_ERROR_BASE + 7;
    	public static final int NOTIFYMSG_OTT_ERROR_VodRealUrl = NOTIFYMSG_OTT_ERROR_BASE + 8;
    	public static final int NOTIFYMSG_OTT_ERROR_EpgAll = NOTIFYMSG_OTT_ERROR_BASE + 9;
    	public static final int NOTIFYMSG_OTT_ERROR_EpgCh = NOTIFYMSG_OTT_ERROR_BASE + 10;
    	public static final int NOTIFYMSG_OTT_ERROR_EpgShort = NOTIFYMSG_OTT_ERROR_BASE + 11;
    	public static final int NOTIFYMSG_OTT_ERROR_EpgCatchup = NOTIFYMSG_OTT_ERROR_BASE + 12;
    	public static final int NOTIFYMSG_OTT_ERROR_EpgCatchupPage = NOTIFYMSG_OTT_ERROR_BASE + 13;
    	public static final int NOTIFYMSG_OTT_ERROR_EpgCatchupWeek = NOTIFYMSG_OTT_ERROR_BASE + 14;
    	public static final int NOTIFYMSG_OTT_ERROR_EpgCatchupUrl = NOTIFYMSG_OTT_ERROR_BASE + 15;
    	public static final int NOTIFYMSG_OTT_ERROR_Subscription = NOTIFYMSG_OTT_ERROR_BASE + 16;
    	public static final int NOTIFYMSG_OTT_ERROR_SetPinCode = NOTIFYMSG_OTT_ERROR_BASE + 17;
    	public static final int NOTIFYMSG_OTT_ERROR_WatchDog = NOTIFYMSG_OTT_ERROR_BASE + 18;
    	public static final int NOTIFYMSG_OTT_ERROR_SetComplain = NOTIFYMSG_OTT_ERROR_BASE + 19;
    	public static final int NOTIFYMSG_OTT_ERROR_Reloaded = NOTIFYMSG_OTT_ERROR_BASE + 20;
    	public static final int NOTIFYMSG_OTT_ERROR_GetTimeshiftUrl = NOTIFYMSG_OTT_ERROR_BASE + 21;
    	public static final int NOTIFYMSG_OTT_ERROR_VodFav = NOTIFYMSG_OTT_ERROR_BASE + 22;
    	public static final int NOTIFYMSG_OTT_ERROR_UpdateTimeshiftHistId = NOTIFYMSG_OTT_ERROR_BASE + 23;

    	/**
    	 * OTT request sub-block at 4352 = 4096 + 256, with the single code 4353.
    	 */
    	public static final int NOTIFYMSG_OTT_REQ_BASE = 4352;
    	public static final int NOTIFYMSG_OTT_REQ_Login = NOTIFYMSG_OTT_REQ_BASE + 1;


    	/**
    	 * OTT info sub-block at 4608 = 4096 + 512. Same-named entries do not share an offset with
    	 * the error sub-block: EpgAll is +12 here (4620) but +9 there (4105), and LiveGroup is +5
    	 * against LiveGroupList at +3. An info code therefore cannot be turned into an error code
    	 * by one fixed subtraction.
    	 */
    	public static final int NOTIFYMSG_OTT_INFO_BASE = 4608;

    	public static final int NOTIFYMSG_OTT_INFO_ConnectStatus = NOTIFYMSG_OTT_INFO_BASE + 1;
    	public static final int NOTIFYMSG_OTT_INFO_ConnectProgress = NOTIFYMSG_OTT_INFO_BASE + 2;
    	public static final int NOTIFYMSG_OTT_INFO_ServerProfile = NOTIFYMSG_OTT_INFO_BASE + 3;
    	public static final int NOTIFYMSG_OTT_INFO_PinCode = NOTIFYMSG_OTT_INFO_BASE + 4;
    	public static final int NOTIFYMSG_OTT_INFO_LiveGroup = NOTIFYMSG_OTT_INFO_BASE + 5;
    	public static final int NOTIFYMSG_OTT_INFO_LiveChannel = NOTIFYMSG_OTT_INFO_BASE + 6;
    	public static final int NOTIFYMSG_OTT_INFO_VodGroup = NOTIFYMSG_OTT_INFO_BASE + 7;
    	public static final int NOTIFYMSG_OTT_INFO_VodChannel = NOTIFYMSG_OTT_INFO_BASE + 8;
    	public static final int NOTIFYMSG_OTT_INFO_VodFindData = NOTIFYMSG_OTT_INFO_BASE + 9;
    	public static final int NOTIFYMSG_OTT_INFO_VodRealUrl = NOTIFYMSG_OTT_INFO_BASE + 10;
    	public static final int NOTIFYMSG_OTT_INFO_LiveRealUrl = NOTIFYMSG_OTT_INFO_BASE + 11;
    	public static final int NOTIFYMSG_OTT_INFO_EpgAll = NOTIFYMSG_OTT_INFO_BASE + 12;
    	public static final int NOTIFYMSG_OTT_INFO_EpgCh = NOTIFYMSG_OTT_INFO_BASE + 13;
    	public static final int NOTIFYMSG_OTT_INFO_EpgShort = NOTIFYMSG_OTT_INFO_BASE + 14;
    	public static final int NOTIFYMSG_OTT_INFO_EpgCatchup = NOTIFYMSG_OTT_INFO_BASE + 15;
    	public static final int NOTIFYMSG_OTT_INFO_EpgCatchupPage = NOTIFYMSG_OTT_INFO_BASE + 16;
    	public static final int NOTIFYMSG_OTT_INFO_EpgCatchupWeek = NOTIFYMSG_OTT_INFO_BASE + 17;
    	public static final int NOTIFYMSG_OTT_INFO_EpgCatchupUrl = NOTIFYMSG_OTT_INFO_BASE + 18;
    	public static final int NOTIFYMSG_OTT_INFO_Subscription = NOTIFYMSG_OTT_INFO_BASE + 19;
    	public static final int NOTIFYMSG_OTT_INFO_SetPinCode = NOTIFYMSG_OTT_INFO_BASE + 20;
    	public static final int NOTIFYMSG_OTT_INFO_WatchDog = NOTIFYMSG_OTT_INFO_BASE + 21;
    	public static final int NOTIFYMSG_OTT_INFO_SetComplain = NOTIFYMSG_OTT_INFO_BASE + 22;
    	public static final int NOTIFYMSG_OTT_INFO_Reloaded = NOTIFYMSG_OTT_INFO_BASE + 23;
    	public static final int NOTIFYMSG_OTT_INFO_GetTimeshiftUrl = NOTIFYMSG_OTT_INFO_BASE + 24;
    	public static final int NOTIFYMSG_OTT_INFO_VodFav = NOTIFYMSG_OTT_INFO_BASE + 25;
    	public static final int NOTIFYMSG_OTT_INFO_UpdateTimeshiftHistId = NOTIFYMSG_OTT_INFO_BASE + 26;
    	/**
    	 * Offsets jump from +26 to +33 here: ServerDisconnected is 4641 and NotifyRealUrl is 4642,
    	 * and no constant in the class takes 4635 to 4640.
    	 */
    	public static final int NOTIFYMSG_OTT_INFO_ServerDisconnected = NOTIFYMSG_OTT_INFO_BASE + 33;
    	public static final int NOTIFYMSG_OTT_INFO_NotifyRealUrl = NOTIFYMSG_OTT_INFO_BASE + 34;

    	/**
    	 * PLAYER block at 13 * 256, with codes from 3329 to 3331.
    	 */
    	public static final int NOTIFYMSG_PLAYER_BASE = 3328;
    	public static final int NOTIFYMSG_PLAYER_IpAudioStart = NOTIFYMSG_PLAYER_BASE + 1;
    	public static final int NOTIFYMSG_PLAYER_IpAudioStop = NOTIFYMSG_PLAYER_BASE + 2;
    	public static final int NOTIFYMSG_PLAYER_VodStreaming = NOTIFYMSG_PLAYER_BASE + 3;

    	/**
    	 * ETC block at 14 * 256, the last base below the OTT range, with codes from 3585 to 3591.
    	 */
    	public static final int NOTIFYMSG_ETC_BASE = 3584;
    	public static final int NOTIFYMSG_ETC_ScoreBoard = NOTIFYMSG_ETC_BASE + 1;
    	public static final int NOTIFYMSG_ETC_VodTsNextUrl = NOTIFYMSG_ETC_BASE + 2;
    	public static final int NOTIFYMSG_ETC_VodOffsetInfo = NOTIFYMSG_ETC_BASE + 3;
    	public static final int NOTIFYMSG_ETC_DrawCC = NOTIFYMSG_ETC_BASE + 4;
    	public static final int NOTIFYMSG_ETC_ClearAllCC = NOTIFYMSG_ETC_BASE + 5;
    	public static final int NOTIFYMSG_ETC_ClearCC = NOTIFYMSG_ETC_BASE + 6;
    	public static final int NOTIFYMSG_ETC_FoundCC = NOTIFYMSG_ETC_BASE + 7;


    	////////////////////////////////////////////////////////////////////////////
    	// 모든 Notify Message 정의 끝에는 반드시 MAX를 설정 함
    	////////////////////////////////////////////////////////////////////////////
    	public static final int NOTIFYMSG_MAX					= 65535;
    }
