package com.dralalia;

import com.dralalia.jib.JibButton;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Finds the iButtons on the 1-Wire net of an Access.
 */
public class iButtonFactory
{
   private Access access;

   public iButtonFactory(Access access)
   {
      this.access = access;
   }

   /**
    * Searches the net under a key session of its own.
    *
    * @param family family code of the buttons wanted
    * @param type button type; "JiB", the Java iButton, is the one this library has
    *
    * @return a JibButton for each device of that family; empty if the key can't be opened
    */
   public Enumeration getButtons(int family, String type)
   {
      Vector buttons = new Vector();
      if(access.iBKeyOpen())
      {
         try
         {
            for(boolean found = access.iBFirst(); found; found = access.iBNext())
            {
               int[] rom = access.iBROMData();
               // The family code is the first ROM byte, compared as an int, so family must be
               // given in the same 0 to 255 form.
               if(rom[0] == family)
                  buttons.addElement(new JibButton(access, rom));
            }
         }
         finally
         {
            // Closes the key even when the search throws; any buttons found so far are then lost
            // with the exception.
            access.iBKeyClose();
         }
      }
      return buttons.elements();
   }
}
