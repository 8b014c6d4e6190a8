/*
 * Pairs a text value with its language code; both fields are package-private.
 */
package tv.solvinia.mytvonline.epg.parser;

public class LangString {
    String lang;
    String value;

    public LangString(String lang, String value)
    {
        this.lang = lang;
        this.value = value;
    }
}
