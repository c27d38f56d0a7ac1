package de.ixvania.exam.common.exception;

/**
 * <p>
 * This is a RuntimeException whose stack-trace is not to be logged at the position where it occurred.
 * </p>
 */
public class UnloggableRuntimeException extends RuntimeException
{
	/**
	 * Fixed so serialized instances keep the same stream identity; changing it stops previously
	 * serialized instances from being read.
	 */
	private static final long serialVersionUID = 8747181598821056459L;

	/**
	 * Constructs a new runtime exception with <code>null</code> as its
	 * detail message.  The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link #initCause}.
	 */
	public UnloggableRuntimeException()
	{
		// Every constructor only delegates to RuntimeException. The class adds no state, so
		// callers can tell it apart only by its type.
		super();
	}

	/**
	 * Constructs a new runtime exception with the specified detail message.
	 * The cause is not initialized, and may subsequently be initialized by a
	 * call to {@link #initCause}.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link #getMessage()} method.
	 */
	public UnloggableRuntimeException(String message)
	{
		super(message);
	}

	/**
	 * Constructs a new runtime exception with the specified detail message and
	 * cause.
	 * <p>Note that the detail message associated with <code>cause</code> is
	 * <i>not</i> automatically incorporated into this runtime exception's
	 * detail message.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link #getMessage()} method.
	 * @param cause
	 *            the cause. (A <tt>null</tt> value is permitted, and indicates
	 *            that the cause is nonexistent or unknown.)
	 */
	public UnloggableRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Constructs a new runtime exception with the specified cause and a
	 * detail message of <tt>(cause==null ? null : cause.toString())</tt>
	 * (which typically contains the class and detail message of <tt>cause</tt>).
	 * This constructor is useful for runtime exceptions that are little more
	 * than wrappers for other throwables.
	 * 
	 * @param cause
	 *            the cause. (A <tt>null</tt> value is permitted, and indicates
	 *            that the cause is nonexistent or unknown.)
	 */
	public UnloggableRuntimeException(Throwable cause)
	{
		super(cause);
	}
}
