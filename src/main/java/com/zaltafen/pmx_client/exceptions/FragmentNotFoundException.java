/*
 * Signals that no fragment of the requested class was found, naming the class.
 */
package com.zaltafen.pmx_client.exceptions;

import android.support.v4.app.Fragment;

public class FragmentNotFoundException extends Exception
{
	public <T extends Fragment> FragmentNotFoundException(Class<T> fragment)
	{
		super("No fragement found of type: " + fragment);
	}
}
