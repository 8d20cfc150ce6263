package com.fenrovia.engine.patterns;

/**
 * Anchor for map icons kept as class-path resources named {@code <icon>.png} beside this class.
 */
public final class IconPatterns {
    private IconPatterns() {
    }
}
