package co.mobiwise.materialintro.c;

/**
 * Stand-in for MaterialIntroView's obfuscated focus gravity (the library is not served here).
 */
public enum c {
    CENTER
}
