/*
 * Integer codes for file system types, numbered 0 to 8 in sequence, with 0 meaning unknown.
 */
package tv.solvinia.formulerlib.config;

public class FileSystemType {
	public static final int UNKNOWN = 0;
	public static final int VFAT = 1;
	public static final int NTFS = 2;
	public static final int UFSD = 3;
	public static final int EXT2 = 4;
    public static final int EXT3 = 5;
    public static final int EXT4 = 6;
	public static final int EXTFAT= 7;
	public static final int CIFS = 8;
}
