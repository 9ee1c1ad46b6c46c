// Stand-in for MaterialStyledDialogs (com.github.javiersantos), not the original library: how long
// the dialog's appearing animation lasts.
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Duration {
    FAST(300);

    public final long millis;

    Duration(long millis) {
        this.millis = millis;
    }
}
