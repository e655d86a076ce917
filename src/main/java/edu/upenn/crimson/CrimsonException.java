package edu.upenn.crimson;

/**
 * Unchecked, so callers need not declare it; subclasses mark specific failures.
 */
public class CrimsonException extends RuntimeException {

    /**
     * Creates a new <code>CrimsonException</code> instance.
     */
    public CrimsonException() {}

    /**
     * Creates a new <code>CrimsonException</code> instance.
     *
     * @param s a <code>String</code> value
     */
    public CrimsonException(String s) { super(s); }

} // CrimsonException
