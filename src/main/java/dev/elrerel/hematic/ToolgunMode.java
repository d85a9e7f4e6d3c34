package dev.elrerel.hematic;

/**
 * Network ids are ordinals, so reordering constants changes what each id means.
 */
public enum ToolgunMode {
    STREAM("stream",-2606256),DROPS("drops",-1941425),POUR("pour",-5824446),
    SPLASH("splash",-1017254),SMEAR("smear",-3573605),ERASE("erase",-8403784),
    WASH("wash",-9456932),DRY("dry",-2310782);

    public final String key;
    public final int color;

    ToolgunMode(String key,int color) {this.key=key;this.color=color;}

    public String title() {return "toolgun.hematic.mode."+key;}

    public String description() {return title()+".description";}

    /**
     * Out-of-range ids fall back to the first or last mode instead of throwing.
     */
    public static ToolgunMode of(int id) {
        return values()[Math.clamp(id,0,values().length-1)];
    }
}
