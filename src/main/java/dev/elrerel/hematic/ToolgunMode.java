/*
 * Lists the tool modes, each with a translation key suffix and an ARGB colour used with title and
 * description keys.
 */
package dev.elrerel.hematic;

public enum ToolgunMode {
    STREAM("stream",0xFFD83B50),DROPS("drops",0xFFE2604F),POUR("pour",0xFFA72042),
    SPLASH("splash",0xFFF07A5A),SMEAR("smear",0xFFC9789B),ERASE("erase",0xFF7FC4B8),
    WASH("wash",0xFF6FB2DC),DRY("dry",0xFFDCBD82);

    public final String key;
    public final int color;

    ToolgunMode(String key,int color) {this.key=key;this.color=color;}

    public String title() {return "toolgun.hematic.mode."+key;}

    public String description() {return title()+".description";}

    /**
     * Out-of-range ids are clamped, so -1 gives STREAM and large ids give DRY.
     */
    public static ToolgunMode of(int id) {
        return values()[Math.clamp(id,0,values().length-1)];
    }
}
