// Stand-in for the Flutter engine, which can't be had here: a plain messenger between the
// native side and a Dart side played by the start or a test. No codec, no threads.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Native side: the handler of method calls that Dart sends to the channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Native side: a method call sent to Dart. */
    void send(String channel, MethodCall call);
}
