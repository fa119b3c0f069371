/*
 * Lets tests call a channel and get its answer back as a return value. Each instance owns a fresh
 * messenger with both plug-ins attached. call() packs the paired arguments into a map, sends the
 * call and returns what the Result received. The plug-ins are never detached.
 */
package com.example;

import com.example.image_mirror.ImageMirrorPlugin;
import com.example.pdfz.PdfzPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

/** Attaches both plug-ins to one BinaryMessenger, as FlutterHost does, and calls their channels. */
public class TestHost {
    /**
     * A fresh Object compared by identity, so no answer a plug-in gives can equal it.
     */
    public static final Object NOT_IMPLEMENTED = new Object();
    private final BinaryMessenger messenger = new BinaryMessenger();

    public TestHost() {
        FlutterPluginBinding binding = new FlutterPluginBinding(messenger);
        new ImageMirrorPlugin().onAttachedToEngine(binding);
        new PdfzPlugin().onAttachedToEngine(binding);
    }

    /** The answer, or NOT_IMPLEMENTED; what the handler throws comes through. */
    public Object call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Keys sit at even positions and values at odd ones. An odd count throws on the last key,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // A one-element array, because the anonymous Result may only write through an effectively
        // final local.
        Object[] answer = new Object[1];
        messenger.send(channel, new MethodCall(method, arguments), new Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        // Stays null if the handler called neither method before send returned.
        return answer[0];
    }
}
