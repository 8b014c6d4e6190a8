/*
 * Memberless IOException subtype, catchable on its own or as IOException.
 */
package info.welbedor.drivers;

import java.io.IOException;

public class DvbException extends IOException {
}
