/*
 * Immutable record of an item, with three integers and a text label, all set once by the
 * constructor.
 */
package app.model;

public final class ItemInfo
{
    public final int     code;
    public final int     flags;
    public final int    size;
    public final String label;

    public ItemInfo(int code, int flags, int size, String label)
    {

        this.code = code;
        this.flags = flags;
        this.size = size;
        this.label = label;
    }

}
