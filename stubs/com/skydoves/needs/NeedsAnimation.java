// Stand-in for Needs (com.skydoves.needs), not the original library: how the Needs body appears.
package com.skydoves.needs;

public enum NeedsAnimation {
    /** Grows from nothing and overshoots a little before settling. */
    ELASTIC
}
