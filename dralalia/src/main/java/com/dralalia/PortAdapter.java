package com.dralalia;

/**
 * The calls a 1-Wire port adapter answers for Access. SerialAdapter, for a DS2480 on a serial
 * port, is the adapter this library has.
 */
public interface PortAdapter
{
   public boolean Adapter5VCancel();
   public boolean Adapter5VPrime();
   public boolean SetAdapter5VTime(int val);
   public boolean iBDOWCheck();
   public boolean iBDataBit(int bit);
   public boolean iBDataBlock(int[] inBuffer, int offset, int numByte);
   /**
    * Returns the byte read back, or a negative value when the call could not be made. Every other
    * call reports its outcome as a boolean.
    */
   public int iBDataByte(int outValue);
   public boolean iBFastAccess();
   public boolean iBFirst();
   public boolean iBKeyClose();
   public boolean iBKeyOpen();
   public boolean iBNext();
   public boolean iBOverdriveOff();
   public boolean iBOverdriveOn();
   /**
    * ROM data is 8 entries, one byte each. The setter reads the first 8 entries of the array it is
    * given.
    */
   public int[] iBROMData();
   public boolean iBROMData(int[] newRom);
   public boolean iBSetup(int portNum);
   public boolean iBStream(int[] inBuffer, int bytes);
   public boolean iBStrongAccess();
   public boolean releasePort();
   public boolean setAdapterSpeed(int newSpeed);
   public void setAdapterSpeedOptimum();
}
