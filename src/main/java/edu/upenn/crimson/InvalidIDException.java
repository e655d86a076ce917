/*
 * Unchecked Crimson error whose constructors only this package can call.
 */
package edu.upenn.crimson;

public class InvalidIDException extends CrimsonException {

    InvalidIDException() { ; }

    InvalidIDException(String s) { super(s); }

} // InvalidIDException
