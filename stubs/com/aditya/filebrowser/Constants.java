// Stand-in for Android-FileBrowser-FilePicker (com.aditya.filebrowser), not the original library:
// the selection modes FileChooser takes (by ordinal, in extra "SELECTION_MODE").
package com.aditya.filebrowser;

public final class Constants {
    public enum SELECTION_MODES {
        SINGLE_SELECTION,
        MULTIPLE_SELECTION
    }

    private Constants() {
    }
}
