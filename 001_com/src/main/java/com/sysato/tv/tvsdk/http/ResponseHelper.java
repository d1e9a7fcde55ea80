/*
 * Builds replies for the on-device HTTP API and starts its server. init tries ports from 8081
 * upward, keeps the first ApiRequestHandler that starts, and stores it with its port in static
 * fields that every instance shares. buildError makes a JSON failure body, and getAppIcon turns an
 * installed app's icon into a JPEG stream.
 */
package com.sysato.tv.tvsdk.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.sysato.tv.tvsdk.util.Md5Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Replies of the on-device HTTP API; init starts the API server (ApiRequestHandler) once.
 */
public class ResponseHelper {

    private static final String TAG = "ResponseHelper";
    /** First port tried for the API server; the next ones are tried while it is taken. */
    private static final int FIRST_PORT = 8081;

    /**
     * Set only after start succeeds, so a non-null value means a server is running and later init
     * calls return at once.
     */
    private static ApiRequestHandler server;
    /**
     * The port the running server took; it stays 0 until an init call succeeds.
     */
    public static int port;

    public synchronized void init(Context context) {
        if (server != null) {
            return;
        }
        // Twenty ports are tried, 8081 through 8100; if none starts, server stays null and the
        // next init call scans them again.
        for (int p = FIRST_PORT; p < FIRST_PORT + 20; p++) {
            // Takes the application context rather than the caller's context, which may be an
            // Activity.
            ApiRequestHandler handler = new ApiRequestHandler(context.getApplicationContext(), p);
            try {
                handler.start();
                server = handler;
                port = p;
                return;
            } catch (IOException e) {
                // A port that cannot be used makes start throw IOException; it is logged and the
                // loop moves on to the next port.
                Md5Util.logInfo(TAG, "port " + p + ": " + e);
            }
        }
    }

    public String buildError(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", "failed");
            // Putting a null message removes the key, so the body is then only the status field.
            json.put("message", message);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    public InputStream getAppIcon(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        Drawable icon = pm.getApplicationIcon(packageName);
        // A drawable with no intrinsic size reports -1; clamping to 1 keeps createBitmap from
        // throwing on a size of zero or less.
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the bitmap, or the drawable draws at whatever bounds it had before,
        // which may be empty.
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparent parts of the icon come out black; 90 is the
        // quality on a 0–100 scale.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
