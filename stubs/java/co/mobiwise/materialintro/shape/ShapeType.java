package co.mobiwise.materialintro.shape;

/**
 * Stand-in for MaterialIntroView's shape type (the library is not served here).
 */
public enum ShapeType {
    /**
     * Only one constant here, fewer than the library's enum.
     */
    CIRCLE
}
