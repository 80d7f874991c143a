package co.mobiwise.materialintro.c;

/**
 * Stand-in for MaterialIntroView's obfuscated focus type (the library is not served here).
 */
public enum b {
    MINIMUM
}
