/*
 * Marker interface with no members, bounding the decoders' result types.
 */
package com.sysato.service.types;

public interface TypedData {
}
