/*
 * Stand-in for the OpenCard Framework, written for this project's callers only.
 */
package opencard.core.terminal;

/** Made by SmartCard.start for each entry of the system property OpenCard.terminals. */
public interface CardTerminalFactory {
    void open() throws CardTerminalException;

    void close() throws CardTerminalException;

    void createCardTerminals(CardTerminalRegistry registry, String[] terminalInfo)
            throws CardTerminalException;
}
