/*
 * Groups three int id constants: ButtonId, ToolbarId and ListId.
 */
package app.res.ids;

public final class ViewIds {

    public static final int ButtonId = 2131361796;
    public static final int ToolbarId = 2131361805;
    public static final int ListId = 2131361817;

}
