// Stand-in (stubs/) for the loader's mod-bus event marker; the mod bus only takes events marked with it.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
