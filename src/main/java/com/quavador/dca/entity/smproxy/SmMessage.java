package com.quavador.dca.entity.smproxy;

/**
 * A message of the smart-home topic; the listener reads what it needs of it.
 */
public class SmMessage {
}
