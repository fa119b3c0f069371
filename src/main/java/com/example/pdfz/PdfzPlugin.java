/*
 * Serves PDF operations over the "pdfz" Flutter channel, holding one MuPDFCore document at a time.
 * openPDF replaces any open document, closePDF releases it, and page size, page count and render
 * calls go to whichever core was created last, so openPDF must come first. isOpen records whether
 * the current core still needs destroying. openPDFPage and closePDFPage only acknowledge with 1.
 */
package com.example.pdfz;

import android.graphics.Bitmap;
import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.artifex.mupdfdemo.MuPDFCore;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class PdfzPlugin implements FlutterPlugin, MethodCallHandler {
    public MuPDFCore core;
    private boolean isOpen;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "pdfz");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("openPDF")) {
            String path = getArgument(call, "path");
            try {
                // The previous document is destroyed before opening the next. isOpen is cleared
                // before construction, so if the constructor throws, a later close does not
                // destroy that core a second time.
                if (isOpen) {
                    core.onDestroy();
                }
                isOpen = false;
                core = new MuPDFCore(path);
                isOpen = true;
                result.success(1);
            } catch (Exception e) {
                // Open failures are rethrown unchecked rather than reported through result.error.
                throw new RuntimeException(e);
            }
        } else if (call.method.equals("closePDF")) {
            // The core reference stays set after closing; isOpen alone prevents a second destroy.
            if (isOpen) {
                core.onDestroy();
            }
            isOpen = false;
            result.success(1);
        } else if (call.method.equals("openPDFPage")) {
            result.success(1);
        } else if (call.method.equals("closePDFPage")) {
            result.success(1);
        } else if (call.method.equals("renderPDFPage")) {
            double scale = getArgument(call, "scale");
            int page = getArgument(call, "page");
            PointF pageSize = core.getPageSize(page);
            // A page whose width or height is 0 or 100 gets a null reply and is not drawn.
            if (pageSize.x == 0 || pageSize.y == 0 || pageSize.x == 100 || pageSize.y == 100) {
                result.success(null);
                return;
            }
            // Scale is capped at 3 only for pages wider than 500. For example, a 600x800 page at
            // scale 4 renders at 1800x2400, and a scale of 0 or less keeps the native size.
            if (scale > 3 && pageSize.x > 500) {
                scale = 3;
            }
            if (scale > 0) {
                pageSize.x *= scale;
                pageSize.y *= scale;
            }
            // The whole page is drawn as one patch starting at 0,0 with the patch size equal to
            // the scaled page size.
            Bitmap bitmap = core.drawPage(page, (int) pageSize.x, (int) pageSize.y, 0, 0, (int) pageSize.x, (int) pageSize.y);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] imageData = stream.toByteArray();
            result.success(imageData);
        } else if (call.method.equals("getPDFPageSize")) {
            int page = getArgument(call, "page");
            PointF pageSize = core.getPageSize(page);
            Map<String, Integer> resultMap = new HashMap<>();
            resultMap.put("width", (int) pageSize.x);
            resultMap.put("height", (int) pageSize.y);
            result.success(resultMap);
        } else if (call.method.equals("getPDFPageCount")) {
            result.success(core.countPages());
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    /**
     * T is inferred from the assignment target, so a value of a different boxed type fails with
     * ClassCastException at the caller. A missing key throws the same exception.
     */
    public <T> T getArgument(@NonNull MethodCall call, String key) {
        if (!call.hasArgument(key)) {
            throw new ClassCastException();
        }
        return call.argument(key);
    }

}
