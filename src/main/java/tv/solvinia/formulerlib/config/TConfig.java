/*
 * Integer keys, each selecting one configuration entry, grouped by prefix: last service, time,
 * lock, tuner, service list, system, output, language, PVR, UI, install and Etc. The keys are
 * declared out of numeric order. Together they use every value from 0x0000 to 0x005e exactly once,
 * so MAX equals the number of keys. A key added above 0x005e also needs MAX moved, because MAX
 * counts only up to CFG_Etc_CloseCaption.
 */
package tv.solvinia.formulerlib.config;

public class TConfig {
	/**
	 * The last-service keys form the contiguous block 0x0000 to 0x0005. The time keys follow
	 * directly as 0x0006 to 0x000d.
	 */
	public static final int CFG_LastSvc_Type = 0x0000;	/* TB_LastSvc Type*/
	public static final int CFG_LastSvc_SubType = 0x0001;	/* TB_LastSvc SubType*/
	public static final int CFG_LastSvc_Sat = 0x0002;	/* TB_LastSvc Sat Idx*/
	public static final int CFG_LastSvc_SubSat = 0x0003;	/* TB_LastSvc SubSat*/
	public static final int CFG_LastSvc_Tv = 0x0004;	/* TB_LastSvc Tv*/
	public static final int CFG_LastSvc_Radio = 0x0005;	/* TB_LastSvc Radio*/
	public static final int CFG_Time_GmtUse = 0x0006;	/* TB_Time GmtUse*/
	public static final int CFG_Time_SummerTime = 0x0007;	/* TB_Time SummerTime*/
	public static final int CFG_Time_Zone = 0x0008;		/* TB_Time Zone*/
	public static final int CFG_Time_LocalOffset = 0x0009;	/* TB_Time LocalOffset*/
	public static final int CFG_Time_ClockMode = 0x000a;	/* TB_Time ClockMode*/
	public static final int CFG_Time_LocalOffsetPolarity = 0x000b; /* TB_Time LocalOffsetPolarity*/
	public static final int CFG_Time_DiffFromGMT = 0x000c;		/* TB_Time DiffFromGMT*/
	public static final int CFG_Time_DiffDirectFromGMT = 0x000d;	/* TB_Time DiffDirectFromGMT*/
	/**
	 * These Etc keys run downward in the source (0x004a, 0x0049, 0x0048) and come before the
	 * install keys 0x0035 to 0x0037. Check a key's hex value, not its position, before reusing a
	 * number.
	 */
	public static final int CFG_Etc_ZappingMode = 0x004a;		/* TB_Etc ZappingMode*/
	public static final int CFG_Etc_EpgTimeRange = 0x0049;		/* TB_Etc EpgTimeRange*/
	public static final int CFG_Etc_CountryCode = 0x0048;		/*TB_Country Country Code*/
	/**
	 * The install keys 0x0035 to 0x0037 sit numerically between the lock run and the PVR run.
	 */
	public static final int CFG_Install_Logitude = 0x0035;
	public static final int CFG_Install_Latitude = 0x0036;
	public static final int CFG_Install_PositionerDirection = 0x0037;	/* TB_POSITION 1:NORTH 0:SOUTH */
  	/**
  	 * These three keys are scattered. 0x004b and 0x004c sit just below the Fs block, and 0x0057
  	 * falls inside it.
  	 */
  	public static final int CFG_Etc_InternalCard = 0x004c;
  	public static final int CFG_Etc_DelayTs = 0x0057;
  	public static final int CFG_Etc_NetId = 0x004b;
	/* Parental */
	public static final int CFG_Lock_ParentalRate = 0x002f;		/* TB_Lock Parental*/
	/**
	 * The lock run covers 0x002e to 0x0034. PinCode, PlayList, FavGroup and SvcListMgr belong to
	 * it but are declared further down.
	 */
	public static final int CFG_Lock_Rcv = 0x0030;				/* TB_Lock Rcv*/
	public static final int CFG_Lock_Setting = 0x0031;

	/**
	 * CloseCaption 0x005e is the highest key, which is why MAX below is derived from it.
	 */
	public static final int CFG_Etc_CloseCaption = 0x005e;
	
	public static final int CFG_Lock_PlayList = 0x0032;			/* TB_Lock PlayList*/
	public static final int CFG_Lock_FavGroup = 0x0033;			/* TB_Lock Fav Group*/
	public static final int CFG_Lock_SvcListMgr = 0x0034;		/* TB_Lock ServiceListManager*/
	
	/**
	 * PinCode 0x002e opens the lock run, directly below ParentalRate 0x002f.
	 */
	public static final int CFG_Lock_PinCode = 0x002e;

	/**
	 * The tuner keys 0x0042 to 0x0044 lead straight into the service-list filter keys 0x0045 to
	 * 0x0047. The other service-list options use 0x000e to 0x0012.
	 */
	public static final int CFG_Tuner_Active5v = 0x0042;		/* TB_TunerCfgN 5V */
	public static final int CFG_Tuner_Connect = 0x0043;		/* TB_TunerCfgN LNBConnect */
	public static final int CFG_Tuner_Sort = 0x0044;			/* TB_TunerCfgN SortSvc */
	public static final int CFG_SvcList_LastFilter = 0x0045;		/* TB_SvcOption LastConnFilter */
	public static final int CFG_SvcList_LastFilterValue = 0x0046;		/* TB_SvcOption LastConnFilterValue */
	public static final int CFG_SvcList_FilterSort = 0x0047;		/* TB_SvcOption SvcListFilterSort */
	public static final int CFG_SvcList_HdGrouping = 0x0012;	/* TB_SvcOption HdGrouping */
	public static final int CFG_SvcList_LCNOnOff = 0x0011;	/* TB_SvcOption LCNOnOff */
	public static final int CFG_SvcList_Preview = 0x000e;		/* TB_Svc Option Preview */
	public static final int CFG_SvcList_KeepLastViewSvc = 0x000f;
	public static final int CFG_SvcList_ViewOnlyFilteredList = 0x0010;
	/**
	 * The system keys fill 0x0013 to 0x001d but are declared out of order. VfdScroll 0x0014 comes
	 * after StandbyPower 0x0015, and AudioDelay 0x0018 comes last.
	 */
	public static final int CFG_System_MasterPin = 0x0013;
	public static final int CFG_System_StandbyPower = 0x0015;	/*TB_SystemConfig StandbyPower */
	public static final int CFG_System_VfdScroll = 0x0014;		/*TB_SystemConfig VfdScroll */
	public static final int CFG_System_AutoPowerOff = 0x0016;		/*TB_SystemConfig AutoPowerOff */
	public static final int CFG_System_StandbyHddUsb = 0x0017;	/*TB_SystemConfig StandbyHddUsb */
	public static final int CFG_System_PrePowerState = 0x0019;	/* TB_SystemConfig PrePowerState */
	public static final int CFG_System_HdmiPowerControl = 0x001a;	/* TB_SystemConfig E_HDMIPOWERCONTROL */
	public static final int CFG_System_AudioDelay = 0x0018;
	
	/**
	 * The PVR keys span 0x0038 to 0x003e. In the source they are broken up by the UI keys, which
	 * numerically follow as 0x003f to 0x0041.
	 */
	public static final int CFG_Pvr_TimeShift = 0x0038;		/* TB_Pvr TimeShift */
	public static final int CFG_Pvr_ExtraRecording = 0x003a;	/*Extra Recording setting*/
	public static final int CFG_Pvr_TimeshiftStart = 0x0039;	/* TB_Pvr TimeshiftStart*/

	public static final int CFG_Ui_CiMessage = 0x003f;
	public static final int CFG_Ui_AlarmConfirmMsg = 0x0040;
	public static final int CFG_Ui_InfoTimeOut = 0x0041;
	public static final int CFG_Pvr_PreviewSpeed = 0x003b;	/* TB_Pvr PreviewSpeed*/
	public static final int CFG_Pvr_PlayfileListSort = 0x003c;	/* TB_Pvr PlayfileListSort*/
	public static final int CFG_Pvr_PlaybackPosJump = 0x003d;	/* TB_Pvr PlaybackPosJump*/
	public static final int CFG_Pvr_InstantRecOpt = 0x003e;	/* TB_Pvr InstantRecOpt*/
	
 	public static final int CFG_System_UpDownKeyOpt = 0x001d;	/*UpDownKeyParentalUse*/
	public static final int CFG_System_SwUpdateAlarm = 0x001b;	/*TB_System_SwUpdateAlarm*/
	public static final int CFG_System_PowerOnByAlarm = 0x001c;	/* TB_System_PowerOnByAlarm*/
	/**
	 * The output and language keys together fill 0x001e (VidEnc) to 0x002d (TeleText) without
	 * gaps, though they are listed out of order.
	 */
	public static final int CFG_OutPut_SpdifAudioFormat = 0x0027;
	public static final int CFG_OutPut_HdmiAvOut = 0x0026;
	public static final int CFG_Lang_Subtitle2nd = 0x002c;		/* TB_LangId Subtitle2nd*/
	public static final int CFG_Lang_Subtitle = 0x002b;			/* TB_LangId Subtitle*/
	public static final int CFG_Lang_Audio2nd = 0x002a;			/* TB_LangId Audio2nd*/
	public static final int CFG_Lang_Audio = 0x0029;			/* TB_LangId Audio */
	public static final int CFG_OutPut_ResolCfg = 0x0024;		/* Resolution Configuration */
	public static final int CFG_OutPut_ResolDesire = 0x0023;	/* Resolution Desire */
	public static final int CFG_OutPut_AC3Default = 0x0025;		/* TB_Output Ac3Default */
	public static final int CFG_Output_Screen = 0x0020;			/*TB_Output Screen*/
	public static final int CFG_Output_VidOut = 0x0021;			/*TB_Output PrimayVideoOutput*/
	public static final int CFG_Output_SoundMode = 0x0022;		/*0x0022*/
	public static final int CFG_Output_VidEnc = 0x001e;	/*TB_Output PrimayVideoEnc*/
	public static final int CFG_Output_Ratio = 0x001f;			/*TB_Output Ratio*/
	/**
	 * MAX = 0x005e + 1 = 95. That is one past the highest key and equal to the key count, since
	 * 0x0000 to 0x005e has no gaps or duplicates. MAX is tied to CFG_Etc_CloseCaption by name, so
	 * it stays right only while that key is the highest.
	 */
	public static final int MAX = CFG_Etc_CloseCaption + 1;

	/**
	 * This key is declared after MAX but lies inside its range. static final int constants are
	 * compile-time values, so declaration order changes neither MAX nor any key.
	 */
	public static final int CFG_Lang_Menu = 0x0028;				/* TB_LangId Menu*/
	public static final int CFG_Lang_TeleText = 0x002d;
	
	/**
	 * These front panel and EPG keys (0x0059, 0x005c, 0x005b) are all below MAX (95), even though
	 * they are declared after it.
	 */
	public static final int CFG_Etc_FrontBright = 0x0059;
	public static final int CFG_Etc_MHWEPGAutoStart = 0x005c;
	public static final int CFG_Etc_TpCountry = 0x005b;


	/**
	 * The Fs and Fst keys descend here from 0x005a to 0x004d. They skip 0x0059 and 0x0057, which
	 * are declared elsewhere, and together with those fill 0x004d to 0x005d.
	 */
	public static final int CFG_Etc_EPGType = 0x005a;
	public static final int CFG_Etc_FrontDisplay = 0x0058;
	public static final int CFG_Etc_XMLEPGAutoStart = 0x0056;
	public static final int CFG_Etc_ConaxCachedCAPin = 0x0055;
	public static final int CFG_Etc_FstAtPowerDown = 0x0054;
	public static final int CFG_Etc_FstAtStartUp = 0x0053;
	public static final int CFG_Etc_FsCountry = 0x0052;
	public static final int CFG_Etc_FsBelLux = 0x0051;
	public static final int CFG_Etc_FsHdSd = 0x0050;
	public static final int CFG_Etc_FsOperator = 0x004f;
	public static final int CFG_Etc_FsFstVersion = 0x004e;
	public static final int CFG_Etc_FsDcmMode = 0x004d;

	/**
	 * TimeSyncOption 0x005d is the second-highest key, one below CloseCaption.
	 */
	public static final int CFG_Time_TimeSyncOption = 0x005d;
}
