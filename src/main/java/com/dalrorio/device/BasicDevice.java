package com.dalrorio.device;

/**
 * A model with the generic rules and no extra capabilities.
 */
public class BasicDevice extends GenericDevice {
}
