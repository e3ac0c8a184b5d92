/*
 * Declares public class Rlinda_Function in package rlinda, which has no fields or methods.
 */
package rlinda;

public class Rlinda_Function {
}
