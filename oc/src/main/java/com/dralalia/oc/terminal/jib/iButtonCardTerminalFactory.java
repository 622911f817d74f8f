package com.dralalia.oc.terminal.jib;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

/**
 * Factory for iButton card terminals.
 */
public class iButtonCardTerminalFactory
        implements CardTerminalFactory {

    /**
     *  Close the factory!           
     */
    public void close() {}


    /**
     * Creates the iButton card terminal described by the parameters and adds it to the registry.
     * @param  registry  an instance of a CardTerminalRegistry
     * @param  params  terminal type, name and optional port type
     * @exception  CardTerminalException
     * */
    public void createCardTerminals(CardTerminalRegistry registry,
            String[] params)
            throws CardTerminalException {
        // Both the terminal type and the terminal name are required, so fewer than two parameters
        // fail here, before params[1] is read.
        if (params.length < 2) {
            throw new TerminalInitException("createCardTerminals needs at least 2 parameters to identify the terminal");
        }

        // the iButton CT
        if (params[0].equals("iButtonAdapter")) {
            // The third parameter is the optional port type; when it is absent an empty string is
            // passed. Any parameters after the third are ignored.
            if (params.length == 2) {
                registry.add(new iButtonCardTerminal(params[0], params[1], ""));
            } else {
                registry.add(new iButtonCardTerminal(params[0], params[1], params[2]));
            }
        } else {
            throw new TerminalInitException("Type unknown: " + params[1]);
        }
    }


    /**
     *  Open the factory, explicit!           
     */
    public void open() {}
}
