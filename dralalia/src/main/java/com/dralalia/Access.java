package com.dralalia;

/**
 * The 1-Wire access object that the drivers and the buttons share. SetAdapterType gives it its
 * port adapter; every other call is passed on to that adapter.
 */
public class Access
{
   /**
    * Null until SetAdapterType runs. Every call below goes through it, so SetAdapterType must come
    * before any other call.
    */
   private PortAdapter adapter;

   /**
    * Every port type is served by SerialAdapter. With an empty port name the adapter opens
    * "com" + the number given to iBSetup, which is how the legacy parallel scan reaches com1..com3.
    *
    * @return <CODE>true</CODE> once the adapter is made
    */
   public boolean SetAdapterType(int portType, String portName)
   {
      SerialAdapter serial = new SerialAdapter();
      // portType is kept as adapterType, which setAdapterSpeedOptimum maps to a baud rate for
      // types 8 to 11. The name is copied with new String, so a null portName throws
      // NullPointerException here.
      serial.setPortDeviceName(portType, portName);
      adapter = serial;
      return true;
   }

   public boolean Adapter5VCancel() { return adapter.Adapter5VCancel(); }
   public boolean Adapter5VPrime() { return adapter.Adapter5VPrime(); }
   public boolean SetAdapter5VTime(int val) { return adapter.SetAdapter5VTime(val); }
   public boolean iBDOWCheck() { return adapter.iBDOWCheck(); }
   public boolean iBDataBit(int bit) { return adapter.iBDataBit(bit); }
   public boolean iBDataBlock(int[] inBuffer, int offset, int numByte) { return adapter.iBDataBlock(inBuffer, offset, numByte); }
   public int iBDataByte(int outValue) { return adapter.iBDataByte(outValue); }
   public boolean iBFastAccess() { return adapter.iBFastAccess(); }
   public boolean iBFirst() { return adapter.iBFirst(); }
   public boolean iBKeyClose() { return adapter.iBKeyClose(); }
   public boolean iBKeyOpen() { return adapter.iBKeyOpen(); }
   public boolean iBNext() { return adapter.iBNext(); }
   public boolean iBOverdriveOff() { return adapter.iBOverdriveOff(); }
   public boolean iBOverdriveOn() { return adapter.iBOverdriveOn(); }
   public int[] iBROMData() { return adapter.iBROMData(); }
   public boolean iBROMData(int[] newRom) { return adapter.iBROMData(newRom); }
   /**
    * Stores the port number used for the "com" name and brings the chip in line with the port.
    * With an empty port name, this decides which port a later iBKeyOpen opens.
    */
   public boolean iBSetup(int portNum) { return adapter.iBSetup(portNum); }
   public boolean iBStream(int[] inBuffer, int bytes) { return adapter.iBStream(inBuffer, bytes); }
   public boolean iBStrongAccess() { return adapter.iBStrongAccess(); }
   public boolean releasePort() { return adapter.releasePort(); }
   public boolean setAdapterSpeed(int newSpeed) { return adapter.setAdapterSpeed(newSpeed); }
   public void setAdapterSpeedOptimum() { adapter.setAdapterSpeedOptimum(); }
}
