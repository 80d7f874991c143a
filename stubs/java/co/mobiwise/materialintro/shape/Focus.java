package co.mobiwise.materialintro.shape;

/**
 * Stand-in for MaterialIntroView's focus type (the library is not served here).
 */
public enum Focus {
    /**
     * Only one constant here, fewer than the library's enum.
     */
    MINIMUM
}
