/*
 * Exchanges segmented messages with a device over a OneWire bus through an Access adapter. send()
 * splits message into 128-byte segments, and receive() gathers the segments into scratchPad. Each
 * bus transaction sends a command byte and its data, then two 0xFF bytes. Their echo must equal
 * the ones' complement of a table-driven CRC16 over the bytes sent and read, and a two-byte
 * release sequence then commits the command. Both directions loop on getStatus(), which refreshes
 * the shared FIFOFree, FIFOUsed, OWMS and CPST snapshot, and the loops branch on those bits to run
 * the device, wait, or move the next segment. Bus steps try up to three times and then throw the
 * last CibCommunicationException.
 */
package com.dralalia.cib;

import com.dralalia.Access;

public class CibMessage {

/**
 * Filled once by the static initializer and read by CRC16 and CRC16Buf; entry 0 is 0 and entry 1
 * works out to 0xC0C1.
 */
public static int CRCtable[] = new int[256];

private boolean doDebug = false;	// Turn on/off debug output
	
// Exception error codes for CibCommunicationException

private static final int CE_RESET       	= 0;
private static final int CE_MSGINCOMP      	= 1;
private static final int CE_BADSEQ		 	= 2;
private static final int CE_BUFOVERRUN	  	= 3;	// also POR
private static final int CE_BADCKSUM  	  	= 4;
private static final int CE_HDRSIZE  	   	= 5;
private static final int CE_DATASIZE  		= 6;
private static final int CE_BADCRC   	  	= 7;
private static final int CE_DURATION 	 	= 8;
private static final int CE_FIFONOTEMPTY	= 9;
private static final int CE_STANDBY  	  	= 10;
private static final int CE_RESPONSERDY 	= 11;
private static final int CE_RESPINCOMP 		= 12;
private static final int CE_NOHEADER    	= 13;

private static final int CE_MESSAGEOK  	 	= 15;
private static final int CE_FIRSTBIRTH		= 29;
private static final int CE_CIREEXEC 		= 30;
private static final int CE_CMDINCOMP		= 31;

// Command codes for the OneWire bus
private static final int OW_MICRORUN 	 	= 0x87;
private static final int OW_MICROINTERRUPT 	= 0x77;
private static final int OW_MICRORESET 		= 0xDD;	// use for a driver reset 
private static final int OW_STATUSREAD		= 0xE1;
private static final int OW_STATUSWRITE 	= 0xD2;
private static final int OW_IPRREAD 	 	= 0xAA;
private static final int OW_IPRWRITE 	 	= 0x0F;
private static final int OW_FIFOREAD 	 	= 0x22;
private static final int OW_FIFOWRITE 		= 0x2D;

// Release Sequences for the adapter

private static final int RS_MICRORUN 	 	= 0x5D73;
private static final int RS_MICROINTERRUPT 	= 0x6D43;
private static final int RS_MICRORESET 		= 0x92BC;
private static final int RS_STATUSWRITE 	= 0x517F;
private static final int RS_FIFOREAD 		= 0x624C;
private static final int RS_FIFOWRITE 		= 0x9DB3;

/**
 * OWMS bit that send and receive both treat as a power-on reset; either one throws as soon as
 * getStatus reports it.
 */
public static final int	CE_BPOR			  	= 0x40;		// Partial reset bit

/**
 * Largest data payload of one segment. Segment n starts at message offset n*128, and fillArray
 * holds 16 segments of 0xFF.
 */
private static final int SEGSIZE	= 128;
/**
 * Byte length of a FIFO segment header (number, count, remaining, CRC, checksum). receive treats
 * FIFOUsed equal to this value as a complete header.
 */
private static final int HEADERSIZE = 8;
/**
 * send throws unless at least this many FIFO bytes are free, which is enough room for one header.
 */
private static final int FIFO_LEN 	= 8;

/**
 * Extra milliseconds added to every timeDelay sleep.
 */
private int minRun = 96;

	/**
	 * Outgoing bytes, set only by the message constructor; sendData overwrites each sent byte with
	 * its bus echo.
	 */
	int message[];
	/**
	 * Shared scratch array for every iBStream transaction, which the code reads back as the reply
	 * after the call. getStatus writes 7 entries and receiveHeader writes 12, so it must be at
	 * least that long; data transfers grow it on demand.
	 */
	int streamBuffer[];
	/**
	 * Receive buffer, reallocated to buflen on each receive() call; getRawData copies its first
	 * receiveByteCount entries.
	 */
	int scratchPad[];
	int scratchPadLen;
		
	Access access;	
	/**
	 * Milliseconds the device needs to execute; send divides it by 250 to get timeDelay units.
	 */
	int execTime;

	// communication with the CIB
	int FIFOFree	= 0x00;
	int FIFOUsed	= 0x00;
	int OWMS 		= 0x00;
	int CPST 		= 0x00;
   	
	/**
	 * Shared by both directions. sendSegment sets it when the remaining bytes fit in one segment,
	 * sendHeader then marks the header with 0x80, and receiveHeader sets it from bit 7 of the
	 * received segment number.
	 */
	private boolean lastSegment;
	private boolean powerOn;
	/**
	 * Caches a successful iBDOWCheck so that later send calls skip the check.
	 */
	boolean DriverLoaded;
    
 	static{	   // Used to create CRC table for use in the CRC functions
   	  	// Builds the LSB-first CRC table. For each byte value, eight shifts xor in 0xA001 whenever
   	  	// the low bit of byte2^k is 1. Example for i=1: the first step gives k=0xA001, and the
   	  	// next seven steps give 0xF001, 0xD801, 0xCC01, 0xC601, 0xC301, 0xC181 and finally 0xC0C1.
   	  	int byte2 , i, k;

		for( i=0; i < 256; i++)
	   	{
			k = 0; 
			byte2 = i;	
			for( int ii = 0; ii < 8; ii++ ) 
	   		{
	      		int x8005;

	      		x8005 = ( (( ( byte2 ^ k ) & 1) != 1 ) ? 0 : 1);
	      		k >>= 1;
				if (x8005 == 1)
					k = k ^ 0xA001;		// divide out the polynomial
	      		byte2 >>= 1;
	   		}
	   		CRCtable[i] = k;
    	}
	}

	/**
	 * Receive-side instance. It allocates fillArray, which receiveData copies from, but leaves
	 * message null, so send() needs the other constructor.
	 */
	public CibMessage(Access access){

	  this.access = access;
	  // 16 segments of 0xFF (2048 entries); receiveData copies from it to pad its read requests.
	  fillArray = new int[SEGSIZE*16];
	  streamBuffer = new int[fillArray.length+4];

	  for( int i = 0; i < (SEGSIZE*16); i++)
		  fillArray[i] = 0xFF;
	}   
   
  	/**
  	 * Send-side instance. It copies message so that echo overwrites in sendData do not touch the
  	 * caller's array, and keeps timeDelay as execTime.
  	 */
  	public CibMessage(Access access,int message[],int length,int timeDelay){

		this.message = new int[message.length];
		System.arraycopy(message,0,this.message,0,message.length);

  		this.access = access;
  		execTime = timeDelay;
  		// Sized for a command byte, a count byte, the data and two flip bytes in one stream.
  		streamBuffer = new int[message.length+4];
 	}

  	/**
  	 * Feeds one byte into a running CRC: the low byte of crc^cByte indexes the table, and the
  	 * result is xored with crc shifted right by 8. From a start of 0, CRC16(1,0) is CRCtable[1],
  	 * which is 0xC0C1.
  	 */
  	private int CRC16( int cByte, int crc)
	{
   		return( CRCtable[ (crc ^ cByte ) & 0xFF ] ^ ( (crc) >> 8 ) );
	}


   	private int CRC16Buf( int[] buf)
    {
   		return( CRC16Buf( buf, 0, buf.length, 0));
   	}


   	/**
   	 * Continues initialValue over bufferLen entries starting at startAddy, so a CRC can be chained
   	 * across separate calls. receiveData and sendHeader chain a CRC that starts from the byte
   	 * count.
   	 */
   	private int CRC16Buf( int[] buf, int startAddy, int bufferLen, int initialValue)
    {
    	int crc;


    	crc = initialValue;

    	for( int i = 0; i < bufferLen; i++ )
    		crc = CRCtable[ ( crc ^ buf[ startAddy + i ] ) & 0xFF ] ^ ( (crc) >> 8 );
    	
    	return( crc );
    }

    private int LSB(int num){
    	return (num&0xFF);
    }
    
    private int MSB(int num){
    	return ((num>>8)&0xFF); 
    }
   

    // Sends the release sequence low byte first; always reports success (1)
    private int ReleaseSequence(int release){
   
    	int rseq[] = new int[2];
				
		// Low byte first: RS_MICRORUN 0x5D73 goes out as 0x73 then 0x5D.
		rseq[0] = LSB(release);
    	rseq[1] = MSB(release);
    	access.iBDataBlock(rseq,0,2);

    	// Run and interrupt prime the adapter's 5V supply before the final data bit. Callers wait
    	// with timeDelay afterwards and then call Adapter5VCancel.
    	if (release == RS_MICRORUN || release == RS_MICROINTERRUPT){
			powerOn = true;
			access.SetAdapter5VTime(14);
			access.Adapter5VPrime();
		}

    	access.iBDataBit(1);
    	return(1);
    }


    /**
     * Reads two bytes by sending 0xFF 0xFF and expects the device's CRC, inverted, low byte first.
     * Example: crc 0x1234 passes only if 0xCB then 0xED come back.
     */
    private boolean checkCRC( int value ){
    	int flipValues[] = new int[2];
    	flipValues[1] = 0xFF;
    	flipValues[0] = 0xFF;
		access.iBDataBlock(flipValues,0,2);

    	if (flipValues[0] != (LSB(value)^0xFF)) 
    		return(false);
    	if (flipValues[1] != (MSB(value)^0xFF)) 
    		return(false);

    	return(true);
    }

    /**
     * Same test against two bytes already read by a stream, at array[offset] and array[offset+1].
     */
    private boolean checkCRC( int array[], int offset,int value ){
    	if (array[offset] != (LSB(value)^0xFF)) return(false);
    	if (array[offset+1] != (MSB(value)^0xFF)) return(false);
    	return(true);
    }

    /**
     * Only valid after a successful receive(), which sets receiveByteCount.
     */
    public int[] getRawData(){
    	int rawData[] = new int[receiveByteCount];
    	System.arraycopy(scratchPad,0,rawData,0,receiveByteCount);
    	return rawData;
    }

	/**
	 * Reads the four status bytes into FIFOFree, FIFOUsed, OWMS and CPST. An attempt is retried
	 * when the stream fails or when the CRC over the command and the four values does not match
	 * the inverted trailer; the third failure throws the last error.
	 */
	private void getStatus(){


		CibCommunicationException cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_GETSTATUS);
		int i;
		boolean IBStream;

		for( i=0; i < 3; i++ )
		{
			int index = 0;

			// Layout: command at 0, four 0xFF placeholders at 1..4 that come back as status, and
			// two flip bytes at 5..6 that come back as the inverted CRC.
			streamBuffer[index++] = OW_STATUSREAD;

			// put the flip bytes in the stream
			for (int j = 0; j < 4; j++) streamBuffer[index++] = 0xFF;
			streamBuffer[index++] = 0xFF;
			streamBuffer[index++] = 0xFF;

			if (doDebug){
				System.out.println("Before Stream");
				for (int jjj = 0; jjj < 10; jjj++){
					System.out.print(Integer.toHexString(streamBuffer[jjj])+" ");
				}
				System.out.println("");
			}

			IBStream = access.iBStream(streamBuffer,index);
			if (IBStream != true)
			{	// Stream indicates error
				cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_GETSTATUS);
				continue;
			}
			if (doDebug){
				System.out.println("After Stream");
				for (int jjj = 0; jjj < 10; jjj++){
					System.out.print(Integer.toHexString(streamBuffer[jjj])+" ");
				}
				System.out.println("");
			}
			// The CRC below is computed with FIFOFree after this bit is cleared.
			streamBuffer[1] = streamBuffer[1] & 0xFE;	// clear the low bit of the FIFOFree data

			FIFOFree = streamBuffer[1];
			FIFOUsed = streamBuffer[2];
			OWMS     = streamBuffer[3];
			CPST	 = streamBuffer[4];

			int crc;

			// now to do crc calculations

			crc = CRC16(OW_STATUSREAD,0x00);
			crc = CRC16(FIFOFree,crc);
			crc = CRC16(FIFOUsed,crc);
			crc = CRC16(OWMS,crc);
			crc = CRC16(CPST,crc);

			// index-2 points at the two flip bytes, which now hold the inverted CRC.
			if (checkCRC(streamBuffer,index-2,crc))
				return;
			cibce = new CibCommunicationException(CE_BADCRC,CibCommunicationException.ER_GETSTATUS);
		}
		if (doDebug) System.out.println("getStatus error: "+cibce.toString());
		throw cibce;
	}

    /**
     * Polls status and acts on it: it resumes the device while a response is pending, waits for a
     * header in the FIFO, then reads header and data for each segment until the last one. It
     * returns the byte count and sets receiveByteCount. Any exception restarts the whole message,
     * for up to three attempts; after that it closes the adapter and rethrows.
     */
    public int receive(int buflen)
    {

    	int amswPreset 		 = 0;
    	int byteSum          = 0;
    	int messageByteCount = 0;
    	int transferOffset   = 0;
    	int segNo            = 0;
    	boolean altdatamode  = false;
    	
    	CibCommunicationException cibce = null; 

	    if (doDebug) System.out.println("In receive");

		// buflen caps the total message size; a segment that would pass it throws.
		scratchPad = new int[buflen];

		IntHolder number = new IntHolder(0);
		IntHolder crc16 = new IntHolder(0);
		IntHolder checksum = new IntHolder(0);
		IntHolder segmentSum = new IntHolder(0);
		IntHolder nc = new IntHolder(0);
		IntHolder bytecount = new IntHolder(0);

		/////////////////start of segwhile/////////////////
		 	for (int irc = 0; irc < 3; irc++){
			// 255 together with the first-segment branch below restarts sequencing. nc, amswPreset
			// and altdatamode are not reset between attempts.
			segNo = 255;
			lastSegment = false;
			try{
			while(true)
			{
				getStatus();		// update OWMS, FIFOFree, FIFOUsed, CPST

				// Check for Power On Reset
				if ((OWMS & CE_BPOR) == CE_BPOR){
				if (doDebug) System.out.println("POR IN RECEIVE!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				throw new CibCommunicationException(CE_BUFOVERRUN,CibCommunicationException.ER_NOGROUP);
				}

				//check that response is ready
				if(((CPST&0x01)==0x01)){
					// CPST bit 0: send a status delay and a run, wait for the delay plus 6 units,
					// then release the 5V supply around a single data bit before polling again.
					sendStatus(amswPreset);
					sendRun();
				        timeDelay(amswPreset+6);
					access.Adapter5VCancel();
					access.iBDataBit(1);
					access.Adapter5VCancel();
					continue;
				}

				// check if COP exec
				if( (OWMS & 0x20) == 0x20) {
					// The amswPreset value computed here is replaced by 1 before use, so the
					// device is rerun with a delay of 1 unit, about 356 ms.
					amswPreset = (OWMS&0x1f)/2;
					if(amswPreset == 0)
						amswPreset++;
				        amswPreset=1;
					sendStatus(amswPreset);
					sendRun();
					timeDelay(amswPreset);
					access.Adapter5VCancel();
					continue;
				}

				// no header in the FIFO yet
				if(FIFOUsed==0)
				{
					// Allows 8 empty polls (nc 0..7), each followed by a run and an 8-unit wait of
					// about 2106 ms; the ninth throws.
					if (nc.getValue()>7)
						throw new CibCommunicationException(CE_FIFONOTEMPTY,CibCommunicationException.ER_NOGROUP);
					if (doDebug) System.out.println("ER_NOHEADER");
					nc.setValue(nc.getValue()+1);
					sendStatus(6);
					sendRun();
					timeDelay(8);
					access.Adapter5VCancel();
					continue;
				 }

				// Check for valid data  or  Header
				if(FIFOUsed!=HEADERSIZE)
				{
					 // The FIFO holds bytes but not exactly one 8-byte header.
					 if (doDebug) System.out.println("ER_BADHEADER");
					 throw new CibCommunicationException(CE_STANDBY,CibCommunicationException.ER_NOGROUP);
				}
				// Valid Header

				receiveHeader(number,crc16,checksum,bytecount,segmentSum);

				// Segment number 0 in the low seven bits starts a new message and clears every
				// running total.
				if( ( (number.getValue()) & 0x7F ) == 0x00
						&& altdatamode == false){ // first segment
					messageByteCount = 0;
					segNo = 0;
					byteSum = 0;
					transferOffset = 0;
				}
				else // subsequent segments
					if (altdatamode == true)
					{
						// In alternate mode the segment number is ignored, and the checksum
						// restarts for every segment.
						number.setValue(0x00);
						byteSum = 0x00;
						segNo = 0x00;
					}
					else
					{	// altdatamode == false
						// Segments after the first must count 1, 2, 3 and so on. segNo starts at 0
						// from the first segment, so a skipped or repeated segment throws.
						segNo++;
						if (segNo != ((number.getValue()) & 0x7f) ) // segment is out of sequence
						{
							if (doDebug) System.out.println("ER_SEQUENCE");
							throw new CibCommunicationException(CE_RESPINCOMP,CibCommunicationException.ER_NOGROUP);
						}
					}

				// Example: with buflen 200 and 128 bytes already received, a header announcing 80
				// more throws before anything is read.
				if ( (messageByteCount + bytecount.getValue()) > buflen )
				{
					if (doDebug) System.out.println("ER_OVERRUN");
					throw new CibCommunicationException(CE_NOHEADER,CibCommunicationException.ER_NOGROUP);
				}

				// Header bytes 0..5 go in first and the data sum follows, which mirrors how
				// sendData and sendHeader build the sender's checksum.
				byteSum += segmentSum.getValue();

				receiveData(transferOffset,bytecount.getValue(),crc16.getValue(), segmentSum,altdatamode);
				byteSum += segmentSum.getValue();
				if (altdatamode == false)
				{
					messageByteCount += bytecount.getValue();
					transferOffset += bytecount.getValue();
				}
				else
				{ // use 2 bytes for # of bytes and 1 byte for segment
					// Alternate segments start with 3 bytes that are not stored, so only
					// bytecount-3 bytes advance the offset.
					messageByteCount += (bytecount.getValue()-3);
					transferOffset += (bytecount.getValue()-3);
				}

				// The header checksum must equal the sum so far. In normal mode that sum runs
				// across all segments, including earlier checksum bytes.
				if( checksum.getValue() != byteSum )
				{
					if (doDebug) System.out.println("ER_CHECKSUM");
					throw new CibCommunicationException(CE_DURATION,CibCommunicationException.ER_NOGROUP);
				}

				// Adds the checksum's two bytes, as sendHeader does after writing them, so that
				// the next segment's sums line up.
				byteSum += LSB(checksum.getValue() );// used for alternate mode
				byteSum += MSB(checksum.getValue() );

				// A header flagged as last ends the message unless OWMS is 14, which switches to
				// alternate mode instead.
				if((lastSegment == true && OWMS != 14))
				{
					access.iBOverdriveOff();
					access.iBKeyClose();
					this.receiveByteCount = messageByteCount;
					return( messageByteCount );
				}

				if (OWMS == 0x0E)
				{
					altdatamode = true;
				}

				// Acknowledge the segment: a 2-unit status delay, a run, then a wait of about 606
				// ms before the next poll.
				sendStatus(2);
				sendRun();
				timeDelay(2);
				access.Adapter5VCancel();
				continue;

			}/////////////end of segwhile/////////////////
			}
			catch(CibCommunicationException cException){
				cibce = cException;
			}
		 }
		// Reached only after three failed attempts.
		access.iBOverdriveOff();
		access.iBKeyClose();
		System.out.println("Leaving Receive");
		if (cibce != null) throw cibce;
		return(0);
	}
	
    /**
     * Reads sendBytes data bytes for one segment into scratchPad at transferOffset and returns
     * their sum in c1. Two checks apply: the stream CRC over the command, the count and the data
     * must match the inverted trailer, and a CRC started from the count and run over the data must
     * equal the header's crc16 (the checksum argument).
     */
    private void receiveData(int transferOffset,int sendBytes, int checksum, IntHolder c1 , boolean altdatamode)
	{
    	int[] sendBuf;
    	int crcStartVal;
    	int bucketCRC;
    	int i, v;
    	int value;
    	int sum;
    	boolean IBStream;

		// Each retry resets transferOffset, because the copy loop below advances it.
		int startOffset = transferOffset;

		CibCommunicationException cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_RECVDATA);

		for (int irc = 0 ; irc <  3; irc++)
		{
			try{
			transferOffset = startOffset;

			// Same chaining as sendHeader: the count byte first, then the data.
			crcStartVal = CRC16(sendBytes,0x0000);
			sum = 0;
			int index = 0;
			int returnDataIndex = 0;

			if(altdatamode == false)
			{
				//put len, crcStartVal in bucket first
				if (streamBuffer.length < (sendBytes+4))
					streamBuffer = new int[sendBytes+4];
				// Pads the target region with 0xFF; those bytes are what the read request sends
				// out in the data slots.
				System.arraycopy(fillArray,0,scratchPad, transferOffset,sendBytes);

				index = 0;
				returnDataIndex = 0;
				// Stream: command, count, sendBytes filler bytes, then two flip bytes, for
				// sendBytes+4 entries in all.
				streamBuffer[index] = OW_IPRREAD;
				bucketCRC = CRC16(streamBuffer[index],0x0000);
				index++;
				streamBuffer[index] = sendBytes & 0xFF;
				bucketCRC = CRC16(streamBuffer[index],bucketCRC);
				index++;
				// put data into the stream
				for (i = 0; i < sendBytes; i++){
					streamBuffer[index] = scratchPad[transferOffset + i];
					index++;
				}
				//put the flip byte in the stream
				streamBuffer[index++] = 0xFF;
				streamBuffer[index++] = 0xFF;

				IBStream = access.iBStream(streamBuffer,index);

 				if(IBStream != true){
					//error in streaming
					cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_RECVDATA);
					continue;
				}

				// get data from bucket
				// rip off the data for the message buffer[TO]
				returnDataIndex = 0;
				// Reply data sits at streamBuffer[2..sendBytes+1], after the echoed command and
				// count.
				for (i = 0; i < sendBytes; i++,transferOffset++)
				{
					v =  streamBuffer[returnDataIndex + 2];
					scratchPad[transferOffset]  = (v & 0xFF);
					returnDataIndex++;
				}
				// bucketCRC already covers the command and count, so it continues over the data;
				// crcStartVal also continues over the data, from the count alone.
				bucketCRC = CRC16Buf( scratchPad,transferOffset-sendBytes,sendBytes,bucketCRC);
				crcStartVal = CRC16Buf(scratchPad,transferOffset-sendBytes,sendBytes,crcStartVal);
				for (int j = 0 ; j < sendBytes ; j++)
				{
					value = scratchPad[transferOffset +j-sendBytes];
					sum += value;
				}
				// Bus-level check of this transfer; the crcStartVal test below then checks the
				// data against the header.
				if (checkCRC(streamBuffer,index-2,bucketCRC) == false)
				{
					cibce = new CibCommunicationException(CE_BADCRC,CibCommunicationException.ER_RECVDATA);
					continue;
				}
				if(checksum != crcStartVal) 	 {
					cibce  = new CibCommunicationException(CE_RESPONSERDY,CibCommunicationException.ER_RECVDATA);
					continue;
				}
				else
				{
					c1.setValue( sum );
					return;
				}
			}
			else{//**********altdatamode of this
				// Read into a separate buffer, because the first 3 bytes of each alternate segment
				// are dropped before copying into scratchPad.
				sendBuf = new int[sendBytes*2];
				if (streamBuffer.length < (sendBuf.length+4))
					streamBuffer = new int[sendBuf.length+4];
				// Only the first sendBytes entries are padded and streamed; the rest of sendBuf is
				// not used.
				System.arraycopy(fillArray,0,sendBuf,0,sendBytes);

				index = 0;
				returnDataIndex = 0;
				streamBuffer[index] = OW_IPRREAD;
				bucketCRC = CRC16(streamBuffer[index],0x0000);
				index++;
				streamBuffer[index] = sendBytes & 0xFF;
				bucketCRC = CRC16(streamBuffer[index],bucketCRC);
				index++;
				// put data into the address
				for (i = 0; i < sendBytes; i++) {
					streamBuffer[index] = sendBuf[i];
					index++;
				}
				//put the flip byte in the stream
				streamBuffer[index++] = 0xFF;
				streamBuffer[index++] = 0xFF;

				IBStream = access.iBStream(streamBuffer,index);

				if(IBStream != true){
					//error in streaming
					cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_RECVDATA);
					continue;
				}
				// get data from bucket
				returnDataIndex = 0;
				for (i = 0; i < sendBytes; i++,returnDataIndex++) {
					value =  streamBuffer[returnDataIndex + 2];
					sendBuf[ i  ] = value;
				}

				// The CRCs and the sum cover all sendBytes, including the 3 bytes that are not
				// stored.
				bucketCRC = CRC16Buf( sendBuf, 0, sendBytes, bucketCRC );
				crcStartVal = CRC16Buf( sendBuf, 0, sendBytes, crcStartVal);

				for ( i = 0; i < sendBytes; i++ )  {
					sum += sendBuf[i];
				}

				if (checkCRC(streamBuffer,index-2,bucketCRC) == false)	{
					cibce = new CibCommunicationException(CE_BADCRC,CibCommunicationException.ER_RECVDATA);
					continue;
				}
				if( checksum != crcStartVal)  	{
					cibce = new CibCommunicationException(CE_RESPONSERDY,CibCommunicationException.ER_RECVDATA);
					continue;
				}
				else{
					// first 3 bytes carry the byte count and segment number
					System.arraycopy(sendBuf,3,scratchPad,transferOffset,sendBytes-3);
					c1.setValue(sum);
					return;
				}
			}
			}
			catch(CibCommunicationException cException){
				cibce = cException;
			}
		}
		// Every exit path here has failed three times; the error is tagged as a data-receive
		// failure.
		cibce.setErrorGroup(CibCommunicationException.ER_RECVDATA);
		throw cibce;
	}

	
	/**
	 * Reads the 8-byte FIFO header and returns its fields through the holders: number (byte 0,
	 * with bit 7 setting lastSegment), byte count (1), crc16 (bytes 4..5, little-endian), checksum
	 * (bytes 6..7) and the sum of bytes 0..5 in byteSum. The stream CRC must match before the
	 * release sequence commits the read.
	 */
	private void receiveHeader(IntHolder number, IntHolder crc16, IntHolder checksum,
								IntHolder length,IntHolder byteSum)
	{

		FIFOORDWR fifoOrDwr = new FIFOORDWR();
		CibCommunicationException cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_RECVHDR);

		int i,crc,value;
		boolean IBStream;
		int index = 0;
		int[] value2;

		for (int k = 0; k < 3; k++){
			try{
				//Set up fifoordwr object for stream
				fifoOrDwr.command = OW_FIFOREAD;
				fifoOrDwr.length = HEADERSIZE;
				// Placeholders that the device's header bytes replace in the reply.
				for (i = 0; i < 8;i++) fifoOrDwr.FIFOBuffer[i] = 0xFF;
				value2 = fifoOrDwr.getRawData();
				index = 0;
				for (int j = 0; j < value2.length;j++){
					streamBuffer[index++] = value2[j];
				}
				//put the flip byte in the stream
				streamBuffer[index++] = 0xFF;
				streamBuffer[index++] = 0xFF;

				IBStream = access.iBStream(streamBuffer,index);
				if(IBStream != true){
					//error in streaming, request resend
					cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_RECVHDR);
					continue;
				}

				//stream buffer now has data
				for (int j = 0; j < value2.length;j++){
					value2[j] = streamBuffer[j];
				}

				fifoOrDwr.setData(value2);
				// The CRC runs over all 10 reply entries (command, length and 8 header bytes); the
				// inverted trailer at index-2 must match it.
				crc = CRC16Buf(fifoOrDwr.getRawData());

				// Sum of bytes 0..5 only; bytes 6..7 hold the checksum itself.
				byteSum.setValue(0);
				for(i = 0; i < 6;i++)
					byteSum.setValue(byteSum.getValue() + fifoOrDwr.FIFOBuffer[i]);
				number.setValue(fifoOrDwr.FIFOBuffer[0]);

				// lastSegment is set here and cleared at the start of each receive attempt.
				if((number.getValue() & 0x80) == 0x80)
					lastSegment = true;

				// Bytes 2..3 (remaining count) are combined into i but are not returned.
				length.setValue(fifoOrDwr.FIFOBuffer[1]);

				// assign to temp then get lo and hi
				i = (fifoOrDwr.FIFOBuffer[3]<<8) | (fifoOrDwr.FIFOBuffer[2]);
				// Little-endian: byte 4 is the low byte, so bytes 0x34, 0x12 give 0x1234.
				crc16.setValue((fifoOrDwr.FIFOBuffer[5])<<8 | (fifoOrDwr.FIFOBuffer[4]));
				checksum.setValue((fifoOrDwr.FIFOBuffer[7])<<8 | (fifoOrDwr.FIFOBuffer[6]));

                        /* Check the crc returned */

                if (checkCRC(streamBuffer,index-2,crc) == false)	{
					cibce = new CibCommunicationException(CE_BADCRC,CibCommunicationException.ER_RECVHDR);
					continue;
				}
                	// Only after the CRC matches is the FIFO read committed with RS_FIFOREAD.
                	value = ReleaseSequence(RS_FIFOREAD);
				if (value == 1){
					return;
				}
				else {
					cibce = new CibCommunicationException(value,CibCommunicationException.ER_RECVHDR);
					continue;
				}
			}
			catch(CibCommunicationException cException){
			    cibce = cException;
			}
		}
		cibce.setErrorGroup(CibCommunicationException.ER_RECVHDR);	// receiveHeader
		throw cibce;
   	}

   
	/**
	 * Opens the adapter and sends message one segment at a time. Each pass polls status and first
	 * lets the device run while it is busy. Once the FIFO has room and no error is reported, it
	 * writes a segment and interrupts the device. It returns when the pass after the last segment
	 * finds no error, and returns silently when iBDOWCheck fails. A failure resets the device and
	 * restarts from segment 0, for up to three attempts; after that it closes the adapter and
	 * throws.
	 */
	public void send()
	{
		/////////////////start of segWhile/////////////////
		CibCommunicationException cibce = null;
		IntHolder c1 = new IntHolder(0x00);
		IntHolder byteSum = new IntHolder(0x00);
		int segNo;
		int postReleaseDelay;

		if (doDebug) System.out.println("In Send");

		// 127 marks "before first segment"; incrementing and masking with 0x7F wraps it to segment
		// 0.
		segNo = 127;
		// Example: execTime 1000 gives 4 units, and timeDelay(4) sleeps 1106 ms.
		postReleaseDelay = (execTime/250);

		if (DriverLoaded == false){
			if (access.iBDOWCheck() == false){
				return;
			}
			DriverLoaded = true;
		}
		access.iBKeyOpen();
		access.setAdapterSpeedOptimum();
		access.iBOverdriveOn();
		for (int irc = 0; irc < 3; irc++)
		{
			try{
							while(true)
							{
								getStatus();		// update OWMS, FIFOFree, FIFOUsed, CPST

								/* Check if POR or resource conflict */
								if (((OWMS & CE_BPOR) == CE_BPOR)){
									if (doDebug) System.out.println("POR of DEVICE !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
									throw new CibCommunicationException(CE_BUFOVERRUN,CibCommunicationException.ER_NOGROUP);
								}

								//process immediate command being processed
								if ((CPST & 0x01) == 0x01) // BimmedSet
								{
										sendStatus(postReleaseDelay);
										sendRun();
											timeDelay(postReleaseDelay+6);
										access.Adapter5VCancel();
										access.iBDataBit(0x01);
										access.Adapter5VCancel();
									continue;
								}

								// An idle status with an empty FIFO is treated as 0x3F, which has
								// bit 0x20 set, so the branch below runs the device.
								if (((OWMS&0x7F) == 0) && FIFOUsed == 0) {
									OWMS = 0x3F;
								}
								// check if COP exec
								if  ((OWMS & 0x20) == 0x20 || (OWMS & 0x1F) == 0x1D ||
										OWMS == 0x1F) {

									// The delay becomes 2 if it is zero and is doubled while under
									// 8: 0→4, 3→6, 4→8, while 8 or more stays. Status code 0x1D
									// forces 12.
									if( postReleaseDelay == 0 ) 	 	  // Set post release delay
										postReleaseDelay += 2;
									if(postReleaseDelay < 8)
										postReleaseDelay *= 2;

									if ((OWMS & 0x1F)==0x1D){
										postReleaseDelay = 12;
										sendStatus(postReleaseDelay);
									}
									else sendStatus(postReleaseDelay);

									sendRun();
									timeDelay(postReleaseDelay);
									timeDelay(1);
									access.Adapter5VCancel();
									continue;
								}
								if(FIFOFree < FIFO_LEN)
								{
									throw new CibCommunicationException(CE_BADSEQ,CibCommunicationException.ER_NOGROUP);
								}
								// After the first segment, low OWMS codes 2..7 report a
								// device-side error and abort this attempt.
								if( segNo != 127 )  	{		// Not first segment
									if( ((OWMS & 0x1F) > 1 ) && ((OWMS & 0x1F) < 8) )   {
										throw new CibCommunicationException(OWMS&0x1F,CibCommunicationException.ER_COMMERROR);
									}
								}

								// The previous pass sent the final segment, and this status poll
								// showed no error.
								if(lastSegment == true) return;

								segNo ++;
								segNo &= 0x007F;
								// Resets the running checksum to 0 for every segment except
								// segment 1. Segment 1 starts from c1 plus the final byteSum of
								// segment 0, because c1 held 0 and byteSum held segment 0's total.
								c1.setValue( (segNo == 1 ? c1.getValue() + byteSum.getValue() : 0) );
								byteSum.setValue(c1.getValue());
								sendSegment( segNo,byteSum );
								// Intermediate segments are interrupted with no wait. After the
								// last segment, the device gets execTime/250 units as its rerun
								// delay, and the same delay is used before the next poll.
								postReleaseDelay = 0;
								if (lastSegment == true){
									postReleaseDelay = execTime/250;
									sendStatus(postReleaseDelay);
								}
								sendInterrupt();
								timeDelay(postReleaseDelay);
								access.Adapter5VCancel();
								access.iBDataBit(0x01);
								access.Adapter5VCancel();
							}
			}
			catch(CibCommunicationException kException){
				// Clearing these makes the next attempt start at segment 0 with a fresh
				// lastSegment.
				cibce = kException;
				segNo = 127;
				lastSegment = false;
				try{
					sendReset();		// send micro reset and advance to next loop
					sendStatus(1);
					sendRun();
					timeDelay(1);
					access.Adapter5VCancel();
				}
				catch (CibCommunicationException jException){
				}
			}
		}
		if (doDebug) System.out.println("Leaving Send");
		// Reached only after three failed attempts, with the last error.
		if (cibce != null){
			access.iBOverdriveOff();
			access.iBKeyClose();
			throw cibce;
		}
   }

   
   /**
    * Writes sendBytes bytes of message from transferOffset to the device. The echoed bytes replace
    * the same bytes in message, and their sum is added to c1, once whatever the attempts. Bus CRC
    * failures are retried up to 3 times.
    */
   private void sendData(int transferOffset,int sendBytes, IntHolder c1)
   {
		boolean IBStream;
		int bucketCRC;
		int i,v;
		int returnDataIndex;
		CibCommunicationException cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_SENDDATA);
		int c1Start = c1.getValue();

		for (int irc = 0 ; irc <  3; irc++) {
			// Restoring c1 means only the successful attempt's echo sum is added.
			c1.setValue(c1Start);
			// Sized for command, count, data and two flip bytes.
			if (streamBuffer.length < sendBytes)
				streamBuffer = new int[sendBytes+4];
			int index = 0;
			// The CRC covers the command and count here, and the echoed data below.
			streamBuffer[index] = OW_IPRWRITE;
			bucketCRC = CRC16(streamBuffer[index++], 0x0000);
			streamBuffer[index] = (byte) (sendBytes & 0xFF);
			bucketCRC = CRC16(streamBuffer[index++],bucketCRC);
			
			// put data into the address
			for (i = 0; i < sendBytes; i++){
				streamBuffer[index++] = message[transferOffset + i];          
			}
				
			//put the flip byte in the stream
			streamBuffer[index++] = 0xFF;	
			streamBuffer[index++] = 0xFF;

			IBStream = access.iBStream(streamBuffer,index);
			if(IBStream != true){
				//error in streaming
				cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_SENDDATA);
				continue;
			}
			// rip off the data for the message buffer[TO]
			returnDataIndex = 0;
			// Echoed data starts at stream index 2 and is written back over message, so the header
			// CRC later covers what the device returned.
			for (i = 0; i < sendBytes; i++,transferOffset++) {
					
				v =  streamBuffer[returnDataIndex + 2] & 0xFF;
				message[transferOffset]  = v;
				returnDataIndex++;
			}	

			// transferOffset now points past the segment, so subtracting sendBytes returns to its
			// start.
			bucketCRC = CRC16Buf( message, transferOffset-sendBytes,
						sendBytes, bucketCRC );
			for (int j = 0 ; j < sendBytes ; j++)
			{
				v = message[transferOffset +j -sendBytes];
				c1.setValue(c1.getValue() + v);
			}
			// Failure retries the whole write, resending the echoed bytes now held in message.
			if (checkCRC(streamBuffer,index-2,bucketCRC) == false){
				cibce = new CibCommunicationException(CE_BADCRC,CibCommunicationException.ER_SENDDATA);
				continue;
			}
			return;
		}  
		throw cibce;
   }

   
   /**
    * Writes one FIFO header: segment (bit 7 on the last), byte count, remaining bytes from this
    * offset, CRC of count plus data, and a checksum equal to c1 after adding header bytes 0..5. It
    * then adds the checksum's two bytes to c1. sendSegment calls it after sendData, so the CRC
    * sees the echoed data and c1 already holds the data sum.
    */
   private void sendHeader(int segment,int transferOffset,int sendBytes , int remaining, IntHolder c1)
   {
  		FIFOORDWR fifoOrDwr = new FIFOORDWR();
  		int bucketCRC,headerCRC,value;
  		CibCommunicationException cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_SENDHDR);

  		// Same chaining as receiveData's crcStartVal, so receive can check the data against header
  		// bytes 4..5.
  		bucketCRC = CRC16(sendBytes,0x0000); 
  		bucketCRC = CRC16Buf(message,transferOffset,sendBytes,bucketCRC);
  		// Each retry starts again from this value, so the header bytes are counted once.
  		int c1Start = c1.getValue();

   		for(int irc = 0; irc < 3; irc++)
   		{
   			c1.setValue(c1Start);
   			if(access.iBFastAccess() == false) {
   				cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_SENDHDR);
   				continue;
   			}

   			if(lastSegment == true) segment = segment | 0x80;

   			fifoOrDwr.command = OW_FIFOWRITE;
   			fifoOrDwr.length = HEADERSIZE;

   			// Example: segment 2 of a 300-byte message gives 0x82, 44, 44, 0, followed by the CRC
   			// and checksum bytes.
   			fifoOrDwr.FIFOBuffer[0] = segment;
   			fifoOrDwr.FIFOBuffer[1] = sendBytes;
   			fifoOrDwr.FIFOBuffer[2] = LSB( remaining );           // LSB
   			fifoOrDwr.FIFOBuffer[3] = MSB( remaining );            // MSB
   			fifoOrDwr.FIFOBuffer[4] = LSB( bucketCRC );  	      // LSB CRC
   			fifoOrDwr.FIFOBuffer[5] = MSB( bucketCRC );			  // MSB
      		for (int k = 0; k < 6; k++) {
      			c1.setValue(c1.getValue() + fifoOrDwr.FIFOBuffer[k]);
      		}
   			fifoOrDwr.FIFOBuffer[6] = LSB( c1.getValue() );        // LSB CHECKSUM
   			fifoOrDwr.FIFOBuffer[7] = MSB( c1.getValue() );		   // MSB
   		
  			// Sends command, length and the 8 header bytes as 10 raw entries.
  			access.iBDataBlock(fifoOrDwr.getRawData() ,0,10);  

         	// Give iB a crc to check
         	headerCRC = CRC16Buf( fifoOrDwr.getRawData());
         	// fold the checksum bytes into the running sum
         	value = c1.getValue();
         	c1.setValue(c1.getValue() + LSB(value));
      		c1.setValue(c1.getValue() + MSB(value));	  		

   			// The device must echo the inverted CRC of those 10 entries before the FIFO write is
   			// committed.
   			if (checkCRC(headerCRC) != true){
				cibce = new CibCommunicationException(CE_BADCRC,CibCommunicationException.ER_SENDHDR);
				continue;
			}
			value = ReleaseSequence(RS_FIFOWRITE);
			if (value != 1){
				cibce = new CibCommunicationException(value,CibCommunicationException.ER_SENDHDR);	// sendHeader
				continue;
			}
			return; 
   		}
   		throw cibce;
	}
	
   
   /**
    * Sends the interrupt command with its release sequence, which also primes the 5V supply;
    * callers wait and then cancel it.
    */
   private void sendInterrupt()
   {

		CibCommunicationException cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_SENDINT); 

		for(int irc = 0; irc < 3; irc++){   
			if (access.iBFastAccess() == false) {
				cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_SENDINT);
				continue;
			}
			access.iBDataByte(OW_MICROINTERRUPT);
			int returncode = ReleaseSequence(RS_MICROINTERRUPT);
			if (returncode != 1){
				cibce = new CibCommunicationException(returncode,CibCommunicationException.ER_SENDINT);	// sendInterrupt
				continue;
			}
			return;
	   	}
		throw cibce;
   	}

	/**
	 * Sends the reset command with its release sequence; send uses it to recover after a failed
	 * attempt.
	 */
	private void sendReset()
	{
		CibCommunicationException cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_SENDRESET);
		for (int irc = 0 ; irc <  3; irc++){
			if (access.iBFastAccess() == false) {
				cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_SENDRESET);
				continue;
			}
			access.iBDataByte(OW_MICRORESET);	// send out a micro reset OW command
			int returncode = ReleaseSequence(RS_MICRORESET);
			if (returncode != 1){
				cibce = new CibCommunicationException(returncode,CibCommunicationException.ER_SENDRESET);	// sendReset
				continue;
			}
			return; 
		}
		throw cibce;
	}

	
	/**
	 * Sends the run command with its release sequence, which primes the 5V supply; every caller
	 * follows with timeDelay and Adapter5VCancel.
	 */
	private void sendRun()
	{  
		CibCommunicationException cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_SENDRUN);

		for(int irc = 0; irc < 3; irc++) {
					
			if (access.iBFastAccess() == false)  	{
				cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_SENDRUN);
				continue;
			}
				                      
			access.iBDataByte(OW_MICRORUN);
				
			int returnCode = ReleaseSequence(RS_MICRORUN);
			if (returnCode != 1) {
				cibce = new CibCommunicationException(returnCode,CibCommunicationException.ER_SENDRUN);	// sendRun
				continue;
			}
			return;
		}
		throw cibce;
	}
	
	/**
	 * Derives the offset and length of segment number segment, sets lastSegment when the rest
	 * fits, then sends the data before the header.
	 */
	private void sendSegment(int segment,IntHolder c1)
	{     
		int transferOffset;
		int sendBytes;
		int remaining;
		CibCommunicationException cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_SENDDATA);      

		// Example: message length 300 gives offsets 0, 128 and 256 for segments 0, 1 and 2.
		transferOffset = segment*SEGSIZE;	// offset
    
		remaining = message.length - transferOffset;     

		// At offset 256, remaining is 44, so 44 bytes go and this is the last segment; remaining
		// exactly 128 is also last.
		if (remaining > SEGSIZE)
			sendBytes = SEGSIZE;
		else{
			sendBytes = remaining;
			lastSegment = true;
		}
			 
		// Data first: the header's CRC and checksum depend on the echoed data and the sum that
		// sendData adds to c1.
		sendData(transferOffset,sendBytes,c1);
		sendHeader(segment,transferOffset,sendBytes,remaining,c1);
	}    
   	
	/**
	 * Writes the status command and a rerun delay byte, checks the device's inverted CRC over
	 * both, then commits with RS_STATUSWRITE.
	 */
	private void sendStatus(int rerunDelay)
	{   
		int crc = 0;
		int returnCode;
		CibCommunicationException cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_SENDSTATUS);

		for(int irc = 0; irc < 3; irc++) {
   			
   			if (access.iBFastAccess() != true) {
   				cibce = new CibCommunicationException(CE_BADCKSUM,CibCommunicationException.ER_SENDSTATUS);
   				continue;
   			}
   			
   			// CRC over the echoed command and delay bytes
   				crc = CRC16(access.iBDataByte(OW_STATUSWRITE),0);
   				crc = CRC16(access.iBDataByte(rerunDelay),crc);
   			
   			// Reads the two inverted CRC bytes back from the device.
   			if (checkCRC(crc) != true){
				cibce = new CibCommunicationException(CE_BADCRC,CibCommunicationException.ER_SENDSTATUS);		// sendStatus
				continue;
			}
   			
   			returnCode = ReleaseSequence(RS_STATUSWRITE);
   			
			if (returnCode != 1) {
				cibce = new CibCommunicationException(returnCode,CibCommunicationException.ER_SENDSTATUS);	// sendStatus
				continue;
			}
			return;   				
   		}
		throw cibce;
  	}

	/**
	 * Sleeps in 250 ms units plus minRun+10 ms: timeDelay(0) is 106 ms and timeDelay(2) is 606 ms.
	 * An interruption just ends the sleep early.
	 */
	private void timeDelay(int delay)
	{
		int time = delay *250 + minRun + 10;

	   	try {                                    
		  Thread.sleep( time);
	   	}catch(InterruptedException ie){}          
	}

	/**
	 * Command, length and the 8 header bytes of a FIFO read or write, kept as one transaction.
	 */
	private class FIFOORDWR
	{
		int command;
		int length;
		int[] FIFOBuffer = new int[8];

		/**
		 * Order matches the stream: command, length, then header bytes 0..7, for 10 entries.
		 */
		public int[] getRawData() { // flatten to array
			int[] tempByteArray = new int[10];

			tempByteArray[0] = command;
			tempByteArray[1] = length;

			System.arraycopy(FIFOBuffer,0,tempByteArray,2,8);
			return(tempByteArray);
		}

		/**
		 * Reverse of getRawData; needs at least 10 entries.
		 */
		public void setData(int[] rawData)
		{
			this.command = rawData[0];
			length = rawData[1];
			System.arraycopy(rawData,2,this.FIFOBuffer,0,8);
		}
	}
	
	/**
	 * Mutable int box that lets the header and data methods return several values and keep running
	 * sums across calls.
	 */
	private class IntHolder {

		public IntHolder(int v) { setValue(v); }
		public int getValue() { return value; }
		public void setValue(int v) { value = v; }
		int value;       // contents
	}

	// 0xFF fill source for outgoing read buffers

	private int fillArray[];

	/**
	 * Set only on a successful receive; sizes the copy in getRawData.
	 */
	int receiveByteCount;
	
}
