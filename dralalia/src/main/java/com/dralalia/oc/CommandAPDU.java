package com.dralalia.oc;

public class CommandAPDU extends opencard.core.terminal.CommandAPDU {

	/** The 4 byte header */
	private byte[] header;

	private byte lc;

	/** The Le byte. Le < 0 means "not set". */
	protected int le;

	/** The data array */
	protected byte[] data;

	protected boolean nonISO;

	public static final int CASE_NON_ISO = 0x0;

	public static final int CASE_1 = 0x02;

	public static final int CASE_2S = 0x08;

	/**
	 * Each extended case keeps its short bit, so masking with CASE_2S matches both 2S and 2E.
	 */
	public static final int CASE_2E = CASE_2S | 0x04;

	public static final int CASE_3S = 0x20;

	public static final int CASE_3E = CASE_3S | 0x10;

	public static final int CASE_4S = 0x80;

	public static final int CASE_4E = CASE_4S | 0x40;

	public static final int CLASS = 0;

	public static final int INSTRUCTION = 1;

	public static final int P1 = 2;

	public static final int P2 = 3;

	protected CommandAPDU(opencard.core.terminal.CommandAPDU capdu) {
		super(capdu.getBuffer());
		
		byte[] buffer = capdu.getBuffer();

		this.header = new byte[4];
		System.arraycopy(buffer, 0, this.header, 0, 4);

		this.lc = 0; // no Lc byte unless the buffer is longer than the header
		if (buffer.length > 4) {
			this.lc = buffer[4];
			// Lc can claim more bytes than the buffer holds after offset 5. The copy then throws.
			this.data = new byte[this.lc & 0xFF]; // the Lc byte is signed, so read it unsigned
			System.arraycopy(buffer, 5, this.data, 0, this.data.length);
		} else {
			this.data = new byte[0];
		}

		if (buffer.length > 5 + this.data.length) {
			// The trailing byte is read signed, so 0x80 becomes -128, which isoCase treats as no
			// Le.
			this.le = buffer[5 + this.data.length];
		} else {
			this.le = -1; // no Le byte
		}
	}
	
	public CommandAPDU() {
		this((byte) 0, (byte) 0, (byte) 0, (byte) 0, new byte[0], 0);
	}

	public CommandAPDU(byte cla, byte ins, byte p1, byte p2) {
		this(cla, ins, p1, p2, new byte[0], 0);
	}

	public CommandAPDU(byte cla, byte ins, byte p1, byte p2, int le) {
		this(cla, ins, p1, p2, new byte[0], le);
	}

	public CommandAPDU(byte[] header, int le) {
		this(header[0], header[1], header[2], header[3], new byte[0], le);
	}

	public CommandAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data) {
		this(cla, ins, p1, p2, data, 0);
	}

	public CommandAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data, int le) {
		super(0);
		if (data != null) {
			this.lc = (byte) data.length;
			this.data = new byte[data.length];
			System.arraycopy(data, 0, this.data, 0, data.length);
			// The buffer holds 4 header bytes, Lc, the data and Le. For example, 3 data bytes need
			// 9 bytes.
			apdu_buffer = new byte[this.data.length + 6]; // header, Lc, data and Le
		} else {
			this.lc = 0;
			this.data = new byte[0];
			apdu_buffer = new byte[4]; // header only
		}

		this.header = new byte[4];
		this.header[0] = cla;
		this.header[1] = ins;
		this.header[2] = p1;
		this.header[3] = p2;

		// Le is narrowed to a signed byte, so 256 is stored as 0 and 200 as -56. Only values below
		// 0 count as "not set" in isoCase.
		this.le= (byte) le;

		// super(0) set up an empty buffer that was just replaced, so appending restarts at offset
		// 0.
		setLength(0); // position to 0
		append(cla);
		append(ins);
		append(p1);
		append(p2);
		if (data != null) {
			append(this.lc);
			append(this.data);
			append((byte) le);
		}
	}

	public CommandAPDU(byte[] header, byte[] data, int le) {
		this(header[0], header[1], header[2], header[3], data, le);
	}

	public CommandAPDU(byte[] header, byte[] data) {
		this(header, data, true);
	}

	/**
	 * The flag is ignored; Le is set to 0.
	 */
	public CommandAPDU(byte[] header, byte[] data, boolean shallNotModifyClass) {
		this(header, data, 0);
	}

	public CommandAPDU(byte[] buffer) {
		this(buffer, true);
	}
	
	/**
	 * Parses header, Lc, data and Le from a raw buffer. The flag is ignored.
	 */
	public CommandAPDU(byte[] buffer, boolean shallNotModifyClass) {
		super(buffer);
		
		this.header = new byte[4];
		System.arraycopy(buffer, 0, this.header, 0, 4);

		this.lc = 0; // no Lc byte unless the buffer is longer than the header
		if (buffer.length > 4) {
			this.lc = buffer[4];
			this.data = new byte[this.lc & 0xFF]; // the Lc byte is signed, so read it unsigned
			System.arraycopy(buffer, 5, this.data, 0, this.data.length);
		} else {
			this.data = new byte[0];
		}

		if (buffer.length > 5 + this.data.length) {
			this.le = buffer[5 + this.data.length];
		} else {
			this.le = -1; // no Le byte
		}
	}

	/**
	 * Find out which of the ISO cases (1) to (4E) this APDU corresponds to.
	 * If it's not even possible to find out, this is nonISOCase.
	 */
	public int isoCase() {
		if (this.nonISO) {
			return CASE_NON_ISO;
		}

		boolean l1short, l2short;
		// Data over 255 bytes or Le over 255 selects an extended case.
		l1short = (lc() < 256);
		l2short = (this.le < 256);

		// This tests the length of the data array, not the stored Lc byte. A 256-byte array gives
		// an Lc byte of 0 but counts here as 256.
		if (lc() <= 0) {
			if (this.le < 0) {
				return CASE_1;
			}
			return l2short ? CASE_2S : CASE_2E;
		}
		if (this.le < 0) {
			return l1short ? CASE_3S : CASE_3E;
		}
		return (l1short && l2short) ? CASE_4S : CASE_4E;
	}

	/**
	 * Returns the header bytes.
	 */
	public byte[] header() {
		// This returns the internal array. Changing it alters header() and the accessor bytes but
		// not the already built APDU buffer.
		return this.header;
	}

	/**
	 * Returns the class byte.
	 * 
	 * @return the class byte
	 */
	public byte classByte() {
		return this.header[CLASS];
	}

	/**
	 * Returns the instruction byte.
	 */
	public byte instruction() {
		return this.header[INSTRUCTION];
	}

	/**
	 * Returns the P1 byte.
	 */
	public byte p1() {
		return this.header[P1];
	}

	/**
	 * Returns the P2 byte.
	 */
	public byte p2() {
		return this.header[P2];
	}

	/**
	 * Returns the length of the data array.
	 */
	public int lc() {
		return (this.data == null ? 0 : this.data.length);
	}

	/**
	 * Gets the data. Returns an array with a length of 0 if the command doesn't
	 * contain any data.
	 */
	public byte[] data() {
		return this.data;
	}
	
	/**
	 * Gets le.
	 */
	public int le() {
		return le;
	}
	
	/**
	 * Sets le.
	 */
	public int le( int le ){
		// Only the field changes; the encoded buffer keeps the Le byte it was built with.
		return this.le = le;
	}
}
