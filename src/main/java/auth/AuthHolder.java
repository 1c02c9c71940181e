package auth;

import io.flutter.plugin.common.MethodChannel;

/**
 * Sign-in state shared with MainActivity: the task it runs in and its auth redirect channel.
 */
public final class AuthHolder {
    public static Integer taskId;
    public static MethodChannel authChannel;

    private AuthHolder() {
    }
}
