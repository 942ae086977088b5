package ru.telvovel.smoothgl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared constants of the mod.
 */
public final class SmoothGL {
    public static final Logger LOGGER = LoggerFactory.getLogger("SmoothGL");

    private SmoothGL() {}
}
