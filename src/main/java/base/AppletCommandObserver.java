package base;

import java.awt.Frame;

/**
 * Takes a client-side command registered under its name ("/name args").
 */
public interface AppletCommandObserver {
    /**
     * @param command the command's name, without the slash
     * @param argString everything after the name
     * @param argument the first word of argString
     * @param sourceWindow the window the command came from
     * @param rest argString after its first word
     * @return true when the command was taken
     */
    boolean handle(String command, String argString, String argument, Frame sourceWindow, String rest);
}
