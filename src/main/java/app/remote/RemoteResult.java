/*
 * Holds the outcome of a remote call: a success flag plus either the server's data or a failure
 * message. The private constructor leaves the two static factories as the only way to build one,
 * so a success always has a null message and a failure always has null data. There are no setters,
 * so the values never change after creation.
 */
package app.remote;

/**
 * class represent remote (either get or post) request result
 * 
 */
public class RemoteResult
{

	/**
	 * the data object, will be maped by exisiting data type.
	 */
	private Object data;

	/**
	 * message come back from server.
	 */
	private String message;

	/**
	 * indicate the status of result
	 */
	private boolean success;

	/**
	 * create a failed result
	 * 
	 * @param message
	 *            the message come back by server.
	 * @return a failed result contains the message.
	 */
	public static RemoteResult failure(String message)
	{
		// message may be null when it comes from an exception with no message, or empty when the
		// server sent no ErrorMessage.
		return new RemoteResult(false, message, null);
	}

	/**
	 * create a successful result
	 * 
	 * @param data
	 *            the data return by server.
	 * @return a successful result contains the data return by server.
	 */
	public static RemoteResult success(Object data)
	{
		// data is whatever the server put under Data, such as a JSONObject, a JSONArray or a plain
		// value, and it is null if that key was absent.
		return new RemoteResult(true, null, data);
	}

	/**
	 * Contruct the result.
	 * 
	 * @param success
	 *            status of result
	 * @param message
	 *            the result string.
	 * @param data
	 *            data object mapped to existing data type
	 */
	private RemoteResult(boolean success, String message, Object data)
	{
		this.success = success;
		this.message = message;
		this.data = data;
	}

	/**
	 * get data
	 * 
	 * @return the data object
	 */
	public Object getData()
	{
		return data;
	}

	/**
	 * get message
	 * 
	 * @return the message
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * get success
	 */
	public boolean isSuccess()
	{
		return success;
	}

}
