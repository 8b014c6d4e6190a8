/*
 * Input formats a parse can handle: XML, or STK and XTC JSON in full, short or catchup form.
 */
package tv.solvinia.mytvonline.epg.parser;

public enum EpgParseType
{
    UNKNOWN,

    XML_ALL,
    STK_JSON_ALL,
    STK_JSON_SHORT,
    STK_JSON_CATCHUP,
    XTC_JSON_ALL,
    XTC_JSON_SHORT,
    XTC_JSON_CATCHUP;
}
