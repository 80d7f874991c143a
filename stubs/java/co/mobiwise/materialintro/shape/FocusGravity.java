package co.mobiwise.materialintro.shape;

/**
 * Stand-in for MaterialIntroView's focus gravity (the library is not served here).
 */
public enum FocusGravity {
    /**
     * Only one constant here, fewer than the library's enum.
     */
    CENTER
}
