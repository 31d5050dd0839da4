package com.alnetra.drm;

import android.text.format.Time;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * TrialTime handling class
 */
public class RTrialCounter
{
	private static final long ONE_HOUR = 60*60*1000L;
	private String iFileName;
	
	private ArrayList<Time> iDayArray = new ArrayList<Time>();
	
	public RTrialCounter(String aFileName)
	{
		iFileName = aFileName;
		try 
		{
			LoadL();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public int GetDaysLeft()
	{
		Time today = new Time();
		today.setToNow();
		AddDayL(today);
		return DaysLeft();
	}

	private void AddDayL(Time aDay)
	{
		if(!DayExists(aDay))
		{
			iDayArray.add(aDay);
			try 
			{
				SaveL();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
	}
	private boolean DayExists(Time aDay)
	{
		for(Time day : iDayArray)
		{
			if(IsSameDay(aDay, day))
			{
				return true;
			}
		}
		return false;
	}
	
	static private long daysDiff(Time a, Time b)
	{
		return (b.toMillis(false) - a.toMillis(false) + ONE_HOUR) / (ONE_HOUR *  24);
	}
	private int DaysLeft()
	{
		int daysLeft = DrmDef.KTrialPeriod; 
		int dayCount = iDayArray.size();
		if(dayCount > 1)
		{
			Collections.sort(iDayArray, new Comparator<Time>()
			{

				@Override
				public int compare(Time lhs, Time rhs)
				{
					return Time.compare(lhs, rhs);
				}
			
			});
			daysLeft = (int) ((long) DrmDef.KTrialPeriod -  daysDiff(iDayArray.get(0), iDayArray.get(dayCount - 1)));
			
		}
		return Math.max(0, daysLeft);
	}
	
	static private boolean IsSameDay(Time aDate1, Time aDate2)
	{
		return  aDate1.monthDay == aDate2.monthDay &&
	        	aDate1.month == aDate2.month &&
	        	aDate1.year == aDate2. year;
		
	}
	
	// io
	private void LoadL() throws IOException
	{
		BufferedInputStream file = null;
		try
		{
			file = new BufferedInputStream(new FileInputStream(iFileName), 8192);
			int count = ReadWriteUtils.ReadIntL(file);
			for(int i=0; i<count; ++i)
			{
				Time day = ReadWriteUtils.ReadTimeL(file);
				iDayArray.add(day);
			}
			
	    } 
		finally 
		{
			if (file != null) 
			{
				file.close();
	        }
		}
	}
	private void SaveL() throws IOException
	{
		File f = new File(iFileName);
		if(!f.exists())
		{
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		BufferedOutputStream file = null;
		try
		{
			file = new BufferedOutputStream(new FileOutputStream(f), 8192);
			int count = iDayArray.size();
			ReadWriteUtils.WriteIntL(file, count);
			for(int i=0; i<count; ++i)
			{
				ReadWriteUtils.WriteTimeL(file, iDayArray.get(i));
			}
		}
		finally
		{
			if (file != null)
			{
				file.close();
			}
		}
		
	}

	

}
