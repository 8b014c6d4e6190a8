/*
 * Defines a fixed table of 84 country entries, each pairing a display name, a two-letter area code
 * (EU, AS, OC, NA, SA or AF), a pool.ntp.org host name and an integer daylight-saving value. Each
 * entry is a public static final ISPCountryItem, and ITEMS gathers the same objects into one array
 * grouped by area. Callers can reach one country through its named constant or walk the whole
 * list. The item objects have setters and are shared across the process, so a change made through
 * a constant is also seen through ITEMS and by every other reader.
 */
package tv.solvinia.formulerlib.config;

/**
 * Holds only static data, so nothing here needs an instance; every field is set once, in textual
 * order, when the class is first loaded.
 */
public class TISPCountry
{
	/**
	 * Arguments are, in order, the display name, area code, NTP host and daylight-saving value;
	 * every host is a two-letter prefix on pool.ntp.org, and most European rows share area EU with
	 * value 16.
	 */
	public static final ISPCountryItem AUSTRIA = new ISPCountryItem("Austria", "EU", "at.pool.ntp.org", 16);
	public static final ISPCountryItem SWITZERLAND = new ISPCountryItem("Switzerland", "EU", "ch.pool.ntp.org", 16);
	public static final ISPCountryItem GERMANY = new ISPCountryItem("Germany", "EU", "de.pool.ntp.org", 16);
	public static final ISPCountryItem DENMARK = new ISPCountryItem("Denmark", "EU", "dk.pool.ntp.org", 16);
	public static final ISPCountryItem SPAIN = new ISPCountryItem("Spain", "EU", "es.pool.ntp.org", 16);
	public static final ISPCountryItem FRANCE = new ISPCountryItem("France", "EU", "fr.pool.ntp.org", 16);
	public static final ISPCountryItem ITALY = new ISPCountryItem("Italy", "EU", "it.pool.ntp.org", 16);
	public static final ISPCountryItem LUXEMBOURG = new ISPCountryItem("Luxembourg", "EU", "lu.pool.ntp.org", 16);
	public static final ISPCountryItem NETHERLANDS = new ISPCountryItem("Netherlands", "EU", "nl.pool.ntp.org", 16);
	public static final ISPCountryItem NORWAY = new ISPCountryItem("Norway", "EU", "no.pool.ntp.org", 16);
	public static final ISPCountryItem POLAND = new ISPCountryItem("Poland", "EU", "pl.pool.ntp.org", 16);
	public static final ISPCountryItem SWEDEN = new ISPCountryItem("Sweden", "EU", "se.pool.ntp.org", 16);
	public static final ISPCountryItem SLOVENIA = new ISPCountryItem("Slovenia", "EU", "si.pool.ntp.org", 16);
	public static final ISPCountryItem UNITED_KINGDOM = new ISPCountryItem("United Kingdom", "EU", "uk.pool.ntp.org", 16);
	public static final ISPCountryItem FINLAND = new ISPCountryItem("Finland", "EU", "fi.pool.ntp.org", 16);
	public static final ISPCountryItem IRELAND = new ISPCountryItem("Ireland", "EU", "ie.pool.ntp.org", 16);
	/**
	 * The daylight-saving value varies by row even within one area (0, 3 and 16 all occur under
	 * EU), so readers must not assume one value per area.
	 */
	public static final ISPCountryItem RUSSIAN_FEDERATION = new ISPCountryItem("Russian Federation", "EU", "ru.pool.ntp.org", 0);
	public static final ISPCountryItem BELGIUM = new ISPCountryItem("Belgium", "EU", "be.pool.ntp.org", 16);
	public static final ISPCountryItem PORTUGAL = new ISPCountryItem("Portugal", "EU", "pt.pool.ntp.org", 16);
	public static final ISPCountryItem GREECE = new ISPCountryItem("Greece", "EU", "gr.pool.ntp.org", 16);
	public static final ISPCountryItem HUNGARY = new ISPCountryItem("Hungary", "EU", "hu.pool.ntp.org", 16);
	public static final ISPCountryItem BULGARIA = new ISPCountryItem("Bulgaria", "EU", "bg.pool.ntp.org", 16);
	public static final ISPCountryItem ROMANIA = new ISPCountryItem("Romania", "EU", "ro.pool.ntp.org", 16);
	public static final ISPCountryItem CZECH = new ISPCountryItem("Czech", "EU", "cz.pool.ntp.org", 16);
	public static final ISPCountryItem YUGOSLAVIA = new ISPCountryItem("Yugoslavia", "EU", "yu.pool.ntp.org", 16);
	public static final ISPCountryItem ESTONIA = new ISPCountryItem("Estonia", "EU", "ee.pool.ntp.org", 16);
	public static final ISPCountryItem BELARUS = new ISPCountryItem("Belarus", "EU", "by.pool.ntp.org", 0);
	public static final ISPCountryItem SLOVAKIA = new ISPCountryItem("Slovakia", "EU", "sk.pool.ntp.org", 16);
	public static final ISPCountryItem UKRAINE = new ISPCountryItem("Ukraine", "EU", "ua.pool.ntp.org", 3);
	public static final ISPCountryItem LITHUANIA = new ISPCountryItem("Lithuania", "EU", "lt.pool.ntp.org", 16);
	public static final ISPCountryItem MACEDONIA = new ISPCountryItem("Macedonia", "EU", "mk.pool.ntp.org", 16);
	public static final ISPCountryItem MOLDOVA = new ISPCountryItem("Moldova", "EU", "md.pool.ntp.org", 16);
	public static final ISPCountryItem LATVIA = new ISPCountryItem("Latvia", "EU", "lv.pool.ntp.org", 16);
	public static final ISPCountryItem CROATIA = new ISPCountryItem("Croatia", "EU", "hr.pool.ntp.org", 16);
	public static final ISPCountryItem SERBIA = new ISPCountryItem("Serbia", "EU", "rs.pool.ntp.org", 16);
	public static final ISPCountryItem BOSNIA = new ISPCountryItem("Bosnia", "EU", "ba.pool.ntp.org", 16);
	public static final ISPCountryItem ARMENIA = new ISPCountryItem("Armenia", "EU", "am.pool.ntp.org", 0);
	public static final ISPCountryItem ICELAND = new ISPCountryItem("Iceland", "EU", "is.pool.ntp.org", 0);
	/**
	 * Asian rows start here under area AS; most carry 0, while Turkey, Israel, Iran and Iraq carry
	 * 11, 28, 29 and 5.
	 */
	public static final ISPCountryItem PHILIPPINES = new ISPCountryItem("Philippines", "AS", "ph.pool.ntp.org", 0);
	public static final ISPCountryItem MALAYSIA = new ISPCountryItem("Malaysia", "AS", "my.pool.ntp.org", 0);
	public static final ISPCountryItem TURKEY = new ISPCountryItem("Turkey", "AS", "tr.pool.ntp.org", 11);
	public static final ISPCountryItem SINGAPORE = new ISPCountryItem("Singapore", "AS", "sg.pool.ntp.org", 0);
	public static final ISPCountryItem HONGKONG = new ISPCountryItem("Hong Kong", "AS", "hk.pool.ntp.org", 0);
	public static final ISPCountryItem UNITED_ARAB_EMIRATES = new ISPCountryItem("United Arab Emirates", "AS", "ae.pool.ntp.org", 0);
	public static final ISPCountryItem JAPAN = new ISPCountryItem("Japan", "AS", "jp.pool.ntp.org", 0);
	public static final ISPCountryItem BANGLADESH = new ISPCountryItem("Bangladesh", "AS", "bd.pool.ntp.org", 0);
	public static final ISPCountryItem ISRAEL = new ISPCountryItem("Israel", "AS", "il.pool.ntp.org", 28);
	public static final ISPCountryItem KOREA = new ISPCountryItem("Korea", "AS", "kr.pool.ntp.org", 0);
	public static final ISPCountryItem THAILAND = new ISPCountryItem("Thailand", "AS", "th.pool.ntp.org", 0);
	public static final ISPCountryItem IRAN = new ISPCountryItem("Iran", "AS", "ir.pool.ntp.org", 29);
	public static final ISPCountryItem TAIWAN = new ISPCountryItem("Taiwan", "AS", "tw.pool.ntp.org", 0);
	public static final ISPCountryItem CHINA = new ISPCountryItem("China", "AS", "cn.pool.ntp.org", 0);
	public static final ISPCountryItem INDONESIA = new ISPCountryItem("Indonesia", "AS", "id.pool.ntp.org", 0);
	public static final ISPCountryItem VIETNAM = new ISPCountryItem("Vietnam", "AS", "vn.pool.ntp.org", 0);
	public static final ISPCountryItem PAKISTAN = new ISPCountryItem("Pakistan", "AS", "pk.pool.ntp.org", 0);
	public static final ISPCountryItem OMAN = new ISPCountryItem("Oman", "AS", "om.pool.ntp.org", 0);
	public static final ISPCountryItem UZBEKISTAN = new ISPCountryItem("Uzbekistan", "AS", "uz.pool.ntp.org", 0);
	public static final ISPCountryItem SRI_LANKA = new ISPCountryItem("Sri Lanka", "AS", "lk.pool.ntp.org", 0);
	public static final ISPCountryItem KYRGYZSTAN = new ISPCountryItem("Kyrgyzstan", "AS", "kg.pool.ntp.org", 0);
	public static final ISPCountryItem CAMBODIA = new ISPCountryItem("Cambodia", "AS", "kh.pool.ntp.org", 0);
	public static final ISPCountryItem QATAR = new ISPCountryItem("Qatar", "AS", "qa.pool.ntp.org", 0);
	public static final ISPCountryItem SAUDI_ARABIA = new ISPCountryItem("Saudi Arabia", "AS", "sa.pool.ntp.org", 0);
	public static final ISPCountryItem IRAQ = new ISPCountryItem("Iraq", "AS", "iq.pool.ntp.org", 5);
	public static final ISPCountryItem KAZAKHSTAN = new ISPCountryItem("Kazakhstan", "AS", "kz.pool.ntp.org", 0);
	/**
	 * Oceania uses OC, the Americas NA and SA, and Africa AF; the constructor does not check area
	 * strings against any known set, so a new row can introduce any code.
	 */
	public static final ISPCountryItem AUSTRALIA = new ISPCountryItem("Australia", "OC", "au.pool.ntp.org", 12);
	public static final ISPCountryItem NEW_ZEALAND = new ISPCountryItem("New Zealand", "OC", "nz.pool.ntp.org", 14);
	public static final ISPCountryItem NEW_CALEDONIA = new ISPCountryItem("New Caledonia", "OC", "nc.pool.ntp.org", 0);
	public static final ISPCountryItem CANADA = new ISPCountryItem("Canada", "NA", "ca.pool.ntp.org", 17);
	public static final ISPCountryItem UNITED_STATES = new ISPCountryItem("United States", "NA", "us.pool.ntp.org", 17);
	public static final ISPCountryItem MEXICO = new ISPCountryItem("Mexico", "NA", "mx.pool.ntp.org", 22);
	public static final ISPCountryItem GUATEMALA = new ISPCountryItem("Guatemala", "NA", "gt.pool.ntp.org", 0);
	/**
	 * The constant is named HAHAMAS while its display name is Bahamas; references by field name
	 * must use HAHAMAS.
	 */
	public static final ISPCountryItem HAHAMAS = new ISPCountryItem("Bahamas", "NA", "bs.pool.ntp.org", 0);
	public static final ISPCountryItem COSTA_RICA = new ISPCountryItem("Costa Rica", "NA", "cr.pool.ntp.org", 0);
	public static final ISPCountryItem EL_SALVADOR = new ISPCountryItem("El Salvador", "NA", "sv.pool.ntp.org", 0);
	public static final ISPCountryItem BRAZIL = new ISPCountryItem("Brazil", "SA", "br.pool.ntp.org", 24);
	public static final ISPCountryItem CHILE = new ISPCountryItem("Chile", "SA", "cl.pool.ntp.org", 25);
	public static final ISPCountryItem ARGENTINA = new ISPCountryItem("Argentina", "SA", "ar.pool.ntp.org", 0);
	public static final ISPCountryItem VENEZUELA = new ISPCountryItem("Venezuela", "SA", "ve.pool.ntp.org", 0);
	public static final ISPCountryItem PERU = new ISPCountryItem("Peru", "SA", "pe.pool.ntp.org", 0);
	public static final ISPCountryItem TANZANIA = new ISPCountryItem("Tanzania", "AF", "tz.pool.ntp.org", 0);
	public static final ISPCountryItem SOUTH_AFRICA = new ISPCountryItem("South Africa", "AF", "za.pool.ntp.org", 0);
	public static final ISPCountryItem ANGOLA = new ISPCountryItem("Angola", "AF", "ao.pool.ntp.org", 0);
	public static final ISPCountryItem MADAGASCAR = new ISPCountryItem("Madagascar", "AF", "mg.pool.ntp.org", 0);
	public static final ISPCountryItem UGANDA = new ISPCountryItem("Uganda", "AF", "ug.pool.ntp.org", 0);
	/**
	 * ITEMS must stay below the constants, because static fields initialise top to bottom and an
	 * array placed above them would capture null references. It holds the same 84 objects in
	 * declaration order, with index 0 as AUSTRIA and index 83 as UGANDA. A new constant is left
	 * out unless it is also added here. The array reference is final, but its slots can still be
	 * overwritten.
	 */
	public static final ISPCountryItem[] ITEMS = { 
			AUSTRIA,
			SWITZERLAND,
			GERMANY,
			DENMARK,
			SPAIN,
			FRANCE,
			ITALY,
			LUXEMBOURG,
			NETHERLANDS,
			NORWAY,
			POLAND,
			SWEDEN,
			SLOVENIA,
			UNITED_KINGDOM,
			FINLAND,
			IRELAND,
			RUSSIAN_FEDERATION,
			BELGIUM,
			PORTUGAL,
			GREECE,
			HUNGARY,
			BULGARIA,
			ROMANIA,
			CZECH,
			YUGOSLAVIA,
			ESTONIA,
			BELARUS,
			SLOVAKIA,
			UKRAINE,
			LITHUANIA,
			MACEDONIA,
			MOLDOVA,
			LATVIA,
			CROATIA,
			SERBIA,
			BOSNIA,
			ARMENIA,
			ICELAND,
			PHILIPPINES,
			MALAYSIA,
			TURKEY,
			SINGAPORE,
			HONGKONG,
			UNITED_ARAB_EMIRATES,
			JAPAN,
			BANGLADESH,
			ISRAEL,
			KOREA,
			THAILAND,
			IRAN,
			TAIWAN,
			CHINA,
			INDONESIA,
			VIETNAM,
			PAKISTAN,
			OMAN,
			UZBEKISTAN,
			SRI_LANKA,
			KYRGYZSTAN,
			CAMBODIA,
			QATAR,
			SAUDI_ARABIA,
			IRAQ,
			KAZAKHSTAN,
			AUSTRALIA,
			NEW_ZEALAND,
			NEW_CALEDONIA,
			CANADA,
			UNITED_STATES,
			MEXICO,
			GUATEMALA,
			HAHAMAS,
			COSTA_RICA,
			EL_SALVADOR,
			BRAZIL,
			CHILE,
			ARGENTINA,
			VENEZUELA,
			PERU,
			TANZANIA,
			SOUTH_AFRICA,
			ANGOLA,
			MADAGASCAR,
			UGANDA
		};

	/**
	 * Static nested, so entries can be built in static initialisers without an enclosing
	 * TISPCountry instance.
	 */
	public static class ISPCountryItem
  {
    /**
     * Fields are package-private and start as null (0 for daylightSaving), but the only
     * constructor assigns all four, so null appears only if a caller passes it.
     */
    String contry = null;
    String area = null;
    String ntpServer = null;
    int daylightSaving;

    /**
     * Stores the four values as given, with no null, format or range checks.
     */
    public ISPCountryItem(String contry, String area, String ntpServer, int daylightSaving)
    {
      this.contry = contry;
      this.area = area;
      this.ntpServer = ntpServer;
      this.daylightSaving = daylightSaving;
    }
    
    /**
     * Returns the display name, for example "Germany" for GERMANY, not the two-letter host prefix.
     */
    public String getContry() {
			return contry;
		}
		/**
		 * Setters change the shared object in place, so setting a value on GERMANY also alters
		 * ITEMS[2] for every caller.
		 */
		public void setContry(String contry) {
			this.contry = contry;
		}
		public String getArea() {
			return area;
		}
		public void setArea(String area) {
			this.area = area;
		}
		public String getNtpServer() {
			return ntpServer;
		}
		public void setNtpServer(String ntpServer) {
			this.ntpServer = ntpServer;
		}
		
		/**
		 * The daylight-saving number is passed through unchanged; its meaning is decided by
		 * whatever reads it.
		 */
		public int getDaylightSaving() {
			return daylightSaving;
		}
		/**
		 * Accepts any int, including negative values, because nothing bounds it.
		 */
		public void setDaylightSaving(int daylightSaving) {
			this.daylightSaving = daylightSaving;
		}
  }
}
