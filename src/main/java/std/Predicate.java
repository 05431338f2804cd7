/*
 * Tests a value, answering true or false through its single apply method.
 */
package std;

public interface Predicate<T> {
	boolean apply(T t);
}
