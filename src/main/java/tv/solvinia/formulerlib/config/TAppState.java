package tv.solvinia.formulerlib.config;

/**
 * App state codes. The groups below are not in numeric order, and several codes are unused, so
 * check every group for a free code before adding one.
 */
public class TAppState {
	public static final int STATE_None = 0x00;
	public static final int STATE_Standby = 0x01;			/* standby state */
	public static final int STATE_RcvLock = 0x02;			/* Receive Lock state */
	public static final int STATE_Normal = 0x03;			/* TV or Radio */
	public static final int STATE_SvcList = 0x04;			/* Serice List state */
	public static final int STATE_Epg = 0x05;				/* EPG state */
	public static final int STATE_OTT_VOD = 0x06;
	public static final int STATE_OTT_Series = 0x07;
	public static final int STATE_OTT_RecPlayList = 0x08;
	public static final int STATE_OTT_ServerPortal = 0x09;
	public static final int STATE_OTT_Setting = 0x0a;
	public static final int STATE_OTT_About = 0x0b;
	public static final int STATE_OTT_VodPlay = 0x0c;
	public static final int STATE_OTT_FilePlay = 0x0d;
	public static final int STATE_OTT_CatchupVOD = 0x0e;
	public static final int STATE_OTT_ChannelEditor = 0x0f;

	/**
	 * This block sits in the 0x15 to 0x1f run together with the menu codes below it.
	 */
	public static final int STATE_AndroidApp = 0x1e;	/* Android Application */
	public static final int STATE_Launcher = 0x1f;		/* Launcher */

	/**
	 * These menu codes count down from 0x1b to 0x15.
	 */
	public static final int STATE_DataTransfer = 0x1b;
	public static final int STATE_Restoration = 0x1a;
	public static final int STATE_DVBTScanMenu = 0x19;
	public static final int STATE_DVBCScanMenu = 0x18;
	public static final int STATE_ScanMenu = 0x17;
	public static final int STATE_PosMenu = 0x16;
	public static final int STATE_DishMenu = 0x15;

	/**
	 * Codes 0x3f to 0x42 are the highest in use; STATE_FilePlayList (0x42) is the top one.
	 */
	public static final int STATE_FstUpdate = 0x40;
	public static final int STATE_WeatherForecast = 0x3f;
	public static final int STATE_FilePlayList = 0x42; /** Play list state **/
	public static final int STATE_ChDiagApp = 0x41;	/** DVB Channel Diagram State **/

	public static final int STATE_ShortCutMenu = 0x3e;
	public static final int STATE_IpScanMenu = 0x1d;	/* IP Scanner Menu */
	public static final int STATE_PlugInMenu = 0x3d;	/** Plug in Menu **/

	public static final int STATE_OTAMenu = 0x3b;
	public static final int STATE_TdtGet = 0x3c;
	public static final int STATE_SysInfoMenu = 0x1c; /* System menu */

	public static final int STATE_CiMenuWin = 0x3a; // CiPlus MenuWin
	public static final int STATE_CiMenu = 0x39; //CiPlus Menu
	public static final int STATE_Cas = 0x38;
	public static final int STATE_CasMenu = 0x37; // Cas Menu

	public static final int STATE_AvOutputMenu = 0x2e;	/* AV-out menu */
	public static final int STATE_OSDSetting = 0x2f;	/* Osd menu */
	public static final int STATE_DisplayAreaSet = 0x30;
	public static final int STATE_LangMenu = 0x2d; /* Language menu */
	public static final int STATE_ParentalMenu = 0x2c;

	public static final int STATE_UiMenu = 0x2b; /* User Menu */
	public static final int STATE_TimeSetMenu = 0x29;

	public static final int STATE_TimerMgr = 0x2a; /* Timer Management menu */

	public static final int STATE_SvcListMgr = 0x32;	/* Service List Manager menu */
	public static final int STATE_Teletext = 0x33;		/* Teletext */
	public static final int STATE_Scanning = 0x34;		/* Auto Scanning State */
	public static final int STATE_DiagMenu = 0x35;		/* Diag Menu */
	public static final int STATE_RecMenu = 0x36;		/* Recording Menu */


	/**
	 * One past the highest code, 0x42, so a table indexed by state needs 0x43 = 67 slots. Codes
	 * 0x10 to 0x14, 0x20 to 0x28 and 0x31 are unused and would be empty slots. A new code above
	 * 0x42 has to raise this bound.
	 */
	public static final int N_State = 0x43;
}
