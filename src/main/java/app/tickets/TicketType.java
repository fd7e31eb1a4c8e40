/*
 * The constants' declared names are the strings matched, so renaming one changes which pushes open
 * a task screen.
 */
package app.tickets;

/**
 * Push and ticket types that open a task screen; compared by name with the push message's type.
 */
public enum TicketType {
    MAINTENANCE,
    MALFUNCTION
}
