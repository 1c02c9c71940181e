package app.flutter.channels;

/**
 * One run of a notification's text, plain or bold.
 */
public final class TextSpan {
    public final String text;
    public final boolean isBold;

    public TextSpan(String text, boolean isBold) {
        this.text = text;
        this.isBold = isBold;
    }
}
