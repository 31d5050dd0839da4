/*
 * Six base point indices, 0 to 5, with EBasePointCount giving their number; the private
 * constructor blocks instances.
 */
package com.alnetra.handysafe.model;

public final class TBasePoint
	{
	public static final int EBasePointL = 0;
	public static final int EBasePointR = 1;
	public static final int EBasePointTl = 2;
	public static final int EBasePointTr = 3;
	public static final int EBasePointBl = 4;
	public static final int EBasePointBr = 5;
	public static final int EBasePointCount = 6;

	private TBasePoint()
			{			
			}
	}
