/*
 * Trick-mode codes as plain ints, counting from 0 for normal play up to 5, compared as numbers
 * rather than enum values.
 */
package tv.solvinia.formulerlib.config;

public class TTrickMode {
    	public static final int TRICKMODE_Normal						= 0;
        public static final int TRICKMODE_Forward					= 1;
        public static final int TRICKMODE_Rewind						= 2;
        public static final int TRICKMODE_Slow						= 3;
        public static final int TRICKMODE_Pause						= 4;
        public static final int TRICKMODE_Jump						= 5;
    }
