/*
 * A one-method test on a value of type T, true meaning accept.
 */
package io.quarara;

interface ValuePredicate<T> {

	boolean test(T value);

}
