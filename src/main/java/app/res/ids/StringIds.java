/*
 * Holds one int constant, AppNameString, with no code of its own.
 */
package app.res.ids;

public final class StringIds {

    public static final int AppNameString = 2131755008;

}
