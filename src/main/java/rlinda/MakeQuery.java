/*
 * Declares public class MakeQuery in package rlinda, which has no fields or methods.
 */
package rlinda;

public class MakeQuery {
}
