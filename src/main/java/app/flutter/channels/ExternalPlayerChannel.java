/*
 * Handles the open call on the app.xartlife/external_player channel. It checks the urls argument,
 * builds an ACTION_VIEW intent with an optional title extra, and starts it for a result through
 * the activity. With more than one URL, writePlaylist first stores them in a cache file and
 * returns a content URI for it. pendingResult holds the one call still waiting, and a new open
 * answers any earlier waiting call with null before it starts the player.
 */
package app.flutter.channels;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import me.fendatro.anixart.MainActivity;
import me.fendatro.anixart.PlaylistFileProvider;

/**
 * Opens videos in another app. One URL is viewed as video; several go to the player as an .m3u
 * playlist served by PlaylistFileProvider. The call is answered with null when the player returns
 * (MainActivity, request code 22608).
 */
public final class ExternalPlayerChannel implements MethodChannel.MethodCallHandler {
    private final MainActivity activity;
    public MethodChannel.Result pendingResult;

    public ExternalPlayerChannel(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        new MethodChannel(messenger, "app.xartlife/external_player").setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"open".equals(call.method)) {
            result.notImplemented();
            return;
        }
        List<String> urls = call.argument("urls");
        // A missing or empty list is refused with BAD_ARG before any intent or file is made.
        if (urls == null || urls.isEmpty()) {
            result.error("BAD_ARG", "No urls", null);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (urls.size() == 1) {
            intent.setDataAndType(Uri.parse(urls.get(0)), "video/*");
        } else {
            try {
                // The read grant lets the player open the content URI, which it could not
                // otherwise read.
                intent.setDataAndType(writePlaylist(urls), "audio/x-mpegurl")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IOException e) {
                result.error("IO", e.getMessage(), null);
                return;
            }
        }
        String title = call.argument("title");
        if (title != null) {
            intent.putExtra("title", title);
        }
        // An earlier waiting call is answered before its slot is reused, so it is not left without
        // a reply.
        if (pendingResult != null) {
            pendingResult.success(null);
            pendingResult = null;
        }
        try {
            activity.startActivityForResult(intent, 22608);
            // Stored only once the start succeeded. If no app handles the intent, the call gets
            // NO_PLAYER and the slot stays empty.
            pendingResult = result;
        } catch (ActivityNotFoundException e) {
            result.error("NO_PLAYER", "No app can play this", null);
        }
    }

    private Uri writePlaylist(List<String> urls) throws IOException {
        // The file name is fixed, so each playlist overwrites the previous one.
        File file = new File(activity.getCacheDir(), "playlist.m3u");
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        for (String url : urls) {
            text.append(url).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The authority is the package name plus .playlists.
        return PlaylistFileProvider.getUriForFile(activity, activity.getPackageName() + ".playlists", file);
    }
}
