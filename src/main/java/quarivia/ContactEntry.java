/*
 * Holds one contact as thirteen public text fields plus an integer code, read from and written to
 * a single line whose columns each end in a tab. parse fills the fields in column order and
 * serialize writes them back in that same order, so serialize's output can be fed to parse.
 * Settings supplies the integer conversions and the current time. Only the Settings constructor
 * sets manager, which refreshStamp needs; entries built from a string leave it null.
 */
package quarivia;

/**
 * Contact entry whose fields are stored as one tab-separated line.
 */
public class ContactEntry {
    /**
     * Each constant equals the tab count at which parse stores a column, so COLUMN_3 is the field
     * that ends at the third tab.
     */
    public static final int COLUMN_1 = 1;
    public static final int COLUMN_2 = 2;
    public static final int COLUMN_3 = 3;
    public static final int COLUMN_4 = 4;
    public static final int COLUMN_5 = 5;
    public static final int COLUMN_6 = 6;
    public static final int COLUMN_7 = 7;
    public static final int COLUMN_8 = 8;
    public static final int COLUMN_9 = 9;
    public static final int COLUMN_10 = 10;
    public static final int COLUMN_11 = 11;
    public static final int COLUMN_12 = 12;
    public static final int COLUMN_13 = 13;
    public static final int COLUMN_14 = 14;
    public static final int COLUMN_15 = 15;
    public static final int COLUMN_16 = 16;

    /**
     * These defaults remain for any column whose closing tab never appears in the parsed line.
     */
    public String name = "Unknown";
    public String description = "";
    public String phoneNumber = "";
    public String category = "";
    public String email = "";
    public String address = "";
    public String notes = "";
    public String label = "";
    public String status = "";
    public String tag = "";
    public String flags = "";
    public String url = "";
    public String stamp = "";
    /**
     * Filled from column 14 through Settings.parseInt and written back through
     * Settings.intToString.
     */
    int code = 0;

    Settings manager = null;

    public ContactEntry(Settings mgr) {
        manager = mgr;
    }

    /**
     * Parse contact information from string
     */
    public ContactEntry(String str) {
        // The result of parse is dropped here, so a caller cannot tell whether the phone column
        // was reached.
        parse(str);
    }

    /**
     * Parse contact entry; only columns terminated by a tab are read.
     * Returns true once the phone number column has been read.
     */
    public boolean parse(String str) {
        // A string under three characters cannot hold the three tabs needed to reach the phone
        // column, so it is rejected with all fields unchanged.
        if (str.length() < 3) {
            return false;
        }

        boolean valid = false;

        StringBuilder tmp = new StringBuilder();
        int count = 0;
        int len = str.length();

        // For example, "Ann\tBoss\t555\tx" stores "Ann" at tab 1, "Boss" at tab 2 and "555" at tab
        // 3 and returns true, while "x" has no closing tab and category stays empty.
        for (int i = 0; i < len; i++) {
            if (str.charAt(i) == '\t') {
                count++;

                // A fifteenth tab ends the loop, so any text after column 14 is ignored.
                if (count > 14) {
                    break;
                }

                switch (count) {
                    case COLUMN_1:
                        name = tmp.toString();
                        break;
                    case COLUMN_2:
                        description = tmp.toString();
                        break;
                    case COLUMN_3:
                        phoneNumber = tmp.toString();
                        // Reaching the third tab is enough, so an empty phone column still counts
                        // as valid.
                        valid = true;
                        break;
                    case COLUMN_4:
                        category = tmp.toString();
                        break;
                    case COLUMN_5:
                        email = tmp.toString();
                        break;
                    case COLUMN_6:
                        address = tmp.toString();
                        break;
                    case COLUMN_7:
                        notes = tmp.toString();
                        break;
                    case COLUMN_8:
                        label = tmp.toString();
                        break;
                    case COLUMN_9:
                        status = tmp.toString();
                        break;
                    case COLUMN_10:
                        tag = tmp.toString();
                        break;
                    case COLUMN_11:
                        flags = tmp.toString();
                        break;
                    case COLUMN_12:
                        url = tmp.toString();
                        break;
                    case COLUMN_13:
                        stamp = tmp.toString();
                        break;
                    case COLUMN_14:
                        code = Settings.parseInt(tmp.toString());
                        break;
                    default:
                        break;
                }

                // Clearing the buffer makes the next column start empty.
                tmp.setLength(0);
            } else {
                tmp.append(str.charAt(i));
            }
        }

        // On a false result, fields stored from earlier columns keep their new values.
        return valid;
    }

    /**
     * Convert contact entry to string
     */
    public String serialize() {
        // Every field, the last included, is followed by a tab so that parse sees all 14 columns;
        // a tab inside a field would shift the later columns.
        StringBuilder tmp = new StringBuilder();
        tmp.append(name);
        tmp.append('\t');
        tmp.append(description);
        tmp.append('\t');
        tmp.append(phoneNumber);
        tmp.append('\t');
        tmp.append(category);
        tmp.append('\t');
        tmp.append(email);
        tmp.append('\t');
        tmp.append(address);
        tmp.append('\t');
        tmp.append(notes);
        tmp.append('\t');
        tmp.append(label);
        tmp.append('\t');
        tmp.append(status);
        tmp.append('\t');
        tmp.append(tag);
        tmp.append('\t');
        tmp.append(flags);
        tmp.append('\t');
        tmp.append(url);
        tmp.append('\t');
        tmp.append(stamp);
        tmp.append('\t');
        tmp.append(Settings.intToString(code));
        tmp.append('\t');
        return tmp.toString();
    }

    /**
     * Refresh the manager's stamp
     */
    void refreshStamp() {
        if (manager != null) {
            // This updates the shared Settings object's lastModified, not this entry's stamp
            // field.
            manager.lastModified = Settings.currentTime();
        }
    }

}
