/*
 * Warning codes numbered 0 to 9 in one sequence, with 0 meaning no warning; the CI warnings are 5
 * and 6 and the IP ones 7 to 9.
 */
package tv.solvinia.formulerlib.config;

public class TWarning {
    public static final int WARN_None							= 0;
    public static final int WARN_NoSignal						= 1;
    public static final int WARN_NotRunning					= 2;
    public static final int WARN_ServiceError					= 3;
    public static final int WARN_Scrambled					= 4;
    public static final int WARN_CI_NoMoreCapacity			= 5;
    public static final int WARN_CI_DiffPath					= 6;
    public static final int WARN_IP_NetworkError				= 7;
    public static final int WARN_IP_PlayError					= 8;
    public static final int WARN_IP_Loading					= 9;
}
