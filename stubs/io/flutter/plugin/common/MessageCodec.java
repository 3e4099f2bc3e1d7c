// Stand-in for the Flutter embedding: the codec of a platform view's creation arguments. In this
// in-process stand-in the arguments arrive as decoded Java objects already.
package io.flutter.plugin.common;

/**
 * Declares no encode or decode methods, which Flutter's codec interface requires.
 */
public interface MessageCodec<T> {
}
