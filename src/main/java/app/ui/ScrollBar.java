package app.ui;

/**
 * A scroll bar drawn by its owner for TextView.draw; when none is given, TextView draws its own.
 */
public final class ScrollBar {
}
