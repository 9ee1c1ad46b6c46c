// Stand-in for Toasty (es.dmoral.toasty), not the original library: typed Android Toasts with a
// coloured text view, the Config typeface and queue setting.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {

    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    private static Typeface typeface;
    private static boolean allowQueue = true;
    private static Toast last;

    public static Toast error(Context context, CharSequence message, int duration) {
        return custom(context, message, duration, 0xFFD50000);
    }

    public static Toast error(Context context, int message, int duration) {
        return error(context, context.getString(message), duration);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return custom(context, message, duration, 0xFFFFA900);
    }

    public static Toast warning(Context context, int message, int duration) {
        return warning(context, context.getString(message), duration);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return custom(context, message, duration, 0xFF3F51B5);
    }

    public static Toast info(Context context, int message, int duration) {
        return info(context, context.getString(message), duration);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return custom(context, message, duration, 0xFF388E3C);
    }

    public static Toast success(Context context, int message, int duration) {
        return success(context, context.getString(message), duration);
    }

    /**
     * Each typed toast here is a flat rectangle in the given colour with plain white text. The
     * library's typed toasts show a matching icon by default and draw the colour as a tinted,
     * rounded frame.
     */
    private static Toast custom(Context context, CharSequence message, int duration, int color) {
        if (!allowQueue && last != null) last.cancel();
        TextView view = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setBackgroundColor(color);
        view.setTextColor(Color.WHITE);
        view.setText(message);
        if (typeface != null) view.setTypeface(typeface);
        Toast toast = Toast.makeText(context, message, duration);
        toast.setView(view);
        last = toast;
        return toast;
    }

    public static class Config {
        private Typeface typeface = Toasty.typeface;
        private boolean allowQueue = Toasty.allowQueue;

        public static Config getInstance() {
            return new Config();
        }

        public Config allowQueue(boolean allowQueue) {
            this.allowQueue = allowQueue;
            return this;
        }

        public Config setToastTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public void apply() {
            Toasty.typeface = typeface;
            Toasty.allowQueue = allowQueue;
        }
    }
}
