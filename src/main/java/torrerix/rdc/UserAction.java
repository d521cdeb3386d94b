/*
 * Declares an empty public class with no fields or methods.
 */
package torrerix.rdc;

public class UserAction  {
}
