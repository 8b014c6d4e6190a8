/*
 * Lets the app run in a language picked from a fixed list instead of the device language. The
 * Languages enum pairs each choice with a numeric id, a group code and a display name, and maps it
 * to a Locale. The chosen id is kept in the default SharedPreferences. setLanguage stores the
 * choice and returns a Context whose resources use that locale. getCurrentLanguage and
 * getCurrentLocale read the stored id back, defaulting to SYSTEM, which resolves to the device
 * locale.
 */
package tv.solvinia.mytvonline.setting;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocaleHelper {

    /**
     * Key under which the chosen language's id, not its name, is stored.
     */
    private static final String MOL_LOCALE_PREF_KEY = "pref_mol_locale";

    /**
     * Each constant has a unique id used for storage and a type code that getValues uses to select
     * groups; SYSTEM alone has type 1924.
     */
    public enum Languages {
        SYSTEM(924, 1924, "System"),
        ENGLISH(925, 1925, "English"),
        FRENCH(926, 1925, "Français"),
        SPANISH(927, 1925, "Español"),
        DUTCH(928, 1925, "Nederlands"),
        GERMAN(929, 1925, "Deutsch"),
        TURKISH(930, 1925, "Türkçe"),
        PORTUGUESE(931, 1925, "Português"),
        BRAZILIAN_PORTUGUESE(932, 1925, "Português Brasileiro"),
        SWEDISH(933, 1925, "Svenska"),
        RUSSIAN(934, 1925, "Русский"),
        LITHUANIAN(936, 1925, "Lietuvių"),
        ESTONIAN(937, 1925, "Eestlane"),
        SLOVAKIAN(938, 1925, "Slovenčina"),
        NORWEGIAN(941, 1925, "Norsk Bokmål"),
        POLISH(943, 1925, "Język Polski"),
        UKRAINIAN(944, 1925, "Українська"),
        FINNISH(939, 1927, "Suomi"),
        DANISH(940, 1927, "Dansk"),
        ARABIC(942, 1927, "العربية");

        public int id;
        public int type;
        public String displayName;

        Languages(int id, int type, String displayName){
            this.id = id;
            this.displayName = displayName;
            this.type = type;
        }

        public static List<Languages> getValues(int... containType) {
            return getValues(false, containType);
        }
        /**
         * Collects the languages whose type equals each requested code, visiting the codes in the
         * order given and the constants in declaration order. For example getValues(true, 1927)
         * collects FINNISH, DANISH, ARABIC and then sorts them by display name, ignoring case, to
         * Dansk, Suomi, العربية. Repeating a code adds its languages again.
         */
        public static List<Languages> getValues(boolean needToSort, int... containType) {
            // Copied into an ArrayList, so a null or empty code list returns every constant,
            // unsorted, in a list the caller may change.
            List<Languages> allLanguages = new ArrayList<>(Arrays.asList(values()));
            if (containType == null) return allLanguages;
            if (containType.length == 0) return allLanguages;

            List<Languages> matchingLanguages = new ArrayList<>();

            for (int type : containType) {
                for (Languages l : allLanguages) {
                    if (l.type == type) matchingLanguages.add(l);
                }
            }

            if(needToSort) {
                Collections.sort(matchingLanguages, (l1, l2) -> l1.displayName.compareToIgnoreCase(l2.displayName));
            }

            return matchingLanguages;
        }

        /**
         * SYSTEM has no case and falls through to the device locale from Resources.getSystem(),
         * which ignores any locale applied to the app's own contexts; on API 24 and later this is
         * the first entry of the device locale list.
         */
        public static Locale getLocale(Languages languages) {
            switch (languages) {
                case ENGLISH: return Locale.ENGLISH;
                case BRAZILIAN_PORTUGUESE: return new Locale("pt", "BR");
                case FRENCH: return Locale.FRANCE;
                case SPANISH: return new Locale("es", "ES");
                case DUTCH: return new Locale("nl", "NL");
                case GERMAN: return Locale.GERMANY;
                case TURKISH: return new Locale("tr", "TR");
                case PORTUGUESE: return new Locale("pt", "PT");
                case NORWEGIAN: return new Locale("nb", "NO");
                case FINNISH: return new Locale("fi", "FI");
                case DANISH: return new Locale("da", "DK");
                case SWEDISH: return new Locale("sv", "SE");
                case RUSSIAN: return new Locale("ru", "RU");
                case POLISH: return new Locale("pl", "PL");
                case ARABIC: return new Locale("ar", "AE");
                case UKRAINIAN: return new Locale("uk", "UA");
                case LITHUANIAN: return new Locale("lt", "LT");
                case ESTONIAN: return new Locale("et", "EE");
                case SLOVAKIAN: return new Locale("sk", "SK");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Resources.getSystem().getConfiguration().getLocales().get(0);
            }
            return Resources.getSystem().getConfiguration().locale;
        }

        /**
         * Inverse of the id field, so it must be updated together with the enum; an id not listed,
         * such as 935, returns null.
         */
        public static Languages findLanguageById(int id) {
            switch (id) {
                case 924: return SYSTEM;
                case 925: return ENGLISH;
                case 926: return FRENCH;
                case 927: return SPANISH;
                case 928: return DUTCH;
                case 929: return GERMAN;
                case 930: return TURKISH;
                case 931: return PORTUGUESE;
                case 932: return BRAZILIAN_PORTUGUESE;
                case 933: return SWEDISH;
                case 934: return RUSSIAN;
                case 936: return LITHUANIAN;
                case 937: return ESTONIAN;
                case 938: return SLOVAKIAN;
                case 939: return FINNISH;
                case 940: return DANISH;
                case 941: return NORWEGIAN;
                case 942: return ARABIC;
                case 943: return POLISH;
                case 944: return UKRAINIAN;
            }
            return null;
        }

    }

    /**
     * Created lazily on the first getInstance call.
     */
    private static LocaleHelper instance;

    public static LocaleHelper getInstance() {
        if (instance == null) {
            instance = new LocaleHelper();
        }
        return instance;
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    private void persist(Context context, Languages languages) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(MOL_LOCALE_PREF_KEY, languages.id);
        edit.apply();
    }

    /**
     * The Configuration is copied, so on API 17 and later the base context's resources are left
     * untouched and only the new configuration context carries the locale. Every branch returns a
     * fresh ContextWrapper.
     */
    public Context wrapBaseContext(Context baseContext, Languages ln) {
        Resources resources = baseContext.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        Locale locale = Languages.getLocale(ln);
        Context inner;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            //android api level is 25 or higher.
            config.setLocales(new LocaleList(locale));
            inner = baseContext.createConfigurationContext(config);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //android api level is 17 or higher and lower than 25.
            config.setLocale(locale);
            inner = baseContext.createConfigurationContext(config);
        } else {
            //android api level is lower than 17.
            config.locale = locale;
            // Below API 17 the base resources are changed in place, so everything sharing them
            // switches locale too.
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            inner = baseContext;
        }

        return new ContextWrapper(inner);
    }


    /**
     * Falls back to SYSTEM's id 924 when nothing was stored; a stored id with no matching constant
     * yields null.
     */
    public Languages getCurrentLanguage(Context baseContext) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(baseContext);

        int languageId = pref.getInt(MOL_LOCALE_PREF_KEY, Languages.SYSTEM.id);
        return Languages.findLanguageById(languageId);
    }

    /**
     * Persists first, so later getCurrentLanguage calls agree with the returned context.
     */
    public Context setLanguage(Context baseContext, Languages ln) {
        persist(baseContext, ln);
        return wrapBaseContext(baseContext, ln);
    }

    /**
     * Converts the stored language, so SYSTEM or an unset preference gives the device locale.
     */
    public static Locale getCurrentLocale(Context baseContext) {
        return Languages.getLocale(LocaleHelper.getInstance().getCurrentLanguage(baseContext));
    }
}
