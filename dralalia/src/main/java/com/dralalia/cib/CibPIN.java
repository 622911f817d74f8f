/*
 * Holds a PIN as an int array and copies it on the way in and on the way out. The length is what
 * group commands send ahead of the values.
 */
package com.dralalia.cib;

public class CibPIN {

    int[] pin = null;
    int pinLength = 0;

    public CibPIN() {
        // create a null PIN
    }

    public CibPIN(int[] pinCharArray) {
        pinLength = pinCharArray.length;
        pin = new int[pinLength];
        System.arraycopy(pinCharArray, 0, pin, 0, pinLength);
    }

    public int[] getPIN() {

        if (pin != null) {
            int[] returnPIN = new int[pin.length];
            System.arraycopy(pin, 0, returnPIN, 0, pin.length);
            return returnPIN;
        }
        else {
            return null;
        }
    }

    public int getPINLength() {
        return pinLength;
    }

    /**
     * Null only resets the length to 0 and keeps the old array, but commands send the values only
     * when the length is above 0.
     */
    public void setPIN(int[] newPin) {
        if (newPin != null) {
            pin = new int[newPin.length];
            System.arraycopy(newPin, 0, pin, 0, newPin.length);
            pinLength = newPin.length;
        }
        else {
            pinLength = 0;
        }
    }
}
