// Stand-in for the Flutter embedding: the standard codec (Dart values as Java maps, lists, Integer,
// Long, Double, Boolean, String).
package io.flutter.plugin.common;

/**
 * Encodes and decodes nothing, unlike Flutter's codec, which writes values to bytes.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
