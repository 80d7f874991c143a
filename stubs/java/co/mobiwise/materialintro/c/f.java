package co.mobiwise.materialintro.c;

/**
 * Stand-in for MaterialIntroView's obfuscated shape type (the library is not served here).
 */
public enum f {
    CIRCLE
}
