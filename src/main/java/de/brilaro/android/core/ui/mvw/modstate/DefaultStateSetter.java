package de.brilaro.android.core.ui.mvw.modstate;

/**
 * The handler that puts a child bound to another item back into its default state before the other
 * handlers set theirs.
 */
public interface DefaultStateSetter extends ChildrenStateHandler {
}
