package com.dralalia.jib;

/**
 * <p>JibMasterPIN: for managing a PIN that is stored on the iButton but not related to
 * individual applets</p>
 *
 */
public class JibMasterPIN 
{
	/**
	 * The length is tracked separately from the array. After setPIN(null), the old array remains,
	 * so readers must go by getPINLength().
	 */
	int[] pin=null;
	int pinLength=0;

	public JibMasterPIN(int[] pinIn)
	{
		super();
		pinLength = pinIn.length;
		pin = new int[pinLength];
		System.arraycopy(pinIn, 0, pin, 0, pinLength );
		
		
	}
	
	/**
	 * Leaves pin null and the length 0.
	 */
	public JibMasterPIN() {
		super();
	}
	
	public void setPIN( int[] pinIn )
	{
		if (pinIn !=null)
		{
			pin = new int[pinIn.length];
			System.arraycopy(pinIn, 0, pin, 0, pinIn.length );
			pinLength = pinIn.length;
		}
		else
		{
			pinLength = 0;
		}
	}
	
	public int getPINLength()
	{
		return pinLength;
	}
	
	/**
	 * Returns a copy, or null if no array was ever set.
	 */
	public int[] getPIN()
	{
		if (pin != null )
		{
			int[] tmpPIN = new int[pin.length];
			System.arraycopy(pin, 0, tmpPIN, 0, pin.length );
			return tmpPIN;
		}
		return null;
	}
}
