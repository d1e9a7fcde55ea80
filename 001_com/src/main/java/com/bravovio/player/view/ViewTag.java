/*
 * Marker interface without methods; implementing it adds no behaviour.
 */
package com.bravovio.player.view;

public interface ViewTag{}
