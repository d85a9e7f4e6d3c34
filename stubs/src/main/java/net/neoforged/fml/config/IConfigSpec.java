// Stand-in for NeoForge's IConfigSpec: the type a mod hands to registerConfig, not the real interface.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
