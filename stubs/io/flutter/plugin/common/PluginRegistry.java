// Stand-in for the Flutter embedding: the registry of the older plugin API.
package io.flutter.plugin.common;

/**
 * Declares none of Flutter's registrar methods, such as registrarFor, only the callback type.
 */
public interface PluginRegistry {
    interface PluginRegistrantCallback {
        void registerWith(PluginRegistry registry);
    }
}
