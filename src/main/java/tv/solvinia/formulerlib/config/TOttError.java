package tv.solvinia.formulerlib.config;

/**
 * Reply codes for OTT queries. Both 0 and 1 mean success. All error codes lie in 0xE001 to 0xE011
 * (57345 to 57361), so a check for "not 0" alone would treat FastLoadOK as a failure.
 */
public class TOttError
{
  // common error
  public static final int T_QUERY_OTT_Reply_OK = 0x0;
  public static final int T_QUERY_OTT_Reply_FastLoadOK = 0x1; // ott fastLoading when parsing or db is confirmed.
  public static final int T_QUERY_OTT_Reply_ERR_NETWORK = 0xE002; // network error
  /**
   * Declared out of numeric order: SERVER_ADDR is 0xE001, NETWORK is 0xE002. Compare by constant,
   * not by position in this list.
   */
  public static final int T_QUERY_OTT_Reply_ERR_SERVER_ADDR = 0xE001;
  public static final int T_QUERY_OTT_Reply_ERR_LOGIN_FAIL = 0xE004; // user login fail in the ott server
  public static final int T_QUERY_OTT_Reply_ERR_STB_SUBSCRIPTION_FAIL = 0xE003; // stb device is't being subscribed in the ott server.
  public static final int T_QUERY_OTT_Reply_ERR_NO_CHANNEL_ITEM = 0xE005; // channel list is not found.
  public static final int T_QUERY_OTT_Reply_ERR_LAST_PAGE = 0xE006; // last page is confirmed in GET_EPG command.
  public static final int T_QUERY_OTT_Reply_ERR_NO_EPG_ITEM = 0xE007; // there is no epg
  public static final int T_QUERY_OTT_Reply_ERR_NO_VOD_ITEM = 0xE008; // there is no vod.
  public static final int T_QUERY_OTT_Reply_ERR_INVALID_PARAM = 0xE009; // invalid parameter or url path is confirmed.

  public static final int T_QUERY_OTT_Reply_ERR_CURL_ERROR = 0xE00A; 
  public static final int T_QUERY_OTT_Reply_ERR_Parser_NoResponse = 0xE00B; // there is no response data from the Downloader.
  public static final int T_QUERY_OTT_Reply_ERR_Authenticate = 0xE00C;

  public static final int T_QUERY_OTT_Reply_ERR_NEED_LOGIN = 0xE00D; // it need to login in the ottserver
  public static final int T_QUERY_OTT_Reply_ERR_WDT_FAIL = 0xE00E; // mol watch-dog fail in the ottserver.
  public static final int T_QUERY_OTT_Reply_ERR_CURL_TIMEOUT = 0xE00F; // Downloader timeout.
  public static final int T_QUERY_OTT_Reply_ERR_PARSER_TERM = 0xE010;
  public static final int T_QUERY_OTT_Reply_ERR_Json = 0xE011;
  
  // pin code
  public static final int T_QUERY_OTT_Connect_Server_Ack_Param_Pincode = 0x6e;

}
