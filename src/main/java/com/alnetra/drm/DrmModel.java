package com.alnetra.drm;

import android.content.Context;
import android.content.Intent;

import com.alnetra.handysafe.model.Model;
import com.alnetra.handysafe.ui.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrmModel
{
	public static final boolean DRM_ON = false;

	private static final int KVersion = 1;

	private static String sPath;
	private static String sTrialCounterFile;
	private static String sModelFile;

	private static DrmModel gInstance;

	public static void SetPath(String aPath)
	{
		sPath = aPath;
		sTrialCounterFile = aPath + "/.safeinfo";
		sModelFile = aPath + "/.drminfo";
	}

	public static DrmModel getInstance()
	{
		if (gInstance == null)
		{
			gInstance = new DrmModel();
		}
		return gInstance;
	}

	private DrmModel()
	{
		if (sPath == null)
		{
			throw new AssertionError();
		}
		try 
		{
			LoadL();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	// Instance
	private TSerialNumber iSerialNumber = new TSerialNumber();

	public boolean IsRegistered()
	{
		return IsRegistered(iSerialNumber);
	}

	public static boolean IsRegistered(TSerialNumber aSerialNumber)
	{
		return true;
	}

	public void HandleSerialNumberUpdated(TSerialNumber aSerialNumber)
	{
		if (aSerialNumber != null)
		{
			iSerialNumber = aSerialNumber;
			try 
			{
				SaveL();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}

	public String getSerialNumber()
	{
		return iSerialNumber.AsText();
	}

	public void ShowRegisterActivity(Context ctx)
	{
		Intent intent = new Intent(App.getInstance(ctx), DrmDialogsActivity.class);
		intent.putExtra(DrmDialogsActivity.DAYS_LEFT, getDaysLeft());
		intent.putExtra(DrmDialogsActivity.REGISTER_ONLY, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		App.getInstance(ctx).startActivity(intent);
	}

	public boolean IsProbablyExpired()
	{
		return getDaysLeft() == 0;
	}

	public boolean ShowTrialDialogIfNeed(Context ctx)
	{
		try 
		{
			SaveL();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		if (DrmDialogsActivity.NeedToShow())
		{
			Intent intent = new Intent(App.getInstance(ctx), DrmDialogsActivity.class);
			intent.putExtra(DrmDialogsActivity.DAYS_LEFT, getDaysLeft());
			intent.putExtra(DrmDialogsActivity.REGISTER_ONLY, false);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			App.getInstance(ctx).startActivity(intent);
			return true;
		}
		return false;
	}

	// / utils
	int getDaysLeft()
	{
		if (IsRegistered())
		{
			return DrmDef.KTrialPeriod;
		}

		RTrialCounter counter = new RTrialCounter(sTrialCounterFile);
		int daysLeft = counter.GetDaysLeft();
		RTrialCounter counter2 = new RTrialCounter(Model.getPathToMemoryCardFolder() + "/.safeinfo");
		daysLeft = Math.min(daysLeft, counter2.GetDaysLeft());

		return daysLeft;
	}

	// / io

	private void LoadL() throws IOException
	{
		BufferedInputStream file = null;
		try
		{
			file = new BufferedInputStream(new FileInputStream(sModelFile), 8192);
			int version = ReadWriteUtils.ReadIntL(file);
			if (version != KVersion)
			{
				throw new AssertionError();
			}
			String sn = ReadWriteUtils.ReadStringL(file);
			iSerialNumber.Set(sn);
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
		File f = new File(sModelFile);
		if (!f.exists())
		{
			f.createNewFile();
		}
		BufferedOutputStream file = null;
		try
		{
			file = new BufferedOutputStream(new FileOutputStream(f), 8192);
			ReadWriteUtils.WriteIntL(file, KVersion);
			ReadWriteUtils.WriteStringL(file, iSerialNumber.AsText());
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
