// Stand-in (stubs/) for the Fabric loader's Version: only the members this project calls.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
