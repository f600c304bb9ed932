/*
 * Holds one integer resource identifier constant for the application.
 */
package app.res;

public final class ResourceIds
{
	public static final int RESOURCE_ID_APP = 2131820709;
}
