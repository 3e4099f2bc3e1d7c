/*
 * Declares a final class with no members, so it cannot be subclassed.
 */
package core;

public final class Reader {
}
