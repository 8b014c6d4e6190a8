package tv.solvinia.mytvonline.common.util;

public enum Diacritical {

    A('a', new char[]{}),
    E('e', new char[]{}),
    I('i', new char[]{}),
    O('o', new char[]{}),
    U('u', new char[]{});

    public char originCharacter;
    public char[] accentCharacters;

    Diacritical(char originCharacter, char[] accentCharacters) {
        this.originCharacter = originCharacter;
        this.accentCharacters = accentCharacters;
    }

    public boolean equals(char str) {
        return Character.compare(originCharacter, str) == 0;
    }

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
