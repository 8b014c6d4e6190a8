package tv.solvinia.formulerlib.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a preset daylight-saving rule as a shared static DaylightSavingZoneItem for each
 * TDaylightSaving region, plus one extra entry, NONE. All presets are built once when the class
 * loads. Each item is a record of eight ints: the region id, then for the start and for the end a
 * useWeekDays value, a day and a month, then a name index. Items implement Parcelable so they can
 * travel through an Android Parcel. writeToParcel and the Parcel constructor must keep the same
 * field order for an item to survive the round trip.
 */
public class TDaylightSavingZone {
	// usDstZone, startOadate.useWDay, startOadate.day, startMonth, endDate.useWDay, endOadate.day, endMonth
	public static final DaylightSavingZoneItem OFF                     = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_OFF              , 0, 0, 0, 0, 0, 0, -1);
	/**
	 * Arguments follow the constructor order. For EGYPT: useSWeekDays = 5, startDay = 4,
	 * startMonth = 4, useEWeekDays = 5, endDay = 4, endMonth = 9, zoneNameIdx = -1.
	 */
	public static final DaylightSavingZoneItem EGYPT                   = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_EGYPT            , 5, 4, 4, 5, 4, 9, -1);
	public static final DaylightSavingZoneItem NAMIBIA                 = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_NAMIBIA          , 1, 7, 9, 1, 7, 4, -1);
	/**
	 * Presets are declared in a different order from the TDaylightSaving ids; IRAN is id 0x1d but
	 * declared fourth. A preset's position says nothing about its id; getZone() gives the id.
	 */
	public static final DaylightSavingZoneItem IRAN                    = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_IRAN             , 0, 21, 3, 0, 21, 9, -1);
	public static final DaylightSavingZoneItem IRAQ                    = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_IRAQ             , 0, 1, 4, 0, 1, 10, -1);
	public static final DaylightSavingZoneItem ISRAEL                  = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_ISRAEL           , 5, 5, 4, 5, 7, 10, -1);
	public static final DaylightSavingZoneItem JORDAN                  = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_JORDAN           , 5, 4, 3, 5, 5, 9, -1);
	public static final DaylightSavingZoneItem LEBANON_KYRGYZSTAN      = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_LEBANON_KYRGYZSTAN       , 5, 7, 3, 5, 7, 10, -1);
	public static final DaylightSavingZoneItem MONGOLIA                = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_MONGOLIA         , 4, 5, 3, 5, 5, 9, -1);
	public static final DaylightSavingZoneItem PALESTINIAN_REGIONS     = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_PALESTINIAN_REGIONS       , 1, 5, 4, 1, 5, 10, -1);
	public static final DaylightSavingZoneItem SYRIA                   = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_SYRIA            , 0, 30, 3, 0, 21, 9, -1);
	public static final DaylightSavingZoneItem TURKEY                  = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_TURKEY           , 5, 7, 3, 5, 7, 10, -1);
	/**
	 * startMonth can exceed endMonth, as here with 10 then 3. Code reading these items cannot
	 * assume startMonth <= endMonth.
	 */
	public static final DaylightSavingZoneItem AUSTRALIA               = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_AUSTRALIA        , 5, 7, 10, 5, 7, 3, -1);
	public static final DaylightSavingZoneItem AUSTRALIA_TASMANIA      = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_AUSTRALIA_TASMANIA, 1, 7, 10, 5, 7, 3, -1);
	public static final DaylightSavingZoneItem NEWZEALAND              = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_NEWZEALAND       , 5, 7, 9, 1, 7, 4, -1);
	public static final DaylightSavingZoneItem TONGA                   = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_TONGA            , 1, 7, 11, 5, 7, 1, -1);
	public static final DaylightSavingZoneItem EUROPE                  = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_EUROPE           , 5, 7, 3, 5, 7, 10, -1);
	public static final DaylightSavingZoneItem NORTH_AMERICA           = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_NORTH_AMERICA    , 2, 7, 3, 1, 7, 11, -1);
	public static final DaylightSavingZoneItem CUBA                    = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_CUBA             , 0, 1, 4, 5, 7, 10, -1);
	public static final DaylightSavingZoneItem GREENLAND               = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_GREENLAND        , 5, 7, 3, 5, 7, 10, -1);
	public static final DaylightSavingZoneItem GUATEMALA               = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_GUATEMALA        , 5, 7, 4, 1, 7, 10, -1);
	public static final DaylightSavingZoneItem HONDURAS                = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_HONDURAS         , 0, 7, 5, 0, 1, 8, -1);
	public static final DaylightSavingZoneItem MEXICO                  = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_MEXICO           , 1, 7, 4, 5, 7, 10, -1);
	public static final DaylightSavingZoneItem NICARAGUA               = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_NICARAGUA        , 0, 1, 4, 0, 1, 10, -1);
	public static final DaylightSavingZoneItem BRAZIL                  = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_BRAZIL           , 1, 7, 10, 3, 7, 2, -1);
	public static final DaylightSavingZoneItem CHILE                   = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_CHILE            , 2, 6, 10, 2, 6, 3, -1);
	public static final DaylightSavingZoneItem FALKLANDS               = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_FALKLANDS        , 1, 7, 9, 1, 7, 4, -1);
	public static final DaylightSavingZoneItem PARAGUAY                = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_PARAGUAY         , 3, 7, 10, 2, 7, 3, -1);
	/**
	 * NONE holds the same values as OFF but is a separate object, so OFF == NONE is false. Compare
	 * by getZone() or by fields instead.
	 */
	public static final DaylightSavingZoneItem NONE                    = new DaylightSavingZoneItem(TDaylightSaving.DAYLIGHT_OFF,               0, 0, 0, 0, 0, 0, -1);

	/**
	 * Only the constructors assign the eight fields, and there are no setters. Each preset
	 * therefore keeps its values for the life of the process.
	 */
	public static class DaylightSavingZoneItem implements Parcelable{

		private int zone;
		private int useSWeekDays;
		private int startDay;
		private int startMonth;
		private int useEWeekDays;
		private int endDay;
		private int endMonth;
		/**
		 * Every preset above passes -1 here.
		 */
		private int zoneNameIdx;

		/**
		 * Stores each argument exactly as given, with no range checks.
		 */
		public DaylightSavingZoneItem(int zone, int useSWeekDays, int startDay, int startMonth,
									  int useEWeekDays, int endDay, int endMonth, int zoneNameIdx) {
			this.zone = zone;
			this.useSWeekDays = useSWeekDays;
			this.startDay = startDay;
			this.startMonth = startMonth;
			this.useEWeekDays = useEWeekDays;
			this.endDay = endDay;
			this.endMonth = endMonth;
			this.zoneNameIdx = zoneNameIdx;
		}

		/**
		 * Rebuilds an item by reading eight ints in the order writeToParcel writes them. Reading
		 * them in another order would silently swap fields, for example startDay with startMonth.
		 */
		protected DaylightSavingZoneItem(Parcel in) {
			zone = in.readInt();
			useSWeekDays = in.readInt();
			startDay = in.readInt();
			startMonth = in.readInt();
			useEWeekDays = in.readInt();
			endDay = in.readInt();
			endMonth = in.readInt();
			zoneNameIdx = in.readInt();
		}

		/**
		 * Android's Parcelable contract requires this public static CREATOR. It calls the Parcel
		 * constructor to rebuild one item.
		 */
		public static final Creator<DaylightSavingZoneItem> CREATOR = new Creator<DaylightSavingZoneItem>() {
			@Override
			public DaylightSavingZoneItem createFromParcel(Parcel in) {
				return new DaylightSavingZoneItem(in);
			}

			@Override
			public DaylightSavingZoneItem[] newArray(int size) {
				// Returns an array of the given size with every slot null.
				return new DaylightSavingZoneItem[size];
			}
		};

		@Override
		public int describeContents() {
			// Returns 0, declaring that no file descriptors are in the parcel; only ints are
			// written.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i) {
			// The flags argument i is ignored. Every field is written as an int, zone first and
			// zoneNameIdx last.
			parcel.writeInt(zone);
			parcel.writeInt(useSWeekDays);
			parcel.writeInt(startDay);
			parcel.writeInt(startMonth);
			parcel.writeInt(useEWeekDays);
			parcel.writeInt(endDay);
			parcel.writeInt(endMonth);
			parcel.writeInt(zoneNameIdx);
		}

		/**
		 * One read-only accessor per field follows. For EUROPE they return zone 0x10, startMonth 3
		 * and endMonth 10.
		 */
		public int getZone(){
			return zone;
		}

		public int getUseSWeekDays(){
			return useSWeekDays;
		}

		public int getStartDay(){
			return startDay;
		}

		public int getStartMonth(){
			return startMonth;
		}

		public int getUseEWeekDays(){
			return useEWeekDays;
		}

		public int getEndDay(){
			return endDay;
		}

		public int getEndMonth(){
			return endMonth;
		}

		public int getZoneNameIdx(){
			return zoneNameIdx;
		}
	}
}
