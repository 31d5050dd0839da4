/*
 * Item type codes 0 to 3 (item, folder, card, graphical card); the class cannot be instantiated.
 */
package com.alnetra.handysafe.model;

public final class TItemType
{
	// Item types
	public static final int ETypeItem = 0;    
	public static final int ETypeFolder = 1;
	public static final int ETypeCard = 2;
	public static final int ETypeGraphicalCard = 3;	
	
	private TItemType()
			{			
			}
}
