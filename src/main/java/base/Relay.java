/*
 * Declares a final class with no members, so it cannot be subclassed.
 */
package base;

public final class Relay {
}
