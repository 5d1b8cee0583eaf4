package app.filetransfer2;

/**
 * Literal layout resource ids; valid only while the resource table keeps these values.
 */
public final class LayoutIds {
    public static final int footerLayout = 2131492918;
    public static final int headerLayout = 2131492941;
    public static final int emptyLayout = 2131492943;
    public static final int listItemLayout = 2131492959;
}
