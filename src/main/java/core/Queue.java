/*
 * Declares a final class with no fields or methods; only the implicit constructor exists.
 */
package core;

public final class Queue {
}
