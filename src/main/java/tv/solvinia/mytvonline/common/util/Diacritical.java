/*
 * Pairs each of the five lowercase base vowels with its accented variants so that callers can map
 * a base letter to every character that should match it. parseStringToDiacritical finds the
 * constant whose originCharacter equals the given char. Each accent array also contains the base
 * letter itself.
 */
package tv.solvinia.mytvonline.common.util;

public enum Diacritical {

    A('a', new char[]{'a', 'à', 'á', 'â', 'ã', 'ä', 'å', 'ā', 'ă', 'ą'}),
    E('e', new char[]{'e', 'è', 'é', 'ê', 'ë', 'ē', 'ĕ', 'ė', 'ę', 'ě'}),
    I('i', new char[]{'i', 'ì', 'í', 'î', 'ï', 'ĩ', 'ī', 'ĭ', 'į'}),
    O('o', new char[]{'o', 'ò', 'ó', 'ô', 'õ', 'ö', 'ø', 'ō', 'ŏ', 'ő'}),
    U('u', new char[]{'u', 'ù', 'ú', 'û', 'ü', 'ũ', 'ū', 'ŭ', 'ů', 'ű', 'ų'});

    public char originCharacter;
    public char[] accentCharacters;

    Diacritical(char originCharacter, char[] accentCharacters) {
        this.originCharacter = originCharacter;
        this.accentCharacters = accentCharacters;
    }

    /**
     * Overloads rather than overrides Object.equals: it compares only originCharacter with a char.
     */
    public boolean equals(char str) {
        return Character.compare(originCharacter, str) == 0;
    }

    /**
     * Matching is exact and case-sensitive, so 'A' or an accented char such as 'é' returns null;
     * only 'a', 'e', 'i', 'o' and 'u' map to a constant.
     */
    public static final Diacritical parseStringToDiacritical(char value) {
        if (Diacritical.A.equals(value)) {
            return Diacritical.A;
        } else if (Diacritical.E.equals(value)) {
            return Diacritical.E;
        } else if (Diacritical.I.equals(value)) {
            return Diacritical.I;
        } else if (Diacritical.O.equals(value)) {
            return Diacritical.O;
        } else if (Diacritical.U.equals(value)) {
            return Diacritical.U;
        }

        return null;
    }
}
