/*
 * Checked IOException carrying a message, thrown by the driver and rewrapped by the terminal as
 * CardTerminalException.
 */
package com.dralalia.oc.terminal.jib;

import java.io.IOException;

public class iButtonDriverException extends IOException {
 /**
  * Package-private, so only this package can create it.
  */
 iButtonDriverException(String message) {
  super(message);
 }
} // end class iButtonDriverException
