// Stand-in for NeoForge's ModelData: extra data a model may get; the host passes EMPTY.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
