/*
 * Builds one outgoing command frame for the Crypto iButton. A constructor fixes the command code
 * and group ID, appendData calls add payload values in the order the adapter expects, and
 * getRawData puts a length, command and group header in front of the payload. CibButton sends the
 * resulting int array, waiting for the execution time carried with the packet.
 */
package com.dralalia.cib;

public class CibCommandPacket
{	public static final int SET_COMMON_PIN = 0x01;
	public static final int MASTER_ERASE = 0x02;
	public static final int CREATE_TRANSACTION_GROUP = 0x03;
	public static final int SET_GROUP_PIN = 0x04;
	public static final int CREATE_OBJECT = 0x05;
	public static final int LOCK_OBJECT = 0x06;
	public static final int PRIVATIZE_OBJECT = 0x07;
	public static final int DESTRUCTIBLE_OBJECT = 0x08;
	public static final int LOCK_CIB = 0x09;
	public static final int LOCK_GROUP = 0x0A;
	public static final int INVOKE_SCRIPT = 0x0B;
	public static final int READ_OBJECT = 0x0C;
	public static final int WRITE_OBJECT = 0x0D;
	public static final int READ_GROUP_NAME = 0x0E;
	public static final int DELETE_GROUP = 0x0F;
	public static final int GET_GROUP_ID = 0x10;
	public static final int READ_CONFIG_INFO = 0x11;
	public static final int READ_REAL_TIME_CLOCK = 0x12;
	public static final int READ_TRUE_TIME_CLOCK = 0x13;
	public static final int CHECK_GROUP_CRC = 0x14;
	public static final int GET_RANDOM_DATA = 0x15;
	public static final int GET_VER_STRING = 0x16;
	public static final int READ_FREE_RAM = 0x17;
	public static final int CHANGE_GROUP_NAME = 0x18;
	public static final int DISABLE_KS_GEN = 0x19;
	public static final int GEN_RSA_KS = 0x1A;
	public static final int GEN_RSA_MOD_AND_EXP = 0x1B;
	public static final int GEN_RSA_KS_NO_PRIVATE = 0x1C;
	public static final int GEN_PRIME = 0x1D;
	public static final int GEN_RANDOM_EXP = 0x1E;
	public static final int TEST_RNG = 0x1F;
	public static final int GET_STATUS_BYTE = 0x20;
	public static final int INITIALIZE_JIB = 0x88;
	public static final int SEND_APDU = 0x89;

	private int commandType;
	private int groupID;
	/**
	 * Payload only, one int per value; null until the first append, and on every append it is
	 * copied into a new, longer array.
	 */
	private int[] data;

	/* amount of time the command is expected to take */
	int execTimeMS;

	/** Create an CibCommandPacket object
	 * @param newType the type of command to send to the Crypto iButton
	 * @param newGroupID the group the command is addressed to
	 * @throws CibCommandTypeException if newType is out of range
	 */
	public CibCommandPacket(int newType,int newGroupID)
	{	groupID = 0x00;
		data = null;
		execTimeMS = 0;

		// Only the bounds are checked, so any code from 0x01 to 0x89 passes, including values
		// between GET_STATUS_BYTE and INITIALIZE_JIB; anything else throws
		// CibCommandTypeException.
		if((newType >= SET_COMMON_PIN) && (newType <= SEND_APDU))
			commandType = newType;
		else
			throw new CibCommandTypeException();

		groupID = newGroupID;
	}
	
	/** Create an CibCommandPacket object
	 * @param newType the type of command to send to the Crypto iButton
	 * @throws CibCommandTypeException if newType is out of range
	 */
	public CibCommandPacket(int newType)
	{	groupID = 0x00;
		data = null;
		execTimeMS = 0;

		if((newType >= SET_COMMON_PIN) && (newType <= SEND_APDU))
			commandType = newType;
		else
			throw new CibCommandTypeException();
	}
	
	/**
	 * Milliseconds; CibButton sets 4000 for testRNG and 250 for readRandomBytes, otherwise it
	 * stays 0.
	 */
	public void setExecTime(int time)
	{	execTimeMS = time;
	}
	
	public int getExecTime()
	{	return execTimeMS;
	}

	public int[] getRawData()
	{	if(data == null)
			data = new int[0];

		// Three header slots come before the payload. With 3 payload values the packet is 6 long
		// and packet[0] = 5, since the length counts command, group and payload but not itself;
		// with no payload the packet is {2, type, group}.
		int[] packet = new int[data.length + 1 + 1 + 1];
		System.arraycopy(data,0,packet,3,data.length);
		packet[0] = data.length + 1 + 1;
		packet[1] = commandType;
		packet[2] = groupID;
		return packet;
	}

	public void appendData(String text)
	{	if(data != null)
		{	int[] old = data;
			// Each char goes in as its UTF-16 code unit and no length is added, so callers append
			// the length first, as queryGroupID does.
			data = new int[old.length + text.length()];
			System.arraycopy(old,0,data,0,old.length);
			for(int i = 0;i < text.length();i++)
				data[old.length + i] = text.charAt(i);
		}
		else
		{	data = new int[text.length()];
			for(int i = 0;i < text.length();i++)
				data[i] = text.charAt(i);
		}
	}

	public void appendData(int[] newData)
	{	if(data != null)
		{	int[] old = data;
			data = new int[old.length + newData.length];
			System.arraycopy(old,0,data,0,old.length);
			System.arraycopy(newData,0,data,old.length,newData.length);
		}
		else
		{	data = new int[newData.length];
			System.arraycopy(newData,0,data,0,newData.length);
		}
	}
	
	public void appendData(char[] newData)
	{	if(data != null)
		{	int[] old = data;
			data = new int[old.length + newData.length];
			System.arraycopy(old,0,data,0,old.length);
			for(int i = 0;i < newData.length;i++)
				data[old.length + i] = newData[i];
		}
		else
		{	data = new int[newData.length];
			for(int i = 0;i < newData.length;i++)
				data[i] = newData[i];
		}
	}

	public void appendData(int newData)
	{	if(data != null)
		{	int[] old = data;
			data = new int[old.length + 1];
			System.arraycopy(old,0,data,0,old.length);

			// Values after the first keep only their low 8 bits, sign-extended by the byte cast,
			// so 0x1FF becomes -1 and 200 becomes -56; the first value appended is stored
			// unchanged below.
			data[data.length - 1] = (byte)newData;
		}
		else
		{	data = new int[1];
			data[0] = newData;
		}
	}
}
