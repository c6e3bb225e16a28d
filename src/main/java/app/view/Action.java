/*
 * Declares a one-method callback whose execute takes no arguments and returns nothing.
 */
package app.view;

public interface Action {
  void execute();
}
