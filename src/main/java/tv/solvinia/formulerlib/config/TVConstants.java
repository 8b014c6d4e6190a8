/*
 * Shared result codes, index sentinels, and nested classes of int and String constants for service
 * types, screens, channel steps, filters, per-service flag bits, SAT types, brands and models.
 */
package tv.solvinia.formulerlib.config;

public class TVConstants {

	/**
	 * Two result conventions appear here: RET_FAILED is 0 while FAILED is -1, and both successes
	 * are 1. A test written as result == FAILED does not match a RET_FAILED of 0, so compare
	 * against the pair the called code returns.
	 */
	public static final int RET_FAILED = 0;
	public static final int RET_SUCCESS = 1;
	
	public static final int SUCCESS = 1;
	public static final int FAILED = -1;
	
	/**
	 * Both sentinels are -1, as is ServiceType.NONE below, while real service types start at 0.
	 */
	public static final int GROUP_TYPE_NONE = -1;
	public static final int INVALID_SERVICE_INDEX = -1;
	
	public class ServiceType {
    	public static final int NONE								= -1;
        public static final int TV									= 0;
        public static final int RADIO							= 1;
        public static final int VOD								= 2;
    }
	
	public class ScreenType {
    	public static final int MAIN								= 0;
        public static final int PIP								= 1;
    }
	
	public class ChannelCommand {
    	public static final int CHANNEL_DOWN					= -1;
        public static final int CHANNEL_UP					= 1;
    }
	
	/**
	 * A filter value is only meaningful together with its FilterType, because numbers repeat:
	 * ALLCAS and OTHERNAME are both 0x00FF (255), ALLBOUQUET and ALLNAME are both 0, and
	 * FAVBOUQUET, DEFAULT and ALLNETID are all -1.
	 */
	public static final int FILTER_VALUE_ALLCAS									= 0x00FF;
	public static final int FILTER_VALUE_ALLTP									= 10000;
	public static final int FILTER_VALUE_FAVBOUQUET								= -1;
	public static final int FILTER_VALUE_ALLBOUQUET								= 0;
	public static final int FILTER_VALUE_DEFAULT								= -1;
	public static final int FILTER_VALUE_ALLNETID								= -1;
	
	public static final int FILTER_VALUE_ALLNAME = 0;
	public static final int FILTER_VALUE_OTHERNAME = 0x00FF;
	
	public class FilterType {
    	public static final int NONE									= 0;
        public static final int NAME									= 1;
        public static final int TP									    = 2;
        public static final int SAT									    = 3;
        public static final int TUNER									= 4;
        public static final int CAS									    = 5;
        public static final int NETNAME									= 6;
        public static final int BOUQUETID								= 7;
    }
	
	public class ServiceFlag {
    	/**
    	 * Each flag is a single bit, so flags combine with | and are tested with &. For example,
    	 * SKIP | FAV is 0x0011, and 0x0011 & LOCK is 0, meaning not locked. ADULT (0x0080) is
    	 * declared before CATCHUP (0x0040), so bit order follows value, not line.
    	 */
    	public static final int SKIP									= 0x0001;
        public static final int CAS									    = 0x0002;
        public static final int AC3									    = 0x0004;
        public static final int LOCK									= 0x0008;
        public static final int FAV									    = 0x0010;
        public static final int HAS_EPG								    = 0x0020;
        public static final int ADULT									= 0x0080;
        public static final int CATCHUP								    = 0x0040;
        public static final int OTT_CH								    = 0x0100;
        public static final int DVB_C								    = 0x0200;
        public static final int SUBTITLE_ON								= 0x0400;
        public static final int TTX_ON								    = 0x0800;
        public static final int AC3_ON								    = 0x0400;
        public static final int DDP_ON								    = 0x0800;
    }
	
	// -----------------------------------------------------------------------------------------------------------------------------
    // Satellite Type
    // -----------------------------------------------------------------------------------------------------------------------------
    public class SATType {
    	public static final int SATLITE							= 0;
    	public static final int CABLE								= 1;
    	public static final int TERRESTRIAL							= 2;
    }
    
    public class BrandType {
    	/**
    	 * String.equals against these is case-sensitive, and they mix lower case, capitals and a
    	 * hyphen, so a brand string must match letter for letter.
    	 */
    	public static final String NOVACOM						= "novacom";
    	public static final String SOLVINIA 					= "solvinia";
    	public static final String ICONE 						= "icone";
    	public static final String XCRUISER   					= "Xcruiser";
    	public static final String OPENBOX 					    = "openbox";
    	public static final String HD_BOX 						= "HD-BOX";
    	public static final String SKYWAY 						= "skyway";
    }
    
    public class ModelType {
    	/**
    	 * Each _2 string begins with its full base model string, so startsWith on the base matches
    	 * both; equals tells them apart.
    	 */
    	public static final String UP6030							= "UP 6030";
    	public static final String UP6030_2						= "UP 6030_2";
    	public static final String QP6070							= "QP 6070";
    	public static final String UP2030 						= "UP 2030";
    	public static final String UP2030_2 						= "UP 2030_2";
    	public static final String NP7010 						= "NP 7010";
    }
}
