// Stand-in (stubs/) for the serialization library's DynamicOps: a format marker; the stand-in codecs know JSON only.
package com.mojang.serialization;

/**
 * Empty here; the real interface declares the format's operations.
 */
public interface DynamicOps<T> {
}
