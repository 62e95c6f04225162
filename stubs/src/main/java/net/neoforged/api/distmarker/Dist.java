// Stand-in (stubs/) for the loader's Dist enum: only the members this project uses.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
