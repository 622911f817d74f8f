package com.dralalia.cib;

import com.dralalia.Access;
import com.dralalia.iButton;

/**
 * Crypto iButton adapter built on iButton. Each command method builds a CibCommandPacket and makes
 * one send/receive round trip through dispatchCommand. It then records the reply and throws
 * CibCommandInterpreterException when the reply's status byte (CSB) is not zero.
 */
public class CibButton extends iButton
{	CibPIN commonPIN = new CibPIN();
	
	/**
	 * Every dispatching method assigns this before its status check, so after an exception it
	 * still holds the failing reply and its CSB.
	 */
	CibReturnPacket lastReturn;
	
	int flags;
	/**
	 * These are distinct single bits, so both can be ORed into one flags value.
	 */
	public static final int PIN_TO_ERASE = 0x01;
	public static final int PIN_TO_CREATE = 0x02;
	
	int groupNum;
	
	/** Create a CibButton
	 * @param access the access object
	 * @param sn the SN 
	 */	
	public CibButton(Access access, int[] sn)
	{	super(access, sn);	
	}
	
	/** set the adaptor's current PIN; a null pin clears the current PIN
	 * @param pin the pin
	 */
	public void setPIN(CibPIN pin)
	{	if(pin == null)
			commonPIN.setPIN(null);
		else
			commonPIN = pin;
	}

	/** check for the last return to come back from a command
	 * @return the CibReturnPacket of the last command in the adapter
	 */	
	public CibReturnPacket getLastReturn()
	{	return lastReturn;
	}
	
	/** Changes the adapter PIN
	 * @param newPIN new PIN to use for the adapter
	 * @param flags option flags sent with the command
	 * @throws CibCommandInterpreterException the command returned an error status
	 */
	public void changePIN(CibPIN newPIN,int flags) throws CibCommandInterpreterException
	{	CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.SET_COMMON_PIN);
		// PIN-protected commands start with the length of the current common PIN. The PIN bytes
		// follow only when that length is above zero, so an empty PIN costs one data value.
		int pinLength = commonPIN.getPINLength();
		ccp.appendData(pinLength);
		if(pinLength > 0)
			ccp.appendData(commonPIN.getPIN());
		ccp.appendData(newPIN.getPINLength());
		ccp.appendData(newPIN.getPIN());
		ccp.appendData(flags);
		
		CibReturnPacket ret = dispatchCommand(ccp);
		lastReturn = ret;
		if(ret.getCSB() != 0)
			throw new CibCommandInterpreterException(ret.getCSB());
		// The local PIN is replaced only after a zero CSB. On failure the exception leaves
		// commonPIN as it was, so it keeps matching the adapter.
		setPIN(newPIN);
	}
	
	/** Locks the adapter
	 * @throws CibCommandInterpreterException the command returned an error status
	 */	
	public void lockButton() throws CibCommandInterpreterException
	{	CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.LOCK_CIB);
		// The data starts the same way as in changePIN: the common PIN length, then the PIN if it
		// is non-empty.
		int pinLength = commonPIN.getPINLength();
		ccp.appendData(pinLength);
		if(pinLength > 0)
			ccp.appendData(commonPIN.getPIN());
		CibReturnPacket ret = dispatchCommand(ccp);
		lastReturn = ret;
		if(ret.getCSB() != 0)
			throw new CibCommandInterpreterException(ret.getCSB());
	}

	/** Erases the contents of the adapter
	 */
	public void masterErase()
	{	CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.MASTER_ERASE);
		int pinLength = commonPIN.getPINLength();
		ccp.appendData(pinLength);
		if(pinLength > 0)
			ccp.appendData(commonPIN.getPIN());
		CibReturnPacket ret = dispatchCommand(ccp);
		lastReturn = ret;
		if(ret.getCSB() != 0)
			throw new CibCommandInterpreterException(ret.getCSB());
		// After a successful erase, the current PIN is cleared in place on the same CibPIN object
		// rather than replaced.
		setPIN(null);
	}

	/** Create a Crypto iButton GroupID 
	 * @param groupName The name of the group to be created
	 * @param pin the PIN of the group to enable secure transactions with the adapater 
	 * @param flags option flags for the group 
	 * @return the CibGroup just created
	 * @throws CibCommandInterpreterException the command returned an error status
	 */
	public CibGroup createTransactionGroup(String groupName,CibPIN pin,int flags) throws CibCommandInterpreterException
	{	CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.CREATE_TRANSACTION_GROUP);
		// Data layout: common PIN length and PIN, group name length and name characters, then
		// group PIN length and PIN. Each PIN is left out when its length is zero.
		int pinLength = commonPIN.getPINLength();
		ccp.appendData(pinLength);
		if(pinLength > 0)
			ccp.appendData(commonPIN.getPIN());
		ccp.appendData(groupName.length());
		ccp.appendData(groupName);
		int groupPinLength = pin.getPINLength();
		ccp.appendData(groupPinLength);
		if(groupPinLength > 0)
			ccp.appendData(pin.getPIN());
		CibReturnPacket ret = dispatchCommand(ccp);
		lastReturn = ret;
		if(ret.getCSB() == 0)
		{	int groupid = ret.getGroupID();
			// flags are not sent to the adapter. They only go into the new CibGroup, together with
			// the ID the adapter assigned.
			return new CibGroup(this,groupid,groupName,pin,flags);
		}
		else
			throw new CibCommandInterpreterException(ret.getCSB());
	}
	
	/** Finds the CibGroup of a name
	 * @param name the name of the group to find
	 * @return the CibGroup with said name
	 */
	public CibGroup getGroup(String name)
	{	return new CibGroup(this,queryGroupID(name),name);
	}
	
	/** Finds the CibGroup with a group id
	 * @param id the ID of the group to find
	 * @return the CibGroup with said number
	 */
	public CibGroup getGroup(int id)
	{	return new CibGroup(this,id,queryGroupName(id));
	}

	/**
	 * Queries the name of a given group
	 * @param groupID the group ID
	 * @return the group's name
	 * @throws CibCommandInterpreterException the command returned an error status
	 */
	public String queryGroupName(int groupID)
	{	CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.READ_GROUP_NAME,groupID);
		// The group ID travels in the packet header, not in the data, and no PIN is sent.
		CibReturnPacket crp = dispatchCommand(ccp);
		lastReturn = crp;
		if(crp.getCSB() == 0)
		{	/* skip a leading non-alphanumeric character */
			// Only the first character is checked. A name returned as "#abc" comes back as "abc",
			// while "abc" is returned unchanged.
			if(Character.isLetterOrDigit(crp.getReturnString().charAt(0)))
				return crp.getReturnString();
			else
				return crp.getReturnString().substring(1);
		}
		else
			throw new CibCommandInterpreterException(crp.getCSB());
	}

	/**
	 * Queries the number of a given group name
	 * @param groupName the name of the group 
	 * @return the group's number
	 * @throws CibCommandInterpreterException the command returned an error status
	 */	
	public int queryGroupID(String groupName)
	{	CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.GET_GROUP_ID);
		// The name length goes ahead of its characters. Nothing terminates the name, so this count
		// is the only delimiter in the data.
		ccp.appendData(groupName.length());
		ccp.appendData(groupName);
		CibReturnPacket crp = dispatchCommand(ccp);
		lastReturn = crp;
		if(crp.getCSB() == 0)
		{	return crp.getGroupID();
		}
		else 
			throw new CibCommandInterpreterException(crp.getCSB());
	}

	/**
	 * check the amount of free RAM of the adapter
	 * @return the amount of free ram
	 * @throws CibCommandInterpreterException the command returned an error status
	 */	
	public int readFreeRAM()
	{
		CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.READ_FREE_RAM);
		CibReturnPacket ret = dispatchCommand(ccp);
		lastReturn = ret;
		if(ret.getCSB() != 0)
			throw new CibCommandInterpreterException(ret.getCSB());
		// Two little-endian bytes, low byte first: bytes 0x34, 0x12 give 0x1234 (4660). Shift
		// binds tighter than |, so no parentheses are needed.
		return ret.getReturnInteger(1) << 8 | ret.getReturnInteger(0);
	}
	
	/**
	 * check the number of groups currently on the adaptor
	 * @return the number of groups
	 * @throws CibCommandInterpreterException the command returned an error status
	 */	
	public int getGroupCount()
	{	CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.READ_CONFIG_INFO);
		CibReturnPacket ret = dispatchCommand(ccp);
		lastReturn = ret;
		if(ret.getCSB() != 0)
			throw new CibCommandInterpreterException(ret.getCSB());
		return ret.getReturnInteger();
	}

	/**
	 * read the adapter's real-time clock
	 * @return the clock value, assembled from four little-endian bytes
	 * @throws CibCommandInterpreterException the command returned an error status
	 */	
	public int readRealTimeClock()
	{	CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.READ_REAL_TIME_CLOCK);
		CibReturnPacket ret = dispatchCommand(ccp);
		lastReturn = ret;
		if(ret.getCSB() != 0)
			throw new CibCommandInterpreterException(ret.getCSB());
		// Four little-endian bytes: 0x78, 0x56, 0x34, 0x12 give 0x12345678. If byte 3 is 0x80 or
		// more the result is negative, since a Java int is signed.
		return ret.getReturnInteger(3) << 24 | ret.getReturnInteger(2) << 16 | ret.getReturnInteger(1) << 8 | ret.getReturnInteger(0);
	}

	/**
	 * get the firmware version string
	 * @return the firmware version string
	 * @throws CibCommandInterpreterException the command returned an error status
	 */
	public String readFirmwareVersionID()
	{	CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.GET_VER_STRING);
		CibReturnPacket ret = dispatchCommand(ccp);
		lastReturn = ret;
		if(ret.getCSB() != 0)
			throw new CibCommandInterpreterException(ret.getCSB());
		return ret.getReturnString();
	}	
	
	/**
	 * clear and initialize the JiBuTTON engine
	 * @return the data returned by the command
	 * @throws CibCommandInterpreterException the command returned an error status
	 */
	public char[] initializeJiB()
	{	CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.INITIALIZE_JIB);
		CibReturnPacket ret = dispatchCommand(ccp);
		lastReturn = ret;
		if(ret.getCSB() != 0)
			throw new CibCommandInterpreterException(ret.getCSB());
		return ret.getReturnChars();
	}	
	
	/**
	 * run the monobit, poker, runs, and long runs tests on the internal RNG
	 * @throws CibCommandInterpreterException the command returned an error status
	 */	
	public void testRNG()
	{	CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.TEST_RNG);
		// The RNG tests get a 4000 ms expected run time. Commands that never set one keep 0.
		ccp.setExecTime(4000);
		CibReturnPacket ret = dispatchCommand(ccp);
		lastReturn = ret;
		if(ret.getCSB() != 0)
			throw new CibCommandInterpreterException(ret.getCSB());
	}

	/**
	 * extract random data from the internal RNG
	 * @param count the number of random bytes requested
	 * @return the random bytes generated by the internal RNG
	 * @throws CibCommandInterpreterException the command returned an error status
	 */
	public byte[] readRandomBytes(int count)
	{	CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.GET_RANDOM_DATA);
		ccp.appendData(count);
		// Random data generation gets a 250 ms expected run time, whatever the count.
		ccp.setExecTime(250);
		CibReturnPacket ret = dispatchCommand(ccp);
		lastReturn = ret;
		if(ret.getCSB() != 0)
			throw new CibCommandInterpreterException(ret.getCSB());
		return ret.getReturnBytes();
	}

	/**
	 * disable RSA keyset generation
	 * @throws CibCommandInterpreterException the command returned an error status
	 */
	public void disableKeySetGeneration() throws CibCommandInterpreterException
	{	CibCommandPacket ccp = new CibCommandPacket(CibCommandPacket.DISABLE_KS_GEN);
		int pinLength = commonPIN.getPINLength();
		ccp.appendData(pinLength);
		if(pinLength > 0)
			ccp.appendData(commonPIN.getPIN());
		CibReturnPacket ret = dispatchCommand(ccp);
		lastReturn = ret;
		if(ret.getCSB() != 0)
			throw new CibCommandInterpreterException(ret.getCSB());
	}	
		
	/**
	 * Sends the whole array.
	 */
	public void sendMessage(int[] data,int execTime)
	{	sendMessage(data,data.length,execTime);
	}

	public void sendMessage(int[] data,int length,int execTime)
	{	CibMessage message = new CibMessage(getAccess(),data,length,execTime);
		message.send();
	}

	public CibMessage receiveMessage()
	{	CibMessage message = new CibMessage(getAccess());
		// The reply is read through the same Access right after the send, into a fresh CibMessage.
		message.receive(2048);
		return message;
	}

	/**
	 * One command, one reply: send and receive are strictly paired, and the reply packet is parsed
	 * from the raw message data.
	 */
	public CibReturnPacket dispatchCommand(CibCommandPacket ccp)
	{	
		sendMessage(ccp.getRawData(),ccp.getExecTime());
		CibMessage cm = receiveMessage();
		return new CibReturnPacket(cm.getRawData());
	}		
}
