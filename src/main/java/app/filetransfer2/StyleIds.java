package app.filetransfer2;

/**
 * Literal style resource id; valid only while the resource table keeps it.
 */
public final class StyleIds {
    public static final int themeStyleId = 2131886358;
}
