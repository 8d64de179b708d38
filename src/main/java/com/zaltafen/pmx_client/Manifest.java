/*
 * Holds permission name constants as static strings, in the shape of an Android manifest class.
 */
package com.zaltafen.pmx_client;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.pressmatrix.vkapp.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = ".permission.MAPS_RECEIVE";
	}
}
