package com.vn.solnotro.vtools.Utility.Extent;

/**
 * Word wrapping: lines are broken at spaces so that none is longer than wrapLength, where a
 * word allows it.
 */
public class WordUtil {

    public WordUtil() {
    }

    public String wrap(String str, int wrapLength) {
        return wrap(str, wrapLength, null, false);
    }

    /**
     * Spaces at a break are dropped and existing line breaks are kept. A word longer than
     * wrapLength stays whole unless wrapLongWords is set, in which case it is cut at wrapLength.
     * A null newLine means the system line separator; a null text gives null.
     */
    public String wrap(String str, int wrapLength, String newLine, boolean wrapLongWords) {
        if (str == null) {
            return null;
        }
        if (newLine == null) {
            newLine = System.lineSeparator();
        }
        if (wrapLength < 1) {
            wrapLength = 1;
        }
        StringBuilder out = new StringBuilder(str.length() + 32);
        String[] lines = str.split("\r\n|\n", -1);
        for (int l = 0; l < lines.length; l++) {
            if (l > 0) {
                out.append(newLine);
            }
            String line = lines[l];
            int offset = 0;
            while (line.length() - offset > wrapLength) {
                if (line.charAt(offset) == ' ') {
                    offset++;
                    continue;
                }
                int space = line.lastIndexOf(' ', offset + wrapLength);
                if (space >= offset) {
                    out.append(line, offset, space).append(newLine);
                    offset = space + 1;
                } else if (wrapLongWords) {
                    out.append(line, offset, offset + wrapLength).append(newLine);
                    offset += wrapLength;
                } else {
                    space = line.indexOf(' ', offset + wrapLength);
                    if (space < 0) {
                        break;
                    }
                    out.append(line, offset, space).append(newLine);
                    offset = space + 1;
                }
            }
            out.append(line, offset, line.length());
        }
        return out.toString();
    }
}
