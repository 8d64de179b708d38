/*
 * Signals that no subscription type exists for the given id.
 */
package com.zaltafen.pmx_client.exceptions;

public class SubscriptionTypeNotFoundException extends Exception
{
	public SubscriptionTypeNotFoundException(long subscriptionTypeId)
	{
		super("No subscriptionType found with id " + subscriptionTypeId);
	}
}
