/*
 * Generic single-method hook: execute takes a value of type C and returns a result of type R.
 */
package welderix;

public interface Callback<C, R> {
    R execute(C c);
}
