package com.dralalia;

/**
 * An iButton on the 1-Wire net of an Access, known by its 8-byte ROM.
 */
public class iButton
{
   private Access access;
   private int[] rom;

   public iButton(Access access, int[] rom)
   {
      this.access = access;
      this.rom = rom;
   }

   public Access getAccess()
   {
      return access;
   }

   /**
    * Sets this button's ROM in the adapter and selects it by a strong access, under a key session
    * of its own.
    *
    * @return <CODE>false</CODE> if the key can't be opened or the button is not on the net
    */
   public boolean select()
   {
      // The ROM is written only after the key opens; a failed open returns false and touches
      // nothing else.
      if(!access.iBKeyOpen())
         return false;
      try
      {
         access.iBROMData(rom);
         return access.iBStrongAccess();
      }
      finally
      {
         access.iBKeyClose();
      }
   }

   /**
    * The ROM bytes in hex, first to last, separated by spaces; iButtonCardTerminal parses it back.
    */
   public String toString()
   {
      StringBuffer text = new StringBuffer();
      for(int i = 0; i < rom.length; i++)
      {
         if(i > 0)
            text.append(' ');
         // OR-ing 0x100 and dropping the first digit pads each entry from 0 to 255 to two digits:
         // 0x0A gives "10a", which becomes "0A".
         text.append(Integer.toHexString(0x100 | rom[i]).substring(1).toUpperCase());
      }
      return text.toString();
   }
}
