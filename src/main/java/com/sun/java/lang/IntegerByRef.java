package com.sun.java.lang;

/**
 * an integer encapsulated to an instance
 * so it can be used in "reference" parameters.
 */
public class IntegerByRef {
	/**
	 * Holds the value callers change in place through set.
	 */
	private int value;
	
	/**
	 * Creates a new IntegerByRef
	 * with default value 0.
	 */
	public IntegerByRef() {
	}

	/**
	 * Creates a new IntegerByRef
	 * with the specified default value <code>value</code>.
	 */	
	public IntegerByRef(int value) {
		this.value = value;
	}
	
    public IntegerByRef(String s) {
	// Throws NumberFormatException for null, empty or non-decimal text, or anything outside int
	// range, e.g. "2147483648".
	value = Integer.parseInt(s, 10);
    }

	public int toInteger() {
		return value;
	}

	public void set(int value) {
		this.value = value;
	}

	/**
	 * Returns a new instance rather than calling super.clone, so no CloneNotSupportedException can
	 * arise.
	 */
	protected Object clone() {
		return new IntegerByRef(value);
	}

	/**
	 * Compares this object to the specified object.
	 * The result is <code>true</code> if and only if this.toInteger() == obj.
	 *
	 * @param obj the object to compare with
	 * @return  <code>true</code> if the objects are the same;
	 *          <code>false</code> otherwise.
	 *
	 * @see java.lang.Integer#equals()
	 */
	public boolean equals(Object obj) {
		// Only another IntegerByRef can be equal; a java.lang.Integer with the same value gives
		// false.
		if (obj instanceof IntegerByRef) {
	   		if (value == ((IntegerByRef)obj).value) {
				return true;
			}
			else {
				return false;
			}	
		}	
		return false;
	}

    /**
     * Returns a String object representing this
     * IntegerByref instance's value as string.
     *
     * @return a string representation of this object.
     *
     * @see     java.lang.Integer#toString()
     */
	public String toString() {
		return Integer.toString(value);
	}

	/**
	 * Returns a suitable hash code for this Integer
	 *
	 * @return	the hashcode for this object
	 *
	 * @see		java.lang.Integer#hashCode()
	 */
	public int hashCode() {
		// Same result as Integer.hashCode, so equal instances hash alike.
		return value;
	}	 
}
