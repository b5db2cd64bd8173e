package ani.layout;

/**
 * The axis along which a layout element takes its slot: Vertical stacks it below the previous
 * one, Horizontal places it to the right.
 */
public enum Orientation {
    Horizontal,
    Vertical
}
