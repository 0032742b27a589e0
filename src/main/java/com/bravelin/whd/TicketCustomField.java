/*
 * Custom field tied to tickets: _entityType returns TICKET_TYPE.
 */
package com.bravelin.whd;

public class TicketCustomField extends CustomField
{

	protected Integer _entityType() {
		return TICKET_TYPE;
	}
}
