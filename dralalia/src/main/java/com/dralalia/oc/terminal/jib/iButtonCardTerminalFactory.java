package com.dralalia.oc.terminal.jib;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

/**
 * Creates iButton card terminals from configuration parameters.
**/
public class iButtonCardTerminalFactory implements CardTerminalFactory {
	// Model name for iButton card terminals
	private static final String DS1402_ModelName = "DS1402";
	// Port type for iButton card terminals
	private static final String defaultSerialPortType = "iBUTTON_PORT_TYPE_SERIAL";

	/**
	 * Unused
	**/
	public void close() {}

	/**
	 * Unused
	**/
	public void open() {}


	/**
	 * Construct a card terminal for a given configuration
	**/
	public void createCardTerminals(CardTerminalRegistry registry, String[] configuration) throws CardTerminalException, TerminalInitException {
		// configuration is expected to hold name, model and address,
		// like the following example:
		//   "iButtonTerminal,DS1402,serialPortNumber"
		//   "iButtonTerminal4,DS1402,3"

		// Now break these out into our expected fields
		if (configuration.length < 3) {
			// At least name, model and address must be given. Any further entries are ignored.
			throw new TerminalInitException(
					"iButtonCardTerminalFactory: Not enough configuration parameters");
		}

		// Index 1 is the model and index 2 the port address. Index 0 becomes the terminal name.
		String tmpModel = configuration[1];
		// Every DS1402 terminal gets the type iBUTTON_PORT_TYPE_SERIAL, which iButtonDriver maps
		// to port type 0.
		String tmpAddr  = configuration[2];

		// Now churn and burn based on model of terminal type
		if (tmpModel.equals(DS1402_ModelName)) {
			// Create the proposed card terminal
			iButtonCardTerminal term =
				new iButtonCardTerminal(configuration[0],defaultSerialPortType,tmpAddr);
			// Register this card terminal
			registry.add(term);
		} else {
			// unsupported type
			throw new TerminalInitException(
					"iButtonCardTerminalFactory: Unknown card terminal model: ["+tmpModel+"]");
		}
	}
}
