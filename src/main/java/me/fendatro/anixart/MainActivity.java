/*
 * Hosts the Flutter UI and wires its native method channels: two web logins, device notifications
 * and the launcher icon, plus the external player and media control objects. Each login handler
 * keeps its channel Result in a field and starts TelegramAuthActivity for a result.
 * onActivityResult later answers that Result with the returned URL or null, then clears it. The
 * notification channel checks the POST_NOTIFICATIONS permission, stores a seen count in shared
 * preferences, and schedules or cancels a periodic JobScheduler job run by
 * NotificationPollService. The icon channel switches launcher aliases by enabling one alias
 * component and disabling the rest, and onDestroy releases the media session and clears the shared
 * AuthHolder state.
 */
package me.fendatro.anixart;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import auth.AuthHolder;

import app.flutter.channels.ExternalPlayerChannel;
import app.flutter.channels.MediaControlPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Iterator;
import java.util.Objects;

import util.CollectionUtils;
import util.ListUtils;

public final class MainActivity extends FlutterActivity {

    @Deprecated
    public static final int TELEGRAM_AUTH_REQUEST = 2610;
    @Deprecated
    public static final int YANDEX_AUTH_REQUEST = 2611;
    @Deprecated
    public static final int NOTIFICATION_PERMISSION_REQUEST = 2609;

    private final java.lang.String channel = "xartlife/launcher_icon";
    /**
     * Order matters here. getActive returns the first enabled entry and otherwise falls back to
     * CollectionUtils.last of this list, and setActive accepts only names in this list.
     */
    private final java.util.List<java.lang.String> aliases = ListUtils.listOf(new java.lang.String[]{"com.example.xartlife.AppIconDefault", "com.example.xartlife.AppIconClassic", "com.example.xartlife.AppIconDream", "com.example.xartlife.AppIconRime"});
    private ExternalPlayerChannel externalPlayer;
    private MediaControlPlugin mediaControls;
    /**
     * Each field holds the open Dart call of a login in progress, so at most one login per flow
     * waits for an answer. onActivityResult answers the field and then clears it.
     */
    private MethodChannel.Result telegramResult;
    private MethodChannel.Result yandexResult;

    /**
     * The Result is stored instead of answered, so the Dart call stays open until the auth screen
     * returns. authUrl and redirectHost pass through as the auth_url and redirect_host extras; if
     * either is null, the auth screen cancels at once.
     */
    private static final void telegramLogin(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (!Objects.equals(call.method, "login")) {
            result.notImplemented();
            return;
        }
        // A login still waiting for its result is answered with null
        MethodChannel.Result pending = activity.telegramResult;
        if (pending != null) {
            pending.success(null);
        }
        activity.telegramResult = result;
        Intent intent = new Intent(activity, TelegramAuthActivity.class);
        intent.putExtra("auth_url", (String) call.argument("authUrl"));
        activity.startActivityForResult(intent.putExtra("redirect_host", (String) call.argument("redirectHost")), TELEGRAM_AUTH_REQUEST);
    }

    /**
     * Same flow as telegramLogin, but with its own Result field and request code; it opens the
     * same auth activity. It also forwards clearCookies, with a missing value becoming false, so
     * the auth screen can wipe WebView cookies before loading.
     */
    private static final void yandexLogin(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (!Objects.equals(call.method, "login")) {
            result.notImplemented();
            return;
        }
        MethodChannel.Result pending = activity.yandexResult;
        if (pending != null) {
            pending.success(null);
        }
        activity.yandexResult = result;
        Intent intent = new Intent(activity, TelegramAuthActivity.class);
        intent.putExtra("auth_url", (String) call.argument("authUrl"));
        intent.putExtra("redirect_host", (String) call.argument("redirectHost"));
        Boolean bool = call.argument("clearCookies");
        activity.startActivityForResult(intent.putExtra("clear_cookies", bool != null ? bool.booleanValue() : false), YANDEX_AUTH_REQUEST);
    }

    private static final void notificationCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        java.lang.String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "canNotify":
                // Below Android 13 (TIRAMISU) notifications need no runtime permission, so the
                // answer is always true there.
                result.success(Boolean.valueOf(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED));
                return;
            case "markSeen": {
                Integer num = call.argument("count");
                // A missing count is stored as 0. apply writes in the background, so the reply can
                // be sent before the value reaches disk.
                int count = num != null ? num.intValue() : 0;
                activity.getSharedPreferences("xartlife_notification_poll", MODE_PRIVATE).edit().putInt("last_count", count).apply();
                result.success(null);
                return;
            }
            case "setEnabled": {
                Object enabled = call.argument("enabled");
                // 26092501 is the job id of the notification poll
                if (!Objects.equals(enabled, Boolean.TRUE)) {
                    JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
                    if (scheduler != null) {
                        scheduler.cancel(26092501);
                    }
                } else {
                    JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
                    // Scheduling only when no job with this id is pending means a repeated
                    // setEnabled(true) neither replaces the job nor restarts its period.
                    if (scheduler != null && scheduler.getPendingJob(26092501) == null) {
                        JobInfo.Builder builder = new JobInfo.Builder(26092501, new ComponentName(activity, NotificationPollService.class));
                        // 900000 ms is fifteen minutes; any network type is enough, and the job is
                        // kept across reboots.
                        scheduler.schedule(builder.setPeriodic(900000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).build());
                    }
                }
                result.success(null);
                return;
            }
            case "requestPermission": {
                boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
                // Asks the system for the permission and replies false at once, without waiting
                // for the user's choice.
                if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, NOTIFICATION_PERMISSION_REQUEST);
                    result.success(Boolean.FALSE);
                    return;
                }
                // Reached only when the permission is already granted or the device is below
                // Android 13, so this reply is true.
                result.success(Boolean.valueOf(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED));
                return;
            }
            default:
                break;
        }
        result.notImplemented();
    }

    private static final void aliasCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        java.lang.String method = call.method;
        if (Objects.equals(method, "getActive")) {
            result.success(activity.getActive());
        } else if (Objects.equals(method, "setActive")) {
            String name = call.argument("name");
            // A null or unlisted name yields BAD_ARG; e.g. setActive with no name gives "Unknown
            // alias: null".
            if (name == null || !activity.aliases.contains(name)) {
                result.error("BAD_ARG", "Unknown alias: " + name, null);
            } else {
                activity.setActive(name);
                result.success(null);
            }
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        // AuthHolder.authChannel is static and reassigned on every engine setup. onDestroy clears
        // it only for the task that still owns it.
        AuthHolder.authChannel = new MethodChannel(messenger, "xartlife/auth_redirect");
        this.externalPlayer = new ExternalPlayerChannel(this, flutterEngine.getDartExecutor().getBinaryMessenger());
        this.mediaControls = new MediaControlPlugin(this, flutterEngine.getDartExecutor().getBinaryMessenger());
        // Each lambda captures this activity and passes it to a static handler, so the handlers
        // read and write this instance's fields.
        new MethodChannel(messenger, "app.xartlife/telegram_auth").setMethodCallHandler((call, result) -> telegramLogin(this, call, result));
        new MethodChannel(messenger, "app.xartlife/yandex_auth").setMethodCallHandler((call, result) -> yandexLogin(this, call, result));
        new MethodChannel(messenger, "app.xartlife/device_notifications").setMethodCallHandler((call, result) -> notificationCall(this, call, result));
        new MethodChannel(messenger, this.channel).setMethodCallHandler((call, result) -> aliasCall(this, call, result));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply with data yields the redirect URL from the "url" extra. A cancel
        // or a back press sends null to Dart.
        if (requestCode == TELEGRAM_AUTH_REQUEST) {
            java.lang.String token = null;
            if (resultCode == RESULT_OK && data != null) {
                token = data.getStringExtra("url");
            }
            MethodChannel.Result result = this.telegramResult;
            if (result != null) {
                result.success(token);
            }
            // Cleared after answering, so the next login starts with nothing pending.
            this.telegramResult = null;
            return;
        }
        if (requestCode == YANDEX_AUTH_REQUEST) {
            java.lang.String token = null;
            if (resultCode == RESULT_OK && data != null) {
                token = data.getStringExtra("url");
            }
            MethodChannel.Result result = this.yandexResult;
            if (result != null) {
                result.success(token);
            }
            this.yandexResult = null;
            return;
        }
        ExternalPlayerChannel externalPlayerChannel = this.externalPlayer;
        // 22608 is the request code of the external player
        if (externalPlayerChannel != null && requestCode == 22608) {
            // The player's result code is ignored, and its waiting Dart call is answered with
            // null.
            MethodChannel.Result pending = externalPlayerChannel.pendingResult;
            if (pending != null) {
                pending.success(null);
            }
            externalPlayerChannel.pendingResult = null;
            return;
        }
        // Request codes not handled above are left to FlutterActivity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this activity's task id so onDestroy can tell whether the shared AuthHolder
        // state still belongs to it. A newer MainActivity overwrites the id.
        AuthHolder.taskId = Integer.valueOf(getTaskId());
    }

    @Override
    public void onDestroy() {
        MediaControlPlugin mediaControlPlugin = this.mediaControls;
        if (mediaControlPlugin != null) {
            mediaControlPlugin.releaseSession();
        }
        this.mediaControls = null;
        Integer num = AuthHolder.taskId;
        // Only the activity whose task id is still recorded clears AuthHolder. Destroying an older
        // instance in another task therefore leaves the newer instance's channel in place.
        if (num != null && num.intValue() == getTaskId()) {
            AuthHolder.taskId = null;
            AuthHolder.authChannel = null;
        }
        super.onDestroy();
    }

    // Returns the launcher icon alias that is currently enabled
    private final java.lang.String getActive() {
        PackageManager pm = getPackageManager();
        Iterator<String> iterator = this.aliases.iterator();
        while (iterator.hasNext()) {
            String alias = iterator.next();
            ComponentName componentName = new ComponentName(getPackageName(), alias);
            // A component that was never set reports its default state, not ENABLED. So before any
            // setActive call no alias matches, and the fallback below is returned.
            if (pm.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return alias;
            }
        }
        return CollectionUtils.last(this.aliases);
    }

    // Enables the given alias and disables all others
    private final void setActive(String name) {
        PackageManager pm = getPackageManager();
        for (java.lang.String alias : this.aliases) {
            // For example, with AppIconClassic this disables AppIconDefault, enables
            // AppIconClassic, and disables AppIconDream and AppIconRime. DONT_KILL_APP keeps the
            // running process alive during the switch.
            int state = Objects.equals(alias, name) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            ComponentName componentName = new ComponentName(getPackageName(), alias);
            pm.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
        }
    }
}
