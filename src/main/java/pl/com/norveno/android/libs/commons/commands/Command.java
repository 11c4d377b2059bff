/*
 * A single action that callers run through executeCommand, with no arguments or result.
 */
package pl.com.norveno.android.libs.commons.commands;

public interface Command {
    void executeCommand();
}
