package com.sun.java.lang;

/**
 * a boolean encapsulated to an instance
 * so it can be used in "reference" parameters.
 */
public class BooleanByRef {
	/**
	 * Holds the value callers change in place through set, so the change is visible to everyone
	 * holding this instance.
	 */
	private boolean bool;
	
	/**
	 * Creates a new BooleanByRef
	 * with default value false.
	 */
	public BooleanByRef() {
	}
	
	/**
	 * Creates a new BooleanByRef
	 * with the specified default value <code>bool</code>.
	 */
	public BooleanByRef(boolean bool) {
		this.bool = bool;
	}
	
	/**
	 * Creates a new BooleanByRef
	 * with the value parsed from the string <code>s</code>.
	 */
    public BooleanByRef(String s) {
	// Only "true", in any letter case, gives true; null and any other text give false without an
	// exception.
	bool = Boolean.parseBoolean(s);
    }

	public boolean toBoolean() {
		return bool;
	}

	public void set(boolean bool) {
		this.bool = bool;
	}

	/**
	 * Returns a new instance rather than calling super.clone, so no CloneNotSupportedException can
	 * arise.
	 */
	protected Object clone() {
		return new BooleanByRef(bool);
	}

	/**
	 * Compares this object to the specified object.
	 * The result is <code>true</code> if and only if this.toBoolean() == obj.
	 *
	 * @param obj the object to compare with
	 * @return  <code>true</code> if the objects are the same;
	 *          <code>false</code> otherwise.
	 *
	 * @see java.lang.Boolean#equals()
	 */
	public boolean equals(Object obj) {
		// Only another BooleanByRef can be equal; a java.lang.Boolean with the same value gives
		// false.
		if (obj instanceof BooleanByRef) {
	   		if (bool == ((BooleanByRef)obj).bool) {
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
     * BooleanByref instance's value as string.
     *
     * @return a string representation of this object.
     *
     * @see     java.lang.Boolean#toString()
     */
	public String toString() {
		return Boolean.toString(this.bool);
	}

	/**
	 * Returns a suitable hash code for this Boolean
	 *
	 * @return	the hashcode for this object
	 *
	 * @see		java.lang.Boolean#hashCode()
	 */
	public int hashCode() {
		// Same values as Boolean.hashCode, so equal instances hash alike.
		return (bool) ? 1231 : 1237;
	}	 
}
